import javax.microedition.lcdui.Graphics;

/*
 * Repeats a tile sprite along a row, clipped to the row's width.
 */
public class TileRenderer {

    public static void drawRow(Graphics g, Sprite tile, int x, int y, int width) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int step = Math.max(tile.getWidth(), 1);
        g.clipRect(x, clipY, width, clipHeight);
        for (int i = x; i < x + width; i += step) {
            tile.draw(g, i, y);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
