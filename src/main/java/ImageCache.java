/*
 * Loads game images from packed resources read through GameCanvas and keeps them in three caches:
 * FrameSet objects by index, ClippedImages keyed by mode, scale and id, and numbered slots in
 * imageSlots. decodeImage turns a resource into pixels, either through one of the palettes loaded
 * by loadPalettes or from raw RGB or ARGB bytes. It samples nearest-neighbour, with 1024 meaning
 * 1:1, and can flip the result. Slot decoding can run at once or be queued in id order and then
 * run one entry per processNextPending call. encodePng wraps the same kind of pixel data in an
 * uncompressed PNG byte array instead.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageCache
{
    /**
     * Filled on the first crc32 call.
     */
    private static int[] crcTable;
    private static Hashtable imageTable;
    private static Hashtable spriteCache;
    /**
     * Five ints per queued load: slot index, resource id, format, flip bits and scale factor.
     * pendingCount entries are in use, and pendingIndex is the next one to process.
     */
    private static int[] pendingLoads;
    private static int pendingCount;
    public static int pendingIndex;
    /**
     * Holds one ClippedImage per slot, null until decoded. slotIds, slotFormats, slotScaleKeys and
     * slotFlags share its index and are grown together by findOrAddSlot.
     */
    public static Vector imageSlots = new Vector(586, 586);
    private static short[] slotFlags = new short[586];
    private static int[] slotIds = new int[586];
    private static byte[] slotFormats = new byte[586];
    private static short[] slotScaleKeys = new short[586];
    private static int[][] palettes;

    public static void loadPalettes() {
        DataReader paletteList = GameCanvas.loadFrameSet(4849665);
        // The list length shifted right by 2 gives the number of 4-byte resource ids it holds.
        palettes = new int[paletteList.readVarInt() >> 2][];
        for (int i = 0; i < palettes.length; ++i) {
            try {
                DataReader paletteChunk = GameCanvas.loadFrameSet(paletteList.readInt());
                // Three bytes per colour, so a 768-byte chunk gives 256 entries. A chunk that
                // throws IOException leaves its palette null.
                palettes[i] = new int[paletteChunk.readVarInt() / 3];
                for (int j = 0; j < palettes[i].length; ++j) {
                    int r = paletteChunk.readUnsignedByte();
                    int g = paletteChunk.readUnsignedByte();
                    int b = paletteChunk.readUnsignedByte();
                    palettes[i][j] = (255 << 24 | r << 16 | g << 8 | b) & -1;
                }
                // entry 0 is transparent
                palettes[i][0] = 0;
            }
            catch (IOException e) {
            }
        }
    }

    public static void resetPendingIndex() {
        pendingIndex = 0;
    }

    /**
     * A non-atomic call resets pendingIndex to 0, so queued slot loads start again from the first
     * entry, and processNextPending skips slots already filled. A FrameSet that fails to build is
     * returned as null and not cached, so a later call tries again.
     */
    public static FrameSet getFrameSet(int index, boolean atomic) {
        FrameSet s;
        if (!atomic) {
            ImageCache.resetPendingIndex();
        }
        if (spriteCache == null) {
            spriteCache = new Hashtable();
        } else if ((s = (FrameSet)spriteCache.get(new Integer(index))) != null) {
            return s;
        }
        s = null;
        try {
            s = new FrameSet(index, atomic);
        }
        catch (IOException e) {
        }
        if (s != null) {
            spriteCache.put(new Integer(index), s);
        }
        return s;
    }

    public static FrameSet getFrameSet(int index) {
        return ImageCache.getFrameSet(index, false);
    }

    public static FrameSet[] getSprites(int[] indices, boolean atomic) {
        FrameSet[] results = new FrameSet[indices.length];
        for (int i = 0; i < indices.length; ++i) {
            results[i] = ImageCache.getFrameSet(indices[i], atomic);
        }
        return results;
    }

    private static ClippedImage findCachedImage(int id, int mode, int scaleX, int scaleY, int k) {
        if (imageTable == null) {
            return null;
        }
        // For example, mode 0, scale 1024 and id 7 give "0.1024.1024.7". The last argument takes
        // no part in the key.
        String key = "" + mode + "." + scaleX + "." + scaleY + "." + id;
        return (ClippedImage)imageTable.get(key);
    }

    private static void cacheImage(ClippedImage ii, int id, int mode, int scaleX, int scaleY, int k) {
        if (imageTable == null) {
            imageTable = new Hashtable();
        }
        String key = "" + mode + "." + scaleX + "." + scaleY + "." + id;
        imageTable.put(key, ii);
    }

    public static Image getImage(int id, int mode, int scale) {
        return ImageCache.getImageHolder(id, mode, scale).getImage();
    }

    /**
     * Returns null for id -1. The resource read here is a small header: its first byte's high
     * nibble plus one is a frame count, then come the id and format byte of the pixel data. The
     * caller's mode is passed on as flip bits, and the scale is multiplied by the frame count.
     */
    public static ClippedImage getImageHolder(int id, int mode, int scale) {
        ClippedImage ii = null;
        if (id == -1) {
            return ii;
        }
        ii = ImageCache.findCachedImage(id, mode, scale, scale, 0);
        if (ii != null) {
            return ii;
        }
        DataReader in = GameCanvas.loadFrameSet(id);
        try {
            // For example, a first byte of 0x20 gives 3 frames.
            int nFrames = 1 + (in.readUnsignedByte() >> 4);
            ii = ImageCache.decodeImage(in.readInt(), in.readUnsignedByte(), mode, nFrames * scale);
        }
        catch (IOException e) {
        }
        ImageCache.cacheImage(ii, id, mode, scale, scale, 0);
        return ii;
    }

    private static void queueLoad(int index, int id, int mode, int anim, int scale) {
        if (pendingLoads == null) {
            pendingLoads = new int[2930];
        }
        // i is the int offset of the new entry; when it reaches the array length the array is
        // doubled. The first size, 2930, holds 586 entries of five.
        int i = 5 * pendingCount;
        if (i == pendingLoads.length) {
            int[] grown = new int[pendingLoads.length << 1];
            System.arraycopy(pendingLoads, 0, grown, 0, i);
            pendingLoads = grown;
        }
        pendingLoads[i] = index;
        pendingLoads[i + 1] = id;
        pendingLoads[i + 2] = mode;
        pendingLoads[i + 3] = anim;
        pendingLoads[i + 4] = scale;
        ++pendingCount;
        // keep the queue sorted by resource id
        while (i > 0 && pendingLoads[i + 1] < pendingLoads[i + 1 - 5]) {
            ImageCache.swapRange(pendingLoads, i, i - 5, 5);
            i -= 5;
        }
    }

    /**
     * Reuses the newest slot with the same id, format and scale key, and otherwise appends one.
     * result needs at least two entries: [0] gets the slot index and [1] the variant. The key is
     * (scale - 1) << 8, so scale 1 gives 0 and scale 2 gives 256.
     */
    public static void findOrAddSlot(int id, int type, int variant, int scale, boolean immediate, int[] result) {
        int index;
        boolean storeVariant = true;
        int anim = 0;
        result[1] = 0;
        int flags = scale - 1 << 8 | anim;
        index = ImageCache.findSlot(id, type, flags);
        if (index == -1) {
            index = imageSlots.size();
            // The slot count has reached array capacity, so all four parallel arrays double
            // together to keep their indexes aligned.
            if (index == slotIds.length) {
                int[] newIds = new int[index << 1];
                byte[] newFormats = new byte[index << 1];
                short[] newFlags = new short[index << 1];
                short[] newScaleKeys = new short[index << 1];
                System.arraycopy(slotIds, 0, newIds, 0, index);
                System.arraycopy(slotFormats, 0, newFormats, 0, index);
                System.arraycopy(slotFlags, 0, newFlags, 0, index);
                System.arraycopy(slotScaleKeys, 0, newScaleKeys, 0, index);
                slotIds = newIds;
                slotFormats = newFormats;
                slotFlags = newFlags;
                slotScaleKeys = newScaleKeys;
            }
            ImageCache.slotFlags[index] = 0;
            ImageCache.slotIds[index] = id;
            ImageCache.slotFormats[index] = (byte)type;
            ImageCache.slotScaleKeys[index] = (short)flags;
            if (index == imageSlots.size()) {
                ImageCache.imageSlots.addElement(null);
            }
            // scale << 10 turns the whole-number factor into the 1024-based scale that
            // decodePixels expects; a factor of 2 becomes 2048.
            if (immediate) {
                ClippedImage ii = ImageCache.decodeImage(id, type, anim, scale << 10);
                ImageCache.imageSlots.setElementAt(ii, index);
            } else {
                ImageCache.queueLoad(index, id, type, anim, scale);
            }
        }
        result[0] = index;
        if (storeVariant) {
            result[1] = variant;
        }
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    /**
     * Needs a non-empty queue with pendingIndex below pendingCount; getPendingCount tells callers
     * whether there is work.
     */
    public static void processNextPending() {
        int i = pendingIndex * 5;
        int index = pendingLoads[i++];
        if (ImageCache.getSlot(index) == null) {
            // The arguments are read left to right, so they take id, format, flip bits and scale
            // from the entry in queue order.
            ClippedImage ii = ImageCache.decodeImage(pendingLoads[i++], pendingLoads[i++], pendingLoads[i++], pendingLoads[i] << 10);
            ImageCache.imageSlots.setElementAt(ii, index);
        }
        // After the last entry the whole queue is dropped, and later queueLoad calls start a fresh
        // array.
        if (++pendingIndex == pendingCount) {
            ImageCache.clearPending();
        }
    }

    private static void clearPending() {
        pendingLoads = null;
        pendingIndex = 0;
        pendingCount = 0;
    }

    /**
     * Swaps size consecutive ints starting at a with those starting at b, one pair at a time.
     */
    public static void swapRange(int[] array, int a, int b, int size) {
        while (--size >= 0) {
            int t = array[a];
            array[a] = array[b];
            array[b] = t;
            ++a;
            ++b;
        }
    }

    /**
     * Format 253 passes the id straight to ClippedImage. Otherwise the first two bytes hold the
     * width in big-endian order, and the height comes from the bytes left after the header.
     * Example: a 1010-byte paletted resource of width 50 gives (1010 - 10) / 50 = 20 rows; a
     * 302-byte RGB resource of width 10 gives 30 bytes per row and 10 rows.
     */
    private static ClippedImage decodeImage(int id, int mode, int anim, int scale) {
        if (mode == 253) {
            return new ClippedImage(id);
        }
        byte[] data = GameCanvas.getResourceBytes(id);
        int w = data[0] << 8 | data[1] & 255;
        int[] pal = null;
        int fmt;
        int dataStart;
        int h;
        if (mode != 254 && mode != 255) {
            // paletted image, pixel data starts after a 10 byte header
            dataStart = 10;
            h = (data.length - dataStart) / w;
            // The format value is used as a palette index, so it must be below palettes.length.
            pal = palettes[mode];
            fmt = -1;
        } else {
            // 254: RGB, 255: ARGB
            fmt = mode;
            dataStart = 2;
            int rowBytes = (data.length - dataStart) / w;
            if (mode == 254) {
                h = rowBytes / 3;
            } else {
                h = rowBytes >> 2;
            }
        }
        return ImageCache.createImageHolder(pal, data, w, h, fmt, dataStart, anim, scale);
    }

    /**
     * 100 at scale 512 gives 50, and 1 at scale 512 gives 0, which is raised to 1 so no image is
     * empty.
     */
    private static int scaleDimension(int size, int scale) {
        int newSize = size * scale >> 10;
        return newSize > 0 ? newSize : 1;
    }

    /**
     * Source bytes per pixel are 1 for paletted, 3 for RGB and 4 for ARGB. Each output pixel
     * samples the source at (coordinate << 10) / scale, so at scale 512 output row 3 reads source
     * row 6, and at 2048 output rows 4 and 5 both read source row 2.
     */
    private static int[] decodePixels(int[] pal, byte[] data, int w, int h, int fmt, int pos, int extra, int scale) {
        int bpp = 4;
        if (fmt == -1) {
            bpp = 1;
        } else if (fmt == 254) {
            bpp = 3;
        }
        int srcW = w;
        w = ImageCache.scaleDimension(w, scale);
        h = ImageCache.scaleDimension(h, scale);
        int[] pixels = new int[w * h];
        int index = 0;
        for (int j = 0; j < h; ++j) {
            int sy = j;
            if (scale != 1024) {
                sy = (sy << 10) / scale;
            }
            int p = pos + sy * (srcW * bpp);
            // At 1:1, paletted rows map index for index, so the whole row is looked up without
            // per-pixel sampling.
            if (fmt == -1 && scale == 1024) {
                int i = p;
                int count = w;
                while (--count >= 0) {
                    pixels[index++] = pal[data[i++] & 255];
                }
                continue;
            }
            for (int i = 0; i < w; ++i) {
                int sx = i;
                if (scale != 1024) {
                    sx = (sx << 10) / scale;
                }
                int q = p + sx * bpp;
                if (fmt == -1) {
                    pixels[index++] = pal[data[q] & 255];
                    continue;
                }
                // Source bytes are ordered red, green, blue and then alpha for ARGB, and are
                // repacked with alpha in the top byte.
                int p1 = (data[q] & 255) << 16;
                int p2 = (data[++q] & 255) << 8;
                int p3 = data[++q] & 255;
                if (fmt == 255) {
                    int p4 = (data[++q] & 255) << 24;
                    pixels[index++] = p4 | p1 | p2 | p3;
                    continue;
                }
                // RGB pixels get a fully opaque alpha.
                pixels[index++] = -16777216 | p1 | p2 | p3;
            }
        }
        ImageCache.flipPixels(pixels, w, h, extra);
        return pixels;
    }

    /**
     * Asks createRGBImage to use alpha except for RGB (254), whose pixels are opaque anyway.
     */
    public static ClippedImage createImageHolder(int[] pal, byte[] data, int w, int h, int fmt, int pos, int extra, int scale) {
        int[] pixels = ImageCache.decodePixels(pal, data, w, h, fmt, pos, extra, scale);
        w = ImageCache.scaleDimension(w, scale);
        h = ImageCache.scaleDimension(h, scale);
        return new ClippedImage(Image.createRGBImage(pixels, w, h, fmt != 254));
    }

    /**
     * Bit 0 mirrors each row and bit 1 mirrors each column; with both set the buffer is reversed.
     * Any other non-zero value with bit 0 clear takes the column branch.
     */
    public static void flipPixels(int[] pixels, int w, int h, int extra) {
        if (extra == 0) {
            return;
        }
        if ((extra & 3) == 3) {
            // both flips: reverse the whole buffer
            int lim = w * h >> 1;
            int j = w * h - 1;
            int i = 0;
            while (j >= lim) {
                int temp = pixels[j];
                pixels[j--] = pixels[i];
                pixels[i++] = temp;
            }
        } else if ((extra & 1) != 0) {
            // Swaps pixel k with w - 1 - k for k below w / 2, then jumps to the next row. Example
            // w = 5: it swaps 0 with 4 and 1 with 3, stops at 2, and 2 + 3 moves to 5.
            int centre = w >> 1;
            int p1 = 0;
            int j = h;
            while (--j >= 0) {
                int p2 = p1 + w - 1;
                int end = p1 + centre;
                while (p1 < end) {
                    int temp = pixels[p1];
                    pixels[p1++] = pixels[p2];
                    pixels[p2--] = temp;
                }
                p1 += w - centre;
            }
        } else {
            // For each column, swaps row r with row h - 1 - r for r below h / 2, stepping w ints
            // per row; an odd middle row stays put.
            int centre = h >> 1;
            int rightcol = (h - 1) * w;
            int j = w;
            while (--j >= 0) {
                int pos = j;
                int rpos = j + rightcol;
                int limit = pos + centre * w;
                while (pos < limit) {
                    int temp = pixels[pos];
                    pixels[pos] = pixels[rpos];
                    pixels[rpos] = temp;
                    pos += w;
                    rpos -= w;
                }
            }
        }
    }

    public static void touchSprite(FrameSet s, int mode) {
    }

    /**
     * Searches newest first, so the highest matching index wins. Id -1 matches any slot with id -1
     * whatever its format and scale key. Formats are compared as unsigned bytes.
     */
    private static int findSlot(int id, int type, int flags) {
        int i = imageSlots.size();
        while (--i >= 0) {
            if (ImageCache.slotIds[i] != id || id != -1 && (type != (ImageCache.slotFormats[i] & 255) || flags != ImageCache.slotScaleKeys[i])) continue;
            return i;
        }
        return -1;
    }

    /**
     * Builds a PNG file whose image data is stored in uncompressed deflate blocks.
     */
    public static byte[] encodePng(int[] pal, byte[] data, int w, int h, int fmt, int pos, int extra, int scale) {
        // These use the same bits as flipPixels, applied here by reading rows and columns in
        // reverse while copying.
        boolean flipX = (extra & 1) != 0;
        boolean flipY = (extra & 2) != 0;
        boolean equal = fmt == -1 && pos != 0;
        int outBpp = 4;
        int bpp = 4;
        int palLen = 0;
        // For a palette, palLen covers 3 bytes per colour plus 12 bytes of PLTE length, type and
        // CRC, plus 13 bytes of tRNS, which are one data byte with its length, type and CRC. RGB
        // (254) is written as RGBA, so output stays at 4 bytes per pixel.
        if (fmt == -1) {
            outBpp = 1;
            bpp = 1;
            // PLTE chunk plus a one-entry tRNS chunk
            palLen = 3 * pal.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
        } else if (fmt == 254) {
            bpp = 3;
        }
        int srcW = w;
        int dstW = w * scale >> 10;
        w = dstW > 0 ? dstW : 1;
        int dstH = h * scale >> 10;
        h = dstH > 0 ? dstH : 1;
        // stored blocks hold whole rows only
        int blockSize = 65531;
        // Example: 100 paletted pixels per row makes rows 101 bytes long, and 65531 - 65531 % 101
        // = 65448. With 50 rows, totalBytes = 5050, which fits one block.
        blockSize -= blockSize % (w * outBpp + 1);
        int totalBytes = w * h * outBpp + h;
        int blocks = (totalBytes - 1) / blockSize + 1;
        // The 6 covers the 2 zlib header bytes and the 4-byte Adler-32, plus 5 header bytes per
        // stored block; the 5050-byte example gives 5061.
        int dataLen = 6 + totalBytes + blocks * 5;
        // 57 is the 8-byte signature, 25 for IHDR, 12 for the IDAT length, type and CRC, and 12
        // for IEND.
        byte[] png = new byte[57 + dataLen + palLen];
        png[0] = -119;
        png[1] = 80;
        png[2] = 78;
        png[3] = 71;
        png[4] = 13;
        png[5] = 10;
        png[6] = 26;
        png[7] = 10;
        // IHDR is 13 bytes long, with its type at 12..15. Only the low 16 bits of width and height
        // are written, and the other bytes remain zero.
        png[11] = 13;
        png[12] = 73;
        png[13] = 72;
        png[14] = 68;
        png[15] = 82;
        png[18] = (byte)(w >> 8);
        png[19] = (byte)w;
        png[22] = (byte)(h >> 8);
        png[23] = (byte)h;
        // Bit depth is 8, and colour type is 3 for a palette or 6 for RGBA; the compression,
        // filter and interlace bytes stay 0.
        png[24] = 8;
        png[25] = (byte)(fmt == -1 ? 3 : 6);
        // The chunk CRC covers its type and data: 17 bytes from offset 12.
        int hdrCrc = ImageCache.crc32(png, 12, 17);
        png[29] = (byte)(hdrCrc >> 24);
        png[30] = (byte)(hdrCrc >> 16);
        png[31] = (byte)(hdrCrc >> 8);
        png[32] = (byte)hdrCrc;
        int crcPos = 33;
        if (fmt == -1) {
            int palSize = pal.length * 3;
            png[35] = (byte)(palSize >> 8);
            png[36] = (byte)palSize;
            png[37] = 80;
            png[38] = 76;
            png[39] = 84;
            png[40] = 69;
            crcPos = 41;
            for (int i = 0; i < pal.length; ++i) {
                png[crcPos++] = (byte)(pal[i] >> 16);
                png[crcPos++] = (byte)(pal[i] >> 8);
                png[crcPos++] = (byte)pal[i];
            }
            // Covers the PLTE type and the palette bytes.
            int chunkCrc = ImageCache.crc32(png, crcPos - palSize - 4, palSize + 4);
            png[crcPos++] = (byte)(chunkCrc >>> 24);
            png[crcPos++] = (byte)(chunkCrc >>> 16);
            png[crcPos++] = (byte)(chunkCrc >>> 8);
            png[crcPos++] = (byte)chunkCrc;
            // Skips the three zero high bytes of the tRNS length.
            crcPos += 3;
            png[crcPos++] = 1;
            png[crcPos++] = 116;
            png[crcPos++] = 82;
            png[crcPos++] = 78;
            png[crcPos++] = 83;
            // alpha of palette entry 0 stays 0
            ++crcPos;
            chunkCrc = ImageCache.crc32(png, crcPos - 5, 5);
            png[crcPos++] = (byte)(chunkCrc >>> 24);
            png[crcPos++] = (byte)(chunkCrc >>> 16);
            png[crcPos++] = (byte)(chunkCrc >>> 8);
            png[crcPos++] = (byte)chunkCrc;
        }
        png[crcPos++] = (byte)(dataLen >> 24);
        png[crcPos++] = (byte)(dataLen >> 16);
        png[crcPos++] = (byte)(dataLen >> 8);
        png[crcPos++] = (byte)dataLen;
        int idatStart = crcPos;
        png[crcPos++] = 73;
        png[crcPos++] = 68;
        png[crcPos++] = 65;
        png[crcPos++] = 84;
        // 120 and 1 form a zlib header for deflate whose check bits are valid.
        png[crcPos++] = 120;
        png[crcPos++] = 1;
        int adler = 1;
        int len = blockSize;
        int srcY = 0;
        boolean simpleCopy = scale == 1024 && extra == 0 && equal;
        int bbLen = outBpp * w;
        for (int b = 0; b < blocks; ++b) {
            // The final block sets BFINAL, and the zero left in the type bits marks a stored
            // block. The final length is the remainder, so 5050 bytes in 65448-byte blocks gives
            // 5050.
            if (b == blocks - 1) {
                png[crcPos] = 1;
                len = (totalBytes - 1) % blockSize + 1;
            }
            ++crcPos;
            // LEN is little-endian, followed by NLEN, its ones' complement.
            png[crcPos++] = (byte)len;
            png[crcPos++] = (byte)(len >> 8);
            int nLen = len ^ 65535;
            png[crcPos++] = (byte)nLen;
            png[crcPos++] = (byte)(nLen >> 8);
            // n counts the filter byte plus one row at a time. Because blockSize holds whole rows,
            // every block ends on a row boundary and srcY carries on into the next block.
            for (int n = 0; srcY < h && n < len; n += bbLen, ++srcY) {
                ++n;
                // filter type byte stays 0
                ++crcPos;
                // flipY reads rows bottom-up, and the sampling then maps that output row back to a
                // source row.
                int sy = flipY ? h - srcY - 1 : srcY;
                if (scale != 1024) {
                    sy = (sy << 10) / scale;
                }
                int p = sy * (srcW * bpp) + pos;
                if (fmt == -1 && scale == 1024) {
                    if (flipX) {
                        int i = p + w - 1;
                        int count = w;
                        while (--count >= 0) {
                            png[crcPos++] = data[i--];
                        }
                    } else {
                        int i = p;
                        int count = w;
                        while (--count >= 0) {
                            png[crcPos++] = data[i++];
                        }
                    }
                } else {
                    for (int i = 0; i < w; ++i) {
                        int sx = flipX ? w - i - 1 : i;
                        if (scale != 1024) {
                            sx = (sx << 10) / scale;
                        }
                        int src = p + sx * bpp;
                        png[crcPos++] = data[src];
                        if (fmt != -1) {
                            png[crcPos++] = data[++src];
                            png[crcPos++] = data[++src];
                            // RGB input gets an opaque alpha byte (-1) to fill the RGBA slot.
                            png[crcPos++] = fmt == 255 ? data[++src] : (byte)-1;
                        }
                    }
                }
            }
            if (simpleCopy) continue;
            // Extends the running checksum over the block's bytes just written, which end at
            // crcPos.
            adler = ImageCache.adler32(png, crcPos - len, len, adler);
        }
        if (simpleCopy) {
            // the source already carries the Adler-32 and CRC values
            png[crcPos++] = data[2];
            png[crcPos++] = data[3];
            png[crcPos++] = data[4];
            png[crcPos++] = data[5];
            png[crcPos++] = data[6];
            png[crcPos++] = data[7];
            png[crcPos++] = data[8];
            png[crcPos] = data[9];
        } else {
            png[crcPos++] = (byte)(adler >>> 24);
            png[crcPos++] = (byte)(adler >>> 16);
            png[crcPos++] = (byte)(adler >>> 8);
            png[crcPos++] = (byte)adler;
            // The IDAT CRC runs from its type bytes through the Adler-32.
            int crc = ImageCache.crc32(png, idatStart, crcPos - idatStart);
            png[crcPos++] = (byte)(crc >>> 24);
            png[crcPos++] = (byte)(crc >>> 16);
            png[crcPos++] = (byte)(crc >>> 8);
            png[crcPos] = (byte)crc;
        }
        // Steps past the last CRC byte and the four zero bytes of the IEND length.
        crcPos += 5;
        png[crcPos++] = 73;
        png[crcPos++] = 69;
        png[crcPos++] = 78;
        png[crcPos++] = 68;
        // These four bytes are the fixed CRC of an empty IEND chunk.
        png[crcPos++] = -82;
        png[crcPos++] = 66;
        png[crcPos++] = 96;
        png[crcPos] = -126;
        return png;
    }

    /**
     * The low half is the running byte sum and the high half the sum of those sums, each modulo
     * 65521. Passing the previous result continues the checksum across blocks; the start value 1
     * means an empty input.
     */
    private static int adler32(byte[] data, int pos, int len, int adler) {
        int s1 = adler >>> 16;
        int s2 = adler & 65535;
        int to = pos + len;
        for (int i = pos; i < to; ++i) {
            s2 = (s2 + (data[i] & 255)) % 65521;
            s1 = (s1 + s2) % 65521;
        }
        return (s1 << 16) + s2;
    }

    /**
     * The table uses the reflected CRC-32 polynomial of PNG; each entry keeps its value after all
     * 8 bit steps. Sign extension of data[i] does not matter because only the low 8 bits of the
     * xor index the table.
     */
    private static int crc32(byte[] data, int pos, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < crcTable.length; ++n) {
                int c = n;
                for (int bit = 0; bit < 8; ++bit) {
                    if ((c & 1) != 0) {
                        c = -306674912 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                    ImageCache.crcTable[n] = c;
                }
            }
        }
        int crc = -1;
        int to = pos + len;
        for (int i = pos; i < to; ++i) {
            crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
        }
        return crc ^ -1;
    }

    public static void initialize() {
    }

    /**
     * Vector.elementAt throws for an index outside the slots, and returns null for a slot still
     * waiting to decode.
     */
    public static ClippedImage getSlot(int index) {
        return (ClippedImage)imageSlots.elementAt(index);
    }

    /**
     * Blends each channel separately with lerp at fraction q / r. Green is blended in place at
     * bits 8..15 and then masked. With q = 1 and r = 2, 0xFF000000 and 0xFF0000FF give 0xFF00007F.
     */
    public static int blendColor(int p1, int p2, int q, int r) {
        return ImageCache.lerp(p1 >>> 24, p2 >>> 24, q, r) << 24 | ImageCache.lerp(p1 >> 16 & 255, p2 >> 16 & 255, q, r) << 16 | ImageCache.lerp(p1 & 65280, p2 & 65280, q, r) & 65280 | ImageCache.lerp(p1 & 255, p2 & 255, q, r);
    }

    /**
     * q = 0 gives p1 and q = r gives p2. Integer division truncates toward zero, and r = 0 throws
     * ArithmeticException.
     */
    public static int lerp(int p1, int p2, int q, int r) {
        return p1 + (p2 - p1) * q / r;
    }
}
