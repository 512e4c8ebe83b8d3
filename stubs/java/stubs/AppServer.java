/*
 * Stand-in for the app server, which is not part of the project: the MIDlet is a thin client
 * that loads its pages from a server. This one serves, on 127.0.0.1, the files of one app folder,
 * so that the client can be run and tried on this machine:
 *
 *     java -cp <classes> stubs.AppServer <port> <appFolder>
 *
 * - A ".page" file is an XML file. It is answered in the page format the client reads with
 *   TypedStreamReader: one Hashtable written by ValueStreamWriter. The root <page> holds an
 *   optional <style> (its text goes to "style"), an optional <script src="x.asm"/> (the listing
 *   x.asm of the folder, assembled by ScriptAssembler, is sent as the part with content id x.asm,
 *   and "script" names that id) and one element that becomes "body". A root that is not <page> is
 *   the body itself. Each element becomes a Hashtable: "tag", its attributes as String values,
 *   "children" (a Vector, when it has child elements) and "text" (its text with runs of white
 *   space made one space, when there is any). An attribute value "cid:NAME" attaches the folder's
 *   file NAME as a part with content id NAME; the parts go to "parts".
 * - Placeholders "{name}" in attribute values and texts of the body are filled from the request:
 *   the values of a POST body (one Hashtable in the TypedStreamReader format), the query string,
 *   and "visits", the visit counter. "{name|upper}", "{name|lower}", "{name|length}" and
 *   "{name|reverse}" compute from the value. An unknown name gives "".
 * - Every page answer sets the cookie "visits", counted up from the Cookie the client sends back,
 *   with an expiry a year ahead.
 * - The body is gzipped when the request's Accept-Encoding names gzip.
 * - Any other file (png, wav, ...) is served as it is. "/" is index.page.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.FormPart;
import unnamed.TypedStreamReader;
import unnamed.ValueStreamWriter;

public final class AppServer {
	private static final String COOKIE_NAME = "visits";
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z_][A-Za-z0-9_.-]*)(?:\\|([a-z]+))?\\}");

	private final Path folder;

	public AppServer(Path folder) {
		this.folder = folder.toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java stubs.AppServer <port> <appFolder>");
			System.exit(2);
		}
		Path folder = new File(args[1]).toPath();
		if (!Files.isDirectory(folder)) {
			System.err.println("not a folder: " + args[1]);
			System.exit(2);
		}
		HttpServer server = new AppServer(folder).start(Integer.parseInt(args[0]));
		System.out.println("serving " + folder.toAbsolutePath().normalize() + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Serves the folder on 127.0.0.1 at the port (0 picks a free one) until the server is stopped. */
	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		String contentType;
		boolean counted = false;
		int visits = visitsFrom(exchange.getRequestHeaders().get("Cookie")) + 1;
		try {
			byte[] posted = readAll(exchange.getRequestBody());
			Path file = fileFor(path);
			if (!"GET".equals(method) && !"POST".equals(method)) {
				status = 405;
				contentType = "text/plain; charset=utf-8";
				body = (method + " is not served\n").getBytes(StandardCharsets.UTF_8);
			} else if (file == null) {
				status = 404;
				contentType = "text/plain; charset=utf-8";
				body = ("no such file: " + path + "\n").getBytes(StandardCharsets.UTF_8);
			} else if (file.getFileName().toString().endsWith(".page")) {
				Map<String, String> values = new HashMap<>();
				values.put(COOKIE_NAME, Integer.toString(visits));
				readQuery(exchange.getRequestURI().getRawQuery(), values);
				if (posted.length > 0) {
					readPosted(posted, values);
				}
				contentType = "application/octet-stream";
				body = page(file, values);
				counted = true;
			} else {
				contentType = contentTypeOf(file.getFileName().toString());
				body = Files.readAllBytes(file);
			}
		} catch (Exception e) {
			status = 500;
			contentType = "text/plain; charset=utf-8";
			body = (path + ": " + e + "\n").getBytes(StandardCharsets.UTF_8);
			e.printStackTrace();
		}

		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", contentType);
		headers.set("Cache-Control", "no-cache");
		if (counted) {
			headers.add("Set-Cookie", COOKIE_NAME + "=" + visits + "; expires=" + cookieDate(System.currentTimeMillis() + 365L * 24 * 3600 * 1000) + "; path=/");
		}
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		boolean gzip = accept != null && accept.toLowerCase(Locale.ROOT).contains("gzip");
		if (gzip) {
			body = gzip(body);
			headers.set("Content-Encoding", "gzip");
		}
		headers.set("Vary", "Accept-Encoding");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		System.out.println(method + " " + exchange.getRequestURI() + " " + status + " " + body.length + " bytes" + (gzip ? " gzip" : "") + (counted ? ", " + COOKIE_NAME + "=" + visits : ""));
	}

	// the file of the folder that a request path names, or null
	private Path fileFor(String path) {
		String name = path.equals("/") || path.isEmpty() ? "index.page" : path.substring(1);
		Path file = folder.resolve(name).normalize();
		return file.startsWith(folder) && Files.isRegularFile(file) ? file : null;
	}

	/** The page file as the client reads it: one Hashtable in the TypedStreamReader format. */
	public byte[] page(Path file, Map<String, String> values) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setCoalescing(true);
		factory.setIgnoringComments(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Element root = builder.parse(file.toFile()).getDocumentElement();

		Hashtable<String, Object> page = new Hashtable<>();
		Vector<FormPart> parts = new Vector<>();
		if ("page".equals(root.getTagName())) {
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element)) {
					continue;
				}
				Element e = (Element) n;
				if ("style".equals(e.getTagName())) {
					String style = (String) page.get("style");
					page.put("style", (style == null ? "" : style + "\n") + e.getTextContent().trim());
				} else if ("script".equals(e.getTagName())) {
					String src = e.getAttribute("src");
					byte[] code = ScriptAssembler.assemble(new String(Files.readAllBytes(folderFile(src)), StandardCharsets.UTF_8));
					parts.addElement(new FormPart(src, "application/octet-stream", src, code));
					page.put("script", src);
				} else if (page.containsKey("body")) {
					throw new IllegalArgumentException("a page holds one body element, <" + e.getTagName() + "> is a second");
				} else {
					page.put("body", element(e, values, parts));
				}
			}
			if (!page.containsKey("body")) {
				throw new IllegalArgumentException("a page without a body element");
			}
		} else {
			page.put("body", element(root, values, parts));
		}
		if (!parts.isEmpty()) {
			page.put("parts", parts);
		}
		ValueStreamWriter writer = new ValueStreamWriter();
		writer.writeHashtable(page);
		return writer.toByteArray();
	}

	private Hashtable<String, Object> element(Element e, Map<String, String> values, Vector<FormPart> parts) throws IOException {
		Hashtable<String, Object> r = new Hashtable<>();
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr a = (Attr) attributes.item(i);
			String value = fill(a.getValue(), values);
			if (value.startsWith("cid:")) {
				attach(value.substring(4), parts);
			}
			r.put(a.getName(), value);
		}
		r.put("tag", e.getTagName());
		Vector<Hashtable<String, Object>> children = new Vector<>();
		StringBuilder text = new StringBuilder();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element) {
				children.addElement(element((Element) n, values, parts));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		if (!children.isEmpty()) {
			r.put("children", children);
		}
		String t = text.toString().replaceAll("\\s+", " ").trim();
		if (!t.isEmpty()) {
			r.put("text", fill(t, values));
		}
		return r;
	}

	// adds the folder's file as a part with the file name as content id, once
	private void attach(String name, Vector<FormPart> parts) throws IOException {
		for (FormPart p : parts) {
			if (p.fileName.equals(name)) {
				return;
			}
		}
		parts.addElement(new FormPart(name, contentTypeOf(name), name, Files.readAllBytes(folderFile(name))));
	}

	private Path folderFile(String name) throws IOException {
		Path file = folder.resolve(name).normalize();
		if (name.isEmpty() || !file.startsWith(folder) || !Files.isRegularFile(file)) {
			throw new IOException("the app folder has no file \"" + name + "\"");
		}
		return file;
	}

	/** The text with each {name} or {name|filter} replaced by what it computes to. */
	static String fill(String text, Map<String, String> values) {
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer r = new StringBuffer();
		while (m.find()) {
			String value = values.get(m.group(1));
			if (value == null) {
				value = "";
			}
			String filter = m.group(2);
			if (filter == null) {
				// the value as it is
			} else if (filter.equals("upper")) {
				value = value.toUpperCase(Locale.ROOT);
			} else if (filter.equals("lower")) {
				value = value.toLowerCase(Locale.ROOT);
			} else if (filter.equals("length")) {
				value = Integer.toString(value.length());
			} else if (filter.equals("reverse")) {
				value = new StringBuilder(value).reverse().toString();
			} else {
				throw new IllegalArgumentException("unknown filter in " + m.group());
			}
			m.appendReplacement(r, Matcher.quoteReplacement(value));
		}
		m.appendTail(r);
		return r.toString();
	}

	// the posted Hashtable's entries as text values
	private static void readPosted(byte[] posted, Map<String, String> values) throws Exception {
		Object o = new TypedStreamReader(posted).readObject();
		if (!(o instanceof Hashtable)) {
			throw new IllegalArgumentException("the posted value is not a Hashtable");
		}
		Hashtable<?, ?> h = (Hashtable<?, ?>) o;
		for (Enumeration<?> keys = h.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			values.put(key.toString(), text(h.get(key)));
		}
	}

	private static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Vector) {
			StringBuilder r = new StringBuilder();
			for (Object o : (Vector<?>) value) {
				r.append(r.length() > 0 ? "," : "").append(text(o));
			}
			return r.toString();
		}
		if (value instanceof FormPart) {
			FormPart p = (FormPart) value;
			return p.fileName + " (" + p.data.length + " bytes)";
		}
		return value.toString();
	}

	private static void readQuery(String query, Map<String, String> values) throws UnsupportedEncodingException {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	// the visit count in the Cookie headers, 0 when there is none
	private static int visitsFrom(List<String> cookieHeaders) {
		if (cookieHeaders != null) {
			for (String header : cookieHeaders) {
				for (String c : header.split("[;,]")) {
					String s = c.trim();
					if (s.startsWith(COOKIE_NAME + "=")) {
						try {
							return Integer.parseInt(s.substring(COOKIE_NAME.length() + 1).trim());
						} catch (NumberFormatException e) {
							return 0;
						}
					}
				}
			}
		}
		return 0;
	}

	// the cookie date form "Sun, 21-Oct-2007 09:51:24 GMT"
	private static String cookieDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	private static String contentTypeOf(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".png")) {
			return "image/png";
		}
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (n.endsWith(".gif")) {
			return "image/gif";
		}
		if (n.endsWith(".wav")) {
			return "audio/x-wav";
		}
		if (n.endsWith(".mid") || n.endsWith(".midi")) {
			return "audio/midi";
		}
		if (n.endsWith(".3gp")) {
			return "video/3gpp";
		}
		if (n.endsWith(".mp4")) {
			return "video/mp4";
		}
		if (n.endsWith(".txt") || n.endsWith(".css") || n.endsWith(".asm")) {
			return "text/plain; charset=utf-8";
		}
		return "application/octet-stream";
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
