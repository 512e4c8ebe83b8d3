/*
 * Stand-in for the JSR-75 PIM API interface of the same name (javax.microedition.pim). No Maven
 * registry serves JSR-75 PIM: on a phone it is the maker's contact store. This stand-in holds
 * only the members MobileUtils uses; ContactStore does the work on this machine.
 */
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * An open list of PIM items.
 */
public interface PIMList {
	/** The items of the list as committed, in the order they were first committed. */
	Enumeration items() throws PIMException;

	/** Closes the list; its items can no longer be committed and the list no longer read. */
	void close() throws PIMException;

	boolean isSupportedField(int field);
}
