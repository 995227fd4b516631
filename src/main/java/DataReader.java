/*
 * Reads typed primitive values in sequence; the fixed-size reads signal end of data with
 * EOFException.
 */
import java.io.EOFException;

public interface DataReader
{
    int readVarInt();
    boolean readBoolean() throws EOFException;
    byte readByte() throws EOFException;
    int readUnsignedByte() throws EOFException;
    short readShort() throws EOFException;
    int readInt() throws EOFException;
}
