/*
 * Drives one on-screen directional button that answers a single keypad key, chosen by state: 0
 * reacts to key 4, 1 to key 6, 2 to key 2 and 3 to key 8. Its sprite combines three animations
 * used as index 0 idle, 1 pressed and 2 locked. Each drawAt marks the button active and stamps
 * pressTime. handleKey and pollAction then work only within 250 ms of that stamp, so input is
 * accepted only while the button keeps being drawn. Releasing the matching key queues an action,
 * which pollAction returns once as {1, state, keyState}.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Controller {
	public Sprite sprite = null;

	private int baseX;
	private int lastX;
	private int baseY;
	private int lastY;
	private int direction;
	private int state;
	private int aniID;
	private int maxWidth;
	private int maxHeight;
	private int frameWidth;
	private int frameHeight;
	private int anchorX;
	private int anchorY;
	/**
	 * Bit 0x4 moves the anchor left by the sprite width, and bit 0x8 moves it up by the sprite
	 * height.
	 */
	private int anchorFlags;

	private int pendingAction;
	private boolean paused;
	private int pressCount;
	/**
	 * Absolute time in milliseconds of the last setActive(true); checkTimeout measures against it.
	 */
	private long pressTime = 0;

	private boolean active;
	private boolean locked;
	private boolean keyPending;
	private boolean frameReady;
	private boolean actionReady;

	private int[] inputResult;
	private boolean forced;

	/**
	 * Reused by every pollAction call, so callers must read or copy it before the next poll.
	 */
	private final int[] resultBuffer = new int[3];
	private int frame = 0;

	
	public Controller(int baseX, int baseY, int state, int anchorFlags, int aniID, int aniIDpressed,
			int aniIDlocked) {
		this.aniID = aniID;
		sprite = null;
		this.anchorFlags = anchorFlags;
		paused = false;
		//offset from origin
		this.baseX = baseX;
		this.baseY = baseY;
		keyPending = false;
		inputResult = new int[2];
		// Must run before the anchor adjustment below, which needs the sprite's size; e.g. flag
		// 0x4 with baseX 100 and width 20 gives 80.
		setupFrames(state, aniID, aniIDpressed, aniIDlocked);

		//flags 0x4 and 0x8 anchor to the right and bottom of the sprite
		if ((this.anchorFlags & 0x4) != 0)
			this.baseX -= sprite.getWidth();
		if ((this.anchorFlags & 0x8) != 0)
			this.baseY -= sprite.getHeight();

		lastX = this.baseX;
		lastY = this.baseY;
		lastX = -1;
		lastY = -1;
		this.state = state;
		pressCount = 0;
		forced = false;
		setLocked(false);
		setDirection(-1);
		setActive(false);
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}
	
	/**
	 * Builds the sprite only on the first call, records the largest frame size across all frames,
	 * then selects the idle animation and takes its frame size and offsets.
	 */
	private void setupFrames(int start, int ani, int frameIdPressed, int frameIdLocked) {
		//dont reanimate unless it is a new sprite
		if (sprite == null)
			sprite = AnimationLoader.buildAnimation(new int[] { ani, frameIdPressed, frameIdLocked });

		int len = sprite.getFrameCount();
		for (int i = 0; i < len; i++) {
			sprite.setFrame(i);
			int w = sprite.getWidth();
			int h = sprite.getHeight();

			if (w > maxWidth)
				maxWidth = w;
			if (h > maxHeight)
				maxHeight = h;
		}

		frameReady = false;
		sprite.setAnimation(0, -1, false);

		frameWidth = 0;

		if (frameWidth == 0) {
			frameWidth = sprite.getWidth();
			frameHeight = sprite.getHeight();
		}

		anchorX = sprite.getOffsetX();
		anchorY = sprite.getOffsetY();
	}

	public void draw(Graphics g) {
		drawAt(g, baseX, baseY);
	}

	/**
	 * Drawing refreshes pressTime through setActive, so the button stays responsive only while it
	 * is drawn at least every 250 ms.
	 */
	public void drawAt(Graphics g, int x, int y) {
		if (lastX != x || lastY != y) {
			lastX = x;
			lastY = y;
		}

		setActive(true);
		if (locked) {
			sprite.setAnimation(2, -1, false);
		}
		sprite.draw(g, x, y);
	} 

	/**
	 * Keys are ignored while locked or inactive. A timed-out button turns inactive here and drops
	 * the key. keyState 0 means pressed and 1 means released.
	 */
	public final void handleKey(int keyCode, int keyState) {
		if (isLocked()) {
			return;
		}
		if (isActive())
		{
			//exit on timeout
			if (!checkTimeout())
				return;
			// end timeout check
			
			int keyMap = GameCanvas.mapKeyToGameKey(keyCode);
			//pressed
			if (keyState == 0) {
				switch (keyMap) {
					case Canvas.KEY_NUM2 :
						if (state == 2) {
							press();
						}
						break;
					case Canvas.KEY_NUM4 :
						if (state == 0) {
							press();
						}
						break;
					case Canvas.KEY_NUM6 :
						if (state == 1) {
							press();
						}
						break;
					case Canvas.KEY_NUM8 :
						if (state == 3) {
							press();
						}
						break;
					default :
						break;
				}
			
			//released
			} else if (keyState == 1) {
				switch (keyMap) {
					case Canvas.KEY_NUM2 :
						if (state == 2) {
							release();
							pendingAction = keyState;
							actionReady = true;
							keyPending = true;
						}
						break;
					case Canvas.KEY_NUM4 :
						if (state == 0) {
							release();
							pendingAction = keyState;
							actionReady = true;
							keyPending = true;
						}
						break;
					case Canvas.KEY_NUM6 :
						if (state == 1) {
							release();
							pendingAction = keyState;
							actionReady = true;
							keyPending = true;
						}
						break;
					case Canvas.KEY_NUM8 :
						if (state == 3) {
							release();
							pendingAction = keyState;
							actionReady = true;
							keyPending = true;
						}
						break;
					default :
						break;
				}
			}
		}
	}

	private boolean checkTimeout() {
		//active and timed out
		if ((Math.abs(System.currentTimeMillis()) - pressTime) > 250) {
			//reset to ready
			setActive(false);
			return false;
		}
		return true;
	}

	/**
	 * Advances the sprite animation and hands back a queued action once, clearing actionReady; it
	 * returns null when inactive, timed out or nothing is queued.
	 */
	public final int[] pollAction(int deltaTime) {
		if (isActive()) {
			//exit on timeout
			if (!checkTimeout())
				return null;
			// end timeout check
			
			sprite.advance(deltaTime);

			if (actionReady) {
				updateFrame();
				actionReady = false;

				resultBuffer[0] = 1;
				resultBuffer[1] = state;
				resultBuffer[2] = pendingAction;
				return resultBuffer;
			}
		}
		return null;
	}
	
	public void setActive(boolean activate) {
		active = activate;
		if (active) {
			pressTime = Math.abs(System.currentTimeMillis());
		} else {
			clearKeyPending();
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Unlocking while the locked animation is showing returns the sprite to idle; the sprite must
	 * already exist, which the constructor ensures before calling this.
	 */
	public void setLocked(boolean lock) {
		if (!lock && sprite.getAnimation() == 2) {
			sprite.setAnimation(0,-1,false);
		}
		locked = lock;
	}

	public boolean isLocked() {
		return locked;
	}

	public void clearKeyPending() {
		keyPending = false;
	}

	public void press() {
		// The animation is not restarted if the pressed one is already running.
		if (!isLocked() && sprite.getAnimation() != 1) {
			sprite.setAnimation(1, -1, true);
		}
	}

	public void release() {
		if (!isLocked() && sprite.getAnimation() != 0) {
			sprite.setAnimation(0, -1, true);
		}
	}

	public void updateFrame() {
		if (!frameReady && isActive()) {
		}

	}
	
}
