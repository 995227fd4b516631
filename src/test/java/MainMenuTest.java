/*
 * Starts the MIDlet, answers its first question with the right soft key and follows scenes 16, 17
 * and 21 to the main menu in scene 0. It then reads the menu's labels and the soft key labels by
 * reflection and checks that three localized texts are among the labels.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void dataCarriesTheStartThroughLoadingIntroAndSplashToTheMainMenu() throws Exception {
        SoundPlayer question = MidletHarness.start();
        question.keyPressed(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitForScene(16);
        assertEquals(Boolean.FALSE, MidletHarness.field(GameBase.instance, DCPizza.class, "loading"));
        MidletHarness.waitForScene(17);
        MidletHarness.pressToLeave(21, MidletHarness.SOFT_LEFT);
        MidletHarness.waitForScene(0);

        Object runner = MidletHarness.field(GameBase.instance, DCPizza.class, "currentScene");
        Object menu = MidletHarness.field(runner, ScriptRunner.class, "currentItem");
        List items = new ArrayList();
        String[][] labels = (String[][]) MidletHarness.field(menu, DefaultMenuForm.class, "choiceLabel");
        for (int i = 0; i < labels.length; i++) {
            // A null row stays as a null entry, so each entry stays at the index of its menu item.
            items.add(labels[i] == null ? null : labels[i][0]);
        }
        assertTrue(items.toString(), items.containsAll(Arrays.asList(new String[] {
            GameCanvas.getLocalizedText(2), GameCanvas.getLocalizedText(3), GameCanvas.getLocalizedText(8)})));
        // Both soft key labels must be set once the main menu shows.
        assertNotNull(MidletHarness.field(null, GameCanvas.class, "leftLabel"));
        assertNotNull(MidletHarness.field(null, GameCanvas.class, "rightLabel"));
        MidletHarness.frame();
    }
}
