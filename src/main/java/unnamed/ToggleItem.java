/*
 * Implements a checkbox or radio widget that draws either a plain box with a cross, a circle with
 * a fill, or a two-frame caption image, and reports its value to scripts. Items sharing an element
 * name are grouped in the static groups table. In a radio group the vector's first slot holds the
 * selected item, and toggle moves the chosen item there. getValue reads the whole group: checkbox
 * groups collect the values of their selected members, and radio groups return the head's value.
 * Group state is static across all items and is reset by clearGroups.
 */
package unnamed;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToggleItem extends Widget {
	/**
	 * Maps element names to vectors of ToggleItem and is shared by every instance; clearGroups
	 * empties it.
	 */
	public static Hashtable groups = new Hashtable();

	private int toggleType; // 0 - checkbox; 1 - radio
	private boolean checked;
	private String label;
	/**
	 * Two-frame image drawn instead of the box when a caption exists; frame 1 shows checked and
	 * frame 0 unchecked.
	 */
	private ImageItem captionImage;
	/**
	 * getValue and setSelected read selected, while drawing reads checked; toggle flips both
	 * together.
	 */
	private boolean selected;

	public ToggleItem(int type, String caption, String name, String value) {
		elementName = name;
		this.value = value;
		toggleType = type;
		setType(type == 0 ? "checkbox" : "radio");
		Vector store = null;
		// Unnamed items join no group, so toggle only redraws them and changes neither flag.
		if (elementName != null) {
			if (groups.containsKey(elementName)) store = (Vector) groups.get(elementName);
			else {
				store = new Vector();
				if (type == 1) store.addElement(this);
				groups.put(elementName, store);
			}
			store.addElement(this);
		}
		label = caption;
		if (label != null) captionImage = new ImageItem(caption, 2, false);
	}

	public final void release() {
		super.release();
		if (captionImage != null) captionImage.release();
		captionImage = null;
	}

	public final void paint(Graphics g, int containerX, int containerY, int containerWidth, int containerHeight, int containerOffsetX, int containerOffsetY, int containerClipMaxX, int containerClipMaxY) {
		if (!paintEnabled || !debugging) return;
		Graphics target = g;
		Image offscreen = null;
		// With partial opacity the item is drawn into its own width-by-height image, which is
		// blended onto g at the end.
		if (style.opacity != 255) {
			offscreen = Image.createImage(width, height);
			target = offscreen.getGraphics();
		}
		resolvePosition(GameView.pendingDx, GameView.pendingDy);
		// the offscreen image holds this item's box at its origin
		if (offscreen != null) target.translate(-(left + GameView.pendingDx), -(top + GameView.pendingDy));
		super.paint(target, containerX, containerY, containerWidth, containerHeight, containerOffsetX, containerOffsetY, containerClipMaxX, containerClipMaxY);
		if (captionImage == null) {
			// Uses the first border colour, or black (0) when no border colours are set.
			target.setColor(style.borderColors != null ? style.borderColors[0] : 0);
			switch(toggleType) {
			case 0: // Draw cross if selected
				// The -1 keeps the right and bottom edges inside the innerWidth by innerHeight
				// box, and the two diagonals form the cross.
				target.drawRect(contentX+GameView.pendingDx,contentY+GameView.pendingDy,innerWidth-1,innerHeight-1);
				if (checked) {
					target.drawLine(contentX+GameView.pendingDx,contentY+GameView.pendingDy,contentX+innerWidth-1+GameView.pendingDx,contentY+innerHeight-1+GameView.pendingDy);
					target.drawLine(contentX+GameView.pendingDx,contentY+innerHeight-1+GameView.pendingDy,contentX+innerWidth-1+GameView.pendingDx,contentY+GameView.pendingDy);
				}
				break;
			case 1: // Draw circle if selected
				target.drawArc(contentX+GameView.pendingDx,contentY+GameView.pendingDy,innerWidth-1,innerHeight-1,0,360);
				// The fill is inset by one pixel on each side so the outline stays visible; with
				// innerWidth 11 the outline is 10 wide and the fill 8.
				if (checked) target.fillArc(contentX+GameView.pendingDx+1,contentY+GameView.pendingDy+1,innerWidth-3,innerHeight-3,0,360);
			}
		} else {
			// The caption paints relative to the shared GameView offset, so the content origin is
			// added before it paints and removed after.
			GameView.addOffset(contentX, contentY);
			captionImage.paint(target, containerX, containerY, containerWidth, containerHeight, containerOffsetX, containerOffsetY, containerClipMaxX, containerClipMaxY);
			GameView.addOffset(-contentX, -contentY);
		}
		if (offscreen != null) g.drawImage(applyAlpha(offscreen, style.opacity), left + GameView.pendingDx, top + GameView.pendingDy, Graphics.TOP | Graphics.LEFT);
		GameView.addOffset(-resolvedX, -resolvedY);
	}

	public final void measure(int pw, int ph) {
		super.measure(pw, ph);
		if (captionImage != null) {
			captionImage.measure(pw, ph);
			height = captionImage.height;
			width = captionImage.width;
		} else height = width = 11;
		clampSize();
		resolveSize(pw, ph);
	}

	public final void setValue(Object val) {
		selectValue((String)val);
	}

	/**
	 * Example: a checkbox group whose members with values a and b are both selected returns a
	 * Vector of both; with only a selected it returns a; with none it returns the empty string. A
	 * selected member with a null value contributes on.
	 */
	public final Object getValue() {
		if (value != null) {
			Vector members = (Vector) groups.get(elementName);
			if (toggleType == 0) { // Checkbox is an array
				int length = members.size();
				Vector results = new Vector();
				ToggleItem input = null;
				for(int i = 0; i < length; i++) if ((input = (ToggleItem) members.elementAt(i)).selected) results.addElement(input.value != null ? input.value : "on");
				if (results.size() > 1) return results;
				else if (results.size() > 0) return results.elementAt(0);
				else return "";
			} else { // Radio group keeps the selected item first
				return ((ToggleItem) members.elementAt(0)).value;
			}
		} else return toggleType == 0 ? new Boolean(checked) : group.resolveText(false);
	}

	// ----------------- internal ----------------
	public final String toString() {
		return "toggle" + " Id: " + widgetId + " type: " + toggleType + " width: " + width + " height: " + height;
	}

	public final void onCreate() {
		// Initial state comes from the owner group's text; an item that has a value is selected
		// when that value equals the text.
		String selValue = group.text;
		// Items without a value compare their id with the group's text
		if (value == null) selectValue(selValue);
		else this.setSelected(value.equals(selValue));
	}

	/**
	 * Sets checked by comparing id with this widget's id, then updates the caption frame, repaints
	 * and posts event code 2; selected is left unchanged.
	 */
	private void selectValue(String id) {
		checked = id.equals(widgetId);
		if (captionImage != null) captionImage.setFrame(checked ? 1 : 0);
		repaint();
		CookieJar.postEvent((byte)2);
	}

	public final void toggle() {
		Vector members;
		// Radio: the previous head is cleared and this item takes slot 0, so the group vector
		// keeps the selected item first. Checkbox: both flags flip.
		if ((members = (Vector) groups.get(elementName))!=null) {
			if(toggleType == 1) { // radio
				// Deselect previous
				ToggleItem prev;
				(prev = (ToggleItem)members.elementAt(0)).selected = prev.checked = false;
				if (prev.captionImage != null) prev.captionImage.setFrame(checked ? 1 : 0);
				prev.repaint();
				// Select current
				members.removeElementAt(0);
				// Removing slot 0 before this insert keeps the vector's length unchanged.
				members.insertElementAt(this,0);
				selected = checked = true;
			} else {
				selected = !selected;
				checked = !checked;
			}
		}
		if (captionImage != null) captionImage.setFrame(checked ? 1 : 0);
		repaint();
		CookieJar.postEvent((byte)2);
	}

	/**
	 * Acts only on a change, so asking for the current state posts no event.
	 */
	public final void setSelected(boolean v) {
		if (selected != v) toggle();
	}

	public final boolean getAttribute(ValueStack stack, int prop) {
		if (super.getAttribute(stack, prop)) return true;
		switch(prop) {
		case -85:
			stack.setBoolean(checked);
			break;
		case -90:
			stack.setObject(label);
			break;
		default:
			return false;
		}
		return true;
	}

	public final boolean setAttribute(int prop, boolean numeric, Object obj, int num) {
		if (super.setAttribute(prop, numeric, obj, num)) return true;
		switch(prop) {
		case -85:
			// Toggles only when the coerced boolean differs from checked; a missing or non-boolean
			// value defaults to false.
			if (checked != MobileUtils.toBooleanOrDefault(obj, false)) toggle();
			break;
		case -90:
			label = (String) obj;
			// A new caption image replaces the old one, which is released.
			if (captionImage != null) captionImage.release();
			// The new caption image is built even when label is null.
			captionImage = new ImageItem(label, 2, false);
			break;
		default:
			return false;
		}
		return true;
	}

	public final boolean invokeMethod(ValueStack stack, Function function, int method, ValueStack args) {
		// Any method the base widget does not handle raises NoSuchElementException instead of
		// returning false.
		if (super.invokeMethod(stack, function, method, args)) return true;
		else throw new NoSuchElementException("no such method");
	}

	public static void clearGroups() {
		// Recreates the table if it is null; otherwise it clears it in place, so other references
		// to it see it empty.
		if (groups == null) {
			groups = new Hashtable();
			return;
		}
		groups.clear();
	}
}
