/*
 * Abstract MIDlet base that runs the game on one thread with a polling loop, while the lifecycle
 * callbacks mostly set flags for that thread. The first startApp creates the thread and sound
 * player, and later calls only flag a resume. pauseApp and destroyApp stop audio and set flags
 * that run() reads. Each pass averages recent frame times, feeds the last raw frame time to the
 * config store, calls the subclass update, drains the key queue and repaints. The static instance
 * lets other classes reach the running MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameBase extends MIDlet implements Runnable {
	private long lastFrameTime;
	private int frameIndex;
	private int[] frameTimes;
	private int frameTimeSum;
	private boolean started;
	private boolean initialized;
	protected boolean destroyed;
	private boolean forceExit;
	private boolean paused;
	private boolean resumeRequested;
	public static GameBase instance;
	private static Thread gameThread;
	private static boolean skipTiming;
	private boolean skipRender;
	private boolean stopped;
	private static boolean debugMode;
	public SoundPlayer soundPlayer;

	protected GameBase() {
		this.stopped = false;
		instance = this;
		GameCanvas.setMidlet(this);
	}

	public static GameBase getInstance() {
		return instance;
	}

	@Override
	public void run() {
		// A caught exception does not end the loop. It returns only once destroyed is set; if the
		// exit was not forced, the loop stops audio, enters state 3 and calls notifyDestroyed
		// itself.
		while (true) {
			try {
				if (!this.stopped) {
					// The frame buffer must exist before initTiming fills it.
					if (!this.initialized) {
						this.frameTimes = new int[8];
						this.initTiming();
						GameCanvas.initResources();
						this.setState(2);
						this.initialized = true;
					}
					if (this.resumeRequested) {
						this.setState(1);
						GameCanvas.flushKeyQueue(1);
						this.paused = false;
						this.resumeRequested = false;
						GameCanvas.forceRepaint();
					}
					if (GameBase.debugMode) {
					}
					if (!this.paused && !this.destroyed) {
						final int frameTime = this.averageFrameTime();
						// skipTiming is one-shot: a request suppresses only the next frame's
						// config store update and is then cleared.
						if (!GameBase.skipTiming) {
							GameCanvas.getConfigStore().update(this.getLastFrameTime());
						}
						GameBase.skipTiming = false;
						if (!this.skipRender) {
							this.update(frameTime);
						}
						GameCanvas.flushKeyQueue(2);
						GameCanvas.forceRepaint();
					}
					Thread.sleep(1L);
				} else {
					GameCanvas.stopBackground();
					GameCanvas.stopMusic();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (!this.destroyed) {
				continue;
			}
			if (this.destroyed && !this.forceExit) {
				GameCanvas.stopBackground();
				GameCanvas.stopMusic();
				this.setState(3);
				this.notifyDestroyed();
			}
			return;
		}
	}

	@Override
	protected void destroyApp(boolean force) {
		GameCanvas.stopBackground();
		GameCanvas.stopMusic();
		// When forced, the loop sees forceExit and returns without calling notifyDestroyed, and
		// this method waits for the game thread to end.
		this.forceExit = force;
		this.destroyed = true;
		if (force) {
			this.setState(3);
			try {
				if (GameBase.gameThread != null) {
					GameBase.gameThread.join();
					GameBase.gameThread = null;
				}
			} catch (Exception ex) {
			}
		}
	}

	@Override
	protected void pauseApp() {
		// Cleared first so a resume still pending from startApp cannot undo this pause.
		this.resumeRequested = false;
		if (!this.paused) {
			GameCanvas.stopCurrentPlayer();
			GameCanvas.stopBackground();
			this.setState(0);
			GameCanvas.flushKeyQueue(0);
			this.paused = true;
		}
	}

	@Override
	protected void startApp() {
		if (this.started && this.paused) {
			// Resetting the clock keeps the paused time from counting as one long frame.
			this.lastFrameTime = System.currentTimeMillis();
			this.resumeRequested = true;
		} else if (!this.started) {
			GameCanvas.setForeground(true);
			if (GameBase.gameThread == null) {
				GameBase.gameThread = new Thread(this);
			}
			if (this.soundPlayer == null) {
				final int width = GameCanvas.getScreenWidth();
				final int height = GameCanvas.getScreenHeight();
				this.soundPlayer = new SoundPlayer(this, GameCanvas.instance, GameBase.gameThread, -6, -7, width, height, "audio/midi");
			}
			this.started = true;
		}
	}

	public abstract void render(Graphics graphics);

	public abstract void update(int dt);

	public abstract void handleInput(int keyCode, int action);

	public abstract void setState(int state);

	public abstract String[][] getLevelNames();

	public abstract String getEntryText(int row, int col, int index);

	public MenuOption createForm() {
		return new DefaultMenuForm();
	}

	public void initTiming() {
		this.lastFrameTime = System.currentTimeMillis();
		this.frameIndex = 0;
		for (int i = 0; i < 8; ++i) {
			this.frameTimes[i] = 40;
		}
		this.frameTimeSum = 320;
	}

	// Returns the average of the last eight frame times in milliseconds
	protected int averageFrameTime() {
		final long currentTime = System.currentTimeMillis();
		final int dt = (int) (currentTime - this.lastFrameTime);
		this.lastFrameTime = currentTime;
		// The sum holds times clamped to 500 ms while the buffer keeps raw times, so the old slot
		// is clamped again before it is removed. For example, from the initial 320, a 1200 ms
		// stall removes 40 and adds 500, giving 780 and an average of 97.
		this.frameTimeSum -= Math.min(this.frameTimes[this.frameIndex], 500);
		this.frameTimeSum += Math.min(dt, 500);
		this.frameTimes[this.frameIndex] = dt;
		this.frameIndex = (this.frameIndex + 1 & 0x7);
		return this.frameTimeSum >> 3;
	}

	public int getLastFrameTime() {
		// frameIndex points to the next slot to write, so the newest raw time is one slot back,
		// wrapping from 0 to 7.
		int idx = this.frameIndex - 1;
		if (idx < 0) {
			idx = 7;
		}
		return this.frameTimes[idx];
	}

	public void renderOverlay(Graphics g) {
	}

	public static void setDisplay(Displayable next) {
		Display.getDisplay(getInstance()).setCurrent(next);
	}

	public static boolean openUrl(String url) {
		boolean success = true;
		try {
			// A true result means the MIDlet must exit for the request to proceed, so a non-forced
			// destroy lets the loop call notifyDestroyed. The method returns false only when the
			// request throws.
			if (getInstance().platformRequest(url)) {
				getInstance().destroyApp(false);
			}
		} catch (Exception ex) {
			success = false;
		}
		return success;
	}

	public static void requestSkipTiming() {
		GameBase.skipTiming = true;
	}
}
