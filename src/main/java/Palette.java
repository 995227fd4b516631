/*
 * A per-frame value table of a FrameSet (x and y offsets of transformed sprites).
 */
public interface Palette {
    int getEntry(int time, boolean looping);
}
