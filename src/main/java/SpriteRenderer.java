/*
 * Software renderer for sprites and shapes, built on a MIDP Graphics. A thirteen-slot state array
 * holds tint, flags, rotation, zoom, cache markers, offset, blend mode, blur radii and colour, and
 * it configures every draw call; pushState and popState save and restore that array together with
 * the Graphics and the render target. When every setting is at its default, drawImage draws
 * through Graphics directly. Otherwise it keeps the sprite's pixels in a buffer grid owned by the
 * image and runs them through flip, tint, rotate-or-zoom and blur stages, then blitPixels clips
 * the result and either draws it or blends it into the target image. Each stage reads the width
 * and height fields, which drawImage sets first, and the image keeps the state from its last draw
 * so that unchanged settings reuse the cached buffers. Lines, rectangles and polygons use the same
 * offset, zoom and rotation, and they go through blitPixels when they need blending or smoothed
 * edges.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteRenderer implements Widget
{
	/**
	 * Static scratch arrays shared by every instance. Slot 0 holds the fillRect corners and fills,
	 * the fillPolygon coverage buffer and the flipBuffer copy. Slot 2 holds the blend backdrop in
	 * blitPixels, and slot 3 holds the drawLine buffer, which drawLine leaves zeroed after each
	 * use.
	 */
	private static int[][] scratchBuffers = new int[4][];
	/**
	 * Size of the sprite being processed. drawImage sets it before any pixel stage runs and swaps
	 * it for quarter-turn flags; prepareSprite, tintSprite, computeBounds and renderRotated all
	 * read it.
	 */
	private int width;
	private int height;
	// 0 tint, 1 flags, 2 rotation, 3-4 zoom, 5-6 cache markers, 7-8 translation, 9 blend mode, 10-11 blur radii, 12 color
	private int[] state = new int[13];
	/**
	 * Parallel stacks that pushState fills and popState empties; bufferPool recycles the 13-int
	 * arrays popped off stateStack.
	 */
	private Vector stateStack;
	private Vector graphicsStack;
	private Vector targetStack;
	private Vector bufferPool;
	/**
	 * Integer box of the rotated sprite relative to its centre, written by computeBounds and read
	 * by renderRotated and drawImage.
	 */
	private int boundsWidth;
	private int boundsHeight;
	private int boundsX;
	private int boundsY;
	/**
	 * Rotated corner coordinates in fixed point, allocated lazily in renderRotated.
	 */
	private int[] xCoords;
	private int[] yCoords;
	/**
	 * Image whose pixels blitPixels reads back for additive or subtractive blending; it is null
	 * when drawing straight to a Graphics, and blended blits then draw nothing.
	 */
	private ClippedImage target;
	/**
	 * Device-stored value of the key colour, produced by toPixel through a shared 1×1 mutable
	 * image.
	 */
	private static int[] keyPixel;
	private static Graphics pixelGraphics;
	private static Image pixelImage;
	private Graphics graphics;
	/**
	 * Static scan-conversion tables for fillPolygon, sized to the largest vertex count seen so far
	 * and shared by all instances.
	 */
	private static int[] activeEdges;
	private static int[] edgeYStart;
	private static int[] edgeYEnd;
	private static int[] edgeX;
	private static int[] edgeDx;
	private static int[] edgeLastX;
	private static int[] edgeYKeys;
	private int[] polyX;
	private int[] polyY;

	public SpriteRenderer()
	{
		setDefaults();
	}

	/**
	 * Replaces buffers[index] only when it is missing or shorter than size, so a reused buffer may
	 * be longer than asked for and keeps its old contents, while a new one starts zeroed. With
	 * headroom the size gets 20% extra, e.g. 100 becomes 120, so slowly growing requests do not
	 * reallocate every time.
	 */
	private void ensureBuffer(int index, int size, boolean withHeadroom, int[][] buffers)
	{
		if (buffers[index] == null || size > buffers[index].length) {
			if (withHeadroom) size = size * 120 / 100;
			buffers[index] = new int[size];
		}
	}

	/**
	 * Reads the visible width×height pixels into grid slot 0, turns key-coloured pixels of mutable
	 * images transparent and applies the flip or quarter-turn flags in place. For flags 4 and 16
	 * the result is laid out height-wide, which is why drawImage swaps width and height
	 * afterwards.
	 */
	private void prepareSprite(ClippedImage image, int mode)
	{
		int count = width * height;
		int[][] grid = image.getGrid();

		ensureBuffer(0, count, false, grid);
		image.getRgb(grid[0], 0, width, 0, 0, width, height);

		if (image.isMutable()) {
			clearKeyColor(grid[0], width, height);
		}
		flipBuffer(grid[0], width, height, mode);
	}

	/**
	 * Any pixel exactly equal to the key becomes 0, a fully transparent black.
	 */
	private void clearKeyColor(int[] pixels, int w, int h)
	{
		int key = getKeyColor();
		int count = w * h;

		while (--count >= 0) if (pixels[count] == key) pixels[count] = 0;
	}

	private void tintSprite(int color, ClippedImage image)
	{
		// 0xFF808080 is the neutral tint
		if (color == -8355712) return;

		// With a neutral tint, slot 1 is left unchanged and selectBuffer falls back to slot 0.
		int[][] grid = image.getGrid();
		int[] src = grid[0];

		ensureBuffer(1, width * height, false, grid);

		int[] dst = grid[1];
		int alphaPart = color & ~0xFFFFFF;
		// Each channel offset is twice the tint channel's distance from 128, placed in that
		// channel's bit position. Red 0xC0 gives (0xC00000 - 0x800000) << 1 = 0x800000, adding 128
		// to red; red 0 subtracts 256, so the channel clamps to 0. A channel of 0xFF gives
		// 0xFE0000, which is snapped to 0xFF0000 so a full tint reaches the channel maximum.
		int redTint = (color & 0xFF0000) - 8388608 << 1;
		if (redTint == 16646144) redTint = 16711680;
		int greenTint = (color & 0xFF00) - 32768 << 1;
		if (greenTint == 65024) greenTint = 65280;
		int blueTint = (color & 0xFF) - 128 << 1;
		if (blueTint == 254) blueTint = 255;

		// Mutable images use their alpha only as a mask: transparent pixels stay 0 and every other
		// pixel takes the tint's alpha.
		if (image.isMutable())
		{
			// Zero offsets mean only alpha changes, so the colour arithmetic is skipped.
			if (redTint == 0 && greenTint == 0 && blueTint == 0)
			{
				int n = width * height;
				while (--n >= 0) {
					int px = src[n];
					if ((px & 0xFF000000) == 0)
						dst[n] = 0;
					else
						dst[n] = alphaPart | px & 0xFFFFFF;
				}
			}
			else
			{
				int n = width * height;
				while (--n >= 0) {
					int px = src[n];
					if ((px & 0xFF000000) == 0) { dst[n] = 0; continue; }

					int red = (px & 0xFF0000) + redTint;
					if (red > 16711680) red = 16711680;
					else if (red < 0) red = 0;
					int green = (px & 0xFF00) + greenTint;
					if (green > 65280) green = 65280;
					else if (green < 0) green = 0;
					int blue = (px & 0xFF) + blueTint;
					if (blue > 255) blue = 255;
					else if (blue < 0) blue = 0;

					dst[n] = alphaPart | red | green | blue;
				}
			}
		}
		else
		{
			// Immutable sprites keep their own alpha, and with a fully opaque tint it is copied
			// unchanged.
			if (alphaPart == 0xFF000000)
			{
				int n = width * height;
				while (--n >= 0) {
					int px = src[n];
					int red = (px & 0xFF0000) + redTint;
					if (red > 16711680) red = 16711680;
					else if (red < 0) red = 0;
					int green = (px & 0xFF00) + greenTint;
					if (green > 65280) green = 65280;
					else if (green < 0) green = 0;
					int blue = (px & 0xFF) + blueTint;
					if (blue > 255) blue = 255;
					else if (blue < 0) blue = 0;

					dst[n] = px & 0xFF000000 | red | green | blue;
				}
			}
			else
			{
				// alphaScale is the tint alpha shifted to bits 16–23, so pixel alpha × alphaScale
				// masked to the top byte is the product of both alphas over 256. Pixel alpha 255
				// with tint alpha 0x80 gives 255 × 128 = 32640, which lands as alpha 127.
				int alphaScale = alphaPart >>> 8;

				if (redTint == 0 && greenTint == 0 && blueTint == 0)
				{
					int n = width * height;
					while (--n >= 0) {
						int px = src[n];
						dst[n] = (px >>> 24) * alphaScale & 0xFF000000 | px & 0xFFFFFF;
					}
				}
				else
				{
					int n = width * height;
					while (--n >= 0) {
						int px = src[n];

						int red = (px & 0xFF0000) + redTint;
						if (red > 16711680) red = 16711680;
						else if (red < 0) red = 0;
						int green = (px & 0xFF00) + greenTint;
						if (green > 65280) green = 65280;
						else if (green < 0) green = 0;
						int blue = (px & 0xFF) + blueTint;
						if (blue > 255) blue = 255;
						else if (blue < 0) blue = 0;

						dst[n] = (px >>> 24) * alphaScale & 0xFF000000 | red | green | blue;
					}
				}
			}
		}
	}

	public void setRotation(int angle) {
		state[2] = angle;
	}

	/**
	 * Picks the tinted copy in slot 1 whenever the current tint is not neutral, which is exactly
	 * when tintSprite fills it.
	 */
	private int[] selectBuffer(int[][] buffers) {
		if (state[0] != -8355712) return buffers[1];
		return buffers[0];
	}

	/**
	 * Projects the four zoomed corners through the rotation and keeps their integer bounding box.
	 * Corners are placed at ±width and ±height, twice their true distance from the centre, so odd
	 * sizes stay exact. The final >> 16 removes that doubling together with the SineTable scale,
	 * which the other callers remove with >> 15. Zoom is in 1/1024 units, so a scale of 2048
	 * doubles the extent.
	 */
	private void computeBounds(int angle, int scaleX, int scaleY)
	{
		int sin = SineTable.sin(angle);
		int cos = SineTable.cos(angle);
		int w = width;
		int h = height;

		int x0 = -w * scaleX >> 10;
		int x1 = x0 + ((w << 1) * scaleX >> 10);
		int y0 = -h * scaleY >> 10;
		int y1 = y0 + ((h << 1) * scaleY >> 10);

		xCoords[0] = x0 * cos - y0 * sin;
		yCoords[0] = y0 * cos + x0 * sin;
		xCoords[1] = x1 * cos - y0 * sin;
		yCoords[1] = y0 * cos + x1 * sin;
		xCoords[2] = x1 * cos - y1 * sin;
		yCoords[2] = y1 * cos + x1 * sin;
		xCoords[3] = x0 * cos - y1 * sin;
		yCoords[3] = y1 * cos + x0 * sin;

		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

		int i = 4;
		while (--i >= 0) {
			if (xCoords[i] > maxX) { maxX = xCoords[i]; }
			if (xCoords[i] < minX) { minX = xCoords[i]; }
			if (yCoords[i] > maxY) { maxY = yCoords[i]; }
			if (yCoords[i] < minY) { minY = yCoords[i]; }
		}

		int left = minX >> 16, top = minY >> 16;
		int right = maxX >> 16, bottom = maxY >> 16;
		// The box is widened by one so that the right and bottom pixels are included, and width
		// and height are held at 1 or more for the buffer allocation.
		right++; bottom++;

		boundsWidth = right - left;
		if (boundsWidth == 0) boundsWidth = 1;
		boundsHeight = bottom - top;
		if (boundsHeight == 0) boundsHeight = 1;

		boundsX = left; boundsY = top;
	}

	/**
	 * Fills slot 2 with the rotated, zoomed sprite by inverse mapping. Each destination pixel of
	 * the bounding box steps back through the negative angle to a source position in 15-bit fixed
	 * point, with the zoom divided out of the steps. rowX and rowY give the source position of
	 * each row's first pixel and advance once per row.
	 */
	private void renderRotated(int angle, int scaleX, int scaleY, int[][] buffers)
	{
		if (yCoords == null) { xCoords = new int[4]; yCoords = new int[4]; }
		int[] src = selectBuffer(buffers);
		int w = width, h = height;

		computeBounds(angle, scaleX, scaleY);

		ensureBuffer(2, boundsWidth * boundsHeight, true, buffers);
		int[] dst = buffers[2];
		int bw = boundsWidth;

		int sinNeg = SineTable.sin(-angle);
		int cosNeg = SineTable.cos(-angle);

		int sinStepX = (sinNeg << 10) / scaleX;
		int sinStepY = (sinNeg << 10) / scaleY;
		int cosStepX = (cosNeg << 10) / scaleX;
		int cosStepY = (cosNeg << 10) / scaleY;

		// w << 14 is half the width in 15-bit fixed point; it moves the origin from the sprite
		// centre to its top-left pixel.
		int rowX = (boundsX * cosStepX - boundsY * sinStepX) + (w << 14);
		int rowY = boundsY * cosStepY + boundsX * sinStepY + (h << 14);

		boolean bilinear = hasFlag(1);
		// Bilinear sampling may start up to one pixel left of or above the sprite, because
		// sampleBilinear treats index -1 as a fade to transparent.
		int lowerClip = bilinear ? -32768 : 0;

		int dstIdx = 0;
		int rows = boundsHeight;

		while (--rows >= 0)
		{
			int curX = rowX, curY = rowY;
			rowX -= sinStepX;
			rowY += cosStepY;

			int skipLeft = 0, skipRight = 0;

			// For each axis, counts how many pixels at the start and end of the row map outside
			// [lowerClip, size << 15), keeping the largest skip over both axes so the inner loops
			// never index outside src.
			for (int edge = 0; edge < 2; edge++)
			{
				int skipStart = 0;
				int skipEnd = 0;
				int startPos = curX, stepPos = cosStepX, axisSize = w;

				if (edge == 1) { startPos = curY; stepPos = sinStepY; axisSize = h; }

				int axisLimit = axisSize << 15;

				if (startPos < lowerClip)
				{
					skipStart = bw;
					if (stepPos > 0)
					{
						// Counts steps until the position reaches lowerClip, rounding up. A start
						// of -100000 with step 32768 gives 3, but -100000 + 3 × 32768 is still
						// negative, so 4 pixels are skipped. A step that never enters the range
						// leaves the whole row skipped.
						skipStart = -(startPos - lowerClip) / stepPos;
						if (startPos + skipStart * stepPos < lowerClip) skipStart++;
					}
				}
				else if (startPos >= axisLimit)
				{
					skipStart = bw;
					if (stepPos < 0)
					{
						skipStart = (startPos - axisLimit) / -stepPos;
						if (startPos + skipStart * stepPos >= axisLimit) skipStart++;
					}
				}

				// Position of the row's last pixel; the right-hand skip is counted backwards from
				// here in the same way.
				int endPos = startPos + (bw * stepPos - stepPos);

				if (endPos < lowerClip)
				{
					skipEnd = bw;
					if (stepPos < 0)
					{
						skipEnd = (endPos - lowerClip) / stepPos;
						if (endPos - skipEnd * stepPos < lowerClip) skipEnd++;
					}
				}
				else if (endPos >= axisLimit)
				{
					skipEnd = bw;
					if (stepPos > 0)
					{
						skipEnd = (endPos - axisLimit) / stepPos;
						if (endPos - skipEnd * stepPos >= axisLimit) skipEnd++;
					}
				}

				if (skipEnd > skipRight) { skipRight = skipEnd; if (skipRight >= bw) { skipRight = bw; break; } }
				if (skipStart > skipLeft) { skipLeft = skipStart; if (skipLeft >= bw) { skipLeft = bw; break; } }
			}

			// If the skips cover the row, the whole row is written transparent; otherwise the
			// source position jumps past the skipped pixels.
			if (skipLeft + skipRight >= bw) { skipLeft = 0; skipRight = bw; }
			else if (skipLeft != 0) { curX += skipLeft * cosStepX; curY += skipLeft * sinStepY; }

			int rowEnd = dstIdx + bw;
			int transparentEnd = dstIdx + skipLeft;
			int visibleEnd = rowEnd - skipRight;

			int spare = 0;
			while (dstIdx < transparentEnd) dst[dstIdx++] = spare;

			if (!bilinear)
			{
				while (dstIdx < visibleEnd) { dst[dstIdx++] = src[(curX >> 15) + (curY >> 15) * w]; curX += cosStepX; curY += sinStepY; }
			}
			else
			{
				while (dstIdx < visibleEnd)
				{
					// >> 7 converts 15-bit fractions to the 8.8 format that sampleBilinear
					// expects.
					dst[dstIdx++] = sampleBilinear(src, curX >> 7, curY >> 7, w, h);
					curX += cosStepX; curY += sinStepY;
				}
			}

			while (dstIdx < rowEnd) dst[dstIdx++] = spare;
		}
	}

	public void setBlur(int minSize, int maxSize) {
		state[10] = minSize; state[11] = maxSize;
	}

	public int getMinSize() {
		return state[10];
	}

	public int getMaxSize() {
		return state[11];
	}

	/**
	 * Draws through Graphics with no per-pixel work. Flag bits map onto MIDP Sprite transform
	 * codes and are ORed together, so flags 1 and 2 together give 3, the 180° turn. Anchor 20 is
	 * TOP | LEFT.
	 */
	private void drawSpriteClipped(ClippedImage image, int x, int y, int flags)
	{
		Image img = image.getImage();
		int drawX = x + getPositionX(), drawY = y + getPositionY();
		boolean hasClip = image.hasClip();

		if (flags != 0)
		{
			int transform = 0;

			if ((flags & 1) != 0) transform = 2;
			if ((flags & 2) != 0) transform |= 1;
			if ((flags & 4) != 0) transform |= 5;
			else if ((flags & 8) != 0) transform |= 3;
			else if ((flags & 16) != 0) transform |= 6;

			if (!hasClip)
				graphics.drawRegion(img, 0, 0, image.getViewWidth(), image.getViewHeight(), transform, drawX, drawY, 20);
			else
				graphics.drawRegion(img, image.getClipX(), image.getClipY(), image.getClipWidth(), image.getClipHeight(), transform, drawX, drawY, 20);
			return;
		}

		// Without flags, a clipped image is drawn by narrowing the Graphics clip to the clip
		// rectangle at the draw position and offsetting the whole image so its clip origin lands
		// there; the previous clip is restored afterwards.
		int savedX = 0, savedY = 0, savedWidth = 0, savedHeight = 0;

		if (hasClip)
		{
			savedX = graphics.getClipX();
			savedY = graphics.getClipY();
			savedWidth = graphics.getClipWidth();
			savedHeight = graphics.getClipHeight();

			int left = drawX, top = drawY, w, h;
			if ((flags & 4) != 0 || (flags & 16) != 0) { w = image.getClipHeight(); h = image.getClipWidth(); }
			else { w = image.getClipWidth(); h = image.getClipHeight(); }

			// When there is no overlap with the current clip, the method returns before the clip
			// is changed, so nothing needs restoring.
			if (left + w <= savedX || top + h <= savedY ||
			    left >= savedX + savedWidth || top >= savedY + savedHeight) return;

			graphics.clipRect(left, top, w, h);
		}

		if (flags == 0)
		{
			if (hasClip) { drawX -= image.getClipX(); drawY -= image.getClipY(); }
			graphics.drawImage(img, drawX, drawY, 20);
		}

		if (hasClip) graphics.setClip(savedX, savedY, savedWidth, savedHeight);
	}

	/**
	 * True as soon as tint, zoom, rotation or blend mode differ from their defaults, or either
	 * blur radius exceeds 1.
	 */
	private boolean needsTransform()
	{
		if (getTint() == -8355712 && getScaleX() == 1024 && getScaleY() == 1024 &&
		    getRotation() == 0 && getBlendMode() == 0 && getMinSize() <= 1 && getMaxSize() <= 1)
			return false;
		return true;
	}

	/**
	 * True when a polygon can be filled with plain Graphics calls: neutral tint, flag 2 clear,
	 * blend mode 0 and no blur radius above 1.
	 */
	private boolean isPlainFill()
	{
		if (getTint() == -8355712 && !hasFlag(2) &&
		    getBlendMode() == 0 && getMinSize() <= 1 && getMaxSize() <= 1)
			return true;
		return false;
	}

	public void drawImage(ClippedImage image, int x, int y, int flags, int anchor)
	{
		// Anchor bits follow the MIDP Graphics constants: 1 centres horizontally, 8 aligns right,
		// 2 centres vertically and 32 aligns bottom.
		if ((anchor & 1) != 0) x -= image.getViewWidth() >> 1;
		else if ((anchor & 8) != 0) x -= image.getViewWidth();
		if ((anchor & 2) != 0) y -= image.getViewHeight() >> 1;
		else if ((anchor & 32) != 0) y -= image.getViewHeight();

		if (!needsTransform()) { drawSpriteClipped(image, x, y, flags); return; }

		// The state stored on the image by its previous draw decides what can be reused. A
		// difference in any slot from 0 to 11, position included, forces every stage to be
		// rebuilt, while slot 12, the colour, is ignored.
		boolean refresh = true;
		int[] pixels = image.getCachedState();
		if (pixels != null)
		{
			boolean differs = false;
			int k = 13;
			while (--k >= 0) { if (k != 12 && pixels[k] != state[k]) { differs = true; break; } }
			if (!differs) refresh = false;
		}

		int[][] grid = image.getGrid();
		// Grid slots hold the source pixels (0), the tinted pixels (1), the rotated or zoomed
		// pixels (2), the blurred pixels (3) and the blur sums (4).
		if (grid == null) { grid = new int[5][]; image.setGrid(grid); }

		width = image.getViewWidth(); height = image.getViewHeight();

		// Source pixels are reloaded on first use, when setTarget has bumped slot 5 because the
		// image was drawn into, or when the flip flags changed.
		if (pixels == null || pixels[5] != 0 || flags != pixels[6])
		{
			prepareSprite(image, flags);
			refresh = true;
		}

		if ((flags & 4) != 0 || (flags & 16) != 0) { int swap = width; width = height; height = swap; }

		int bufW = width;
		int scaleX = getScaleX();
		int scaleY = getScaleY();
		// Zoom is 1024 per 1.0, so a 10-pixel sprite at 512 is 5 pixels wide; anything that rounds
		// to zero width or height draws nothing.
		int dstW = bufW * scaleX >> 10;
		if (dstW < 1) return;
		int bufH = height;
		int dstH = bufH * scaleY >> 10;
		if (dstH < 1) return;
		int angle = getRotation();

		int tint = getTint();
		// Retints when an earlier stage was rebuilt or the tint changed.
		if (refresh || pixels == null || tint != readFilterColor(pixels))
		{
			tintSprite(tint, image);
			refresh = true;
		}

		int[] buffer = selectBuffer(grid);

		if (pixels == null || angle != readRotation(pixels) || scaleX != readZoomX(pixels) || scaleY != readZoomY(pixels))
			refresh = true;

		if (angle != 0)
		{
			if (refresh) renderRotated(angle, scaleX, scaleY, grid);
			else computeBounds(angle, scaleX, scaleY);

			int sinA = SineTable.sin(angle);
			int cosA = SineTable.cos(angle);

			// Rotates the doubled, zoomed offset of the sprite centre from the position origin,
			// then subtracts half the rotated box so the box is centred on the rotated centre. The
			// >> 16 again removes the doubling and the sine scale.
			int dx = (-x << 1) - width;
			dx = dx * scaleX >> 10;
			int dy = (-y << 1) - height;
			dy = dy * scaleY >> 10;

			int bw = boundsWidth, bh = boundsHeight;
			x = -(dx * cosA - dy * sinA + (bw << 15) >> 16);
			y = -(dy * cosA + dx * sinA + (bh << 15) >> 16);

			buffer = grid[2]; bufW = bw; bufH = bh;
		}
		else if (scaleX != 1024 || scaleY != 1024)
		{
			// Zoom without rotation: slot 2 is filled only on refresh and otherwise reused as it
			// is.
			ensureBuffer(2, dstW * dstH, true, grid);
			int[] scaled = grid[2];

			if (refresh)
			{
				// Source step per destination pixel, in 10-bit fixed point: 10 source pixels drawn
				// 20 wide give 512, so each source pixel is used twice.
				int stepX = (bufW << 10) / dstW;
				int stepY = (bufH << 10) / dstH;
				int srcY = 0, dstIdx = 0;

				if (!hasFlag(1))
				{
					int rows = dstH;
					while (--rows >= 0)
					{
						int pos = (srcY >> 10) * bufW << 10;
						int cols = dstW;
						while (--cols >= 0) {
							// The loop is unrolled: while more than 8 columns remain, one pass
							// writes 9 pixels and takes 9 from cols, so 20 columns are written as
							// 9, 9, 1, 1.
							scaled[dstIdx++] = buffer[pos >> 10]; pos += stepX;
							if (cols > 8) {
								scaled[dstIdx++] = buffer[pos >> 10]; pos += stepX;
								scaled[dstIdx++] = buffer[pos >> 10]; pos += stepX;
								scaled[dstIdx++] = buffer[pos >> 10]; pos += stepX;
								scaled[dstIdx++] = buffer[pos >> 10]; pos += stepX;
								scaled[dstIdx++] = buffer[pos >> 10]; pos += stepX;
								scaled[dstIdx++] = buffer[pos >> 10]; pos += stepX;
								scaled[dstIdx++] = buffer[pos >> 10]; pos += stepX;
								scaled[dstIdx++] = buffer[pos >> 10]; pos += stepX;
								cols -= 8;
							}
						}
						srcY += stepY;
					}
				}
				else
				{
					int rows = dstH;
					while (--rows >= 0)
					{
						// >> 2 turns 10-bit fixed point into the 8.8 format of sampleBilinear.
						int cx = 0, rowY = srcY >> 2;
						int cols = dstW;

						while (--cols >= 0) {
							scaled[dstIdx++] = sampleBilinear(buffer, cx >> 2, rowY, bufW, bufH);
							cx += stepX;
						}
						srcY += stepY;
					}
				}
			}
			buffer = scaled; bufW = dstW; bufH = dstH;
			// The sprite's offset from the position is zoomed too, so zoom scales about the
			// position origin.
			x = x * scaleX >> 10; y = y * scaleY >> 10;
		}

		if (getMinSize() > 1 || getMaxSize() > 1)
		{
			// The blur result lives in slot 3 and is reused while nothing earlier in the pipeline
			// changed.
			if (refresh) buffer = boxBlur(buffer, bufW, bufH, getMinSize(), getMaxSize(), grid);
			else buffer = grid[3];
		}

		blitPixels(buffer, getPositionX() + x, getPositionY() + y, bufW, bufH);
		// Clearing slot 5 and recording the flags in slot 6 before storing the state lets the next
		// draw detect a changed target or changed flags.
		state[5] = 0; state[6] = flags; image.setCachedState(state);
	}

	/**
	 * Blurs each of the four 8-bit channels using a summed-area table in slot 4, so each output
	 * pixel costs four table reads. Window edges are clamped to the image. norm is 1/area in
	 * 16-bit fixed point: radii of 1 and 1 give 65536 / 9 = 7281.
	 */
	private int[] boxBlur(int[] src, int w, int h, int radiusX, int radiusY, int[][] buffers)
	{
		if (radiusX < 1) radiusX = 1;
		if (radiusY < 1) radiusY = 1;

		int count = w * h;
		ensureBuffer(3, count, true, buffers);
		ensureBuffer(4, count, true, buffers);

		int[] out = buffers[3];
		int[] sums = buffers[4];
		int norm = 65536 / (((radiusX << 1) + 1) * ((radiusY << 1) + 1));

		// The output is cleared because each channel pass ORs its byte into place.
		int clearIdx = count;
		while (--clearIdx >= 0) out[clearIdx] = 0;

		for (int shift = 0; shift <= 24; shift += 8)
		{
			accumulateChannel(src, w, h, sums, shift);

			int outIdx = 0;
			for (int y = 0; y < h; y++)
			{
				int y0 = y - radiusY; if (y0 < 0) y0 = 0;
				int y1 = y + radiusY; if (y1 >= h) y1 = h - 1;
				int row0 = y0 * w, row1 = y1 * w;

				for (int x = 0; x < w; x++)
				{
					int x0 = x - radiusX; if (x0 < 0) x0 = 0;
					int x1 = x + radiusX; if (x1 >= w) x1 = w - 1;

					// Combines four corners of the table to get the channel total over the window.
					int sum = sums[x1 + row1] + sums[x0 + row0] - sums[x0 + row1] - sums[x1 + row0];
					out[outIdx++] |= (sum * norm >> 16) << shift;
				}
			}
		}
		return out;
	}

	// Builds a summed-area table of one 8-bit channel
	private void accumulateChannel(int[] src, int w, int h, int[] acc, int shift)
	{
		// Each entry is the channel total of the rectangle from the top-left pixel to that entry.
		// The first row is a running sum, the first column of later rows adds the entry above, and
		// the rest use left + above − above-left. Needs w and h of at least 1.
		acc[0] = src[0] >>> shift & 0xFF;
		int idx = 1, rowEnd = idx + w - 1;

		while (idx < rowEnd) { acc[idx] = (src[idx] >>> shift & 0xFF) + acc[idx - 1]; idx++; }

		int rowsLeft = h;
		while (--rowsLeft >= 1) {
			acc[idx] = (src[idx] >>> shift & 0xFF) + acc[idx - w]; idx++;
			rowEnd = idx + w - 1;
			while (idx < rowEnd) {
				acc[idx] = (src[idx] >>> shift & 0xFF) + acc[idx - 1] - acc[idx - w - 1] + acc[idx - w];
				idx++;
			}
		}
	}

	/**
	 * Clips the w×h ARGB block to the Graphics clip, treating a negative clip origin as 0, then
	 * draws or blends it. The source offset keeps the visible part aligned: x = -5 with the clip
	 * starting at 0 and w = 20 gives srcOffX 5, copyW 15 and drawX 0.
	 */
	private void blitPixels(int[] src, int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0) return;
		int clipX = getClipX();
		int clipRight = clipX + getClipWidth(); if (clipRight <= 0) return;
		int clipY = getClipY();
		int clipBottom = clipY + getClipHeight(); if (clipBottom <= 0) return;
		if (clipY < 0) clipY = 0; if (clipX < 0) clipX = 0;
		if (x >= clipRight || y >= clipBottom || x + w <= clipX || y + h <= clipY) return;

		int copyW = w, copyH = h, drawX = x, drawY = y, srcOffX = 0, srcOffY = 0;

		if (drawX + copyW > clipRight) copyW -= drawX + copyW - clipRight;
		if (drawX < clipX) { srcOffX -= drawX - clipX; copyW += drawX - clipX; drawX = clipX; }
		if (drawY + copyH > clipBottom) copyH -= drawY + copyH - clipBottom;
		if (drawY < clipY) { srcOffY -= drawY - clipY; copyH += drawY - clipY; drawY = clipY; }

		// 0 draws directly, 1 blends additively, anything else subtractively
		int shadeMode = getBlendMode();
		if (shadeMode == 0)
		{
			graphics.drawRGB(src, srcOffY * w + srcOffX, w, drawX, drawY, copyW, copyH, true);
		}
		else if (target != null)
		{
			// Blending needs the target's current pixels, read into the shared slot 2 with the
			// same offset and scan length as the source so the indices line up.
			ensureBuffer(2, w * h, true, scratchBuffers);
			int[] backdrop = scratchBuffers[2];

			target.getRgb(backdrop, srcOffY * w + srcOffX, w, drawX, drawY, copyW, copyH);

			if (shadeMode == 1)
			{
				// Adds each source channel, premultiplied by its alpha, and clamps at the channel
				// maximum: backdrop red 200 plus source red 100 at alpha 255 gives 200 + 99,
				// clamped to 255. Red and blue are scaled together in one multiply.
				int count = w * h;
				while (--count >= 0) {
					int back = backdrop[count], px = src[count];
					int alpha = px >>> 24;
					int addRB = ((px & 0xFF00FF) * alpha >> 8);
					int red = (back & 0xFF0000) + (addRB & 0xFF0000);
					if (red > 16711680) red = 16711680;
					int green = (back & 0xFF00) + ((px & 0xFF00) * alpha >> 8 & 0xFF00);
					if (green > 65280) green = 65280;
					int blue = (back & 0xFF) + (addRB & 0xFF);
					if (blue > 255) blue = 255;
					backdrop[count] = red | green | blue;
				}
			}
			else
			{
				// Same as the additive case, but subtracting and clamping at 0.
				int count = w * h;
				while (--count >= 0) {
					int back = backdrop[count], px = src[count];
					int alpha = px >>> 24;
					int subRB = ((px & 0xFF00FF) * alpha >> 8);
					int red = (back & 0xFF0000) - (subRB & 0xFF0000);
					if (red < 0) red = 0;
					int green = (back & 0xFF00) - ((px & 0xFF00) * alpha >> 8 & 0xFF00);
					if (green < 0) green = 0;
					int blue = (back & 0xFF) - (subRB & 0xFF);
					if (blue < 0) blue = 0;
					backdrop[count] = red | green | blue;
				}
			}

			// The blended pixels carry alpha 0, so they are drawn with alpha processing off and
			// replace the target pixels outright.
			graphics.drawRGB(backdrop, srcOffY * w + srcOffX, w, drawX, drawY, copyW, copyH, false);
		}
	}

	public int getRotation() { return readRotation(state); }

	private int readRotation(int[] values) { return values[2]; }

	public int getTint() { return readFilterColor(state); }

	private int readFilterColor(int[] values) { return values[0]; }

	public int getScaleX() { return readZoomX(state); }

	private int readZoomX(int[] values) { return values[3]; }

	public int getScaleY() { return readZoomY(state); }

	private int readZoomY(int[] values) { return values[4]; }

	public void setScale(int scaleX, int scaleY) {
		state[3] = scaleX; state[4] = scaleY;
	}

	public void setBlendMode(int blendMode) {
		state[9] = blendMode;
	}

	public int getBlendMode() { return state[9]; }

	/**
	 * Resets tint, rotation, zoom, blend mode, blur and flags; position and colour are left as
	 * they are.
	 */
	public void setDefaults()
	{
		setTint(-8355712); setRotation(0); setScale(1024, 1024); setBlendMode(0); setBlur(0, 0); setFlags(0);
	}

	/**
	 * Zero alpha draws nothing. With rotation, the rectangle becomes four inclusive corners handed
	 * to fillPolygon, which applies zoom, rotation and position itself and copies the corners into
	 * polyX/polyY before it reuses scratch slot 0.
	 */
	public void fillRect(int x, int y, int w, int h)
	{
		int color = getColor();
		int alpha = color >>> 24;
		if (alpha == 0) return;

		if (getRotation() != 0)
		{
			ensureBuffer(0, 8, false, scratchBuffers);
			int[] poly = scratchBuffers[0];

			poly[0] = x; poly[1] = y;
			poly[2] = x + w - 1; poly[3] = y;
			poly[4] = poly[2]; poly[5] = y + h - 1;
			poly[6] = x; poly[7] = poly[5];

			fillPolygon(poly, 0, 4);
			return;
		}

		int scaleX = getScaleX();
		int scaleY = getScaleY();

		int drawX = (x * scaleX >> 10) + getPositionX();
		int drawY = (y * scaleY >> 10) + getPositionY();
		int drawW = w * scaleX >> 10;
		int drawH = h * scaleY >> 10;

		// Opaque fills go straight to Graphics. Translucent ones are built as a solid ARGB block
		// and sent through blitPixels, which also applies the blend mode.
		if (alpha == 255) { graphics.fillRect(drawX, drawY, drawW, drawH); }
		else
		{
			int count = drawW * drawH;
			ensureBuffer(0, count, true, scratchBuffers);
			int[] buf = scratchBuffers[0];

			int fill = count;
			while (--fill >= 0) buf[fill] = color;
			blitPixels(buf, drawX, drawY, drawW, drawH);
		}
	}

	/**
	 * Graphics.setColor ignores the top byte, so alpha only takes effect in code that reads
	 * state[12].
	 */
	public void setColor(int color) { state[12] = color; graphics.setColor(color); }

	public void setTint(int tint) { state[0] = tint; }

	/**
	 * setGraphics clears target, so target is assigned after it. Bumping slot 5 of the image's
	 * stored state marks its cached pixels stale, and the next drawImage of that image re-reads
	 * them.
	 */
	public void setTarget(ClippedImage owner) {
		setGraphics(owner.getGraphics()); target = owner; int[] pixels = owner.getCachedState();
		if (pixels != null) pixels[5]++;
	}

	public void setGraphics(Graphics graphics) { this.graphics = graphics; target = null; }

	/**
	 * Writes the colour into a 1×1 mutable image and reads it back, so keyPixel holds the value
	 * the platform actually stores and comparisons with getRGB output from mutable images match
	 * exactly.
	 */
	public void toPixel(int rgb)
	{
		int opaque = rgb | 0xFF000000;

		if (keyPixel == null) { keyPixel = new int[1]; pixelImage = Image.createImage(1, 1); pixelGraphics = pixelImage.getGraphics(); }

		pixelGraphics.setColor(opaque);
		pixelGraphics.fillRect(0, 0, 1, 1);
		pixelImage.getRGB(keyPixel, 0, 1, 0, 0, 1, 1);
	}

	/**
	 * Sets a default key lazily on first use; a later toPixel call replaces it.
	 */
	private int getKeyColor()
	{
		if (keyPixel == null) toPixel(-65281);
		return keyPixel[0];
	}

	public void setPosition(int x, int y) { state[7] = x; state[8] = y; }

	public int getPositionX() { return state[7]; }

	public int getPositionY() { return state[8]; }

	/**
	 * Applies the flag transforms in place. Flag 1 mirrors each row, and flag 2 reverses the order
	 * of the rows. Flags 1 and 2 together, like flag 8, reverse the whole array, a 180° turn.
	 * Flags 4 and 16 copy into scratch slot 0 and write the columns out as rows, giving an h-wide
	 * buffer: 4 reads each column bottom to top, and 16 reads the columns right to left.
	 */
	private void flipBuffer(int[] pixels, int w, int h, int flags)
	{
		if (flags == 0) return;

		if ((flags & 3) == 3)
		{
			int head = 0, total = w * h;
			int half = total >> 1, tail = total - 1;
			int tmp;
			while (tail >= half) { tmp = pixels[tail]; pixels[tail--] = pixels[head]; pixels[head++] = tmp; }
		}
		else if ((flags & 1) != 0)
		{
			// Swaps half the columns of each row, then moves past the untouched middle: w = 5
			// swaps 0↔4 and 1↔3, then jumps from 2 to 5.
			int half = w >> 1, row = 0;
			int rows = h;
			while (--rows >= 0) {
				int right = row + w - 1, mid = row + half, tmp;
				while (row < mid) { tmp = pixels[row]; pixels[row++] = pixels[right]; pixels[right--] = tmp; }
				row += w - half;
			}
		}
		else if ((flags & 2) != 0)
		{
			int lastRowStart = (h - 1) * w;
			// Each column swaps its top and bottom entries moving inward, stopping after h/2 rows.
			int midRow = (h >> 1) * w;
			int col = w;
			while (--col >= 0) {
				int top = col, bottom = lastRowStart + col, limit = top + midRow, tmp;
				while (top < limit) { tmp = pixels[top]; pixels[top] = pixels[bottom]; pixels[bottom] = tmp; top += w; bottom -= w; }
			}
		}

		if ((flags & 8) != 0)
		{
			int head = 0, total = w * h;
			int half = total >> 1, tail = total - 1;
			int tmp;
			while (tail >= half) { tmp = pixels[tail]; pixels[tail--] = pixels[head]; pixels[head++] = tmp; }
		}
		else if ((flags & 4) != 0 || (flags & 16) != 0)
		{
			ensureBuffer(0, w * h, true, scratchBuffers);
			int[] copy = scratchBuffers[0];
			int n = w * h;
			while (--n >= 0) copy[n] = pixels[n];

			int out = 0;
			if ((flags & 4) != 0)
			{
				for (int col = 0; col < w; col++) {
					int src = (h - 1) * w + col;
					int rowsLeft = h;
					while (--rowsLeft >= 0) { pixels[out++] = copy[src]; src -= w; }
				}
			}
			else
			{
				int col = w;
				while (--col >= 0) {
					int src = col;
					int rowsLeft = h;
					while (--rowsLeft >= 0) { pixels[out++] = copy[src]; src += w; }
				}
			}
		}
	}

	// Coordinates are 8.8 fixed point
	private int sampleBilinear(int[] src, int x, int y, int w, int h)
	{
		// Interpolates the four pixels around (x, y), blending alpha, the packed red-blue pair and
		// green separately. Neighbours outside the sprite, including the -1 row or column that
		// renderRotated allows, take the colour of the nearest inside pixel with alpha 0, so edges
		// fade out instead of reading out of bounds.
		int tl, tr, br, bl;
		int mask = 255;

		int ix = x >> 8, iy = y >> 8;
		int idx = iy * w + ix;

		// -1 on an axis means the sample straddles the top or left edge, so only pixels at index 0
		// on that axis are read.
		if (ix == -1 || iy == -1)
		{
			if (ix == -1)
			{
				idx++;
				if (iy == -1) {
					br = src[idx + w];
					tl = tr = bl = br & 0xFFFFFF;
				}
				else {
					tr = src[idx]; tl = tr & 0xFFFFFF; br = tl;
					if (iy < h - 1) br = src[idx + w];
					bl = br & 0xFFFFFF;
				}
			}
			else {
				bl = src[idx + w]; tl = bl & 0xFFFFFF; br = tl;
				if (ix < w - 1) br = src[idx + w + 1];
				tr = br & 0xFFFFFF;
			}
		}
		else {
			tl = src[idx];
			if (ix < w - 1) { tr = src[idx + 1]; }
			else tr = tl & 0xFFFFFF;

			br = tr & 0xFFFFFF;
			bl = tl & 0xFFFFFF;

			if (iy < h - 1)
			{
				int below = idx + w;
				if (ix < w - 1) br = src[below + 1];
				bl = src[below];
			}
		}

		int fracY = y & mask;
		int fracX = x & mask;

		int alphaTL = tl >>> 24;
		// Alpha is blended down each side, then across: with no vertical fraction, alpha 255 on
		// the left, 0 on the right and fracX 128, the result is 255 + (-32640 >> 8) = 127.
		int alphaLeft = alphaTL + (((bl >>> 24) - alphaTL) * fracY >> 8);
		int alphaTR = tr >>> 24;
		int alphaRight = alphaTR + (((br >>> 24) - alphaTR) * fracY >> 8);

		int alphaPart = (alphaLeft + ((alphaRight - alphaLeft) * fracX >> 8)) << 24;

		int rbTL = tl & 0xFF00FF;
		// Red and blue share one int as 0xFF00FF lanes, and masking after each step drops whatever
		// spills between them.
		int rbLeft = rbTL + (((bl & 0xFF00FF) - rbTL) * fracY >> 8) & 0xFF00FF;
		int rbTR = tr & 0xFF00FF;
		int rbRight = rbTR + (((br & 0xFF00FF) - rbTR) * fracY >> 8) & 0xFF00FF;

		int rbPart = alphaPart | (rbLeft + (((rbRight - rbLeft) * fracX) >> 8) & 0xFF00FF);

		int gTL = tl & 0xFF00;
		int gLeft = gTL + (((bl & 0xFF00) - gTL) * fracY >> 8);
		int gTR = tr & 0xFF00;
		int gRight = gTR + (((br & 0xFF00) - gTR) * fracY >> 8);

		return rbPart | gLeft + ((gRight - gLeft) * fracX >> 8) & 0xFF00;
	}

	/**
	 * Zooms, rotates (undoing the SineTable scale with >> 15) and offsets both ends. Without flag
	 * 2, Graphics draws the line; with it, the line is smoothed into scratch slot 3 and blitted.
	 */
	public void drawLine(int x1, int y1, int x2, int y2)
	{
		int scaleX = getScaleX();
		int scaleY = getScaleY();
		int offX = getPositionX();
		int offY = getPositionY();

		if (scaleX != 1024 || scaleY != 1024) {
			x1 = x1 * scaleX >> 10; x2 = x2 * scaleX >> 10;
			y1 = y1 * scaleY >> 10; y2 = y2 * scaleY >> 10;
		}

		if (getRotation() != 0) {
			int cos = SineTable.cos(getRotation()), sin = SineTable.sin(getRotation());
			int nx1 = x1 * cos - y1 * sin >> 15; y1 = y1 * cos + x1 * sin >> 15; x1 = nx1;
			int nx2 = x2 * cos - y2 * sin >> 15; y2 = y2 * cos + x2 * sin >> 15; x2 = nx2;
		}

		int ax1 = x1 + offX, ax2 = x2 + offX;
		int ay1 = y1 + offY, ay2 = y2 + offY;

		if (!hasFlag(2)) { graphics.drawLine(ax1, ay1, ax2, ay2); return; }

		int startX = ax1, startY = ay1;
		int extraX = 0, extraY = 0;
		int spanW = Math.abs(ax2 - ax1) + 3;
		int spanH = Math.abs(ay2 - ay1) + 3;

		ensureBuffer(3, spanW * spanH, true, scratchBuffers);
		int[] aa = scratchBuffers[3];

		int color = getColor();
		int alpha = color >>> 24;
		// 255 becomes 256 so that full coverage gives a full byte: 65535 × 256 >> 16 = 255,
		// whereas 255 would give 254.
		if (alpha == 255) alpha = 256;
		int rgb = color & 0xFFFFFF;

		if (spanW >= spanH)
		{
			// Mostly horizontal lines are drawn one column per x, left to right, with each column
			// split over two vertically adjacent pixels by the 16-bit fraction of y.
			spanW--;
			if (ax2 < ax1) { int swapX = ax1; ax1 = ax2; ax2 = swapX; int swapY = ay1; ay1 = ay2; ay2 = swapY; startX = ax1; startY = ay1; }

			int slope = 0;
			int dx = ax2 - ax1;

			if (dx != 0) slope = (ay2 - ay1 << 16) / dx;
			int i = 0;
			// A falling slope starts near the bottom row so y can decrease without leaving the
			// buffer; the blit is shifted up by the same extraY.
			if (slope < 0) extraY = spanH - 2;

			int pos = extraY << 16;
			if (slope <= 65535) pos += slope;
			int startPos = pos;

			for (; i <= dx; i++)
			{
				int idx = i + (pos >> 16) * spanW;
				int frac = pos & 0xFFFF;
				// The upper pixel gets the coverage left after the fraction and the lower pixel
				// gets the fraction; a whole y writes only one pixel.
				aa[idx] = ((65535 - frac) * alpha >> 16) << 24 | rgb;
				if (frac != 0) aa[idx + spanW] = (frac * alpha >> 16) << 24 | rgb;
				pos += slope;
			}

			blitPixels(aa, startX, startY - extraY, spanW, spanH);

			// Clears exactly the pixels written, leaving slot 3 zeroed for the next call, since
			// ensureBuffer keeps old contents when it reuses the array.
			int back = startPos;
			for (int j = 0; j <= dx; j++)
			{
				int idx = j + (back >> 16) * spanW;
				aa[idx] = 0; aa[idx + spanW] = 0;
				back += slope;
			}
		}
		else
		{
			// Mostly vertical lines use the same scheme with rows and columns exchanged, stepping
			// i by the row length.
			spanH--;
			if (ay2 < ay1) { int swapX = ax1; ax1 = ax2; ax2 = swapX; int swapY = ay1; ay1 = ay2; ay2 = swapY; startX = ax1; startY = ay1; }

			int slope = 0;
			int dy = ay2 - ay1;
			if (dy != 0) slope = (ax2 - ax1 << 16) / dy;

			int i = 0;
			if (slope < 0) extraX = spanW - 2;

			int pos = extraX << 16;
			if (slope <= 65535) pos += slope;
			int rowLimit = dy * spanW;
			int startPos = pos;

			for (; i <= rowLimit; i += spanW)
			{
				int idx = (pos >> 16) + i;
				int frac = pos & 0xFFFF;
				aa[idx] = ((65535 - frac) * alpha >> 16) << 24 | rgb;
				if (frac != 0) aa[idx + 1] = (frac * alpha >> 16) << 24 | rgb;
				pos += slope;
			}

			blitPixels(aa, startX - extraX, startY, spanW, spanH);

			int back = startPos;
			for (int j = 0; j <= rowLimit; j += spanW)
			{
				int idx = (back >> 16) + j;
				aa[idx] = 0; aa[idx + 1] = 0;
				back += slope;
			}
		}
	}

	public int getFlags() { return state[1]; }

	/**
	 * True only when every bit of flag is set.
	 */
	public boolean hasFlag(int flag) {
		return (getFlags() & flag) == flag;
	}

	public void setFlags(int flags) { state[1] = flags; }

	/**
	 * Must follow a matching pushState. It copies the saved values back into the current array and
	 * recycles the saved one. Graphics is restored before target because setGraphics clears
	 * target, and setColor then reapplies the colour to the restored Graphics.
	 */
	public void popState()
	{
		int top = stateStack.size() - 1;
		int[] saved = (int[])stateStack.elementAt(top);
		stateStack.removeElementAt(top);
		int i = 13;
		while (--i >= 0) state[i] = saved[i];
		bufferPool.addElement(saved);
		setGraphics((Graphics)graphicsStack.elementAt(top));
		graphicsStack.removeElementAt(top);
		target = (ClippedImage)targetStack.elementAt(top);
		targetStack.removeElementAt(top);
		setColor(getColor());
	}

	/**
	 * The current array itself goes on the stack, and drawing continues on a copy taken from the
	 * pool, so later setters leave the saved values untouched.
	 */
	public void pushState()
	{
		if (stateStack == null)
		{
			stateStack = new Vector();
			bufferPool = new Vector();
			graphicsStack = new Vector();
			targetStack = new Vector();
		}

		stateStack.addElement(state);
		graphicsStack.addElement(graphics);
		targetStack.addElement(target);

		int[] fresh = null;
		if (bufferPool.size() > 0) {
			fresh = (int[])bufferPool.elementAt(0);
			bufferPool.removeElementAt(0);
		} else fresh = new int[13];

		int i = 13;
		while (--i >= 0) fresh[i] = state[i];
		state = fresh;
	}

	/**
	 * Compares slots 0–6 of the current state with the state stored on the image, ignoring
	 * position, blend mode, blur and colour; returns false when the image has no stored state.
	 */
	public boolean contains(ClippedImage image)
	{
		int[] pixels = image.getCachedState();
		if (pixels == null) return false;
		int index = 13;
		while (--index >= 0) { switch (index)
		{
			case 7: case 8: case 9: case 10: case 11: case 12: break;
			default: if (state[index] != pixels[index]) return false;
		}}
		return true;
	}

	public int getClipHeight() { return graphics.getClipHeight(); }

	public int getClipWidth() { return graphics.getClipWidth(); }

	public int getClipX() { return graphics.getClipX(); }

	public int getClipY() { return graphics.getClipY(); }

	public void setClip(int x, int y, int w, int h) { graphics.setClip(x, y, w, h); }

	/**
	 * Intersects the rectangle with the current clip, e.g. clip (0,0,100,100) with (90,90,20,20)
	 * gives (90,90,10,10). With no overlap, the clip becomes zero-sized at the old origin.
	 */
	public void clipRect(int x, int y, int w, int h)
	{
		int clipX = getClipX();
		int clipY = getClipY();
		int clipW = getClipWidth();
		int clipH = getClipHeight();

		if (x + w <= clipX || y + h <= clipY ||
		    x >= clipX + clipW || y >= clipY + clipH)
		{
			graphics.setClip(clipX, clipY, 0, 0);
			return;
		}

		int right = x + w;
		if (right > clipX + clipW) right = clipX + clipW;
		if (x < clipX) x = clipX;
		int bottom = y + h;
		if (bottom > clipY + clipH) bottom = clipY + clipH;
		if (y < clipY) y = clipY;

		graphics.setClip(x, y, right - x, bottom - y);
	}

	public int getColor() { return state[12]; }

	/**
	 * Transforms the x,y pairs starting at offset by zoom, rotation and position, then
	 * scan-converts them. A plain triangle goes to Graphics.fillTriangle. Otherwise each edge gets
	 * a 16.16 x and a per-row x step, and rows are filled between sorted pairs of active edges.
	 * With flag 2 clear they go straight to Graphics; with it set they go into a buffer over the
	 * bounding box, whose edges are softened before a single blitPixels call.
	 */
	public void fillPolygon(int[] coords, int offset, int count)
	{
		int scaleX = getScaleX();
		int scaleY = getScaleY();
		int offX = getPositionX();
		int offY = getPositionY();

		if (polyX == null || polyX.length < count) { polyX = new int[count]; polyY = new int[count]; }

		int angle = getRotation();
		int sinA = SineTable.sin(angle);
		int cosA = SineTable.cos(angle);
		int src = offset;

		for (int i = 0; i < count; i++)
		{
			int px = coords[src++] * scaleX >> 10;
			int py = coords[src++] * scaleY >> 10;
			polyX[i] = (px * cosA - py * sinA >> 15) + offX;
			polyY[i] = (py * cosA + px * sinA >> 15) + offY;
		}

		if (isPlainFill() && count == 3)
		{
			graphics.fillTriangle(polyX[0], polyY[0], polyX[1], polyY[1], polyX[2], polyY[2]);
			return;
		}

		boolean textured = hasFlag(2);
		if (activeEdges == null || count > activeEdges.length)
		{
			activeEdges = new int[count]; edgeYStart = new int[count];
			edgeYEnd = new int[count]; edgeX = new int[count];
			edgeDx = new int[count]; edgeYKeys = new int[count];
		}
		if (textured && (edgeLastX == null || count > edgeLastX.length)) edgeLastX = new int[count];

		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		int texW = 0, texH = 0;
		// Smoothed fills are opaque in the buffer; the colour's alpha is not used.
		int fillColor = textured ? (getColor() | 0xFF000000) : 0;
		int[] texture = null;

		if (textured)
		{
			for (int i = 0; i < count; i++) {
				int px = polyX[i]; if (px > maxX) maxX = px; if (px < minX) minX = px;
				int py = polyY[i]; if (py > maxY) maxY = py; if (py < minY) minY = py;
			}
			texH = maxY - minY + 1; texW = maxX - minX + 1;
			ensureBuffer(0, texW * texH, true, scratchBuffers);
			texture = scratchBuffers[0];
		}

		for (int i = 0; i < count; i++) {
			if (textured) { edgeX[i] = polyX[i] - minX << 16; edgeYStart[i] = polyY[i] - minY; }
			else { edgeX[i] = polyX[i] << 16; edgeYStart[i] = polyY[i]; }
		}

		// Each edge runs from its vertex to the next one, wrapping back to vertex 0.
		for (int i = 0; i < count; i++) {
			int next = i + 1; if (next == count) next = 0;
			edgeYEnd[i] = edgeYStart[next];
			edgeDx[i] = edgeX[next];
		}

		int keyCount = 0;

		// Edges are turned to point downward and given an x step per row; horizontal edges keep dy
		// 0 and are never active. Each distinct vertex y is recorded once as a band boundary.
		for (int i = 0; i < count; i++)
		{
			int dy = edgeYEnd[i] - edgeYStart[i];
			if (dy != 0) {
				if (dy < 0) {
					int tmpY = edgeYStart[i]; edgeYStart[i] = edgeYEnd[i]; edgeYEnd[i] = tmpY;
					int tmpX = edgeX[i]; edgeX[i] = edgeDx[i]; edgeDx[i] = tmpX;
					dy = -dy;
				}
				edgeDx[i] -= edgeX[i]; edgeDx[i] /= dy;
			}

			int yA = edgeYStart[i], yB = edgeYEnd[i];
			boolean foundA = false, foundB = false;
			int scan = keyCount;
			while (--scan >= 0) { if (edgeYKeys[scan] == yA) foundA = true; if (edgeYKeys[scan] == yB) foundB = true; }
			if (!foundA) edgeYKeys[keyCount++] = yA;
			if (!foundB) edgeYKeys[keyCount++] = yB;
		}

		// Boundaries are sorted ascending, and the set of active edges does not change between two
		// consecutive boundaries.
		for (int a = 0; a < keyCount; a++)
		for (int b = a + 1; b < keyCount; b++)
		{
			if (edgeYKeys[a] > edgeYKeys[b]) { int tmp = edgeYKeys[a]; edgeYKeys[a] = edgeYKeys[b]; edgeYKeys[b] = tmp; }
		}

		int yCursor = edgeYKeys[0];
		int keyIdx = 1;
		int prevActive = -1;

		do
		{
			int activeCount = 0;
			int scanIdx = count;
			while (--scanIdx >= 0) {
				// An edge is active from its top y up to, but not including, its bottom y.
				if (edgeYStart[scanIdx] <= yCursor && edgeYEnd[scanIdx] > yCursor) activeEdges[activeCount++] = scanIdx;
			}

			// edgeLastX holds each slot's span ends from the previous row; it is reset when the
			// active count changes, because the slots then pair different edges.
			if (textured && activeCount != prevActive) {
				int reset = activeCount;
				while (--reset >= 0) edgeLastX[reset] = Integer.MAX_VALUE;
				prevActive = activeCount;
			}

			for (int a = 0; a < activeCount; a++) {
				for (int b = a + 1; b < activeCount; b++)
				{
					int ea = activeEdges[a], xa = edgeX[ea];
					int eb = activeEdges[b], xb = edgeX[eb];
					// Orders the active edges by current x, breaking ties by slope, so consecutive
					// pairs bound the inside spans.
					if (xa > xb || xa == xb && edgeDx[ea] > edgeDx[eb]) { activeEdges[b] = ea; activeEdges[a] = eb; }
				}
			}

			int yNext = edgeYKeys[keyIdx++];
			// The last band also takes its bottom row.
			if (keyIdx == keyCount) yNext++;

			for (; yCursor < yNext; yCursor++)
			{
				int prevRight = Integer.MIN_VALUE;
				if (textured) { int rowStart = yCursor * texW, rowEnd = rowStart + texW; while (rowStart < rowEnd) texture[rowStart++] = 0; }

				int slot = 0;
				while (slot < activeCount)
				{
					int ea = activeEdges[slot++];
					int xa = edgeX[ea];
					int eb = activeEdges[slot++];
					int xb = edgeX[eb];

					// Rounds the 16.16 x to the nearest pixel, and the right end is inclusive,
					// hence the +1. Starts are pushed past the previous span's end so that spans
					// in one row never overlap.
					int spanStart = (xa >> 16) + ((xa & 0xFFFF) >> 15);
					int spanEnd = (xb >> 16) + ((xb & 0xFFFF) >> 15) + 1;

					if (spanStart < prevRight) spanStart = prevRight;
					prevRight = spanEnd;

					if (textured)
					{
						int ia = slot - 2, ib = slot - 1;
						int spanW = spanEnd - spanStart;
						int rowBase = yCursor * texW + spanStart;
						int spanLimit = rowBase + spanW;
						while (rowBase < spanLimit) texture[rowBase++] = fillColor;

						// When a span end moved since the previous row, shadeSpan ramps alpha
						// across the gap between the old and new positions, on whichever of the
						// two rows lies outside the shape there, giving a soft slanted edge.
						if (edgeLastX[ia] != Integer.MAX_VALUE) {
							int gap = spanStart - edgeLastX[ia];
							if (gap < 0) shadeSpan(texture, (yCursor - 1) * texW + spanStart, -gap, fillColor, true);
							else if (gap > 0) shadeSpan(texture, yCursor * texW + edgeLastX[ia], gap, fillColor, true);
						}
						if (edgeLastX[ib] != Integer.MAX_VALUE) {
							int gap = spanEnd - edgeLastX[ib];
							if (gap < 0) shadeSpan(texture, yCursor * texW + spanEnd, -gap, fillColor, false);
							else if (gap > 0) shadeSpan(texture, (yCursor - 1) * texW + edgeLastX[ib], gap, fillColor, false);
						}
						edgeLastX[ia] = spanStart; edgeLastX[ib] = spanEnd;
					}
					else { graphics.fillRect(spanStart, yCursor, spanEnd - spanStart, 1); }

					edgeX[ea] += edgeDx[ea];
					edgeX[eb] += edgeDx[eb];
				}
			}
		}
		while (keyIdx < keyCount);

		if (textured) blitPixels(texture, minX, minY, texW, texH);
	}

	/**
	 * ORs an alpha ramp in the colour across length pixels, so pixels already filled opaque stay
	 * opaque. The step is 65535/(length+1): length 3 gives alphas 63, 127, 191 ascending or 192,
	 * 128, 64 descending, and a single pixel gets alpha 0x80.
	 */
	private static void shadeSpan(int[] pixels, int start, int length, int color, boolean ascending)
	{
		int rgb = color & 0xFFFFFF;

		if (length == 1) { pixels[start] |= 0x80000000 | rgb; return; }

		int step = 65535 / (length + 1);
		int value = 0;
		if (!ascending) { value = 65535; step = -step; }

		int acc = value + step;
		int end = start + length;
		while (start < end) {
			pixels[start++] |= (acc >> 8) << 24 | rgb;
			acc += step;
		}
	}

	/**
	 * Fills the top-left w×h of the image with the key colour, then restores the previous Graphics
	 * colour; on a mutable image those pixels become transparent when prepareSprite reads it.
	 */
	public void attach(ClippedImage image, int w, int h)
	{
		Graphics g = image.getGraphics();
		int color = g.getColor();
		g.setColor(getKeyColor());
		g.fillRect(0, 0, w, h);
		g.setColor(color);
	}
}
