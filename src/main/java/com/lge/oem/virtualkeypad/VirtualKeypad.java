package com.lge.oem.virtualkeypad;

/**
 * <b>OEM Virtual Keypad API</b>
 * 
 */
public class VirtualKeypad {
	/**
	 * 
	 * @param title
	 *            Title of the edit box
	 * @param default_data
	 *            Data to be displayed as default
	 * @param max_input_length
	 *            Maximum number of characters user can enter.
	 * @param mode
	 *            Keypad mode
	 */
	public VirtualKeypad(String title, String default_data, int max_input_length, int mode)
			throws IllegalArgumentException {
		// Every call throws, so no instance can be constructed and the methods below are never
		// reached.
		throw new IllegalArgumentException("Dummy Class");
	}

	public void invokeKeypad() {
	}

	public void destroyKeypad() {
	}

	public String getString() {
		return null;
	}

	public void setVirtualKeypadListener(VirtualKeypadListener listener) {

	}
}
