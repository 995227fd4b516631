/*
 * Tracks which of sixteen KeyHandler items has focus and moves focus between them with directional
 * keys, using a fixed table. navTable[item][direction] lists candidate targets in order of
 * preference for directions 0 to 3, and moveFocus takes the first enabled one. Item 11 is the home
 * item: reset focuses it, and select falls back to it when the focused item is disabled. select
 * marks the focused item held and releases the previous one. Lookups by key code are answered by
 * each item's poll or matchKey.
 */
import javax.microedition.lcdui.Canvas;

public class FocusMenu {
    // per item: candidate targets for left, right, up, down
    private static final int[][][] navTable = {
        {{12, 13, 14, 15, 7, 11}, {9, 1}, new int[0], {6, 8}},
        {{9, 0, 12, 13, 14, 15, 7, 11}, {10, 2, 3}, new int[0], {8, 4}},
        {{10, 1}, new int[0], new int[0], {3}},
        {{8, 1}, new int[0], {2, 1}, {5, 4}},
        {{6, 7, 15, 14, 13, 12, 11}, {5, 3}, {8, 1}, new int[0]},
        {{4}, new int[0], {3}, new int[0]},
        {{7, 15, 14, 13, 12, 11}, {4, 8, 3}, {0, 1}, new int[0]},
        {new int[0], {6, 4, 8, 1}, {15, 14, 13, 12}, {6, 4}},
        {{14, 13, 15, 12, 7, 11}, {3}, {1}, {4}},
        {{0}, {1}, new int[0], {8}},
        {{1}, {2}, new int[0], {8}},
        {new int[0], {0, 1}, {12, 13, 14, 15, 7}, {14, 15, 7}},
        {new int[0], {0, 1}, new int[0], {13, 14, 15, 7}},
        {new int[0], {0, 1}, {12}, {14, 15, 7}},
        {new int[0], {0, 1}, {13, 12}, {15, 7}},
        {new int[0], {0, 1}, {14, 13, 12}, {7}}
    };

    /**
     * Slot i holds the handler built with index i, for i from 0 to 15.
     */
    public KeyHandler[] items = new KeyHandler[16];
    private int selected;

    FocusMenu() {
        for (int i = 0; i < 16; i++) {
            items[i] = new KeyHandler(i);
        }
        reset();
    }

    /**
     * Marks only the home item as held and releases no other item.
     */
    public void reset() {
        selected = 11;
        items[selected].setHeld(true);
    }

    /**
     * Every item is polled, and the last one answering with something other than -1 decides the
     * result. The method returns -1 when none answers.
     */
    public int findKeyIndex(int keyCode) {
        int found = -1;
        for (int i = 0; i < items.length; i++) {
            int hit = items[i].poll(keyCode);
            if (hit != -1) {
                found = hit;
            }
        }
        return found;
    }

    /**
     * Focus may leave when the focused item is disabled or is the home item 11.
     */
    public boolean canLeave() {
        return !items[selected].isEnabled() || selected == 11;
    }

    /**
     * keyIndex is a navTable direction, or -1 for no move. Held flags are swapped only when focus
     * actually changed, so re-selecting the same item leaves it held.
     */
    public void select(int keyIndex) {
        int previous = selected;
        if (keyIndex != -1) {
            moveFocus(keyIndex);
        }
        if (!items[selected].isEnabled()) {
            selected = 11;
        }
        items[selected].setHeld(true);
        if (previous != selected) {
            items[previous].setHeld(false);
        }
    }

    /**
     * Wraps around: index 15 gives 0.
     */
    public int nextIndex(int index) {
        if (index == items.length - 1) {
            return 0;
        }
        return index + 1;
    }

    /**
     * Only event type 0 acts. Keys 2, 4, 6 and 8 map to directions up (2), left (0), right (1) and
     * down (3), and key 5 marks the focused item pending.
     */
    public void onKey(int code, int eventType) {
        if (eventType == 0) {
            switch (GameCanvas.mapKeyToGameKey(code)) {
                case Canvas.KEY_NUM2:
                    moveFocus(2);
                    break;
                case Canvas.KEY_NUM4:
                    moveFocus(0);
                    break;
                case Canvas.KEY_NUM5:
                    items[selected].markPending();
                    break;
                case Canvas.KEY_NUM6:
                    moveFocus(1);
                    break;
                case Canvas.KEY_NUM8:
                    moveFocus(3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Example: from item 0, direction 3 tries item 6 and then item 8; if both are disabled, focus
     * stays on 0. Held flags are not touched here.
     */
    private void moveFocus(int direction) {
        int[] targets = navTable[selected][direction];
        for (int i = 0; i < targets.length; i++) {
            if (items[targets[i]].isEnabled()) {
                selected = targets[i];
                break;
            }
        }
    }

    /**
     * Returns the focused item's key, or the focused index when that key is -1.
     */
    public int getActiveIndex() {
        return items[selected].getKey() == -1 ? selected : items[selected].getKey();
    }

    /**
     * Steps forward with wraparound until it reaches index, always moving at least once, so an
     * index that already has focus takes a full cycle of 16 steps. The index must be in 0..15 for
     * the loop to stop.
     */
    public void focusOn(int index) {
        while ((selected = nextIndex(selected)) != index) {
        }
    }

    public void setItemEnabled(int index, boolean value) {
        KeyHandler item = getItem(index);
        if (item == null) {
            return;
        }
        item.setEnabled(value);
    }

    public void setItemRepeatable(int index, boolean value) {
        KeyHandler item = getItem(index);
        if (item == null) {
            return;
        }
        item.setRepeatable(value);
    }

    /**
     * Returns the first non-null matchKey result in slot order, or null when no item matches.
     */
    public KeyHandler getItem(int index) {
        for (int i = 0; i < items.length; i++) {
            KeyHandler found = items[i].matchKey(index);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
