/*
 * Machine actor that holds one input and one output Chocolate and steps through states. beginLoad
 * (only at state 0) or loadBuffer puts an item in the input and sets state 1. update calls release
 * once elapsed reaches maxTime. release moves the input to the output by machine type and sets
 * state 4, and takeOutput hands back a copy and returns to state 0. paint shows a progress dial
 * during state 1 and the blinking output item during state 4.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A machine that processes a loaded item over a timed period and holds the result for collection.
 */
public class Machine extends Actor {

    /**
     * Maximum time before transferring Chocolate to output.
     */
    private int maxTime;
    /**
     * Item currently being worked on.
     */
    protected Chocolate inputBuffer = new Chocolate();
    /**
     * Finished item waiting to be collected.
     */
    protected final Chocolate outputBuffer = new Chocolate();
    private int result;


    public void init(int machine) {
        super.init(machine);

        frame = 0;
        resetState();
    }

    public void nextFrame() {
        super.nextFrame();
        // Timing tables are indexed by frame - 1, so frame must be at least 1 here; init leaves it
        // at 0.
        setMaxTime(Config.machineTimes[type][frame - 1]);
    }

    /**
     * Renders the machine and any running item animation.
     */
    @Override
    public void paint(Graphics g, int x, int y, boolean selectable) {
        // While output waits, the body is drawn unselectable; the selection is instead drawn over
        // the item further down.
        if (state == 4) {
            super.paint(g, x, y, false);
        } else {
            super.paint(g, x, y, selectable);
        }
        if (sprite == null) {
            return;
        }

        // Centre of the overlay box, where the dial and the loading item are drawn.
        int cx = x - overlay.getOffsetX() + overlay.getWidth() / 2;
        int cy = y - overlay.getOffsetY() + overlay.getHeight() / 2;
        int handIndex = getExtraOffset();
        Bounds[] ctrlPoints = AnimationLoader.getAnimation(Actor.frameIds[type][frame - 1]).getFrameItems();
        // Uses control point 2 plus the extra offset, falling back to point 0 when out of range;
        // with 3 points and offset 1, index 3 becomes 0.
        int ctrlOffset = 2 + handIndex;
        if (ctrlOffset >= ctrlPoints.length) {
            ctrlOffset = 0;
        }
        int dx = ctrlPoints[ctrlOffset].getX();
        int dy = ctrlPoints[ctrlOffset].getY();
        // blink the finished item
        if (state == 4) {
            // For the first 900 ms the item is hidden during the first 100 ms of each 300 ms
            // (elapsed 350 gives 50, hidden; 450 gives 150, shown), then it stays visible.
            if (elapsed >= 900 || elapsed % 300 > 100) {
                outputBuffer.drawOverlay(g, x + dx, y + dy);
                outputBuffer.drawFull(g, x + dx, y + dy);
            }
        }
        // Types 7 and 6 draw a front sprite over the item, blended when alpha is not fully opaque.
        if (type == 7) {
            Sprite front = AnimationLoader.getAnimation(589923);
            if (alpha != 255) {
                front.drawAlpha(g, x, y, alpha);
            } else {
                front.draw(g, x, y);
            }
        } else if (type == 6) {
            Sprite front = AnimationLoader.getAnimation(589924);
            if (alpha != 255) {
                front.drawAlpha(g, x, y, alpha);
            } else {
                front.draw(g, x, y);
            }
        }
        // draw loading dial
        if ((state == 1) && (getProgress() >= 0)) {
            Sprite clock;
            // Dial choice: types 1, 9 and 10 switch sprites at frames 5 and 6 or more, and other
            // types at frames 2 and 3 or more.
            if (getType() == 1 || getType() == 9 || getType() == 10) {
                if (frame < 5) {
                    clock = AnimationLoader.getAnimation(524364);
                } else if (frame == 5) {
                    clock = AnimationLoader.getAnimation(524365);
                } else {
                    clock = AnimationLoader.getAnimation(524366);
                }
            } else {
                if (frame == 1) {
                    clock = AnimationLoader.getAnimation(524364);
                } else if (frame == 2) {
                    clock = AnimationLoader.getAnimation(524365);
                } else {
                    clock = AnimationLoader.getAnimation(524366);
                }
            }
            clock.setAnimation(0, -1, false);
            clock.paintAdvanced(g, cx, cy, elapsed);
            // The loading item grows with progress permille.
            inputBuffer.drawScaled(g, cx, cy, getProgress());
        }

        // draw selector
        if ((state == 4) && isSelected()) {
            GameScreen.selector.draw(g, x + dx, (y + dy) - outputBuffer.getWidth());
        }
    }

