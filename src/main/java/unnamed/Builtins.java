package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMItem;

/**
 * The script runtime's own objects. Each has a kind: 1 object, 2 string, 3 array, 15 boolean,
 * 18 number, 21 error, 24 type error (ClassCastException), 27 range error (index, arithmetic and
 * missing element faults), 4 and 30 plain kinds of their own. constant(kind) is the constructor of a
 * kind, and an object is an instance of the constructor of its kind. Wrappers of a Vector, an
 * Object[] or a Hashtable read and write through to it, and a script function runs its
 * interpreter from its pc.
 */
public final class Builtins extends Constants {
	private static final byte[] kinds = { 1, 2, 3, 4, 15, 18, 21, 24, 27, 30 };
	private static Builtins[] constants; // The constructor of each kind, by kind

	private final byte type;
	private Object value; // Wrapped Vector, Object[] or Hashtable, or the String, Boolean or Integer of a wrapper
	private Function constructor; // The script function that made this object
	private Interpreter interpreter; // Set for script functions
	private int pc;

	// A plain object of a kind; the global scope is one of kind 1
	public Builtins(byte type) {
		this.type = type;
	}

	public Builtins(Vector v) {
		type = 3;
		value = v;
	}

	public Builtins(Object[] a) {
		type = 3;
		value = a;
	}

	public Builtins(Hashtable h) {
		type = 1;
		value = h;
	}

	// The script function at pc in the interpreter's code
	public Builtins(Interpreter interpreter, int pc) {
		type = 1;
		this.interpreter = interpreter;
		this.pc = pc;
	}

	/**
	 * Makes the constructors once, so objects made before a resume stay instances of them.
	 */
	public static void init() {
		if (constants != null) return;
		constants = new Builtins[31];
		for (int i = 0; i < kinds.length; i++) constants[kinds[i]] = new Builtins(kinds[i]);
	}

	public static Builtins forType(byte type) {
		return constants[type];
	}

	public static Function constant(byte type) {
		return forType(type);
	}

	public static Function newObject() {
		return new Builtins((byte) 1);
	}

	public static Object nullValue() {
		return null;
	}

	// New slots read as undefined
	public static void setVectorSize(Vector v, int size) {
		int old = v.size();
		v.setSize(size);
		for (int i = old; i < size; i++) v.setElementAt(Interpreter.getUndefined(), i);
	}

	// -1 when the object has no length
	private int length() {
		if (value instanceof Vector) return ((Vector) value).size();
		if (value instanceof Object[]) return ((Object[]) value).length;
		if (value instanceof Hashtable) return ((Hashtable) value).size();
		if (value instanceof String) return ((String) value).length();
		return -1;
	}

	private boolean isWrapper() {
		return value instanceof String || value instanceof Boolean || value instanceof Integer;
	}

	public boolean getNamed(ValueStack result, String name) {
		Object v;
		if (value instanceof Hashtable && (v = ((Hashtable) value).get(name)) != null) {
			result.setObject(v);
			return true;
		}
		if ("length".equals(name) && length() >= 0) {
			result.setInt(length());
			return true;
		}
		return super.getNamed(result, name);
	}

	public boolean getIndexed(ValueStack result, int index) {
		if (!(value instanceof Vector) && !(value instanceof Object[])) return super.getIndexed(result, index);
		if (index < 0 || index >= length()) return false;
		result.setObject(value instanceof Vector ? ((Vector) value).elementAt(index) : ((Object[]) value)[index]);
		return true;
	}

	public void setNamed(String name, ValueStack value) {
		if (this.value instanceof Hashtable) {
			if (value.getObject() == null) ((Hashtable) this.value).remove(name);
			else ((Hashtable) this.value).put(name, value.getObject());
		} else if (this.value instanceof Vector && "length".equals(name)) {
			setVectorSize((Vector) this.value, value.toInt());
		} else {
			super.setNamed(name, value);
		}
	}

	public void setIndexed(int index, ValueStack value) {
		if (this.value instanceof Vector) {
			if (index >= ((Vector) this.value).size()) setVectorSize((Vector) this.value, index + 1);
			((Vector) this.value).setElementAt(value.getObject(), index);
		} else if (this.value instanceof Object[]) {
			((Object[]) this.value)[index] = value.getObject();
		} else {
			super.setIndexed(index, value);
		}
	}

	public void removeNamed(String name) {
		if (value instanceof Hashtable) ((Hashtable) value).remove(name);
		else super.removeNamed(name);
	}

	// Arrays give their indexes, as the interpreter does for a bare Vector or Object[]
	public Vector keys(ValueStack tmp, Vector into) {
		if (!(value instanceof Vector) && !(value instanceof Object[])) return super.keys(tmp, into);
		if (into == null) into = new Vector();
		for (int i = 0; i < length(); i++) into.addElement(new Integer(i));
		return into;
	}

