/*
 * Plays a frame animation over one FrameSet track or a set of selectable tracks, keeping the
 * current frame index and a 10-bit fixed-point time inside it. Callers set the source in a
 * constructor, choose a track and play count with setAnimation, move time with advance, and draw with
 * draw, drawWith or drawWithFlip. Drawing goes through the shared Widget from
 * GameCanvas.getDataSource, and drawAt reads its colour, mode and scale back. Frames that need
 * those effects are first rendered offscreen, into the segment's own image or one borrowed from a
 * static pool; cacheImages swaps ImageCache slots for alpha-only copies.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    /**
     * Set when the sprite is built from several tracks; track then points at one element of it,
     * chosen by setAnimation.
     */
    private FrameSet[] frames;
    private FrameSet track;
    /**
     * Index of the current segment in track, from 0 to getSegmentCount() - 1.
     */
    private int frameIndex;
    /**
     * Time inside the current frame, in fixed point with fixedBits fractional bits: 1024 is one
     * whole unit, so 2560 means 2.5 units.
     */
    private int frameTime;
    /**
     * When true, time left over after crossing a frame boundary is dropped, so each new frame
     * starts at its beginning; setSource always passes true.
     */
    private boolean snapFrames;
    /**
     * Play count given to setAnimation: -2 takes looping from the track, and any other value is copied
     * into repeatsLeft.
     */
    private int playMode;
    /**
     * -1 plays forever, 0 means finished and resting on the end frame, and a positive n means n
     * more passes.
     */
    private int repeatsLeft;
    private boolean reversed;
    private static boolean cacheEnabled = true;
    private static Vector activeImages;
    /**
     * With activeImages, forms a pool of offscreen images: acquireImage moves an image from
     * freeImages to activeImages, and drawAt moves it back after drawing; both lists are created
     * on first use.
     */
    private static Vector freeImages;
    public static int fixedBits = 10;
    public static int fixedOne = 1 << fixedBits;
    /**
     * Playback speed in the same fixed point, where 1024 is normal speed; advance multiplies its
     * delta by it.
     */
    private int timeScale;
    /**
     * Counts wraps back to the start of the track; setFrame resets it.
     */
    private int loopCount;
    protected int[] pixelCache;
    /**
     * Slot numbers already converted by cacheImages, shared by all sprites, so each slot is
     * converted only once.
     */
    private static Vector imageIds;

    /**
     * A single-element array is stored as a plain track. The flag becomes the play count: true
     * gives -1, which plays forever, and false gives 1, a single pass.
     */
    public Sprite(FrameSet[] trackArray, boolean reverse) {
        this.timeScale = fixedOne;
        if (trackArray.length == 1) {
            this.setSource((FrameSet[])null, trackArray[0], reverse ? -1 : 1);
        } else {
            this.setSource(trackArray, (FrameSet)null, reverse ? -1 : 1);
        }

    }

    /**
     * Same mapping as above: true loops forever, false plays once.
     */
    public Sprite(FrameSet trackData, boolean paused) {
        this.timeScale = fixedOne;
        this.setSource((FrameSet[])null, trackData, paused ? -1 : 1);
    }

    public Sprite() {
        this.timeScale = fixedOne;
    }

    /**
     * Releases whatever the sprite held before, touches each new track in ImageCache with 1, then
     * restarts at track 0 with snapping on.
     */
    private void setSource(FrameSet[] trackArray, FrameSet trackData, int cycles) {
        if (this.frames != null) {
            this.dispose();
        } else if (this.track != null) {
            this.track.release();
        }

        this.frames = trackArray;
        if (trackArray != null) {
            // The update clause of the loop does the touching, walking from the last element down
            // to the first.
            for(int i = trackArray.length; --i >= 0; ImageCache.touchSprite(trackArray[i], 1)) {
            }
        } else {
            ImageCache.touchSprite(trackData, 1);
            this.track = trackData;
        }

        this.setAnimation(0, cycles, true);
    }

    public int getFrameCount() {
        // Reports the segment count of the current track; setAnimation uses getFrameCount() - 1 as the
        // last frame index.
        return this.track.getSegmentCount();
    }

    public int getDuration() {
        return this.track.getTotalLength();
    }

    public int getWidth() {
        return this.track.getBoundsWidth();
    }

    public int getHeight() {
        return this.track.getBoundsHeight();
    }

    public int getPosition() {
        // For example, with offset 5 for the current frame and frameTime 1536, 1536 >> 10 = 1, so
        // the position is 6.
        return this.track.getOffset(this.frameIndex) + (this.frameTime >> fixedBits);
    }

    public FrameSet getTrack() {
        return this.track;
    }

    public FrameSet[] getTracks() {
        if (this.frames == null) {
            // A new one-element array is built on every call when there is only a single track.
            FrameSet[] single = new FrameSet[]{this.track};
            return single;
        } else {
            return this.frames;
        }
    }

    public Bounds[] getFrameItems() {
        return this.track.getSegment(this.frameIndex).getCells();
    }

    public Bounds getFrameBounds(int index) {
        return this.track.getSegment(this.frameIndex).findCell(index);
    }

    /**
     * Moves time by delta times timeScale, stepping across as many frames as needed, counting
     * loops and stopping on the end frame once repeatsLeft runs out.
     */
    public void advance(int delta) {
        int scaledLength;
        if (delta > 0) {
            delta *= this.timeScale;
            if (delta == 0 && this.timeScale > 0) {
                delta = 1;
            }
        }

        int trackLength;
        if (!this.reversed) {
            trackLength = this.track.getSize(this.frameIndex);
            scaledLength = trackLength << fixedBits;
            this.frameTime += delta;

            // For example, with frame sizes 3 and 2, frame 0, time 0 and advance(4): time becomes
            // 4096, and 4096 >> 10 = 4 >= 3, so 3072 is removed and frame 1 begins. With
            // snapFrames the leftover 1024 drops to 0; without it, the position is one unit into
            // frame 1.
            for(; this.frameTime >> fixedBits >= trackLength; scaledLength = trackLength << fixedBits) {
                this.frameTime -= scaledLength;
                if (this.snapFrames) {
                    this.frameTime = 0;
                }

                int segmentCount = this.track.getSegmentCount();
                ++this.frameIndex;
                if (this.frameIndex >= segmentCount) {
                    // A positive count drops by one per pass; -1 is never decremented, which is
                    // why it loops forever.
                    if (this.repeatsLeft > 0) {
                        --this.repeatsLeft;
                    }

                    if (this.repeatsLeft != 0) {
                        this.frameIndex = 0;
                        ++this.loopCount;
                    } else {
                        // Out of passes: the sprite rests on the final tick of the last frame,
                        // because scaledLength still holds that frame's length.
                        this.frameIndex = segmentCount - 1;
                        this.frameTime = scaledLength - 1;
                        return;
                    }
                }

                trackLength = this.track.getSize(this.frameIndex);
            }

        } else {
            this.frameTime -= delta;

            // Reverse play walks frames backwards, adding each earlier frame's length until time
            // is non-negative again.
            while(this.frameTime < 0) {
                --this.frameIndex;
                if (this.frameIndex == -1) {
                    if (this.repeatsLeft > 0) {
                        --this.repeatsLeft;
                    }

                    if (this.repeatsLeft != 0) {
                        this.frameIndex = this.track.getSegmentCount() - 1;
                        ++this.loopCount;
                    } else {
                        this.frameIndex = 0;
                        this.frameTime = 0;
                        return;
                    }
                }

                trackLength = this.track.getSize(this.frameIndex);
                // A size of Integer.MAX_VALUE is kept unshifted, because shifting it left by 10
                // would overflow.
                if (trackLength != Integer.MAX_VALUE) {
                    trackLength <<= fixedBits;
                }

                this.frameTime += trackLength;
                if (this.snapFrames) {
                    // With snapping, time lands on the last tick of the new frame instead of
                    // carrying the remainder.
                    this.frameTime = trackLength - 1;
                }
            }

        }
    }

    /**
     * Points the shared widget at graphics and draws the current frame with whatever other state
     * the widget already holds.
     */
    public void draw(Graphics graphics, int x, int y) {
        Widget ref = GameCanvas.getDataSource();
        ref.setGraphics(graphics);
        this.drawAt(x, y);
    }

    public void drawTinted(Graphics graphics, int x, int y, int alpha) {
        // The colour is 0x808080 with the given alpha in the top byte; a scale of 1024 is 1.0 in
        // the 10-bit fixed point that drawAt uses.
        this.drawWith(graphics, null, 0, x, y, alpha << 24 | 0x808080, 0, 1024, 1024);
    }

    public void drawMirrored(Graphics graphics, int x, int y, int alpha) {
        this.drawWithFlip(graphics, null, 0, x, y, alpha << 24 | 0x808080, 0, 1024, 1024, true);
    }

    /**
     * Pushes the shared widget's state, targets either clippedImage or graphics, loads tint, rotation,
     * scale and blend mode, draws through drawAt, then pops the state; drawAt reads these values
     * back from the same widget.
     */
    public void drawWith(Graphics graphics, ClippedImage clippedImage, int index, int x, int y, int color, int state, int scaleX, int scaleY) {
        Widget widget = GameCanvas.getDataSource();
        widget.pushState();
        if (clippedImage != null) {
            widget.setTarget(clippedImage);
        } else {
            widget.setGraphics(graphics);
        }

        widget.setTint(color);
        widget.setRotation(state);
        widget.setScale(scaleX, scaleY);
        widget.setBlendMode(index);
        this.drawAt(x, y);
        widget.popState();
    }

    /**
     * Same steps as drawWith, but the drawing goes through drawAtFlipped with the given flip flag.
     */
    public void drawWithFlip(Graphics graphics, ClippedImage image, int index, int x, int y, int color, int state, int scaleX, int scaleY, boolean flip) {
        Widget widget = GameCanvas.getDataSource();
        widget.pushState();
        if (image != null) {
            widget.setTarget(image);
        } else {
            widget.setGraphics(graphics);
        }

        widget.setTint(color);
        widget.setRotation(state);
        widget.setScale(scaleX, scaleY);
        widget.setBlendMode(index);
        this.drawAtFlipped(x, y, flip);
        widget.popState();
    }

    public boolean isTransformed() {
        // Returns false in this class, so the offsets and palette steps in drawAt and
        // drawAtFlipped have no effect unless a subclass overrides it.
        return false;
    }

    public int getPaletteOffsetX() {
        // Palette channel 1 gives the x offset and channel 2 the y offset, both looked up at the
        // current position.
        return this.isTransformed() ? this.track.getPaletteEntry(1, this.getPosition(), this.isLooping()) : 0;
    }

    public int getPaletteOffsetY() {
        return this.isTransformed() ? this.track.getPaletteEntry(2, this.getPosition(), this.isLooping()) : 0;
    }

    /**
     * Draws the current segment at x, y with the shared widget's colour, mode and scale, either
     * straight through the track or through an offscreen image when an effect is needed.
     */
    public void drawAt(int x, int y) {
        FrameSet trackData = this.track;
        Segment segment = trackData.getSegment(this.frameIndex);
        int[][] commandList = segment.getCommands();
        int commandCount = commandList.length;
        // A segment with no commands draws nothing.
        if (commandCount != 0) {
            Widget stateRef = GameCanvas.getDataSource();
            int stateColor = stateRef.getTint();
            int stateMode = stateRef.getRotation();
            int stateScaleX = stateRef.getScaleX();
            int stateScaleY = stateRef.getScaleY();
            int cyclePosition = this.getPosition();
            boolean transformed = this.isTransformed();
            if (transformed) {
                x += this.getPaletteOffsetX();
                y += this.getPaletteOffsetY();
                boolean looping = this.isLooping();
                // Palette channels: 0 is colour, 3 and 4 are x and y scale, and 5 is added to the
                // mode.
                int paletteIndex = trackData.getPaletteEntry(5, cyclePosition, looping);
                // -8355712 is 0xFF808080, the colour drawTinted builds at alpha 255; only that
                // value is replaced by the palette colour.
                if (stateColor == -8355712) {
                    stateColor = trackData.getPaletteEntry(0, cyclePosition, looping);
                }

                int paletteScaleX = trackData.getPaletteEntry(3, cyclePosition, looping);
                int paletteScaleY = trackData.getPaletteEntry(4, cyclePosition, looping);
                stateMode += paletteIndex;
                // Scales are 10-bit fixed point: a palette value of 512 times a widget value of
                // 1024, shifted right by 10, gives 512, which is half size.
                stateScaleX = paletteScaleX * stateScaleX >> 10;
                stateScaleY = paletteScaleY * stateScaleY >> 10;
            }

            // A zero alpha byte means nothing is drawn at all.
            if ((stateColor & -16777216) != 0) {
                if (transformed) {
                    stateRef.pushState();
                    stateRef.setTint(stateColor);
                    stateRef.setRotation(stateMode);
                    stateRef.setScale(stateScaleX, stateScaleY);
                }

                int originX = trackData.getOriginX();
                int originY = trackData.getOriginY();
                int commandFlags = 0;
                boolean needsTransform = false;
                ClippedImage cachedImage = null;
                boolean directImage = false;
                // 只有一张图片时直接使用该图片
                if (commandCount == 1 && commandList[0][0] == 1) {
                    needsTransform = true;
                    directImage = true;
                    // Command fields 1 and 2 are the image offset, negated here into the origin;
                    // field 3 is the ImageCache slot, and field 4 holds flags whose bits 1 and 2
                    // are copied into commandFlags.
                    originX = 0 - commandList[0][1];
                    originY = 0 - commandList[0][2];
                    cachedImage = ImageCache.getSlot(commandList[0][3]);
                    int flags = commandList[0][4];
                    if ((flags & 1) != 0) {
                        commandFlags = 1;
                    }

                    if ((flags & 2) != 0) {
                        commandFlags |= 2;
                    }
                }

                if (!needsTransform) {
                    // An offscreen pass is needed unless the widget holds the default colour and
                    // its min size, max size and length pass these tests; even then, a non-1024
                    // scale or a non-zero count forces it when any command has type 1, 5, 7 or 9.
                    if (stateColor == -8355712 && stateRef.getMinSize() <= 1 && stateRef.getMaxSize() <= 1 && stateRef.getBlendMode() == 0) {
                        if (stateRef.getScaleX() != 1024 || stateRef.getScaleY() != 1024 || stateRef.getRotation() != 0) {
                            for(int scan = 0; scan < commandCount; ++scan) {
                                switch (commandList[scan][0]) {
                                    case 1:
                                    case 5:
                                    case 7:
                                    case 9:
                                        needsTransform = true;
                                        // Setting scan to commandCount ends the loop after the
                                        // first match; falling through to break changes nothing
                                        // more.
                                        scan = commandCount;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 6:
                                    case 8:
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        needsTransform = true;
                    }
                }

                if (!needsTransform) {
                    // No effect is needed, so the track renders straight to the widget's current
                    // target.
                    trackData.render(x, y, cyclePosition);
                    if (transformed) {
                        stateRef.popState();
                    }

                } else {
                    // With caching on, the target is the segment's own image from getBounds,
                    // reused without redrawing when the segment is not dynamic and the widget
                    // already contains it; otherwise an image of the track's bounds size is
                    // borrowed from the pool.
                    boolean useCache = isCacheEnabled() && trackData.isReady();
                    if (!directImage) {
                        int boundsWidth = trackData.getBoundsWidth();
                        int boundsHeight = trackData.getBoundsHeight();
                        boolean reuseCached = false;
                        if (useCache) {
                            cachedImage = segment.getBounds();
                            if (!segment.isDynamic()) {
                                reuseCached = stateRef.contains(cachedImage);
                            }
                        } else {
                            cachedImage = acquireImage(boundsWidth, boundsHeight);
                        }

                        // 先把帧画到离屏图片上
                        if (!reuseCached) {
                            // The widget is pointed at the offscreen image at 0, 0, keeping its
                            // depth across update, and the frame is rendered at the track origin
                            // so it lands inside the bounds.
                            stateRef.pushState();
                            int depth = stateRef.getFlags();
                            stateRef.setDefaults();
                            stateRef.setFlags(depth);
                            stateRef.attach(cachedImage, boundsWidth, boundsHeight);
                            stateRef.setPosition(0, 0);
                            stateRef.setTarget(cachedImage);
                            trackData.render(originX, originY, cyclePosition);
                            stateRef.popState();
                        }
                    }

                    // The values from getPositionX and getPositionY are passed back to setPosition after
                    // drawImage, so later callers see the widget's position unchanged; anchor 20 is
                    // Graphics.TOP | Graphics.LEFT.
                    int savedX = stateRef.getPositionX();
                    int savedY = stateRef.getPositionY();
                    stateRef.setPosition(x, y);
                    stateRef.drawImage(cachedImage, -originX, -originY, commandFlags, 20);
                    stateRef.setPosition(savedX, savedY);
                    if (!useCache && !directImage) {
                        // Borrowed images return to the free pool straight after use, so the next
                        // draw can take the same image again.
                        activeImages.removeElement(cachedImage);
                        freeImages.addElement(cachedImage);
                    }

                    if (transformed) {
                        stateRef.popState();
                    }

                }
            }
        }
    }

    /**
     * With flip true, only lays out the segment's getBounds image with flag 1, offset by the
     * track's left and top, without rendering the frame; with flip false, it follows drawAt's path
     * but renders through renderFlagged.
     */
    public void drawAtFlipped(int x, int y, boolean flip) {
        FrameSet trackData = this.track;
        Segment segment = trackData.getSegment(this.frameIndex);
        int[][] commandList = segment.getCommands();
        int commandCount = commandList.length;
        if (commandCount != 0) {
            Widget stateRef = GameCanvas.getDataSource();
            if (flip) {
                stateRef.drawImage(segment.getBounds(), x - trackData.getOriginX(), y - trackData.getOriginY(), 1, 20);
            } else {
                int stateColor = stateRef.getTint();
                int stateMode = stateRef.getRotation();
                int stateScaleX = stateRef.getScaleX();
                int stateScaleY = stateRef.getScaleY();
                int cyclePosition = this.getPosition();
                boolean transformed = this.isTransformed();
                if (transformed) {
                    x += this.getPaletteOffsetX();
                    y += this.getPaletteOffsetY();
                    boolean looping = this.isLooping();
                    int paletteIndex = trackData.getPaletteEntry(5, cyclePosition, looping);
                    if (stateColor == -8355712) {
                        stateColor = trackData.getPaletteEntry(0, cyclePosition, looping);
                    }

                    int paletteScaleX = trackData.getPaletteEntry(3, cyclePosition, looping);
                    int paletteScaleY = trackData.getPaletteEntry(4, cyclePosition, looping);
                    stateMode += paletteIndex;
                    stateScaleX = paletteScaleX * stateScaleX >> 10;
                    stateScaleY = paletteScaleY * stateScaleY >> 10;
                }

                if ((stateColor & -16777216) != 0) {
                    if (transformed) {
                        stateRef.pushState();
                        stateRef.setTint(stateColor);
                        stateRef.setRotation(stateMode);
                        stateRef.setScale(stateScaleX, stateScaleY);
                    }

                    int originX = trackData.getOriginX();
                    int originY = trackData.getOriginY();
                    int commandFlags = 0;
                    boolean needsTransform = false;
                    ClippedImage cachedImage = null;
                    boolean directImage = false;
                    // 只有一张图片时直接使用该图片
                    if (commandCount == 1 && commandList[0][0] == 1) {
                        needsTransform = true;
                        directImage = true;
                        originX = 0 - commandList[0][1];
                        originY = 0 - commandList[0][2];
                        cachedImage = ImageCache.getSlot(commandList[0][3]);
                        int flags = commandList[0][4];
                        if ((flags & 1) != 0 || flip) {
                            commandFlags = 1;
                        }

                        if ((flags & 2) != 0) {
                            commandFlags |= 2;
                        }
                    }

                    if (!needsTransform) {
                        if (stateColor == -8355712 && stateRef.getMinSize() <= 1 && stateRef.getMaxSize() <= 1 && stateRef.getBlendMode() == 0) {
                            if (stateRef.getScaleX() != 1024 || stateRef.getScaleY() != 1024 || stateRef.getRotation() != 0) {
                                for(int scan = 0; scan < commandCount; ++scan) {
                                    switch (commandList[scan][0]) {
                                        case 1:
                                        case 5:
                                        case 7:
                                        case 9:
                                            needsTransform = true;
                                            scan = commandCount;
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 6:
                                        case 8:
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            needsTransform = true;
                        }
                    }

                    if (!needsTransform) {
                        trackData.renderFlagged(x, y, cyclePosition, flip);
                        if (transformed) {
                            stateRef.popState();
                        }

                    } else {
                        boolean useCache = isCacheEnabled() && trackData.isReady();
                        if (!directImage) {
                            int boundsWidth = trackData.getBoundsWidth();
                            int boundsHeight = trackData.getBoundsHeight();
                            boolean reuseCached = false;
                            if (useCache) {
                                cachedImage = segment.getBounds();
                                if (!segment.isDynamic()) {
                                    reuseCached = stateRef.contains(cachedImage);
                                }
                            } else {
                                cachedImage = acquireImage(boundsWidth, boundsHeight);
                            }

                            // 先把帧画到离屏图片上
                            if (!reuseCached) {
                                stateRef.pushState();
                                int depth = stateRef.getFlags();
                                stateRef.setDefaults();
                                stateRef.setFlags(depth);
                                stateRef.attach(cachedImage, boundsWidth, boundsHeight);
                                stateRef.setPosition(0, 0);
                                stateRef.setTarget(cachedImage);
                                trackData.renderFlagged(originX, originY, cyclePosition, flip);
                                stateRef.popState();
                            }
                        }

                        int savedX = stateRef.getPositionX();
                        int savedY = stateRef.getPositionY();
                        stateRef.setPosition(x, y);
                        stateRef.drawImage(cachedImage, -originX, -originY, commandFlags, 20);
                        stateRef.setPosition(savedX, savedY);
                        if (!useCache && !directImage) {
                            activeImages.removeElement(cachedImage);
                            freeImages.addElement(cachedImage);
                        }

                        if (transformed) {
                            stateRef.popState();
                        }

                    }
                }
            }
        }
    }

    /**
     * True only once the play count is used up; a sprite playing forever (-1) never finishes.
     */
    public boolean isFinished() {
        return this.repeatsLeft == 0;
    }

    /**
     * trackIndex only matters when several tracks were given; the play count and snap flag are
     * stored, and playback restarts from the first frame, or from the last when reversed.
     */
    public void setAnimation(int trackIndex, int cycles, boolean snap) {
        if (this.frames != null) {
            this.track = this.frames[trackIndex];
        }

        this.playMode = cycles;
        this.snapFrames = snap;
        if (!this.reversed) {
            this.setFrame(0);
        } else {
            this.setFrame(this.getFrameCount() - 1);
        }

    }

    /**
     * Linear search; the current track must be one of frames, otherwise the index runs past the
     * end of the array.
     */
    public int getAnimation() {
        if (this.frames == null) {
            return 0;
        } else {
            int index;
            for(index = 0; this.track != this.frames[index]; ++index) {
            }

            return index;
        }
    }

    public int getAnimationCount() {
        return this.frames == null ? (this.track != null ? 1 : 0) : this.frames.length;
    }

    public void setFrame(int index) {
        this.frameIndex = index;
        this.loopCount = 0;
        // -2 defers to the track: a looping track plays forever (-1), any other plays once (1).
        if (this.playMode == -2) {
            if (this.track.isLooping()) {
                this.repeatsLeft = -1;
            } else {
                this.repeatsLeft = 1;
            }
        } else {
            this.repeatsLeft = this.playMode;
        }

        if (!this.reversed) {
            this.frameTime = 0;
        } else {
            // Reversed playback starts on the last fixed-point tick of the frame; for example,
            // size 3 gives 3071.
            this.frameTime = (this.track.getSize(index) << fixedBits) - 1;
        }

    }

    public int getFrame() {
        return this.frameIndex;
    }

    /**
     * True while more than one pass remains or when playing forever; the palette lookups receive
     * this value.
     */
    public boolean isLooping() {
        if (this.repeatsLeft == -1) {
            return true;
        } else {
            return this.repeatsLeft > 1;
        }
    }

    public int getOffsetX() {
        return this.track.getOriginX();
    }

    public int getOffsetY() {
        return this.track.getOriginY();
    }

    /**
     * Releases every track, or the single track, then calls ImageCache.initialize and drops the
     * references; setSource calls it before taking a new array.
     */
    public void dispose() {
        if (this.frames != null) {
            for(int i = this.frames.length; --i >= 0; this.frames[i].release()) {
            }

            ImageCache.initialize();
            this.frames = null;
        } else if (this.track != null) {
            this.track.release();
            ImageCache.initialize();
        }

        this.track = null;
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public final void onFrameEnd() {
    }

    public final void clearCache() {
        this.pixelCache = null;
    }

    /**
     * Draws the frame as it would be after offset more time, then restores frameIndex and
     * frameTime; any changes advance makes to repeatsLeft and loopCount are kept.
     */
    public final void paintAdvanced(Graphics graphics, int startX, int startY, int offset) {
        int frameIndex = this.frameIndex;
        int frameTime = this.frameTime;
        this.advance(offset);
        this.draw(graphics, startX, startY);
        this.frameTime = frameTime;
        this.frameIndex = frameIndex;
    }

    /**
     * Switches to the given frame for one draw and then restores the previous index; frameTime is
     * left as it is.
     */
    public void drawFrame(Graphics graphics, int x, int y, int frame) {
        int oldFrame = this.frameIndex;
        this.frameIndex = frame;
        this.draw(graphics, x, y);
        this.frameIndex = oldFrame;
    }

    public final void drawTintedAt(Graphics graphics, int x, int y, int alpha) {
        this.drawTinted(graphics, x, y, alpha);
    }

    public final void drawMirroredAt(Graphics graphics, int x, int y, int alpha) {
        this.drawMirrored(graphics, x, y, alpha);
    }

    /**
     * Takes the low byte of each pixel (blue in ARGB) and stores it as byte 3 of a
     * 4-byte-per-pixel buffer whose other bytes are zero, then encodes it with
     * ImageCache.encodePng and decodes that into a new Image; for example, 0xFF102030 contributes
     * 0x30.
     */
    private static Image toAlphaImage(Image image) {
        int[] rgbData = new int[image.getWidth() * image.getHeight()];
        byte[] alphaData = new byte[(image.getWidth() * image.getHeight()) << 2];
        image.getRGB(rgbData, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        for(int i = 0; i < ((image.getWidth() * image.getHeight()) << 2); i += 4) {
            alphaData[i + 3] = (byte)rgbData[i >> 2];
        }

        byte[] compressedData = ImageCache.encodePng((int[])null, alphaData, image.getWidth(), image.getHeight(), 255, 0, 0, 1024);
        return Image.createImage(compressedData, 0, compressedData.length);
    }

    /**
     * Converts the images used by type-1 commands in frame 0, at most once per slot across all
     * sprites; empty slots are skipped and stay unrecorded.
     */
    public void cacheImages() {
        if (imageIds == null) {
            imageIds = new Vector(10);
        }

        FrameSet trackData = this.track;
        int[][] commands = this.track.getSegment(0).getCommands();

        int index = commands.length;
        while (--index >= 0) {
            int[] command = commands[index];
            if (command[0] == 1) {
                int slot = command[3];
                ClippedImage slotImage = ImageCache.getSlot(slot);
                if (slotImage == null) {
                    continue;
                }
                Integer slotId = new Integer(slot);
                if (!imageIds.contains(slotId)) {
                    Image alphaImage = toAlphaImage(slotImage.getImage());
                    imageIds.addElement(slotId);
                    // The converted image directly replaces the slot's ClippedImage in
                    // ImageCache.imageSlots.
                    ImageCache.imageSlots.setElementAt(new ClippedImage(alphaImage), slot);
                }
            }
        }

    }

    /**
     * Searches the free list from its end for an image whose view, after resetClip, is at least
     * width by height; if none fits, it makes one 20% larger, so 100x50 becomes 120x60.
     */
    private static ClippedImage acquireImage(int width, int height) {
        if (activeImages == null) {
            activeImages = new Vector();
            freeImages = new Vector();
        }

        boolean found = false;
        ClippedImage image = null;

        int index = freeImages.size();
        while (--index >= 0) {
            image = (ClippedImage)freeImages.elementAt(index);
            image.resetClip();
            if (width <= image.getViewWidth() && height <= image.getViewHeight()) {
                freeImages.removeElementAt(index);
                found = true;
                break;
            }
        }

        if (!found) {
            image = new ClippedImage(width * 12 / 10, height * 12 / 10);
        }

        // A larger image is clipped to exactly the requested size; for example, reusing a 120x60
        // image for 100x50 clips it to 0, 0, 100, 50.
        if (width != image.getViewWidth() || height != image.getViewHeight()) {
            image.setClipRect(0, 0, width, height);
        }

        activeImages.addElement(image);
        return image;
    }

    public void drawAlpha(Graphics graphics, int x, int y, int alpha) {
        this.drawTinted(graphics, x, y, alpha > 255 ? 255 : alpha);
    }

    public void rewind() {
        this.setFrame(0);
    }

    public void play() {
    }

    public void stop() {
    }

    public void release() {
    }
}
