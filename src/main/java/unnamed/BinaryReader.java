package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BinaryReader {

    private InputStream stream;
    private int version = 0;

    /**
     * Constructor taking the path to a binary file
     */
    public BinaryReader(String path) {
        // A missing resource gives a null stream. Every read then returns -1, or null for strings,
        // including the version.
        stream = this.getClass().getResourceAsStream(path);
        version = readInt();
    }

    /**
     * Return the file version
     */
    public final int getVersion() {
        return version;
    }

    /**
     * Read one byte from the opened file as an unsigned 8-bit integer
     */
    public final int readByte() {
        if (stream != null) {
            try {
                // At end of stream this is -1, the same value as a failure.
                return stream.read();
            } catch (IOException ioe) {
            }
        }
        return -1;
    }

    /**
     * Read a length-prefixed UTF-8 string
     */
    public final String readUtf() {
        if (stream != null) {
            try {
                int len;
                byte[] data = new byte[len = readInt()];
                // One read may return fewer bytes than asked for; reads go on until all are in.
                int n = 0, k;
                while (n < len && (k = stream.read(data, n, len - n)) > 0) {
                    n += k;
                }
                return new String(data, "UTF-8");
            } catch (IOException ioe) {
            }
        }
        return null;
    }

    /**
     * Read one 32-bit integer from the file
     */
    public final int readInt() {
        if (stream != null) {
            try {
                // Big-endian: operands are read left to right, so bytes 00 00 10 00 give 4096.
                return (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + (stream.read());
            } catch (IOException ioe) {
            }
        }
        return -1;
    }

    /**
     * Return a 32 bit fixed point scalar
     */
    public final int readScalar() {
        if (stream != null) {
            try {
                return (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + (stream.read());
            } catch (IOException ioe) {
            }
        }
        return -1;
    }

    /**
     * Return a 32 bit integer value
     */
    public final int readCount() {
        if (stream != null) {
            try {
                return (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + (stream.read());
            } catch (IOException ioe) {
            }
        }
        return -1;
    }

    /**
     * Return a new Vec2 with its x and y members read from the file as fixed point scalars
     */
    public final Vec2 readVector() {
        if (stream != null) {
            // x is read before y because arguments are evaluated left to right.
            return new Vec2(readScalar(), readScalar());
        } else {
            return new Vec2();
        }
    }

    /**
     * Close the file
     */
    public final void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ioe) {
            }
        }
    }
}
