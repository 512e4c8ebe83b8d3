/*
 * Part of the stand-in for the JSR-75 PIM API (javax.microedition.pim), which no Maven registry
 * serves: on a phone the contact store is the maker's. This class keeps the contacts on this
 * machine, in memory and in a file, so that a later launch reads them back. The file is named by
 * the system property pim.file (default contacts.pim in the working directory).
 */
package javax.microedition.pim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The committed contacts, each a map from field id to its values, under a key that the store
 * gives at the first commit.
 */
final class ContactStore {
	static final String LIST_NAME = "Contacts";

	// value types of the fields, as the JSR-75 specification numbers them
	private static final int BINARY = 0;
	private static final int DATE = 2;
	private static final int INT = 3;
	private static final int STRING = 4;
	private static final int STRING_ARRAY = 5;

	private static final int READ_ONLY = 1;
	private static final int WRITE_ONLY = 2;

	private static final int FILE_MAGIC = 0x50494d31;

	private static ContactStore instance;

	private final File file;
	private final Map<Integer, Map<Integer, List<Value>>> records = new LinkedHashMap<>();
	private int nextKey = 1;

	private ContactStore(File file) {
		this.file = file;
	}

	static synchronized ContactStore getInstance() {
		if (instance == null) {
			ContactStore store = new ContactStore(new File(System.getProperty("pim.file", "contacts.pim")));
			store.load();
			instance = store;
		}
		return instance;
	}

	synchronized ContactList open(int mode) {
		return new StoredList(mode);
	}

	/** The value type of a contact field, or -1 when the field is not a contact field. */
	static int typeOf(int field) {
		switch (field) {
			case Contact.ADDR:
			case Contact.NAME:
				return STRING_ARRAY;
			case Contact.BIRTHDAY:
			case Contact.REVISION:
				return DATE;
			case Contact.CLASS:
				return INT;
			case Contact.PHOTO:
			case Contact.PUBLIC_KEY:
				return BINARY;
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
				return STRING;
			default:
				return -1;
		}
	}

	// the number of elements of a string array field
	private static int arraySize(int field) {
		// NAME takes 5 elements and ADDR takes 7 (the last index constant plus one), and both
		// sizes are fixed here. JSR-75 leaves these sizes to each implementation, which reports
		// them through ContactList.stringArraySize. addStringArray refuses any other length.
		return field == Contact.NAME ? Contact.NAME_SUFFIX + 1 : Contact.ADDR_COUNTRY + 1;
	}

	private synchronized List<Map<Integer, List<Value>>> snapshot(List<Integer> keys) {
		List<Map<Integer, List<Value>>> r = new ArrayList<>();
		for (Map.Entry<Integer, Map<Integer, List<Value>>> e : records.entrySet()) {
			keys.add(e.getKey());
			r.add(copy(e.getValue()));
		}
		return r;
	}

	/** Stores the fields under the key (a new key when 0) and writes the file; gives the key. */
	private synchronized int commit(int key, Map<Integer, List<Value>> fields) throws PIMException {
		Map<Integer, Map<Integer, List<Value>>> before = new LinkedHashMap<>(records);
		int previousNext = nextKey;
		if (key == 0 || !records.containsKey(key)) {
			key = nextKey++;
		}
		records.put(key, copy(fields));
		try {
			save();
		} catch (IOException e) {
			records.clear();
			records.putAll(before);
			nextKey = previousNext;
			throw new PIMException("cannot write " + file + ": " + e.getMessage());
		}
		return key;
	}

	private synchronized boolean remove(int key) throws PIMException {
		Map<Integer, List<Value>> old = records.get(key);
		if (old == null) {
			return false;
		}
		Map<Integer, Map<Integer, List<Value>>> before = new LinkedHashMap<>(records);
		records.remove(key);
		try {
			save();
		} catch (IOException e) {
			records.clear();
			records.putAll(before);
			throw new PIMException("cannot write " + file + ": " + e.getMessage());
		}
		return true;
	}

	private static Map<Integer, List<Value>> copy(Map<Integer, List<Value>> fields) {
		Map<Integer, List<Value>> r = new LinkedHashMap<>();
		for (Map.Entry<Integer, List<Value>> e : fields.entrySet()) {
			if (!e.getValue().isEmpty()) {
				r.put(e.getKey(), new ArrayList<>(e.getValue()));
			}
		}
		return r;
	}

