package unnamed;

/**
 * Host objects: widgets, tweens and the interpreter. Their members are addressed by negative ids.
 * A numeric key such as -68 (or "-68") that is read, written, tested or deleted reaches
 * getAttribute/setAttribute, and a method called by its numeric name ("-76") reaches invokeMethod.
 * A hook returns false for an id it does not know, and the key is then an ordinary property.
 */
public class Constants extends Function {
	/**
	 * The value a method id gives when read as a property.
	 */
	public static final Object methodMarker = new Object();

	public boolean getAttribute(ValueStack result, int id) {
		return false;
	}

	/**
	 * isInt says whether the value is an int, which is then in intValue.
	 */
	public boolean setAttribute(int id, boolean isInt, Object value, int intValue) {
		return false;
	}

	public boolean invokeMethod(ValueStack result, Function thisObj, int id, ValueStack args) {
		return false;
	}

	public boolean getIndexed(ValueStack result, int index) {
		if (index < 0 && getAttribute(result, index)) return true;
		return super.getIndexed(result, index);
	}

	public void setIndexed(int index, ValueStack value) {
		boolean isInt = value.typeOf() == 1;
		if (index < 0 && setAttribute(index, isInt, value.getObject(), isInt ? value.getInt() : 0)) return;
		super.setIndexed(index, value);
	}

	// A deleted attribute is set to null
	public void removeIndexed(int index) {
		if (index < 0 && setAttribute(index, false, null, 0)) return;
		super.removeIndexed(index);
	}

	// A method without a result leaves null
	public void callMethod(ValueStack result, Function thisObj, String name, ValueStack args) {
		if (ValueStack.isNumeric(name)) {
			result.setObject(null);
			if (invokeMethod(result, thisObj, Integer.parseInt(name), args)) return;
		}
		super.callMethod(result, thisObj, name, args);
	}
}
