/*
 * Drop-down menu widget: the closed widget shows the selected entry's label and an arrow, and open
 * places the item container on a popup layer above or below it. addItem appends to two parallel
 * lists, entries for the key-value pairs and items for the child widgets, so selectedIndex
 * addresses both at the same position. measure sizes the closed widget from its widest and tallest
 * item plus the arrow, then measures each item again to fit left of the arrow. open copies the
 * widget's style and size onto the popup before placing it. Script code reaches the widget through
 * the attribute and method ids handled at the end.
 */
package unnamed;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuList extends Widget
{
	/**
	 * Popup container holding one "menulistitem" container per entry, each wrapping a single
	 * TextItem label; open shows it on layer 11 and close removes it.
	 */
	public Container items;
	/**
	 * Null when the constructor got a blank arrow URL; paint then draws a ">" glyph instead.
	 */
	private ImageItem arrowImage;
	/**
	 * Set from the font in the constructor, or taken from the arrow image on every measure.
	 */
	private int rowHeight, arrowWidth; 

	/**
	 * paint, getKey and getText index entries and items with this directly, so it must lie within
	 * 0 to getCount() - 1 whenever they run.
	 */
	public int selectedIndex;
	/**
	 * Arrow offset inside the content box, set by measure so the arrow is right-aligned and
	 * vertically centred.
	 */
	private int arrowY, arrowX;
	private OemFontWrapper font;
	public Object userData;
	private Vector entries; /* key-value pair (array of string size 2) */
	/**
	 * Single-line copy of the selected label, drawn as the face of the closed widget.
	 */
	private TextItem title = new TextItem("", false, "NOWRAP");
	private String arrowUrl;
	
	public MenuList(String arrowUrl)
	{
		setType("menulist");
		items = new Container(false);
		entries = new Vector();
		this.arrowUrl = arrowUrl;
		
		// With an arrow URL, the ImageItem draws the arrow and measure takes its size. Without one,
		// the default font's ">" glyph sets the row height and arrow width.
		if (MobileUtils.isBlank(arrowUrl) == false) {
			arrowImage = new ImageItem(this.arrowUrl, 1, false);
		} else {
			font = OemFontWrapper.createDefault();
			rowHeight = font.fontHeight;
			arrowWidth = font.stringWidth(">");
		}
	}
	
	/**
	 * Drops items, entries and title, so the widget cannot be measured or painted again after
	 * this.
	 */
	public final void release()
	{
		items.release();
		items = null;
		entries.removeAllElements();
		entries = null;
		font = null;
		
		if (arrowImage != null) {
			arrowImage.release();
		}
			arrowImage = null;

		title.release();
		title = null;
	}

	public final void paint(Graphics graphics, final int containerX, final int containerY, final int containerWidth, final int containerHeight, final int containerOffsetX, final int containerOffsetY, final int containerClipMaxX, final int containerClipMaxY)
	{
		if (!paintEnabled || !debugging) {
			return;
		}
		
		resolvePosition(GameView.pendingDx, GameView.pendingDy);
		
		super.paint(graphics, containerX, containerY, containerWidth, containerHeight, containerOffsetX, containerOffsetY, containerClipMaxX, containerClipMaxY);
		
		// Each offset pushed onto GameView is undone with its negation before returning, so later
		// widgets paint at their own positions.
		GameView.addOffset(contentX, contentY);
		
		final Container container = (Container)items.children.get(selectedIndex);
		final Widget label = container.children.get(0);
		// setText is called only when the selected label differs from the text the title already
		// shows.
		if (!title.text.equals(((TextItem)label).text)) {
			title.setText(((TextItem)label).text);
		}
		
		title.paint(graphics, containerX, containerY, containerWidth, containerHeight, containerOffsetX, containerOffsetY, containerClipMaxX, containerClipMaxY);
		if (paintEnabled) {
			GameView.addOffset(arrowX, arrowY);
			if (arrowImage != null) {
				arrowImage.paint(graphics, containerX, containerY, containerWidth, containerHeight, containerOffsetX, containerOffsetY, containerClipMaxX, containerClipMaxY);
			} else {
				// With no image, the ">" glyph is drawn in the widget's text colour through the
				// title's layout at the arrow offset.
				graphics.setColor(style.textColor);
				title.layout.drawText(graphics, ">", 0, 0, Graphics.LEFT, 0, 0, null);
			}

			GameView.addOffset(-arrowX, -arrowY);
		}

		GameView.addOffset(-contentX, -contentY);
	}
	
	/**
	 * Makes two passes over the items. The first leaves specifiedWidth at -1 to find the widest
	 * and tallest item; the second sets it to arrowX so every label fits left of the arrow.
	 * Example: widest item 80 and arrow 10 give width 96 before clampSize and resolveSize.
	 */
	public final void measure(final int parentInnerWidth, final int parentInnerHeight)
	{
		Widget item;
		super.measure(parentInnerWidth, parentInnerHeight);

		final ElementList children = items.children;
		width = 0;
		height = 0;
		int i;
		int size = i = children.size;
		while (--i >= 0) {
			item = children.get(i);
			item.specifiedWidth = -1;
			item.measure(parentInnerWidth, parentInnerHeight);
			if (item.width > width) {
				width = item.width;
			}
			if (item.height > height) {
				height = item.height;
			}
		}
		
		// The image's size is known only after its own measure, so row height and arrow width are
		// refreshed here on each pass.
		if (arrowImage != null) {
			arrowImage.measure(parentInnerWidth, parentInnerHeight);
			rowHeight = arrowImage.height;
			arrowWidth = arrowImage.width;
		}
		
		title.measure(parentInnerWidth, parentInnerHeight);
		// The title takes the widest item's width, measured before the arrow width and the 6-pixel
		// gap are added.
		title.width = width;
		width += (arrowWidth + 6);
		// The closed widget is at least as tall as the arrow row.
		if (height < rowHeight) {
			height = rowHeight;
		}
		
		clampSize();
		resolveSize(parentInnerWidth, parentInnerHeight);
		arrowX = innerWidth - arrowWidth;
		// Subtraction binds tighter than the shift, so this is (innerHeight - rowHeight) / 2;
		// innerHeight 30 and rowHeight 14 give 8.
		arrowY = innerHeight - rowHeight >> 1;

		size--;
		for (int j = size; j >= 0; --j) {
			item = children.get(j);
			item.specifiedWidth = arrowX;
			item.measure(parentInnerWidth, parentInnerHeight);
			item.layout(parentInnerWidth, parentInnerHeight, 0, true);
		}
	}

	public final void setValue(final Object value)
	{
	}
	
	/**
	 * Returns the selected entry's value, not the key the label shows.
	 */
	public final Object getValue()
	{
		return getText();
	}
	
	public final String toString()
	{
		return new StringBuffer().append("menulist Id: ").append(widgetId)
		.append(" width: ").append(width).append(" height: ").append(height)
		.toString();
	}

	/**
	 * The starting index is parsed from the group's text, with 0 as the default passed to the
	 * parser.
	 */
	public final void onCreate()
	{
		String text = group.text;

		selectedIndex = MobileUtils.parseIntOrDefault(text, 0);
	}
	
	/**
	 * The title shares text colour, paddings and alignment with the widget, and the popup tree
	 * receives the same style table.
	 */
	public final void applyStyles(final Hashtable hashtable)
	{
		super.applyStyles(hashtable);
		title.style.textColor = style.textColor;
		title.style.paddings = style.paddings;
		title.style.horizontalAlign = style.horizontalAlign;
		items.saveTree(items, hashtable, items.focusable, items.resizable);
	}
	
	/**
	 * The container's pageInfo is its index at insertion, and the label's text and widgetId are
	 * both the key. Duplicate keys are kept as separate entries.
	 */
	public final void addItem(String key, String value)
	{
		entries.addElement(new String[] {key, value});
		final Container container = new Container(false);
		container.setType("menulistitem");
		container.pageInfo = Integer.toString(items.children.size);
		final TextItem label = new TextItem(key, false, Integer.toString(1));
		label.widgetId = key;
		label.setType("menulistitemtext");
		container.addChild(label);
		items.addChild(container);
	}

	/**
	 * Both lists are cleared together so their indices stay aligned; selectedIndex keeps its old
	 * value.
	 */
	public final void clear()
	{
		entries.removeAllElements();
		items.removeAllChildren();
	}
	
	public final int getCount()
	{
		return entries.size();
	}
	
	/**
	 * Element 0 of each pair is the key and element 1 is the value.
	 */
	private String getKey()
	{
		return ((String[])entries.elementAt(selectedIndex))[0];
	}
	
	private String getText()
	{
		return ((String[])entries.elementAt(selectedIndex))[1];
	}
	
	/**
	 * Margins are cloned for the popup, while paddings, border and colour arrays are shared with
	 * this widget's style. The popup is positioned absolutely at this widget's screenX and given
	 * its width.
	 */
	public final void open()
	{
		WidgetManager.addToLayer(11, items);
        
        items.style.fontFace = style.fontFace;
        items.style.margins = MobileUtils.cloneIntArray(style.margins);
        items.style.fontStyle = style.fontStyle;
        items.style.fontSize = style.fontSize;
        items.style.textColor = style.textColor;
        items.style.paddings = style.paddings;
        items.style.horizontalAlign = style.horizontalAlign;
        items.style.opacity = style.opacity;
        items.style.borderWidths = style.borderWidths;
        // A new background image clears alphaApplied and sets dirty so the list picks it up.
        if (style.backgroundImage != null 
        	&& !style.backgroundImage.equals(items.style.backgroundImage)) {
            items.style.alphaApplied = false;
            items.style.dirty = true;
            items.style.backgroundImage = MobileUtils.copyString(style.backgroundImage);
        }
        items.style.minWidth = style.minWidth;
        items.style.minHeight = style.minHeight;
        if (items.style.backgroundFixed != style.backgroundFixed) {
        	items.style.backgroundFixed = style.backgroundFixed;
            items.style.alphaApplied = false;
        }
        items.style.layoutMode = 1;
        items.style.borderColors = style.borderColors;
        items.style.layoutMode = 1;
        items.specifiedWidth = width;
        items.style.position = 3;
        items.style.left = screenX;
        int softkeyHeight = 0;
        final int screenHeight = CookieJar.screenHeight();
        if (SoftkeyBar.bar != null) {
            softkeyHeight = SoftkeyBar.bar.height;
        }
        // Measured against the full screen so items.height is the popup's natural height before
        // any capping.
        items.measure(CookieJar.screenWidth(), CookieJar.screenHeight());
        int bottom = screenY + height;
        // Opens below when the gap between the list's bottom and the softkey bar is larger than
        // the space above it. Example: screen height 320, softkeys 20, screenY 100, height 20
        // gives bottom 120 and a gap of 180, so it opens below.
        if (screenHeight - softkeyHeight - bottom > screenY) { // space at bottom
            // A list too tall for the space below is constrained to that gap minus a 5-pixel
            // margin.
            if (bottom + items.height > screenHeight - softkeyHeight) {
                items.constrainHeight(screenHeight - softkeyHeight - bottom - 5);
            }
            items.style.top = bottom;
            if (items.style.margins == null) {
            	return;
            }
            // When the list opens below, its top margin is subtracted from top; when it opens
            // above, the margin is added instead.
            items.style.top = items.style.top + -items.style.margins[0];
        } else {
            // Opening above: a list taller than screenY is capped at screenY - 5 and placed at top
            // 5. Otherwise its bottom meets the widget's top edge, so screenY 200 and height 80
            // give top 120.
            if (items.height > screenY) {
                items.specifiedHeight = screenY - 5;
                items.style.top = 5;
            } else {
            	items.style.top = screenY - items.height;
            }
            if (items.style.margins == null) {
                return;
            }
            items.style.top = items.style.top + items.style.margins[0];
        }
	}

	public final void close()
	{
		WidgetManager.removeFromLayer(11, items);
	}


	/**
	 * For ids the base class does not handle: -298 yields a method marker, the same id
	 * invokeMethod maps to addItem; -297 gives the value, -296 the key, -295 the index and -294
	 * userData. Any other id returns false.
	 */
	public final boolean getAttribute(ValueStack stack, int attribute)
	{
		if (super.getAttribute(stack, attribute)) {
			return true;
		} else {
			switch (attribute) {
			case -298:
				stack.setObject(Constants.methodMarker);
				break;
			case -297:
				stack.setObject(getText());
				break;
			case -296:
				stack.setObject(getKey());
				break;
			case -295:
				stack.setInt(selectedIndex);
				break;
			case -294:
				stack.setObject(userData);
				break;
			default:
				return false;
			}
			return true;
		}
	}
	
	public final boolean setAttribute(int functionId, boolean isInt, Object value, int intValue)
	{
		if (super.setAttribute(functionId, isInt, value, intValue)) {
			return true;
		} else {
			switch (functionId) {
			case -295:
				// The index can only be set as an int, and it comes from intValue,
				// not value.
				if (!isInt) {
					throw new RuntimeException();
				}
	
				selectedIndex = intValue;
				break;
			case -294:
				// userData is stored through toStringOrDefault, with "" as the default.
				userData = MobileUtils.toStringOrDefault(value, "");
				break;
			default:
				return false;
			}
			return true;
		}
	}

	/**
	 * Ids the base class does not handle throw NoSuchElementException, except -298, so this method
	 * never returns false.
	 */
	public final boolean invokeMethod(ValueStack stack, Function function, int methodId, ValueStack args)
	{
		if (!super.invokeMethod(stack, function, methodId, args)) {
			switch(methodId) {
			case -298:
				// Takes the key and then the value from the arguments, then calls notifyChanged.
				addItem(args.textOrNull(0), args.textOrNull(1));
				notifyChanged();
				break;
			default:
				throw new NoSuchElementException("no such method");
			}
			return true;
		}
		return true;
	}
}
