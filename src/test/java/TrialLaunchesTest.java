/*
 * Checks the final trial launch: after ten recorded launches, the notice shows localized text 315
 * and offers exit and buy, and buying quits the midlet and opens the buy link.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrialLaunchesTest extends MidletHarness {
    @Test
    public void afterTheLastLaunchTheNoticeOffersBuyingWhichOpensTheLinkAndQuits() throws Exception {
        SoundPlayer question = start();
        GameCanvas.saveRecord("pc", new byte[] {10}, 1); // ten launches before this one
        question.keyPressed(SOFT_RIGHT);
        waitForScene(21);
        assertTrue(TrialTest.trialPage().indexOf("|" + GameCanvas.getLocalizedText(315) + "|") > 0);
        // This launch raised the stored count from 10 to 11.
        assertEquals(11, GameCanvas.readRecord("pc")[0]);
        assertEquals(6, softKey(false)); // exit
        pressSoft(24); // buy
        waitForQuit();
        waitFor("the link opened", new Condition() {
            public boolean holds() {
                return request != null;
            }
        });
        assertEquals("http://localhost/buy", request);
    }
}
