/*
 * JUnit tests that boot the MIDlet once in a headless MicroEmulator, then send it keys and read or
 * set the fields of the shared app, game and menu directly. Every test is a step in one long
 * session, so each game test begins with newGame, which gets back to the menu from any screen.
 * await polls a condition for up to about ten seconds. onEvents queues a change behind pending key
 * events and waits for it to run. press and frames build on these two so that each check runs only
 * after the app has caught up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nokia.mid.ui.FullCanvas;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One MIDlet runs in MicroEmulator for all tests, driven by its own loop; keys go through the
 * emulator's event queue. Tests run by name, so Exit (job 13) comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RickshawGameTest {

    /**
     * Shared by every test and set once in startEmulator; the static fields keep the one running
     * session reachable.
     */
    static BombayRickShaw_N60 app;
    static RickshawGameCanvas game;
    static DisplayAccess keys;

    @BeforeClass
    public static void startEmulator() {
        // Headless.main runs on its own daemon thread so this method can poll for startup, and the
        // JVM can still exit after the tests.
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--device",
            "org/microemu/device/large/device.xml", "--appclassloader", "system", "BombayRickShaw_N60"}));
        emulator.setDaemon(true);
        emulator.start();
        await("MIDlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof BombayRickShaw_N60);
        app = (BombayRickShaw_N60) MIDletBridge.getCurrentMIDlet();
        // startApp assigns loop before it shows the menu, so both checks passing means startup has
        // finished.
        await("menu shown", () -> app.loop != null && shown() == app.menu);
        game = app.game;
        // This display access feeds key codes into the emulator's event queue, as the device's own
        // keys would.
        keys = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    static Displayable shown() {
        return app.display.getCurrent();
    }

    static void await(String what, BooleanSupplier done) {
        // 400 polls 25 ms apart give a timeout of about ten seconds.
        for (int x = 0; x < 400; x++) {
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for: " + what);
    }

    // Runs on the emulator's event thread, between painted frames, and waits for it
    static void onEvents(Runnable change) {
        // The latch blocks the test thread until the queued change has actually run; a ten-second
        // wait that runs out fails the test.
        CountDownLatch done = new CountDownLatch(1);
        app.display.callSerially(() -> {
            change.run();
            done.countDown();
        });
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // Each key is pressed and released, and handled before this returns
    static void press(int... codes) {
        for (int code : codes) {
            keys.keyPressed(code);
            keys.keyReleased(code);
        }
        // callSerially runs after the key events already queued, so this empty call returns only
        // once those keys have been handled.
        onEvents(() -> { });
    }

    static void frames(int count) {
        // The target is taken from the counter now, so the wait covers count frames from this
        // moment.
        int end = game.frame + count;
        await(count + " frames", () -> game.frame >= end);
    }

    // From wherever the game is: its menu, then New Game
    static void newGame() {
        if (shown() == game) {
            // While paused, star is ignored (job09), so pound resumes first.
            if (game.paused) {
                press(Canvas.KEY_POUND);
            }
            press(Canvas.KEY_STAR);
        }
        await("menu", () -> shown() == app.menu);
        // Showing the menu resets its selection to 0, so 5 always takes New Game.
        press(Canvas.KEY_NUM5);
        await("game loaded", () -> shown() == game && game.loaded);
    }

    // No traffic, and the car between the middle lanes, where no vehicle reaches it
    static void clearRoad() {
        onEvents(() -> {
            // Two helpers park the car by x: 145 (clearRoad) and 157 (vehicleAtCar, in the first
            // right lane).
            game.carX = 145;
            for (int x = 0; x < 3; x++) {
                // Sets type 0 in all three slots on both sides of the road.
                game.lType[x] = 0;
                game.rType[x] = 0;
                game.lY[x] = game.h;
                game.rY[x] = -game.h / 2;
            }
        });
    }

    static void speedTo(int spd) {
        while (game.spd < spd) {
            press(Canvas.KEY_NUM2);
            // The next multiple of 4 above spd. For example, spd 6 gives 6 - 2 + 4 = 8 and spd 0
            // gives 4, since one press steps by 4.
            int next = game.spd - game.spd % 4 + 4;
            await("speed " + next, () -> game.spd == next);
        }
    }

    // A type 1 vehicle (damage 4) in the first right lane, the car level with it
    static void vehicleAtCar() {
        onEvents(() -> {
            game.carX = 157;
            game.rType[0] = 1;
            game.rY[0] = game.carY;
        });
    }

    static Player countingPlayer(int[] starts) {
        // Returns a proxy Player that only counts start calls in starts[0]; the one-element array
        // lets the test read the count back.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
            (proxy, method, args) -> {
                if (method.getName().equals("start")) {
                    starts[0]++;
                }
                return null;
            });
    }

    @Test
    public void job01StartShowsMenuFullScreen() {
        assertSame(app.menu, shown());
        // 240 by 320 is the large device's full screen, which the FullCanvas constructor asks for.
        assertEquals(240, app.width);
        assertEquals(320, app.height);
    }

    @Test
    public void job02MenuMovesAndTakes() {
        // Not opened from a game: three items, the last one Exit
        press(Canvas.KEY_NUM8, FullCanvas.KEY_DOWN_ARROW, Canvas.KEY_NUM8);
        assertEquals(2, app.menu.sel);
        press(FullCanvas.KEY_UP_ARROW, Canvas.KEY_NUM2);
        assertEquals(0, app.menu.sel);
        press(FullCanvas.KEY_SOFTKEY1);
        await("game shown", () -> shown() == game);
    }

    @Test
    public void job03NewGameClearsScoreAndLoads() {
        newGame();
        // The score is set on the event thread so it does not race a painted frame.
        onEvents(() -> game.score = 12);
        newGame();
        assertEquals(0, game.score);
        assertNotNull(game.carImage);
        // The game's loading freed the menu's title image.
        assertNull(app.menu.title);
        assertFalse(game.paused);
        // A rising frameTens shows the loop is repainting the game.
        int painted = app.loop.frameTens;
        await("frames painted", () -> app.loop.frameTens > painted);
    }

    @Test
    public void job04DrivingScrollsScoresAndFuels() {
        newGame();
        clearRoad();
        press(FullCanvas.KEY_UP_ARROW);
        await("one step", () -> game.spd == 4);
        // After one up press spd steps to 4 and cmdSpd drops back to 0.
        assertEquals(0, game.cmdSpd);
        speedTo(24);
        await("fuel after three wraps", () -> game.fuel == 2);
        assertTrue(game.score >= 3);
    }

    @Test
    public void job04SpeedStopsAt0And24() {
        newGame();
        clearRoad();
        // Down at speed 0 and up at 24 both leave the speed where it is; a down from 24 gives 20.
        press(Canvas.KEY_NUM8);
        frames(3);
        assertEquals(0, game.spd);
        onEvents(() -> game.spd = 24);
        press(Canvas.KEY_NUM2);
        frames(3);
        assertEquals(24, game.spd);
        press(FullCanvas.KEY_DOWN_ARROW);
        await("one step down", () -> game.cmdSpd == 0);
        assertEquals(20, game.spd);
    }

    @Test
    public void job05SteeringToTheScreenSideEndsGame() {
        newGame();
        clearRoad();
        speedTo(4);
        // The key is held rather than pressed, so the car keeps moving right from 145 until
        // released.
        keys.keyPressed(Canvas.KEY_NUM6);
        await("moving right", () -> game.carX > 150);
        keys.keyReleased(Canvas.KEY_NUM6);
        onEvents(() -> { });
        int x = game.carX;
        frames(3);
        // Once the key is released, the car stays where it stopped.
        assertEquals(x, game.carX);
        keys.keyPressed(FullCanvas.KEY_RIGHT_ARROW);
        // Held right until the car reaches the screen side. The blast ends at state 4 with
        // animCount 2, and the speed drops to 0.
        await("blast over", () -> game.crntState == 4 && game.animCount == 2);
        keys.keyReleased(FullCanvas.KEY_RIGHT_ARROW);
        assertEquals(2, game.gameOverReason);
        assertEquals(0, game.spd);
    }

    @Test
    public void job05EdgeStripEndsGame() {
        // Edge pattern 1 draws three strips 40 high, bottoms at 240, 200 and 160 plus edgeY; the
        // car spans 270..306. At edgeY 40 only the first (240..280) reaches it, at 160 only the last.
        int[] edgeYs = {40, 160};
        for (int x = 0; x < edgeYs.length; x++) {
            int edgeY = edgeYs[x];
            newGame();
            clearRoad();
            // As in job06, the hazard is placed only after carState reads 1, once the blink is
            // over.
            await("blink over", () -> game.carState == 1);
            onEvents(() -> {
                game.carX = 30;
                game.edge = 1;
                game.edgeY = edgeY;
            });
            await("edge strip at edgeY " + edgeY, () -> game.crntState == 4);
            assertEquals(2, game.gameOverReason);
        }
    }

    @Test
    public void job05SteeringRefusedWhenStopped() {
        newGame();
        clearRoad();
        // A new game starts at speed 0, so steering left leaves carX at 145.
        keys.keyPressed(Canvas.KEY_NUM4);
        frames(3);
        keys.keyReleased(Canvas.KEY_NUM4);
        assertEquals(145, game.carX);
    }

    @Test
    public void job06TrafficCrashDamagesThenEndsGame() {
        newGame();
        clearRoad();
        await("blink over", () -> game.carState == 1);
        speedTo(4);
        vehicleAtCar();
        await("crash", () -> game.carState == 2);
        // Health counts damage upward: 0 plus the type 1 vehicle's 4 gives 4.
        assertEquals(4, game.health);
        assertEquals(0, game.spd);
        await("blinking again", () -> game.carState == 0 && game.crntState == 0);
        await("blink over", () -> game.carState == 1);
        // 28 plus 4 would be 32, above the gauge of 30, so this crash ends the game.
        onEvents(() -> game.health = 28);
        vehicleAtCar();
        await("crash game over", () -> game.crntState == 5);
        // Clamped to the gauge
        assertEquals(30, game.health);
        assertEquals(2, game.gameOverReason);
    }

    @Test
    public void job07ObstaclesLowerFuelOrHealth() {
        newGame();
        clearRoad();
        onEvents(() -> {
            // Both gauges count upward here: the fuel can takes fuel from 20 to 10, and obstacle
            // kind 3 then takes health from 20 to 10.
            game.fuel = 20;
            game.health = 20;
            game.obstacleKind = 1;
            game.osX = game.carX;
            game.osY = game.carY;
        });
        // obstacleKind returning to 0 marks the item as used.
        await("fuel can taken", () -> game.obstacleKind == 0);
        assertEquals(10, game.fuel);
        assertEquals(20, game.health);
        onEvents(() -> {
            game.obstacleKind = 3;
            game.osX = game.carX;
            game.osY = game.carY;
        });
        await("obstacle hit", () -> game.obstacleKind == 0);
        assertEquals(10, game.fuel);
        assertEquals(10, game.health);
    }

    @Test
    public void job08OutOfFuelEndsGame() {
        newGame();
        clearRoad();
        // A full gauge and the next road wrap the third
        onEvents(() -> {
            game.fuel = 30;
            game.roadWraps = 2;
            game.roadY = 80;
        });
        await("blast over", () -> game.crntState == 4 && game.animCount == 2);
        assertEquals(1, game.gameOverReason);
    }

    @Test
    public void job09PauseIgnoresOtherKeys() {
        newGame();
        // Softkey 2 pauses the game.
        press(FullCanvas.KEY_SOFTKEY2);
        assertTrue(game.paused);
        int frame = game.frame;
        press(Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_STAR);
        // While paused, the up, right and star keys set no command, leave the game shown and stop
        // frames from counting.
        assertEquals(0, game.cmdSpd);
        assertEquals(0, game.cmdTurn);
        assertSame(game, shown());
        assertEquals(frame, game.frame);
        press(Canvas.KEY_POUND);
        // Pound resumes the game, and frames(2) shows frames counting again.
        assertFalse(game.paused);
        frames(2);
    }

    @Test
    public void job10MenuFromGameAndContinue() {
        newGame();
        onEvents(() -> game.score = 7);
        // Softkey 1 in a running game opens the menu with reason 15, which adds Continue and swaps
        // the images.
        press(FullCanvas.KEY_SOFTKEY1);
        await("menu", () -> shown() == app.menu);
        assertEquals(15, BombayRickShaw_N60.menuReason);
        assertNull(game.carImage);
        assertNotNull(app.menu.title);
        // Continue is the second item
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        await("game again", () -> shown() == game && game.loaded);
        assertFalse(game.paused);
        // Continue skips resetGame, so the score of 7 is kept.
        assertEquals(7, game.score);
        assertNull(app.menu.title);
        frames(2);
    }

    @Test
    public void job11AfterGameOverBackToMenu() {
        newGame();
        onEvents(() -> {
            // Forces game over (state 5, reason 2) without driving into anything.
            game.gameOverReason = 2;
            game.crntState = 5;
        });
        // Softkey 3 after game over returns to the menu with reason 17.
        press(FullCanvas.KEY_SOFTKEY3);
        await("menu", () -> shown() == app.menu);
        assertEquals(17, BombayRickShaw_N60.menuReason);
        // No Continue: the second item is Sound
        int soundOff = app.soundOff;
        // sel 1 is Sound here, so each 5 flips soundOff and the second press restores it.
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals(1 - soundOff, app.soundOff);
        press(Canvas.KEY_NUM5);
        assertEquals(soundOff, app.soundOff);
        // Up to New Game at sel 0; the new game starts again at state 0.
        press(Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        await("new game", () -> shown() == game && game.loaded);
        assertEquals(0, game.crntState);
    }

    @Test
    public void job11SelectIgnoredBeforeGameOver() {
        newGame();
        // While the game runs, 5 does nothing; it only takes effect after game over.
        press(Canvas.KEY_NUM5);
        frames(2);
        assertSame(game, shown());
    }

    @Test
    public void job12SoundOnlyWhileOn() {
        int[] engine = {0};
        int[] crash = {0};
        // The app's players are swapped for counting proxies, since the game plays the sounds held
        // in these fields.
        app.engineSound = countingPlayer(engine);
        app.crashSound = countingPlayer(crash);
        assertEquals(0, app.soundOff);
        newGame();
        clearRoad();
        // Moving the counter to 95 means the six frames waited cover frames up to 101 without
        // counting from 0.
        onEvents(() -> game.frame = 95);
        frames(6);
        assertTrue(engine[0] > 0);
        await("blink over", () -> game.carState == 1);
        vehicleAtCar();
        await("crash over", () -> game.carState == 0);
        assertTrue(crash[0] > 0);
        // Sound off in the menu (its third item), then Continue
        press(Canvas.KEY_STAR);
        await("menu", () -> shown() == app.menu);
        // Opened from a game, the menu lists four items, so two downs reach Sound at index 2.
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertEquals(1, app.soundOff);
        press(Canvas.KEY_NUM2, Canvas.KEY_NUM5);
        await("game again", () -> shown() == game && game.loaded);
        // The counter is cleared so only starts made with the sound off are counted.
        engine[0] = 0;
        onEvents(() -> game.frame = 95);
        frames(6);
        assertEquals(0, engine[0]);
    }

    @Test
    public void job13ExitEndsMidlet() {
        newGame();
        press(Canvas.KEY_STAR);
        await("menu", () -> shown() == app.menu);
        // Three downs reach Exit, the fourth item.
        press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        // Pressed without press(): Exit destroys the MIDlet, so the test waits for the MIDlet to
        // go instead of flushing the queue.
        keys.keyPressed(Canvas.KEY_NUM5);
        await("MIDlet gone", () -> MIDletBridge.getCurrentMIDlet() != app);
        // destroyApp clears alive, so the loop thread's run ends.
        await("loop stopped", () -> !app.loop.isAlive());
    }
}
