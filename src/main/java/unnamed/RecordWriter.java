/*
 * Serializes a tagged byte stream into an in-memory buffer, where blocks are bracketed by a start
 * marker (tag 1) and end marker (tag 2), each followed by a block id byte, and strings are written
 * as tag 3, a varint length and the string's bytes. Key/string pairs added with addPending are
 * held back and written as one counted group just before the next marker or string, so startBlock
 * must be called before addPending.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordWriter {
    public ByteArrayOutputStream buffer;
    public DataOutputStream dataOut;
    /**
     * Hold up to 95 pending pairs in parallel by index; pendingCount is -1 while no block is open.
     */
    public String[] pendingStrings;
    public int[] pendingKeys;
    public int pendingCount;

    public RecordWriter() {
        this.pendingStrings = new String[95];
        this.pendingKeys = new int[95];
        this.pendingCount = -1;
        this.buffer = new ByteArrayOutputStream();
        this.dataOut = new DataOutputStream(this.buffer);
    }

    public final void startBlock(int blockId) {
        this.flushPending();
        try {
            this.dataOut.writeByte(1);
            this.dataOut.writeByte(blockId);
        } catch (IOException e) {}
        this.pendingCount = 0;
    }

    /**
     * Writes the varint pair count, then for each pair a single key byte and a tag-3 string
     * record, e.g. one pair (7, "ab") gives varint 1, 7, 3, varint 2, 'a', 'b'.
     */
    private void flushPending() {
        try {
            // A count of -1 means no block has been opened since the last flush, so nothing is
            // written, not even a zero count.
            if (this.pendingCount == -1) return;
            MobileUtils.writeVarint(this.dataOut, this.pendingCount);
            for (int index = 0; index < this.pendingCount; index++) {
                this.dataOut.writeByte(this.pendingKeys[index]);
                this.writeStringBytes(this.pendingStrings[index]);
            }
            this.pendingCount = -1;
        } catch (IOException e) {}
    }

    public final void addPending(int key, String value) {
        // Pairs with key 0 or a null value are dropped silently.
        if (key != 0 && value != null) {
            this.pendingKeys[this.pendingCount] = key;
            this.pendingStrings[this.pendingCount] = (value == null) ? "" : value;
            this.pendingCount++;
        }
    }

    public final void endBlock(int blockId) {
        try {
            this.flushPending();
            this.dataOut.writeByte(2);
            this.dataOut.writeByte(blockId);
        } catch (IOException e) {}
    }

    public final void writeString(String value) {
        this.flushPending();
        this.writeStringBytes(value);
    }

    private void writeStringBytes(String value) {
        try {
            // getBytes uses the platform default charset, so the written length is a byte count,
            // not a character count.
            byte[] byteData = value.getBytes();
            this.dataOut.writeByte(3);
            MobileUtils.writeVarint(this.dataOut, byteData.length);
            this.dataOut.write(byteData);
        } catch (IOException e) {}
    }

    public final byte[] toBytes() {
        return this.buffer.toByteArray();
    }
}
