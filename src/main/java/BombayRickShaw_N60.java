import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class BombayRickShaw_N60 extends MIDlet {

    // Why the menu is shown: 15 opened from a running game, 17 after game over
    static int k;

    Display a;
    // Menu, game screen and the loop that repaints the game
    RickshawMenuCanvas b;
    RickshawGameCanvas c;
    RickshawGameLoop j;
    // Full-screen width and height
    int l, m;
    // Sound: 0 is on
    int p;
    // Engine and crash sounds
    Player q, s;

    public void startApp() {
        // Built once; a resume only goes on
        if (a == null) {
            a = Display.getDisplay(this);
            b = new RickshawMenuCanvas(this);
            l = b.getWidth();
            m = b.getHeight();
            c = new RickshawGameCanvas(this);
            q = createPlayer("/engine.wav");
            s = createPlayer("/crash.wav");
            j = new RickshawGameLoop(this);
            j.start();
            a.setCurrent(b);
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
        if (j != null) {
            j.alive = false;
        }
    }
}
