package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One stylesheet rule, or the computed style of one widget. A rule is kept in the stylesheet
 * table under the key of its last selector part ("*", a type, "#id" or ".class"), chained through
 * next. A widget's style is reset and then merges every rule that matches it, in sortRules order,
 * and finally inherits the text values from its parent's style.
 */
public final class Layout {

	// Bits of flags, one for each value a rule can set. merge copies, and reset restores, only the
	// values whose bit is set. Container tests LAYOUT_MODE as 0x800000000L.
	private static final long TEXT_COLOR = 1L << 0;
	private static final long HIGHLIGHT_COLOR = 1L << 1;
	private static final long FONT_SIZE = 1L << 2;
	private static final long FONT_STYLE = 1L << 3;
	private static final long UNDERLINE = 1L << 5;
	private static final long BACKGROUND_COLORS = 1L << 6;
	private static final long BACKGROUND_IMAGE = 1L << 7;
	private static final long BACKGROUND_REPEAT = 1L << 8;
	private static final long BACKGROUND_POSITION = 1L << 9;
	private static final long BACKGROUND_FIXED = 1L << 10;
	private static final long OPACITY = 1L << 11;
	private static final long BORDER_WIDTHS = 1L << 12;
	private static final long BORDER_COLORS = 1L << 13;
	private static final long BORDER_RADIUS = 1L << 14;
	private static final long STROKE_STYLE = 1L << 15;
	private static final long PADDINGS = 1L << 16;
	private static final long MARGINS = 1L << 17;
	private static final long WIDTH = 1L << 18;
	private static final long HEIGHT = 1L << 19;
	private static final long MIN_WIDTH = 1L << 20;
	private static final long MIN_HEIGHT = 1L << 21;
	private static final long MAX_WIDTH = 1L << 22;
	private static final long MAX_HEIGHT = 1L << 23;
	private static final long HORIZONTAL_ALIGN = 1L << 24;
	private static final long VERTICAL_ALIGN = 1L << 25;
	private static final long POSITION = 1L << 26;
	private static final long TOP = 1L << 27;
	private static final long LEFT = 1L << 28;
	private static final long BOTTOM = 1L << 29;
	private static final long RIGHT = 1L << 30;
	private static final long DISPLAY_STATE = 1L << 31;
	private static final long TOP_DECORATION = 1L << 32;
	private static final long RIGHT_DECORATION = 1L << 33;
	private static final long BOTTOM_DECORATION = 1L << 34;
	private static final long LAYOUT_MODE = 1L << 35;
	private static final long LEFT_DECORATION = 1L << 36;
	private static final long SCROLLBAR_COLORS = 1L << 37;
	private static final long SCROLLBAR_STYLE = 1L << 38;
	private static final long SCROLLBAR_POSITION = 1L << 39;
	private static final long LAYOUT_ROOT = 1L << 40;
	// what a child takes from its parent's style
	private static final long INHERITED = TEXT_COLOR | HIGHLIGHT_COLOR | FONT_SIZE | FONT_STYLE | UNDERLINE;

	// pseudo-states of a selector part: ":focus" matches a focused widget, ":disabled" one whose
	// resizable flag is set; any other pseudo-state never matches
	private static final int FOCUS = 1;
	private static final int DISABLED = 2;
	private static final int UNKNOWN = 4;

	/** margins of a widget whose style has none */
	public static int[] emptyMargin = new int[4];
	// source order of the rules, the tie-break of sortRules
	private static int ruleCount;

	public Widget owner;
	public Layout next;
	/** set when the widget must drop its cached background and be measured again */
	public boolean dirty;
	/** which values the rules merged into this style have set */
	public long flags;

