/*
 * Runs one race: each paint call both moves and draws one frame of the road, traffic, obstacle,
 * car and gauges, so play only advances while repaints are serviced. The key handlers only set
 * command fields (cmdTurn, cmdSpd, paused) that the next paint reads. carState tracks the car
 * itself (blinking, driving, crashing). crntState tracks the round: 0 is play, 4 is the blast
 * ending and 5 is the crash ending. showNotify loads the images after asking the menu to release
 * its own, and unloadImages releases them again. resetGame must set the car position and lanes
 * before a round starts.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas with no soft-key command bar, so the soft keys arrive as plain key codes in
 * keyPressed.
 */
final class RickshawGameCanvas extends FullCanvas {

    // Owning application
    BombayRickShaw_N60 app;
    /**
     * w and h are copied once here, so every road, lane and gauge position uses the app's size at
     * construction time.
     */
    public RickshawGameCanvas(BombayRickShaw_N60 app_) {
        app = app_;
        this.w = app.width;
        this.h = app.height;

    }

    // Image array to store score digits
    Image[] digitImages;
    // Boolean to check if resources are loaded to avoid multiple loading
    boolean loaded;

    // Animation and rendering state variables
    int tick;
    // Pause flag
    boolean paused;

    // Random number generator
    Random random = new Random();

    // Screen dimensions
    int h;
    /**
     * Screen width; the right road strip and the score image are anchored to it, and turning right
     * stops at w minus half the car width.
     */
    int w;

    // Pause screen offset coordinates
    int pOx = 0;
    int pOy = 0;

    // Game images
    Image carImage, carL, carR;
    Image[] ncar;
    Image[] vncar;
    Image rl, rr, rl1, road;
    Image[] sm; // Smoke effect sprites
    Image[] cr; // Crash animation sprites
    Image[] bk; // Blast animation sprites
    Image[] toolSprites; // Obstacle sprites
    Image imgFuel0, imgFuel1;
    Image imgHealth0, imgHealth1;
    Image imgSpeed, imgScore;
    Image go, go1, go2; // Game over screen sprites

    // Game variables
    int carX, carY;
    /**
     * Vertical scroll offset of the road tiles. It grows by spd/2 each frame and is reset to minus
     * seven tile heights on each wrap.
     */
    int roadY = 0;
    /**
     * Scroll offset for the road-edge pieces, on the same spd/2 step but a longer cycle than
     * roadY.
     */
    int edgeY = 0;
    /**
     * Both gauges count up toward 30 during play. Fuel rises as the road wraps and health rises on
     * vehicle crashes. Each value is also the pixel height the gauge fill is clipped to.
     */
    int fuel = 0, health = 0;
    /**
     * spd runs 0..24 and indexes the needle tables. cmdSpd is 2 (speeding up), 8 (slowing down) or
     * 0 (idle).
     */
    int spd, cmdSpd;
    /**
     * Steering command: 0 straight, 4 left, 6 right, matching the keypad digits that set it.
     */
    int cmdTurn;
    /**
     * paint and the key handlers act only when state is 0, which is its default value.
     */
    byte state;
    /**
     * Counts frames of play; the blink, smoke, blast and engine-sound timing all test it with a
     * modulo.
     */
    int frame;

    // Car state: 0 blinking after (re)start, 1 driving, 2 crashing
    int carState = 0;
    /**
     * Shared frame index: it toggles 0/1 for the smoke frames while driving and counts 0..2 for
     * the blast frames, so it is reset to 0 before each blast.
     */
    int animCount = 0;
    /**
     * Counts the frames of the restart blink; at 15 the car switches from carState 0 to 1.
     */
    int blinkCount = 0;
    int edge = 0; // Road edge state
    /**
     * Round state read by paint: 0 playing, 4 blast then game-over art, 5 game-over art only.
     */
    int crntState = 0;
    /**
     * Number of road wraps in this round. Every 3rd wrap adds fuel, and a new obstacle can spawn
     * while the count is a multiple of 8.
     */
    int roadWraps = 0;
    /**
     * Selects the game-over caption: 1 draws go1 (fuel reached 30), 2 draws go2 (edge, screen side
     * or crash damage). Select only exits when it is non-zero.
     */
    int gameOverReason = 0;
    /**
     * Index into the five crash frames, 0..4.
     */
    int crshCnt = 0;

    /**
     * Obstacle left-lane slot positions start at x 54 and right ones at 117, in steps of 15. The
     * position moves back 15 px when a vehicle already holds the chosen lane.
     */
    int osX = 0;
    int osY; // Obstacle Y position
    /**
     * 0 means no obstacle is active; 1..4 picks toolSprites[kind-1]. Kind 1 lowers fuel on contact
     * and kinds 2..4 lower health.
     */
    int obstacleKind = 0;
    /**
     * Lane 0..2 within the chosen side, from Math.abs(nextInt() % 3).
     */
    int obstacleLane;
    /**
     * 0 places the obstacle over the left vehicle lanes, 1 over the right ones.
     */
    int obstacleSide;

    // Gauge position
    int gX = 60, gY = 20;

    // Needle coordinates indexed by speed
    int[] xCord = {50, 50, 49, 48, 48, 48, 49, 50, 52, 54, 56, 58, 60, 64, 66, 68, 70, 71, 73, 74, 74, 74, 73, 72, 71};
    /**
     * Both tables hold 25 points, one per speed 0..24. For example, spd 12 ends the needle at
     * (60+37, 7), the top of the dial.
     */
    int[] yCord = {29, 27, 25, 23, 20, 17, 14, 12, 10, 9, 8, 7, 7, 7, 8, 9, 10, 12, 14, 17, 20, 23, 25, 27, 29};

