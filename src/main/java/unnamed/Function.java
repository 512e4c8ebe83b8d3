package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Every script value that is an object. Named properties are kept in a table; an index is kept
 * under its decimal name, so 3 and "3" are one property. The tmp holders are scratch space, so a
 * test for a property may read it.
 */
public class Function {
	private static final Object nullEntry = new Object(); // Stands for null, which a Hashtable cannot hold

	private Hashtable properties;

	/**
	 * True, with the value in slot 0 of result, when the property is present.
	 */
	public boolean getNamed(ValueStack result, String name) {
		Object v;
		if (properties == null || (v = properties.get(name)) == null) return false;
		result.setObject(v == nullEntry ? null : v);
		return true;
	}

	public boolean getIndexed(ValueStack result, int index) {
		return getNamed(result, String.valueOf(index));
	}

	public boolean hasNamed(ValueStack tmp, String name) {
		return getNamed(tmp, name);
	}

	public boolean hasIndexed(ValueStack tmp, int index) {
		return getIndexed(tmp, index);
	}

	// The value is in slot 0
	public void setNamed(String name, ValueStack value) {
		if (properties == null) properties = new Hashtable();
		Object v = value.getObject();
		properties.put(name, v == null ? nullEntry : v);
	}

	public void setIndexed(int index, ValueStack value) {
		setNamed(String.valueOf(index), value);
	}

	public void removeNamed(String name) {
		if (properties != null) properties.remove(name);
	}

	public void removeIndexed(int index) {
		removeNamed(String.valueOf(index));
	}

	/**
	 * Appends the property names to into, or to a new Vector when into is null.
	 */
	public Vector keys(ValueStack tmp, Vector into) {
		if (into == null) into = new Vector();
		String[] names = propertyNames();
		for (int i = 0; i < names.length; i++) into.addElement(names[i]);
		return into;
	}

	public String[] propertyNames() {
		return namesOf(properties);
	}

	static String[] namesOf(Hashtable table) {
		String[] names = new String[table == null ? 0 : table.size()];
		int i = 0;
		for (Enumeration e = table == null ? null : table.keys(); e != null && e.hasMoreElements();) names[i++] = e.nextElement().toString();
		return names;
	}

	// Leaves undefined in result when the property is absent
	public void loadProperty(ValueStack result, String name) {
		if (!getNamed(result, name)) result.setObject(Interpreter.getUndefined());
	}

	public void loadIndexed(ValueStack result, int index) {
		if (!getIndexed(result, index)) result.setObject(Interpreter.getUndefined());
	}

	public void call(ValueStack result, Function thisObj, ValueStack args) {
		throw new ClassCastException("object not callable");
	}

	/**
	 * Calls the function stored under name with thisObj as its this.
	 */
	public void callMethod(ValueStack result, Function thisObj, String name, ValueStack args) {
		if (!getNamed(result, name) || result.typeOf() != 2) throw new NoSuchElementException("no method " + name);
		result.getFunction().call(result, thisObj, args);
	}

	public Function construct(ValueStack tmp, ValueStack args) {
		throw new ClassCastException("object not callable");
	}

	// Only constructors have instances
	public boolean instanceOf(ValueStack tmp, Object value) {
		return false;
	}

	public boolean isCallable() {
		return false;
	}

	// "Function" makes typeof say "function"
	public String getClassName() {
		return isCallable() ? "Function" : "Object";
	}

	public void toPrimitive(ValueStack s, int hint) {
		s.setObject(toString());
	}
}
