// Repaints the game screen at a steady rate while it is shown
final class RickshawGameLoop extends Thread {

    BombayRickShaw_N60 app;
    // Counted up by the game canvas every 10 painted frames
    int frameTens;
    // Cleared to stop the loop
    volatile boolean alive = true;

    RickshawGameLoop(BombayRickShaw_N60 app_) {
        app = app_;
    }

    public void run() {
        while (alive) {
            // While the menu is shown nothing is refreshed, but the thread keeps polling until
            // alive is cleared.
            if (app.game.isShown()) {
                app.game.refresh();
            }
            try {
                Thread.sleep(60); // About 16 frames a second
            } catch (InterruptedException e) {
            }
        }
    }
}
