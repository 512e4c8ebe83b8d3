package com.lge.ui;

/**
 * LG DeviceControl API.
 */
public class DeviceControl
{
	/**
	 * Turns the function key backlight display state.
	 * 
	 * @param className    the name of the key(ex : DeviceControl.KEY_FUNCTION).
	 * @param state        {@code true} to turn the key backlight on, {@code false} to turn it off.
	 * @exception IllegalArgumentException
	 *            if className is not proper key
	 */
	public static void setKeypadLight(int className, boolean state)
	{
		// Only KEY_FUNCTION (1) and KEY_SHIFT (2) pass; any other value throws. The state argument
		// is not read.
		if(className != KEY_FUNCTION && className != KEY_SHIFT)
			throw new IllegalArgumentException();
	}
	
	public static final int KEY_FUNCTION = 1;
	public static final int KEY_SHIFT = 2;
}