	public String[] propertyNames() {
		if (value instanceof Hashtable) return namesOf((Hashtable) value);
		return super.propertyNames();
	}

	public boolean isCallable() {
		return interpreter != null || (constants != null && constants[type] == this);
	}

	/**
	 * A script function runs with thisObj as its this. Called as a function, a constructor gives
	 * the primitive value of a string, boolean or number, and the new object otherwise.
	 */
	public void call(ValueStack result, Function thisObj, ValueStack args) {
		if (interpreter != null) {
			interpreter.enterFunction(result, thisObj, pc, args, null);
			return;
		}
		Builtins made = (Builtins) construct(result, args);
		result.setObject(made.isWrapper() ? made.value : made);
	}

	/**
	 * The first argument gives a wrapper its value and an error its message; the arguments of an
	 * array are its elements. A script function is run with the new object as its this.
	 */
	public Function construct(ValueStack tmp, ValueStack args) {
		if (!isCallable()) return super.construct(tmp, args);
		Builtins made = new Builtins(interpreter != null ? (byte) 1 : type);
		if (interpreter != null) {
			made.constructor = this;
			call(tmp, made, args);
			return made;
		}
		switch (type) {
		case 2:
			made.value = args.count > 0 ? args.toText(0) : "";
			break;
		case 15:
			made.value = new Boolean(args.count > 0 && args.getBoolean(0));
			break;
		case 18:
			made.value = new Integer(args.count > 0 ? args.toInt(0) : 0);
			break;
		case 3:
			Vector v = new Vector(args.count);
			for (int i = 0; i < args.count; i++) v.addElement(args.getObject(i));
			made.value = v;
			break;
		case 21:
		case 24:
		case 27:
			ValueStack message = new ValueStack();
			message.setObject(args.count > 0 ? args.toText(0) : "");
			made.setNamed("message", message);
			break;
		}
		return made;
	}

	/**
	 * Objects made by a script function are its instances. A kind's instances are its objects and
	 * wrappers; arrays and Vectors are arrays, and every object is an instance of kind 1.
	 */
	public boolean instanceOf(ValueStack tmp, Object v) {
		if (interpreter != null) return v instanceof Builtins && ((Builtins) v).constructor == this;
		int kind = v instanceof Builtins ? ((Builtins) v).type : v instanceof Vector || v instanceof Object[] ? 3 : v instanceof Hashtable ? 1 : 0;
		return kind == type || (type == 1 && (kind != 0 || v instanceof Function));
	}

	public void toPrimitive(ValueStack s, int hint) {
		s.setObject(isWrapper() ? value : toString());
	}

	// An array joins its elements with commas, and an error gives its message
	public String toString() {
		if (value instanceof Vector || value instanceof Object[]) {
			StringBuffer sb = new StringBuffer();
			ValueStack element = new ValueStack();
			for (int i = 0; i < length(); i++) {
				getIndexed(element, i);
				sb.append(i > 0 ? "," : "").append(ValueStack.stringify(element.getObject()));
			}
			return sb.toString();
		}
		if (value != null) return value.toString();
		ValueStack message = new ValueStack();
		if ((type == 21 || type == 24 || type == 27) && getNamed(message, "message")) return message.toString();
		return "[object " + getClassName() + "]";
	}

	public static Object callBuiltin(Interpreter interpreter, int id) {
		return callBuiltin(interpreter, id, 0, null);
	}

