/*
 * Drives the screens that the menu script reaches through the real key handlers, using the harness
 * helpers it inherits. All tests share one MIDlet run, so each must leave scene 0 current for the
 * next one. Name order fixes the sequence, and z_ ends the MIDlet, so it must run last. The
 * private helpers read the script runner's current scene by reflection on each call, so they
 * always follow the scene shown now.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens the menu script reaches from the main menu, driven through GameCanvas's key handlers
 * in one run of the MIDlet, behind the trial notice. The tests run in name order; each ends on the
 * main menu, the last one quits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends MidletHarness {
    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        // Runs once for the class; the first test starts from the scene 0 reached here, and every
        // later test starts from the scene 0 the previous test left.
        startToMainMenu();
    }

    /**
     * Reads currentItem again on each call, so callers must first wait for the scene they mean, or
     * they get the previous form.
     */
    private static Object menu() throws Exception {
        return field(field(GameBase.instance, DCPizza.class, "currentScene"), ScriptRunner.class, "currentItem");
    }

    private static Object controller() throws Exception {
        return field(field(GameBase.instance, DCPizza.class, "currentScene"), ScriptRunner.class, "host");
    }

    /**
     * The controller's orderView, cast to GameEngine; tests compare its screen by identity to tell
     * a resumed day from a restarted one.
     */
    private static GameEngine engine() throws Exception {
        return (GameEngine) field(controller(), GameController.class, "orderView");
    }

    /** The high-score table once it shows. */
    private static String scores() throws Exception {
        // The screen object is fetched once, but its currentForm stays null until the table is
        // built, so the wait avoids reading an empty form.
        final Object screen = field(controller(), GameController.class, "highScoreScreen");
        waitFor("the high-score table", new Condition() {
            public boolean holds() throws Exception {
                return field(screen, HighScoreScreen.class, "currentForm") != null;
            }
        });
        return text(field(screen, HighScoreScreen.class, "currentForm"));
    }

    /** Presses the soft key with the command until the scene shows, confirming messages and skipping the story on the way. */
    private static void reach(final int scene, final int command) throws Exception {
        waitFor("scene " + scene, new Condition() {
            public boolean holds() throws Exception {
                // Presses at most one soft key per poll, and only when the scene takes keys;
                // commands 1 on the left and 14 on the right are pressed whatever the wanted
                // command is, so dialogs on the way never stall the wait.
                if (ready() && scene() != scene) {
                    if (softKey(true) == command || softKey(true) == 1) {
                        press(SOFT_LEFT);
                    } else if (softKey(false) == command || softKey(false) == 14) {
                        press(SOFT_RIGHT);
                    }
                }
                return ready() && scene() == scene;
            }
        });
    }

    private static void toTheDay() throws Exception {
        // Item 2 of the main menu, then command 32 repeatedly until scene 24 shows.
        choose(2);
        reach(24, 32);
    }

    @Test
    public void a_mainMenuMovesOverHiddenItemsAndShowsTheTrialAndMoreGamesItems() throws Exception {
        // choiceLabel keeps a null entry for each hidden item, so the indices here are menu
        // positions, not visible rows.
        String[][] items = (String[][]) field(menu(), DefaultMenuForm.class, "choiceLabel");
        assertEquals(GameCanvas.getLocalizedText(42), items[0][0]); // buy, while the trial runs
        assertNull(items[1]); // more games, once visited
        assertEquals(GameCanvas.getLocalizedText(7), items[4][0]); // more games, new
        assertNull(items[6]);
        assertNull(items[10]);
        assertEquals(0, highlight());
        // From 0, DOWN skips hidden item 1 and lands on 2; UP twice from 2 passes 0 and wraps past
        // hidden 10 to 11; DOWN from 11 wraps to 0.
        press(DOWN);
        assertEquals(2, highlight());
        press(UP);
        press(UP);
        assertEquals(11, highlight());
        press(DOWN);
        assertEquals(0, highlight());
    }

    @Test
    public void b_helpAndAboutPages() throws Exception {
        choose(7);
        waitForScene(1);
        // text() begins with '|' and the title line, so startsWith checks the title.
        assertTrue(text(menu()).startsWith("|" + GameCanvas.getLocalizedText(4) + "|"));
        press(FIRE);
        waitForScene(0);
        // Returning keeps the highlight on the item the menu was left from; c_ checks the same for
        // item 3.
        assertEquals(7, highlight());
        choose(8);
        waitForScene(2);
        assertTrue(text(menu()).startsWith("|" + GameCanvas.getLocalizedText(5) + "|"));
        pressSoft(5);
        waitForScene(0);
    }

    @Test
    public void c_highScoresFromTheMenu() throws Exception {
        choose(3);
        waitForScene(18);
        // scores() is also passed as the failure message, so a failing run shows the whole table;
        // no game has scored yet, so the first entry is 0.
        assertTrue(scores(), scores().startsWith("|" + GameCanvas.getLocalizedText(47) + "|1. 0"));
        pressSoft(5);
        waitForScene(0);
        assertEquals(3, highlight());
    }

    @Test
    public void d_achievementListTurnsItsPages() throws Exception {
        choose(9);
        waitForScene(14);
        press(RIGHT);
        assertEquals(1, highlight());
        // pSubList holds one form per page; after RIGHT the highlight is page 1, whose list is
        // read here.
        Object page = ((Object[]) field(menu(), DefaultMenuForm.class, "pSubList"))[1];
        assertTrue(text(page).indexOf("|2. " + GameCanvas.getLocalizedText(58) + "|") >= 0);
        pressSoft(5);
        waitForScene(0);
    }

    @Test
    public void e_moreGamesAsksBeforeVisitingTheChannelAndBackReturns() throws Exception {
        choose(4);
        waitFor("the channel question", new Condition() {
            public boolean holds() {
                return DCPizza.showedLastScreen;
            }
        });
        // Declining with the right soft key clears the flag at once and records no platform
        // request.
        press(SOFT_RIGHT);
        assertFalse(DCPizza.showedLastScreen);
        waitForScene(0);
        assertNull(request);
    }

    @Test
    public void f_exitAsksFirst() throws Exception {
        // UP wraps, so this reaches item 11 from any highlight.
        while (highlight() != 11) {
            press(UP);
        }
        press(SOFT_LEFT);
        waitForScene(6);
        assertTrue(DCPizza.hasFinished); // the "确定退出 是/否" overlay
        // Declining clears hasFinished and returns to scene 0.
        press(SOFT_RIGHT);
        waitForScene(0);
        assertFalse(DCPizza.hasFinished);
    }

    @Test
    public void g_pauseMenu() throws Exception {
        toTheDay();
        // Kept to compare by identity after the pause menu's resume and restart items.
        IdleScreen day = engine().screen;
        reach(10, 9);
        final int volume = GameCanvas.getVolume();
        while (highlight() != 2) {
            press(DOWN);
        }
        // On the pause menu, item 2 takes RIGHT as one volume step; the change is polled for.
        press(RIGHT);
        waitFor("the volume one step up", new Condition() {
            public boolean holds() {
                return GameCanvas.getVolume() == volume + 1;
            }
        });
        choose(5);
        waitForScene(11);
        assertTrue(text(menu()).startsWith("|" + GameCanvas.getLocalizedText(4) + "|"));
        pressSoft(5);
        waitForScene(10);
        choose(6);
        waitForScene(28);
        assertTrue(scores().indexOf("|1. 0") > 0);
        pressSoft(5);
        waitForScene(10);
        // Item 0 resumes the same screen, item 4 builds a new one, and item 7 leaves for scene 0,
        // as the next test needs.
        choose(0);
        waitForScene(24);
        assertSame(day, engine().screen);
        reach(10, 9);
        choose(4);
        waitForScene(24);
        assertNotSame(day, engine().screen);
        reach(10, 9);
        choose(7);
        waitForScene(0);
    }

    @Test
    public void h_systemPauseAndResumeBringThePauseMenu() throws Exception {
        toTheDay();
        // hideNotify only marks the game paused; showNotify does not resume the day but opens the
        // pause menu, scene 10.
        GameCanvas.instance.hideNotify();
        assertEquals(Boolean.TRUE, field(GameBase.instance, GameBase.class, "paused"));
        GameCanvas.instance.showNotify();
        waitForScene(10);
        choose(7);
        waitForScene(0);
    }

    @Test
    public void i_wonDayEntersTheScoreAndShowsTheEarnedAchievement() throws Exception {
        toTheDay();
        Achievements.getInstance().recordStat(9); // earned during the day
        // The stub replaces the live day, so the controller's next update sees code 101 at once;
        // paint and onEnter are empty, so switching to it draws nothing.
        engine().screen = new IdleScreen() { // the day reached its goal with 500
            public int tick(int time) {
                return 101;
            }
            public int getPhase() {
                return 500;
            }
            public void paint(Graphics g) {
            }
            public void onEnter() {
            }
        };
        waitForScene(25);
        assertTrue(scores(), scores().indexOf("|1. 500") > 0);
        assertNull(GameCanvas.readRecord("hs")); // the trial keeps progress unsaved
        pressSoft(5);
        // After the score entry, scene 13 lists the achievement recorded above.
        waitForScene(13);
        assertTrue(text(menu()).indexOf("|8. " + GameCanvas.getLocalizedText(64) + "|") > 0);
        pressSoft(1);
        // Command 13 is pressed until scene 0 shows again.
        reach(0, 13);
    }

    @Test
    public void j_optionsVolumeSoundAndResetWithItsConfirmation() throws Exception {
        choose(5);
        waitForScene(4);
        // The options menu opens on item 1, the volume, so RIGHT raises it.
        assertEquals(1, highlight());
        final int volume = GameCanvas.getVolume();
        press(RIGHT);
        waitFor("the volume one step up, saved", new Condition() {
            public boolean holds() throws Exception {
                // Byte 1 of the settings record holds the volume, so the wait also proves that the
                // change was saved.
                return GameCanvas.getVolume() == volume + 1 && GameCanvas.readRecord("settings")[1] == volume + 1;
            }
        });
        // the preview's MMAPI player (MicroEmulator's cannot open MIDI without a sound device)
        assertEquals(new Integer(262147), field(null, GameCanvas.class, "currentPlayerId"));
        choose(5);
        waitFor("sound off", new Condition() {
            public boolean holds() {
                return GameCanvas.getVolume() == 0;
            }
        });
        // Sound on sets 3, not the volume raised above; the final check on the record depends on
        // that.
        choose(4);
        waitFor("sound on", new Condition() {
            public boolean holds() {
                return GameCanvas.getVolume() == 3;
            }
        });
        // Item 6 asks first: command 5 declines, keeping achievement 7 unlocked; command 1
        // confirms, clearing it and zeroing the top score.
        choose(6);
        waitForScene(5);
        assertTrue(text(menu()).startsWith("|" + GameCanvas.getLocalizedText(30) + "|"));
        pressSoft(5);
        waitForScene(4);
        assertTrue(Achievements.getInstance().isUnlocked(7));
        choose(6);
        pressSoft(1);
        waitForScene(4);
        assertFalse(Achievements.getInstance().isUnlocked(7));
        assertEquals(0, ((int[][][]) field(null, HighScoreScreen.class, "scores"))[0][0][0]);
        pressSoft(5);
        waitForScene(0);
        assertEquals(3, GameCanvas.readRecord("settings")[1]);
    }

    @Test
    public void z_exitYesShowsTheMoreGamesPageAndQuits() throws Exception {
        // From scene 0, command 6 opens the exit question; yes shows the more-games page, and the
        // right soft key there quits without a request.
        pressSoft(6);
        waitForScene(6);
        pressSoft(1);
        waitFor("the more-games page", new Condition() {
            public boolean holds() {
                return DCPizza.showMoreGames;
            }
        });
        press(SOFT_RIGHT);
        waitForQuit();
        assertNull(request);
    }
}