	public int textColor;
	/** colour behind the character typed last in a text box */
	public int highlightColor;
	/** Font.SIZE_*, Font.STYLE_* bits and Font.FACE_* of the text */
	public int fontSize;
	public int fontStyle;
	public int fontFace;
	/** 0 none, 1 underline, 2 overline, 3 line-through */
	public int underlineStyle;
	/** one colour fills, several make a vertical gradient */
	public int[] backgroundColors;
	public String backgroundImage;
	/** 0 repeat, 1 repeat-x, 2 repeat-y, 3 no-repeat at backgroundX, backgroundY */
	public int backgroundRepeat;
	public int backgroundX;
	public int backgroundY;
	/** a container's background stays in place while its content scrolls */
	public boolean backgroundFixed;
	/** alpha of the background, 255 opaque */
	public int opacity;
	/** the translucent background has been made and cached */
	public boolean alphaApplied;
	/** sides in the order top, right, bottom, left */
	public int[] borderWidths;
	public int[] borderColors;
	public int borderRadius;
	/** Graphics.SOLID or Graphics.DOTTED */
	public int strokeStyle;
	public int[] paddings;
	public int[] margins;
	/** -1 unset, Integer.MIN_VALUE flex (all the space there is), else pixels or a percent */
	public int widthValue;
	public boolean widthIsPercent;
	public int heightValue;
	public boolean heightIsPercent;
	/** -1 unset */
	public int minWidth;
	public int minHeight;
	public int maxWidth;
	public int maxHeight;
	/** Graphics anchor bits: 4 left, 1 centre, 8 right; 0 unset */
	public int horizontalAlign;
	/** Graphics anchor bits: 16 top, 2 middle, 32 bottom; 0 unset */
	public int verticalAlign;
	/** 0 static, 1 relative, 2 absolute (against the anchor), 3 fixed (against the screen) */
	public int position;
	/** offsets of a positioned widget, Integer.MIN_VALUE unset */
	public int top;
	public int left;
	public int bottom;
	public int right;
	/** 0 shown, 1 hidden but keeping its space, 2 taking no space */
	public byte displayState;
	/** 1 pages the content with a scroll bar when the height is fixed */
	public byte layoutMode;
	/** additions inside relayout this container and keep it scrolled to its last page */
	public boolean layoutRoot;
	/** lines drawn outside each edge, as triples of start offset, end offset and colour */
	public int[] topDecoration;
	public int[] rightDecoration;
	public int[] bottomDecoration;
	public int[] leftDecoration;
	/** colours of the scroll bar thumb; hasGradient cycles them row by row, else one column each */
	public int[] gradientColors;
	public boolean hasGradient;
	/** 4 puts the scroll bar on the left */
	public int positionType;

	// the selector of a rule, one entry per part, the last part first
	private String[] types;
	private String[] ids;
	private String[][] classes;
	private int[] states;
	private int specificity;
	private int order;

	public Layout() {
		restore(-1L);
		dirty = true;
	}

	/**
	 * The values set by rules return to their defaults; values the widgets set themselves, such as
	 * a shown or hidden state or a position given by a script, are kept.
	 */
	public void reset() {
		restore(flags);
		flags = 0L;
		alphaApplied = false;
		dirty = true;
	}

	public void release() {
		owner = null;
		next = null;
		backgroundColors = borderWidths = borderColors = paddings = margins = null;
		topDecoration = rightDecoration = bottomDecoration = leftDecoration = gradientColors = null;
		backgroundImage = null;
	}

	public void copyFrom(Layout other) {
		take(other, -1L, true);
		flags = other.flags;
		dirty = true;
	}

	/**
	 * Copies the values that the rule sets.
	 */
	public void merge(Layout rule) {
		take(rule, rule.flags, false);
		flags |= rule.flags;
		dirty = true;
	}

	/**
	 * Colour and font that this style does not set come from the parent's style.
	 */
	public void inherit(Layout parentStyle) {
		if (parentStyle != null) {
			long bits = INHERITED & ~flags;
			take(parentStyle, bits, false);
			flags |= bits;
		}
	}

	/**
	 * The last selector part must match the widget itself; each part before it must match one of
	 * the widget's ancestors, in order. depth is the part to match next.
	 */
	public boolean matches(Widget w, int depth) {
		if (types == null) {
			return true;
		}
		if (!matchesPart(w, depth)) {
			return false;
		}
		if (++depth == types.length) {
			return true;
		}
		for (Widget ancestor = w.parent; ancestor != null; ancestor = ancestor.parent) {
			if (matches(ancestor, depth)) {
				return true;
			}
		}
		return false;
	}

