package unnamed;

/**
 * Thrown when script causes an explicit exception.
 */
public final class ScriptException extends RuntimeException {

	/**
	 * Thrown value.
	 */
	public Object value;

	/**
	 * New script exception with value to throw.
	 * 
	 * @param value
	 *            value
	 */
	public ScriptException(final Object value) {
		// value must be non-null, since toString is called on it here.
		super(value.toString());
		this.value = value;
	}

	public final String getMessage() {
		// The line is read when the message is built, not when the exception was created.
		if (Interpreter.currentLine > 0) {
			return "script-thrown exception: '" + value.toString()
					+ "' at line " + Interpreter.currentLine;
		}
		return "script-thrown exception: '" + value.toString() + "'";
	}
}
