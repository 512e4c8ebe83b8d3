/*
 * Loads named fonts through BitmapFont and records, for each one that loads, an int triple and its
 * name in two parallel vectors. A failed load prints its stack trace and yields null, so nothing
 * is recorded. clear empties both vectors and the font cache.
 */
package unnamed;

import java.util.Vector;

public final class ResourceRegistry {
	// Entries for each stored resource
	private static Vector infos = new Vector();
	private static Vector names = new Vector();

	public static void load(String name, int frameOrClip) {
		loadResource(name, null);
	}

	public static void store(int index, int a, int b, String assetName, byte[] payload) {
		if (loadResource(assetName, payload) != null) {
			infos.addElement(new int[]{index, a, b});
			names.addElement(assetName);
		}
	}

	private static BitmapFont loadResource(String resName, byte[] buf) {
		BitmapFont font = null;
		try {
			font = BitmapFont.load(resName, buf);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return font;
	}

	public static void clear() {
		infos.removeAllElements();
		names.removeAllElements();
		BitmapFont.fontCache.clear();
	}
}
