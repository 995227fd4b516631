/*
 * Drives the running MIDlet from the main menu's fourth item to its question, confirms it with the
 * left soft key, then waits for the MIDlet to quit and for the recorded request, checking it
 * exactly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChannelTest extends MidletHarness {
    @Test
    public void moreGamesOkOpensTheGameChannelAndQuits() throws Exception {
        startToMainMenu();
        choose(4);
        waitFor("the channel question in place of scene 20", new Condition() {
            public boolean holds() {
                return DCPizza.showedLastScreen;
            }
        });
        press(SOFT_LEFT);
        waitForQuit();
        waitFor("the link opened", new Condition() {
            public boolean holds() {
                return request != null;
            }
        });
        assertEquals("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel", request);
    }
}
