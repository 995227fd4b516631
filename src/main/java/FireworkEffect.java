/*
 * Animates four firework bursts of twelve sparks each in a 512-by-512 virtual space, with
 * positions held as 8-bit fixed point. init arms the effect with a lifetime and staggered launch
 * delays. Each advance counts the bursts down, relaunches finished ones while the lifetime lasts,
 * and moves sparks under gravity. draw scales the sparks to the screen and picks a frame from each
 * burst's remaining life. The mode picks between fixed spawn regions with a screen flash, and a
 * caller-set region drawn relative to the camera.
 */
import javax.microedition.lcdui.Graphics;

public class FireworkEffect extends EffectManager
{
	/**
	 * Zero selects the fixed spawn regions, the primary sprite and the flash; any other value uses
	 * the setOrigin2 region, the secondary sprite and the camera offset.
	 */
	private int mode2;
	private int originX2;
	private int originY2;
	/**
	 * advance uses rangeX and rangeY as divisors, so a nonzero mode needs setOrigin2 called with
	 * nonzero ranges first.
	 */
	private int rangeX;
	private int rangeY;
	
	// per burst: [0] remaining time, [1] active flag, [2] total lifetime
	int[][] particles = new int[4][3];
	private boolean active;
	private int timer;
	private Sprite primarySprite;
	private Sprite secondarySprite;
	
	public FireworkEffect()
	{
		super(1, 48, 0);
		primarySprite = AnimationLoader.getAnimation(589962);
		secondarySprite = AnimationLoader.getAnimation(524291);
	}
	
	public void init(int duration, int mode)
	{
		mode2 = mode;
		timer = duration;
		for (int i = 0; i < 4; i++)
		{
			particles[i][1] = 0;
			// Staggers the first launches: each burst waits 0 to 299 ms beyond 300 before advance
			// launches it.
			particles[i][0] = 300 + Math.abs(MathUtil.nextRandom() % 300);
		}
	}
	
	public void clear()
	{
		for (int i = 0; i < 4; i++)
		{
			particles[i][1] = 0;
		}
		active = false;
		timer = -1;
	}
	
	public void spawn(int id, int originX, int originY)
	{
		particles[id][0] = 1000 + MathUtil.nextRandom() % 1000;
		// Lifetime is kept twice: [0] counts down while [2] keeps the total that draw divides by
		// for the frame and the flash.
		particles[id][2] = particles[id][0];
		int spoke = 0;
		int magnitude = 0;
		int velX = 0;
		int velY = 0;
		int ang = 0;
		// The shift binds looser than +, so the whole 1000-plus-random sum is scaled by 256.
		int burstSpeed = 1000 + MathUtil.nextRandom() % 400 << 8;
		for (int i = id * 12; i < (id + 1) * 12; i++)
		{
			if (spoke < 6)
			{
				// first half of the burst: evenly spaced directions
				ang = 512 * spoke / 12;
				magnitude = burstSpeed + (MathUtil.nextRandom() % 100 << 8);
				velX = MathUtil.sin(ang) * magnitude;
				velY = MathUtil.cos(ang) * magnitude;
			}
			else
			{
				// second half: random direction and speed
				ang = Math.abs(MathUtil.nextRandom()) % 256;
				magnitude = (300 + Math.abs(MathUtil.nextRandom()) % 1200) << 8;
				velX = MathUtil.sin(ang) * magnitude;
				velY = MathUtil.cos(ang) * magnitude;
			}
			// Position is the origin in virtual units shifted left 8 bits; velocity is sine or
			// cosine times magnitude, shifted right 14.
			slots[i][0] = originX << 8;
			slots[i][1] = originY << 8;
			slots[i][2] = velX >> 14;
			slots[i][3] = velY >> 14;
			spoke++;
		}
		particles[id][1] = 1;
	}
	