	private boolean matchesPart(Widget w, int depth) {
		if (types[depth] != null && !types[depth].equals(w.type)) {
			return false;
		}
		if (ids[depth] != null && !ids[depth].equals(w.widgetId)) {
			return false;
		}
		for (int i = classes[depth].length; --i >= 0;) {
			if (!hasClass(w.targetId, classes[depth][i])) {
				return false;
			}
		}
		int state = states[depth];
		return (state & UNKNOWN) == 0 && ((state & FOCUS) == 0 || w.focusable) && ((state & DISABLED) == 0 || w.resizable);
	}

	/**
	 * The class list is separated by spaces or commas, as Widget.applyStyles reads it.
	 */
	private static boolean hasClass(String list, String name) {
		if (list == null) {
			return false;
		}
		int at = list.indexOf(name);
		while (at != -1) {
			int end = at + name.length();
			if ((at == 0 || list.charAt(at - 1) == ' ' || list.charAt(at - 1) == ',')
					&& (end == list.length() || list.charAt(end) == ' ' || list.charAt(end) == ',')) {
				return true;
			}
			at = list.indexOf(name, at + 1);
		}
		return false;
	}

	/**
	 * Matching rules merge from the least specific to the most ("*", a type, a class or
	 * pseudo-state, an id, summed over the parts), and in source order when equal, so the later
	 * of two equal rules wins.
	 */
	public static void sortRules(Vector rules) {
		for (int i = 1, n = rules.size(); i < n; i++) {
			Layout rule = (Layout) rules.elementAt(i);
			int j = i;
			for (Layout before; j > 0 && ((before = (Layout) rules.elementAt(j - 1)).specificity > rule.specificity
					|| before.specificity == rule.specificity && before.order > rule.order); j--) {
				rules.setElementAt(before, j);
			}
			rules.setElementAt(rule, j);
		}
	}

	/**
	 * Reads "selector, selector { property: value; ... }" blocks; comments are skipped. Each
	 * selector becomes one rule, appended to the chain under its key.
	 */
	public static void parseStyleSheet(String text, Hashtable table) {
		StringBuffer buffer = new StringBuffer();
		int start = 0;
		for (int at; (at = text.indexOf("/*", start)) != -1;) {
			buffer.append(text.substring(start, at));
			at = text.indexOf("*/", at + 2);
			start = at == -1 ? text.length() : at + 2;
		}
		text = buffer.append(text.substring(start)).toString();
		int open;
		int close;
		for (int pos = 0; (open = text.indexOf('{', pos)) != -1 && (close = text.indexOf('}', open)) != -1; pos = close + 1) {
			Layout values = new Layout();
			values.parseDeclarations(text.substring(open + 1, close));
			String selectors = text.substring(pos, open);
			int comma;
			for (int from = 0; from <= selectors.length(); from = comma + 1) {
				if ((comma = selectors.indexOf(',', from)) == -1) {
					comma = selectors.length();
				}
				String selector = selectors.substring(from, comma).trim();
				if (selector.length() > 0) {
					Layout rule = new Layout();
					rule.copyFrom(values);
					rule.order = ruleCount++;
					String key = rule.parseSelector(selector);
					Layout last = (Layout) table.get(key);
					if (last == null) {
						table.put(key, rule);
					} else {
						while (last.next != null) {
							last = last.next;
						}
						last.next = rule;
					}
				}
			}
		}
	}

