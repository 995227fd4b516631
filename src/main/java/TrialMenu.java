/*
 * A trial-mode screen configured by GameCanvas texts 10, 11 and 12: a link, a timeout in seconds
 * and a maximum number of launches. The constructor counts launches in the one-byte "pc" record
 * and switches to state 1 once the limit is passed. reset builds three forms indexed by state.
 * advance shows options[state] and, when an option is picked, resumes play with exit 4 and starts
 * the timeout, opens the link, or ends the app. update moves to state 1 and asks GameBase for
 * state 5 once the timeout passes. Without text 10 the menu is disabled, advance returns 2 and
 * painting does nothing.
 */
import javax.microedition.lcdui.Graphics;

public class TrialMenu implements Runnable, Scene {
    private MenuOption current;
    private MenuOption[] options;
    private String linkUrl;
    private int state = 0;
    private int elapsed;
    private int timeoutMs;
    private boolean timing;
    private int uses;
    private int maxUses;
    private boolean linkEnabled;
    private boolean enabled;
    private boolean finished;

    public TrialMenu() {
        linkUrl = GameCanvas.getText(10);
        // The value "nolink" keeps the menu but leaves out the link choice.
        enabled = linkUrl != null;
        linkEnabled = !"nolink".equals(linkUrl);
        String timeoutText = GameCanvas.getText(11);
        if (timeoutText != null) {
            // For example, "60" becomes 60000. Text that is not a number throws
            // NumberFormatException.
            timeoutMs = Integer.parseInt(timeoutText) * 1000;
        }
        String maxText = GameCanvas.getText(12);
        if (maxText != null) {
            maxUses = Integer.parseInt(maxText);
            if (maxUses != 0) {
                // launch counter kept in the "pc" record
                byte[] record = GameCanvas.readRecord("pc");
                if (record != null) {
                    // The count is stored as a signed byte, so a saved 128 reads back as -128.
                    uses = record[0];
                } else {
                    record = new byte[1];
                }
                uses++;
                record[0] = (byte)uses;
                GameCanvas.saveRecord("pc", record, 1);
                // With maxUses 3, the fourth launch gives uses 4 and opens in state 1.
                if (uses > maxUses) {
                    state = 1;
                }
            }
        }
    }

    /**
     * Key 2 turns off record writes and picks state 1 or 0 from the launch count, and key 4 stops
     * the timer and shows form 2. The method returns true only for these two keys.
     */
    public boolean handleKey(int keyCode) {
        if (!enabled) {
            return false;
        }
        if (keyCode == 2) {
            GameCanvas.setRecordWriteEnabled(false);
            if (uses > maxUses) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        }
        if (keyCode == 4) {
            timing = false;
            state = 2;
            return true;
        }
        return false;
    }

    /**
     * The first call builds the forms through reset. The first call for a given state only makes
     * that form current and clears it, so updates start on the next call. Option codes 1 and 5
     * resume, 24 opens the link and finishes, and 6 finishes. A resume returns 4 and drops the
     * forms so they are rebuilt next time. Otherwise the call returns 0, and once finished,
     * destroyApp is called with its exceptions ignored.
     */
    public int advance(int action) {
        if (!enabled) {
            return 2;
        }
        if (finished) {
            return 0;
        }
        int exit = 0;
        if (options == null) {
            reset();
        }
        if (current != null && current == options[state]) {
            int[] option = current.update(action);
            if (option != null) {
                if (option[1] == 1) {
                    timing = true;
                    exit = 4;
                } else if (option[1] == 24) {
                    GameBase.openUrl(linkUrl);
                    finished = true;
                } else if (option[1] == 5) {
                    timing = true;
                    exit = 4;
                } else if (option[1] == 6) {
                    finished = true;
                }
            }
        } else {
            current = options[state];
            current.clearOptions();
        }
        if (exit != 0) {
            state = 0;
            GameCanvas.clearSoftKeys();
            current = null;
            options = null;
        }
        if (finished) {
            try {
                GameBase.getInstance().destroyApp(false);
            } catch (Exception e) {
            }
        }
        return exit;
    }

    public void paint(Graphics g) {
        if (!enabled) {
            return;
        }
        if (current != null) {
            current.drawOption(g, 0, 0);
        }
    }

    /**
     * The coordinates are passed on to the form as a key code and an event type.
     */
    public void onInput(int x, int y) {
        if (!enabled || finished) {
            return;
        }
        if (current != null) {
            current.handleKey(x, y);
        }
    }

    public void run() {
    }

    /**
     * The second line shows maxUses - uses + 1, so maxUses 5 and uses 2 show 4. Form 0 shows
     * line1. Form 1 offers the link (24) and quit (6). Form 2 offers the link and then quit if
     * over the limit, or resume (5) if not.
     */
    public void reset() {
        String line1 = GameCanvas.getLocalizedText(313);
        String line2;
        if (maxUses > 0) {
            line1 += "\\n" + GameCanvas.formatString(GameCanvas.getLocalizedText(314),
                new String[] { "" + (maxUses - uses + 1) });
            if (uses > maxUses) {
                line2 = GameCanvas.getLocalizedText(315);
            } else {
                line2 = GameCanvas.getLocalizedText(316);
            }
        } else {
            line2 = GameCanvas.getLocalizedText(316);
        }
        String line3;
        String buttons;
        if (linkEnabled) {
            GameCanvas.putItem(24, 317, null, 0);
            line3 = line2 + "\\n" + GameCanvas.getLocalizedText(318);
            buttons = GameCanvas.getLocalizedText(319);
        } else {
            buttons = GameCanvas.getLocalizedText(320);
            line3 = line2 + "\\n" + buttons;
        }
        options = new MenuOption[3];
        int layout = 0;
        String back = GameCanvas.getLocalizedText(321);
        options[0] = GameBase.getInstance().createForm();
        options[0].addOption(1, 2, layout);
        options[0].setLabel(back, null, 1);
        options[0].addChoice(1, 1, line1, null, 0);
        options[0].setFocus(1, 0);
        options[0].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        options[1] = GameBase.getInstance().createForm();
        options[1].addOption(1, 2, layout);
        options[1].setLabel(back, null, 1);
        options[1].addChoice(1, 1, line3, null, 0);
        if (linkEnabled) {
            options[1].setFocus(24, 0);
        }
        options[1].setFocus(6, 1);
        options[1].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        options[2] = GameBase.getInstance().createForm();
        options[2].addOption(1, 2, layout);
        options[2].setLabel(back, null, 1);
        options[2].addChoice(1, 1, buttons, null, 0);
        if (linkEnabled) {
            options[2].setFocus(24, 0);
        }
        if (uses > maxUses) {
            options[2].setFocus(6, 1);
        } else {
            options[2].setFocus(5, 1);
        }
        options[2].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    /**
     * elapsed is not reset when timing restarts, so the timeout counts total timed play. With
     * 60000 ms, timed play beyond 60000 ms ends the trial.
     */
    public void update(int deltaMs) {
        if (timing && timeoutMs != 0) {
            elapsed += deltaMs;
            if (elapsed > timeoutMs) {
                state = 1;
                timing = false;
                GameBase.getInstance().setState(5);
            }
        }
    }

    public String getTitle() {
        if (!enabled) {
            return null;
        }
        return GameCanvas.getLocalizedText(42);
    }

    /**
     * Matches advance's codes: 4 while the trial is active, 2 when it is disabled.
     */
    public int getResult() {
        if (enabled) {
            return 4;
        }
        return 2;
    }
}
