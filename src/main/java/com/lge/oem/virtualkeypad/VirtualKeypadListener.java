/*
 * Callback interface whose single method receives the text the user entered.
 */
package com.lge.oem.virtualkeypad;

public interface VirtualKeypadListener {
	public void virtualKeypadCompleted(String input);
}
