/*
 * Serializes nested Hashtables and Vectors of strings, integers, byte arrays and form parts into
 * its own byte buffer as a tagged tree. Each value starts with a one-byte tag, and containers and
 * byte payloads follow the tag with a count written by MobileUtils.writeVarint. writeHashtable and
 * writeVector are the public entry points and recurse through writeObject.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ValueStreamWriter extends ByteArrayOutputStream{
	/**
	 * Dispatches on runtime type; Integers are sent as tag-3 strings, so 42 becomes the two bytes
	 * of "42", and null or any other type throws.
	 */
	private void writeObject(Object obj) throws Exception {
		if(obj instanceof Hashtable) {
			writeHashtable((Hashtable)obj);
		} else if (obj instanceof Vector) {
			writeVector((Vector)obj);
		} else if (obj instanceof String) {
			writeString((String)obj);
		} else if (obj instanceof Integer) {
			writeString(((Integer)obj).toString());
		} else if (obj instanceof byte[]) {
			writePart(new FormPart("UploadByteArray", "text/plain", "", (byte[])obj));
		} else if (obj instanceof FormPart) {
			writePart((FormPart)obj);
		} else {
			throw new Exception("Only Hashtables, Vectors, Strings, Integers, and MMFPart objects can be written by MMFByteArrayOutputStream");
		}
	}
	
	public final void writeHashtable(Hashtable hashtable) throws Exception {
		write(2);
		MobileUtils.writeVarint(this, hashtable.size());
		Enumeration keys = hashtable.keys();
		while(keys.hasMoreElements()) {
			// Keys must be Strings or the cast fails; each pair is a tag-3 key followed by its
			// value, in the table's enumeration order.
			String key = (String) keys.nextElement();
			Object value = hashtable.get(key);			
			writeString(key);
			writeObject(value);
		}
	}
	
	public final void writeVector(Vector vector) throws Exception {
		write(1);
		MobileUtils.writeVarint(this, vector.size());
		Enumeration elements = vector.elements();
		while(elements.hasMoreElements()){
			Object element = elements.nextElement();
			writeObject(element);
		}
	}
	
	private void writePart(FormPart part) throws Exception {
		write(4);
		writeString(part.name);
		writeString(part.contentType);
		writeString(part.fileName);
		// The data length goes after the three tag-3 strings, so a reader can take exactly that
		// many bytes.
		MobileUtils.writeVarint(this, part.data.length);
		try {
			write(part.data);
		} catch (IOException e) {
			throw new Exception("Could not write to output stream.");
		}
	}
	private void writeString(String string) throws Exception {
		byte[] stringData = toUtf8Bytes(string);
		write(3);
		MobileUtils.writeVarint(this, stringData.length);
		write(stringData, 0, stringData.length);
	}
	
	private static byte[] toUtf8Bytes(String string) throws Exception {
		try {
			return string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Exception("String was not UTF-8");	
		}
	}
}
