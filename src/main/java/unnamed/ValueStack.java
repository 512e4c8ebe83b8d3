/*
 * Holds indexed script values. Ints are kept in a parallel primitive array, and their slots hold a
 * private sentinel, so no Integer is allocated. Getters accept both a marked int and a boxed
 * Integer. Conversion methods follow script rules for truthiness, numbers, text and wrapping into
 * scriptable objects, and toInt and getBoolean write the converted value back into the slot. count
 * is separate from the slot vector and is set by callers.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ValueStack {
	private Vector slots = new Vector(10);
	/**
	 * Grown to index+10 when setInt writes past its end; an entry is meaningful only where its
	 * slot holds intMarker.
	 */
	private int[] intValues = new int[10]; // Optimisation
	public int count = 0;

	/**
	 * Shared Boolean instances, created on the first setBoolean.
	 */
	public static Boolean trueValue;
	public static Boolean falseValue;

	private static final Object intMarker = new Object(); // Marks slots whose value is held in intValues

	public ValueStack(int i) { count = i; }
	public ValueStack() { }

	public final void setObject(int i, Object v) {
		// setSize pads new slots with null, so gaps read as null.
		if (i > slots.size()-1) slots.setSize(i+1);
		slots.setElementAt(v, i);
	}

	public final void setObject(Object v) {
		setObject(0, v);
	}

	public final void setInt(int i, int num) {
		if (i >= intValues.length) {
			int[] newVal = new int[i+10];
			for(int j = 0; j < intValues.length; j++) newVal[j] = intValues[j];
			intValues = newVal;
		}
		if (i >= slots.size()) slots.setSize(i+1);
		// The marker replaces any object previously in the slot, so getObject will box the int
		// from intValues.
		slots.setElementAt(intMarker, i);
		intValues[i] = num;
	}

	public final void setInt(int num) {
		setInt(0, num);
	}

	private void setBoolean(int i, boolean b) {
		if (trueValue == null) { trueValue = new Boolean(true); falseValue = new Boolean(false); }
		setObject(i, b ? trueValue : falseValue);
	}

	public final void setBoolean(boolean b) {
		setBoolean(0, b);
	}

	public final boolean isTop(Object obj) {
		return slots.elementAt(0) == obj;
	}

	public final int getInt(int i) throws ClassCastException {
		Object x = slots.elementAt(i);
		if (x == intMarker) return intValues[i];
		else if (x instanceof Integer) return ((Integer)x).intValue();
		else throw new ClassCastException("can't get int val of non-int");
	}

	public final int getInt() throws ClassCastException {
		return getInt(0);
	}

	public final Object getObject(int i) {
		Object x = slots.elementAt(i);
		// Boxes a fresh Integer on each read of an int slot.
		if (x == intMarker) return new Integer(intValues[i]);
		else return x;
	}

	public final Object getObject() {
		Object x = slots.elementAt(0);
		if (x == intMarker) return new Integer(intValues[0]);
		else return x;
	}

	public final Function getFunction() {
		return (Function) getObject(0);
	}

	// 1 int, 2 function, 3 string, 4 null, 5 boolean, 6 undefined, 7 other object
	public final int typeOf(int i) {
		Object x = slots.elementAt(i);
		if (x == intMarker || x instanceof Integer) return 1;
		else if (x == Interpreter.getUndefined()) return 6;
		else if (x == null) return 4;
		else if (x instanceof String) return 3;
		else if (x instanceof Boolean) return 5;
		else if (x instanceof Function) return 2;
		else return 7;
	}

	public final int typeOf() {
		return typeOf(0);
	}

	public final boolean isNumber() {
		Object x = slots.elementAt(0);
		if (x == intMarker || x instanceof Integer) return true;
		return false;
	}

	private boolean isNull(int i) {
		Object x = slots.elementAt(i);
		if (x == null) return true;
		return false;
	}

	public final boolean isNull() {
		return slots.elementAt(0) == null;
	}

	private boolean toBoolean(int i) {
		Object obj = slots.elementAt(i);
		// Falsy values are 0, null, undefined, the empty string and false; every other object,
		// including the string "0", is true.
		if (obj == intMarker) {
			if (intValues[i] == 0) return false;
			else return true;
		} else if (obj == null || obj == Interpreter.getUndefined()) {
			return false;
		} else if (obj instanceof Integer) {
			if (((Integer)obj).intValue() == 0) return false;
			else return true;
		} else if (obj instanceof String) {
			if (((String)obj).length() == 0) return false;
			else return true;
		} else if (obj instanceof Boolean) {
			return ((Boolean)obj).booleanValue();
		}
		return true;
	}

	public final boolean toBoolean() {
		return toBoolean(0);
	}

	// Converts the top value to a primitive
	public final void invoke(int hint) {
		Object obj = slots.elementAt(0);
		switch(typeOf()) {
		case 7:
			// Other objects become their toString text, and functions convert themselves using the
			// hint.
			this.setObject(obj.toString());
			break;
		case 2:
			((Function)obj).toPrimitive(this, hint);
			break;
		case 4:
		case 6:
		case 5:
		case 3:
		case 1:
			break; // No methods for builtins
		default:
			throw new RuntimeException(); // Runtime unknown
		}
	}

	public final boolean isPrimitive() {
		switch(typeOf()) {
		case 4:
		case 6:
		case 5:
		case 3:
		case 1:
			return true;
		}
		return false;
	}

	public final int toInt(int i) {
		Object obj = slots.elementAt(i);
		switch(typeOf(i)) {
		case 4:
		case 6:
			setInt(i, 0);
			return 0;
		case 5:
			int bit = ((Boolean)obj).booleanValue() ? 1 : 0;
			setInt(i, bit);
			return bit;
		case 3:
			int num;
			String s = (String)obj;
			s = s.trim();
			if (s.length() == 0) {
				num = 0;
			} else if (isNumeric(s)) {
				try {
					// Example: " +0x1F " is trimmed, the plus is dropped and it parses as hex 31;
					// "12abc" passes isNumeric but parseInt fails, giving 0; "-0x1F" is read in
					// base 10 and also gives 0.
					if (s.charAt(0) == '+' && s.length() > 1) s = s.substring(1);
					int base = 10;
					char c;
					if (s.length() > 2 && ((c = s.charAt(1)) == 'x' || c == 'X')) {
						base = 16;
						s = s.substring(2);
					}
					num = Integer.parseInt(s, base);
				} catch(NumberFormatException nfe) {
					num = 0;
				}
			} else num = 0;
			// The converted int is written back, so later reads skip the parsing.
			setInt(i, num);
			return num;
		case 1:
			return getInt(i);
		case 2:
		case 7:
			// Objects and functions are first reduced to a primitive with hint 1, then converted
			// again by the recursive call.
			ValueStack primitive = new ValueStack();
			primitive.setObject(obj);
			primitive.invoke(1); // Do the default conversion
			copyFrom(i, primitive, 0);
			return this.toInt(i); // Convert to int
		}
		throw new RuntimeException(); // otherwise unknown object
	}

	public final int toInt() {
		return toInt(0);
	}

	public final boolean getBoolean(int i) {
		if (typeOf(i) == 5) {
			return ((Boolean)getObject(i)).booleanValue();
		} else {
			boolean b = toBoolean(i);
			// Stores the converted value in the slot as a shared Boolean.
			setBoolean(i, b);
			return b;
		}
	}

	// Wraps the top value in a scriptable object
	public final Function toScriptable() {
		Object obj;
		byte newType;
		switch(typeOf()) {
		case 2:
			return (Function) getObject();
		case 3:
			newType = 2;
			break;
		case 1:
			newType = 18;
			break;
		case 5:
			newType = 15;
			break;
		case 4:
		case 6:
			throw new ClassCastException("Type Error - null/undefined cannot be converted to ScriptableObject");
		case 7:
			obj = getObject();
			Builtins wrapper = null;
			if (obj instanceof Vector) wrapper = new Builtins((Vector) obj);
			else if (obj instanceof Object[]) wrapper = new Builtins((Object[]) obj);
			else if (obj instanceof Hashtable) wrapper = new Builtins((Hashtable) obj);
			else throw new ClassCastException("Type Error - value is not a ScriptableObject");
			return wrapper;
		default:
			throw new ClassCastException(new StringBuffer().append("Type Error - unknown type ").append(getObject().getClass().toString()).append(" cannot be converted to ScriptableObject").toString());
		}
		// String, int and boolean tops are passed as a one-argument list to the matching builtin
		// constructor, so count is overwritten here.
		count = 1;
		return Builtins.forType(newType).construct(null, this);
	}

	public final String toText(int i) {
		Object x = slots.elementAt(i);
		switch(typeOf(i)) {
		case 7:
		case 2:
		case 3:
		case 5:
			return x.toString();
		case 1:
			if (x == intMarker) return String.valueOf(intValues[i]);
			return x.toString();
		case 6: return "undefined";
		case 4: return "null";
		}
		throw new RuntimeException(); // otherwise unknown object
	}

	public final String textOrNull(int i) {
		if (isNull(i)) return null;
		else return toText(i);
	}

	public final String toString() {
		return toText(0);
	}

	public static String stringify(Object obj) {
		if (obj == Interpreter.getUndefined()) return "undefined";
		else if (obj == null) return "null";
		else return obj.toString();
	}

	public final boolean isObject() {
		Object x = slots.elementAt(0);
		// Boxed Integers count as objects here; only intMarker slots do not.
		if (x != intMarker) return true;
		else return false;
	}

	public final boolean isObject(int i) {
		Object x = slots.elementAt(i);
		if (x != intMarker) return true;
		else return false;
	}

	public final void copyFrom(int i, ValueStack source, int sourceIndex) {
		// Int slots are copied as raw ints, keeping the unboxed form.
		if (source.isObject(sourceIndex)) setObject(i, source.getObject(sourceIndex));
		else setInt(i, source.getInt(sourceIndex));
	}

	public final void clear() {
		// intValues and count are left untouched; old ints stay unread because no slot carries the
		// marker.
		slots.removeAllElements();
	}

	public static final boolean isNumeric(String str) {
		// Checks only the first character, which must be a digit or a sign; the rest is left to
		// parseInt.
		if (str.length() < 1) return false;
		char c;
		if (!Character.isDigit(c = str.charAt(0)) && c!='-' && c!='+') return false;
		else return true;
	}
}
