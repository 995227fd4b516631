/*
 * Checks the first trial launch: the notice counts ten launches left and records one, then play
 * time past its limit brings up the scene offering buy, and exiting from it opens no link.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrialTest extends MidletHarness {
    /** The trial page TrialMenu shows, once it shows. */
    static String trialPage() throws Exception {
        // TrialMenu's current page is read from the config store and stays null until a page is
        // shown.
        waitFor("the trial page", new Condition() {
            public boolean holds() throws Exception {
                return field(GameCanvas.getConfigStore(), TrialMenu.class, "current") != null;
            }
        });
        return text(field(GameCanvas.getConfigStore(), TrialMenu.class, "current"));
    }

    @Test
    public void noticeCountsTheLaunchesLeftAndThePlayTimeRunsOut() throws Exception {
        start().keyPressed(SOFT_RIGHT);
        waitForScene(21);
        assertTrue(trialPage(), trialPage().indexOf("|剩余试玩次数：10|") > 0);
        assertEquals(1, GameCanvas.readRecord("pc")[0]);
        pressSoft(1);
        waitForScene(0);
        GameCanvas.getConfigStore().update(600 * 1000 + 1); // as the game loop adds each frame's time
        waitForScene(27);
        assertEquals(24, softKey(true)); // buy
        pressSoft(6); // exit
        waitForQuit();
        assertNull(request);
    }
}