    // Left lane variables
    int[] lType = {0, 0, 0}; // Lane vehicle types
    /**
     * Top y of each left-set vehicle. A vehicle is drawn only while this stays within -h/2..h.
     */
    int[] lY = {0, 0, 0}; // Lane vehicle Y positions
    /**
     * Per-slot choice of where a recycled left vehicle re-enters: 0 above the screen at -h/2, 1
     * below it at h.
     */
    int[] move = {0, 0, 0}; // Lane movement types

    // Right lane variables
    int[] rType = {0, 0, 0}; // Right lane vehicle types
    /**
     * Top y of each right-set vehicle; the slot is recycled once this passes h.
     */
    int[] rY = {0, 0, 0};

    /**
     * Incremented once per road wrap; drawScore shows it as four digits.
     */
    int score = 0;

    /**
     * Indexed by vehicle type 0..8, where 0 is an empty slot that still moves at 10 so it reaches
     * the recycle branch. Right vehicles descend by (typeSpeed+spd)/2 per frame and left ones by
     * (spd-typeSpeed)/2.
     */
    int[] typeSpeed = {10, 4, 2, 2, 2, 3, 4, 5, 5}; // Speed and crash damage per vehicle type

    // Collision flags
    boolean edgeCrash, vehicleCrash, obsCrash;

    // Bounding box collision detection, first image centered on Xa
    private static boolean collisionCheck(Image A, Image B, int Xa, int Ya, int Xb, int Yb) {
        // Box test with A's x taken as its centre and B's x as its left edge, and B's y as its
        // bottom, matching how the car (top-centre anchor) and the bottom-left rl1 strip are
        // drawn. Edges that only touch still count as a hit.
        int a1 = A.getWidth();
        // Example: a 20 px wide car at Xa 30 spans 10..30 after centring, and a 40 px strip at Xb
        // 0 spans 0..40, so the x test passes.
        int a2 = A.getHeight();
        int b1 = B.getWidth();
        int b2 = B.getHeight();
        Xa = Xa - (a1 / 2);
        Yb = Yb - b2;
        // All four comparisons use >= or <=, so boxes that share one edge count as overlapping.
        return (Xa + a1 >= Xb) && (Xa <= Xb + b1) && (Yb + b2 >= Ya) && (Ya + a2 >= Yb);

    }

    /**
     * Both images are taken as centred on their x and top-anchored, which is how the car, vehicles
     * and obstacles are drawn (anchor 17). Each box is shrunk so only near-solid overlap counts.
     */
    private static boolean collided(Image A, Image B, int Xa, int Ya, int Xb, int Yb) {
        int a1 = A.getWidth();
        int a2 = A.getHeight();
        int b1 = B.getWidth();
        int b2 = B.getHeight();
        // Example for a 20 px wide car at x 100: the box starts at 92 and is 12 wide, covering
        // 92..104 of the drawn 90..110. A 20 px vehicle at x 100 covers 92..108.
        Xa = Xa - (a1 / 2 - 2); // Adjust x position for centering
        Xb = Xb - (b1 / 2 - 2); // Adjust x position for centering
        a1 = a1 - 8; // Reduce width for collision detection
        b1 = b1 - 4; // Reduce width for collision detection
        Ya = Ya + 2; // Adjust y position for collision detection
        a2 = a2 - 4; // Reduce height for collision detection
        Yb = Yb + 2; // Adjust y position for collision detection
        b2 = b2 - 4; // Reduce height for collision detection
        // Vertically each box loses 2 px at top and bottom, so sprites need more than a 4 px
        // combined overlap to collide.
        return (Xa + a1 >= Xb) && (Xa <= Xb + b1) && (Yb + b2 >= Ya) && (Ya + a2 >= Yb);
    }

    // Lifecycle method: Called when the canvas becomes visible
    public final void showNotify() {
        // Load images if they are not already loaded
        if (loaded == false) {
            // The flag keeps later re-shows of the canvas from reloading every image.
            loadImages();
        }
    }

