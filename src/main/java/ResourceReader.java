/*
 * Reads length-prefixed blocks from a classpath resource through a DataInputStream. Each block
 * begins with a big-endian int length; readSection and skipChunk also expect a 16-bit field after
 * it, while readArray and skipSection do not. Callers must therefore use the method that matches
 * each block's layout, in stream order. open must be called before any read, and the path
 * constructor runs garbage collection before and after opening.
 */
import java.io.DataInputStream;

class ResourceReader {

    private DataInputStream input;
    private byte[] buffer;

    ResourceReader() {
        this.buffer = null;
    }

    ResourceReader(String path) {
        this.buffer = null;
        System.gc();
        open(path);
        System.gc();
    }

    public void open(String path) {
        input = new DataInputStream(getClass().getResourceAsStream(path));
    }

    public void close() throws Exception {
        input.close();
        if (buffer != null) {
            buffer = null;
        }
        System.gc();
    }

    public byte[] readArray() throws Exception {
        // The array is sized from the length read from the stream, and its bytes are then read one
        // at a time.
        byte[] data = new byte[input.readInt()];
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte)input.read();
            }
        } catch (Exception e) {
        }
        return data;
    }

    public void skipSection() throws Exception {
        input.skipBytes(input.readInt());
    }

    public int readSection(byte[] dest) throws Exception {
        int length = input.readInt();
        // The 16-bit field is read past so the next bytes are the block body; dest must hold at
        // least length bytes.
        int flags = input.readShort() & 0xffff;
        int checksum = 0;
        try {
            for (int index = 0; index < length; index++) {
                dest[index] = (byte)input.read();
                checksum += dest[index] & 0xff;
            }
        } catch (Exception e) {
        }
        return length;
    }

    public void skipChunk() throws Exception {
        // The extra 2 covers the 16-bit field that follows the length.
        input.skipBytes(input.readInt() + 2);
    }
}
