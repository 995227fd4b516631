/*
 * Starts the midlet, answers the sound question with the left soft key, and checks that sound is
 * enabled, the game canvas becomes current with loading begun, and a frame exists.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundQuestionStartsTheGameLoop() throws Exception {
        SoundPlayer question = MidletHarness.start();
        assertTrue(GameBase.instance instanceof DCPizza);
        question.keyPressed(MidletHarness.SOFT_LEFT);
        assertTrue(SoundPlayer.enabled);
        MidletHarness.waitFor("the game screen, its loop running", new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                // A loadStep above zero is taken as the sign that the game loop is running.
                return MidletHarness.current() == GameCanvas.instance
                        && ((Integer) MidletHarness.field(GameBase.instance, DCPizza.class, "loadStep")).intValue() > 0;
            }
        });
        assertNotNull(MidletHarness.frame());
    }
}
