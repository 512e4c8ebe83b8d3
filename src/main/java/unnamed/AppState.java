package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The network state of the page on screen: its URL, the parts of its response by content id, the
 * images it uses and the queues of requests still to send.
 */
public final class AppState {
	/**
	 * Entry 0 queues page requests and entry 1 image requests. Each request is a Vector of method,
	 * URL, body, then three unused slots.
	 */
	public static Vector requestQueues = new Vector();
	public static Hashtable cidParts = new Hashtable();
	/**
	 * Images of the current page by URL; the string "null" marks one that is still loading.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * Images kept across pages, at most maxStoredImages; storedImageOrder lists their URLs from the
	 * least to the most recently used.
	 */
	public static Hashtable storedImages = new Hashtable();
	public static Vector storedImageOrder = new Vector();
	public static int maxStoredImages = 16;
	public static Vector deferredImageUrls = new Vector();
	private static String baseUrl;

	static {
		requestQueues.addElement(new Vector());
		requestQueues.addElement(new Vector());
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Keeps a fetched image for the page and for later pages, dropping the least recently used one
	 * past the limit.
	 */
	public static void storeImage(String url, Object image) {
		imageCache.put(url, image);
		if (storedImages.put(url, image) == null) {
			storedImageOrder.addElement(url);
			if (storedImageOrder.size() > maxStoredImages) {
				storedImages.remove(storedImageOrder.elementAt(0));
				storedImageOrder.removeElementAt(0);
			}
		}
	}

	/**
	 * A new page starts with its own parts and images; the stored images stay. Relative URLs
	 * resolve against the page's folder.
	 */
	public static void newPage(String url) {
		baseUrl = url.substring(0, url.lastIndexOf('/') + 1);
		cidParts.clear();
		imageCache.clear();
		deferredImageUrls.removeAllElements();
		((Vector) requestQueues.elementAt(1)).removeAllElements();
	}
}
