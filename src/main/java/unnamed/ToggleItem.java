package unnamed;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToggleItem extends Widget {
	/**
	 * Shared by all toggles and keyed by element name. Entries last until clearGroups.
	 */
	public static Hashtable groups = new Hashtable();

	private int type2; // 0 - checkbox; 1 - radio
	private boolean checked;
	private String label;
	private ImageItem caption3;
	private boolean selected;

	public ToggleItem(int type, String caption, String name, String value) {
		elementName = name;
		this.value = value;
		type2 = type;
		setType(type == 0 ? "checkbox" : "radio");
		Vector store = null;
		if (elementName != null) {
			if (groups.containsKey(elementName)) store = (Vector) groups.get(elementName);
			else {
				store = new Vector();
				// A new radio group holds its first item twice. Slot 0 tracks the selected item;
				// the remaining slots list the members.
				if (type == 1) store.addElement(this);
				groups.put(elementName, store);
			}
			store.addElement(this);
		}
		label = caption;
		if (label != null) caption3 = new ImageItem(caption, 2, false);
	}

	public final void release() {
		super.release();
		if (caption3 != null) caption3.release();
		caption3 = null;
	}

	public final void paint(Graphics g, int a, int b, int c, int d, int degrees, int nx, int ny, int alpha) {
		if (!paintEnabled || !debugging) return;
		Graphics target = g;
		Image offscreen = null;
		// With partial opacity, drawing goes to an offscreen image that is blended onto g at the
		// end.
		if (style.opacity != 255) {
			offscreen = Image.createImage(width, height);
			target = offscreen.getGraphics();
		}
		resolvePosition(GameView.pendingDx, GameView.pendingDy);
		// the offscreen image holds this item's box at its origin
		if (offscreen != null) target.translate(-(left + GameView.pendingDx), -(top + GameView.pendingDy));
		super.paint(target, a, b, c, d, degrees, nx, ny, alpha);
		if (caption3 == null) {
			target.setColor(style.borderColors != null ? style.borderColors[0] : 0);
			switch(type2) {
			case 0: // Draw cross if selected
				target.drawRect(contentX+GameView.pendingDx,contentY+GameView.pendingDy,innerWidth-1,innerHeight-1);
				if (checked) {
					target.drawLine(contentX+GameView.pendingDx,contentY+GameView.pendingDy,contentX+innerWidth-1+GameView.pendingDx,contentY+innerHeight-1+GameView.pendingDy);
					target.drawLine(contentX+GameView.pendingDx,contentY+innerHeight-1+GameView.pendingDy,contentX+innerWidth-1+GameView.pendingDx,contentY+GameView.pendingDy);
				}
				break;
			case 1: // Draw circle if selected
				target.drawArc(contentX+GameView.pendingDx,contentY+GameView.pendingDy,innerWidth-1,innerHeight-1,0,360);
				if (checked) target.fillArc(contentX+GameView.pendingDx+1,contentY+GameView.pendingDy+1,innerWidth-3,innerHeight-3,0,360);
			}
		} else {
			// The caption draws relative to the content box; the offset is undone right after.
			GameView.addOffset(contentX, contentY);
			caption3.paint(target, a, b, c, d, degrees, nx, ny, alpha);
			GameView.addOffset(-contentX, -contentY);
		}
		if (offscreen != null) g.drawImage(applyAlpha(offscreen, style.opacity), left + GameView.pendingDx, top + GameView.pendingDy, Graphics.TOP | Graphics.LEFT);
		GameView.addOffset(-resolvedX, -resolvedY);
	}

	public final void measure(int pw, int ph) {
		super.measure(pw, ph);
		if (caption3 != null) {
			caption3.measure(pw, ph);
			height = caption3.height;
			width = caption3.width;
		} else height = width = 11;
		clampSize();
		resolveSize(pw, ph);
	}

	public final void setValue(Object val) {
		selectValue((String)val);
	}

	public final Object getValue() {
		if (value != null) {
			Vector vec = (Vector) groups.get(elementName);
			if (type2 == 0) { // Checkbox is an array
				int length = vec.size();
				Vector results = new Vector();
				ToggleItem input = null;
				// A selected item without a value reports "on". One result is returned alone,
				// several as a Vector, none as an empty string.
				for(int i = 0; i < length; i++) if ((input = (ToggleItem) vec.elementAt(i)).selected) results.addElement(input.value != null ? input.value : "on");
				if (results.size() > 1) return results;
				else if (results.size() > 0) return results.elementAt(0);
				else return "";
			} else { // Radio group keeps the selected item first
				return ((ToggleItem) vec.elementAt(0)).value;
			}
		} else return type2 == 0 ? (Object) new Boolean(checked) : group.resolveText(false);
	}

	// ----------------- internal ----------------
	public final String toString() {
		return "toggle" + " Id: " + widgetId + " type: " + type2 + " width: " + width + " height: " + height;
	}

	public final void onCreate() {
		String selValue = (String) group.text;
		// Items without a value compare their id with the group's text
		if (value == null) selectValue(selValue);
		else this.setSelected(value.equals(selValue));
	}

	/**
	 * id must not be null, since equals is called on it. It is matched against widgetId, not
	 * value.
	 */
	private void selectValue(String id) {
		checked = id.equals(widgetId);
		if (caption3 != null) caption3.setFrame(checked ? 1 : 0);
		repaint();
		CookieJar.postEvent((byte)2);
	}

	public final void toggle() {
		Vector vec;
		if ((vec = (Vector) groups.get(elementName))!=null) {
			// Radio: the item in slot 0 is cleared, then this item takes slot 0.
			if(type2 == 1) { // radio
				// Deselect previous
				ToggleItem prev;
				(prev = (ToggleItem)vec.elementAt(0)).selected = prev.checked = false;
				if (prev.caption3 != null) prev.caption3.setFrame(checked ? 1 : 0);
				prev.repaint();
				// Select current
				vec.removeElementAt(0);
				// Only slot 0 is replaced; the members listed after it stay.
				vec.insertElementAt(this,0);
				selected = checked = true;
			} else {
				// A checkbox flips both flags together.
				selected = !selected;
				checked = !checked;
			}
		}
		// This runs even when the item has no group; in that case it only repaints and marks state
		// dirty.
		if (caption3 != null) caption3.setFrame(checked ? 1 : 0);
		repaint();
		CookieJar.postEvent((byte)2);
	}

	public final void setSelected(boolean v) {
		// toggle flips the state, so it runs only on an actual change.
		if (selected != v) toggle();
	}

	public final boolean getAttribute(ValueStack a, int prop) {
		if (super.getAttribute(a, prop)) return true;
		switch(prop) {
		case -85:
			a.setBoolean(checked);
			break;
		case -90:
			a.setObject(label);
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
			// Toggles only when the requested value differs from the current one.
			if (checked != MobileUtils.toBooleanOrDefault(obj, false)) toggle();
			break;
		case -90:
			label = (String) obj;
			// A new caption image replaces the old one, which is released.
			if (caption3 != null) caption3.release();
			caption3 = new ImageItem(label, 2, false);
			break;
		default:
			return false;
		}
		return true;
	}

	public final boolean invokeMethod(ValueStack a, Function me, int method, ValueStack args) {
		// Methods the base class does not handle throw instead of returning false.
		if (super.invokeMethod(a, me, method, args)) return true;
		else throw new NoSuchElementException("no such method");
	}

	public static void clearGroups() {
		// Recreates the table if it was dropped; otherwise empties it in place.
		if (groups == null) {
			groups = new Hashtable();
			return;
		}
		groups.clear();
	}
}
