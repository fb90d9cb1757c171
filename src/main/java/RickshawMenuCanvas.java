import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RickshawMenuCanvas extends FullCanvas {

    // Owning application
    BombayRickShaw_N60 app;
    Image title;
    // Chosen line among those shown
    int sel;

    // Item ids index these names; id 2 reads Sound Off while sound is off
    static final String[] NAMES = {"New Game", "Continue", "Sound On", "Exit"};

    RickshawMenuCanvas(BombayRickShaw_N60 app_) {
        app = app_;
    }

    // Items shown: Continue only while the menu was opened from a running game
    private int[] items() {
        if (BombayRickShaw_N60.menuReason == 15) {
            return new int[] {0, 1, 2, 3};
        }
        return new int[] {0, 2, 3};
    }

    // Frees the title image; the game calls it before loading its own
    public final void unloadImages() {
        title = null;
    }

    // The two screens swap their images
    public final void showNotify() {
        try {
            title = Image.createImage("/title.png");
        } catch (Exception error) {
            System.out.println("Error in image loading" + error);
        }
        app.game.unloadImages();
        // The list can shrink from four lines to three between visits, so sel starts at 0 to stay
        // in range.
        sel = 0;
    }

    public final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        int[] items = items();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);
        // title stays null after a failed load or unloadImages; only the lines are drawn then.
        if (title != null) {
            // 17 is HCENTER | TOP, centring the title on the top edge.
            g.drawImage(title, w / 2, 0, 17);
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        for (int x = 0; x < items.length; x++) {
            // Lines are 24 apart from mid-screen: on a 320-high screen they sit at 160, 184, 208
            // and 232.
            int y = h / 2 + 24 * x;
            String name = NAMES[items[x]];
            if (items[x] == 2 && app.soundOff != 0) {
                name = "Sound Off";
            }
            // The chosen line gets the grey bar of the PAUSED screen
            if (x == sel) {
                g.setColor(200, 200, 200);
                // The bar starts 4 above the text top and is 20 high, so bars of neighbouring
                // lines never touch.
                g.fillRect(0, y - 4, w, 20);
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.drawString(name, w / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void keyPressed(int keyCode) {
        int[] items = items();
        switch (keyCode) {
            case KEY_UP_ARROW:
            case KEY_NUM2:
                if (sel > 0) {
                    sel--;
                }
                break;

            case KEY_DOWN_ARROW:
            case KEY_NUM8:
                if (sel < items.length - 1) {
                    sel++;
                }
                break;

            case KEY_SOFTKEY1:
            case KEY_SOFTKEY3:
            case KEY_NUM5:
                // The line is mapped to its item id, so Continue (id 1) is reachable only while it
                // is listed.
                switch (items[sel]) {
                    case 0:
                        // resetGame leaves the score, so a new game clears it here
                        app.game.score = 0;
                        app.game.resetGame();
                        app.display.setCurrent(app.game);
                        break;
                    case 1:
                        app.display.setCurrent(app.game);
                        break;
                    case 2:
                        // Flips between 0 and 1.
                        app.soundOff = 1 - app.soundOff;
                        break;
                    case 3:
                        // destroyApp stops the game loop before the MIDlet reports itself
                        // destroyed.
                        app.destroyApp(true);
                        app.notifyDestroyed();
                        break;
                }
                break;
        }
        // Any key repaints, also keys that change nothing.
        repaint();
    }
}