	/**
	 * The numbered native calls, the way a script reaches the device services: -60 calls id with no
	 * arguments, -350 with the first argCount of args. The numbers are listed in the README. Arguments are
	 * script values; a Vector, String[] or Hashtable result comes back wrapped, and bytes as a string
	 * of one char per byte (a string argument given for bytes is read the same way). A clip that
	 * cannot be played throws, so the script gets an error it can catch.
	 */
	public static Object callBuiltin(Interpreter interpreter, int id, int argCount, Object[] args) {
		ValueStack a = new ValueStack(argCount);
		for (int i = 0; i < argCount; i++) a.setObject(i, args[i]);
		Object r = null;
		switch (id) {
		case 1:
			r = MobileUtils.loadAllContacts();
			break;
		case 2: // contacts, field, attribute, name or address part
			r = MobileUtils.sortContacts(vectorOf(a.getObject(0)), a.toText(1), a.toText(2), a.toText(3));
			break;
		case 3: // contact, field, attribute, and the name or address part when wanted
			r = MobileUtils.getContactValue((PIMItem) a.getObject(0), a.toText(1), a.toText(2));
			if (argCount > 3 && r instanceof String[]) {
				if ("NAME".equals(a.toText(1).toUpperCase())) r = MobileUtils.getNamePart((String[]) r, a.toText(3));
				else r = MobileUtils.getAddressPart((String[]) r, a.toText(3));
			}
			break;
		case 4: // fields, and the contact to replace
			MobileUtils.saveContact(contactFields(a.getObject(0)), argCount > 1 && a.getObject(1) instanceof Contact ? (Contact) a.getObject(1) : null);
			break;
		case 5:
			MobileUtils.removeContact((Contact) a.getObject(0));
			break;
		case 6:
			MobileUtils.closeContactList();
			break;
		case 7: // number, text
			MobileUtils.sendTextMessage(a.toText(0), a.toText(1));
			break;
		case 8: // number, bytes or image
			MobileUtils.sendBinaryMessage(a.toText(0), a.getObject(1) instanceof String ? bytesOf(a.getObject(1)) : a.getObject(1));
			break;
		case 9: // url, and false for the JPEG thumbnail data
			r = MobileUtils.readFileBytes(a.toText(0), argCount < 2 || a.getBoolean(1));
			break;
		case 10: // url, bytes; false when the file exists or cannot be written
			r = new Boolean(MobileUtils.writeFileBytes(a.toText(0), bytesOf(a.getObject(1))));
			break;
		case 11: // comma-separated folders, or every root when none
			r = MobileUtils.listImageFiles(argCount > 0 ? a.textOrNull(0) : null);
			break;
		case 12:
			r = MobileUtils.loadImageFile(a.toText(0));
			break;
		case 13: // key, image or text
			MobileUtils.saveRecord(a.toText(0), a.getObject(1) instanceof Image ? a.getObject(1) : a.toText(1));
			break;
		case 14:
			r = MobileUtils.loadRecord(a.toText(0));
			break;
		case 15:
			r = MobileUtils.loadAndDeleteRecord(a.toText(0));
			break;
		case 16:
			MobileUtils.deleteRecordStore();
			break;
		case 17:
			r = MobileUtils.toHashtable((Function) a.getObject(0));
			break;
		case 18:
			r = MobileUtils.newHashtable();
			break;
		case 19:
			r = MobileUtils.emptyObject();
			break;
		case 20:
			MobileUtils.setFlags(a.toInt(0));
			break;
		case 21: // locator, and the widget shown over the clip
			try {
				VideoPlayer.play(a.toText(0), argCount > 1 ? (Widget) a.getObject(1) : null);
			} catch (IOException e) {
				throw new RuntimeException(e.toString());
			} catch (MediaException e) {
				throw new RuntimeException(e.toString());
			}
			break;
		case 22: // file url; false when it exists or cannot be written
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				CookieJar.getCanvas().writeScreenshot(new DataOutputStream(out));
			} catch (IOException e) {
				throw new RuntimeException(e.toString());
			}
			r = new Boolean(MobileUtils.writeFileBytes(a.toText(0), out.toByteArray()));
			break;
		default:
			throw new NoSuchElementException("no native call " + id);
		}
		if (r instanceof String[]) return new Builtins((Object[]) r);
		if (r instanceof Vector) return new Builtins((Vector) r);
		if (r instanceof Hashtable) return new Builtins((Hashtable) r);
		if (r instanceof byte[]) {
			byte[] b = (byte[]) r;
			char[] c = new char[b.length];
			for (int i = 0; i < b.length; i++) c[i] = (char) (b[i] & 0xff);
			return new String(c);
		}
		return r;
	}

	private static byte[] bytesOf(Object v) {
		if (!(v instanceof String)) return (byte[]) v;
		String s = (String) v;
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
		return b;
	}

	// An array, a Vector or a wrapper of either
	private static Vector vectorOf(Object v) {
		if (v instanceof Builtins) v = ((Builtins) v).value;
		if (v instanceof Vector) return (Vector) v;
		Object[] a = (Object[]) v;
		Vector r = new Vector(a.length);
		for (int i = 0; i < a.length; i++) r.addElement(a[i]);
		return r;
	}

	/**
	 * Each field is [field, attribute, value]; the value of NAME and ADDRESS is an object of parts
	 * (NAME_GIVEN, ADDR_STREET ...).
	 */
	private static Vector contactFields(Object fields) {
		Vector in = vectorOf(fields);
		Vector out = new Vector(in.size());
		for (int i = 0; i < in.size(); i++) {
			Vector field = vectorOf(in.elementAt(i));
			String name = field.elementAt(0).toString().toUpperCase();
			Object v = field.elementAt(2);
			if ("NAME".equals(name)) {
				v = MobileUtils.nameFromHashtable(MobileUtils.toHashtable((Function) v));
			} else if ("ADDRESS".equals(name)) {
				v = MobileUtils.addressFromHashtable(MobileUtils.toHashtable((Function) v));
			}
			Vector copy = new Vector(3);
			copy.addElement(name);
			copy.addElement(field.elementAt(1).toString());
			copy.addElement(v);
			out.addElement(copy);
		}
		return out;
	}
}
