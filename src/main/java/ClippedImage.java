/*
 * Wraps an LCDUI image with an optional clip rectangle. The rectangle shifts pixel reads by its
 * origin and, for a mutable image, also limits drawing through the image's Graphics. A rectangle
 * with zero width or zero height counts as no clip, so view sizes fall back to the whole image.
 * The grid and cached int array are only stored and handed back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClippedImage {

    private Image image;
    /**
     * Stays null when an immutable image is passed to the first constructor, so getGraphics can
     * return null.
     */
    private Graphics graphics;
    private int[] pixels;
    private int[][] grid;
    private int clipX, clipY, clipWidth, clipHeight;

    public ClippedImage(Image image) {
        this.image = image;
        // MIDP's Image.getGraphics throws IllegalStateException for an immutable image, hence the
        // check.
        if (image.isMutable()) {
            graphics = image.getGraphics();
        }
    }

    public ClippedImage(int width, int height) {
        this.image = Image.createImage(width, height);
        this.graphics = image.getGraphics();
    }

    public ClippedImage(int id) {
        this(GameCanvas.loadImage(id));
    }

    public void setGrid(int[][] grid) {
        this.grid = grid;
    }

    public int[][] getGrid() {
        return grid;
    }

    public int[] getCachedState() {
        return pixels;
    }

    /**
     * Copies into this object's own buffer and reuses it when it is long enough. A longer buffer
     * keeps its old values past source.length: a 10-entry buffer loaded with 6 values keeps
     * entries 6 to 9. Null drops the buffer.
     */
    public void setCachedState(int[] source) {
        if (source != null) {
            int index = source.length;
            if (this.pixels == null || this.pixels.length < index) {
                this.pixels = new int[index];
            }

            for (index = source.length; --index >= 0; this.pixels[index] = source[index]);
        } else {
            this.pixels = null;
        }

    }

    public void setClipRect(int x, int y, int width, int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
        // Only a mutable image has a Graphics to clip. For example, setClipRect(4, 8, 0, 10)
        // stores the values, but the zero width sets the clip back to the full image.
        if (this.isMutable()) {
            if (this.hasClip()) {
                this.graphics.setClip(x, y, width, height);
            } else {
                this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
            }
        }

    }

    public void resetClip() {
        this.setClipRect(0, 0, 0, 0);
    }

    public boolean hasClip() {
        return this.clipWidth != 0 && this.clipHeight != 0;
    }

    public int getClipX() {
        return this.clipX;
    }

    public int getClipY() {
        return this.clipY;
    }

    public int getClipWidth() {
        return this.clipWidth;
    }

    public int getClipHeight() {
        return this.clipHeight;
    }

    public Image getImage() {
        return this.image;
    }

    public Graphics getGraphics() {
        return this.graphics;
    }

    public int getViewHeight() {
        return this.clipHeight != 0 ? this.clipHeight : this.image.getHeight();
    }

    /**
     * Coordinates are relative to the clip origin when a clip is set. With the clip at (10, 20), x
     * = 2 and y = 3 read image pixel (12, 23); width and height pass on unchanged.
     */
    public void getRgb(int[] rgbData, int offset, int scanLength, int x, int y, int width, int height) {
        if (this.hasClip()) {
            x += this.clipX;
            y += this.clipY;
        }

        this.image.getRGB(rgbData, offset, scanLength, x, y, width, height);
    }

    public int getViewWidth() {
        return this.clipWidth != 0 ? this.clipWidth : this.image.getWidth();
    }

    public boolean isMutable() {
        return this.image.isMutable();
    }
}
