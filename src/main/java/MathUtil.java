/*
 * Shared fixed-point helpers: a 256-step-per-turn sine table scaled by 1024, a 48-bit linear
 * congruential random source, distance, sorting, angle, colour blending, and two drawing helpers.
 * initSineTable must run before sin or cos.
 */
import javax.microedition.lcdui.Graphics;

public class MathUtil {

	public static long seed;
	public static short[] sineTable = null;

	public static Sprite labelFont;

	public static Sprite scoreLabel;

	
	/**
	 * Reseeds the random source from the clock on every call, but builds the table only once.
	 */
	public static void initSineTable() {
		int i = 0;
		int sinVal = 0;
		int cosVal = 1024;
		int a = 25;

		setSeed(System.currentTimeMillis());

		if (sineTable == null) {
			sineTable = new short[256];

			for (i = 0; i < 256; i++) {
				sineTable[i] = (short)sinVal;

				// Rotates the (cos, sin) pair by 25/1024 radians per step, close to one 256th of a
				// turn.
				cosVal -= (sinVal * a)>>10;
				sinVal += (cosVal * a)>>10;
			}
		}		
	}

	public static final int sin(int angle) {
		return sineTable[(angle & 255)];
	}

	public static final int cos(int angle) {
		// Cosine is sine a quarter turn (64 steps) ahead.
		return sineTable[((angle + 64) & 255)];
	}

	public static final void setSeed(long s) {
		seed = (s ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	public static final int nextRandom() {
		seed = ((seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1));
		// Returns bits 16-39 of the state, so results are 0 to 16777215 and % never gives a
		// negative value.
		return ((int) (seed >>> 16))& 0xFFFFFF;
	}
	
	// true with a chance of about ch percent
	public static final boolean chance(int ch)
	{
		if (nextRandom() % 100 <= ch)
			return true;
		return false;
	}

	public static final int approxDistance(int x1, int x2, int y1, int y2) {
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);
		int min = Math.min(dx, dy);
		// 53/128 of the shorter side is added to the longer one; e.g. dx 30 and dy 40 give 40 +
		// 1590 >> 7 = 52, against an exact 50.
		return Math.max(dx, dy) + ((((min << 5) + (min << 4) + (min << 2) + min) >> 7));
	}

	public static final void sortAscending(int[] elements) {
		for (int i = 0; i < (elements.length - 1); i++) {
			for (int j = (elements.length - 1); j > i; j--) {
				if (elements[j - 1] > elements[j]) {
					int k = elements[j - 1];
					elements[j - 1] = elements[j];
					elements[j] = k;
				}
			}
		}
	}

	// approximate atan2 as a 16-bit angle (0x10000 per full turn)
	public static int atan2 (int y, int x){
		long a; // Math.atan2(y,x)
		if (x == 0 && y == 0) return 0;
		if (x >= 0)
	    	a = 0x20000000 - (0x20000000 * ((((long)x - (long)Math.abs (y)) << 32) / (((long)x + (long)Math.abs (y)))) >> 32);
		else
	    	a =  0x60000000 - (0x20000000 * ((((long)x + (long)Math.abs (y)) << 32) / (((long)Math.abs (y) - (long)x))) >> 32);
		a = y < 0 ? -a : a;
		// Converts the 32-bit turn to 16 bits; adding 0x10000 before masking wraps negative
		// angles. E.g. x 0 and y 1 give 0x4000, a quarter turn.
		a = (a >> 16) + 0x10000;
		//wrap to 0-0xFFFF
		a= a & 0xFFFF;
	return (int)a;
	}

	/**
	 * Blends the RGB channels of c1 towards c2.
	 * @param c1 - source color
	 * @param c2 - destination color
	 * @param blendAmount - 0-255, weight of the destination color
	 */
	public static final int blendColors(final int c1, final int c2,  final int blendAmount)
	{
	    // Green is blended alone, while red and blue are blended together in one multiply, since
	    // each 8-bit channel times at most 255 stays inside its own 16-bit lane.
	    return ((((c2 >> 8) & 0xFF) * blendAmount + ((c1 >> 8) & 0xFF) * (255 - blendAmount)) & 0xFF00)
	    		+ ((((c2 & 0xFF00FF) * blendAmount + (c1 & 0xFF00FF) * (255 - blendAmount)) >> 8) & 0xFF00FF);
	}
	
	public static final void drawCounter(Graphics g, int x, int y, int progress) {
		int amplitude = 5;
		int offX = x;
		// Bobs the label up and down by at most 5 pixels over one full sine turn as progress goes
		// from 0 to 1000.
		int offY = y + ((amplitude * sin(256*progress/1000))>>10);
		
		int w = 0;
		
		Sprite label = scoreLabel;
		int labelY = offY - label.getHeight();
		label.draw(g, offX, offY);
		
		w = GameEngine.menuHandler.stringWidth(GameController.appName);
		offX = Math.max(0, offX - (w >> 1));
		//adjust label to fit
		if (offX+w>=GameEngine.screenWidth)
			offX = GameEngine.screenWidth-w;
		
		GameEngine.menuHandler.drawString(g, GameController.appName, offX, labelY, Graphics.BOTTOM | Graphics.LEFT);
	}

	public static void drawGradient(Graphics g, int x, int y, int w, int h, int startColor, int endColor, int segmentWidth) {
		if (startColor != endColor) {
			if (w <= 1)
				return;
			final int B0000FF = 0x0000FF;
			final int B00FF00 = 0x00FF00;
			final int B00FF0000 = 0xFF0000;
			int rStart = (startColor & B00FF0000) >> 16;
			int gStart = (startColor & B00FF00) >> 8;
			int bStart = startColor & B0000FF;
			int rEnd = (endColor & B00FF0000) >> 16;
			int gEnd = (endColor & B00FF00) >> 8;
			int bEnd = endColor & B0000FF;
			int rDelta = rEnd - rStart;
			int gDelta = gEnd - gStart;
			int bDelta = bEnd - bStart;
			for (int i = 0; i < w; i += segmentWidth) {
				if (i + segmentWidth > w)
					segmentWidth = w - i;
				// Each strip takes the colour for its left edge, interpolated over w - 1, and the
				// last strip is trimmed to fit; e.g. w 101 and i 50 give the halfway colour.
				g.setColor(rStart + (i * rDelta) / (w - 1), gStart + (i * gDelta) / (w - 1), bStart + (i * bDelta)
						/ (w - 1));
				g.fillRect(x + i, y, segmentWidth, h);
			}
		} else {
			g.setColor(startColor);
			g.fillRect(x, y, w, h);
		}
	}
}
