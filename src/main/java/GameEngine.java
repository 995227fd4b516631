/*
 * Drives a single game screen, a GameScreen when mode is 0 and a Match3Game otherwise, passing it
 * time, painting and keys while keeping a small state switch. update first applies any pending
 * state change, then a deferred flush, then a queued key, and only then ticks the screen. A tick
 * happens only when more than 25 ms have passed since the last tick, with the elapsed time capped
 * at 200 ms. startAt requests state 0, and applyState later clears the key and calls flushEvents,
 * which calls screen.onEnter in state 0. Static fields share screen size, four text renderers and
 * an event queue with other code.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameEngine {
    /**
     * -1 means no key is queued. keyEvent sets it for type 3 and update consumes it.
     */
    private int pendingKey = -1;
    private int state;
    /**
     * -1 means no change is pending. The field starts at 0, so the first update applies state 0
     * and runs flushEvents.
     */
    private int nextState;
    private boolean started;
    private boolean paused;
    private boolean needsFlush;
    private int targetX;
    private int targetY;
    public IdleScreen screen;
    private int viewX;
    private int viewY;
    public static Vector events;
    public static int screenWidth;
    public static int screenHeight;
    public static TextRenderer menuHandler;
    public static TextRenderer gameHandler;
    public static TextRenderer scoreHandler;
    public static TextRenderer soundHandler;
    public int mode;
    static long now;
    static long lastTick;

    public GameEngine() {
        // The static queue is replaced each time an engine is constructed.
        events = new Vector(10);
    }

    public static void setHandlers(TextRenderer menu, TextRenderer game, TextRenderer score, TextRenderer sound) {
        menuHandler = menu;
        gameHandler = game;
        scoreHandler = score;
        soundHandler = sound;
    }

    public int getLayer() {
        return 1;
    }

    /**
     * mode must be set before this call.
     */
    public void initScreen() {
        screenWidth = GameCanvas.getScreenWidth();
        screenHeight = GameCanvas.getScreenHeight();
        if (mode == 0) {
            screen = new GameScreen(this);
        } else {
            screen = new Match3Game(this);
        }
    }

    private void setNextState(int next) {
        nextState = next;
    }

    /**
     * Every value falls to the default branch, so any requested state is taken as is.
     */
    private void applyState() {
        switch (nextState) {
        default:
            state = nextState;
            nextState = -1;
            clearKey();
            flushEvents();
            return;
        }
    }

    /**
     * Resetting lastTick makes the next update measure time from this moment.
     */
    public static final void markTime() {
        GameBase.getInstance().initTiming();
        lastTick = System.currentTimeMillis();
    }

    /**
     * Returns 0 when nothing ran, 1 when the queued key was 9, and otherwise the screen's tick
     * result. At 10 ms it sleeps 1 ms and returns without moving lastTick, so time keeps building
     * up. At 30 ms it ticks with 30, and at 500 ms it ticks with 200.
     */
    public int update(int elapsed) {
        if (nextState != -1) {
            applyState();
            return 0;
        }
        if (needsFlush) {
            flushEvents();
            needsFlush = false;
        }
        if (pendingKey != -1) {
            int key = pendingKey;
            clearKey();
            if (key == 9) {
                return 1;
            }
        }

        final int UPDATE_INTERVAL = 25;
        final int MAX_DELTA = 200;

        now = System.currentTimeMillis();
        int delta = (int)(now - lastTick);
        if (delta > MAX_DELTA) {
            delta = MAX_DELTA;
        }
        if (delta <= UPDATE_INTERVAL) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
            return 0;
        }

        lastTick = now;

        if (screen != null) {
            return screen.tick(delta);
        }
        return 0;
    }

    public void paint(Graphics g) {
        if (screen != null) {
            screen.paint(g);
        }
    }

    /**
     * Type 2 is ignored. A key the screen handles resets its idle time, and a type 3 key is also
     * queued for update.
     */
    public void keyEvent(int code, int type) {
        if (type == 2) {
            return;
        }
        if (screen != null && screen.handleKey(code, type)) {
            screen.resetIdle();
        }
        if (type == 3) {
            pendingKey = code;
        }
    }

    public void pause() {
        paused = true;
    }

    public void restart() {
        clearKey();
        needsFlush = true;
        started = true;
        markTime();
    }

    /**
     * The flush is deferred to the next update that finds needsFlush set.
     */
    public void startAt(int x, int y) {
        needsFlush = true;
        targetX = x;
        targetY = y;
        setNextState(0);
    }

    private void clearKey() {
        pendingKey = -1;
        if (screen != null) {
            screen.resetIdle();
        }
    }

    private void flushEvents() {
        GameCanvas.clearSoftKeys();
        switch (state) {
        case 0:
            if (screen != null) {
                screen.onEnter();
            }
            break;
        default:
            break;
        }
        started = true;
    }

    /**
     * An event is queued only while the queue is empty and the event is not 11, so at most one
     * event waits at a time.
     */
    public static void postEvent(int event) {
        if (events.size() == 0 && event != 11) {
            events.addElement(new Integer(event));
        }
    }

    public void setViewport(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public int getViewX() {
        return viewX;
    }

    /**
     * For example, viewX 5 gives 5 in mode 0 and 1005 in any other mode.
     */
    public int getCode() {
        if (mode == 0) {
            return viewX;
        }
        return viewX + 1000;
    }

    public int getScreenScore() {
        if (screen != null) {
            return screen.getPhase();
        }
        return 0;
    }

    public int getViewY() {
        return viewY;
    }

    /**
     * A Match3Game counts as over when its phase is 1.
     */
    public boolean isStageOver() {
        if (screen != null) {
            if (screen instanceof GameScreen) {
                return ((GameScreen)screen).isStageOver();
            }
            if (screen instanceof Match3Game && ((Match3Game)screen).getPhase() == 1) {
                return true;
            }
        }
        return false;
    }

    public boolean isGameScreen() {
        if (screen == null) {
            return false;
        }
        return screen instanceof GameScreen;
    }

    public boolean isMatch3Screen() {
        if (screen == null) {
            return false;
        }
        return screen instanceof Match3Game;
    }

    public int getTargetX() {
        return targetX;
    }

    public int getTargetY() {
        return targetY;
    }

    public void setPaused(boolean isPaused) {
        if (screen != null) {
            screen.setPaused(isPaused);
        }
    }
}
