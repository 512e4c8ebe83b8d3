/*
 * getOemFont throws a RuntimeException on every call; the three size-set constants are plain,
 * mutable static ints.
 */
package com.lge.lcdui;

import javax.microedition.lcdui.Font;

/**
 * OemFont API.
 */
public final class OemFont
{
	public static Font getOemFont(int size, int face, int style, int charset)
	{
		throw new RuntimeException();
	}

	public static int OEM_FONT_SET_SMALL = 1;
	public static int OEM_FONT_SET_MEDIUM = 2;
	public static int OEM_FONT_SET_LARGE = 3;
}