    // Load all game images if they are not already loaded
    public final void loadImages() {
        // The menu's images are released first, so the two screens do not hold their images in
        // memory at once.
        if (loaded == false) {
            // Every digit, car, smoke, crash and blast array is sized here. Other code indexes
            // them as type-1 (0..7), animCount, crshCnt and obstacleKind-1, so these lengths bound
            // those counters.
            app.menu.unloadImages();

            // One try covers every load. If any image fails, the images after it stay null, and
            // loaded is still set true below, so the load is not retried.
            try {
                ncar = new Image[8];
                vncar = new Image[8];

                toolSprites = new Image[4];
                sm = new Image[2];
                cr = new Image[5];
                bk = new Image[3];
                digitImages = new Image[10];
                // Load game images
                for (int x = 0; x < digitImages.length; x++) {
                    // Digit images are named by their value, so digitImages[d] draws digit d for
                    // drawScore.
                    digitImages[x] = Image.createImage("/" + String.valueOf(x) + ".png");
                }
                for (int x = 0; x < ncar.length; x++) {
                    ncar[x] = Image.createImage("/ncar" + String.valueOf(x) + ".png");
                    vncar[x] = Image.createImage("/vncar" + String.valueOf(x) + ".png");
                }

                for (int x = 0; x < sm.length; x++) {
                    sm[x] = Image.createImage("/sm" + String.valueOf(x) + ".png");
                }
                for (int x = 0; x < cr.length; x++) {
                    cr[x] = Image.createImage("/cr" + String.valueOf(x) + ".png");
                }
                for (int x = 0; x < bk.length; x++) {
                    bk[x] = Image.createImage("/bk" + String.valueOf(x) + ".png");
                }
                for (int x = 0; x < toolSprites.length; x++) {
                    toolSprites[x] = Image.createImage("/tool" + String.valueOf(x) + ".png");
                }

                // Main car images (different orientations)
                carImage = Image.createImage("/car.png"); // Normal
                carL = Image.createImage("/carl.png");   // Tilt left
                carR = Image.createImage("/carr.png");   // Tilt right

                // Road images for different areas/edges
                rl = Image.createImage("/rl.png");
                rr = Image.createImage("/rr.png");

                rl1 = Image.createImage("/rl1.png");

                road = Image.createImage("/road.png");

                imgFuel0 = Image.createImage("/imgfuel0.png");
                imgFuel1 = Image.createImage("/imgfuel1.png");

                imgHealth0 = Image.createImage("/imghealth0.png");
                imgHealth1 = Image.createImage("/imghealth1.png");

                imgSpeed = Image.createImage("/imgspeed.png");
                imgScore = Image.createImage("/imgscore.png");

                // Game over screen images
                go = Image.createImage("/gameover.png");
                go1 = Image.createImage("/go1.png");
                go2 = Image.createImage("/go2.png");

            } catch (Exception error) {
                // Report image loading errors
                System.out.println("Error in image loading" + error);
            }
            // Loading also clears paused, so a fresh show starts drawing the game straight away.
            paused = false;
            loaded = true;
        }
    }

    // Unload images to free up memory
    public final void unloadImages() {
        // digitImages is not cleared here, so only the listed images are released.
        try {
            // Clear all image references to release memory
            carImage = null;
            carL = null;
            carR = null;
            ncar = null;
            vncar = null;
            toolSprites = null;

            rl = null;
            rr = null;
            rl1 = null;
            road = null;
            sm = null;
            cr = null;
            bk = null;
            imgFuel0 = null;
            imgFuel1 = null;

            imgHealth0 = null;
            imgHealth1 = null;
            imgSpeed = null;
            imgScore = null;

            go = null;

            go1 = null;
            go2 = null;
            // Requests collection after dropping the references so the memory can be reclaimed
            // before the menu loads its images.
            System.gc();
        } catch (Exception error) {
            // Report unloading errors
            System.out.println("Error in image loading" + error);
        }
        loaded = false;
        // With paused set, paint only draws the pause banner, so it never reaches drawing code
        // that needs the released images.
        paused = true;
    }

