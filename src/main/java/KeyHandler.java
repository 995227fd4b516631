/**
 * Tracks a single key code with enable and repeat flags and a pending press.
 */
public class KeyHandler {

    private int keyCode;
    private int pending;
    private boolean enabled;
    private boolean repeatable;
    private boolean held;
    private int accumulated;

    /**
     * Lookup table for mapKey; only indexes 0 to 10 are valid, and anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] KEY_MAP = new int[]{
            0, 1, 2, 8, 7, 6, 3, 4, 5, 9, 10
    };

    /**
     * Creates a key handler for the given key code.
     *
     * @param keyCode the key code to handle
     */
    KeyHandler(int keyCode) {
        this.keyCode = keyCode;
        setEnabled(true);
        held = false;
        repeatable = true;
        accumulated = 0;
        // -1 marks no queued press; poll returns the same value when nothing is queued.
        pending = -1;
    }

    /**
     * Returns the code queued by markPending exactly once, then -1 until the next markPending; a
     * disabled handler returns -1 and keeps its queued code and time for later.
     */
    public int poll(int deltaMs) {
        if (!isEnabled()) {
            return -1;
        }
        int result = -1;
        accumulated += deltaMs;
        if (pending != -1) {
            result = pending;
            pending = -1;
        }
        return result;
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setRepeatable(boolean value) {
        repeatable = value;
    }

    /**
     * True only when the handler is both enabled and repeatable.
     */
    public boolean isActive() {
        return enabled && repeatable;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void markPending() {
        pending = keyCode;
    }

    public int getKey() {
        return keyCode;
    }

    /**
     * Returns this handler on a matching code and null otherwise, so callers must check for null.
     */
    public KeyHandler matchKey(int key) {
        if (getKeyCode() == key) {
            return this;
        }
        return null;
    }

    public static final int mapKey(int key) {
        return KEY_MAP[key];
    }

}