    public int update(int time) {
        super.update(time);
        // For type 8, the sprite wraps back to frame 0 after it reaches its last frame.
        if (getType() == 8) {
            if (sprite.getFrame() == 0) {
                sprite.setFrame(0);
            } else if (sprite.getFrame() == sprite.getFrameCount() - 1) {
                sprite.setFrame(0);
            }
        }
        {
            {
                switch (getState()) {
                    case 1:
                        // Loading ends once elapsed reaches maxTime; a maxTime of 0 releases on
                        // the first update in state 1.
                        if (elapsed >= maxTime) {
                            release();
                        }
                        break;
                    case 4:
                        outputBuffer.updateProgress(time);
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Accepts items from the player if idle.
     */
    public void beginLoad(int item) {
        // Ignored unless the machine is at state 0, so a busy machine keeps its current item.
        if (getState() == 0) {
            inputBuffer.reset();
            inputBuffer.setType(item);
            setState(1);
        }
    }

    /**
     * Returns the finished output item.
     */
    public Chocolate getOutput() {
        return outputBuffer;
    }

    /**
     * Removes and returns the finished output item.
     */
    public Chocolate takeOutput() {
        if (getState() == 4) {
            setState(0);
            // The caller gets its own copy while outputBuffer is cleared for reuse; the method
            // returns null unless output is waiting.
            Chocolate c = new Chocolate();
            c.copyFrom(outputBuffer);
            outputBuffer.reset();
            return c;
        }
        return null;
    }

    public boolean loadBuffer(Chocolate chocolate) {
        // Only logs for types other than 1 and 2; loading still goes ahead, whatever the current
        // state.
        StatusText.logWhen(type != 1 && type != 2, "Illegal machine type activated");

        setState(1);
        inputBuffer.reset();
        if (chocolate != null) {
            inputBuffer.copyFrom(chocolate);
        }

        return true;
    }

    /**
     * Returns animation progress permille if item loading, otherwise negative value
     */
    public int getProgressPermille() {
        if ((getState() == 1) && (maxTime > 0)) {
            // For example, elapsed 1500 with maxTime 3000 gives 500.
            return (elapsed * 1000) / maxTime;
        }
        return -1;
    }

    public int getProgress() {
        return getProgressPermille();
    }

    /**
     * Moves item to output when machine release is triggered.
     */
    public void release() {
        // Every type reaches state 4; types with no case below leave outputBuffer unchanged.
        setState(4);
        GameCanvas.playBackground(-1, 1);
        switch (type) {
            case 0:
                GameCanvas.playBackground(-1, 1);
                // Type 0 copies unconditionally and records frame - 1 as usage.
                outputBuffer.copyFrom(inputBuffer);
                outputBuffer.setUsage(frame - 1);
                inputBuffer.reset();
                break;
            case 1:
            case 2:
            case 9:
            case 10:
                // These types copy only a present item, so an empty input leaves the earlier
                // output untouched.
                if (inputBuffer.isPresent()) {
                    outputBuffer.copyFrom(inputBuffer);
                }
                inputBuffer.reset();
                break;
            case 3:
                // move input to output
                outputBuffer.copyFrom(inputBuffer);
                // Types 3, 6 and 7 mark usage 1 only from frame 3 upward.
                if (frame > 2) {
                    outputBuffer.setUsage(1);
                }
                inputBuffer.reset();
                break;
            case 6:
            case 7:
                if (inputBuffer.isPresent()) {
                    outputBuffer.copyFrom(inputBuffer);
                    if (frame > 2) {
                        outputBuffer.setUsage(1);
                    }
                }
                inputBuffer.reset();
                break;
        }
    }

    /**
     * Resets the input and output buffers and the elapsed time.
     */
    public void resetState() {
        inputBuffer.reset();
        outputBuffer.reset();
        elapsed = 0;
    }

    /**
     * Sets the processing time for the current frame, or zero when the flag is set.
     */
    public void onLoaded(boolean instant) {
        // With instant set, maxTime 0 makes the next update release immediately and hides the
        // dial.
        maxTime = (instant ? 0 : Config.machineTimes[type][frame - 1]);
    }

    public void setMaxTime(int time) {
        maxTime = time;
    }

    @Override
    public void setFillings(int fillings) {
    }

    @Override
    public void onTick(int spriteFrame) {
        sprite.setFrame(spriteFrame);
    }

}
