/*
 * Stand-in for the Nokia UI API's FullCanvas, which the phone supplies and no registry serves.
 * Only what the game calls: a Canvas in full-screen mode and the Nokia key codes, valued as
 * MicroEmulator's device sends them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added in this stub, while Nokia's FullCanvas throws IllegalStateException
 * from addCommand and setCommandListener.
 */
public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;
    public static final int KEY_SOFTKEY3 = -5;
    public static final int KEY_UP_ARROW = -1;
    public static final int KEY_DOWN_ARROW = -2;
    public static final int KEY_LEFT_ARROW = -3;
    public static final int KEY_RIGHT_ARROW = -4;

    protected FullCanvas() {
        // Full screen before anyone reads the size
        setFullScreenMode(true);
    }
}
