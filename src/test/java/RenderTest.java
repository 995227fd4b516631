/*
 * Puts byte entries written in the packs' formats straight into GameCanvas's resource cache under
 * ids of the tests' own, so ImageCache and Sprite parse them as pack data. The shapes are then
 * drawn onto a blue 20x20 image and checked pixel by pixel. The MIDlet is started once to the main
 * menu so that the canvas and its statics exist.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The drawing and data-reading core, on entries written in the packs' formats. */
public class RenderTest {
    private static Hashtable cache;

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidletHarness.startToMainMenu();
        // Read by reflection; each test puts its entries here before asking for them by id.
        cache = (Hashtable) MidletHarness.field(null, GameCanvas.class, "resourceCache");
    }

    /** A compact one-frame FrameSet: anchor (3, 2) in a 6x4 box, cell 7 over the box, then one command. */
    private static byte[] frameSet(byte[] command) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 1, 0, 0, 3, 2, 6, 4, 0, (byte) 255, 100, 0});
        out.write(new byte[] {0, 0, 1, 7, -3, -2, 6, 4});
        // The command count comes after the fixed header and cell bytes, and the command itself
        // last, so each test supplies only its command.
        out.writeShort(1);
        out.write(command);
        return bytes.toByteArray();
    }

    private static Image draw(int id, int x, int y) {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        // The blue background tells drawn pixels from untouched ones.
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 20, 20);
        new Sprite(ImageCache.getFrameSet(id, true), false).draw(g, x, y);
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, so the comparisons use RGB only.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void frameSetIsParsedAndItsFillDrawnAtItsSizeAndAnchor() throws Exception {
        ByteArrayOutputStream fill = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(fill);
        out.write(2);
        // An opaque red fill over the box -3, -2, 6, 4 relative to the anchor.
        out.writeInt(0xffff0000);
        out.write(new byte[] {-3, -2, 6, 4});
        cache.put(new Integer(0x640001), frameSet(fill.toByteArray()));

        Sprite sprite = new Sprite(ImageCache.getFrameSet(0x640001, true), false);
        assertEquals(6, sprite.getWidth());
        assertEquals(4, sprite.getHeight());
        assertEquals(3, sprite.getOffsetX());
        assertEquals(2, sprite.getOffsetY());
        assertEquals(1, sprite.getFrameCount());
        assertEquals(-3, sprite.getFrameBounds(7).getX());

        // Drawn with the anchor at (10, 10), the fill spans x 7 to 12 and y 8 to 11: (7, 8) and
        // (12, 11) are red, while (6, 8), (13, 11) and (7, 12) lie just outside and stay blue.
        Image image = draw(0x640001, 10, 10);
        assertEquals(0xff0000, pixel(image, 7, 8));
        assertEquals(0xff0000, pixel(image, 12, 11));
        assertEquals(0x0000ff, pixel(image, 6, 8));
        assertEquals(0x0000ff, pixel(image, 13, 11));
        assertEquals(0x0000ff, pixel(image, 7, 12));
    }

    @Test
    public void paletteImageIsDecodedWithColourZeroTransparent() throws Exception {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        new DataOutputStream(list).writeInt(0x640010);
        // The list entry holds the id of the palette entry cached next; loadPalettes runs only
        // after both are in the cache.
        cache.put(new Integer(4849665), list.toByteArray());
        cache.put(new Integer(0x640010), new byte[] {9, 9, 9, 0, (byte) 255, 0});
        cache.put(new Integer(0x640011), new byte[] {0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0});
        ImageCache.loadPalettes();

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(image);
        out.write(new byte[] {1, 0, 0, 0});
        // The image command names its pixel data by id, which is cached above.
        out.writeInt(0x640011);
        out.write(0);
        cache.put(new Integer(0x640002), frameSet(image.toByteArray()));

        Image drawn = draw(0x640002, 10, 10);
        // A pixel of index zero leaves the blue background showing, and the others take the
        // palette's green.
        assertEquals(0x0000ff, pixel(drawn, 10, 10));
        assertEquals(0x00ff00, pixel(drawn, 11, 10));
        assertEquals(0x00ff00, pixel(drawn, 10, 11));
        assertEquals(0x0000ff, pixel(drawn, 11, 11));
    }
}
