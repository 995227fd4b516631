/*
 * Abstract screen that auto-repeats a held direction key. handleKey stores a status-0 press that
 * maps to numeric key 2, 4, 6 or 8, and any other key or status clears it. tick adds elapsed
 * milliseconds and feeds the stored key back through handleKey. Subclasses supply painting and
 * entry behaviour.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class IdleScreen {

    /**
     * Last pressed direction key
     */
    public int lastKey;
    /**
     * Time since the key was pressed or last repeated, in milliseconds
     */
    public int idleTicks;
    private boolean repeating;

    /**
     * Sentinel in lastKey meaning no key is held, so tick does nothing.
     */
    private int NO_KEY = -9999;

    public abstract void paint(Graphics g);

    /**
     * Repeats the held direction key, first after 700 ms, then every 100 ms.
     */
    public int tick(int time) {
        if (lastKey != NO_KEY) {
            idleTicks += time;
            // At 50 ms per tick, the first repeat fires on the 15th tick (750 > 700), then every
            // third tick (150 > 100).
            if (idleTicks > (repeating ? 100 : 700)) {
                idleTicks = 0;
                repeating = true;

                // Status 0 keeps the same key held, so repeating continues until another key or
                // status clears it.
                handleKey(lastKey, 0);
            }
        }
        return 0;
    }

    protected void resetIdle() {
        idleTicks = 0;
        lastKey = NO_KEY;
        repeating = false;
    }

    public boolean handleKey(int keyCode, int keyStat) {
        if (keyStat == 0) {
            int key = GameCanvas.mapKeyToGameKey(keyCode);
            if (key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                lastKey = keyCode;
                idleTicks = 0;
                return false;
            }
        }
        resetIdle();
        return false;
    }

    public int getPhase() {
        return 0;
    }

    public abstract void onEnter();

    public void setPaused(boolean paused) {
    }
}
