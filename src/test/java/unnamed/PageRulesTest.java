/*
 * Checks static helpers directly, without a device: MobileUtils.resolveUrl, the cookie record that
 * serializeCookies writes and parseCookies reads, and the round trip from ValueStreamWriter to
 * TypedStreamReader. Each test builds its input in memory. The cookie test replaces the shared
 * CookieJar.cookies table.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules a page load rests on: URL resolution, the cookie record, and the stream format that
 * pages come in and form values go out in.
 */
public class PageRulesTest {

	@Test
	public void relativeUrlsResolveAgainstThePageFolder() {
		String base = "http://host:8080/app/";
		// The base ends in /, so plain and ./ names join it and ../ climbs one folder. A leading /
		// keeps the scheme and host, while // keeps only the scheme. A URL with its own scheme
		// stays as it is, and true as the last argument switches the result to https.
		assertEquals("http://host:8080/app/next.page", MobileUtils.resolveUrl(base, "next.page", false));
		assertEquals("http://host:8080/app/x.png", MobileUtils.resolveUrl(base, "./x.png", false));
		assertEquals("http://host:8080/top.page", MobileUtils.resolveUrl(base, "../top.page", false));
		assertEquals("http://host:8080/root.page", MobileUtils.resolveUrl(base, "/root.page", false));
		assertEquals("http://other/p", MobileUtils.resolveUrl(base, "//other/p", false));
		assertEquals("cid:logo.png", MobileUtils.resolveUrl(base, "cid:logo.png", false));
		assertEquals("https://host:8080/app/s", MobileUtils.resolveUrl(base, "s", true));
	}

	@Test
	public void cookiesWithAnExpiryAreKeptAndExpiredOnesDropped() throws Exception {
		Hashtable kept = new Hashtable();
		kept.put("cookie", "visits=3");
		kept.put("expires", "Fri, 01-Jan-2100 00:00:00 GMT");
		Hashtable session = new Hashtable();
		session.put("cookie", "s=1");
		CookieJar.cookies = new Hashtable();
		CookieJar.cookies.put("kept.example", kept);
		CookieJar.cookies.put("session.example", session);
		// Only cookies with an expires entry reach the record, so session.example, which has none,
		// must be absent.
		String record = MobileUtils.serializeCookies();
		assertFalse(record.indexOf("session.example") != -1);

		Hashtable read = MobileUtils.parseCookies(record);
		assertEquals("visits=3", ((Hashtable) read.get("kept.example")).get("cookie"));
		// Parsing adds a calendar entry to each cookie it keeps.
		assertTrue(((Hashtable) read.get("kept.example")).get("calendar") != null);

		// In the record each host sits in <k> tags and is followed by tab-ended name=value pairs.
		// An expiry in the past drops the host.
		String expired = "<k>old.example</k>\tcookie=x=1\texpires=Sun, 21-Oct-2007 09:51:24 GMT\t";
		assertFalse(MobileUtils.parseCookies(expired).containsKey("old.example"));
	}

	@Test
	public void valuesWrittenForAPostReadBackAsAPage() throws Exception {
		// 200 copies of é, each two bytes in UTF-8, make a 400-byte text.
		StringBuffer longText = new StringBuffer();
		for (int i = 0; i < 200; i++) {
			longText.append('\u00e9');
		}
		Vector list = new Vector();
		list.addElement("one");
		list.addElement(new Integer(2));
		Hashtable values = new Hashtable();
		values.put("text", longText.toString());
		values.put("list", list);
		values.put("part", new FormPart("photo", "image/png", "cid1", new byte[] { 1, 2, (byte) 0xff }));
		ValueStreamWriter out = new ValueStreamWriter();
		out.writeHashtable(values);

		Hashtable read = (Hashtable) new TypedStreamReader(out.toByteArray()).readObject();
		assertEquals(longText.toString(), read.get("text"));
		// The Integer 2 reads back as the text "2".
		assertEquals("2", ((Vector) read.get("list")).elementAt(1));
		FormPart part = (FormPart) read.get("part");
		assertEquals("photo", part.name);
		assertEquals("image/png", part.contentType);
		assertEquals("cid1", part.fileName);
		assertArrayEquals(new byte[] { 1, 2, (byte) 0xff }, part.data);
	}

	@Test
	public void aMapValueTaggedNullReadsAsAMissingKey() throws Exception {
		// {"a": null, "b": "x"}
		byte[] map = { 2, 2, 3, 1, 'a', 5, 3, 1, 'b', 3, 1, 'x' };
		Hashtable read = (Hashtable) new TypedStreamReader(map).readObject();
		assertFalse(read.containsKey("a"));
		assertEquals("x", read.get("b"));
	}
}
