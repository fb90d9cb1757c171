import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class BombayRickShaw_N60 extends MIDlet {

    // Why the menu is shown: 15 opened from a running game, 17 after game over
    static int menuReason;

    Display display;
    // Menu, game screen and the loop that repaints the game
    RickshawMenuCanvas menu;
    RickshawGameCanvas game;
    RickshawGameLoop loop;
    // Full-screen width and height
    int width, height;
    // Sound: 0 while on, 1 while off
    int soundOff;
    // Engine and crash sounds
    Player engineSound, crashSound;

    public void startApp() {
        // Built once; a resume only goes on
        if (display == null) {
            display = Display.getDisplay(this);
            menu = new RickshawMenuCanvas(this);
            // Read after the menu is built, because its constructor switches to full screen, so
            // the full-screen size is what is stored.
            width = menu.getWidth();
            height = menu.getHeight();
            game = new RickshawGameCanvas(this);
            engineSound = createPlayer("/engine.wav");
            crashSound = createPlayer("/crash.wav");
            // The loop starts last because its run reads app.game at once, so the game canvas must
            // already exist.
            loop = new RickshawGameLoop(this);
            loop.start();
            display.setCurrent(menu);
        }
    }

    // A sound that can't be made stays null; the canvas ignores its failing start
    private Player createPlayer(String name) {
        try {
            return Manager.createPlayer(getClass().getResourceAsStream(name), "audio/x-wav");
        } catch (Exception error) {
            System.out.println("Error in sound loading" + error);
            return null;
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // loop is still null if the MIDlet is destroyed before startApp ran; clearing alive ends
        // run after its current sleep.
        if (loop != null) {
            loop.alive = false;
        }
    }
}
