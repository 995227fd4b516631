/*
 * One cell of a frame: a rectangle placed relative to the sprite's anchor, with the id that
 * Sprite.getFrameBounds looks it up by.
 */
public class Bounds {
    private int x;
    private int y;
    private int width;
    private int height;
    private int id;

    public Bounds(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getId() {
        return this.id;
    }

    /**
     * The inner offset of a border tile: its cell's x from the anchor.
     */
    public int getInset() {
        return this.x;
    }
}
