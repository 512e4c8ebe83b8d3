/*
 * Stand-in for the JSR-75 PIM API interface of the same name (javax.microedition.pim). No Maven
 * registry serves JSR-75 PIM: on a phone it is the maker's contact store. This stand-in holds
 * only the members MobileUtils uses; ContactStore does the work on this machine.
 */
package javax.microedition.pim;

/**
 * One item of a PIM list: fields, each holding values with attributes. Changes reach the store
 * only through commit.
 */
public interface PIMItem {
	/** The fields that hold at least one value. */
	int[] getFields();

	int countValues(int field);

	int getAttributes(int field, int index);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	byte[] getBinary(int field, int index);

	long getDate(int field, int index);

	int getInt(int field, int index);

	void addString(int field, int attributes, String value);

	void addStringArray(int field, int attributes, String[] value);

	void addBinary(int field, int attributes, byte[] value, int offset, int length);

	void addDate(int field, int attributes, long value);

	void addInt(int field, int attributes, int value);

	void removeValue(int field, int index);

	/** Stores the item's values in its list. */
	void commit() throws PIMException;
}
