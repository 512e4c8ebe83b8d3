/*
 * Stand-in for the JSR-75 PIM API class of the same name (javax.microedition.pim). No Maven
 * registry serves JSR-75 PIM: on a phone it is the maker's contact store. This stand-in keeps the
 * contacts on this machine (see ContactStore) so that MobileUtils' contact services run for real.
 */
package javax.microedition.pim;

/**
 * Thrown when a list cannot be opened or an item cannot be committed or removed.
 */
public class PIMException extends Exception {
	public PIMException() {
		super();
	}

	public PIMException(String detailMessage) {
		super(detailMessage);
	}
}