	/**
	 * Parts are separated by spaces (or '>'), each a type or "*" followed by any "#id", ".class"
	 * and ":state". Returns the key of the last part: its id, else its first class, else its type.
	 */
	private String parseSelector(String selector) {
		Vector parts = new Vector();
		WordTokenizer tokens = WordTokenizer.getInstance(selector, " \t\r\n>");
		while (tokens.hasMoreElements()) {
			parts.addElement(tokens.nextToken());
		}
		int n = parts.size();
		types = new String[n];
		ids = new String[n];
		classes = new String[n][];
		states = new int[n];
		for (int i = 0; i < n; i++) {
			String part = (String) parts.elementAt(n - 1 - i);
			Vector names = new Vector();
			char kind = ' ';
			for (int p = 0, q = 0, length = part.length(); p <= length; p = ++q) {
				while (q < length && ".#:".indexOf(part.charAt(q)) == -1) {
					q++;
				}
				String name = part.substring(p, q);
				if (name.length() > 0) {
					if (kind == '#') {
						ids[i] = name;
						specificity += 100;
					} else if (kind == '.') {
						names.addElement(name);
						specificity += 10;
					} else if (kind == ':') {
						states[i] |= "focus".equals(name) ? FOCUS : "disabled".equals(name) ? DISABLED : UNKNOWN;
						specificity += 10;
					} else if (!"*".equals(name)) {
						types[i] = name;
						specificity += 1;
					}
				}
				if (q < length) {
					kind = part.charAt(q);
				}
			}
			classes[i] = new String[names.size()];
			names.copyInto(classes[i]);
		}
		if (n == 0) {
			types = null;
			return "*";
		}
		return ids[0] != null ? "#" + ids[0] : classes[0].length > 0 ? "." + classes[0][0] : types[0] != null ? types[0] : "*";
	}

	private void parseDeclarations(String body) {
		int semicolon;
		for (int from = 0; from <= body.length(); from = semicolon + 1) {
			if ((semicolon = body.indexOf(';', from)) == -1) {
				semicolon = body.length();
			}
			String declaration = body.substring(from, semicolon);
			int colon = declaration.indexOf(':');
			if (colon != -1) {
				setProperty(declaration.substring(0, colon).trim().toLowerCase(), words(declaration.substring(colon + 1)));
			}
		}
	}

