/*
 * Wraps a byte array payload with a version field starting at 1.
 */
package unnamed;

public final class DataBlock {
	public int version = 1;
	public byte[] data;

	public DataBlock(byte[] contents) {
		this.data = contents;
	}
}
