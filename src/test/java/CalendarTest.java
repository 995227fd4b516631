import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The calendar (StageScreen, scene 29) and the story scenes (StoryScreen, scene 30) from the main
 * menu; then their rules, updated and painted as GameController does while the MIDlet's loop is paused.
 */
public class CalendarTest {
    private static Image image;

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletHarness.startToMainMenu();
        // whole 32-pixel blocks, as ScriptRunner.renderFade draws
        image = Image.createImage((GameCanvas.getScreenWidth() + 31) / 32 * 32, (GameCanvas.getScreenHeight() + 31) / 32 * 32);
    }

    private static Object get(Object owner, String name) throws Exception {
        return MidletHarness.field(owner, owner.getClass(), name);
    }

    private static int num(Object owner, String name) throws Exception {
        return ((Integer) get(owner, name)).intValue();
    }

    private static Object runner() throws Exception {
        return MidletHarness.field(GameBase.instance, DCPizza.class, "currentScene");
    }

    private static Object controller() throws Exception {
        return get(runner(), "host");
    }

    private static StageScreen gameCalendar() throws Exception {
        return (StageScreen) get(controller(), "player");
    }

    private static GameEngine engine() throws Exception {
        return (GameEngine) get(controller(), "orderView");
    }

    /** Moves the focus of the menu shown to the item and picks it. */
    private static void choose(int item) throws Exception {
        DefaultMenuForm menu = (DefaultMenuForm) get(runner(), "currentItem");
        for (int i = 0; menu.getFocusIndex() != item && i < 12; i++) {
            MidletHarness.press(MidletHarness.DOWN);
        }
        MidletHarness.press(MidletHarness.FIRE);
    }

    /** Picks the last item of the menu shown (the pause menu's "main menu"). */
    private static void chooseLast() throws Exception {
        DefaultMenuForm menu = (DefaultMenuForm) get(runner(), "currentItem");
        int last = -1;
        while (menu.getFocusIndex() > last) {
            last = menu.getFocusIndex();
            MidletHarness.press(MidletHarness.DOWN);
        }
        if (menu.getFocusIndex() != last) {
            MidletHarness.press(MidletHarness.UP); // the focus went round to the top
        }
        MidletHarness.press(MidletHarness.FIRE);
    }

    /** Main menu → Play → the trial notice → scene 30 or 29; tells whether a story played on the way. */
    private static boolean play() throws Exception {
        choose(2);
        MidletHarness.pressToLeave(26, MidletHarness.SOFT_LEFT);
        final boolean[] story = new boolean[1];
        MidletHarness.waitFor("the story or the calendar", new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                story[0] |= MidletHarness.scene() == 30;
                return ScriptRunner.targetIndex == -1 && (MidletHarness.scene() == 30 || MidletHarness.scene() == 29)
                        && num(runner(), "fadeTimer") <= 0; // keys are dropped during the fade-in
            }
        });
        return story[0];
    }

    /** Runs a calendar as scene 29 does until its animations, page flip and message are over. */
    private static void settle(StageScreen s) throws Exception {
        for (int i = 0; num(s, "mode") != -1 || get(s, "dialog") != null || num(s, "scrollProgress") >= 0; i++) {
            assertTrue("the calendar never settles", i < 500);
            if (get(s, "dialog") != null) {
                s.onKey(1, 3); // the message's OK soft key
            }
            s.update(50);
            s.paint(image.getGraphics());
        }
    }

    /** A calendar as at the first start with no saved progress: slot 0 opened, message 199 read. */
    private static StageScreen newCalendar() throws Exception {
        for (int i = 0; i < AnimationLoader.chunkCount(3); i++) {
            AnimationLoader.loadChunk(3, i, 0);
        }
        StageScreen s = new StageScreen();
        s.init(0);
        s.init(1);
        settle(s);
        return s;
    }

    private static void pauseLoop() throws Exception {
        GameBase.instance.pauseApp();
        Thread.sleep(200);
    }

    private static void resumeLoop() throws Exception {
        GameBase.instance.startApp();
        Thread.sleep(200);
    }

    private static int[] levels(StageScreen s) throws Exception {
        return (int[]) get(s, "levels");
    }

    @Test
    public void playShowsTheIntroThenTheCalendarWhoseDaysAndBonusSlotsStartTheirLevels() throws Exception {
        assertTrue("the intro story plays before the first day", play());
        assertEquals(0, ((StoryScreen) get(controller(), "storyScreen")).getLevel());
        for (int i = 0; MidletHarness.scene() != 29 || ScriptRunner.targetIndex != -1; i++) {
            assertTrue("the story never ends", i < 40);
            MidletHarness.press(MidletHarness.FIRE);
            Thread.sleep(200);
        }
        StageScreen calendar = gameCalendar();
        assertEquals(199, calendar.messageId);
        for (int i = 0; num(calendar, "mode") != -1 || get(calendar, "dialog") != null; i++) {
            assertTrue("the calendar never takes a choice", i < 300);
            ProgressBar message = (ProgressBar) get(calendar, "dialog");
            if (message != null && message.getState() == 2) {
                MidletHarness.press(MidletHarness.FIRE);
            }
            Thread.sleep(50);
        }
        // the first three days are won, as GameController reports each day's result
        pauseLoop();
        for (int slot = 0; slot < 3; slot++) {
            calendar.addCount(Config.STARS_HALF[Config.LEVEL_TABLE[2 * slot + 1]]);
            settle(calendar);
        }
        resumeLoop();
        assertEquals(1000, calendar.getCurrentValue());
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitForScene(24);
        assertEquals(1, engine().mode);
        assertTrue(engine().screen instanceof Match3Game);
        assertEquals(1000, engine().getCode());

        // an interruption opens the pause menu; from there to the main menu and back to play
        pauseLoop();
        resumeLoop();
        MidletHarness.waitForScene(10);
        chooseLast();
        MidletHarness.waitForScene(0);
        assertFalse("the intro plays only once", play());
        MidletHarness.press(MidletHarness.LEFT);
        MidletHarness.press(MidletHarness.FIRE);
        MidletHarness.waitForScene(24);
        assertEquals(0, engine().mode);
        assertTrue(engine().screen instanceof GameScreen);
        assertEquals(2, engine().getCode());
    }

    @Test
    public void aWonDayStoresItsStarAgainstTheGoalsAndOpensTheNextSlot() throws Exception {
        pauseLoop();
        try {
            StageScreen s = newCalendar();
            s.addCount(0); // a lost day reports 0
            settle(s);
            assertEquals(-1, levels(s)[1]);

            s.addCount(Config.STARS_HALF[0]); // day 0 won at its goal: a half star
            assertEquals(1, num(s, "mode"));
            settle(s);
            assertEquals(Config.STARS_HALF[0], levels(s)[0]);
            assertEquals(0, levels(s)[1]);
            assertEquals(1, s.getCurrentIndex());
            assertEquals(0, s.countCompleted());

            s.addCount(Config.STARS_FULL[1] - 1); // one short of the full star
            settle(s);
            assertEquals(0, s.countCompleted());
            s.addCount(Config.STARS_FULL[2]); // the full star
            settle(s);
            assertEquals(1, s.countCompleted());

            s.addCount(2); // the bonus level reached its target: a full star, and the next month opens
            settle(s);
            assertEquals(2, s.countCompleted());
            assertEquals(0, levels(s)[4]);
            assertEquals(4, s.getCurrentIndex());
            assertEquals(1, num(s, "pageIndex"));
            assertEquals(-1, levels(s)[5]);
        } finally {
            resumeLoop();
        }
    }

    @Test
    public void progressIsWrittenToTheChocoRecordAndReadAtStart() throws Exception {
        pauseLoop();
        try {
            StageScreen s = newCalendar();
            assertNull("the trial keeps the record from being written", GameCanvas.readRecord("Choco"));
            GameCanvas.setRecordWriteEnabled(true); // as without a trial
            s.addCount(Config.STARS_FULL[0]);
            settle(s);
            assertNotNull(GameCanvas.readRecord("Choco"));
            StageScreen loaded = new StageScreen();
            assertArrayEquals(levels(s), levels(loaded));
            assertEquals(1, loaded.getCurrentIndex());
            assertEquals(1, loaded.countCompleted());
        } finally {
            GameCanvas.setRecordWriteEnabled(false);
            resumeLoop();
        }
    }

    @Test
    public void aDayStoryShowsEachOfItsPagesAndEnds() throws Exception {
        pauseLoop();
        try {
            StoryScreen story = new StoryScreen();
            assertTrue(story.startLevel(25));
            StringBuffer pages = new StringBuffer();
            int result = -1;
            for (int i = 0; result != -2; i++) {
                assertTrue("the story never ends", i < 2000);
                result = story.update(50);
                story.paint(image.getGraphics());
                ProgressBar page = (ProgressBar) get(story, "walker");
                if (page != null && page.getState() == 2) {
                    pages.append(story.getNode()).append(' ');
                    story.handleInput(MidletHarness.FIRE, 0);
                }
            }
            assertEquals("1 3 5 7 9 11 ", pages.toString());
            assertFalse("no more pages: back to the calendar", story.advance());
        } finally {
            resumeLoop();
        }
    }

    @Test
    public void aKeyPressedWhileTheIntroScrollsToItsNextPictureSkipsNoPage() throws Exception {
        pauseLoop();
        try {
            StoryScreen story = new StoryScreen();
            assertTrue(story.startLevel(-1));
            for (int i = 0; get(story, "panel") == null; i++) {
                assertTrue("the first page never shows", i < 100);
                story.update(50);
            }
            story.handleInput(MidletHarness.FIRE, 0);
            story.update(50);
            assertNull(get(story, "panel"));
            story.handleInput(MidletHarness.FIRE, 0); // while the next picture scrolls in
            for (int i = 0; get(story, "panel") == null; i++) {
                assertTrue("the second page never shows", i < 100);
                story.update(50);
            }
            assertEquals(1, num(story, "stepIndex"));
        } finally {
            resumeLoop();
        }
    }
}