	private void load() {
		if (!file.exists()) {
			return;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			if (in.readInt() != FILE_MAGIC) {
				throw new IOException("not a contact file");
			}
			nextKey = in.readInt();
			for (int n = in.readInt(); n > 0; n--) {
				int key = in.readInt();
				Map<Integer, List<Value>> fields = new LinkedHashMap<>();
				for (int f = in.readInt(); f > 0; f--) {
					int field = in.readInt();
					List<Value> values = new ArrayList<>();
					for (int v = in.readInt(); v > 0; v--) {
						int attributes = in.readInt();
						values.add(new Value(attributes, readData(in, typeOf(field), field)));
					}
					fields.put(field, values);
				}
				records.put(key, fields);
			}
		} catch (IOException e) {
			// An unreadable file surfaces as IllegalStateException from getInstance, whereas
			// JSR-75's openPIMList reports a list that cannot be opened as PIMException. Because
			// instance is set only after load, the next open reads the file again.
			throw new IllegalStateException("cannot read contacts from " + file + ": " + e.getMessage());
		}
	}

	private void save() throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		File tmp = new File(file.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
			out.writeInt(FILE_MAGIC);
			out.writeInt(nextKey);
			out.writeInt(records.size());
			for (Map.Entry<Integer, Map<Integer, List<Value>>> r : records.entrySet()) {
				out.writeInt(r.getKey());
				out.writeInt(r.getValue().size());
				for (Map.Entry<Integer, List<Value>> f : r.getValue().entrySet()) {
					out.writeInt(f.getKey());
					out.writeInt(f.getValue().size());
					for (Value v : f.getValue()) {
						out.writeInt(v.attributes);
						writeData(out, typeOf(f.getKey()), v.data);
					}
				}
			}
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static Object readData(DataInputStream in, int type, int field) throws IOException {
		switch (type) {
			case STRING:
				return readString(in);
			case STRING_ARRAY:
				String[] a = new String[in.readInt()];
				for (int i = 0; i < a.length; i++) {
					a[i] = readString(in);
				}
				return a;
			case DATE:
				return Long.valueOf(in.readLong());
			case INT:
				return Integer.valueOf(in.readInt());
			case BINARY:
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				return b;
			default:
				throw new IOException("unknown field " + field);
		}
	}

	private static void writeData(DataOutputStream out, int type, Object data) throws IOException {
		switch (type) {
			case STRING:
				writeString(out, (String) data);
				break;
			case STRING_ARRAY:
				String[] a = (String[]) data;
				out.writeInt(a.length);
				for (String s : a) {
					writeString(out, s);
				}
				break;
			case DATE:
				out.writeLong(((Long) data).longValue());
				break;
			case INT:
				out.writeInt(((Integer) data).intValue());
				break;
			default:
				byte[] b = (byte[]) data;
				out.writeInt(b.length);
				out.write(b);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		if (!in.readBoolean()) {
			return null;
		}
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			byte[] b = s.getBytes("UTF-8");
			out.writeInt(b.length);
			out.write(b);
		}
	}

	/** One value of a field with its attributes; arrays are copied in and out. */
	private static final class Value {
		final int attributes;
		final Object data;

		Value(int attributes, Object data) {
			this.attributes = attributes;
			this.data = data;
		}
	}

	/** One opened instance of the contact list. */
	private final class StoredList implements ContactList {
		private final int mode;
		private boolean closed;

		StoredList(int mode) {
			this.mode = mode;
		}

		public Enumeration items() throws PIMException {
			checkOpen();
			if (mode == WRITE_ONLY) {
				throw new SecurityException("list opened write-only");
			}
			List<Integer> keys = new ArrayList<>();
			List<Map<Integer, List<Value>>> all = snapshot(keys);
			Vector<Contact> items = new Vector<>();
			for (int i = 0; i < all.size(); i++) {
				items.addElement(new StoredContact(this, keys.get(i), all.get(i)));
			}
			return items.elements();
		}

		public void close() throws PIMException {
			checkOpen();
			closed = true;
		}

		public boolean isSupportedField(int field) {
			return typeOf(field) >= 0;
		}

		public Contact createContact() {
			return new StoredContact(this, 0, new LinkedHashMap<Integer, List<Value>>());
		}

		public void removeContact(Contact contact) throws PIMException {
			if (contact == null) {
				throw new NullPointerException();
			}
			checkOpen();
			checkWrite();
			if (!(contact instanceof StoredContact) || !remove(((StoredContact) contact).key)) {
				throw new PIMException("contact not in list");
			}
			((StoredContact) contact).key = 0;
		}

		void checkOpen() throws PIMException {
			if (closed) {
				throw new PIMException("list closed");
			}
		}

		void checkWrite() {
			if (mode == READ_ONLY) {
				throw new SecurityException("list opened read-only");
			}
		}
	}

	/** A contact as read from the store or created; its changes are kept until commit. */
	private final class StoredContact implements Contact {
		private final StoredList list;
		private final Map<Integer, List<Value>> fields;
		int key;

		StoredContact(StoredList list, int key, Map<Integer, List<Value>> fields) {
			this.list = list;
			this.key = key;
			this.fields = fields;
		}

		public int[] getFields() {
			int[] r = new int[fields.size()];
			int i = 0;
			for (Integer field : fields.keySet()) {
				r[i++] = field.intValue();
			}
			return r;
		}

		public int countValues(int field) {
			check(field, -1);
			List<Value> values = fields.get(field);
			return values == null ? 0 : values.size();
		}

		public int getAttributes(int field, int index) {
			return value(field, index, -1).attributes;
		}

		public String getString(int field, int index) {
			return (String) value(field, index, STRING).data;
		}

		public String[] getStringArray(int field, int index) {
			return ((String[]) value(field, index, STRING_ARRAY).data).clone();
		}

		public byte[] getBinary(int field, int index) {
			return ((byte[]) value(field, index, BINARY).data).clone();
		}

		public long getDate(int field, int index) {
			return ((Long) value(field, index, DATE).data).longValue();
		}

		public int getInt(int field, int index) {
			return ((Integer) value(field, index, INT).data).intValue();
		}

		public void addString(int field, int attributes, String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			add(field, attributes, STRING, value);
		}

		public void addStringArray(int field, int attributes, String[] value) {
			check(field, STRING_ARRAY);
			if (value.length != arraySize(field)) {
				throw new IllegalArgumentException("field " + field + " takes " + arraySize(field) + " elements, not " + value.length);
			}
			boolean any = false;
			for (String s : value) {
				any |= s != null;
			}
			if (!any) {
				throw new IllegalArgumentException("every element of the array is null");
			}
			add(field, attributes, STRING_ARRAY, value.clone());
		}

		public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
			if (value == null) {
				throw new NullPointerException();
			}
			if (length <= 0 || offset < 0 || offset >= value.length) {
				throw new IllegalArgumentException("offset " + offset + ", length " + length);
			}
			add(field, attributes, BINARY, Arrays.copyOfRange(value, offset, Math.min(value.length, offset + length)));
		}

		public void addDate(int field, int attributes, long value) {
			add(field, attributes, DATE, Long.valueOf(value));
		}

		public void addInt(int field, int attributes, int value) {
			add(field, attributes, INT, Integer.valueOf(value));
		}

		public void removeValue(int field, int index) {
			value(field, index, -1);
			List<Value> values = fields.get(field);
			values.remove(index);
			if (values.isEmpty()) {
				fields.remove(field);
			}
		}

		public void commit() throws PIMException {
			list.checkOpen();
			list.checkWrite();
			key = ContactStore.this.commit(key, fields);
		}

		private void add(int field, int attributes, int type, Object data) {
			check(field, type);
			List<Value> values = fields.get(field);
			if (values == null) {
				values = new ArrayList<>();
				fields.put(field, values);
			}
			values.add(new Value(attributes, data));
		}

		// a field that is no contact field, or read or written as another type, is refused
		private void check(int field, int type) {
			int fieldType = typeOf(field);
			if (fieldType < 0) {
				throw new IllegalArgumentException("not a contact field: " + field);
			}
			if (type >= 0 && type != fieldType) {
				throw new IllegalArgumentException("field " + field + " holds another type");
			}
		}

		private Value value(int field, int index, int type) {
			check(field, type);
			List<Value> values = fields.get(field);
			if (values == null || index < 0 || index >= values.size()) {
				throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
			}
			return values.get(index);
		}
	}
}
