/*
 * Base for an animated game object that picks its animations from per-type tables using its type
 * and a frame number counted from 1. It paints a body sprite with a shadow, an extra layer, a
 * pulsing overlay, a selection marker and a timed flash. Callers set the type with init, step
 * frames with nextFrame or setFrame, then call updateSprites to load the animations for that
 * frame, and update advances them over time. Frame 0 means inactive, and nothing is loaded or
 * painted then. The aura switch is static, so every actor shares it, and init turns it on for all
 * of them.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor 
{
	protected int type;
	
	/**
	 * Maps each type to its place in a sort order, read by getTypeIndex; it is indexed by type, so
	 * it needs an entry for each of the 11 types.
	 */
	private static final int[] typeOrder = {
		0, 1, 2, 6, 7, 8, 5, 4, 3,
		9, 10
	};
	
	public static final Integer NO_FRAME = new Integer(-1);
	
	/**
	 * Body animation ids, one row per type and one column per frame, read at frame - 1. Types 1, 9
	 * and 10 have five columns and the rest have one or three. A -1 entry means the frame has no
	 * body of its own.
	 */
	public static final Integer[][] frameIds = {
		{
			new Integer(589917),
			new Integer(589918),
			new Integer(589919)
		},
		
		{
			new Integer(589901),
			new Integer(589902),
			new Integer(589903),
			new Integer(589904),
			new Integer(589904)
		},
		
		{
			new Integer(589905),
			new Integer(589906),
			new Integer(589907)
		},
		
		{
			new Integer(589908),
			new Integer(589909),
			new Integer(589910)
		},
		
		{
			new Integer(589912)
		},
		
		{
			new Integer(589900)
		},
		
		{
			new Integer(589914),
			new Integer(589915),
			new Integer(589916)
		},
		
		{
			new Integer(589920),
			new Integer(589921),
			new Integer(589922)
		},
		
		{
			new Integer(589911)
		},
		
		{
			new Integer(-1),
			new Integer(589902),
			new Integer(589903),
			new Integer(589904),
			new Integer(589904)
		},
		
		{
			new Integer(-1),
			new Integer(-1),
			new Integer(-1),
			new Integer(589904),
			new Integer(589904)
		}
	};
	
	/**
	 * Overlay animation ids laid out exactly like frameIds, because updateSprites reads both with
	 * the same type and frame.
	 */
	public static final Integer[][] hitFrameIds = {
		{
			new Integer(589945),
			new Integer(589946),
			new Integer(589947)
		},
		
		{
			new Integer(589926),
			new Integer(589928),
			new Integer(589930),
			new Integer(589932),
			new Integer(589932)
		},
		
		{
			new Integer(589934),
			new Integer(589935),
			new Integer(589936)
		},
		
		{
			new Integer(589937),
			new Integer(589938),
			new Integer(589939)
		},
		
		{
			new Integer(589941)
		},
		
		{
			new Integer(589925)
		},
		
		{
			new Integer(589942),
			new Integer(589943),
			new Integer(589944)
		},
		
		{
			new Integer(589948),
			new Integer(589949),
			new Integer(589950)
		},
		
		{
			new Integer(589940)
		},
		
		{
			new Integer(-1),
			new Integer(589927),
			new Integer(589929),
			new Integer(589931),
			new Integer(589931)
		},
		
		{
			new Integer(-1),
			new Integer(-1),
			new Integer(-1),
			new Integer(589933),
			new Integer(589933)
		}
	};
	
	/**
	 * Extra-layer ids for each type except type 1, which reads sparkIds by frame instead.
	 */
	public static final Integer[] auraIds = {
		new Integer(589958),
		new Integer(-1),
		new Integer(589953),
		new Integer(589954),
		new Integer(589956),
		new Integer(589951),
		new Integer(589957),
		new Integer(589959),
		new Integer(589955),
		new Integer(-1),
		new Integer(-1)
	};
	
	public static final Integer[] glowIds = {
		new Integer(589964),
		new Integer(589969),
		new Integer(589973),
		new Integer(589966),
		new Integer(-1),
		new Integer(589963),
		new Integer(589967),
		new Integer(589965),
		new Integer(589968),
		new Integer(-1),
		new Integer(-1)
	};
	
	/**
	 * Per-frame shadow ids used only by type 1 in place of glowIds, with five entries to match its
	 * five frames.
	 */
	public static final Integer[] ringIds = {
		new Integer(589969),
		new Integer(589970),
		new Integer(589971),
		new Integer(589972),
		new Integer(589972)
	};
	
	public static final Integer[] sparkIds = {
		new Integer(589952),
		new Integer(589974),
		new Integer(589975),
		new Integer(589976),
		new Integer(589976)
	};
	
	public static final int[] frameCounts = {
		0, 0, 0, 2, 3, 1, 2, 2, 0, 0, 0
	};
	
	protected int frame;
	
	private static boolean showAura;
	
	protected int state;
	
	protected Sprite sprite;
	protected PulseOverlay overlay;
	
	public Sprite extra;
	protected Sprite shadow;
	
	protected boolean selected;
	protected int pad;
	/**
	 * Milliseconds since the last setState, increased by update.
	 */
	protected int elapsed;
	/**
	 * Body opacity: 255 and 0 take the plain paint path, and values in between draw the body with
	 * drawAlpha.
	 */
	protected int alpha;
	
	/**
	 * Flash progress in ms: 0 means off, flash sets it to 1, and update counts it up to the flash
	 * animation's duration.
	 */
	public int flashTime;
	
	/**
	 * Frame goes back to 0, so the actor stays inactive until a frame is set; sprites loaded
	 * earlier are not cleared here.
	 */
	public void init(int type) {
		setAuraVisible(true);
		this.type = type;
		frame = 0;
		pad = 0;
		alpha = 255;
		flashTime = 0;
	}
	
	public void updateSprites() {
		if (isActive()) {
			// Frames whose id is -1, which are the early frames of types 9 and 10, leave the
			// previously loaded sprites in place.
			if (frameIds[type][frame - 1].intValue() == -1) {
				return;
			}
			
			sprite = AnimationLoader.getAnimationById(frameIds[type][frame - 1]);
			
			if (overlay != null) {
				overlay.stop();
			}
			
			overlay = new PulseOverlay(AnimationLoader.getAnimationById(hitFrameIds[type][frame - 1]));
			
			// Type 1 changes its extra and shadow layers with each frame, while the other types
			// use one pair per type.
			if (type == 1) {
				extra = AnimationLoader.getAnimationById(sparkIds[frame - 1]);
				shadow = AnimationLoader.getAnimationById(ringIds[frame - 1]);
			} else {
				extra = AnimationLoader.getAnimationById(auraIds[type]);
				shadow = AnimationLoader.getAnimationById(glowIds[type]);
			}
		}
	}
	
	public void paint(Graphics g, int x, int y, boolean selectable) {
		if (isActive() && sprite != null) {
			// Types 9 and 10 draw no body, only the overlay glow, marker and flash below.
			if (type != 9 && type != 10) {
				// Partial opacity, such as alpha 128, draws the shadow, the extra layer and then
				// the body through drawAlpha; other values go through the overridable paintSprite
				// hook instead.
				if (alpha != 0 && alpha != 255) {
					if (shadow != null && alpha != 0) {
						shadow.draw(g, x, y);
					}
					
					if (alpha != 0 && extra != null) {
						extra.draw(g, x, y);
					}
					
					sprite.drawAlpha(g, x, y, alpha);
				} else {
					if (shadow != null && alpha != 0) {
						shadow.draw(g, x, y);
					}
					
					// Type 4's glow is painted beneath the body, while every other type gets its
					// glow after the body, on top of it.
					if (type == 4 && showAura) {
						overlay.drawGlow(g, x, y);
					}
					
					paintSprite(g, x, y);
				}
			}
			
			if (type != 4 && showAura) {
				overlay.drawGlow(g, x, y);
			}
			
			// The marker sits at the overlay's horizontal centre and top edge, at x - offsetX +
			// width / 2, y - offsetY.
			if (selectable && isSelected() && (alpha == 255 || alpha == 0)) {
				GameScreen.selector.draw(g, x - overlay.getOffsetX() + (overlay.getWidth() >> 1), y - overlay.getOffsetY());
			}
			
			if (flashTime > 0) {
				// The flash is centred on the overlay, half the body height lower, and flashTime
				// serves as its animation time.
				AnimationLoader.getAnimation(524289).paintAdvanced(g, x - overlay.getOffsetX() + (overlay.getWidth() >> 1), y - overlay.getOffsetY() + (sprite.getHeight() / 2), flashTime);
			}
		}
	}
	
	protected void paintSprite(Graphics g, int x, int y) {
		sprite.draw(g, x, y);
	}
	
	/**
	 * Returns pad, which init sets to 0 and nothing in this class changes.
	 */
	public int update(int delta) {
		elapsed += delta;
		
		if (sprite != null) {
			sprite.advance(delta);
			
			// While the aura is hidden the overlay animation is frozen, not reset.
			if (showAura) {
				overlay.advance(delta);
			}
		}
		
		if (flashTime > 0) {
			int time = AnimationLoader.getAnimation(524289).getDuration();
			flashTime += delta;
			
			// The flash switches off once it has run its full length; for example, with a duration
			// of 400, flashTime 390 plus delta 20 gives 410 and resets to 0.
			if (flashTime >= time) {
				flashTime = 0;
			}
		}
		
		return pad;
	}
	
	public void play() {
		sprite.play();
	}
	
	public void stop() {
		sprite.stop();
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int state) {
		elapsed = 0;
		this.state = state;
	}
	
	public boolean isActive() {
		return frame != 0;
	}
	
	public void nextFrame() {
		frame++;
	}
	
	public int getFrame() {
		return frame;
	}
	
	/**
	 * Type 1's five frames collapse into three stages: frames 1 and 2 give 1, 3 and 4 give 2, and
	 * 5 or more give 3. Other types return frame unchanged.
	 */
	public int getDisplayFrame() {
		if (type == 1) {
			if (frame < 3) {
				return 1;
			} else if (frame < 5) {
				return 2;
			} else {
				return 3;
			}
		} else {
			return frame;
		}
	}
	
	public boolean isAtKeyFrame() {
		// For type 1, frames 0, 1, 2 and 4 count as key frames; for other types only frame 1 does.
		if (type == 1) {
			if (frame < 3 || frame == 4) {
				return true;
			}
		} else if (frame == 1) {
			return true;
		}
		
		return false;
	}
	
	public void setFrame(int frame) {
		this.frame = frame;
	}
	
	public abstract void resetState();
	
	public void onLoaded(boolean instant) {
		
	}
	
	public Integer getFrameId() {
		int type = this.type;
		
		// Types 9 and 10 report type 1's id for the same frame, since their own rows start with -1
		// entries.
		if (type == 9 || type == 10) {
			type = 1;
		}
		
		return isActive() ? frameIds[type][frame - 1] : NO_FRAME;
	}
	
	/**
	 * Fixed values for the two special types: 3 for type 9, 6 for type 10, and 0 for all others.
	 */
	public int getExtraOffset() {
		if (type == 9) {
			return 3;
		}
		
		if (type == 10) {
			return 6;
		}
		
		return 0;
	}
	
	public abstract void setFillings(int fillings);
	
	public int getTypeIndex() {
		return typeOrder[type];
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * The flag is stored even without an overlay; the overlay is told only if it has already been
	 * built by updateSprites.
	 */
	public void setSelected(boolean flip, int side) {
		selected = flip;
		
		if (overlay != null) {
			overlay.activate(flip, side);
		}
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void onTick(int spriteFrame) {
		
	}
	
	public Sprite getOverlay() {
		return overlay;
	}
	
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
	
	public static void setAuraVisible(boolean enabled) {
		showAura = enabled;
	}
	
	/**
	 * Starting at 1 rather than 0 is what makes update and paint treat the flash as running.
	 */
	public void flash() {
		flashTime = 1;
	}
}
