/*
 * Holds the base behaviour of one styled element that is laid out and drawn with MIDP Graphics.
 * applyStyles builds the widget's own Layout from rule chains keyed by "*", the type, "#id" and
 * ".class", then inherits from the parent's style. measure fills the per-side insets from borders,
 * paddings and decoration depth and sets a size by layoutKind; layout then places the box in its
 * available area by alignment bits and relative offsets, and derives the content and paint origins
 * that paint uses for background, border, decorations and separator lines. Scripts read and change
 * the widget through getAttribute, setAttribute and invokeMethod, keyed by negative ids.
 * pendingStyles and keyBuffer are static scratch buffers shared by every widget, so applyStyles
 * calls must not overlap.
 */
package unnamed;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget
extends Constants {
    /**
     * paint returns at once unless this is true, and invalidate posts event 2 while it is set.
     */
    public static boolean debugging;
    public static boolean paintEnabled = true;
    public Layout style;
    /**
     * Shared by every widget; each applyStyles call empties it, refills it with matching rules and
     * sorts it.
     */
    public static Vector pendingStyles = new Vector();
    /**
     * Shared scratch space for the "#id" and ".class" lookup keys; it is cleared before each key
     * is built.
     */
    public static StringBuffer keyBuffer = new StringBuffer();
    /**
     * Set to true at the end of measure.
     */
    public boolean measured;
    /**
     * Box position relative to the container. layout sets it from alignment, margins and relative
     * offsets.
     */
    public int left;
    public int top;
    /**
     * Outer size. After clampSize it includes the insets, and resolveSize may set it from style or
     * specified values.
     */
    public int width;
    public int height;
    /**
     * Screen position used by repaint. paint sets it from the pending offset plus left and top,
     * resolvePosition sets it from the resolved position, and commitPosition copies it back into
     * the style.
     */
    public int screenX;
    public int screenY;
    /**
     * Top-left corner of the content box, that is left and top moved in by the left and top
     * insets.
     */
    public int contentX;
    public int contentY;
    /**
     * Size of the content box: width and height minus the insets on both sides.
     */
    public int innerWidth;
    public int innerHeight;
    /**
     * Single slot written by saveClip and read by restoreClip. A second save before a restore
     * overwrites the first clip.
     */
    public int savedClipX;
    public int savedClipY;
    public int savedClipWidth;
    public int savedClipHeight;
    /**
     * Border or padding spacing from getSpacing plus the decoration depth, one field per side, all
     * set in measure.
     */
    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public int insetBottom;
    /**
     * Padding box, that is the content box grown by the paddings. The background is clipped to it
     * and drawn inside it.
     */
    public int paintX;
    public int paintY;
    public int paintWidth;
    public int paintHeight;
    /**
     * How far decoration lines reach outside the box on each side, as worked out by
     * measureDecorations.
     */
    public int decorLeft;
    public int decorRight;
    public int decorTop;
    public int decorBottom;
    /**
     * Integer.MIN_VALUE until setBottomOffset parses a number.
     */
    public int bottomOffset = Integer.MIN_VALUE;
    public boolean focusable;
    public boolean resizable;
    public boolean relayoutPending;
    public Group group;
    public Container parent;
    public Widget anchor;
    public String widgetId;
    public String elementName;
    public String targetId;
    public String type;
    public String caption;
    public String value;
    /**
     * -1 means unset. Otherwise it holds pixels, or a percent when widthIsPercent is true, and
     * resolveSize lets it override the style width.
     */
    public int specifiedWidth = -1;
    public int specifiedHeight = -1;
    public boolean widthIsPercent;
    public boolean heightIsPercent;
    /**
     * Screen position from resolvePosition for positioned widgets. It is reset to 0, 0 when the
     * widget flows normally.
     */
    public int resolvedX = 0;
    public int resolvedY = 0;
    /**
     * Set when a height comes from the style or from specifiedHeight.
     */
    public boolean sizeSet;
    /**
     * Caches the loaded background image or the faded colour fill across frames. measure drops it
     * when the style is dirty.
     */
    public ImageItem imageHolder = null;
    /**
     * For separators: 0 is vertical, 1 is horizontal, and any other parsed number draws
     * vertically.
     */
    private int orientation;
    /**
     * -1 means a plain widget, 0 a separator, 1 a spacer and 2 a hidden widget. measure, paint and
     * getVisibilityState all branch on it.
     */
    private int layoutKind = -1;
    /**
     * Number of one-pixel lines a separator draws, which is also its thickness in measure.
     */
    private int separatorLength;
    /**
     * -1 means unset. setAttribute id -72 sets it to 0 or 1, and getVisibilityState reads it.
     */
    private byte visibilityOverride = (byte)-1;
    /**
     * -1 means unset. setAttribute id -73 sets it to 0 or 1.
     */
    private byte stateOverride = (byte)-1;
    /**
     * Set by measureDecorations when any side has decoration lines; paint draws them only when it
     * is true.
     */
    public boolean showDecorations;

    /**
     * Gives every new widget its own Layout whose owner points back to it, so style is non-null
     * until release.
     */
    public Widget() {
        this.style = new Layout();
        this.style.owner = this;
    }

    /**
     * Detaches the widget from its group, links and style, and releases the cached image. After
     * this, style is null, and only applyStyles rebuilds it; the other methods read style
     * directly.
     */
    public void release() {
        if (this.group != null) {
            this.group.removeChild(this);
        }
        this.group = null;
        this.anchor = null;
        this.parent = null;
        if (this.style != null) {
            this.style.release();
        }
        this.style = null;
        if (this.imageHolder != null) {
            this.imageHolder.release();
        }
        this.imageHolder = null;
    }

    /**
     * Builds the widget's style from scratch. The style is reset or created, matching rules are
     * gathered from the universal, type, id and class keys, and Layout.sortRules orders them. Each
     * rule is then merged in that order, and finally the parent's style is inherited.
     */
    public void applyStyles(Hashtable hashtable) {
        if (this.style == null) {
            this.style = new Layout();
            this.style.owner = this;
        } else {
            this.style.reset();
        }
        // The shared list still holds the previous widget's rules, so it must be emptied first.
        pendingStyles.removeAllElements();
        this.collectStyles(pendingStyles, hashtable, "*");
        // type must be set before this call, because Hashtable.get throws NullPointerException on
        // a null key.
        this.collectStyles(pendingStyles, hashtable, this.type);
        if (this.widgetId != null) {
            keyBuffer.setLength(0);
            keyBuffer.append("#");
            this.collectStyles(pendingStyles, hashtable, keyBuffer.append(this.widgetId).toString());
        }
        if (this.targetId != null) {
            // Each token of targetId, as split by WordTokenizer on comma and space, is looked up
            // as "." plus the token. For example, "a b" looks up ".a" and then ".b".
            WordTokenizer wordTokenizer = WordTokenizer.getInstance(this.targetId, ", ");
            while (wordTokenizer.hasMoreElements()) {
                keyBuffer.setLength(0);
                keyBuffer.append(".");
                this.collectStyles(pendingStyles, hashtable, keyBuffer.append(wordTokenizer.nextToken()).toString());
            }
        }
        Layout.sortRules(pendingStyles);
        int count = pendingStyles.size();
        for (int i = 0; i < count; ++i) {
            Layout layout = (Layout)pendingStyles.elementAt(i);
            this.style.merge(layout);
        }
        // Inheritance runs after the widget's own rules have been merged, and is skipped for a
        // widget with no parent.
        if (this.parent != null) {
            this.style.inherit(this.parent.style);
        }
    }

    /**
     * Walks the chain of rules stored under one key through their next links and keeps each rule
     * whose matches(this, 0) holds. A key with no entry adds nothing.
     */
    private void collectStyles(Vector vector, Hashtable hashtable, String string) {
        Layout layout = (Layout)hashtable.get(string);
        while (layout != null) {
            if (layout.matches(this, 0)) {
                vector.addElement(layout);
            }
            layout = layout.next;
        }
    }

    /**
     * Makes the widget a separator. An integer orientation string is used as it is. Otherwise
     * "VERTICAL" in any case gives 0 and any other word gives 1, while null or empty gives 1. A
     * length that is not a number, including null, gives 1 line. Example: ("vertical", "3") gives
     * orientation 0 and three lines.
     */
    public final void setSeparator(String string, String lengthText) {
        this.layoutKind = 0;
        this.setType("separator");
        int numeric = 1;
        if (string != null && string.length() != 0) {
            try {
                this.orientation = Integer.parseInt(string);
            }
            catch (NumberFormatException numberFormatException) {
                numeric = 0;
                if ("VERTICAL".equals(string.toUpperCase())) {
                    this.orientation = 0;
                } else {
                    this.orientation = 1;
                }
            }
            catch (Throwable throwable) {
                if (numeric == 0) {
                    if ("VERTICAL".equals(string.toUpperCase())) {
                        this.orientation = 0;
                    } else {
                        this.orientation = 1;
                    }
                }
                throw throwable;
            }
        } else {
            this.orientation = 1;
        }
        try {
            this.separatorLength = Integer.parseInt(lengthText);
        }
        catch (NumberFormatException numberFormatException) {
            this.separatorLength = 1;
        }
    }

    /**
     * With layoutKind 1, measure sizes the widget through resolveSize.
     */
    public final void setSpacer() {
        this.layoutKind = 1;
        this.setType("spacer");
    }

    /**
     * With layoutKind 2, measure gives the widget a zero size and getVisibilityState reports 2.
     */
    public final void setHidden() {
        this.layoutKind = 2;
        this.setType("hidden");
    }

    /**
     * Asks for a repaint of the widget's current screen rectangle, posting event 2 first while
     * debugging is on.
     */
    public void invalidate() {
        if (Widget.debugging) {
            CookieJar.postEvent((byte)2);
        }
        this.repaint();
    }

    /**
     * Posts event 1. Every change that affects size, style, visibility or tree shape calls this.
     */
    public static void notifyChanged() {
        CookieJar.postEvent((byte)1);
    }

    /**
     * Style sizes are applied first and specified sizes then override them. -1 leaves a dimension
     * as it was, Integer.MIN_VALUE takes the whole available size, and percents are multiplied
     * before the integer division. Example: a style width of 50 percent with availWidth 240 gives
     * 120, and a specifiedWidth of 100 in pixels then replaces it with 100.
     */
    public final void resolveSize(int availWidth, int availHeight) {
        if (this.style.widthValue != -1) {
            this.width = this.style.widthValue == Integer.MIN_VALUE ? availWidth : (this.style.widthIsPercent ? this.style.widthValue * availWidth / 100 : this.style.widthValue);
        }
        if (this.style.heightValue != -1) {
            this.height = this.style.heightValue == Integer.MIN_VALUE ? availHeight : (this.style.heightIsPercent ? this.style.heightValue * availHeight / 100 : this.style.heightValue);
            this.sizeSet = true;
        }
        if (this.specifiedWidth != -1) {
            this.width = this.widthIsPercent ? this.specifiedWidth * availWidth / 100 : this.specifiedWidth;
        }
        if (this.specifiedHeight != -1) {
            this.height = this.heightIsPercent ? this.specifiedHeight * availHeight / 100 : this.specifiedHeight;
            this.sizeSet = true;
        }
        // Inner and paint sizes must follow the new width and height, so they are recomputed last.
        this.computeInnerBounds();
    }

    /**
     * Paddings are indexed 0 top, 1 right, 2 bottom, 3 left. Example: width 100, insets 10 and 10,
     * paddings 4 and 4 give innerWidth 80 and paintWidth 88.
     */
    public final void computeInnerBounds() {
        this.innerWidth = this.width - (this.insetLeft + this.insetRight);
        this.paintWidth = this.innerWidth + (this.style.paddings == null ? 0 : this.style.paddings[3] + this.style.paddings[1]);
        this.innerHeight = this.height - (this.insetTop + this.insetBottom);
        this.paintHeight = this.innerHeight + (this.style.paddings == null ? 0 : this.style.paddings[0] + this.style.paddings[2]);
    }

    /**
     * Expects width and height to hold the content size. It adds the insets, then clamps to the
     * style limits, where -1 means no limit. Max is checked after min, so max wins if they
     * conflict. Example: content height 20, insets 3 and 3, minHeight 30 gives 26 and then 30.
     */
    public final void clampSize() {
        this.height += this.insetTop + this.insetBottom;
        this.width += this.insetRight + this.insetLeft;
        if (this.style.minHeight != -1 && this.height < this.style.minHeight) {
            this.height = this.style.minHeight;
        }
        if (this.style.maxHeight != -1 && this.height > this.style.maxHeight) {
            this.height = this.style.maxHeight;
        }
        if (this.style.minWidth != -1 && this.width < this.style.minWidth) {
            this.width = this.style.minWidth;
        }
        if (this.style.maxWidth != -1 && this.width > this.style.maxWidth) {
            this.width = this.style.maxWidth;
        }
    }

    public final boolean resolvePosition(int originX, int originY) {
        // Positions 0 and 1 stay in the flow (layout applies relative offsets for 1). Any other
        // value places the widget by its own top, left, bottom and right values.
        if (this.style.position != 0 && this.style.position != 1) {
            // With no margins in the style, the shared empty array stands in, so margins[0] and
            // margins[3] always exist.
            int[] margins = this.style.margins == null ? Layout.emptyMargin : this.style.margins;
            boolean fromBottom = false;
            boolean fromRight = false;
            int x = 0;
            int y = 0;
            int scrollX = 0;
            int scrollY = 0;
            // A top or left value wins over bottom or right. fromBottom records that a bottom value
            // was taken, fromRight that a right value was.
            if (this.style.top != Integer.MIN_VALUE) {
                y = this.style.top;
            } else if (this.style.bottom != Integer.MIN_VALUE) {
                y = this.style.bottom;
                fromBottom = true;
            }
            if (this.style.left != Integer.MIN_VALUE) {
                x = this.style.left;
            } else if (this.style.right != Integer.MIN_VALUE) {
                x = this.style.right;
                fromRight = true;
            }
            if (this.style.position == 3) {
                // With fromBottom set, the vertical value is measured up from the bottom of the screen
                // (or of the anchor below); with fromRight set, the horizontal one from its right edge.
                if (fromBottom) {
                    y = CookieJar.screenHeight() - y;
                }
                if (fromRight) {
                    x = CookieJar.screenWidth() - x;
                }
            } else {
                // The anchor's screen position already holds the scroll of the boxes around it.
                scrollX = this.anchor == null ? WidgetManager.pendingActions : 0;
                scrollY = this.anchor == null ? WidgetManager.pendingDepth : 0;
                if (this.anchor != null) {
                    if (fromBottom) {
                        y = this.anchor.height - y;
                    }
                    if (fromRight) {
                        x = this.anchor.width - x;
                    }
                    x += this.anchor.screenX;
                    y += this.anchor.screenY;
                } else {
                    if (fromBottom) {
                        y = CookieJar.screenHeight() - y;
                    }
                    if (fromRight) {
                        x = CookieJar.screenWidth() - x;
                    }
                }
            }
            // The caller's origin originX, originY is subtracted, and the shake and pending offsets are
            // added, so the result is in screen coordinates.
            this.resolvedX = -originX + x + GameView.shakeX + scrollX + margins[3];
            this.screenX = this.resolvedX;
            this.resolvedY = -originY + y + GameView.shakeY + scrollY + margins[0];
            this.screenY = this.resolvedY;
            // The resolved position is added to the shared GameView offset and is not removed in
            // this method, unlike paint, which undoes its own addOffset.
            GameView.addOffset(this.resolvedX, this.resolvedY);
            return true;
        }
        this.resolvedX = 0;
        this.resolvedY = 0;
        return false;
    }

    /**
     * Draws the background inside the padding box, then the border, the decorations and, for
     * separators, the lines. Drawing positions add GameView.pendingDx and pendingDy to left and
     * top, or to zero once addOffset has moved the origin to the padding box.
     */
    public void paint(Graphics graphics, int containerX, int containerY, int containerWidth, int containerHeight, int containerOffsetX, int containerOffsetY, int containerClipMaxX, int containerClipMaxY) {
        // Computed before any drawing because Image.createImage rejects a zero size, and the
        // gradient divides by the height.
        boolean hasArea = this.paintWidth > 0 && this.paintHeight > 0;
        if (!paintEnabled || !debugging) {
            return;
        }
        // The screen position for this frame is refreshed here, so repaint and getAttribute report
        // where the widget was last drawn.
        this.screenX = GameView.pendingDx + this.left;
        this.screenY = GameView.pendingDy + this.top;
        if (this.style.backgroundImage != null || this.style.backgroundColors != null) {
            // The clip saved here is restored after the background, before the border and
            // decorations are drawn.
            this.clipTo(graphics, this.paintX, this.paintY, this.paintWidth, this.paintHeight);
            // Moves the drawing origin to the padding box for the background; the negated call
            // near the end of this block undoes it.
            GameView.addOffset(this.paintX, this.paintY);
            if (this.style.backgroundImage != null) {
                Image image;
                int scrollY;
                // The holder and its image are created once and reused on later frames until
                // measure clears them for a dirty style.
                if (this.imageHolder == null) {
                    this.imageHolder = new ImageItem(this.style.backgroundImage, 0, false);
                }
                if (this.imageHolder.image == null) {
                    this.imageHolder.loadImage(true);
                }
                if ((image = this.imageHolder.image) != null) {
                    scrollY = 0;
                    // A container's background follows its vertical scroll unless backgroundFixed
                    // is set.
                    if (this instanceof Container && !this.style.backgroundFixed) {
                        scrollY = ((Container)this).scrollOffsetY;
                    }
                    // The faded copy replaces the cached image, and alphaApplied stops it from
                    // being faded a second time on later frames.
                    if (this.style.opacity != 255 && !this.style.alphaApplied) {
                        int w = image.getWidth();
                        int h = image.getHeight();
                        int[] rgb = new int[w * h];
                        image.getRGB(rgb, 0, w, 0, 0, w, h);
                        MobileUtils.setAlphaLevel(rgb, this.style.opacity);
                        image = Image.createRGBImage(rgb, w, h, true);
                        this.imageHolder.image = image;
                        this.style.alphaApplied = true;
                    }
                    // Repeat mode 1 tiles one row across the width. Columns use a rounded-up
                    // division: paintWidth 100 and tile 32 give 3 plus 1, so tiles land at 0, 32,
                    // 64 and 96, and the clip trims the last one.
                    if (this.style.backgroundRepeat == 1) {
                        int tileWidth = image.getWidth();
                        int columns = this.paintWidth / tileWidth + (this.paintWidth % tileWidth != 0 ? 1 : 0);
                        while (--columns >= 0) {
                            graphics.drawImage(image, tileWidth * columns + GameView.pendingDx, scrollY + GameView.pendingDy, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (this.style.backgroundRepeat == 2) {
                        int tileHeight = image.getHeight();
                        int offset = scrollY % tileHeight;
                        int rows = (this.paintHeight - offset) / tileHeight + (this.paintHeight % tileHeight != 0 ? 1 : 0);
                        while (--rows >= 0) {
                            graphics.drawImage(image, GameView.pendingDx, tileHeight * rows + offset + GameView.pendingDy, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (this.style.backgroundRepeat == 0) {
                        int tileWidth = image.getWidth();
                        int tileHeight = image.getHeight();
                        int offset = scrollY % tileHeight;
                        int rows = (this.paintHeight - offset) / tileHeight + (this.paintHeight % tileHeight != 0 ? 1 : 0);
                        while (--rows >= 0) {
                            int columns = this.paintWidth / tileWidth + (this.paintWidth % tileWidth != 0 ? 1 : 0);
                            while (--columns >= 0) {
                                graphics.drawImage(image, tileWidth * columns + GameView.pendingDx, tileHeight * rows + offset + GameView.pendingDy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        // Any other repeat mode draws the image once at backgroundX and
                        // backgroundY, where Integer.MIN_VALUE counts as 0, shifted down by the
                        // scroll.
                        int x = 0;
                        int y = 0;
                        if (this.style.backgroundX != Integer.MIN_VALUE) {
                            x = this.style.backgroundX;
                        }
                        if (this.style.backgroundY != Integer.MIN_VALUE) {
                            y = this.style.backgroundY;
                        }
                        graphics.drawImage(image, x + GameView.pendingDx, y + scrollY + GameView.pendingDy, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (this.style.backgroundColors != null) {
                // A faded fill cached by an earlier frame is drawn as it is rather than rebuilt.
                if (this.imageHolder != null && this.style.opacity != 255) {
                    graphics.drawImage(this.imageHolder.image, GameView.pendingDx, GameView.pendingDy, Graphics.TOP | Graphics.LEFT);
                } else {
                    Graphics target = graphics;
                    Image image = null;
                    int fillX = GameView.pendingDx;
                    int fillY = GameView.pendingDy;
                    // a translucent fill is drawn off-screen first and blended in afterwards
                    if (this.style.opacity != 255 && hasArea) {
                        image = Image.createImage(this.paintWidth, this.paintHeight);
                        target = image.getGraphics();
                        fillX = 0;
                        fillY = 0;
                    }
                    // One colour fills a rectangle, or a round rectangle one pixel larger on each
                    // side when a radius is set. Two or more colours draw a gradient, but only
                    // when the area is non-empty.
                    if (this.style.backgroundColors.length == 1) {
                        target.setColor(this.style.backgroundColors[0]);
                        if (this.style.borderRadius <= 0) {
                            target.fillRect(fillX, fillY, this.paintWidth, this.paintHeight);
                        } else {
                            target.fillRoundRect(fillX - 1, fillY - 1, this.paintWidth + 2, this.paintHeight + 2, this.style.borderRadius, this.style.borderRadius);
                        }
                    } else if (hasArea) {
                        Widget.fillGradient(target, fillX, fillY, this.paintWidth, this.paintHeight, this.style.backgroundColors);
                    }
                    // The off-screen fill is read back, given the style opacity, cached in a fresh
                    // holder for later frames and drawn at the padding box origin.
                    if (this.style.opacity != 255 && hasArea) {
                        int[] rgb = new int[this.paintWidth * this.paintHeight];
                        image.getRGB(rgb, 0, this.paintWidth, 0, 0, this.paintWidth, this.paintHeight);
                        MobileUtils.setAlphaLevel(rgb, this.style.opacity);
                        Image faded = Image.createRGBImage(rgb, this.paintWidth, this.paintHeight, true);
                        this.imageHolder = new ImageItem(null, 0, false);
                        this.imageHolder.image = faded;
                        graphics.drawImage(faded, GameView.pendingDx, GameView.pendingDy, Graphics.TOP | Graphics.LEFT);
                        this.style.alphaApplied = true;
                    }
                }
            }
            GameView.addOffset(-this.paintX, -this.paintY);
            this.restoreClip(graphics);
        }
        // The border and decorations are drawn without the background clip, because they lie
        // outside the padding box.
        this.paintBorder(graphics);
        if (this.showDecorations) {
            this.paintDecorations(graphics);
        }
        // A separator draws separatorLength parallel one-pixel lines. Horizontal ones span width
        // containerClipMaxX and vertical ones span height containerClipMaxY.
        if (this.layoutKind == 0) {
            graphics.setColor(this.style.textColor);
            // Every non-solid stroke style is drawn as dotted here and reset to solid after the
            // lines.
            if (this.style.strokeStyle != Graphics.SOLID) {
                graphics.setStrokeStyle(Graphics.DOTTED);
            }
            int line = 0;
            while (line < this.separatorLength) {
                if (this.orientation == 1) {
                    graphics.drawLine(GameView.pendingDx, line + this.top + GameView.pendingDy, containerClipMaxX + GameView.pendingDx, line + this.top + GameView.pendingDy);
                } else {
                    graphics.drawLine(this.left + line + GameView.pendingDx, GameView.pendingDy, this.left + line + GameView.pendingDx, containerClipMaxY + GameView.pendingDy);
                }
                ++line;
            }
            if (this.style.strokeStyle != Graphics.SOLID) {
                graphics.setStrokeStyle(Graphics.SOLID);
            }
        }
    }

    /**
     * Returns a new image with the alpha level applied to every pixel, using a w by h ARGB buffer.
     * Example: a 10 by 10 image needs 100 ints, and the source image is not changed.
     */
    public static Image applyAlpha(Image image, int alpha) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        MobileUtils.setAlphaLevel(rgb, alpha);
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Draws one horizontal line per row, so h must be positive, which paint's hasArea check
     * ensures. Example: two colours and h of 4 give step 512, accumulator values 0, 512, 1024 and
     * 1536, and colour indices 0, 0, 1 and 1.
     */
    private static void fillGradient(Graphics graphics, int x, int y, int w, int h, int[] colors) {
        // color index per row in 22.10 fixed point
        int step = (colors.length << 10) / h;
        int accum = 0;
        int row = 0;
        while (row < h) {
            int index = accum >> 10;
            // Each row's colour index is the accumulator's integer part. The index stays below
            // colors.length because the last row's accumulator is (h - 1) * step, which is less
            // than colors.length << 10.
            if (0 < (accum >> 10) - 512) {
                ++index;
            }
            graphics.setColor(colors[index]);
            graphics.drawLine(x, y + row, x + w, y + row);
            accum += step;
            ++row;
        }
    }

    /**
     * Intersects the current clip with the rectangle, shifted by the pending offset, after saving
     * the old clip. Pair it with restoreClip.
     */
    public final void clipTo(Graphics graphics, int x, int y, int w, int h) {
        this.saveClip(graphics);
        graphics.clipRect(x + GameView.pendingDx, y + GameView.pendingDy, w, h);
    }

    /**
     * Unlike clipTo, this replaces the clip, so drawing may reach outside the caller's clip until
     * restoreClip.
     */
    public final void setClipTo(Graphics graphics, int x, int y, int w, int h) {
        this.saveClip(graphics);
        graphics.setClip(x + GameView.pendingDx, y + GameView.pendingDy, w, h);
    }

    public final void saveClip(Graphics graphics) {
        this.savedClipX = graphics.getClipX();
        this.savedClipY = graphics.getClipY();
        this.savedClipWidth = graphics.getClipWidth();
        this.savedClipHeight = graphics.getClipHeight();
    }

    public final void restoreClip(Graphics graphics) {
        graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    }

    /**
     * Climbs the parent chain to the nearest widget whose style is a layout root and flags it. If
     * no ancestor is a layout root, nothing is flagged.
     */
    public final void requestRelayout() {
        if (this.style.layoutRoot) {
            this.relayoutPending = true;
        } else if (this.parent != null) {
            this.parent.requestRelayout();
        }
    }

    /**
     * A rounded border draws one outline in the first colour, at width - 1 by height - 1 because
     * drawRoundRect covers one pixel more than its size. Square borders draw each side as
     * widthwise one-pixel lines in that side's colour, indexed 0 top, 1 right, 2 bottom, 3 left,
     * inset by the decoration depth.
     */
    private void paintBorder(Graphics graphics) {
        if (this.style.borderColors == null) {
            return;
        }
        if (this.style.strokeStyle != Graphics.SOLID) {
            graphics.setStrokeStyle(this.style.strokeStyle);
        }
        if (this.style.borderRadius != 0) {
            graphics.setColor(this.style.borderColors[0]);
            graphics.drawRoundRect(this.left + GameView.pendingDx, this.top + GameView.pendingDy, this.width - 1, this.height - 1, this.style.borderRadius, this.style.borderRadius);
        } else if (this.style.borderWidths != null && this.style.borderRadius == 0) {
            int x;
            int y;
            int end;
            int i;
            int[] colors = this.style.borderColors;
            graphics.setColor(colors[1]);
            i = 0;
            // The right and left lines start below the top band and end above the bottom band, so
            // the top and bottom colours own the corners.
            while (i < this.style.borderWidths[1]) {
                x = this.left + this.width - this.style.borderWidths[1] - this.decorRight + i;
                y = this.top + this.decorTop + this.style.borderWidths[0];
                end = y + this.height - (this.decorTop + this.decorBottom) - 1 - this.style.borderWidths[2] - this.style.borderWidths[0];
                graphics.drawLine(x + GameView.pendingDx, y + GameView.pendingDy, x + GameView.pendingDx, end + GameView.pendingDy);
                ++i;
            }
            graphics.setColor(colors[3]);
            i = 0;
            while (i < this.style.borderWidths[3]) {
                x = this.left + this.decorLeft + i;
                y = this.top + this.decorTop + this.style.borderWidths[0];
                end = y + this.height - (this.decorTop + this.decorBottom) - 1 - this.style.borderWidths[2] - this.style.borderWidths[0];
                graphics.drawLine(x + GameView.pendingDx, y + GameView.pendingDy, x + GameView.pendingDx, end + GameView.pendingDy);
                ++i;
            }
            graphics.setColor(colors[0]);
            i = 0;
            // Example: a top width of 2 with decorTop 0 draws lines at top and at top + 1, each
            // spanning from decorLeft to width - decorRight - 1.
            while (i < this.style.borderWidths[0]) {
                x = this.left + this.decorLeft;
                y = this.top + this.decorTop + i;
                end = x + this.width - (this.decorLeft + this.decorRight) - 1;
                graphics.drawLine(x + GameView.pendingDx, y + GameView.pendingDy, end + GameView.pendingDx, y + GameView.pendingDy);
                ++i;
            }
            graphics.setColor(colors[2]);
            i = 0;
            while (i < this.style.borderWidths[2]) {
                x = this.left + this.decorLeft;
                y = this.top + this.height - this.decorBottom - this.style.borderWidths[2] + i;
                end = x + this.width - (this.decorLeft + this.decorRight) - 1;
                graphics.drawLine(x + GameView.pendingDx, y + GameView.pendingDy, end + GameView.pendingDx, y + GameView.pendingDy);
                ++i;
            }
        }
        if (this.style.strokeStyle != Graphics.SOLID) {
            graphics.setStrokeStyle(Graphics.SOLID);
        }
    }

    /**
     * Each triple is one line just outside its side, and each later triple sits one pixel further
     * out. Its start and end offsets stretch the line past the corners. Example: top 0, decorTop 2
     * and two top triples put lines at y 1 and y 0.
     */
    private void paintDecorations(Graphics graphics) {
        int depth;
        int i;
        int right = this.width - 1;
        int bottom = this.height - 1;
        // each decoration line is a triple: start offset, end offset, color
        if (this.style.topDecoration != null) {
            depth = 0;
            i = 0;
            while (i < this.style.topDecoration.length) {
                graphics.setColor(this.style.topDecoration[i + 2]);
                graphics.drawLine(this.left + this.decorLeft + this.style.topDecoration[i + 0] + GameView.pendingDx, - ++depth + this.top + this.decorTop + GameView.pendingDy, this.left + right - this.decorRight + this.style.topDecoration[i + 1] + GameView.pendingDx, - depth + this.top + this.decorTop + GameView.pendingDy);
                i += 3;
            }
        }
        if (this.style.rightDecoration != null) {
            depth = 0;
            i = 0;
            while (i < this.style.rightDecoration.length) {
                graphics.setColor(this.style.rightDecoration[i + 2]);
                graphics.drawLine(this.left + right + ++depth - this.decorRight + GameView.pendingDx, this.top + this.decorTop + this.style.rightDecoration[i + 0] + GameView.pendingDy, this.left + right + depth - this.decorRight + GameView.pendingDx, this.top + bottom - this.decorBottom + this.style.rightDecoration[i + 1] + GameView.pendingDy);
                i += 3;
            }
        }
        if (this.style.bottomDecoration != null) {
            depth = 0;
            i = 0;
            while (i < this.style.bottomDecoration.length) {
                graphics.setColor(this.style.bottomDecoration[i + 2]);
                graphics.drawLine(this.left + this.decorLeft + this.style.bottomDecoration[i + 0] + GameView.pendingDx, this.top + bottom + ++depth - this.decorBottom + GameView.pendingDy, this.left + right - this.decorRight + this.style.bottomDecoration[i + 1] + GameView.pendingDx, this.top + bottom + depth - this.decorBottom + GameView.pendingDy);
                i += 3;
            }
        }
        if (this.style.leftDecoration != null) {
            depth = 0;
            i = 0;
            while (i < this.style.leftDecoration.length) {
                graphics.setColor(this.style.leftDecoration[i + 2]);
                graphics.drawLine(this.left - ++depth + this.decorLeft + GameView.pendingDx, this.top + this.decorTop + this.style.leftDecoration[i + 0] + GameView.pendingDy, this.left - depth + this.decorLeft + GameView.pendingDx, this.top + this.height - this.decorBottom + this.style.leftDecoration[i + 1] - 1 + GameView.pendingDy);
                i += 3;
            }
        }
    }

    /**
     * Side index side is 0 top, 1 right, 2 bottom, 3 left. A rounded border always counts as one
     * pixel, whatever borderWidths holds.
     */
    public final int getSpacing(int side) {
        // Example: square borders with a top width of 2 and a top padding of 3 give 5 for side 0.
        // A radius of 4 with that same padding gives 4.
        int spacing = 0;
        if (this.style.borderRadius == 0) {
            if (this.style.borderWidths != null) {
                spacing += this.style.borderWidths[side];
            }
        } else {
            ++spacing;
        }
        if (this.style.paddings != null) {
            spacing += this.style.paddings[side];
        }
        return spacing;
    }

    /**
     * Resets left and top, places the box in availWidth by availHeight according to the anchor,
     * and adds relative offsets for position 1. It then derives the content origin from the insets
     * and the paint origin from the paddings, which paint uses.
     */
    public void layout(int availWidth, int availHeight, int defaultAnchor, boolean allowCenter) {
        int anchor;
        this.left = 0;
        this.top = 0;
        int[] margins = this.style.margins == null ? Layout.emptyMargin : this.style.margins;
        // Widget alignment takes precedence; the caller's defaultAnchor is used only when
        // neither alignment bit is set.
        if ((anchor = this.style.horizontalAlign | this.style.verticalAlign) == 0) {
            anchor = defaultAnchor;
        }
        // anchor bits: 1 horizontal center, 2 vertical center, 4 left, 8 right, 16 top, 32 bottom
        switch (anchor) {
            // Right-aligned example: availWidth 240, width 100 and right margin 5 give left 135.
            // The top margin is not applied.
            case Graphics.RIGHT: 
            case Graphics.TOP | Graphics.RIGHT: {
                this.left = availWidth - this.width - margins[1];
                break;
            }
            case Graphics.LEFT: 
            case Graphics.TOP: 
            case Graphics.TOP | Graphics.LEFT: {
                this.left = margins[3];
                break;
            }
            // The bottom-only cases set just top, so left stays 0 and no left margin is added.
            case Graphics.BOTTOM: 
            case Graphics.BOTTOM | Graphics.LEFT: {
                this.top = availHeight - this.height - margins[2];
                break;
            }
            case Graphics.BOTTOM | Graphics.RIGHT: {
                this.left = availWidth - this.width - margins[1];
                this.top = availHeight - this.height - margins[2];
                break;
            }
            default: {
                // Centring cases apply only when allowCenter is true; otherwise the widget stays at 0, 0
                // plus any relative offset.
                if (!allowCenter) break;
                switch (anchor) {
                    case Graphics.VCENTER: 
                    case Graphics.VCENTER | Graphics.LEFT: {
                        // The shift binds looser than the minus, so the whole remaining space is
                        // halved. Example: availHeight = 200, height 50, margins 0 gives top = 75.
                        this.top = availHeight - this.height - margins[0] - margins[2] >> 1;
                        break;
                    }
                    case Graphics.HCENTER: 
                    case Graphics.TOP | Graphics.HCENTER: {
                        this.left = availWidth - this.width - margins[3] - margins[1] >> 1;
                        break;
                    }
                    case Graphics.BOTTOM | Graphics.HCENTER: {
                        this.left = availWidth - this.width - margins[3] - margins[1] >> 1;
                        this.top = availHeight - this.height - margins[2];
                        break;
                    }
                    case Graphics.VCENTER | Graphics.RIGHT: {
                        this.left = availWidth - this.width - margins[1];
                        this.top = availHeight - this.height - margins[0] - margins[2] >> 1;
                        break;
                    }
                }
                break;
            }
            case Graphics.VCENTER | Graphics.HCENTER: {
                this.left = availWidth - this.width - margins[3] - margins[1] >> 1;
                this.top = availHeight - this.height - margins[0] - margins[2] >> 1;
                break;
            }
        }
        // Relative positioning shifts the placed box: left is added and right subtracted, with
        // left winning over right, and likewise top over bottom.
        if (this.style.position == 1) {
            if (this.style.left != Integer.MIN_VALUE) {
                this.left += this.style.left;
            } else if (this.style.right != Integer.MIN_VALUE) {
                this.left -= this.style.right;
            }
            if (this.style.top != Integer.MIN_VALUE) {
                this.top += this.style.top;
            } else if (this.style.bottom != Integer.MIN_VALUE) {
                this.top -= this.style.bottom;
            }
        }
        this.contentX = this.left + this.insetLeft;
        this.contentY = this.top + this.insetTop;
        this.paintX = this.contentX - (this.style.paddings == null ? 0 : this.style.paddings[3]);
        this.paintY = this.contentY - (this.style.paddings == null ? 0 : this.style.paddings[0]);
        // The repaint uses screenX and screenY, which keep the values from the last paint or
        // resolvePosition.
        this.repaint();
    }

    /**
     * Each side's depth is its number of triples. Start and end offsets on horizontal sides can
     * raise decorLeft and decorRight, and those on vertical sides decorTop and decorBottom.
     * Example: a topDecoration of 6 ints gives decorTop 2.
     */
    public final void measureDecorations() {
        this.showDecorations = this.style.topDecoration != null || this.style.rightDecoration != null || this.style.bottomDecoration != null || this.style.leftDecoration != null;
        if (this.style.topDecoration != null) {
            // decorTop is overwritten, while the other three sides take the maximum with their
            // current values. measure does not reset those three, so they keep their largest value
            // across passes.
            this.decorTop = this.style.topDecoration.length / 3;
            this.measureHorizontal(this.style.topDecoration);
        }
        if (this.style.bottomDecoration != null) {
            this.decorBottom = Math.max(this.decorBottom, this.style.bottomDecoration.length / 3);
            this.measureHorizontal(this.style.bottomDecoration);
        }
        if (this.style.rightDecoration != null) {
            this.decorRight = Math.max(this.decorRight, this.style.rightDecoration.length / 3);
            this.measureVertical(this.style.rightDecoration);
        }
        if (this.style.leftDecoration != null) {
            this.decorLeft = Math.max(this.decorLeft, this.style.leftDecoration.length / 3);
            this.measureVertical(this.style.leftDecoration);
        }
    }

    /**
     * Raises decorTop and decorBottom by the absolute start and end offsets of left or right
     * lines. The arrays are read as whole triples.
     */
    private void measureVertical(int[] lines) {
        int i = 0;
        while (i < lines.length) {
            this.decorTop = Math.max(this.decorTop, Math.abs(lines[i]));
            this.decorBottom = Math.max(this.decorBottom, Math.abs(lines[i + 1]));
            i += 3;
        }
    }

    /**
     * Same as measureVertical, but for top and bottom lines, raising decorLeft and decorRight.
     */
    private void measureHorizontal(int[] lines) {
        int i = 0;
        while (i < lines.length) {
            this.decorLeft = Math.max(this.decorLeft, Math.abs(lines[i]));
            this.decorRight = Math.max(this.decorRight, Math.abs(lines[i + 1]));
            i += 3;
        }
    }

    /**
     * Zeroes the size, fills the insets and sets the size by layoutKind, leaving plain widgets at
     * 0 by 0 here. A dirty style first drops the cached image and preloads the background image
     * resolved against the base URL.
     */
    public void measure(int availWidth, int availHeight) {
        if (this.style.dirty) {
            this.imageHolder = null;
            this.style.dirty = false;
            if (this.style.backgroundImage != null) {
                ImageItem.preload(MobileUtils.resolveUrl(AppState.getBaseUrl(), this.style.backgroundImage, false), 0);
            }
        }
        this.width = 0;
        this.height = 0;
        this.measureDecorations();
        // The insets must come after measureDecorations, because they add the decoration depth to
        // the border and padding spacing.
        this.insetTop = this.getSpacing(0) + this.decorTop;
        this.insetRight = this.getSpacing(1) + this.decorRight;
        this.insetBottom = this.getSpacing(2) + this.decorBottom;
        this.insetLeft = this.getSpacing(3) + this.decorLeft;
        this.contentX = this.left + this.insetLeft;
        this.contentY = this.top + this.insetTop;
        switch (this.layoutKind) {
            case 0: {
                // A vertical separator is separatorLength wide and a horizontal one is
                // separatorLength tall. Example: orientation 1 and length 2 give height 2 and
                // width 0.
                if (this.orientation == 0) {
                    this.width = this.separatorLength;
                    break;
                }
                this.height = this.separatorLength;
                break;
            }
            case 1: {
                this.resolveSize(availWidth, availHeight);
                break;
            }
            case 2: {
                this.width = 0;
                this.height = 0;
            }
        }
        this.measured = true;
    }

    /**
     * Freezes the current screen position into the style's top and left. A widget that flowed
     * normally (position 0) switches to position 2, so resolvePosition places it there from then
     * on. Other positions keep their code.
     */
    public void commitPosition() {
        this.style.top = this.screenY;
        this.style.left = this.screenX;
        if (this.style.position == 0) {
            this.style.position = 2;
        }
    }

    /**
     * object must be non-null, because its toString is called.
     */
    public void setValue(Object object) {
        this.value = object.toString();
    }

    public Object getValue() {
        return this.value;
    }

    /**
     * Files the widget under its element name in the shared table, creating the Group on first use
     * of that name.
     */
    public final void register(String string, Hashtable hashtable) {
        Group group;
        this.elementName = string;
        if ((group = (Group)hashtable.get(string)) == null) {
            group = new Group(string);
            hashtable.put(string, group);
        }
        group.addChild(this);
    }

    public void onCreate() {
    }

    public String toString() {
        if (this.layoutKind == 0) {
            return new StringBuffer().append("Separator Id: ").append(this.widgetId).append(" orient: ").append(this.orientation).toString();
        }
        return new StringBuffer().append("widget Id: ").append(this.widgetId).toString();
    }

    /**
     * Puts the given widget into this widget's slot among the parent's children, with the same
     * index, and gives it the parent. It then releases this widget. Returns false, changing
     * nothing, when there is no parent or this widget is not among its children.
     */
    public final boolean reparent(Widget widget) {
        if (this.parent == null) {
            return false;
        }
        ElementList elementList = this.parent.children;
        int index = elementList.indexOf(this);
        if (index == -1) {
            return false;
        }
        elementList.removeAt(index);
        elementList.insert(widget, index);
        widget.parent = this.parent;
        Widget.notifyChanged();
        this.release();
        return true;
    }

    /**
     * Pushes the attribute's value onto valueStack and returns true, or returns false for an
     * unknown id. Ids -75 and -76 push the method marker, because invokeMethod handles them.
     */
    public boolean getAttribute(ValueStack valueStack, int id) {
        switch (id) {
            case -70: {
                valueStack.setObject(this.elementName);
                break;
            }
            case -67: {
                valueStack.setObject(this.widgetId);
                break;
            }
            case -76: 
            case -75: {
                valueStack.setObject(Constants.methodMarker);
                break;
            }
            case -78: {
                valueStack.setInt(this.screenX);
                break;
            }
            case -79: {
                valueStack.setInt(this.screenY);
                break;
            }
            // Size reads report the measured pixels when no size was specified. A specified
            // percent is reported as a string such as "50%", and a specified pixel size as an int.
            case -69: {
                if (this.specifiedHeight == -1) {
                    valueStack.setInt(this.height);
                    break;
                }
                if (this.heightIsPercent) {
                    valueStack.setObject(new StringBuffer().append(this.specifiedHeight).append("%").toString());
                    break;
                }
                valueStack.setInt(this.specifiedHeight);
                break;
            }
            case -68: {
                if (this.specifiedWidth == -1) {
                    valueStack.setInt(this.width);
                    break;
                }
                if (this.widthIsPercent) {
                    valueStack.setObject(new StringBuffer().append(this.specifiedWidth).append("%").toString());
                    break;
                }
                valueStack.setInt(this.specifiedWidth);
                break;
            }
            case -71: {
                valueStack.setObject(this.targetId);
                break;
            }
            case -74: {
                valueStack.setBoolean(this.focusable);
                break;
            }
            case -72: {
                valueStack.setBoolean(this.isVisible());
                break;
            }
            case -73: {
                valueStack.setBoolean(this.getVisibilityState() == 1);
                break;
            }
            case -77: {
                valueStack.setObject(this.style);
                break;
            }
            case -82: {
                valueStack.setObject(this.caption);
                break;
            }
            case -83: {
                // Only hidden widgets and ToggleItem report a value; every other widget pushes
                // null.
                if (this.layoutKind != 2 && !(this instanceof ToggleItem)) {
                    valueStack.setObject(null);
                    break;
                }
                valueStack.setObject(this.value);
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * Repaints the old rectangle before changing anything, so the area the widget leaves is
     * redrawn. Returns false for an unknown id, though that repaint has already been requested.
     */
    public boolean setAttribute(int id, boolean isInt, Object object, int intValue) {
        this.repaint();
        switch (id) {
            case -70: {
                this.elementName = MobileUtils.toStringOrDefault(object, "");
                Widget.notifyChanged();
                break;
            }
            case -67: {
                this.widgetId = MobileUtils.toStringOrDefault(object, "");
                break;
            }
            // With isInt set, intValue is an absolute pixel size; otherwise the object is parsed as a size
            // string, which may be a percent.
            case -69: {
                if (isInt) {
                    this.specifiedHeight = intValue;
                    this.heightIsPercent = false;
                } else {
                    this.setHeight((String)object);
                }
                Widget.notifyChanged();
                break;
            }
            case -68: {
                if (isInt) {
                    this.specifiedWidth = intValue;
                    this.widthIsPercent = false;
                } else {
                    this.setWidth((String)object);
                }
                Widget.notifyChanged();
                break;
            }
            case -71: {
                this.targetId = MobileUtils.toStringOrDefault(object, "");
                // A plain widget re-resolves its own style. A container calls saveTree on itself
                // with its focusable and resizable flags.
                if (!(this instanceof Container)) {
                    this.applyStyles(CookieJar.styleSheets);
                } else {
                    ((Container)this).saveTree((Container)this, CookieJar.styleSheets, this.focusable, this.resizable);
                }
                Widget.notifyChanged();
                break;
            }
            case -72: {
                // Values that cannot be read as booleans default to true, which shows the widget.
                // The override byte is set so that getVisibilityState can take it into account.
                if (MobileUtils.toBooleanOrDefault(object, true)) {
                    this.visibilityOverride = (byte)1;
                    this.setVisible(true);
                } else {
                    this.visibilityOverride = (byte)0;
                    this.setVisible(false);
                }
                break;
            }
            case -73: {
                if (MobileUtils.toBooleanOrDefault(object, true)) {
                    this.stateOverride = (byte)1;
                    this.setVisible(true);
                } else {
                    this.stateOverride = (byte)0;
                    this.setVisible(false);
                }
                Widget.notifyChanged();
                break;
            }
            case -77: {
                Layout layout = (Layout)object;
                // A null style is replaced with a fresh Layout, while a non-null one is merged
                // into the current style.
                if (layout != null) {
                    this.style.merge(layout);
                } else {
                    this.style = new Layout();
                }
                Widget.notifyChanged();
                break;
            }
            case -82: {
                this.caption = (String)object;
                break;
            }
            case -83: {
                // Only hidden widgets and ToggleItem store a value. Others ignore it but still
                // return true.
                if (this.layoutKind == 2) {
                    if (isInt) {
                        this.value = Integer.toString(intValue);
                    } else {
                        this.value = (String)object;
                    }
                } else if (this instanceof ToggleItem) {
                    this.value = (String)object;
                }
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * Id -76 moves the widget to screen coordinates taken from args 0 and 1. A widget that flowed
     * normally (position 0) becomes position 3, which is placed against the screen. The old
     * rectangle is repainted before the move and the new one after it.
     */
    public boolean invokeMethod(ValueStack valueStack, Function thisObj, int id, ValueStack args) {
        switch (id) {
            case -76: {
                this.repaint();
                this.style.left = args.getInt(0);
                this.style.top = args.getInt(1);
                if (this.style.position == 0) {
                    this.style.position = 3;
                }
                Widget.repaintRegion(this.style.left + this.left, this.style.top + this.top, this.width, this.height);
                break;
            }
            case -75: {
                this.reparent((Widget)args.getObject(0));
                break;
            }
            default: {
                // Unknown ids return false so the caller can look elsewhere, except on separator,
                // spacer and stylesheet types, which throw NoSuchElementException instead.
                if (!"separator".equals(this.type) && !"spacer".equals(this.type) && !"stylesheet".equals(this.type)) {
                    return false;
                }
                throw new NoSuchElementException("no such method");
            }
        }
        return true;
    }

    public final void setBottomOffset(String string) {
        try {
            this.bottomOffset = Integer.parseInt(string);
        }
        catch (NumberFormatException numberFormatException) {
            // not a number: the previous offset is kept
        }
    }

    /**
     * A trailing '%' makes the value a percent. Percents are clamped to 100, and
     * negatives become -1, meaning unset. Example: "150%" gives 100. The string must not be null.
     */
    public final void setWidth(String string) {
        string = string.trim();
        int percentIndex = string.lastIndexOf('%');
        // Only a '%' as the last character marks a percent. Any other text goes whole to
        // parseIntOrDefault with the default -1, which leaves the width unset.
        if (percentIndex != -1 && percentIndex == string.length() - 1) {
            this.specifiedWidth = MobileUtils.parseIntOrDefault(string.substring(0, string.length() - 1), -1);
            this.widthIsPercent = true;
            if (this.specifiedWidth < 0) {
                this.specifiedWidth = -1;
            } else if (this.specifiedWidth > 100) {
                this.specifiedWidth = 100;
            }
        } else {
            this.specifiedWidth = MobileUtils.parseIntOrDefault(string, -1);
            this.widthIsPercent = false;
        }
        // markDirty flags every ancestor too, so the next measure up the tree sees the change.
        this.markDirty();
    }

    /**
     * This only ever shrinks the width; an unset width takes limit as given.
     */
    public final void constrainWidth(int limit) {
        if (this.specifiedWidth == -1) {
            this.specifiedWidth = limit;
        } else {
            // widthIsPercent is left unchanged, so limit is compared in whatever unit
            // specifiedWidth already holds.
            this.specifiedWidth = Math.min(limit, this.specifiedWidth);
        }
        this.markDirty();
    }

    /**
     * Follows the same rules as setWidth: a trailing '%' means a percent clamped to 0 through 100,
     * negatives become -1, and text that is not a number gives -1.
     */
    public final void setHeight(String string) {
        string = string.trim();
        int percentIndex = string.lastIndexOf('%');
        if (percentIndex != -1 && percentIndex == string.length() - 1) {
            this.specifiedHeight = MobileUtils.parseIntOrDefault(string.substring(0, string.length() - 1), -1);
            this.heightIsPercent = true;
            if (this.specifiedHeight < 0) {
                this.specifiedHeight = -1;
            } else if (this.specifiedHeight > 100) {
                this.specifiedHeight = 100;
            }
        } else {
            this.specifiedHeight = MobileUtils.parseIntOrDefault(string, -1);
            this.heightIsPercent = false;
        }
        this.markDirty();
    }

    /**
     * Like constrainWidth, this can only shrink a set height, and heightIsPercent is left
     * unchanged.
     */
    public final void constrainHeight(int limit) {
        if (this.specifiedHeight == -1) {
            this.specifiedHeight = limit;
        } else {
            this.specifiedHeight = Math.min(limit, this.specifiedHeight);
        }
        this.markDirty();
    }

    public final void mergeStyle(Layout layout) {
        this.style.merge(layout);
    }

    /**
     * Returns 0 for visible, 1 for invisible and 2 for hidden. On bytes, -1 ORed with anything is
     * -1, so the style's state is used unless both overrides are set. Example: visibilityOverride
     * 1 with stateOverride unset gives -1 and the style state. With both set, visibility 0 gives
     * 2, or else stateOverride 1 gives 1.
     */
    public final int getVisibilityState() {
        if (this.layoutKind == 2) {
            return 2;
        }
        if ((this.visibilityOverride | this.stateOverride) == -1) {
            return this.style.displayState;
        }
        if (this.visibilityOverride == 0) {
            return 2;
        }
        return this.stateOverride == 1 ? 1 : 0;
    }

    /**
     * Flags this style and each ancestor's, which sends measure up the chain.
     */
    public final void markDirty() {
        this.style.dirty = true;
        if (this.parent != null) {
            this.parent.markDirty();
        }
    }

    /**
     * Flags this style and, for containers, every descendant's, walking the children from last to
     * first.
     */
    public final void markSubtreeDirty() {
        this.style.dirty = true;
        if (this instanceof Container) {
            Container container = (Container)this;
            ElementList elementList = container.children;
            if (elementList != null) {
                int i = elementList.size;
                while (--i >= 0) {
                    elementList.get(i).markSubtreeDirty();
                }
            }
        }
    }

    public final boolean isVisible() {
        return this.getVisibilityState() == 0;
    }

    /**
     * Reads the style's state directly, so hidden widgets and the override bytes do not affect it.
     */
    public final boolean isInvisible() {
        return this.style.displayState == 1;
    }

    /**
     * true maps to state 0 and false to 2 (hidden). Containers also post event 10.
     */
    public final void setVisible(boolean visible) {
        this.style.displayState = (byte)(visible ? 0 : 2);
        if (this instanceof Container) {
            CookieJar.postEvent((byte)10);
        }
        this.markDirty();
        Widget.notifyChanged();
    }

    /**
     * true maps to state 1 and false to 0. Unlike setVisible, this posts no event.
     */
    public final void setInvisible(boolean invisible) {
        this.style.displayState = (byte)(invisible ? 1 : 0);
        this.markDirty();
    }

    /**
     * A widget with zero or negative width or height asks for no repaint.
     */
    public final void repaint() {
        if (this.width > 0 && this.height > 0) {
            CookieJar.getCanvas().repaintRect(this.screenX, this.screenY, this.width, this.height);
        }
    }

    public static void repaintRegion(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            CookieJar.getCanvas().repaintRect(x, y, w, h);
        }
    }

    /**
     * string must be non-null. The interned result is the key that applyStyles looks up for type
     * rules.
     */
    public final void setType(String string) {
        this.type = string.intern();
    }
}
