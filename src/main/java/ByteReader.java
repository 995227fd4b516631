/*
 * Reads big-endian primitive values from a slice of a byte array through a DataInputStream, and
 * can hand that slice back as an array. wrap sets up the stream over data[offset, offset + length)
 * and keeps the array and its bounds for toByteArray. Each read method rethrows end of data as
 * EOFException and turns any other IOException into false or zero.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class ByteReader implements DataReader {
    private boolean wrapped;
    private int length;
    private int offset;
    private DataInputStream input;
    private byte[] buffer;
    private ByteArrayOutputStream output;

    private ByteReader() {
    }

    /**
     * The stream reads only length bytes starting at offset. The array is kept as given, so later
     * changes to data appear in both reads and toByteArray.
     */
    public static ByteReader wrap(byte[] data, int offset, int length) {
        ByteReader reader = new ByteReader();
        ByteArrayInputStream source = new ByteArrayInputStream(data, offset, length);
        reader.input = new DataInputStream(source);
        reader.buffer = data;
        reader.length = length;
        reader.offset = offset;
        reader.wrapped = true;
        return reader;
    }

    /**
     * A wrapped reader returns the slice length passed to wrap, not the number of bytes still
     * unread.
     */
    public int readVarInt() {
        if (wrapped) {
            return length;
        }
        return output.size();
    }

    /**
     * Reads one byte, and any nonzero byte is true. A failed read also gives false, so callers
     * cannot tell that apart from a stored false.
     */
    public boolean readBoolean() throws EOFException {
        try {
            return input.readBoolean();
        } catch (EOFException eof) {
            throw eof;
        } catch (IOException io) {
            return false;
        }
    }

    public byte readByte() throws EOFException {
        try {
            return input.readByte();
        } catch (EOFException eof) {
            throw eof;
        } catch (IOException io) {
            return 0;
        }
    }

    public int readUnsignedByte() throws EOFException {
        try {
            return input.readUnsignedByte();
        } catch (EOFException eof) {
            throw eof;
        } catch (IOException io) {
            return 0;
        }
    }

    /**
     * Reads two bytes with the high byte first: bytes 0x01 then 0x02 give 258.
     */
    public short readShort() throws EOFException {
        try {
            return input.readShort();
        } catch (EOFException eof) {
            throw eof;
        } catch (IOException io) {
            return 0;
        }
    }

    public int readInt() throws EOFException {
        try {
            return input.readInt();
        } catch (EOFException eof) {
            throw eof;
        } catch (IOException io) {
            return 0;
        }
    }

    /**
     * When the slice covers the whole array, the same array is returned and shared with the
     * caller. Otherwise a copy is made: offset 2 and length 3 over an 8-byte array give a new
     * 3-byte array holding data[2..4].
     */
    public byte[] toByteArray() {
        if (wrapped) {
            if (offset == 0 && length == buffer.length) {
                return buffer;
            }
            byte[] copy = new byte[length];
            System.arraycopy(buffer, offset, copy, 0, length);
            return copy;
        }
        return output.toByteArray();
    }
}