	public int advance(int dt)
	{
		timer -= dt;
		if (timer < 0)
		{
			active = false;
			return -1;
		}
		else
		{
			// Reset here and set again below only if some burst is active, which lets draw return
			// early.
			active = false;
			int size = 512;
			int i;

			// Bursts relaunch only while time remains; at exactly zero, live sparks still move but
			// none relaunch.
			if (timer > 0)
			{
				for (i = 0; i < 4; i++)
				{
					if (particles[i][0] <= 0)
					{
						if (mode2 == 0)
						{
							int[] spawnXs = { 64, 448, 64, 64 };

							// A range of 1 fixes that axis, so regions 0 and 2 are horizontal
							// strips at y 128 and 364, and regions 1 and 3 are vertical strips at
							// x 448 and 64.
							int[] spawnXRanges = { 512, 1, 512, 1 };

							int[] spawnYs = { 128, 128, 364, 128 };

							int[] spawnYRanges = { 1, 128, 1, 128 };

							int spawnIdx = MathUtil.nextRandom() % 4;
							int spawnX = spawnXs[spawnIdx]
									+ MathUtil.nextRandom() % spawnXRanges[spawnIdx];
							int spawnY = spawnYs[spawnIdx] + MathUtil.nextRandom()
									% spawnYRanges[spawnIdx];
							spawn(i, spawnX, spawnY);
						}
						else
						{
							// Converts a screen-pixel origin plus a random offset into virtual
							// units; for example, x 120 on a 240-wide screen gives 120*512/240 =
							// 256.
							spawn(i, (originX2 + MathUtil.nextRandom() % rangeX)
									* size / GameCanvas.getScreenWidth(),
									(originY2 + MathUtil.nextRandom() % rangeY)
											* size / GameCanvas.getScreenHeight());
						}
					}
				}
			}
			for (i = 0; i < 4; i++)
			{
				// The countdown runs for every burst, active or not, so an expired burst
				// relaunches on the next advance while time remains.
				particles[i][0] -= dt;
				if (particles[i][1] != 0)
				{
					active = true;
					for (int j = i * 12; j < (i + 1) * 12; j++)
					{
						int gravity = 40;
						slots[j][0] += slots[j][2] * dt / 1000;
						// Gravity adds 40 to y on every step and also raises y velocity by 40 per
						// ms, so sparks curve downward faster over time.
						slots[j][1] += slots[j][3] * dt / 1000 + gravity;

						slots[j][3] += gravity * dt;
					}
				}
			}
			return -1;
		}
	}
	
	public void draw(Graphics g)
	{
		if (!active)
		{
			return;
		}
		int screenWidth = GameCanvas.getScreenWidth();
		int screenHeight = GameCanvas.getScreenHeight();
		for (int i = 0; i < slots.length; i++)
		{
			int particleIdx = i / 12;
			if (particles[particleIdx][1] == 0)
			{
				// Skips the rest of this burst's twelve slots; with the loop's own increment, the
				// index lands on the next burst.
				i += 12 - 1;
			}
			else
			{
				// Drops the 8 fraction bits, then maps 0 to 511 virtual units onto the screen,
				// with the shift dividing by 512.
				int spriteX = screenWidth * (slots[i][0] >> 8) >> 9;
				int spriteY = screenHeight * (slots[i][1] >> 8) >> 9;
				Sprite spr;
				
				if (mode2 == 0)
				{
					spr = primarySprite;
				}
				else
				{
					spr = secondarySprite;
					spriteX += camera.getScrollX();
					spriteY += camera.getScrollY();
				}
				
				int lastFrame = spr.getFrameCount() - 1;
				// Frames advance as life runs out: with 8 frames, a lifetime of 1500 and 750 left,
				// the frame is 7 - 7*750/1500 = 4; once life is clamped to zero, the last frame
				// shows.
				int frameIndex = lastFrame - lastFrame * Math.max(0, particles[particleIdx][0]) / particles[particleIdx][2];
				
				spr.setFrame(frameIndex);
				spr.draw(g, spriteX, spriteY);
			}
		}
		if (mode2 == 0)
		{
			ScriptRunner.fadeAlpha = 0;
			for (int i = 0; i < 4; i++)
			{
				if (particles[i][1] != 0)
				{
					int maxAlpha = 255;
					int fadeDivisor = 8;
					// Each burst adds to the flash only in the first half of its life: with
					// remaining r and lifetime L, the term 255*(2r-L)/(8L) is 31 at launch and 0
					// at r = L/2.
					ScriptRunner.fadeAlpha += Math.max(maxAlpha * (2
							* particles[i][0] - particles[i][2])
							/ (particles[i][2] * fadeDivisor), 0);
					
					ScriptRunner.fadeColor = 16777215;
				}
			}
		}
	}
	
	public void setOrigin2(int originX, int originY, int rangeX, int rangeY)
	{
		originX2 = originX;
		originY2 = originY;
		this.rangeX = rangeX;
		this.rangeY = rangeY;
	}
}