    public final void paint(Graphics g) {
        if (paused == false) {
            // The tick wraps after 1000, so the loop's frameTens advances once every 10 painted
            // frames.
            tick = (tick < 1000) ? tick + 1 : 0;
            // Because the tick runs 1000 and then 0, both pass this test, so frameTens advances on
            // two frames in a row at each wrap.
            if (tick % 10 == 0) {
                app.loop.frameTens++;
            }
            int k, t;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 250, 320);
            // Only state 0 is handled; for any other value the frame is just cleared to black.
            switch (state) {
                case 0:

                    // Draw background road
                    frame++;
                    // Tiles are bottom-left anchored (36). Nine tiles are drawn above and nine
                    // below the roadY offset, so the strip stays covered while it scrolls. The rr
                    // strip is bottom-right anchored (40) at w.
                    for (k = 0; k < 9; k++) {
                        g.drawImage(road, 0, h - (road.getHeight() * k) + roadY, 36);
                        g.drawImage(road, 0, h + (road.getHeight() * k) + roadY, 36);
                        g.drawImage(rl, 0, h - (road.getHeight() * k) + roadY, 36); // Left side
                        g.drawImage(rr, w, h - (road.getHeight() * k) + roadY, 40);
                        g.drawImage(rl, 0, h + (road.getHeight() * k) + roadY, 36); // Left side
                        g.drawImage(rr, w, h + (road.getHeight() * k) + roadY, 40);
                    }

                    // Road edge pieces fall through to draw several segments, any of which can hit
                    edgeCrash = false;
                    // edge comes from Math.abs(nextInt() % 3), so it is 0..2. Edge 0 draws
                    // nothing, 1 draws three pieces (two, three and four tile heights up), and 2
                    // draws the upper two.
                    switch (edge) {
                        case 1:
                            g.drawImage(rl1, 0, h - (road.getHeight() * 2) + edgeY, 36);
                            edgeCrash |= collisionCheck(carImage, rl1, carX, carY, 0, h - (road.getHeight() * 2) + edgeY);
                        case 2:
                            g.drawImage(rl1, 0, h - (road.getHeight() * 3) + edgeY, 36);
                            edgeCrash |= collisionCheck(carImage, rl1, carX, carY, 0, h - (road.getHeight() * 3) + edgeY);
                        case 3:
                            g.drawImage(rl1, 0, h - (road.getHeight() * 4) + edgeY, 36);

                            edgeCrash |= collisionCheck(carImage, rl1, carX, carY, 0, h - (road.getHeight() * 4) + edgeY);
                            // Edge hits count only after the restart blink, and only when the
                            // car's left side is within half the strip width of the screen edge.
                            if (carState > 0) {
                                if (edgeCrash) {
                                    if (carX - carImage.getWidth() / 2 < rl1.getWidth() / 2) {
                                        gameOverReason = 2;
                                        crntState = 4;
                                    }

                                }

                            }
                            break;
                        default:
                            break;
                    }

                    // Spawn obstacles at regular intervals
                    if (roadWraps % 8 == 0 && obstacleKind == 0) {
                        // Math.abs of nextInt() % 2 yields 0 or 1, choosing the left or right lane
                        // set.
                        obstacleSide = Math.abs(random.nextInt() % 2);

                        switch (obstacleSide) {
                            case 0:
                                obstacleLane = Math.abs(random.nextInt() % 3);

                                // Example: lane 2 on the left gives x 84 when its vehicle slot is
                                // empty, or 69 when it holds a vehicle.
                                if (lType[obstacleLane] == 0) {

                                    osX = 54 + obstacleLane * 15;
                                } else {
                                    osX = 54 + obstacleLane * 15 - 15;
                                }
                                break;

                            case 1:
                                obstacleLane = Math.abs(random.nextInt() % 3);
                                if (rType[obstacleLane] == 0) {

                                    osX = 117 + obstacleLane * 15;
                                } else {
                                    osX = 117 + obstacleLane * 15 - 15;
                                }
                                break;

                            default:
                                break;
                        }

                        // The obstacle starts half a screen above the top and is then moved down
                        // with the road.
                        osY = 0 - (h / 2);
                        // The kind is chosen 50/50: kind 1, or one of kinds 2..4. obstacleKind
                        // doubles as the sprite index plus one (toolSprites has 4 entries) and as
                        // the "active" flag.
                        t = Math.abs(random.nextInt() % 100);
                        if (t < 50) {
                            obstacleKind = 1;
                        } else {
                            obstacleKind = 2 + (Math.abs(random.nextInt() % 3));
                        }
                    }
                    // Update obstacle position
                    if (obstacleKind > 0) {
                        // Once its top passes h the obstacle is cleared. Because roadWraps only
                        // changes on a wrap, another obstacle can spawn as soon as one clears if
                        // roadWraps is still a multiple of 8.
                        if (osY <= h) {
                            g.drawImage(toolSprites[obstacleKind - 1], osX, osY, 17); // Draw obstacle
                            // The test runs whenever play is on (crntState 0), including during
                            // the blink and the crash animation, unlike vehicle collisions.
                            if (crntState == 0) {
                                obsCrash = collided(carImage, toolSprites[obstacleKind - 1], carX, carY, osX, osY); // Check for collision
                            }
                            if (obsCrash) {
                                if (obstacleKind == 1) // Fuel item

                                {
                                    // Each step takes 10 off while the value is above 0. The clamp
                                    // below keeps the result at 0 or more, so 5 becomes 0.
                                    if (fuel > 0) {
                                        fuel -= 10;
                                    }

                                } else {
                                    if (health > 0) {
                                        health -= 10;
                                    }
                                }
                                obstacleKind = 0; // Reset obstacle
                                obsCrash = false;
                            }
                            // The obstacle moves at half the car speed, the same step as the road,
                            // so at spd 0 or 1 it stays still.
                            osY = osY + (spd / 2); // Move obstacle down
                        } else {
                            obstacleKind = 0;
                        }
                    }
                    // Ensure health and fuel don't go below zero
                    if (health < 0) {
                        health = 0;
                    }
                    if (fuel < 0) {
                        fuel = 0;
                    }

                    // Update and draw vehicles on left and right lanes
                    for (k = 0; k < lType.length; k++) {
                        // The right set keeps the same slot index k as the left set, drawn 23 px
                        // apart starting at x 157.
                        if (rY[k] <= h) {
                            if (rType[k] > 0) {
                                g.drawImage(vncar[rType[k] - 1], 157 + (23 * k), rY[k], 17); // Draw right lane vehicle
                                // Vehicle hits count only during play and only in carState 1, so
                                // the blinking and crashing car passes through traffic.
                                if (crntState == 0) {
                                    if (carState == 1) {
                                        vehicleCrash = collided(carImage, vncar[rType[k] - 1], carX, carY, 157 + (23 * k), rY[k]);
                                        if (vehicleCrash) {
                                            // A vehicle crash adds that type's typeSpeed value to
                                            // the health gauge, removes the vehicle, stops the car
                                            // and starts the crash animation (carState 2).
                                            health = health + typeSpeed[rType[k]];
                                            rType[k] = 0;
                                            animCount = 0;
                                            spd = 0;
                                            cmdSpd = 0;
                                            cmdTurn = 0;
                                            crshCnt = 0;
                                            blinkCount = 0;
                                            carState = 2;
                                        }
                                    }

                                }
                            }
                            // Example: type 2 (typeSpeed 2) at spd 10 moves (2+10)/2 = 6 px per
                            // frame.
                            rY[k] = rY[k] + ((typeSpeed[rType[k]]) + spd) / 2;
                        } else {
                            // A slot gets a new random type 0..8 only when its neighbouring slots
                            // are empty at that moment; otherwise it stays empty for the next
                            // pass. This spaces the vehicles across the three lanes.
                            if (k == 0) {
                                if (rType[k + 1] == 0) {
                                    rType[k] = Math.abs(random.nextInt() % 9);
                                } else {
                                    rType[k] = 0;
                                }
                            } else {
                                if (k == rType.length - 1) {
                                    if (rType[k - 1] == 0) {
                                        rType[k] = Math.abs(random.nextInt() % 9);
                                    } else {
                                        rType[k] = 0;
                                    }
                                } else {
                                    if (rType[k - 1] == 0 && rType[k + 1] == 0) {
                                        rType[k] = Math.abs(random.nextInt() % 9);
                                    } else {
                                        rType[k] = 0;
                                    }
                                }
                            }
                            // Every recycled right vehicle re-enters half a screen above the top.
                            rY[k] = 0 - (h / 2);
                        }

                        // Left vehicles can leave either upward (below -h/2) or downward (past h),
                        // so both bounds are tested.
                        if (lY[k] >= 0 - (h / 2) && lY[k] <= h) {
                            if (lType[k] > 0) {
                                // Left vehicles are drawn from ncar at x 64 + 23k, while the right
                                // set uses vncar.
                                g.drawImage(ncar[lType[k] - 1], 64 + (23 * k), lY[k], 17); // Draw left lane vehicle
                                if (crntState == 0) {
                                    if (carState == 1) {
                                        vehicleCrash = collided(carImage, ncar[lType[k] - 1], carX, carY, 64 + (23 * k), lY[k]);
                                        if (vehicleCrash) {
                                            health = health + typeSpeed[lType[k]];
                                            lType[k] = 0;
                                            animCount = 0;
                                            spd = 0;
                                            cmdSpd = 0;
                                            cmdTurn = 0;
                                            crshCnt = 0;
                                            blinkCount = 0;
                                            carState = 2;
                                        }
                                    }

                                }
                            }
                            // Example: type 1 (typeSpeed 4) at spd 0 moves (-4+0)/2 = -2, i.e. 2
                            // px up; at spd 10 it moves (−4+10)/2 = 3 px down.
                            lY[k] = lY[k] + ((-typeSpeed[lType[k]]) + spd) / 2;
                        } else {
                            if (k == 0) {
                                if (lType[k + 1] == 0) {
                                    lType[k] = Math.abs(random.nextInt() % 9);
                                } else {
                                    lType[k] = 0;
                                }
                            } else {
                                if (k == lType.length - 1) {
                                    if (lType[k - 1] == 0) {
                                        lType[k] = Math.abs(random.nextInt() % 9);
                                    } else {
                                        lType[k] = 0;
                                    }
                                } else {
                                    if (lType[k - 1] == 0 && lType[k + 1] == 0) {
                                        lType[k] = Math.abs(random.nextInt() % 9);
                                    } else {
                                        lType[k] = 0;
                                    }
                                }
                            }
                            // Above speed 8 every recycled left vehicle re-enters from the top.
                            // Slower, it may also re-enter from the bottom and move up past the
                            // car.
                            if (spd > 8) {
                                move[k] = 0;
                                lY[k] = 0 - (h / 2);
                            } else {
                                move[k] = Math.abs(random.nextInt() % 2);

                                switch (move[k]) {
                                    case 0:
                                        lY[k] = 0 - (h / 2);
                                        break;

                                    case 1:
                                        lY[k] = h;
                                        break;

                                    default:
                                        break;
                                }

                            }
                        }
                    }
                    // Road scrolling, fuel gain, score and speed changes live only in case 0. In
                    // states 4 and 5 the road and obstacle stop while traffic keeps moving at its
                    // own typeSpeed.
                    switch (crntState) {
                        case 0:
                            // The engine sound is started every 100 frames, and only while sound is
                            // on. Any failure to start it is ignored.
                            if (app.soundOff == 0) {
                                if (frame % 100 == 0) {
                                    try {
                                        app.engineSound.start();
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            // carState 0 (blinking) and 1 (driving) draw and steer the car; 2
                            // plays the crash frames instead.
                            if (carState < 2) {
                                switch (cmdTurn) {
                                    case 0:
                                        if (carState == 0) {

                                            // While blinking the car is skipped every third frame.
                                            // It blinks for 16 frames: blinkCount counts 0..15,
                                            // and the count reaching 15 switches to carState 1.
                                            if (frame % 3 != 0) {
                                                g.drawImage(carImage, carX, carY, 17);
                                            }
                                            // A turn key during the blink still moves the car,
                                            // since movement below does not depend on carState.
                                            if (blinkCount < 15) {
                                                blinkCount++;
                                            } else {
                                                blinkCount = 0;
                                                carState = 1;
                                            }
                                        } else {
                                            g.drawImage(carImage, carX, carY, 17);
                                        }
                                        break;

                                    case 4:
                                        if (carState == 0) {

                                            if (frame % 3 != 0) {
                                                g.drawImage(carL, carX, carY, 17);
                                            }
                                            if (blinkCount < 15) {
                                                blinkCount++;
                                            } else {
                                                blinkCount = 0;
                                                carState = 1;
                                            }
                                        } else {
                                            g.drawImage(carL, carX, carY, 17);
                                        }
                                        // Hitting either screen side while steering ends the game
                                        // with reason 2 (gameOverReason) and blast state 4.
                                        // animCount is reset so it can index bk[0..2].
                                        if (carX > 0 + carImage.getWidth() / 2) {// Move left
                                            carX = carX - 4;
                                        } else {
                                            animCount = 0;
                                            spd = 0;
                                            cmdSpd = 0;
                                            gameOverReason = 2;
                                            crntState = 4;
                                        }
                                        break;

                                    case 6:
                                        if (carState == 0) {

                                            if (frame % 3 != 0) {
                                                g.drawImage(carR, carX, carY, 17);
                                            }
                                            if (blinkCount < 15) {
                                                blinkCount++;
                                            } else {
                                                blinkCount = 0;
                                                carState = 1;
                                            }
                                        } else {
                                            g.drawImage(carR, carX, carY, 17);
                                        }
                                        // Steering moves 4 px per frame. Both screen sides end the
                                        // round once carX reaches half the car width from the
                                        // edge.
                                        if (carX < w - carImage.getWidth() / 2) {
                                            carX = carX + 4; // Move right
                                        } else {
                                            animCount = 0;
                                            spd = 0;
                                            cmdSpd = 0;
                                            gameOverReason = 2;
                                            crntState = 4;
                                        }
                                        break;
                                }
                                // The smoke frame is drawn under the car and offset 6 px right.
                                // animCount flips 0/1 on even frames, which matches the two smoke
                                // images.
                                g.drawImage(sm[animCount], carX + 6, carY + carImage.getHeight() + 1, 17);

                                if (frame % 2 == 0) {
                                    if (animCount < 1) {
                                        animCount++;
                                    } else {
                                        animCount = 0;
                                    }
                                }
                            } else {
                                // Anchor 3 centres the crash frame on the car's middle. Frames
                                // 0..3 each play the crash sound, and at frame 4 the result is
                                // decided.
                                g.drawImage(cr[crshCnt], carX, carY + (carImage.getHeight() / 2), 3);
                                if (crshCnt < 4) {
                                    if (app.soundOff == 0) {
                                        try {
                                            app.crashSound.start();
                                        } catch (Exception ex) {
                                        }
                                    }
                                    crshCnt = crshCnt + 1;
                                } else {
                                    // Below 30 health the car restarts with a new blink; at 30 or
                                    // more the round ends with the crash art (state 5).
                                    if (health < 30) {

                                        crshCnt = 0;
                                        carState = 0;
                                    } else {
                                        spd = 0;
                                        cmdSpd = 0;
                                        gameOverReason = 2;
                                        crntState = 5;

                                    }
                                }
                            }

                            // Update road position
                            if (((h - road.getHeight() * 2) + roadY) < h) {
                                // roadY grows while it is below two tile heights. Example: at spd
                                // 24 it moves 12 px per frame.
                                roadY = roadY + (spd / 2);

                            } else {
                                // A wrap scores a point. On every third wrap it adds 2 fuel, or
                                // ends the round with reason 1 if fuel has already reached 30.
                                roadWraps++;
                                if (roadWraps % 3 == 0) {
                                    if (fuel < 30) {
                                        fuel = fuel + 2;
                                    } else {
                                        animCount = 0;
                                        spd = 0;
                                        cmdSpd = 0;
                                        gameOverReason = 1;
                                        crntState = 4;
                                    }
                                }
                                score++;
                                // Resetting to minus seven tile heights keeps the nine tiles drawn
                                // below the offset covering the screen after the jump.
                                roadY = -(road.getHeight() * 7);
                            }
                            // Update road edge position
                            if (((h - road.getHeight() * 5) + edgeY) < h) {
                                edgeY = edgeY + (spd / 2);
                            } else {
                                edgeY = -(road.getHeight() * 7);
                                // A new edge layout 0..2 is picked each time the edge pieces
                                // scroll past, so edge pieces appear only on some cycles.
                                edge = Math.abs((random.nextInt() % 3));
                            }
                            // Limit fuel and health values

                            if (fuel > imgFuel1.getHeight()) {
                                // The gauge fill is clipped to this value as a pixel height, so
                                // the value is capped at the fill image's height.
                                fuel = imgFuel1.getHeight();
                            }

                            if (health > imgHealth1.getHeight()) {
                                health = imgHealth1.getHeight();
                            }
                            // Each key press changes speed in steps until spd reaches a multiple
                            // of 4. Example: from 5, pressing up gives 6, 7 and 8, then cmdSpd is
                            // cleared.
                            switch (cmdSpd) {
                                case 2: // Increase speed
                                    // The cap of 24 keeps spd inside the 25-entry needle tables.
                                    if (spd < 24) {
                                        spd++;
                                        if (spd % 4 == 0) {
                                            cmdSpd = 0;
                                        }

                                    }
                                    break;
                                case 8: // Decrease speed
                                    if (spd > 0) {
                                        spd--;
                                        if (spd % 4 == 0) {
                                            cmdSpd = 0;
                                        }
                                    }
                                    break;
                            }
                            break;
                        // Game over after leaving the road or running out of fuel
                        case 4:
                            // Blast state: bk frames 0..2 advance every third frame, and then the
                            // game-over art for reason gameOverReason is drawn.
                            g.drawImage(bk[animCount], carX + 5, carY + carImage.getHeight() - 2, 17);
                            // The car stays on screen over the blast. Once the three blast frames
                            // have played, animCount stays at 2 and the art is drawn every frame.
                            g.drawImage(carImage, carX, carY, 17);
                            // Blast frames advance on frames divisible by 3, so bk[0..2] each show
                            // for about three frames.
                            if (animCount < 2) {
                                if (frame % 3 == 0) {
                                    animCount++;
                                }
                            } else {
                                // Anchor 33 puts the bottom of the game-over art at the screen
                                // centre, and the caption is hung just below it.
                                g.drawImage(go, w / 2, h / 2, 33);
                                switch (gameOverReason) {
                                    case 1:
                                        g.drawImage(go1, w / 2, (h / 2) + 5, 17);
                                        break;
                                    case 2:
                                        g.drawImage(go2, w / 2, (h / 2) + 5, 17);
                                        break;

                                }

                            }
                            break;

                        // Crash-damage ending: only the art with the go2 caption; animCount is not
                        // used here.
                        case 5:
                            g.drawImage(go, w / 2, h / 2, 33);
                            g.drawImage(go2, w / 2, (h / 2) + 5, 17);
                            break;
                    }
                    g.setColor(0, 0, 0);
                    // The top 40 px are cleared as the gauge strip, covering any road or traffic
                    // drawn underneath.
                    g.fillRect(0, 0, w, 40);
                    // Draw fuel gauge
                    g.drawImage(imgFuel0, 35, 5, 20);
                    // Draw speed gauge
                    g.drawImage(imgSpeed, 77, 0, 20);
                    // Draw health gauge

                    g.drawImage(imgHealth0, 128, 5, 20);
                    g.setColor(255, 255, 255);
                    // The needle pivots at (gX+37, gY) = (97, 20), and its tip comes from the
                    // speed tables.
                    g.drawLine(gX + 37, gY, xCord[spd] + 37, yCord[spd]);
                    // Draw score image
                    g.drawImage(imgScore, w, 0, 24);
                    // The score digits are drawn before the gauge fills, because the fills change
                    // the clip.
                    drawScore(g);

                    // Values 26..29, just short of the 30 limit, make the fill show only on even
                    // frames.
                    if (fuel > 25 && fuel < 30) { // Blinking fuel effect
                        if (frame % 2 == 0) {
                            // The clip keeps only the top fuel pixels of the full image, so a
                            // value of 10 shows a 10 px tall fill.
                            g.setClip(35, 5, imgFuel0.getWidth(), fuel);
                            g.drawImage(imgFuel1, 35, 5, 20);
                        }
                    } else {
                        g.setClip(35, 5, imgFuel0.getWidth(), fuel);
                        g.drawImage(imgFuel1, 35, 5, 20);
                    }
                    if (health > 25 && health < 30) { // Blinking health effect
                        if (frame % 2 == 0) {
                            g.setClip(125, 5, imgHealth0.getWidth(), health);
                            g.drawImage(imgHealth1, 125, 5, 20);
                        }
                    } else {
                        g.setClip(125, 5, imgHealth0.getWidth(), health);
                        g.drawImage(imgHealth1, 125, 5, 20);
                    }
                    break;

            }
        } else {
            // While paused nothing is updated; only this banner is drawn, shifted by pOx and pOy.
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(200, 200, 200); // Grey background
            g.fillRect(0 + pOx, h / 2 - 10 + pOy, w, 20);
            g.setColor(0, 0, 0); // Black text
            g.drawString("PAUSED", w / 2 + pOx, h / 2 - 6 + pOy, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void keyPressed(int keyCode) {
        // The keypad digits and arrow keys share cases, so either set controls the car.
        switch (keyCode) {

            case KEY_SOFTKEY2:
            case KEY_POUND:
                // The repaint makes the banner appear, or play resume, without waiting for the
                // next frame.
                paused = !paused;
                repaint();
                break;

            case KEY_SOFTKEY1:
            case KEY_STAR:
                if (!paused) {
                    // Leaving for the menu is only allowed while not paused, and menuReason 15
                    // tells the menu the game was left mid-round.
                    BombayRickShaw_N60.menuReason = 15;
                    app.display.setCurrent(app.menu);
                }
                break;

            case KEY_SOFTKEY3:
            case KEY_NUM5:
                if (paused == false) {
                    if (state == 0) {
                        // Select only leaves once the round has ended (state 4 or 5) and a
                        // game-over reason is set; exitToMenu then uses reason 17.
                        if (crntState == 4 || crntState == 5) {
                            if (gameOverReason > 0) {
                                exitToMenu();
                            }
                        }
                    }
                }
                break;

            case KEY_RIGHT_ARROW:
            case KEY_NUM6:
                if (!paused) {
                    switch (state) {
                        case 0:
                            // Turns are ignored while the car is stopped.
                            if (spd > 0) {
                                cmdTurn = 6;
                            }
                            break;
                    }
                }

                break;
            case KEY_LEFT_ARROW:
            case KEY_NUM4:
                if (!paused) {
                    switch (state) {
                        case 0:
                            if (spd > 0) {
                                cmdTurn = 4;
                            }
                            break;
                    }
                }

                break;

            case KEY_DOWN_ARROW:
            case KEY_NUM8:
                if (!paused) {
                    switch (state) {
                        case 0:
                            // Down sets a slow-down step. The release handler does not clear
                            // cmdSpd, so the step finishes on its own at the next multiple of 4.
                            cmdSpd = 8;
                            break;
                    }
                }
                break;

            case KEY_UP_ARROW:
            case KEY_NUM2:
                if (!paused) {
                    switch (state) {
                        case 0:
                            cmdSpd = 2;
                            break;
                    }
                }
                break;

            case KEY_NUM0:
                if (!paused) {
                }
                break;
            case KEY_NUM1:
                if (!paused) {
                }
                break;
            case KEY_NUM3:
                if (!paused) {
                }
                break;
            case KEY_NUM7:
                if (!paused) {
                }
                break;
            case KEY_NUM9:
                if (!paused) {
                }
                break;
        }

    }

    /**
     * Only turn keys need release handling, since steering lasts only while the key is held.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_RIGHT_ARROW:
            case KEY_NUM6:
                if (!paused) {
                    switch (state) {
                        case 0:
                            // Releasing either turn key straightens the car, even if the other
                            // turn key is still held.
                            cmdTurn = 0;
                            break;
                    }
                }

                break;
            case KEY_LEFT_ARROW:
            case KEY_NUM4:
                if (!paused) {
                    switch (state) {
                        case 0:
                            cmdTurn = 0;
                            break;
                    }
                }

                break;

            case KEY_DOWN_ARROW:
            case KEY_NUM8:
                if (!paused) {
                }
                break;
            case KEY_UP_ARROW:
            case KEY_NUM2:
                if (!paused) {
                }
                break;
        }
    }

    /**
     * Draws the score as four zero-padded digit images, 8 px apart from x 198, top-left anchored
     * at y 32. A score above 9999 draws no digits.
     */
    private void drawScore(Graphics g) {
        if (score >= 0 && score <= 9) {
            // Example: score 7 draws 0, 0, 0 and 7.
            g.drawImage(digitImages[0], 198, 32, 20);
            g.drawImage(digitImages[0], 206, 32, 20);
            g.drawImage(digitImages[0], 214, 32, 20);
            g.drawImage(digitImages[score], 222, 32, 20);
        } else if (score >= 10 && score <= 99) {
            g.drawImage(digitImages[0], 198, 32, 20);
            g.drawImage(digitImages[0], 206, 32, 20);
            g.drawImage(digitImages[score / 10], 214, 32, 20);
            // score - score/10*10 is the ones digit: for 47 it is 47 - 40 = 7.
            g.drawImage(digitImages[score - score / 10 * 10], 222, 32, 20);
        } else if (score >= 100 && score <= 999) {
            g.drawImage(digitImages[0], 198, 32, 20);
            g.drawImage(digitImages[score / 100], 206, 32, 20);
            g.drawImage(digitImages[(score - score / 100 * 100) / 10], 214, 32, 20);
            // Example: for 407, 407/100 = 4, then 7/10 = 0, then 7 - 0 = 7, so the digits are 0,
            // 4, 0, 7.
            g.drawImage(digitImages[score - score / 100 * 100 - (score - score / 100 * 100) / 10 * 10], 222, 32, 20);
        } else if (score >= 1000 && score <= 9999) {
            // Example: for 1234, the digits are 1234/1000 = 1, 234/100 = 2, 34/10 = 3 and finally
            // 4.
            g.drawImage(digitImages[score / 1000], 198, 32, 20);
            g.drawImage(digitImages[(score - score / 1000 * 1000) / 100], 206, 32, 20);
            g.drawImage(digitImages[(score - score / 1000 * 1000 - (score - score / 1000 * 1000) / 100 * 100) / 10], 214, 32, 20);
            g.drawImage(digitImages[score - score / 1000 * 1000 - (score - score / 1000 * 1000) / 100 * 100 - (score - score / 1000 * 1000 - (score - score / 1000 * 1000) / 100 * 100) / 10 * 10], 222, 32, 20);
        }
    }

    private void exitToMenu() {
        // Reason 17 tells the menu the round is over, unlike reason 15 from the mid-round menu
        // key.
        BombayRickShaw_N60.menuReason = 17;
        app.display.setCurrent(app.menu);
    }

    /**
     * Only the car and lane state is reset. score, edgeY and the obstacle position are not cleared
     * here.
     */
    public final void resetGame() {
        // The car starts centred (carX is its horizontal centre) with its top 50 px above the
        // bottom edge.
        carX = (w / 2);
        carY = h - 50;
        cmdTurn = 0;
        spd = 0;
        cmdSpd = 0;
        crntState = 0;
        animCount = 0;
        crntState = 0;
        edge = 0;
        carState = 0;
        blinkCount = 0;
        crshCnt = 0;
        roadWraps = 0;
        obstacleKind = 0;
        roadY = 0;
        fuel = 0;
        health = 0;
        gameOverReason = 0;
        obstacleLane = 0;
        obstacleSide = 0;
        int k;
        // Types are chosen with the same neighbour rule as recycling, filling slots 0, 1, 2 in
        // order. For slot 1, the check on slot 2 sees slot 2's value from before this reset, since
        // slot 2 is filled later.
        for (k = 0; k < lType.length; k++) {
            // Slot 0 takes a random type 0..8 without any neighbour check.
            if (k == 0) {
                lType[k] = Math.abs(random.nextInt() % 9);
                rType[k] = Math.abs(random.nextInt() % 9);
            } else {
                if (k == lType.length - 1) {
                    if (lType[k - 1] == 0) {
                        lType[k] = Math.abs(random.nextInt() % 9);
                    } else {
                        lType[k] = 0;
                    }
                    if (rType[k - 1] == 0) {
                        rType[k] = Math.abs(random.nextInt() % 9);
                    } else {
                        rType[k] = 0;
                    }
                } else {
                    if (lType[k - 1] == 0 && lType[k + 1] == 0) {
                        lType[k] = Math.abs(random.nextInt() % 9);
                    } else {
                        lType[k] = 0;
                    }
                    if (rType[k - 1] == 0 && rType[k + 1] == 0) {
                        rType[k] = Math.abs(random.nextInt() % 9);
                    } else {
                        rType[k] = 0;
                    }
                }
            }
            move[k] = Math.abs(random.nextInt() % 2);
            // move[k] ends as 1, so each left vehicle starts at lY = h, just below the screen.
            // Each right vehicle starts at -h/2 above it.
            move[k] = 1;
            switch (move[k]) {
                case 0:
                    lY[k] = 0 - (h / 2);
                    break;

                case 1:
                    lY[k] = h;
                    break;

                default:
                    break;
            }
            rY[k] = 0 - (h / 2);
        }
    }

    public final void refresh() {
        // paint also advances the game, so each serviced repaint from here moves play forward one
        // frame unless paused.
        this.repaint();
    }
}
