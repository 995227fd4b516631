/*
 * Each test builds a fresh GameEngine through startDay and then steps it by hand; step, until and
 * use are the only drivers, so all timing comes from the forced 200 ms ticks. serveSeat chains the
 * customer states from sitting to served. The tests read the resulting GameScreen fields (seats,
 * actors, hand, money, row, finished) and the static lost count.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop day, driven as GameController drives it: the group-2 art loaded for the day,
 * GameEngine.startAt, initScreen and update, keys through GameEngine.keyEvent. Each update is
 * made to see 200 ms of play.
 */
public class GameScreenTest {
    private static final int FIRE = MidletHarness.FIRE;
    private static final int RIGHT = MidletHarness.RIGHT;
    private static Image image;

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletHarness.startToMainMenu();
        // the MIDlet's own loop is paused so that the test alone updates and paints (the
        // sprite renderer is one shared object)
        GameBase.instance.pauseApp();
        Thread.sleep(200);
        // All painting goes into this off-screen image of screen size, so frames are drawn without
        // being shown.
        image = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    /** Loads and starts a shop day as the calendar's "play" and scene 24 do. */
    private static GameEngine startDay(int day, int best, int fillings, int upgrades) {
        GameEngine engine = new GameEngine();
        engine.mode = 0;
        engine.setViewport(day, best);
        AnimationLoader.countLevels(day, best);
        for (int i = 0; i < AnimationLoader.chunkCount(2); i++) {
            // Art chunks are loaded with the engine's code, which is read only after setViewport
            // has been given the day and best score.
            AnimationLoader.loadChunk(2, i, engine.getCode());
        }
        engine.startAt(fillings, upgrades);
        engine.initScreen();
        engine.restart();
        // A first update with no added time, so the screen exists and is set up before any test
        // reads it.
        engine.update(0);
        return engine;
    }

    private static GameScreen screen(GameEngine engine) {
        return (GameScreen) engine.screen;
    }

    /** One update of 200 ms; an open message (not the day's result) is confirmed first. */
    private static int step(GameEngine engine) {
        GameScreen s = screen(engine);
        // Only a message that has reached state 2 is confirmed, and never the day's result, which
        // the tests confirm themselves to see the returned code.
        if (s.dialog != null && s.dialog.getState() == 2 && !s.finished) {
            press(engine, FIRE);
        }
        // Setting the last tick 200 ms back makes every update see the same elapsed time, however
        // slowly the test itself runs.
        GameEngine.lastTick = System.currentTimeMillis() - 200;
        int result = engine.update(0);
        engine.paint(image.getGraphics());
        return result;
    }

    private interface Until {
        boolean holds(GameScreen s);
    }

    private static void until(GameEngine engine, String what, Until condition) {
        for (int i = 0; !condition.holds(screen(engine)); i++) {
            // 3000 steps of 200 ms each caps the wait at 600 seconds of play time.
            assertTrue("timed out waiting for " + what, i < 3000);
            step(engine);
        }
    }

    private static void press(GameEngine engine, int key) {
        // Each press sends the key with 0 and then with 1.
        engine.keyEvent(key, 0);
        engine.keyEvent(key, 1);
    }

    /** Moves the selection to the target and acts on it, once no message is open. */
    private static void use(GameEngine engine, Object target) {
        until(engine, "no message", new Until() {
            public boolean holds(GameScreen s) {
                return s.dialog == null;
            }
        });
        GameScreen s = screen(engine);
        int n = s.targets.size();
        // Counts the RIGHT presses from the selection to the target with wrap-around; for example,
        // with 5 targets, selection 3 and the target at index 1, (1 - 3 + 5) % 5 = 3 presses.
        // Adding n keeps the left side non-negative, as Java's % keeps the sign.
        for (int i = (s.targets.indexOf(target) - s.selected + n) % n; i > 0; i--) {
            press(engine, RIGHT);
        }
        press(engine, FIRE);
        // The extra update lets the action take effect before the next call reads the screen.
        step(engine);
    }

    /** Hands the menu to the customer at the seat if due, makes the order at machine 1, serves it. */
    private static Customer serveSeat(GameEngine engine, int seat) {
        final GameScreen s = screen(engine);
        final Customer c = s.seats[seat];
        // State 6 is the customer walking to the seat; nothing can be done until it changes.
        until(engine, "the customer to sit", new Until() {
            public boolean holds(GameScreen s) {
                return c.getState() != 6;
            }
        });
        // State 1 is a customer still waiting for the menu; others go straight on to ordering.
        if (c.getState() == 1) {
            use(engine, c);
        }
        until(engine, "the order", new Until() {
            public boolean holds(GameScreen s) {
                return c.getState() == 3;
            }
        });
        use(engine, s.actors[1]);
        // The order's type is its place in the machine's list, so type 2 takes two RIGHT presses
        // from the first item.
        for (int i = 0; i < c.getOrder().getType(); i++) {
            press(engine, RIGHT);
        }
        press(engine, FIRE);
        step(engine);
        until(engine, "the chocolate", new Until() {
            public boolean holds(GameScreen s) {
                // Actor state 4 is machine 1 holding the finished chocolate, ready to be taken.
                return s.actors[1].getState() == 4;
            }
        });
        use(engine, s.actors[1]);
        // Taking the chocolate puts it in the first hand slot, which must match the order before
        // it is handed over.
        assertTrue(s.hand[0].sameAs(c.getOrder()));
        use(engine, c);
        assertEquals(4, c.getState());
        return c;
    }

