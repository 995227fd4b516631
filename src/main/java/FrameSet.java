/*
 * Loads a timed sequence of segments from a binary resource and paints the segment that is active
 * at a given time. The constructor reads, in order, a header, origin and bounds, one reference
 * byte per segment, one duration per segment, and then segment data. Durations accumulate into
 * start offsets, which findSegmentIndex uses to map a time to a segment; render wraps the time by
 * the total length first. A segment whose reference byte isn't 255 reuses another segment's object
 * instead of reading its own data. Resource id -1 gives one static segment of unbounded duration.
 */
import java.io.EOFException;

public class FrameSet {
    private int originX;
    private int originY;
    private int boundsWidth;
    private int boundsHeight;
    private Segment[] segments;
    private int[] sizes;
    private int[] offsets;
    private int[] refs;
    /**
     * Stays Integer.MAX_VALUE for resource id -1 or when any duration is zero, so render never
     * wraps time in those cases.
     */
    private int totalLength = Integer.MAX_VALUE;
    private boolean looping;
    private Palette[] palettes;
    /**
     * Set only here and never changed in this class.
     */
    private boolean ready = true;
    private int flags;
    /**
     * Together with singleMax, describes the id -1 case: one segment starting at 0 and lasting
     * Integer.MAX_VALUE.
     */
    private static final int[] singleZero = new int[1];
    private static final int[] singleMax = new int[]{Integer.MAX_VALUE};
    /**
     * Static, so the Segment is built once, owned by the first instance that needs it, and reused
     * by every later id -1 instance.
     */
    private static Segment[] sharedSegments = null;

    private void initSharedSegments() {
        if (sharedSegments == null) {
            sharedSegments = new Segment[1];
            sharedSegments[0] = new Segment(true, this);
        }
        segments = sharedSegments;
        sizes = singleMax;
        refs = singleZero;
        this.offsets = singleZero;
    }

    public FrameSet(int resourceId, boolean immediate) throws EOFException {
        if (resourceId == -1) {
            initSharedSegments();
            return;
        }
        if (!immediate) {
            ImageCache.resetPendingIndex();
        }
        DataReader reader = GameCanvas.loadFrameSet(resourceId);
        // Header bit 0 clear means origin is read as signed bytes and bounds as unsigned bytes;
        // set means all four are shorts. Bit 1 clear means durations are single unsigned bytes;
        // set means 16-bit values.
        int header = reader.readUnsignedByte();
        boolean compact = (header & 1) == 0;
        boolean intDurations = (header & 2) == 0;
        int count = reader.readUnsignedByte();
        this.sizes = new int[count];
        this.offsets = new int[count];
        // refs exists only for more than one segment; isShared tests the count first, so a single
        // segment never reads refs.
        if (count > 1) {
            this.refs = new int[count];
        }
        this.segments = new Segment[count];
        this.looping = reader.readBoolean();
        // Read and discarded, which keeps the reader aligned with the fields after it.
        reader.readBoolean();
        if (compact) {
            this.originX = reader.readByte();
            this.originY = reader.readByte();
            this.boundsWidth = reader.readUnsignedByte();
            this.boundsHeight = reader.readUnsignedByte();
        } else {
            this.originX = reader.readShort();
            this.originY = reader.readShort();
            this.boundsWidth = reader.readShort();
            this.boundsHeight = reader.readShort();
        }
        this.flags = reader.readUnsignedByte();
        int value;
        // Only segments with their own data get an object here; shared ones stay null until the
        // linking pass at the end.
        for (int index = 0; index < count; ++index) {
            value = reader.readUnsignedByte();
            if (count > 1) {
                this.refs[index] = value;
            }
            if (!this.isShared(index)) {
                this.segments[index] = new Segment(false, this);
            }
        }
        // a zero duration means the segment never ends
        int unbounded = 0;
        int start = 0;
        for (int index = 0; index < count; ++index) {
            if (intDurations) {
                value = reader.readUnsignedByte();
            } else {
                // Masking with 0xffff makes the short unsigned, giving 0 to 65535.
                value = reader.readShort() & '\uffff';
            }
            if (value == 0) {
                value = Integer.MAX_VALUE;
                unbounded = 1;
            }
            this.sizes[index] = value;
            // Offsets are running sums: durations 3, 5 and 2 give offsets 0, 3 and 8, and a total
            // length of 8 + 2 = 10.
            this.offsets[index] = start;
            start += value;
        }
        if (unbounded == 0) {
            this.totalLength = this.offsets[count - 1] + this.sizes[count - 1];
        }
        reader.readBoolean();
        for (int index = 0; index < count; ++index) {
            if (!this.isShared(index)) {
                this.segments[index].readFrom(reader, compact, immediate);
            }
        }
        // Linking runs after all data is read, so each shared entry takes the object at index
        // refs[index] once that object exists.
        if (count > 1) {
            for (int index = 0; index < count; ++index) {
                int ref = this.refs[index];
                if (this.isShared(index)) {
                    this.segments[index] = this.segments[ref];
                }
            }
        }
    }

    public int getOriginX() {
        return this.originX;
    }

    public int getOriginY() {
        return this.originY;
    }

    public int getBoundsWidth() {
        return this.boundsWidth;
    }

    public int getBoundsHeight() {
        return this.boundsHeight;
    }

    public int getSegmentCount() {
        return this.segments.length;
    }

    public boolean isLooping() {
        return this.looping;
    }

    public int getTotalLength() {
        return this.totalLength;
    }

    public int getOffset(int index) {
        return this.offsets[index];
    }

    public int getSize(int index) {
        return this.sizes[index];
    }

    /**
     * Scans from the last segment backwards and returns the last one whose start is at or before
     * time. With offsets 0, 3 and 8, time 5 gives 1 and time 8 gives 2; a negative time gives -1.
     */
    public int findSegmentIndex(int time) {
        for (int index = this.sizes.length; --index >= 0; ) {
            if (time >= this.offsets[index]) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Only segment selection uses the wrapped time; paint still gets the original time. With total
     * 10, time 23 wraps to 3 and selects segment 1.
     */
    public void render(int x, int y, int time) {
        int logicalTime = time;
        int total = this.getTotalLength();
        if(logicalTime >= total)
            logicalTime %= total;
        int segmentIndex = this.findSegmentIndex(logicalTime);
        this.segments[segmentIndex].paint(x, y, time);
    }

    public void renderFlagged(int x, int y, int time, boolean flipX) {
        int logicalFrame = time;
        int totalTicks = getTotalLength();
        if (logicalFrame >= totalTicks) {
            logicalFrame %= totalTicks;
        }
        int segmentIndex = findSegmentIndex(logicalFrame);
        segments[segmentIndex].paintFlagged(x, y, time, flipX);
    }

    public Segment getSegment(int index) {
        return this.segments[index];
    }

    /**
     * A reference byte of 255 marks a segment with its own data.
     */
    public boolean isShared(int index) {
        return this.getSegmentCount() > 1 && this.refs[index] != 255;
    }

    public int getPaletteEntry(int paletteIndex, int time, boolean flag) {
        return this.palettes[paletteIndex].getEntry(time, flag);
    }

    /**
     * Shared entries point at the same object, so that object can be invalidated more than once.
     */
    public void release() {
        int index = this.segments.length;
        while (--index >= 0) {
            this.segments[index].invalidateBounds();
        }
        ImageCache.touchSprite(this, -1);
    }

    public boolean isReady() {
        return this.ready;
    }
}
