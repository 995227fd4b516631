import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bonus round, GameEngine's mode-1 screen, started as GameController starts it from a bonus
 * slot of the calendar. The rule tests deal BOARD instead of a random board, and the keys are the
 * phone's: 2 4 6 8 move the cursor, 5 selects, soft keys arrive as type 3.
 */
public class Match3GameTest {
    /** No run; swapping cells 8 and 9 makes runs 9-11 (row), 0-24 (column of four) and 9-25. */
    private static final String[] BOARD = {"11300220", "01003223", "10110300", "10310323",
            "31003130", "31100221", "13312303", "20013030"};
    private static final int SELECTING = 2, MATCHING = 6, DEFEATED = 9, SHUFFLE = 14; // Match3Game.ST_*
    private static Image screen;
    private GameEngine engine;
    private Match3Game game;

    @BeforeClass
    public static void loadTheGame() throws Exception {
        MidletHarness.start().keyPressed(MidletHarness.SOFT_RIGHT);
        // past the intro and the splash: the main menu, or first the trial notice the data asks for
        MidletHarness.waitFor("the data loaded", new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                return ScriptRunner.targetIndex == -1 && (MidletHarness.scene() == 0 || MidletHarness.scene() == 21);
            }
        });
        screen = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    @Test
    public void aClearedBoardFromTheBonusSlotReportsItsStarsAndOpensTheNextSlot() throws Exception {
        for (int i = 0; i < AnimationLoader.chunkCount(3); i++) {
            AnimationLoader.loadChunk(3, i, 0);
        }
        StageScreen calendar = new StageScreen(); // tutorials not seen yet
        int[] levels = (int[]) MidletHarness.field(calendar, StageScreen.class, "levels");
        levels[0] = levels[1] = levels[2] = 1;
        levels[3] = 0; // slot 3, the first bonus slot, open and chosen
        java.lang.reflect.Field cursor = StageScreen.class.getDeclaredField("cursorIndex");
        cursor.setAccessible(true);
        cursor.setInt(calendar, 3);
        calendar.init(0);
        calendar.init(1);
        // GameController: the calendar's choice (scene 29), the loading, then the game (scene 24)
        int value = calendar.getCurrentValue();
        assertTrue(value >= 1000);
        start(value - 1000, calendar.getCurrentCount());
        engine.startAt(1, 0);
        engine.initScreen();
        engine.restart();
        game = (Match3Game) engine.screen;
        Arrays.fill(game.cellStates, 2); // every cell cleared: the round ends once play starts
        int code = 0;
        for (long end = System.currentTimeMillis() + 20000; code == 0 && System.currentTimeMillis() < end; Thread.sleep(30)) {
            engine.keyEvent(1, 3); // OK on every dialog: the tutorial's, then the end of the level
            code = engine.update(0);
            engine.paint(screen.getGraphics());
        }
        assertEquals(101, code);
        assertEquals(2, engine.getScreenScore()); // cleared within the target time
        calendar.addCount(engine.getScreenScore());
        for (int i = 0; i < 200 && levels[4] == -1; i++) {
            calendar.update(40);
        }
        assertEquals(2, levels[3]);
        assertEquals(0, levels[4]);
    }

    @Test
    public void aSwapWithoutARunGoesBackAndOneWithRunsClearsTheirCellsAndRefills() throws Exception {
        play(true);
        BoardPiece left = tileAt(2), right = tileAt(3);
        pick(2);
        key('6');
        runUntil(SELECTING);
        assertSame(left, tileAt(2));
        assertSame(right, tileAt(3));
        assertArrayEquals(new int[0], marked());

        pick(8);
        key('6');
        runUntil(MATCHING);
        int[] runs = {0, 8, 9, 10, 11, 16, 17, 24, 25};
        assertArrayEquals(runs, marked());
        runUntil(SELECTING);
        int powerUps = 0;
        for (int cell = 0; cell < 64; cell++) {
            powerUps += tileAt(cell).spriteIndex >= 6 ? 1 : 0; // no cell is left empty
        }
        assertTrue(powerUps > 0); // left by the run of four
        for (int i = 0; i < runs.length; i++) {
            assertEquals(2, game.cellStates[runs[i]]); // cleared for good
        }
    }

    @Test
    public void powerUpsClearWhatTheyName() throws Exception {
        int[][] named = {{24, 25, 26, 27, 28, 29, 30, 31}, {3, 11, 19, 27, 35, 43, 51, 59},
                {18, 19, 20, 26, 27, 28, 34, 35, 36}}; // by power-ups 6 row, 7 column, 8 3x3
        for (int i = 0; i <= named.length; i++) {
            play(true);
            tileAt(27).spriteIndex = 6 + i;
            pick(27);
            if (i < named.length) {
                assertArrayEquals(named[i], marked());
            } else { // 9: itself and one cell at random
                assertEquals(2, marked().length);
                assertEquals(1, game.cellStates[27]);
            }
        }
        // the shuffle, after a swap with it went back, mixes the colours and uses itself up
        play(true);
        tileAt(3).spriteIndex = 11;
        pick(2);
        key('6');
        runUntil(SELECTING);
        pick(3);
        runUntil(SHUFFLE);
        runUntil(SELECTING);
        for (int cell = 0; cell < 64; cell++) {
            assertTrue(tileAt(cell).spriteIndex != 11);
        }
    }

    @Test
    public void theSwapTutorialTakesOnlyItsPairAndEndsForGood() throws Exception {
        play(false);
        pick(8); // the tile that is not the tutorial's first is refused
        assertEquals(SELECTING, state());
        pick(9);
        key('4');
        runUntil(SELECTING);
        assertTrue(Match3Game.swapTutorialDone);
    }

    @Test
    public void timeOutOffersRetryOrLeave() throws Exception {
        int[][] choices = {{2, 102}, {7, 101}}; // soft key, code GameController turns into retry / leave
        for (int i = 0; i < choices.length; i++) {
            play(true);
            pick(0); // the first selection starts the clock
            for (int t = 0; t < 2000 && state() != DEFEATED; t++) {
                game.tick(200);
            }
            assertEquals(0, game.tick(40));
            engine.keyEvent(choices[i][0], 3);
            assertEquals(choices[i][1], game.tick(40));
            assertEquals(0, engine.getScreenScore()); // no stars
        }
    }

    private void start(int level, int count) {
        engine = new GameEngine();
        engine.mode = 1;
        engine.setViewport(level, count);
        AnimationLoader.countLevels(engine.getViewX(), engine.getViewY());
        for (int i = 0; i < AnimationLoader.chunkCount(2); i++) {
            AnimationLoader.loadChunk(2, i, engine.getCode());
        }
    }

    /** Starts the first bonus level on BOARD, its messages seen, and waits until it takes a move. */
    private void play(boolean tutorialDone) throws Exception {
        Match3Game.swapTutorialDone = tutorialDone;
        start(0, 0);
        engine.initScreen();
        Arrays.fill(Match3Game.messageShown, true); // after the level's start clears MSG_INIT
        game = (Match3Game) engine.screen;
        // deals BOARD as fillBoard ends: each tile back in its cell, then the colours and the hinted
        // move of this board, then the fall into place again
        BoardPiece[] tiles = (BoardPiece[]) MidletHarness.field(game, Match3Game.class, "tiles");
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i].active) {
                tiles[i].cursor = tiles[i].target;
                tiles[i].spriteIndex = BOARD[tiles[i].cursor / 8].charAt(tiles[i].cursor % 8) - '0';
            }
        }
        invoke("fillCellColors", new Class[0]);
        invoke("findSwap", new Class[] {int[].class, java.util.Vector.class}, MidletHarness.field(game, Match3Game.class, "cellTypes"),
                MidletHarness.field(game, Match3Game.class, "selectedTiles"));
        invoke("spawnFromAbove", new Class[0]);
        runUntil(SELECTING);
    }

    private void invoke(String name, Class[] types, Object... args) throws Exception {
        java.lang.reflect.Method m = Match3Game.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(game, args);
    }

    private int state() throws Exception {
        return ((Integer) MidletHarness.field(game, Match3Game.class, "state")).intValue();
    }

    /** Frames of 40 ms, painted, since a piece ends its move when it is drawn there. */
    private void runUntil(int state) throws Exception {
        for (int i = 0; i == 0 || state() != state; i++) {
            assertTrue("state " + state() + ", waiting for " + state, i < 500);
            game.tick(40);
            engine.paint(screen.getGraphics());
        }
    }

    private void key(char key) throws Exception {
        engine.keyEvent(key, 0);
        engine.keyEvent(key, 1);
        game.tick(40);
    }

    /** Moves the cursor from the top-left corner to the cell and presses 5. */
    private void pick(int cell) throws Exception {
        for (int i = 0; i < 7; i++) {
            key('4');
            key('2');
        }
        for (int i = 0; i < cell % 8; i++) {
            key('6');
        }
        for (int i = 0; i < cell / 8; i++) {
            key('8');
        }
        key('5');
    }

    private BoardPiece tileAt(int cell) throws Exception {
        BoardPiece[] tiles = (BoardPiece[]) MidletHarness.field(game, Match3Game.class, "tiles");
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i].active && tiles[i].animState != 4 && tiles[i].cursor == cell) {
                return tiles[i];
            }
        }
        return null;
    }

    /** The cells marked cleared (1 while the tile goes, 2 after). */
    private int[] marked() {
        int n = 0;
        int[] cells = new int[64];
        for (int cell = 0; cell < 64; cell++) {
            if (game.cellStates[cell] != 0) {
                cells[n++] = cell;
            }
        }
        return Arrays.copyOf(cells, n);
    }
}
