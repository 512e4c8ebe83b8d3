/*
 * Stand-in for the JSR-75 PIM API interface of the same name (javax.microedition.pim). No Maven
 * registry serves JSR-75 PIM: on a phone it is the maker's contact store. This stand-in holds
 * only the members MobileUtils uses; ContactStore does the work on this machine.
 */
package javax.microedition.pim;

/**
 * The list of contacts.
 */
public interface ContactList extends PIMList {
	/** A new empty contact of this list; it is stored when it is committed. */
	Contact createContact();

	/** Removes a committed contact from the store. */
	void removeContact(Contact contact) throws PIMException;
}