	/**
	 * The value trimmed, with each run of white space made one space, as parseIntArray needs.
	 */
	private static String words(String value) {
		StringBuffer buffer = new StringBuffer();
		boolean space = false;
		for (int i = 0, n = value.length(); i < n; i++) {
			char c = value.charAt(i);
			if (c <= ' ') {
				space = buffer.length() > 0;
			} else {
				if (space) {
					buffer.append(' ');
					space = false;
				}
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	private void setProperty(String name, String value) {
		String word = value.toLowerCase();
		if ("color".equals(name)) {
			textColor = MobileUtils.parseHexColorOrDefault(value, textColor);
			flags |= TEXT_COLOR;
		} else if ("highlight-color".equals(name)) {
			highlightColor = MobileUtils.parseHexColorOrDefault(value, highlightColor);
			flags |= HIGHLIGHT_COLOR;
		} else if ("font-size".equals(name)) {
			fontSize = "small".equals(word) ? Font.SIZE_SMALL : "large".equals(word) ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
			flags |= FONT_SIZE;
		} else if ("font-weight".equals(name)) {
			fontStyle = "bold".equals(word) ? fontStyle | Font.STYLE_BOLD : fontStyle & ~Font.STYLE_BOLD;
			flags |= FONT_STYLE;
		} else if ("font-style".equals(name)) {
			fontStyle = "italic".equals(word) ? fontStyle | Font.STYLE_ITALIC : fontStyle & ~Font.STYLE_ITALIC;
			flags |= FONT_STYLE;
		} else if ("text-decoration".equals(name)) {
			underlineStyle = "underline".equals(word) ? 1 : "overline".equals(word) ? 2 : "line-through".equals(word) ? 3 : 0;
			flags |= UNDERLINE;
		} else if ("background-color".equals(name)) {
			backgroundColors = "none".equals(word) || "transparent".equals(word) ? null : MobileUtils.parseIntArray(value, true, 1, 0);
			flags |= BACKGROUND_COLORS;
		} else if ("background-image".equals(name)) {
			if (word.startsWith("url(")) {
				value = value.substring(4, value.endsWith(")") ? value.length() - 1 : value.length()).trim();
			}
			if (value.length() > 1 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
				value = value.substring(1, value.length() - 1);
			}
			backgroundImage = "none".equals(word) ? null : value;
			flags |= BACKGROUND_IMAGE;
		} else if ("background-repeat".equals(name)) {
			backgroundRepeat = "repeat".equals(word) ? 0 : "repeat-x".equals(word) ? 1 : "repeat-y".equals(word) ? 2 : 3;
			flags |= BACKGROUND_REPEAT;
		} else if ("background-position".equals(name)) {
			int[] xy = pixels(value);
			backgroundX = xy.length > 0 ? xy[0] : Integer.MIN_VALUE;
			backgroundY = xy.length > 1 ? xy[1] : Integer.MIN_VALUE;
			flags |= BACKGROUND_POSITION;
		} else if ("background-attachment".equals(name)) {
			backgroundFixed = "fixed".equals(word);
			flags |= BACKGROUND_FIXED;
		} else if ("opacity".equals(name)) {
			try {
				// a fraction of 1, or a percent
				opacity = word.endsWith("%") ? MobileUtils.parsePixelOrDefault(word.substring(0, word.length() - 1), 100) * 255 / 100
						: (int) (Float.parseFloat(word) * 255);
			} catch (NumberFormatException e) {
				opacity = 255;
			}
			opacity = Math.max(0, Math.min(255, opacity));
			flags |= OPACITY;
		} else if ("border".equals(name)) {
			// any of a width, a colour and a stroke, for all four sides; "none" removes the border
			WordTokenizer tokens = WordTokenizer.getInstance(value, " ");
			while (tokens.hasMoreElements()) {
				String token = tokens.nextToken();
				if ("none".equals(token)) {
					borderWidths = borderColors = null;
					flags |= BORDER_WIDTHS | BORDER_COLORS;
				} else if (token.charAt(0) == '#') {
					borderColors = sides(MobileUtils.parseIntArray(token, true, 1, 0));
					flags |= BORDER_COLORS;
				} else if ("solid".equals(token) || "dotted".equals(token)) {
					setProperty("border-style", token);
				} else {
					borderWidths = sides(pixels(token));
					flags |= BORDER_WIDTHS;
				}
			}
		} else if ("border-width".equals(name)) {
			borderWidths = sides(pixels(value));
			flags |= BORDER_WIDTHS;
		} else if ("border-color".equals(name)) {
			borderColors = "none".equals(word) ? null : sides(MobileUtils.parseIntArray(value, true, 1, 0));
			flags |= BORDER_COLORS;
		} else if ("border-radius".equals(name)) {
			borderRadius = MobileUtils.parsePixelOrDefault(word, 0);
			flags |= BORDER_RADIUS;
		} else if ("border-style".equals(name)) {
			strokeStyle = "dotted".equals(word) ? Graphics.DOTTED : Graphics.SOLID;
			flags |= STROKE_STYLE;
		} else if ("padding".equals(name)) {
			paddings = sides(pixels(value));
			flags |= PADDINGS;
		} else if ("margin".equals(name)) {
			margins = sides(pixels(value));
			flags |= MARGINS;
		} else if ("width".equals(name)) {
			widthIsPercent = word.endsWith("%");
			widthValue = size(word);
			flags |= WIDTH;
		} else if ("height".equals(name)) {
			heightIsPercent = word.endsWith("%");
			heightValue = size(word);
			flags |= HEIGHT;
		} else if ("min-width".equals(name)) {
			minWidth = MobileUtils.parsePixelOrDefault(word, -1);
			flags |= MIN_WIDTH;
		} else if ("min-height".equals(name)) {
			minHeight = MobileUtils.parsePixelOrDefault(word, -1);
			flags |= MIN_HEIGHT;
		} else if ("max-width".equals(name)) {
			maxWidth = MobileUtils.parsePixelOrDefault(word, -1);
			flags |= MAX_WIDTH;
		} else if ("max-height".equals(name)) {
			maxHeight = MobileUtils.parsePixelOrDefault(word, -1);
			flags |= MAX_HEIGHT;
		} else if ("text-align".equals(name)) {
			horizontalAlign = "left".equals(word) ? Graphics.LEFT : "center".equals(word) ? Graphics.HCENTER : "right".equals(word) ? Graphics.RIGHT : 0;
			flags |= HORIZONTAL_ALIGN;
		} else if ("vertical-align".equals(name)) {
			verticalAlign = "top".equals(word) ? Graphics.TOP : "middle".equals(word) ? Graphics.VCENTER : "bottom".equals(word) ? Graphics.BOTTOM : 0;
			flags |= VERTICAL_ALIGN;
		} else if ("position".equals(name)) {
			position = "relative".equals(word) ? 1 : "absolute".equals(word) ? 2 : "fixed".equals(word) ? 3 : 0;
			flags |= POSITION;
		} else if ("top".equals(name)) {
			top = MobileUtils.parsePixelOrDefault(word, Integer.MIN_VALUE);
			flags |= TOP;
		} else if ("left".equals(name)) {
			left = MobileUtils.parsePixelOrDefault(word, Integer.MIN_VALUE);
			flags |= LEFT;
		} else if ("bottom".equals(name)) {
			bottom = MobileUtils.parsePixelOrDefault(word, Integer.MIN_VALUE);
			flags |= BOTTOM;
		} else if ("right".equals(name)) {
			right = MobileUtils.parsePixelOrDefault(word, Integer.MIN_VALUE);
			flags |= RIGHT;
		} else if ("display".equals(name)) {
			displayState = (byte) ("none".equals(word) ? 2 : 0);
			flags |= DISPLAY_STATE;
		} else if ("visibility".equals(name)) {
			displayState = (byte) ("hidden".equals(word) ? 1 : 0);
			flags |= DISPLAY_STATE;
		} else if ("overflow".equals(name)) {
			layoutMode = (byte) ("scroll".equals(word) || "auto".equals(word) ? 1 : 0);
			flags |= LAYOUT_MODE;
		} else if ("layout-root".equals(name)) {
			layoutRoot = "true".equals(word);
			flags |= LAYOUT_ROOT;
		} else if ("decoration-top".equals(name)) {
			topDecoration = MobileUtils.parseIntArray(value, false, 3, 0);
			flags |= TOP_DECORATION;
		} else if ("decoration-right".equals(name)) {
			rightDecoration = MobileUtils.parseIntArray(value, false, 3, 0);
			flags |= RIGHT_DECORATION;
		} else if ("decoration-bottom".equals(name)) {
			bottomDecoration = MobileUtils.parseIntArray(value, false, 3, 0);
			flags |= BOTTOM_DECORATION;
		} else if ("decoration-left".equals(name)) {
			leftDecoration = MobileUtils.parseIntArray(value, false, 3, 0);
			flags |= LEFT_DECORATION;
		} else if ("scrollbar-color".equals(name)) {
			gradientColors = MobileUtils.parseIntArray(value, true, 1, 0);
			flags |= SCROLLBAR_COLORS;
			if ((flags & SCROLLBAR_STYLE) == 0) {
				hasGradient = true;
				flags |= SCROLLBAR_STYLE;
			}
		} else if ("scrollbar-style".equals(name)) {
			hasGradient = !"columns".equals(word);
			flags |= SCROLLBAR_STYLE;
		} else if ("scrollbar-position".equals(name)) {
			positionType = "left".equals(word) ? Graphics.LEFT : Graphics.RIGHT;
			flags |= SCROLLBAR_POSITION;
		}
	}

	/**
	 * "flex" takes all the space there is; "12", "12px" and "50%" are read as numbers.
	 */
	private static int size(String word) {
		if ("flex".equals(word)) {
			return Integer.MIN_VALUE;
		}
		return MobileUtils.parsePixelOrDefault(word.endsWith("%") ? word.substring(0, word.length() - 1) : word, -1);
	}

	private static int[] pixels(String value) {
		Vector list = new Vector();
		WordTokenizer tokens = WordTokenizer.getInstance(value, " ");
		while (tokens.hasMoreElements()) {
			list.addElement(tokens.nextToken());
		}
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = MobileUtils.parsePixelOrDefault((String) list.elementAt(i), 0);
		}
		return result;
	}

	/**
	 * One to four values for top, right, bottom and left, completed as CSS does.
	 */
	private static int[] sides(int[] v) {
		switch (v.length) {
			case 0:
				return null;
			case 1:
				return new int[] { v[0], v[0], v[0], v[0] };
			case 2:
				return new int[] { v[0], v[1], v[0], v[1] };
			case 3:
				return new int[] { v[0], v[1], v[2], v[1] };
			default:
				return new int[] { v[0], v[1], v[2], v[3] };
		}
	}

	private void restore(long bits) {
		if ((bits & TEXT_COLOR) != 0) textColor = 0;
		if ((bits & HIGHLIGHT_COLOR) != 0) highlightColor = 0xc0c0c0;
		if ((bits & FONT_SIZE) != 0) fontSize = Font.SIZE_MEDIUM;
		if ((bits & FONT_STYLE) != 0) fontStyle = Font.STYLE_PLAIN;
		if ((bits & UNDERLINE) != 0) underlineStyle = 0;
		if ((bits & BACKGROUND_COLORS) != 0) backgroundColors = null;
		if ((bits & BACKGROUND_IMAGE) != 0) backgroundImage = null;
		if ((bits & BACKGROUND_REPEAT) != 0) backgroundRepeat = 3;
		if ((bits & BACKGROUND_POSITION) != 0) backgroundX = backgroundY = Integer.MIN_VALUE;
		if ((bits & BACKGROUND_FIXED) != 0) backgroundFixed = false;
		if ((bits & OPACITY) != 0) opacity = 255;
		if ((bits & BORDER_WIDTHS) != 0) borderWidths = null;
		if ((bits & BORDER_COLORS) != 0) borderColors = null;
		if ((bits & BORDER_RADIUS) != 0) borderRadius = 0;
		if ((bits & STROKE_STYLE) != 0) strokeStyle = Graphics.SOLID;
		if ((bits & PADDINGS) != 0) paddings = null;
		if ((bits & MARGINS) != 0) margins = null;
		if ((bits & WIDTH) != 0) {
			widthValue = -1;
			widthIsPercent = false;
		}
		if ((bits & HEIGHT) != 0) {
			heightValue = -1;
			heightIsPercent = false;
		}
		if ((bits & MIN_WIDTH) != 0) minWidth = -1;
		if ((bits & MIN_HEIGHT) != 0) minHeight = -1;
		if ((bits & MAX_WIDTH) != 0) maxWidth = -1;
		if ((bits & MAX_HEIGHT) != 0) maxHeight = -1;
		if ((bits & HORIZONTAL_ALIGN) != 0) horizontalAlign = 0;
		if ((bits & VERTICAL_ALIGN) != 0) verticalAlign = 0;
		if ((bits & POSITION) != 0) position = 0;
		if ((bits & TOP) != 0) top = Integer.MIN_VALUE;
		if ((bits & LEFT) != 0) left = Integer.MIN_VALUE;
		if ((bits & BOTTOM) != 0) bottom = Integer.MIN_VALUE;
		if ((bits & RIGHT) != 0) right = Integer.MIN_VALUE;
		if ((bits & DISPLAY_STATE) != 0) displayState = 0;
		if ((bits & TOP_DECORATION) != 0) topDecoration = null;
		if ((bits & RIGHT_DECORATION) != 0) rightDecoration = null;
		if ((bits & BOTTOM_DECORATION) != 0) bottomDecoration = null;
		if ((bits & LAYOUT_MODE) != 0) layoutMode = 0;
		if ((bits & LEFT_DECORATION) != 0) leftDecoration = null;
		if ((bits & SCROLLBAR_COLORS) != 0) gradientColors = null;
		if ((bits & SCROLLBAR_STYLE) != 0) hasGradient = false;
		if ((bits & SCROLLBAR_POSITION) != 0) positionType = 0;
		if ((bits & LAYOUT_ROOT) != 0) layoutRoot = false;
	}

	/**
	 * Takes the values of the given bits from another style; arrays are shared unless copied.
	 */
	private void take(Layout from, long bits, boolean copy) {
		if ((bits & TEXT_COLOR) != 0) textColor = from.textColor;
		if ((bits & HIGHLIGHT_COLOR) != 0) highlightColor = from.highlightColor;
		if ((bits & FONT_SIZE) != 0) fontSize = from.fontSize;
		if ((bits & FONT_STYLE) != 0) fontStyle = from.fontStyle;
		if ((bits & UNDERLINE) != 0) underlineStyle = from.underlineStyle;
		if ((bits & BACKGROUND_COLORS) != 0) backgroundColors = array(from.backgroundColors, copy);
		if ((bits & BACKGROUND_IMAGE) != 0) backgroundImage = from.backgroundImage;
		if ((bits & BACKGROUND_REPEAT) != 0) backgroundRepeat = from.backgroundRepeat;
		if ((bits & BACKGROUND_POSITION) != 0) {
			backgroundX = from.backgroundX;
			backgroundY = from.backgroundY;
		}
		if ((bits & BACKGROUND_FIXED) != 0) backgroundFixed = from.backgroundFixed;
		if ((bits & OPACITY) != 0) opacity = from.opacity;
		if ((bits & BORDER_WIDTHS) != 0) borderWidths = array(from.borderWidths, copy);
		if ((bits & BORDER_COLORS) != 0) borderColors = array(from.borderColors, copy);
		if ((bits & BORDER_RADIUS) != 0) borderRadius = from.borderRadius;
		if ((bits & STROKE_STYLE) != 0) strokeStyle = from.strokeStyle;
		if ((bits & PADDINGS) != 0) paddings = array(from.paddings, copy);
		if ((bits & MARGINS) != 0) margins = array(from.margins, copy);
		if ((bits & WIDTH) != 0) {
			widthValue = from.widthValue;
			widthIsPercent = from.widthIsPercent;
		}
		if ((bits & HEIGHT) != 0) {
			heightValue = from.heightValue;
			heightIsPercent = from.heightIsPercent;
		}
		if ((bits & MIN_WIDTH) != 0) minWidth = from.minWidth;
		if ((bits & MIN_HEIGHT) != 0) minHeight = from.minHeight;
		if ((bits & MAX_WIDTH) != 0) maxWidth = from.maxWidth;
		if ((bits & MAX_HEIGHT) != 0) maxHeight = from.maxHeight;
		if ((bits & HORIZONTAL_ALIGN) != 0) horizontalAlign = from.horizontalAlign;
		if ((bits & VERTICAL_ALIGN) != 0) verticalAlign = from.verticalAlign;
		if ((bits & POSITION) != 0) position = from.position;
		if ((bits & TOP) != 0) top = from.top;
		if ((bits & LEFT) != 0) left = from.left;
		if ((bits & BOTTOM) != 0) bottom = from.bottom;
		if ((bits & RIGHT) != 0) right = from.right;
		if ((bits & DISPLAY_STATE) != 0) displayState = from.displayState;
		if ((bits & TOP_DECORATION) != 0) topDecoration = array(from.topDecoration, copy);
		if ((bits & RIGHT_DECORATION) != 0) rightDecoration = array(from.rightDecoration, copy);
		if ((bits & BOTTOM_DECORATION) != 0) bottomDecoration = array(from.bottomDecoration, copy);
		if ((bits & LAYOUT_MODE) != 0) layoutMode = from.layoutMode;
		if ((bits & LEFT_DECORATION) != 0) leftDecoration = array(from.leftDecoration, copy);
		if ((bits & SCROLLBAR_COLORS) != 0) gradientColors = array(from.gradientColors, copy);
		if ((bits & SCROLLBAR_STYLE) != 0) hasGradient = from.hasGradient;
		if ((bits & SCROLLBAR_POSITION) != 0) positionType = from.positionType;
		if ((bits & LAYOUT_ROOT) != 0) layoutRoot = from.layoutRoot;
	}

	private static int[] array(int[] from, boolean copy) {
		return copy ? MobileUtils.cloneIntArray(from) : from;
	}
}
