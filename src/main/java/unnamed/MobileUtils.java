/*
 * Static helpers for a phone program: URL, number and color parsing, file and JAR reading with a
 * JPEG span extractor, nearest-neighbour image scaling and letterboxing, an in-memory gzip
 * inflater, a key-value layer over one RecordStore, contact access, SMS sending, and cookie text
 * conversion. All members are static, and most paths run one call deep. The longer paths are
 * gunzip through inflateGzip to readBits, decodeSymbol, buildHuffmanTable and readCodeLengths, and
 * readFileBytes or loadImageFile through readJpegData with a whole-stream fallback. Several groups
 * share static state: the inflater's bit cursor, recordStoreName (which must be set before any
 * record call), the contactList that loadAllContacts leaves open for removeContact, and
 * varintBuffer. Calls within each of these groups must not overlap.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MobileUtils
{
	public static StringBuffer logBuffer = new StringBuffer();

	public static int thumbnailSize = 150;
	public static int flags;
	
	/**
	 * Upper-case suffixes that collectImageFiles compares against the upper-cased path with
	 * endsWith, so "photo.jpg" and "PHOTO.JPEG" both match; no dot is required before the suffix.
	 */
	private static String[]	imageExtensions;
	static
	{
		Calendar.getInstance();	// called for its side effect only
		imageExtensions = new String[] {
			"JPEG", "JPG"
		};
	}
	
	/**
	 * Perform URL encodings the same way Javascript can unencode them.
	 * <br>
	 * (that means non-alphanumeric characters will be %-encoded)
	 * (spaces will not be '+')
	 */
	public static String urlEncode(String s)
	{
		// Null in gives null out. Only ASCII letters and digits pass through; every other char
		// becomes '%' plus its hex code in lower case, so a space becomes %20 and '/' becomes %2f.
		// Chars above 0xFF yield three or four hex digits.
		if (s != null)
		{
			StringBuffer sb = new StringBuffer();
			int			i = 0;
		
			try
			{
				// The loop has no exit test: charAt past the end throws
				// StringIndexOutOfBoundsException, the empty catch absorbs it, and the buffer
				// built so far is returned.
				while (true)
				{
					char	ch = s.charAt(i++);
				
					if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')
						sb.append(ch);
					else
					{
						sb.append("%");
						// toHexString gives one digit for 0 to 15, so the added zero keeps two
						// digits; a tab (9) becomes %09.
						if (ch <= 0xf)
							sb.append("0");
					
						sb.append(
							Integer.toHexString(ch)
						);
					}
				}
			}
			catch (Exception e) {}
			
			return sb.toString();
		}

		return null;
	}
	
	/**
	 * Resolve any url as relative if such a path could be
	 * ambiguous and needs verification to the current url as context.
	 */
	public static String resolveUrl(String prev, String url, boolean probablySSL)
	{
		// url is kept as it stands when it contains any listed marker anywhere, not only at its
		// start, or when prev is blank. Otherwise prev is the base and the first matching prefix
		// form below decides how they are joined.
		String	abs;
		
		// return as absolute
		if
		(
			url.indexOf("http:") != -1
		||	url.indexOf("https:") != -1
		||	url.indexOf("local:") != -1
		||	url.indexOf("cid:") != -1
		||	url.indexOf("rtsp:") != -1
		||	url.indexOf("rtp:") != -1
		||	url.indexOf("file:") != -1
		||	url.indexOf("bundle") != -1
		||	isBlank(prev)
		)
			abs = url;
		else if (url.indexOf("//") == 0)
		{
			int		schemeEnd = prev.indexOf("//");
			
			if (schemeEnd != -1)
				abs = prev.substring(0, schemeEnd) + url;
			else
				abs = "";
		}
		else if (url.indexOf("../") == 0)
		{
			int		back = 1;
			String	t = url.substring(3);
			String	s = prev.substring(0, prev.length() - 1);
			
			while (t.indexOf("../") == 0)
			{
				t = t.substring(3);
				back ++;
			}
			
			// The loop also stops once no '/' is left in s, so extra "../" steps beyond that are
			// ignored.
			for (int i = 0; i < back && s.lastIndexOf('/') != -1; i ++)
			{
				int		lastDir = s.lastIndexOf('/');
				
				s = s.substring(0, lastDir);
			}
			
			abs = s + "/" + t;
		}
		else if (url.indexOf("./") == 0)
			abs = prev + url.substring(2);
		else if (url.indexOf("/") == 0)
		{
			if (prev.indexOf("//") != -1)
			{
				int		host = prev.indexOf('/', prev.indexOf("//") + 2);
				
				if (host != -1)
					abs = prev.substring(0, host) + url;
				else
					abs = prev + url;
			}
			else
				abs = prev + url;
		}
		else
			abs = prev + url;
		
		// since we are probably on ssl
		// we prefer to stay on ssl
		if
		(
			probablySSL
		&&	abs.indexOf("https:") == -1
		&&	abs.indexOf("http:") != -1
		)
		{
			// Inserting 's' after the four letters of "http" turns the first "http:" into
			// "https:"; this only happens when no "https:" appears anywhere in the result.
			int		http = abs.indexOf("http:");
			
			abs = (new StringBuffer(abs)).insert(http + 4, 's').toString();
		}
		
		return abs;
	}

	/**
	 * Parse a space-separated list of ints.
	 * Entries that cannot be parsed are set to the default value.
	 */
	public static int[] parseIntArray(String s, boolean numerical, int dim, int defaultTo)
	{
		// Starts with room for 10 entries and doubles through growIntArray when full; copyIntArray
		// trims the array to the entry count at the end.
		int[]		els = new int[10];
		int			pos = s.indexOf(' ');
		String		el = null;
		int			index = 0;
		
		// Each pass cuts off the text before the next space. Runs of spaces yield empty entries,
		// which parse to defaultTo. An empty s returns an empty array, and a trailing space ends
		// the loop because the remainder is then empty.
		while (pos != -1 || s.length() > 0)
		{
			if (pos != -1)
				el = s.substring(0, pos);
			else
				el = s;
			
			el = el.trim();
			
			// array too small, need to grow
			if (index >= els.length)
				els = growIntArray(els);

			// When numerical is false, every dim-th entry is read as a #rrggbb color and the rest
			// as decimal: "1 2 #ff0000" with dim 3 gives 1, 2, 0xff0000. When numerical is true,
			// every entry goes through the color parser. A dim of 0 throws ArithmeticException
			// only when numerical is false.
			els[index] =
				(!numerical && (((index + 1) % dim) != 0)) ? 
					parseIntOrDefault(el, defaultTo)
				:	parseHexColorOrDefault(el, defaultTo);
			
			index ++;
			
			if (pos == -1)
				break;
			else
				s = s.substring(pos + 1);
			
			pos = s.indexOf(' ');
		}
		
		return copyIntArray(els, index);
	}
	
	/**
	 * Decimal text with an optional sign. Null, empty or non-numeric text, and values beyond int
	 * range, all give defaultTo.
	 */
	public static int parseIntOrDefault(String s, int defaultTo)
	{
		int		v;
		
		try
		{
			v = Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			v = defaultTo;
		}
		
		return v;
	}
	
	/**
	 * Only a trailing "px" with something before it is removed: "12px" gives 12, while "px" alone
	 * and "12 px" both reach parseIntOrDefault unparseable and give defaultTo.
	 */
	public static int parsePixelOrDefault(String s, int defaultTo)
	{
		// strip off px suffix if there is one
		if (s.length() > 2 && s.indexOf("px") == s.length() - 2)
			s = s.substring(0, s.length() - 2);
		
		return parseIntOrDefault(s, defaultTo);
	}
	
	public static int parseHexColorOrDefault(String s, int defaultTo)
	{
		int		r;
			
		// Exactly seven chars are needed. The first is skipped without being checked, and the
		// other six are read as hex, so "#00ff00" gives 0x00ff00 and "abcdefg" gives defaultTo
		// because g is not hex.
		if (s.length() == 7)
		{
			try
			{
				r = Integer.parseInt(s.substring(1), 16);
			}
			catch (NumberFormatException e)
			{
				r = defaultTo;
			}
		}
		else
			r = defaultTo;

		return r;
	}
	
	/**
	 * Case-insensitive: "1", "true" and "TRUE" give true, and everything else gives false. A null
	 * argument throws NullPointerException.
	 */
	public static boolean parseBoolean(String s)
	{
		s = s.toUpperCase();
		
		return ("1".equals(s)
		|| "TRUE".equals(s));
	}
	
	public static String toStringOrDefault(Object o, String v)
	{
		if (o != null)
			return o.toString();

		return v;
	}
	
	/**
	 * The cast unboxes a Boolean. Null (NullPointerException) or any other type
	 * (ClassCastException) is caught before the assignment, which leaves v.
	 */
	public static boolean toBooleanOrDefault(Object o, boolean v)
	{
		boolean		r = v;
		
		try
		{
			r = (Boolean)o;
		}
		catch (Exception e) {}
		
		return r;
	}
	
	/**
	 * Copy any int array.
	 */
	public static int[] cloneIntArray(int[] from)
	{
		if (from == null)
			return null;
		
		int[]	r = new int[from.length];
		
		System.arraycopy(from, 0, r, 0, from.length);
		
		return r;
	}
	
	/**
	 * Returns a copy of the string, or null.
	 */
	public static String copyString(String from)
	{
		if (from == null)
			return null;
		
		return new String(from);
	}
	
	/**
	 * Doubles the length, so a zero-length input stays zero-length; parseIntArray starts from 10
	 * entries.
	 */
	private static int[] growIntArray(int[] from)
	{
		int[]	els = new int[from.length << 1];
		
		System.arraycopy(from, 0, els, 0, from.length);
		
		return els;
	}
	
	public static String[] growStringArray(String[] from)
	{
		String[]	r = new String[from.length << 1];
		
		System.arraycopy(from, 0, r, 0, from.length);
		
		return r;
	}
	
	/**
	 * lengthRequired must not exceed from.length, or arraycopy throws.
	 */
	private static int[] copyIntArray(int[] from, int lengthRequired)
	{
		int[]	els = new int[lengthRequired];
		
		System.arraycopy(from, 0, els, 0, lengthRequired);
		
		return els;
	}
	
	public static byte[] readAllBytes(InputStream is)
	{
		// The bytes read before an IOException are still returned, so a failing stream yields a
		// partial array rather than null. An empty stream yields a zero-length array.
		byte[]		result = new byte[0];
		
		try
		{
			while (true)
			{
				byte[]		bytes = new byte[2048];
				// A read of 0 bytes adds nothing and loops again; only -1 ends the loop.
				int			size = is.read(bytes);
				
				// feof
				if (-1 == size)
					break;
				
				// grow result array
				byte[]		grownResult = new byte[result.length + size];
				
				System.arraycopy(result, 0, grownResult, 0, result.length);
				System.arraycopy(bytes, 0, grownResult, result.length, size);
				
				result = grownResult;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed here on every path that reaches the finally, so callers must
			// not use it afterwards. A null stream fails at read with a NullPointerException that
			// is not caught here.
			try
			{
				if (is != null)
					is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Create a Hashtable copy of all properties of a Function.
	 */
	public static Hashtable toHashtable(Function of)
	{
		// Properties are read from the last name to the first. Each one is loaded onto the stack
		// and taken with getObject; the stack is then cleared and its count zeroed, so the next
		// property starts on an empty stack.
		Hashtable	r = new Hashtable();
		String[]	props = of.propertyNames();
		ValueStack	vstack = new ValueStack();
		
		for (int i = props.length; --i >= 0;)
		{
			of.loadProperty(vstack, props[i]);
			r.put(props[i], vstack.getObject());
			vstack.clear();
			vstack.count = 0;
		}
		
		return r;
	}
	
	public static boolean isBlank(String s)
	{
		return s == null || s.trim().length() == 0;
	}
	
	/**
	 * r needs at least four slots: x, y, width and height in that order. clipRect uses the same
	 * layout.
	 */
	public static void setRect(int[] r, int x, int y, int width, int height)
	{
		r[0] = x;
		r[1] = y;
		r[2] = width;
		r[3] = height;
	}
	
	/**
	 * r is enlarged to cover both itself and the given rectangle, and it is never shrunk. Example:
	 * r (10,10,20,20) with x 5 and width 40 gives r[0] 5 and r[2] 40, covering 5 to 45.
	 */
	public static void clipRect(int[] r, int x, int y, int width, int height)
	{
		if (x < r[0])
		{
			int		extra = r[0] - x;
			
			r[0] = x;
			r[2] += extra;
		}

		// This uses r[0] and r[2] as already updated above, so the right edge is compared against
		// the extended rectangle.
		if (x + width > r[0] + r[2])
		{
			int		extra = x + width - (r[0] + r[2]);
			
			r[2] += extra;
		}
		
		if (y < r[1])
		{
			int		extra = r[1] - y;
			
			r[1] = y;
			r[3] += extra;
		}

		if (y + height > r[1] + r[3])
		{
			int		extra = y + height - (r[1] + r[3]);
			
			r[3] += extra;
		}
	}
	
	public static void setFlags(int f)
	{
		flags = f;
	}
	
	public static boolean writeFileBytes(String url, byte[] out)
	{
		boolean ok = false;
		FileConnection		c = null;

		try
		{
			// FileConnection.create throws IOException when the file already exists, so only new
			// files are written and an existing one gives false. The connection is closed in
			// finally either way.
			c = (FileConnection) Connector.open(url);
			
			c.create();
			
			DataOutputStream	dout = c.openDataOutputStream();
			
			dout.write(out);
			dout.close();
			
			ok = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (c != null)
					c.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return ok;
	}
	
	public static byte[] readFileBytes(String url, boolean originalBytes)
	{
		// With originalBytes false, the first try keeps only the span that readJpegData finds.
		// When that gives null (not a JPEG, no inner span, or over 50000 bytes), the whole
		// resource is read from a fresh stream. Returns null when everything fails.
		byte[]		r = null;
		
		try
		{
			// from jar
			if (url.indexOf("local:") == 0)
			{
				// After "local:", the rest is the resource name passed to getResourceAsStream.
				InputStream			is = null;
				
				if (!originalBytes)
				{
					is = url.getClass().getResourceAsStream(url.substring("local:".length()));
					// readJpegData closes the stream it is given, so the fallback below opens a
					// new one.
					r = (byte[]) readJpegData(is, false);
				}
				
				if (r == null)
				{
					is = url.getClass().getResourceAsStream(url.substring("local:".length()));
					r = readAllBytes(is);
					is.close();
				}
			}
			else
			{
				FileConnection	fconn;
				
				if (!originalBytes)
				{
					fconn = (FileConnection) Connector.open(url);
					r = (byte[]) readJpegData(fconn.openInputStream(), false);
					fconn.close();
				}
				
				// The connection is opened again because the first stream has been consumed and
				// closed by readJpegData.
				if (r == null)
				{
					fconn = (FileConnection) Connector.open(url);
					r = readAllBytes(fconn.openInputStream());
					fconn.close();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return r;
	}
	
	public static Vector listImageFiles(String dirs)
	{	
		Vector	r = new Vector();

		try
		{
			if (dirs == null)
			{
				for (Enumeration list = FileSystemRegistry.listRoots(); list.hasMoreElements();)
					collectImageFiles(r, (String) list.nextElement(), true);
			}
			else
			{
				WordTokenizer	wt = WordTokenizer.getInstance(dirs, ",");
				String			dir;
				
				while ((dir = wt.nextToken()) != null && dir.length() > 0)
					collectImageFiles(r, dir, true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return r;
	}
	
	private static void collectImageFiles(Vector e, String dir, boolean recursive) throws Exception
	{
		FileConnection		fconn =
			(FileConnection) Connector.open("file:///" + dir, Connector.READ);
		
		// A missing path adds nothing.
		if (!fconn.exists())
		{
			fconn.close();
			return;
		}
		
		if (!fconn.isDirectory())
		{
			boolean is = false;
			
			String s = dir.toUpperCase();
			
			// the image list shall contain only images
			for (int i = imageExtensions.length; --i >= 0;)
				if (s.endsWith(imageExtensions[i]))
				{
					is = true;
					break;
				}
		
			if (is)
				e.addElement("file:///" + dir);
		}
		else if (recursive)
		{
			// Each child is handled by a recursive call with the same flag, so the recursion depth
			// follows the depth of the directory tree.
			for (Enumeration list = fconn.list(); list.hasMoreElements();)
				collectImageFiles(e, dir + list.nextElement(), recursive);
		}
		
		fconn.close();
	}
	
	public static Image loadImageFile(String url)
	{
		Image	r = null;
		
		try
		{
			// Names ending in JPEG or JPG, in any case, are first tried through readJpegData,
			// which returns the inner FF D8 to FF D9 span as an Image. When that yields null, or
			// for any other name, Image.createImage decodes the whole file.
			String		s = url.toUpperCase();
			
			if 
			(
				s.endsWith("JPEG")
			||	s.endsWith("JPG")
			)
			{
				FileConnection fconn = (FileConnection) Connector.open(url, Connector.READ);
				
				r = (Image) readJpegData(fconn.openInputStream(), true);
				fconn.close();
			}
			
			if (r == null)
			{
				FileConnection fconn = (FileConnection) Connector.open(url, Connector.READ);
				InputStream is = fconn.openInputStream();
				
				try
				{
					r = Image.createImage(is);
				}
				finally
				{
					is.close();
					fconn.close();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Null when opening or decoding fails; the error is only printed.
		return r;
	}
	
	private static boolean isJpegHeader(byte a, byte b)
	{
		// Masking makes the signed bytes compare as 0 to 255; only FF followed by D8 passes.
		return ((a & 0xff) == 0xff && (b & 0xff) == 0xd8);
	}
	
	/**
	 * Local function to load a JPEG by its byte information.
	 * The input stream must not be already iterated too far
	 * as otherwise this function might return missing bytes or no bytes at all.
	 * <br>
	 * The returned value can be either bytes or an image.
	 */
	private static Object readJpegData(InputStream is, boolean wantImage)
	{
		// A state machine over reads of up to 1024 bytes. The stream must open with FF D8. The
		// method then skips to the next FF D8 after it and copies from there through the first FF
		// D9, so it returns that inner span, not the whole file. It returns null when no span is
		// found, when the span exceeds 50000 bytes (the overflow is caught), or when anything
		// throws. The stream is always closed.
		DataInputStream	dis = new DataInputStream(is);
		int				toDataLength = 0;
		Object		r = null;

		try
		{
			byte[]		jpegData = new byte[50000];
			byte[]		buf = new byte[1024];
			int			count = dis.read(buf, 0, buf.length);
			
			// The leading FF of the copied span is written up front. Its D8 is added when state 2
			// succeeds, so toDataLength counts the bytes written so far.
			jpegData[0] = (byte) 0xFF;
			toDataLength ++;
			
			// correct JPEG header found
			if (isJpegHeader(buf[0], buf[1]))
			{
				// startChar holds the state: 1 looks for FF, 2 expects D8, 3 copies, 4 checks the
				// byte after a copied FF, and 0 refills buf. saveChar keeps the state to resume
				// after a refill. i starts at 2 to pass the header already checked.
				int		i = 2;
				int		startChar = 1;
				int		saveChar = -1;
				boolean	eofDetected = false;
				
				do
				{
					switch (startChar)
					{
						case 1:			// search for 0xFF
						case 3:			// copy bytes until the next 0xFF
							if (i == count)
							{
								saveChar = startChar;
								startChar = 0;
							}
							else
							{
								if (buf[i] == (byte) 0xFF)
								{
									if (startChar == 3)
										jpegData[toDataLength ++] = buf[i];
									
									// State 1 moves to 2 to test for D8. State 3 has already
									// copied the FF and moves to 4 to test for D9.
									startChar = startChar == 1 ? 2 : 4;
									i++;
								}
								else
								{
									if (startChar == 3)
										jpegData[toDataLength ++] = buf[i];
									
									i++;
								}
							}
							break;
						case 2:			// there must be 0xD8 after the first 0xFF
							if (i == count)
							{
								saveChar = startChar;
								startChar = 0;
							}
							else
							{
								// A byte other than D8 returns to searching. It is consumed, so an
								// FF in this position is not itself tried as the start of a
								// marker.
								if ((buf[i] & 0xFF) != 0xD8)
									startChar = 1;
								else
								{
									startChar = 3;
									jpegData[toDataLength ++] = buf[i];
								}
								
								i++;
							}
							break;
						case 4:			// 0xD9 after 0xFF ends the image
							if (i == count)
							{
								saveChar = startChar;
								startChar = 0;
							}
							else
							{
								if ((buf[i] & 0xFF) == 0xD9)
								{
									jpegData[toDataLength ++] = buf[i];
									// The break leaves only the switch, without advancing i, and
									// the loop then ends through eofDetected. The FF appended
									// after D9 is the byte that toDataLength - 1 below leaves out.
									jpegData[toDataLength ++] = (byte)0xFF;
									eofDetected = true;
									break;
								}
								else
								{
									// An FF followed by anything but D9 stays in the copy and
									// copying resumes, so FF bytes inside the data are kept.
									jpegData[toDataLength ++] = buf[i];
									startChar = 3;
									i++;
								}
							}
							break;
						case 0:			// refill the buffer
							// Reaching the end before an FF D9 means no complete span, so jpegData
							// is dropped and null is returned.
							if ((count = dis.read(buf, 0, buf.length)) == -1)
							{
								eofDetected = true;
								
								// no valid image has been found in the end
								jpegData = null;

								break;
							}
							
							startChar = saveChar;
							i = 0;
							break;
					}
				}
				while (!eofDetected);
			
				if (jpegData != null)
				{
					// Example: the stream FF D8 01 FF D8 aa FF D9 leaves toDataLength 6 (FF D8 aa
					// FF D9 plus the trailing FF), and the result holds the first 5 bytes.
					if (wantImage)
						r = Image.createImage(jpegData, 0, toDataLength - 1);
					else
					{
						byte[]		jpegCopy = new byte[toDataLength - 1];
						System.arraycopy(jpegData, 0, jpegCopy, 0, toDataLength - 1);
						r = jpegCopy;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				// dis wraps is, so both close calls reach the same underlying stream.
				if (is != null)
					is.close();
				dis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return r;
	}
	
	/**
	 * Creates a scaled version of an image.
	 * Note that even if the aspect differs a copy of the image will be returned, never the source itself.
	 */
	public static Image scaleImage(Image srcImage, int toWidth, int toHeight)
	{
		// A null source is returned as null.
		Image		result = srcImage;
		
		if (result != null)
		{
			int		srcW = srcImage.getWidth();
			int		srcH = srcImage.getHeight();
			// rs is the larger source/target ratio, in fixed point with 9 fraction bits, so the
			// aspect is kept and neither side exceeds the target. For example, 300x200 to 150x150
			// gives rsw 1024 (2.0), rsh 682, rs 1024, and a 150x100 result. toWidth or toHeight of 0 throws
			// ArithmeticException.
			int		bs = 9;
			
			// scale factor in fixed point with bs fraction bits
			int		rsw = (srcW << bs) * 4 / (toWidth * 4);
			int		rsh = (srcH << bs) * 1 / toHeight;
			int		rs = Math.max(rsw, rsh);
			
			// resampleImage derives the output size from rs alone, so at most one side equals its
			// target and the other is smaller.
			result = resampleImage(srcImage, rs, bs);
		}
		
		return result;
	}

	private static Image resampleImage(Image srcImage, int rs, int bs)
	{
		Image		result = null;
		
		if (srcImage == null)
			return result;
		
		int		srcW = srcImage.getWidth();
		int		srcH = srcImage.getHeight();
		// Holds one source row at a time; the scaled row is built in newRGB.
		int[]	srcRGB = new int[srcW];
		
		// the result size includes the resize factor!
		int		h = (srcH << bs) / rs;
		// With rs 1024 (2.0), a 300x200 source gives w 150 and h 100.
		int		w = (srcW << bs) / rs;
		
		// vp and wp step through source coordinates in the same fixed point as rs. Output row i
		// reads source row (i * rs) >> bs, so with rs 1024, rows 0, 2, 4 and so on are sampled.
		// Each output pixel copies the nearest source pixel, with no averaging.
		int		vp = 0;
		int		vpr = rs;
		int		hpr = rs;
		int		nlb = srcW;
		
		int[]	newRGB = new int[w];
		
		// createImage(w, h) gives a mutable image and throws IllegalArgumentException when w or h
		// is 0, which happens when rs exceeds the source side shifted by bs.
		result = Image.createImage(w, h);
		
		if (result == null)
			return result;
		
		Graphics	gfx = result.getGraphics();
		
		if (gfx != null)
		{
			for (int i = 0, hp = 0; i < h; i++, vp += vpr)
			{
				// Reads one row (height 1) of the source, starting at column 0, into srcRGB.
				srcImage.getRGB
				(
					srcRGB,
					0,
					nlb,
					Math.max(0, Math.min(srcW - 1, 0 >> bs)),
					Math.max(0, Math.min(srcH - 1, vp >> bs)), 
					nlb,
					1
				);
				
				// wp >> bs picks the source column, and the outer max keeps it at zero or above.
				for (int j = 0, wp = 0; j < w; j++, wp += hpr)
					newRGB[j] = srcRGB[Math.max(0, Math.min(srcRGB.length, wp >> bs))];

				// With processAlpha false, the pixels are drawn fully opaque, so the source's
				// transparency does not reach the result.
				gfx.drawRGB(newRGB, 0, w, 0, hp++, w, 1, false);
			}
		}
		else
			result = null;

		return result;
	}
	
	/**
	 * The serializer for maps shall build an ValueStack
	 * of the values of a mapping.
	 */
	public static ValueStack readValueBuffers(Function forObject)
	{
		// The object's "length" property gives the count. Each indexed element is then loaded onto
		// the same stack and stored with getObject into slot i of a new ValueStack created with
		// that count.
		ValueStack	vstack = new ValueStack();
		
		forObject.loadProperty(vstack, "length");
		
		int					countArrays = vstack.getInt();
		ValueStack			valueBuffers = new ValueStack(countArrays);
		
		for (int i = 0; i < countArrays; i ++)
		{
			forObject.loadIndexed(vstack, i);
			valueBuffers.setObject(i, vstack.getObject());
		}
		
		return valueBuffers;
	}
	
	/**
	 * Fit an image into the dimensions of another.
	 * The unconstrained dimension will be scaled to keep the aspect.
	 * As opposed to scaling, filling the rest with the background
	 * color in case of intense aspect differences.
	 */
	public static final Image fitImage(Image in, int constrainWidth, int constrainHeight, boolean includeDef, int defColor)
	{
		// Without includeDef this is plain scaleImage. With it, the scaled image is centered on a
		// canvas of exactly the constraint size.
		Image		r = null;
		
		if (!includeDef)
			r = scaleImage(in, constrainWidth, constrainHeight);
		else
		{
			r = Image.createImage(constrainWidth, constrainHeight);
			
			// Aspects are width / height times 100000, as ints, and a zero height throws
			// ArithmeticException. Example: a 200x100 image in 100x100 gives 200000 against
			// 100000. The width is taken, so scw is 100 and sch is 50, offy is 25, and there are
			// bands above and below.
			int		aspect = in.getWidth() * 100000 / in.getHeight();
			int		constrainAspect =
				constrainWidth * 100000 / constrainHeight;
			
			int		scw;
			int		sch;
			int		offx = 0;
			int		offy = 0;
			
			// A constraint wider than the image fixes the height and derives the width; otherwise
			// the width is fixed and the height derived.
			if (constrainAspect > aspect)
			{
				sch = constrainHeight;
				scw = aspect * sch / 100000;
			}
			else
			{
				scw = constrainWidth;
				sch = 100000 * scw / aspect;
			}
			
			Graphics	gfx = r.getGraphics();
			
			// white means no background fill
			if (defColor != 0xffffff)
			{
				// A new mutable image starts all white, so skipping the fill for 0xffffff gives
				// the same background.
				gfx.setColor(defColor);
				gfx.fillRect(0, 0, constrainWidth, constrainHeight);
			}
			
			// Half the leftover space on each side. The shift rounds down, so an odd leftover puts
			// the extra pixel on the right or bottom.
			offx = (constrainWidth - scw) >> 1;
			offy = (constrainHeight - sch) >> 1;
			
			// scaleImage keeps its own aspect with integer division, so the drawn image can be a
			// pixel smaller than scw by sch.
			gfx.drawImage
			(
				MobileUtils.scaleImage
				(
					in,
					scw,
					sch
				),
				offx,
				offy,
				Graphics.TOP | Graphics.LEFT
			);
		}
		
		return r;
	}
	
	public static Object emptyObject()
	{
		return null;
	}
	
	/**
	 * rgb keeps only the low 24 bits, so a key with alpha bits set never matches. A defaultAlpha of 0
	 * or below leaves alpha 0, which is fully transparent. defaultAlpha is shifted into the top byte,
	 * so only 0-255 fits.
	 */
	private static void applyAlphaKey(int[] rgbData, int defaultAlpha, int transparentColor, int opaqueColor)
	{
		for (int i = 0, length = rgbData.length; i < length; i ++)
		{
			int		c = 0;
			int		rgb;

			// preserve old rgb value
			rgb = rgbData[i] & 0xffffff;
			
			// map alpha color to transparent
			if (transparentColor == rgb)
				c = 0;
			else if (opaqueColor == rgb)
				c = 0xff;
			// otherwise use the given alpha level, if any
			else if (defaultAlpha > 0)
				c = defaultAlpha;
			
			// Example: defaultAlpha 128 turns 0x00123456 into 0x80123456.
			rgbData[i] = rgb | (c << 24);
		}
	}
	
	public static void setAlphaLevel(int[] rgb, int level)
	{
		// Both keys are 0xFFFFFFFF, and their alpha bits mean they never equal a masked pixel, so
		// every pixel takes level as its alpha and its old alpha is discarded.
		applyAlphaKey(rgb, level, 0xff << 24 | 0xffffff, 0xff << 24 | 0xffffff);
	}
	
	/**
	 * Lookup tables for inflateGzip. clens and cbase, indexed by a length symbol minus 257, give
	 * the extra-bit count and base length. cdist and dbase, indexed by a distance symbol, give the
	 * extra bits and base distance. clengths is the order in which the code-length code lengths
	 * are read. Example: symbol 265 is index 8, with base 11 and 1 extra bit, so the length is 11
	 * or 12.
	 */
	private static final int[]		clens =
		new int[]
		{
			0,0,0,0,0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3,4,4,4,4,5,5,5,5,0,99,99
		},
	
		cbase=
		new int[]
		{
			3,4,5,6,7,8,9,10,11,13,15,17,19,23,27,31,35,43,51,59,67,83,99,115,
			131,163,195,227,258,0,0
		},
	
		cdist=
		new int[]
		{
			0,0,0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13,13
		},
		
		dbase=
		new int[]
		{
			1,2,3,4,5,7,9,13,17,25,33,49,65,97,129,193,257,385,513,769,
			1025,1537,2049,3073,4097,6145,8193,12289,16385,24577
		},
	
	clengths =
		new int[]
		{
			16,17,18,0,8,7,9,6,10,5,11,
			4,12,3,13,2,14,1,15
		};
	
	/**
	 * Bit cursor shared by the inflater's helpers. inPos is the next input byte to load, bitBuf is
	 * the current byte, and bitCnt is how many of its low bits are used, with 0 meaning a fresh
	 * byte must be loaded. inflateGzip resets all three, so only one gunzip may run at a time.
	 */
	private static int	inPos;
	private static int	bitBuf;
	private static int	bitCnt;
	
	/**
	 * Decompresses gzip data held entirely in memory.
	 */
	public static byte[] gunzip(byte[] content) throws IOException
	{
		// Truncated or corrupt input mostly surfaces as an array index error inside the bit
		// reader; it is turned into the same IOException as a bad header.
		try
		{
			return inflateGzip(content);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new IOException("Invalid GZIP format");
		}
	}
	
	private static byte[] inflateGzip(byte[] content) throws IOException
	{
		inPos = 0;
		bitCnt = 0;
		bitBuf = 0;
		
		// readBits assembles bytes low first, so the magic bytes 1F 8B read as 0x8b1f. The next
		// byte must be 8, the deflate method.
		if // gzip style
		(
			readBits(content, 16) != 0x8b1f ||
			readBits(content, 8) != 8
		)
			throw new IOException("Invalid GZIP format");
		
		// The flag byte marks optional header parts: 4 an extra field, 8 a zero-terminated name,
		// 16 a zero-terminated comment, and 2 a two-byte header checksum. The six bytes skipped
		// next are the time, extra flags and OS fields.
		int flg = readBits(content, 8);
		
		/* Parse and skip header */
		inPos += 6;
		
		// Only whole bytes have been read so far, so bitCnt is 0 and inPos can be moved directly.
		// The extra field is skipped by its two-byte little-endian length.
		if ((flg & 4) != 0)
			inPos += readBits(content, 16);
		
		if ((flg & 8) != 0)
			while (content[inPos ++] != 0) {};
		if ((flg & 16) != 0)
			while (content[inPos ++] != 0) {};
		if ((flg & 2) != 0)
			inPos += 2;
		
		// decoder stage!
		
		// the uncompressed size is stored in the last four bytes
		int			dataPos = inPos;
		
		// The last four bytes hold the uncompressed size, little-endian. The cursor jumps there,
		// reads it, and then returns to dataPos.
		inPos = content.length - 4;
		
		// Example: trailing bytes 10 27 00 00 give 10000.
		int			outSize = readBits(content, 16) | (readBits(content, 16) << 16);
		
		// deflate cannot expand data by more than 1032 times
		if (outSize < 0 || outSize > (long) content.length * 1032)
			throw new IOException("Invalid GZIP format");
		
		// The output is sized once from the trailer value, and every write below checks against
		// this length instead of growing the array.
		byte[]		out = new byte[outSize];
		
		inPos = dataPos;
		
		int			oPos = 0;
		int			last;
		int			type;
		int			opcode;
		int			len;
		int			dist;
		int			backPos;
		
		int			extraBits;
		int[] 		ltc;
		int[]		dtc;
		
		do
		{
			// last is the final-block bit; blocks are decoded one after another until a block has
			// it set.
			last = readBits(content, 1);
			
			if ((type = readBits(content, 2)) == 0) // stored
			{
				// Stored blocks start on a byte boundary, and zeroing bitCnt makes the next
				// readBits load a fresh byte. The length is followed by its one's complement,
				// which is read and not checked.
				bitCnt = 0;	// ignore any remaining bits.
				
				len = readBits(content, 16);
				readBits(content, 16);
				
				// Both the input left and the output room are checked, so the copy cannot run past
				// either array.
				if (len > content.length - inPos || len > out.length - oPos)
					throw new IOException("Invalid GZIP format");
				
				System.arraycopy(content, inPos, out, oPos, len);
				
				inPos += len;
				oPos += len;
				
				continue;
			}

			if (type == 2) // dynamic trees
			{
				// Dynamic block header: 257 to 288 literal/length codes, 1 to 32 distance codes,
				// and 4 to 19 code-length codes of 3 bits each, stored in clengths order. Entries
				// not listed stay 0.
				int lbits = readBits(content, 5) + 257,
					dbits = readBits(content, 5) + 1,
					cbits = readBits(content, 4) + 4;
				
				byte[] ctab = new byte[19], lens;
				
				for (int i = 0; i < cbits; i++)
					ctab[clengths[i]] = (byte)readBits(content, 3);
				
				// The code-length tree decodes symbols 0 to 18, and readCodeLengths uses it twice,
				// once for each length list.
				int[] cct = buildHuffmanTable(ctab, 18);
				
				lens = readCodeLengths(content, cct, lbits);
				ltc = buildHuffmanTable(lens, lbits - 1);
				
				lens = readCodeLengths(content, cct, dbits);
				dtc = buildHuffmanTable(lens, dbits - 1);
			}
			else // fixed trees
			{
				// Fixed trees, used for any block type other than 0 and 2: lengths 8, 9, 7 and 8
				// across the four literal ranges, and 5 for all 32 distance codes.
				byte[] tmpLtc = new byte[288],
					tmpDtc = new byte[32];
				
				for (int i = 0; i < 144; i++)
					tmpLtc[i] = 8;
				
				for (int i = 144; i < 256; i++)
					tmpLtc[i] = 9;
				
				for (int i = 256; i < 280; i++)
					tmpLtc[i] = 7;
				
				for (int i = 280; i < 288; i++)
					tmpLtc[i] = 8;
				
				for (int i = 0; i < 32; i++)
					tmpDtc[i] = 5;
				
				ltc = buildHuffmanTable(tmpLtc, tmpLtc.length - 1);
				dtc = buildHuffmanTable(tmpDtc, tmpDtc.length - 1);
			}
			
			// 256 ends the block. A symbol below 256 is a literal byte, and one above it is a
			// length code followed by a distance code.
			while ((opcode = decodeSymbol(content, ltc)) != 256)
			{
				if (opcode > 256)
				{
					opcode -= 257;
					
					// Only symbols 257 to 285 have table entries; higher values are rejected
					// before indexing.
					if (opcode >= 29)
						throw new IOException("Invalid GZIP format");
					
					// compute length
					len = cbase[opcode];
					
					if ((extraBits = clens[opcode]) > 0)
						len += readBits(content, extraBits);	// add extra length bits
					
					// compute distance
					opcode = decodeSymbol(content, dtc);
					
					// dbase has 30 entries, so distance symbols 30 and 31 are rejected.
					if (opcode >= dbase.length)
						throw new IOException("Invalid GZIP format");
					
					dist = dbase[opcode];
					
					if ((extraBits = cdist[opcode]) > 0)
						dist += readBits(content, extraBits);	// add extra distance bits
					
					// A distance reaching before the start of the output, or a length running past
					// its end, is rejected.
					if (dist > oPos || len > out.length - oPos)
						throw new IOException("Invalid GZIP format");
					
					backPos = oPos - dist;
					
					// When dist < len, the copy overlaps its own output. Each pass copies dist
					// bytes, which do not overlap, and doubles dist because the repeated run is
					// now twice as long. Example: dist 1 and len 5 after byte X: the passes copy 1
					// and then 2 bytes, leaving dist 4 and len 2, and the final copy adds 2 more,
					// giving five X.
					while (dist < len)
					{
						System.arraycopy(out, backPos, out, oPos, dist);
						oPos += dist;
						len -= dist;
						dist = dist << 1;
					}
					
					System.arraycopy(out, backPos, out, oPos, len);
					
					oPos += len;
				}
				else
				{
					// Each literal checks for room, since the size came from the trailer and need
					// not match the data.
					if (oPos >= out.length)
						throw new IOException("Invalid GZIP format");
					
					out[oPos ++] = (byte) opcode;
				}
			}
		}
		while (last == 0);
		
		return out;
	}
	
	// retrieve a certain amount of bits.
	private static int readBits(byte[] in, int bits)
	{
		// Bits are taken low bit first: the leftover bits of bitBuf fill the low end, and each
		// further byte is shifted in above them. Example: bitCnt 5 and bits 6 take 3 bits from the
		// current byte and 3 from the next, leaving bitCnt 3.
		int		mask = 1 << bits;
		int		r;
		
		if (bitCnt == 0)
			r = bitBuf = in[inPos ++] & 0xff;
		else
			r = bitBuf >> bitCnt;
		
		for (int i = 8 - bitCnt; i < bits; i += 8)
			r |= ((bitBuf = in[inPos ++] & 0xff) << i);

		// bitCnt wraps to 0 exactly when a read ends on a byte boundary, so the next call loads a
		// new byte.
		bitCnt = (bitCnt + bits) & 7;

		return (r & (mask - 1));
	}
	
	private static int decodeSymbol(byte[] in, int[] tree)
	{
		// tree[0] is the root entry. An inner node packs the child for bit 0 in its high 16 bits
		// and the child for bit 1 in its low 16 bits. A leaf has the sign bit set, which ends the
		// loop, and its low 16 bits are the symbol. Bits come one at a time from the shared
		// cursor, in stream order.
		int		node = tree[0];
		
		while (node >= 0)
		{
			if (bitCnt == 0)
				bitBuf = in[inPos ++] & 0xff;
			
			if ((bitBuf & (1 << bitCnt)) == 0)
				node = tree[node >> 16];
			else
				node = tree[node & 0xffff];
			
			// shift, next bit
			bitCnt = (bitCnt + 1) & 7;
		}
		
		return node & 0xffff;
	}
	
	private static byte[] readCodeLengths
		(byte[] inData, int[] clct, int vcount)
	{
		// Symbols 0 to 15 are lengths. 16 repeats the previous length 3 to 6 times, 17 writes 3 to
		// 10 zeros, and 18 writes 11 to 138 zeros. A run past vcount throws
		// ArrayIndexOutOfBoundsException, which gunzip reports as a format error.
		byte[] lens = new byte[vcount];
		int symbol, repeat, prev = 0;

		for (int i = 0, l = vcount; i < l;)
		{
			if ((symbol = decodeSymbol(inData, clct)) >= 16)
			{
				if (symbol == 16)
				{
					symbol = prev;
					repeat = 3 + readBits(inData, 2);
				}
				else
				{
					if (symbol == 17)
					{
						symbol = 0;
						repeat = 3 + readBits(inData, 3);
					}
					else
					{
						symbol = 0;
						repeat = 11 + readBits(inData, 7);
					}
				}
				
				while (repeat-- > 0)
					lens[i++] = (byte) symbol;
			}
			else
				lens[i++] = (byte) symbol;
			
			// After 17 or 18, prev becomes 0, so a following 16 repeats zeros. prev starts at 0 on
			// each call.
			prev = symbol;
		}

		return lens;
	}

	private static int[] buildHuffmanTable(byte[] lengths, int maxSymbol)
	{
		// Assigns canonical codes: codes of one length are consecutive in symbol order and start
		// just after the shorter lengths' codes, shifted left by one.
		int weights = lengths.length;
		int[] lengthCounts=new int[17];
		
		// class count
		for (int i = 0; i < weights; ++i)
			++lengthCounts[lengths[i]];
		
		// Symbols of length 0 have no code and must not shift the first codes.
		lengthCounts[0] = 0;
		
		int[] nextCode = new int[17];
		
		int firstCode=0;
		
		// calc first node codes
		for (int i = 1; i <= 16; ++i)
		{
			// Example: lengths 2, 1, 3, 3 for symbols 0 to 3 give counts 1, 1, 2. nextCode is then
			// 0 for length 1, 2 for length 2 and 6 for length 3, so the codes are 10, 0, 110 and
			// 111.
			nextCode[i] = firstCode = ( firstCode + lengthCounts[i-1] ) << 1;	
		}
		
		// n leaves need n - 1 inner nodes, so twice the symbol count is enough. Symbols above maxSymbol
		// are not placed.
		int[] tbl = new int[(maxSymbol << 1) + 16];
		
		// next available node
		int cnode = 1;
		
		// lengths needs at least maxSymbol + 1 entries; each caller passes the last index of the
		// array it built.
		for (int i = 0; i <= maxSymbol; ++i)
		{
			int l = lengths[i];
			
			if (l != 0)
			{
				int w = nextCode[l]++;
				int node = 0;
				
				// Walks the code from its highest bit and creates inner nodes as needed. A child
				// index of 0 means not yet created, which is unambiguous because node 0, the root,
				// is never a child.
				for (int z = l - 1; z >= 0; z--)
				{
					if ((w & (1 << z)) == 0)
					{
						int n = tbl[node];

						if ((n >> 16) == 0)
						{
							tbl[node] |= cnode << 16;
							node = cnode;
							++cnode;
						}
						else
							node = n >> 16;
					}
					else
					{
						int n = tbl[node];
						
						if ((n & 0xffff) == 0)
						{
							tbl[node] |= cnode;
							node = cnode;
							++cnode;
						}
						else
							node = n & 0xffff;
					}
				}
				
				// The final node becomes a leaf holding the sign bit and the symbol, which is
				// where decodeSymbol stops.
				tbl[node] = (0x80000000 | i);
			}
		}
		
		return tbl;
	}
	
	/**
	 * Name of the single RecordStore that every record method opens. It is set only through
	 * setRecordStoreName and must be set before the first record call.
	 */
	private static String		recordStoreName;
	
	/**
	 * The record layout is the UTF key, a char tag ('s' string, 'm' image, 'b' byte array, 'O'
	 * other), then the payload. Images are stored as the width, the height, then raw big-endian
	 * ARGB ints. Anything other than a String, Image or byte[] fails the byte[] cast, and nothing is
	 * added.
	 */
	public static void saveRecord(String keyName, Object value)
	{
		RecordStore				rs = null;
		ByteArrayOutputStream	bos = null;
		DataOutputStream		dos = null;

		try
		{
			// have to delete the item with the same entry
			MobileUtils.readRecord(keyName, true);
			
			// readRecord has already opened and closed the store, so it is reopened here and
			// created if missing. Deleting first keeps one record per key as long as all saves
			// come through here. A failure after that delete leaves the key with no record.
			rs = RecordStore.openRecordStore(recordStoreName, true);
			
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			
			dos.writeUTF(keyName);
			
			if (value instanceof String)
			{
				dos.writeChar('s');
				dos.writeUTF(value.toString());
			}
			else
			{
				byte[]		ibytes;
				
				if (value instanceof Image)
				{
					dos.writeChar('m');
					int			w = ((Image)value).getWidth();
					int			h = ((Image)value).getHeight();
					// getRGB fills w*h ARGB ints row by row. intsToBytes writes each one as four
					// big-endian bytes, which is what readInt in readRecord expects.
					int[]		ints = new int[w * h];
					
					((Image)value).getRGB(ints, 0, w, 0, 0, w, h);
					dos.writeInt(w);
					dos.writeInt(h);
					ibytes = intsToBytes(ints);
					dos.write(ibytes);
				}
				else
				{
					dos.writeChar(
						(value instanceof byte[]) ? 'b' : 'O'
					);
					dos.write((byte[])value);
				}
			}
			
			byte[]		data = bos.toByteArray();
			
			// Failures are only printed, so the caller cannot tell whether the value was stored.
			rs.addRecord(data, 0, data.length);
			
			dos.close();
			bos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();	
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static Object loadRecord(String key)
	{
		return readRecord(key, false);
	}
	
	public static Object loadAndDeleteRecord(String key)
	{
		return readRecord(key, true);
	}
	
	/**
	 * Removes the whole store. It fails if the store is open or missing, and that failure is only
	 * printed.
	 */
	public static void deleteRecordStore()
	{
		try
		{
			RecordStore.deleteRecordStore(recordStoreName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
		
	private static Object readRecord(String keyName, boolean deleteRecord)
	{
		RecordStore			rs = null;
		DataInputStream		in = null;
		Object				value = null;
		
		try
		{
			// The store is opened with create true, so a missing store is created empty and the
			// lookup gives null. Records are scanned in enumeration order, and only the first
			// whose key matches is read.
			rs = RecordStore.openRecordStore(recordStoreName, true);
			RecordEnumeration	res = rs.enumerateRecords(null, null, false);
			
			while (res.hasNextElement())
			{
				int 	id = res.nextRecordId();
				byte[]	buf = rs.getRecord(id);
				
				if (recordKeyMatches(keyName, buf))
				{
					in = new DataInputStream(new ByteArrayInputStream(buf));
					// Skips the key that recordKeyMatches has already checked.
					in.readUTF();
					
					switch (in.readChar())
					{
						case 's':
							value = in.readUTF();
							break;
						case 'm':
							int			w = in.readInt();
							// Width comes first, then height. A stored width of 0 makes the
							// division below throw, and the result stays null.
							int[]		ints = new int[w * in.readInt()];
							
							for (int i = 0; i < ints.length; i ++)
								ints[i] = in.readInt();
							// processAlpha true keeps the alpha that getRGB captured in
							// saveRecord.
							value = Image.createRGBImage(ints, w, ints.length / w, true);
							break;
						case 'O':
						case 'b':
							// The payload is everything after the tag; readAllBytes reads it to
							// the end and closes in.
							value = readAllBytes(in);
							break;
					}
					
					// An unknown tag leaves value null, but the record is still deleted when
					// asked. Breaking right after the delete means the enumeration is not used
					// again.
					if (deleteRecord)
						rs.deleteRecord(id);
					
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	private static boolean recordKeyMatches(String key, byte[] rdata)
	{
		// Reads only the leading UTF key. A record too short to hold one prints the error and
		// counts as no match.
		boolean		answer = false;
		DataInputStream			in = null;
		
		try
		{
			in =
				new DataInputStream(new ByteArrayInputStream(rdata));
			
			answer = key.equals
			(
				in.readUTF()
			);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return answer;
	}
	
	/**
	 * Sets the name of the record store used by the record functions.
	 */
	public static void setRecordStoreName(String newRecordStoreName)
	{
		recordStoreName = newRecordStoreName;
	}
	
	private static byte[] intsToBytes(int[] out)
	{
		// Four bytes per int, high byte first: 0x11223344 becomes 11 22 33 44.
		byte[]	bytes = new byte[out.length << 2];
		
		for (int i = 0; i < out.length; i ++)
		{
			bytes[i << 2] = (byte) (out[i] >> 24);
			bytes[(i << 2) + 1] = (byte) (out[i] >> 16);
			bytes[(i << 2) + 2] = (byte) (out[i] >> 8);
			bytes[(i << 2) + 3] = (byte) (out[i]);
		}
		
		return bytes;
	}
	
	public static Hashtable newHashtable()
	{
		return new Hashtable();
	}
	
	/*
	 * PIM.
	 */
	public static ContactList contactList = null;
	
	public static Vector loadAllContacts()
	{
		// Opens every contact list in turn, last name first, closing the previous one before each
		// open. All items are collected, but only the list opened last stays open in contactList,
		// and removeContact works against that list.
		Vector			items = new Vector();

		try
		{
			String[]	lists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
			
			for (int i = lists.length; --i >= 0;)
			{
				if (contactList != null)
					closeContactList();

				contactList = (ContactList) PIM.getInstance().openPIMList
				(
					PIM.CONTACT_LIST,
					PIM.READ_WRITE,
					lists[i]
				);
				
				Enumeration		contacts = contactList.items();
				
				while (contacts.hasMoreElements())
					items.addElement((PIMItem) contacts.nextElement());
			}
		}
		catch (Exception e)
		{
			// A failure stops the scan, and the items gathered so far are still returned.
			e.printStackTrace();
		}
		
		return items;
	}
	
	/**
	 * Closes the open contact list, if any.
	 */
	public static void closeContactList()
	{
		try
		{
			if (contactList != null)
			{
				contactList.close();
				contactList = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Utility function to extract one field from a contact field.
	 * @return The sort key extracted from PIMItem, or null if there is none.
	 */
	private static String extractField(Object fieldObject, int typeCode, String attrName)
	{
		// A plain string is returned as it is. A string array is read as a name when typeCode is
		// Contact.NAME and as an address otherwise, taking the part named by attrName. Anything
		// else, such as the byte[] of a binary field, gives null.
		String		r = null;
		
		if (fieldObject instanceof String)
		{
			r = (String) fieldObject;
		}
		else if (fieldObject instanceof String[])
		{
			if (typeCode == Contact.NAME)
				r = getNamePart((String[]) fieldObject, attrName);
			else
				r = getAddressPart((String[]) fieldObject, attrName);
		}
		
		return r;
	}
	
	/**
	 * Insertion sort of a smallish Vector of PIMItems.
	 */
	public static Vector sortContacts(Vector contacts, String sortTypeName, String sortAttrName, String sortArg)
	{	
		// Keys are extracted again from each item for every comparison. An item with no key or an
		// empty key is appended. One with a key goes before the first sorted item whose key is
		// greater, with missing keys counting as empty. Equal keys keep their input order, and a
		// keyed item never goes before an empty-keyed one, since any non-empty key compares
		// greater.
		int			size = contacts.size();
		Vector		sorted = new Vector();
		
		if (size > 0)
		{
			int[]		pair;
			int			sortType, fieldAttrCode, sortAttrCode;
			
			//sort arguments for the correct string filter
			pair = fieldCodeFor(sortTypeName);
			sortAttrCode = attributeCodeFor(sortAttrName);
			// pair holds the field id first and the value type code second, so sortType is the
			// field id and fieldAttrCode is the type code. sortAttrName selects among values by
			// attribute, and sortArg names the part of a name or address.
			sortType = pair[0];
			fieldAttrCode = pair[1];
			
			// The first item goes in without a key, so its place is set only by how later items
			// compare with it.
			sorted.addElement(contacts.elementAt(0));
			
			for (int i = 1; i < size; i ++)
			{
				PIMItem		c = (PIMItem) contacts.elementAt(i);
				String		key = extractField(getItemValue(c, sortType, fieldAttrCode, sortAttrCode), sortType, sortArg);
			
				if (key == null || "".equals(key))
					sorted.addElement(c);
				else
				{
					int cmp = 0;
					for (int j = 0, jm = sorted.size(); j < jm; j ++)
					{
						PIMItem		cur = (PIMItem) sorted.elementAt(j);
						String		ckey = 
							extractField(getItemValue(cur, sortType, fieldAttrCode, sortAttrCode), sortType, sortArg);
						
						if (ckey == null)
							ckey = "";
						
						// compareTo orders by char value, so upper-case letters sort before
						// lower-case ones.
						cmp = key.compareTo(ckey);
						
						if (cmp < 0)
						{
							sorted.insertElementAt(c, j);
							break;
						}
						else if (j + 1 == jm)
						{
							sorted.addElement(c);
							break;
						}
					}
				}
			}
		}
		
		return sorted;
	}
	
	// returns the Contact field id and a value type code:
	// 0 string array, 1 string, 2 binary, 3 int, 4 date
	private static int[] fieldCodeFor(String s)
	{
		// Case-insensitive. An unknown name leaves both entries 0, and null throws
		// NullPointerException.
		int[]			p = new int[2];
		s = s.toUpperCase();
	
		if ("NAME".equals(s))
		{
			p[0] = Contact.NAME;
			p[1] = 0;
		}
		else if ("ADDRESS".equals(s))
		{
			p[0] = Contact.ADDR;
			p[1] = 0;
		}
		else if ("EMAIL".equals(s))
		{
			p[0] = Contact.EMAIL;
			p[1] = 1;
		}
		else if ("NOTE".equals(s))
		{
			p[0] = Contact.NOTE;
			p[1] = 1;
		}
		else if ("FORMATTED_NAME".equals(s))
		{
			p[0] = Contact.FORMATTED_NAME;
			p[1] = 1;
		}
		else if ("NICKNAME".equals(s))
		{
			p[0] = Contact.NICKNAME;
			p[1] = 1;
		}
		else if ("ORG".equals(s))
		{
			p[0] = Contact.ORG;
			p[1] = 1;
		}
		else if ("TEL".equals(s))
		{
			p[0] = Contact.TEL;
			p[1] = 1;
		}
		else if ("TITLE".equals(s))
		{
			p[0] = Contact.TITLE;
			p[1] = 1;
		}
		else if ("UID".equals(s))
		{
			p[0] = Contact.UID;
			p[1] = 1;
		}
		else if ("URL".equals(s))
		{
			p[0] = Contact.URL;
			p[1] = 1;
		}
		else if ("PHOTO_URL".equals(s))
		{
			p[0] = Contact.PHOTO_URL;
			p[1] = 1;
		}
		else if ("PUBLIC_KEY_STRING".equals(s))
		{
			p[0] = Contact.PUBLIC_KEY_STRING;
			p[1] = 1;
		}
		else if ("BIRTHDAY".equals(s))
		{
			p[0] = Contact.BIRTHDAY;
			p[1] = 4;
		}
		else if ("REVISION".equals(s))
		{
			p[0] = Contact.REVISION;
			p[1] = 4;
		}
		else if ("PHOTO".equals(s))
		{
			p[0] = Contact.PHOTO;
			p[1] = 2;
		}
		else if ("PUBLIC_KEY".equals(s))
		{
			p[0] = Contact.PUBLIC_KEY;
			p[1] = 2;
		}
		else if ("CLASS".equals(s))
		{
			p[0] = Contact.CLASS;
			p[1] = 3;
		}
		
		return p;
	}

	private static int attributeCodeFor(String s)
	{
		// Case-insensitive. An unknown name gives 0, which getItemValue takes as no attribute
		// filter. The NAME_ and ADDR_ codes are indices into a name or address array, not
		// attribute flags.
		int code = 0;
		
		s = s.toUpperCase();

		if ("ASST".equals(s))
			code = Contact.ATTR_ASST;
		else if ("AUTO".equals(s))
			code = Contact.ATTR_AUTO;
		else if ("FAX".equals(s))
			code = Contact.ATTR_FAX;	
		else if ("HOME".equals(s))
			code = Contact.ATTR_HOME;
		else if ("MOBILE".equals(s))
			code = Contact.ATTR_MOBILE;
		else if ("OTHER".equals(s))
			code = Contact.ATTR_OTHER;
		else if ("PAGER".equals(s))
			code = Contact.ATTR_PAGER;
		else if ("PREFERRED".equals(s))
			code = Contact.ATTR_PREFERRED;
		else if ("SMS".equals(s))
			code = Contact.ATTR_SMS;
		else if ("WORK".equals(s))
			code = Contact.ATTR_WORK;
			
		// only in name context
		else if ("NAME_FAMILY".equals(s))
			code = Contact.NAME_FAMILY;
		else if ("NAME_GIVEN".equals(s))
			code = Contact.NAME_GIVEN;
		else if ("NAME_OTHER".equals(s))
			code = Contact.NAME_OTHER;
		else if ("NAME_PREFIX".equals(s))
			code = Contact.NAME_PREFIX;
		else if ("NAME_SUFFIX".equals(s))
			code = Contact.NAME_SUFFIX;
		
		// only in address context
		else if ("ADDR_COUNTRY".equals(s))
			code = Contact.ADDR_COUNTRY;
		else if ("ADDR_EXTRA".equals(s))
			code = Contact.ADDR_EXTRA;
		else if ("ADDR_LOCALITY".equals(s))
			code = Contact.ADDR_LOCALITY;
		else if ("ADDR_POBOX".equals(s))
			code = Contact.ADDR_POBOX;
		else if ("ADDR_POSTALCODE".equals(s))
			code = Contact.ADDR_POSTALCODE;
		else if ("ADDR_REGION".equals(s))
			code = Contact.ADDR_REGION;
		else if ("ADDR_STREET".equals(s))
			code = Contact.ADDR_STREET;
		
		return code;
	}
	
	/**
	 * Utility function to extract values from a Contact easier.
	 * Note! Checks whether a Contact field is actually there so you might see null values for Java language.
	 * @param fieldTypeCode The value type code as returned by fieldCodeFor.
	 */
	private static Object getItemValue(PIMItem fromContact, int fieldId, int fieldTypeCode, int attrCode)
	{
		Object			result = null;
		
		try
		{
			// Null when the field has no values, when the type code matches no case, or when any
			// PIM call throws.
			int			valueCount = fromContact.countValues(fieldId);
			
			if (valueCount > 0)
			{
				switch (fieldTypeCode)
				{
					// Binary, date and int fields always read the first value and ignore attrCode;
					// dates come back as decimal milliseconds text.
					case 2:		// binary
						result = fromContact.getBinary
						(
							fieldId,
							0
						);
						break;
					case 4:		// date
						result = Long.toString(fromContact.getDate
						(
							fieldId,
							0
						));
						break;
					case 3:		// int
						result = Integer.toString(fromContact.getInt(fieldId, 0));
						break;
					case 1:		// string
						// Searches from the last value back to the first for one whose attribute
						// set equals attrCode exactly, so a value marked both HOME and PREFERRED
						// does not match HOME alone. No match leaves null.
						if (attrCode != 0)
						{
							while (valueCount --> 0)
								if (fromContact.getAttributes(fieldId, valueCount) == attrCode)
								{
									result = fromContact.getString(fieldId, valueCount);
									break;
								}
						}
						else
							result = fromContact.getString(fieldId, 0);
						
						break;
					case 0:		// string array
						if (attrCode != 0)
						{
							while (valueCount --> 0)
								if (fromContact.getAttributes(fieldId, valueCount) == attrCode)
								{
									result = fromContact.getStringArray(fieldId, valueCount);
									break;
								}
						}
						else
							result = fromContact.getStringArray(fieldId, 0);
						
						break;
				}
			}
		}
		catch (Exception e)
		{
			result = null;
		}

		return result;
	}
	
	public static Object getContactValue(PIMItem fromContact, String fieldCode, String attrCode)
	{
		// Maps the field and attribute names through the same tables as sortContacts; unknown
		// names become 0.
		int[]			types = fieldCodeFor(fieldCode);
		int				attrCodeInt = attributeCodeFor(attrCode);
		
		return getItemValue(fromContact, types[0], types[1], attrCodeInt);
	}
	
	public static void removeContact(Contact c)
	{
		try
		{
			// Acts on the list left open by loadAllContacts. With none open, the
			// NullPointerException is only printed.
			contactList.removeContact(c);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void saveContact(Vector jsObject, Contact oldContact)
	{
		// jsObject holds one Vector per value: the field name, the attribute name and the value
		// itself. The contact is emptied first and then refilled, so fields absent from jsObject
		// end up removed.
		PIM			pim = PIM.getInstance();
		ContactList		list = null;
		
		try
		{
			// read-write
			list = (ContactList) pim.openPIMList
			(
				PIM.CONTACT_LIST,
				PIM.READ_WRITE
			);
			
			// A new contact is created in the default contact list; an old one is reused as given.
			// An exception while adding values skips the commit, so the stored contact keeps its
			// earlier values.
			Contact	c = oldContact == null ? list.createContact() : oldContact;
			
			// remove all values
			int[]		fields = c.getFields();
			
			for (int i = 0; i < fields.length; i ++)
			{
				int		valuesCount = c.countValues(fields[i]);
				
				// from the end, as removing a value shifts the later ones
				for (int j = valuesCount; --j >= 0;)
				{
					// A value that cannot be removed is left in place, and the loop goes on.
					try
					{
						c.removeValue(fields[i], j);
					}
					catch (Exception e)
					{
					}
				}
			}
			
			// add all values
			for (int i = 0, e = jsObject.size(); i < e; i ++)
				addContactField(c, (Vector) jsObject.elementAt(i), list);
			
			// finally, commit
			c.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (list != null)
					list.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds one value, given as field name, attribute name and value, to a contact.
	 */
	private static void addContactField(Contact c, Vector data, ContactList list)
	{
		// Fields the list does not support are skipped silently. A supported field missing from
		// the switch throws NoSuchElementException, which ends saveContact before its commit.
		int			code = 0;
		int			attrib = 0;
		int[]		codes = fieldCodeFor((String) data.elementAt(0));
		
		code = codes[0];
		
		attrib = attributeCodeFor((String) data.elementAt(1));
		
		if (list.isSupportedField(code))
			switch (code)
			{
				// The value's type must match the field: String[] for names and addresses, Long
				// milliseconds for dates, Integer for the class, String for text fields and byte[]
				// for photo and key. A mismatch throws ClassCastException.
				case Contact.ADDR:
				case Contact.NAME:
					c.addStringArray
					(
						code,
						attrib,
						(String[]) data.elementAt(2)
					);
					break;
				case Contact.BIRTHDAY:
				case Contact.REVISION:
					c.addDate
					(
						code,
						attrib,
						(Long) data.elementAt(2)
					);
					break;
				case Contact.CLASS:
					c.addInt
					(
						code,
						attrib,
						(Integer) data.elementAt(2)
					);
					break;
				
				case Contact.EMAIL:
				case Contact.FORMATTED_NAME:
				case Contact.NICKNAME:
				case Contact.NOTE:
				case Contact.ORG:
				case Contact.PHOTO_URL:
				case Contact.PUBLIC_KEY_STRING:
				case Contact.TEL:
				case Contact.TITLE:
				case Contact.UID:
				case Contact.URL:
					c.addString
					(
						code,
						attrib,
						(String) data.elementAt(2)
					);
					break;
				case Contact.PHOTO:
				case Contact.PUBLIC_KEY:
					byte[]		bindata = (byte[]) data.elementAt(2);
					
					c.addBinary
					(
						code,
						attrib,
						bindata,
						0,
						bindata.length
					);
					break;

				default:
					throw(new NoSuchElementException("no such contact type"));
			}
	}
	
	public static String getAddressPart(String[] addrData, String attributeName)
	{
		// The attribute name becomes an index into addrData. Any name outside the ADDR_ parts, or
		// an index past the array, gives null.
		int 		code = 0;
		String		value = null;
		
		code = attributeCodeFor(attributeName);
		
		try
		{
			switch (code)
			{
				case Contact.ADDR_COUNTRY:
					value = addrData[code]; break;
				case Contact.ADDR_EXTRA:
					value = addrData[code]; break;
				case Contact.ADDR_LOCALITY:
					value = addrData[code]; break;
				case Contact.ADDR_POBOX:
					value = addrData[code]; break;
				case Contact.ADDR_POSTALCODE:
					value = addrData[code]; break;
				case Contact.ADDR_REGION:
					value = addrData[code]; break;
				case Contact.ADDR_STREET:
					value = addrData[code]; break;
				default:
					throw(new NoSuchElementException("no such address attribute"));
			}
		}
		catch (Exception e) {}
		
		return value;
	}
	
	public static String getNamePart(String[] addrData, String attributeName)
	{
		// Works like getAddressPart, for the NAME_ parts.
		int 		code = 0;
		String		value = null;
		
		code = attributeCodeFor(attributeName);
		
		try
		{
			switch (code)
			{
				case Contact.NAME_FAMILY:
					value = addrData[code]; break;
				case Contact.NAME_GIVEN:
					value = addrData[code]; break;
				case Contact.NAME_OTHER:
					value = addrData[code]; break;
				case Contact.NAME_PREFIX:
					value = addrData[code]; break;
				case Contact.NAME_SUFFIX:
					value = addrData[code]; break;
				default:
					throw(new NoSuchElementException("no such name attribute"));
			}
		}
		catch (Exception e) {}
		
		return value;
	}
	
	public static String[] addressFromHashtable(Hashtable addressHt)
	{
		// Each key is mapped to its slot by attributeCodeFor. An unknown key maps to 0 and lands
		// in slot 0, and a code outside the array throws ArrayIndexOutOfBoundsException to the
		// caller. Slots without a key stay null.
		String[]	r = new String[Contact.ADDR_COUNTRY + 1];
		
		for (Enumeration e = addressHt.keys(); e.hasMoreElements();)
		{
			String			key = e.nextElement().toString();
			
			r[attributeCodeFor(key)] = addressHt.get(key).toString();
		}
		
		return r;
	}
	
	public static String[] nameFromHashtable(Hashtable nameHt)
	{
		// Same mapping as addressFromHashtable, with the array sized for the NAME_ parts.
		String[]	r = new String[Contact.NAME_SUFFIX + 1];
		
		for (Enumeration e = nameHt.keys(); e.hasMoreElements();)
		{
			String			key = e.nextElement().toString();
			
			r[attributeCodeFor(key)] = nameHt.get(key).toString();
		}
		
		return r;
	}
	
	/*
	 * Network utils
	 */
	
	public static void sendTextMessage(String to, String data)
	{
		// to is the number without its leading plus. The address is built as an sms URL and is
		// also set on the message.
		String		address = "sms://+" + to;
		MessageConnection 	conn = null;
	
		try
		{
			conn = openMessageConnection(address);
			TextMessage			msg = (TextMessage)
				conn.newMessage(MessageConnection.TEXT_MESSAGE);
			
			if (address != null)
				msg.setAddress(address);
			
			msg.setPayloadText(data);
			
			conn.send(msg);
		}
		catch (Exception e)
		{
			// Failures are printed to standard output and not reported to the caller; the
			// connection is closed in finally.
			System.out.println("sendTextMessage " + e);
		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Send a binary SMS; images are sent as their raw pixel bytes.
	 */
	public static void sendBinaryMessage(String to, Object data)
	{
		String		address = "sms://+" + to;
		MessageConnection 	conn = null;
		
		try
		{
			// null data sends nothing; data that is neither an Image nor a byte[] fails the cast,
			// which is printed like any other failure.
			if (data != null)
			{
				conn = openMessageConnection(address);
				
				BinaryMessage		msg = (BinaryMessage)
					conn.newMessage(MessageConnection.BINARY_MESSAGE);
				
				if (address != null)
					msg.setAddress(address);
				
				// Images go through imageToBytes; byte arrays are sent as given.
				msg
					.setPayloadData(
						(data instanceof Image) ?
							imageToBytes((Image) data)
						:	(byte[]) data
					);
	
				conn.send(msg);
			}
		}
		catch (Exception e)
		{
			System.out.println("sendBinaryMessage " + e);
		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private static byte[] imageToBytes(Image data)
	{
		// Four bytes per pixel, row by row, in blue, green, red, alpha order. Example: 0x80FF0000
		// becomes 00 00 FF 80.
		int			i = 0;
		int			argb = 0;
		int			alpha, red, green;
		int[]		rgb =
			new int[data.getWidth() * data.getHeight()];
		
		data.getRGB(rgb, 0, data.getWidth(), 0, 0, data.getWidth(), data.getHeight());
		
		byte[]	array = new byte[data.getWidth() * data.getHeight() * 4];
		
		for (int j = 0; j < rgb.length; j ++)
		{
			// ARGB
			
			argb = rgb[j];
			// The signed shift fills the high bits with the sign, but the byte cast keeps only the
			// low eight, so the alpha byte comes out as stored.
			alpha = (argb & 0xff000000) >> 24;
			red = (argb & 0x00ff0000) >> 16;
			green = (argb & 0x0000ff00) >> 8;

			// BGRA
			
			array[i] = (byte)(argb & 0x000000ff);
			array[i + 1] = (byte)green;
			array[i + 2] = (byte)red;
			array[i + 3] = (byte)alpha;
	
			i += 4;
		}
		
		return array;
	}
	
	private static MessageConnection openMessageConnection(String address)
		throws Exception
	{
		return (MessageConnection) Connector.open(address);
	}
	
	/*
	 * Cookie parser.
	 */
	
	/**
	 * Parse cookie date procedurally in one of the formats like
	 * <br><code>Sun, 21-Oct-2007 09:51:24 GMT</code>
	 */
	public static Calendar parseCookieDate(String date)
	{
		// Null unless the text splits into exactly four space-separated tokens. Any parse error is
		// printed and also gives null.
		Calendar	r = null;
		
		try
		{
			WordTokenizer	wt =
				WordTokenizer.getInstance
				(
					date.trim(),
					" "
				);
		
			if (wt.countTokens() == 4)
			{
				String wday =
					wt.nextToken();
				
				// The weekday needs at least three chars; a shorter one throws, and the result is
				// null.
				wday = wday.substring(0, 3);
				
				String dayMonthYear =
					wt.nextToken();
				String time =
					wt.nextToken();
				String zoneName =
					wt.nextToken();
				
				// TimeZone.getTimeZone gives GMT for an ID it does not understand.
				TimeZone timeZone =
					TimeZone.getTimeZone(zoneName);

				wt =
					WordTokenizer.getInstance
					(
						dayMonthYear,
						"-"
					);

				int			day =
					Integer.parseInt(wt.nextToken());
				String monthName =
					wt.nextToken();
				int			year =
					Integer.parseInt(wt.nextToken());
				
				wt =
					WordTokenizer.getInstance
					(
						time,
						":"
					);
	
				int			hour =
					Integer.parseInt(wt.nextToken());
				int			min =
					Integer.parseInt(wt.nextToken());
				int			sec =
					Integer.parseInt(wt.nextToken());
				// Month names must match case exactly; an unknown name stays 0, which is January.
				int			month =
					0;
		
				if (monthName.equals("Jan"))
					month = 0;
				else if (monthName.equals("Feb"))
					month = 1;
				else if (monthName.equals("Mar"))
					month = 2;
				else if (monthName.equals("Apr"))
					month = 3;
				else if (monthName.equals("May"))
					month = 4;
				else if (monthName.equals("Jun"))
					month = 5;
				else if (monthName.equals("Jul"))
					month = 6;
				else if (monthName.equals("Aug"))
					month = 7;
				else if (monthName.equals("Sep"))
					month = 8;
				else if (monthName.equals("Oct"))
					month = 9;
				else if (monthName.equals("Nov"))
					month = 10;
				else if (monthName.equals("Dec"))
					month = 11;
				
				// Fields not set below keep the values of the current time, so the milliseconds
				// are those of the moment of parsing.
				r =
					Calendar.getInstance(timeZone);
				
				r
					.set
					(
						Calendar.DAY_OF_MONTH,
						day
					);
				r
					.set
					(
						Calendar.MONTH,
						month
					);
				r
					.set
					(
						Calendar.YEAR,
						year
					);
				r
					.set
					(
						Calendar.HOUR_OF_DAY,
						hour
					);
				r
					.set
					(
						Calendar.MINUTE,
						min
					);
				r
					.set
					(
						Calendar.SECOND,
						sec
					);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return r;
	}
	
	public static String serializeCookies() throws IOException
	{
		// Each domain is written as its name between <k> and </k>, followed by key=value items,
		// each ended by a tab, which is the form parseCookies reads back. Values that are not
		// strings, such as the Calendar that parseCookies stores under "calendar", are skipped.
		StringBuffer r = new StringBuffer();
		if (CookieJar.cookies.size() > 0)
		{
			for (Enumeration domainNames = CookieJar.cookies.keys();
					domainNames.hasMoreElements();)
			{
				String			domainName =
						(String)
				domainNames.nextElement();
				Hashtable cookie =
					(Hashtable)
				CookieJar.cookies.get(domainName);
				// only cookies with an expiry date are serialized
				if (cookie.containsKey("expires"))
				{
					r.append("<k>"+domainName+"</k>"+'\t');
					for (Enumeration keys = cookie.keys();
						keys.hasMoreElements();)
					{
						String key = (String) keys.nextElement();
						Object keyData = cookie.get(key);
						if (keyData instanceof String)
							r.append(key+"="+cookie.get(key)+'\t');					
					}
				}
			}
		}
		return r.toString();
	}
	
	/**
	 * Parse cookies in the format written by serializeCookies().
	 * Domains with an expired cookie are dropped; an expiry in a form that parseCookieDate does not
	 * read keeps them.
	 */
	public static Hashtable parseCookies(String input)
	{
		// A key=value item that comes before any domain item goes into a table that is not part of
		// the result.
		Hashtable cookies = new Hashtable();
		// the current cookie domain
		String	cookie = "";
		Hashtable table = new Hashtable();
		
		// parse serialized cookie bake; the items are taken at once, as the tokenizers below may
		// be handed this pooled one again
		String[] items = WordTokenizer.getInstance(input, "\t").toArray();
		for (int i = 0; i < items.length; i++)
		{
			String key = items[i];
			
			if (key.indexOf("<k>") == 0)
			{
				// Cuts off the three chars of <k> and the four of </k>, so the item must end with
				// </k>. A fresh table then collects the items that follow.
				cookie = key.substring(3, key.length() - 4);
				table = new Hashtable();
				cookies.put(cookie, table);
			}
			else
			{
				WordTokenizer partsTokenizer =
					WordTokenizer.getInstance
					(
						key,
						"="
					);

				String[] cookieparts =
					partsTokenizer.toArray();

				// For "cookie=id=7", the parts are cookie, id and 7, and the value is rebuilt as
				// id=7; parts after the third are not kept.
				String invalue = cookieparts[1];
				key = cookieparts[0];
				
				if (key.equals("cookie"))
				{
					invalue = invalue
							+ "="
							+ (cookieparts.length > 2 ?
								cookieparts[2] : "");
				}
				else if (key.equals("expires"))
				{
					Calendar until = parseCookieDate(invalue);
					Calendar now = Calendar.getInstance();
					// table remains the current one after its domain is removed, so later items of
					// an expired domain go into a table that is no longer in the result.
					if (now.after(until))
					{
						// expired, drop the whole domain
						cookies.remove(cookie);
					}
					else if (until != null)
					{
						table.put("calendar", until);
					}
				}
				// The raw text is stored under every key, including expires, next to the Calendar
				// under "calendar".
				table.put(key, invalue);
			}
		}
		return cookies;
	}
	
	/**
	 * Scratch buffer shared by all writeVarint calls; five bytes hold any non-negative int at
	 * seven bits per byte.
	 */
	private static byte[] varintBuffer;
	
	/**
	 * Write a number as big-endian groups of 7 bits,
	 * with the high bit set on all but the last byte.
	 */
	public static void writeVarint(OutputStream os, int nr)
		throws IOException
	{
		if (varintBuffer == null)
			varintBuffer = new byte[5];
		
		// Fills the buffer from the end: the last byte first, with its high bit clear, then each
		// higher group to its left with the high bit set. Example: 300 writes 82 2C.
		int offset = 4;
		varintBuffer[offset] =
			(byte) (
				(0x7F & nr) |
				((4 != offset) ? 0x80 : 0x00)
			);

		// The signed shift keeps a negative number negative, so for it the loop does not run and
		// only the low seven bits are written.
		while (0 < (nr >>= 7))
		{
			varintBuffer[
				-- offset
			] = (byte) (
				(0x7F & nr) | (0x80)
			);
		}

		// Writes from offset through index 4, which is 5 - offset bytes.
		os.write(varintBuffer, offset, 4 - offset + 1);
	}
}
