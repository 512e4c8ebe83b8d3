/*
 * Decodes a tree of tagged values from any InputStream or byte array, passing single and bulk
 * reads through to the wrapped source. Each value starts with a tag byte: 5 null, 3 UTF-8 string,
 * 1 vector, 2 string-keyed hashtable, 4 form part. Strings, collections and part payloads carry a
 * length prefix read by readLength. Vectors and hashtables call readObject for each element, so
 * nesting can go to any depth. A wrong tag or a stream that ends early raises an exception rather
 * than returning partial data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class TypedStreamReader extends InputStream {
    public InputStream source;

    public TypedStreamReader(InputStream inputStream) {
        this.source = inputStream;
    }

    public TypedStreamReader(byte[] data) {
        source = new ByteArrayInputStream(data);
    }

    public final int read() throws IOException {
        return source.read();
    }

    public final int read(byte[] buffer, int off, int len) throws IOException {
        return source.read(buffer, off, len);
    }

    // Variable-length length prefix: 7 bits per byte, high bit set on all but the last byte.
    public final int readLength() throws IOException {
        // Starting at 128 forces the first read. Example: bytes 0x81 0x00 give (1 << 7) | 0 = 128,
        // and a single 0x00 gives 0.
        int byteRead = 128;
        int length = 0;
        while (true) {
            if ((byteRead & 128) == 0) {
                return length;
            }
            byteRead = read();
            if (byteRead == -1) {
                throw new EOFException();
            }
            length = byteRead & 127 | (length << 7);
        }
    }

    public final Object readObject() throws Exception {
        // At end of stream read() returns -1, which matches no tag and ends in the
        // unsupported-type exception.
        int unmaskedByte = read();
        if (5 != unmaskedByte) {
            if (3 == unmaskedByte) {
                return readString();
            }
            if (1 == unmaskedByte) {
                return readVector();
            }
            if (2 == unmaskedByte) {
                return readHashtable();
            }
            if (4 == unmaskedByte) {
                return readPart();
            }
            throw new Exception("Unsupported type specifier: " + unmaskedByte);
        }
        return null;
    }

    /**
     * The length counts entries, and each key must carry tag 3. A repeated key replaces the
     * earlier value. A value tagged 5 decodes to null and leaves the key out, as Hashtable holds
     * no null.
     */
    private Hashtable readHashtable() throws Exception {
        Hashtable hashtable = new Hashtable();
        int readLength = readLength();
        for (int i = 0; i < readLength; i++) {
            int keyTag = read();
            if (3 != keyTag) {
                throw new Exception("Invalid object type as map key: " + keyTag);
            }
            String key = readString();
            Object value = readObject();
            if (value != null) {
                hashtable.put(key, value);
            } else {
                hashtable.remove(key);
            }
        }
        return hashtable;
    }

    /**
     * Elements tagged 5 are kept as null entries, because Vector accepts null.
     */
    private Vector readVector() throws Exception {
        Vector vector = new Vector();
        int readLength = readLength();
        for (int i = 0; i < readLength; i++) {
            vector.addElement(readObject());
        }
        return vector;
    }

    private String readString() throws Exception {
        // The prefix counts UTF-8 bytes, not characters.
        byte[] readStringContents = readBytes(this, readLength());
        try {
            return new String(readStringContents, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Exception("String was not UTF-8");
        }
    }

    /**
     * The fields come in a fixed order: name, content type and cid, each with its own string tag,
     * then a length-prefixed payload with no tag. FormPart receives them in that order.
     */
    public final FormPart readPart() throws Exception {
        int nameTag = read();
        if (3 != nameTag) {
            throw new Exception("The filename of an MMFPart was not a string, it was: " + nameTag);
        }
        String name = readString();
        int contentTypeTag = read();
        if (3 != contentTypeTag) {
            throw new Exception("The content-type of an MMFPart was not a string, it was: " + contentTypeTag);
        }
        String contentType = readString();
        int cidTag = read();
        if (3 != cidTag) {
            throw new Exception("The cid of an MMFPart was not a string, it was: " + cidTag);
        }
        return new FormPart(name, contentType, readString(), readBytes(this, readLength()));
    }

    /**
     * Example: a length of 10000 starts with a 4096-byte buffer, doubles it to 8192, and then
     * grows it by the remaining 1808 bytes to exactly 10000. A length of 0 returns an empty array
     * without reading.
     */
    private static byte[] readBytes(InputStream stream, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid length: " + length);
        }
        // the buffer grows with the data actually received, up to the announced length
        byte[] bytes = new byte[Math.min(length, 4096)];
        int offset = 0;
        while (true) {
            int current = offset;
            if (offset == length) {
                return bytes;
            }
            if (current == bytes.length) {
                byte[] grown = new byte[current + Math.min(current, length - current)];
                System.arraycopy(bytes, 0, grown, 0, current);
                bytes = grown;
            }
            int read;
            // A read may return fewer bytes than asked for, so the loop keeps going until the
            // count reaches length or the source ends.
            if ((read = stream.read(bytes, current, bytes.length - current)) == -1) {
                throw new EOFException("short read while reading asynch message");
            }
            offset = current + read;
        }
    }
}
