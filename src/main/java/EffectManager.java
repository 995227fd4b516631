/*
 * Runs a fixed pool of short timed effects, where each slot holds x, y, remaining life, a
 * type-specific payload and an effect type. The spawn methods fill the first free slot, advance
 * counts lives down and queues the type of each slot that runs out, and draw places each live
 * effect according to its progress through its lifetime. Mode 0 loads the full sprite set and
 * takes its spawn area from an animation frame. Mode 2 loads only the bubble, spark and smoke
 * sprites, and other modes keep slots but neither spawn nor draw. The static camera supplies
 * scroll offsets and must be set before drawing any type other than 3 to 8.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class EffectManager 
{
	/**
	 * Full lifetime in ms for each effect type from 0 to 15, indexed by slot[4]; a type outside
	 * that range fails on lookup.
	 */
	private static final int[] lifetimes = {
		3000,
		2000,
		700,
		4000, 4000,
		1000, 500,
		5000, 3000, 2000, 1500, 800, 800, 800,
		10000,
		1500
	};
	
	/**
	 * The lifetime of type 2, which is 700 ms.
	 */
	public static final int defaultLife = lifetimes[2];
	protected static GameScreen camera;
	
	private static final int[] effectIds = {
		589977,
		589978,
		589979,
		589980
	};
	
	private Sprite[] burstSprites;
	private Sprite flashSprite;
	private Sprite bubbleSprite;
	private Sprite sparkSprite;
	private Sprite smokeSprite;
	
	private Sprite finishSprite;
	private Sprite ringSprite;
	private Sprite[] shotSprites;
	private static final int[] shotIds = {
		589896,
		589897,
		589898,
		589899
	};
	
	/**
	 * Types of expired slots waiting to be handed out by advance, oldest first.
	 */
	private Vector pending;
	
	/**
	 * Per slot: [0] x, [1] y, [2] remaining ms (above 0 means live), [3] payload, [4] type.
	 */
	int[][] slots;
	int mode;
	int originX;
	int originY;
	int areaWidth;
	int riseDist;
	private int offsetY;
	
	public EffectManager(int mode, int count, int offsetY) {
		this.offsetY = offsetY;
		pending = new Vector();
		slots = new int[count][5];
		this.mode = mode;
		
		if (mode == 0) {
			burstSprites = new Sprite[effectIds.length];
			
			for (int i = 0; i < effectIds.length; i++) {
				burstSprites[i] = AnimationLoader.getAnimation(effectIds[i]);
				burstSprites[i].play();
			}
			
			AnimationLoader.getAnimation(589834).setAnimation(0, 1, true);
			
			flashSprite = AnimationLoader.getAnimation(589831);
			flashSprite.setAnimation(0, -1, true);
			
			shotSprites = new Sprite[shotIds.length];
			
			for (int i = 0; i < shotIds.length; i++) {
				shotSprites[i] = AnimationLoader.getAnimation(shotIds[i]);
				shotSprites[i].play();
			}
			
			// The spawn area comes from frame 0 of animation 524370, moved down by offsetY.
			Bounds bounds = AnimationLoader.getAnimation(524370).getFrameBounds(0);
			setOrigin(bounds.getX(), bounds.getY() + offsetY, bounds.getWidth(), bounds.getHeight());
			
			finishSprite = AnimationLoader.getAnimation(589834);
			finishSprite.setAnimation(0, 1, false);
			ringSprite = AnimationLoader.getAnimation(524291);
		}
		
		bubbleSprite = AnimationLoader.getAnimation(655362);
		sparkSprite = AnimationLoader.getAnimation(655361);
		smokeSprite = AnimationLoader.getAnimation(655360);
	}
	
	static void setCamera(GameScreen camera) {
		EffectManager.camera = camera;
	}
	
	/**
	 * Types 3 to 8 spawn with x between x and x + width, and riseDistance sets how far they travel
	 * along y over their life.
	 */
	public void setOrigin(int x, int y, int width, int riseDistance) {
		originX = x;
		originY = y;
		areaWidth = width;
		riseDist = riseDistance;
	}
	
	public void draw(Graphics g) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][2] > 0) {
				switch (mode) {
					case 0:
					case 2:
					{
						int time = lifetimes[slots[i][4]];
						
						switch (slots[i][4]) {
							case 0:
							{
								// Here alpha is progress, 0 at spawn and 255 at expiry, and the
								// burst rises a third of the screen. It fades over the last third:
								// at progress 212 the opacity is 255 - 255 * 42 / 85 = 129.
								int alpha = (255 * (time - slots[i][2])) / time;
								int y = slots[i][1] - ((GameEngine.screenHeight / 3) * alpha) / 255;
								int x = slots[i][0];
								
								if (alpha >= 170) {
									// The payload picks the burst sprite as payload - 2, so valid
									// payloads are 2 to 5.
									burstSprites[slots[i][3] - 2].drawAlpha(g,  x + camera.getScrollX(), y + camera.getScrollY(), 255 - (255 * (alpha - 170)) / 85);
								} else {
									burstSprites[slots[i][3] - 2].draw(g, x + camera.getScrollX(), y + camera.getScrollY());
								}
							}
							break;
							
							case 1:
							{
								int dist = 10;
								// The label starts 10 px below y and slides up to y as its life
								// runs out.
								int y = slots[i][1] + dist - (dist * (time - slots[i][2])) / time;
								GameScreen.drawLabel(g, camera.mode, slots[i][3], slots[i][0] + camera.getScrollX(), y + camera.getScrollY(), 0);
							}
							break;
							
							case 2:
							{
								// A lifeOverride above the type's lifetime delays the flash; for
								// example, a lifetime of 700 and an override of 1000 keep it
								// hidden for the first 300 ms.
								if (slots[i][2] > time) {
									break;
								}
								
								// The payload packs the end point as endY * screen width + endX; a
								// width of 240 and a payload of 12030 give the end point (30, 50).
								int endX = slots[i][3] % GameCanvas.getScreenWidth();
								int endY = slots[i][3] / GameCanvas.getScreenWidth();
								int x = slots[i][0] - ((time - slots[i][2]) * (slots[i][0] - endX)) / time;
								int y = slots[i][1] - ((time - slots[i][2]) * (slots[i][1] - endY)) / time;
								// The moving point is drawn offsetY higher than its computed
								// position.
								y -= offsetY;
								
								flashSprite.draw(g, x + camera.getScrollX(), y + camera.getScrollY());
							}
							break;
							
							case 3:
							case 4:
							{
								// unpack the values packed together in spawnFull
								int alpha = (255 * (time - slots[i][2])) / time;
								int variant = slots[i][3] & 0xFF;
								int xOff = (slots[i][3] >> 8) & 0xFF;
								int phase = (slots[i][3] >> 16) & 0xFF;
								int dir = (slots[i][3] >> 24) & 0xFF;
								// The drift distance is a quarter of the area plus the random x
								// offset. Type 3 drifts toward smaller x and type 4 toward larger
								// x, while dir and phase add a sine sway shifted down by 10 bits.
								int widthOff = (areaWidth >> 2) + xOff;
								
								int sign = (slots[i][4] == 3) ? -1 : 1;
								// The position moves by riseDist along y over the lifetime.
								int y = slots[i][1] + (riseDist * alpha) / 255;
								int x = slots[i][0];
								x += (sign * ((widthOff * alpha) / 255));
								x += (dir * MathUtil.sin(phase * alpha)) >> 10;
								
								bubbleSprite.setFrame(variant);
								
								if (camera == null) {
									bubbleSprite.draw(g, x, y);
								} else {
									bubbleSprite.draw(g, x + camera.getScrollX(), y + camera.getScrollY());
								}
							}
							break;
							
							case 5:
							case 6:
							{
								int alpha = (255 * (time - slots[i][2])) / time;
								int y = slots[i][1] + (riseDist * alpha) / 255;
								
								// Type 6 also drifts riseDist / 4 toward smaller x.
								int xOff = (slots[i][4] == 6) ? (riseDist >> 2) : 0;
								int x = slots[i][0] - (xOff * alpha) / 255;
								
								if (camera == null) {
									sparkSprite.draw(g, x, y);
								} else {
									sparkSprite.draw(g, x + camera.getScrollX(), y + camera.getScrollY());
								}
							}
							break;
							
							case 7:
							case 8:
							{
								int alpha = (255 * (time - slots[i][2])) / time;
								int y = slots[i][1] + ((riseDist + 50) * alpha) / 255;
								
								// Type 8 sways half as wide as type 7, and the smoke travels
								// riseDist + 50 along y.
								int radius = (slots[i][4] == 8) ? (riseDist >> 4) : (riseDist >> 3);
								int x = slots[i][0] + ((radius * MathUtil.sin(alpha)) >> 10);
								
								smokeSprite.setFrame(slots[i][3]);
								
								if (camera == null) {
									smokeSprite.draw(g, x, y);
								} else {
									smokeSprite.draw(g, x + camera.getScrollX(), y + camera.getScrollY());
								}
							}
							break;
							
							case 9:
							{
								int dist = 20;
								int y = slots[i][1] - (dist >> 1) - ((dist * (time - slots[i][2])) / time);
								
								// Anchor 17 is Graphics.TOP | HCENTER; the number starts 10 px
								// above y and rises 20 more.
								GameEngine.menuHandler.drawString(g, Integer.toString(slots[i][3]), slots[i][0] + camera.getScrollX(), y + camera.getScrollY(), 17);
							}
							break;
							
							case 10:
							{
								int alpha = (255 * (time - slots[i][2])) / time;							
								int hdist = GameEngine.screenWidth / 25;						
								int vdist = GameEngine.screenHeight / 10;
								
								int y = slots[i][1] - (vdist * alpha) / 255;
								int x = slots[i][0] + ((hdist * MathUtil.sin(1000 * alpha / 255)) >> 10);
								
								// Shot types 10 to 13 use shotSprites[type - 10]. These sprites
								// are shared between slots, so each draw rewinds the sprite and
								// advances it by that slot's own age before painting.
								int frame = slots[i][4] - 10;
								shotSprites[frame].setAnimation(0, 1, false);
								shotSprites[frame].advance(time - slots[i][2]);
								
								if (alpha >= 170) {
									shotSprites[frame].drawAlpha(g, x + camera.getScrollX(), y + camera.getScrollY(), 255 - (255 * (alpha - 170)) / 85);
								} else {
									shotSprites[frame].draw(g, x + camera.getScrollX(), y + camera.getScrollY());
								}
							}
							break;
							
							case 11:
							case 12:
							case 13:
							{
								int alpha = (255 * (time - slots[i][2])) / time;
								
								int dist = ((GameEngine.screenHeight / 8) * (time - slots[i][2])) / time;
								// The effect moves outward along angle 144 + payload, reaching
								// screen height / 8 at expiry.
								int x = slots[i][0] + ((dist * MathUtil.cos(144 + slots[i][3])) >> 10);
								int y = slots[i][1] + ((dist * MathUtil.sin(144 + slots[i][3])) >> 10);
								
								int frame = slots[i][4] - 10;
								shotSprites[frame].setAnimation(0, 1, false);
								shotSprites[frame].advance(time - slots[i][2]);
								
								if (alpha >= 170) {
									shotSprites[frame].drawAlpha(g, x + camera.getScrollX(), y + camera.getScrollY(), 255 - (255 * (alpha - 170)) / 85);
								} else {
									shotSprites[frame].draw(g, x + camera.getScrollX(), y + camera.getScrollY());
								}
							}
							break;
							
							case 14:
							{
								finishSprite.paintAdvanced(g, slots[i][0] + camera.getScrollX(), slots[i][1] + camera.getScrollY(), time - slots[i][2]);
								
								// The slot ends once the animation finishes, which can be before
								// its lifetime is up. Because the count is zeroed here and not in
								// advance, this slot's type is never queued.
								if (time - slots[i][2] >= finishSprite.getDuration()) {
									slots[i][2] = 0;
								}
							}
							break;
							
							case 15:
							{
								// Drawing stops after one run of the ring animation, while the
								// slot stays live until its lifetime ends.
								if (time - slots[i][2] >= ringSprite.getDuration()) {
									break;
								}
								
								int alpha = (255 * (time - slots[i][2])) / time;
								int xOff = GameEngine.screenWidth / 6;
								int yOff = GameEngine.screenHeight / 6;
								
								int x = slots[i][0] + camera.getScrollX();
								
								// Payload 0 to 7 picks a direction: 0 moves +y, 1 +x, 2 -y, 3 -x,
								// 4 -x -y, 5 -x +y, 6 +x -y and 7 +x +y, each covering up to a
								// sixth of the screen.
								if (slots[i][3] == 3 || slots[i][3] == 4 || slots[i][3] == 5) {
									x -= ((xOff * alpha) / 255);
								} else if (slots[i][3] == 1 || slots[i][3] == 6 || slots[i][3] == 7) {
									x += ((xOff * alpha) / 255);
								}
								
								int y = slots[i][1] + camera.getScrollY();
								
								if (slots[i][3] == 2 || slots[i][3] == 4 || slots[i][3] == 6) {
									y -= ((yOff * alpha) / 255);
								} else if (slots[i][3] == 0 || slots[i][3] == 5 || slots[i][3] == 7) {
									y += ((yOff * alpha) / 255);
								}
								
								ringSprite.paintAdvanced(g, x, y, time - slots[i][2]);
							}
							break;
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Returns at most one expired type per call, oldest first, or -1 if none is queued; three
	 * slots expiring in one step are reported over three calls.
	 */
	public int advance(int delta) {
		if (mode == 0) {
			flashSprite.advance(delta);
			
			for (int i = 0; i < shotIds.length; i++) {
				shotSprites[i].advance(delta);
			}
		}
		
		for (int i = 0; i < slots.length; i++) {
			// Only a slot that is live before this step can queue its type, so a slot zeroed
			// elsewhere is skipped.
			if (slots[i][2] > 0) {
				slots[i][2] -= delta;
				
				if (slots[i][2] <= 0) {
					pending.addElement(new Integer(slots[i][4]));
				}
			}
		}
		
		int result = -1;
		
		if (!pending.isEmpty()) {
			result = ((Integer) pending.elementAt(0)).intValue();
			pending.removeElementAt(0);
		}
		
		return result;
	}
	
	/**
	 * Queued but unreported types are not checked, so this can return true while advance still has
	 * results to hand out.
	 */
	public boolean isIdle() {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][2] > 0) {
				return false;
			}
		}
		
		return true;
	}
	
	public void spawnDefault(int type) {
		// Integer.MIN_VALUE marks an unset argument; types outside 3 to 8 store these values as
		// their position and payload.
		spawnFull(type, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}
	
	public void spawnAt(int type, int x, int y, int variant) {
		spawnFull(type, x, y, variant, Integer.MIN_VALUE);
	}
	
	public void spawnFull(int type, int x, int y, int variant, int lifeOverride) {
		// The first free slot is used, and when every slot is live the effect is dropped without
		// notice.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][2] <= 0) {
				switch (mode) {
					case 0:
					case 2:
					{
						slots[i][4] = type;
						
						// An override changes only the countdown, while draw still measures
						// progress against the value in lifetimes.
						if (lifeOverride == Integer.MIN_VALUE) {
							slots[i][2] = lifetimes[slots[i][4]];
						} else {
							slots[i][2] = lifeOverride;
						}
						
						switch (slots[i][4]) {
							case 3:
							case 4:
							{
								int dir = (slots[i][4] == 3) ? 1 : -1;
								// Type 3 starts a quarter of the area toward larger x and drifts
								// back toward smaller x; type 4 does the reverse.
								slots[i][0] = originX + MathUtil.nextRandom() % areaWidth + (dir * (areaWidth >> 2));
								slots[i][1] = originY + MathUtil.nextRandom() % 20;
								// variant, x offset, phase and sway packed into one int
								slots[i][3] = (MathUtil.nextRandom() % 2) | ((MathUtil.nextRandom() % areaWidth) << 8) | ((MathUtil.nextRandom() % 8) << 16) | ((MathUtil.nextRandom() % 3) << 24);
							}
							break;
							
							case 5:
							case 6:
							{
								int r = MathUtil.nextRandom();
								slots[i][0] = originX + r % areaWidth;
								slots[i][1] = originY - (MathUtil.nextRandom() % 20);
							}
							break;
							
							case 7:
							case 8:
							{
								int r = MathUtil.nextRandom();
								slots[i][0] = originX + r % areaWidth;
								slots[i][1] = originY - (MathUtil.nextRandom() % 50);
								slots[i][3] = MathUtil.nextRandom() % 3;
							}
							break;
							
							default:
							{
								slots[i][0] = x;
								slots[i][1] = y;
								slots[i][3] = variant;
							}
							break;
						}
					}
					break;
				}
				
				return;
			}
		}
	}
	
	/**
	 * Stops every effect without queuing its type and drops any types still waiting in the queue.
	 */
	public void clear() {
		for (int i = 0; i < slots.length; i++) {
			slots[i][2] = 0;
		}
		
		pending.removeAllElements();
	}
}
