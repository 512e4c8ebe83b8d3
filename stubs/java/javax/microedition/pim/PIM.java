/*
 * Stand-in for the JSR-75 PIM API class of the same name (javax.microedition.pim). No Maven
 * registry serves JSR-75 PIM: on a phone it is the maker's contact store. This stand-in holds
 * only the members MobileUtils uses; it offers one contact list, "Contacts", kept by
 * ContactStore in memory and in the file named by the system property pim.file.
 */
package javax.microedition.pim;

/**
 * The entry to the device's PIM lists.
 */
public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_WRITE = 3;

	private static PIM instance;

	protected PIM() {
	}

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new PIM();
		}
		return instance;
	}

	/** The names of the lists of a type; the contact list first, as its default. */
	public String[] listPIMLists(int pimListType) {
		checkType(pimListType);
		return pimListType == CONTACT_LIST ? new String[] { ContactStore.LIST_NAME } : new String[0];
	}

	/** Opens the default list of a type. */
	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		return openPIMList(pimListType, mode, ContactStore.LIST_NAME);
	}

	public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
		checkType(pimListType);
		if (mode < 1 || mode > 3) {
			throw new IllegalArgumentException("mode " + mode);
		}
		if (name == null) {
			throw new NullPointerException();
		}
		if (pimListType != CONTACT_LIST || !ContactStore.LIST_NAME.equals(name)) {
			throw new PIMException("no such list: " + name);
		}
		return ContactStore.getInstance().open(mode);
	}

	// 1 contacts, 2 events, 3 to-do items; only contacts are kept here
	private static void checkType(int pimListType) {
		if (pimListType < 1 || pimListType > 3) {
			throw new IllegalArgumentException("list type " + pimListType);
		}
	}
}