    private static int[] frames(GameScreen s) {
        int[] frames = new int[11];
        for (int type = 0; type < 11; type++) {
            frames[type] = s.actors[type].getFrame();
        }
        return frames;
    }

    @Test
    public void dayStartsWithTheMachinesOfItsDate() {
        // day 6 adds the second slot of machine 1 (frames by type 0..10; 9 follows machine 1)
        GameScreen s = screen(startDay(6, 0, 3, 0));
        assertArrayEquals(new int[] { 1, 2, 1, 0, 1, 1, 0, 0, 1, 2, 0 }, frames(s));
        assertNotNull("the new item is introduced", s.dialog);
        // Day 0 with a best score of 100 has fewer machines and no message introducing a new item.
        s = screen(startDay(0, 100, 1, 0));
        assertArrayEquals(new int[] { 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0 }, frames(s));
        assertNull(s.dialog);
    }

    @Test
    public void servedOrderEarnsItsPriceAndTip() {
        GameEngine engine = startDay(1, 100, 1, 0);
        step(engine);
        GameScreen s = screen(engine);
        Customer c = serveSeat(engine, 0);
        int tip = c.getTip();
        assertTrue(tip > Config.customerTable[c.getKind()][3]);
        // Acting on the served customer again collects the payment; the money then equals getTip
        // and the customer leaves in state 7.
        use(engine, c);
        assertEquals(tip, s.money);
        assertEquals(7, c.getState());
    }

    @Test
    public void customerWhosePatienceRunsOutWalksOut() {
        GameEngine engine = startDay(1, 100, 1, 0);
        until(engine, "a customer to run out of patience", new Until() {
            public boolean holds(GameScreen s) {
                // The static lost count rises once a customer walks out, so this waits through the
                // customers' patience at 200 ms per step.
                return GameScreen.lost > 0;
            }
        });
        GameScreen s = screen(engine);
        int leaving = 0;
        for (int i = 0; i < 4; i++) {
            leaving += s.seats[i].getState() == 7 ? 1 : 0;
        }
        assertEquals(GameScreen.lost, leaving);
        assertEquals(0, s.money);
    }

    @Test
    public void dayThatReachesItsGoalReports101WithItsMoney() {
        GameEngine engine = startDay(1, 100, 1, 0);
        // Money already at the day's half-star goal means the day ends as won once its time is up.
        screen(engine).money = Config.STARS_HALF[1];
        until(engine, "the end of the day", new Until() {
            public boolean holds(GameScreen s) {
                return s.finished;
            }
        });
        // The finished day returns 0 until the result is confirmed with FIRE; only then does it
        // report 101.
        assertEquals(0, step(engine));
        press(engine, FIRE);
        assertEquals(101, step(engine));
        assertEquals(Config.STARS_HALF[1], engine.getScreenScore());
        assertTrue(engine.isStageOver());
    }

    @Test
    public void dayShortOfItsGoalOffersRetry() {
        GameEngine engine = startDay(1, 100, 1, 0);
        until(engine, "the end of the day", new Until() {
            public boolean holds(GameScreen s) {
                return s.finished;
            }
        });
        assertEquals(0, engine.getScreenScore());
        // Sent straight to the engine with no step before it, this key event picks retry on the
        // result, and the next update reports 102.
        engine.keyEvent(2, 3);
        assertEquals(102, step(engine));
    }

    @Test
    public void tutorialMovesOnAsItsStepsAreDone() {
        GameEngine engine = startDay(0, 0, 1, 0);
        GameScreen s = screen(engine);
        // row is the tutorial's current step; it stays at 0 until the first customer has been
        // handed the menu.
        assertEquals(0, s.row);
        for (int i = 0; i < 100; i++) {
            step(engine);
        }
        assertEquals("waits for the menu to be handed", 0, s.row);
        assertEquals(1, s.seats[0].getState());
        use(engine, s.seats[0]);
        // Handing the menu moves the tutorial from step 0 straight to step 2.
        assertEquals(2, s.row);
        until(engine, "the next step", new Until() {
            public boolean holds(GameScreen s) {
                return s.row == 3;
            }
        });
        final Customer c = serveSeat(engine, 0);
        until(engine, "the step after serving", new Until() {
            public boolean holds(GameScreen s) {
                return s.row == 4;
            }
        });
        use(engine, c);
        until(engine, "the step after collecting", new Until() {
            public boolean holds(GameScreen s) {
                return s.row == 5;
            }
        });
    }
}
