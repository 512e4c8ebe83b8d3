package unnamed;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget
extends Constants {
    public static boolean debugging;
    public static boolean paintEnabled = true;
    public Layout style;
    public static Vector pendingStyles = new Vector();
    public static StringBuffer keyBuffer = new StringBuffer();
    public boolean measured;
    public int left;
    public int top;
    public int width;
    public int height;
    public int screenX;
    public int screenY;
    public int contentX;
    public int contentY;
    public int innerWidth;
    public int innerHeight;
    public int savedClipX;
    public int savedClipY;
    public int savedClipWidth;
    public int savedClipHeight;
    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public int insetBottom;
    public int paintX;
    public int paintY;
    public int paintWidth;
    public int paintHeight;
    public int decorLeft;
    public int decorRight;
    public int decorTop;
    public int decorBottom;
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
    public int specifiedWidth = -1;
    public int specifiedHeight = -1;
    public boolean widthIsPercent;
    public boolean heightIsPercent;
    public int resolvedX = 0;
    public int resolvedY = 0;
    public boolean sizeSet;
    public ImageItem imageHolder = null;
    private int orientation;
    private int layoutKind = -1;
    private int separatorLength;
    private byte visibilityOverride = (byte)-1;
    private byte stateOverride = (byte)-1;
    public boolean showDecorations;

    public Widget() {
        this.style = new Layout();
        this.style.owner = this;
    }

    /**
     * After release the style is null, so any method that reads style throws NullPointerException.
     * applyStyles is the exception, because it builds a new style.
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

    public void applyStyles(Hashtable hashtable) {
        if (this.style == null) {
            this.style = new Layout();
            this.style.owner = this;
        } else {
            this.style.reset();
        }
        // pendingStyles and keyBuffer are static and shared by every widget, so one call must
        // finish before another begins.
        pendingStyles.removeAllElements();
        // Rules are gathered from the universal key, then the type, "#" plus the id, and "." plus
        // each token of targetId. sortRules then fixes the order in which they are merged.
        this.collectStyles(pendingStyles, hashtable, "*");
        this.collectStyles(pendingStyles, hashtable, this.type);
        if (this.widgetId != null) {
            keyBuffer.setLength(0);
            keyBuffer.append("#");
            this.collectStyles(pendingStyles, hashtable, keyBuffer.append(this.widgetId).toString());
        }
        if (this.targetId != null) {
            WordTokenizer wordTokenizer = WordTokenizer.getInstance(this.targetId, ", ");
            while (wordTokenizer.hasMoreElements()) {
                keyBuffer.setLength(0);
                keyBuffer.append(".");
                this.collectStyles(pendingStyles, hashtable, keyBuffer.append(wordTokenizer.nextToken()).toString());
            }
        }
        Layout.sortRules(pendingStyles);
        int n = pendingStyles.size();
        for (int n2 = 0; n2 < n; ++n2) {
            Layout layout = (Layout)pendingStyles.elementAt(n2);
            this.style.merge(layout);
        }
        // Inheritance from the parent runs only after all matching rules have been merged.
        if (this.parent != null) {
            this.style.inherit(this.parent.style);
        }
    }

    /**
     * Rules stored under one key are chained through next; only those that match this widget are
     * collected.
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
     * A numeric orientation is used as given. Otherwise "VERTICAL" in any case gives 0, and
     * anything else, or empty or null, gives horizontal 1.
     */
    public final void setSeparator(String string, String string2) {
        this.layoutKind = 0;
        this.setType("separator");
        int n = 1;
        if (string != null && string.length() != 0) {
            try {
                this.orientation = Integer.parseInt(string);
            }
            catch (NumberFormatException numberFormatException) {
                n = 0;
                if ("VERTICAL".equals(string.toUpperCase())) {
                    this.orientation = 0;
                } else {
                    this.orientation = 1;
                }
            }
            catch (Throwable throwable) {
                if (n == 0) {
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
        // Integer.parseInt throws NumberFormatException for null too, so a missing or unparsable
        // length becomes one line.
        try {
            this.separatorLength = Integer.parseInt(string2);
        }
        catch (NumberFormatException numberFormatException) {
            this.separatorLength = 1;
        }
    }

    public final void setSpacer() {
        this.layoutKind = 1;
        this.setType("spacer");
    }

    public final void setHidden() {
        this.layoutKind = 2;
        this.setType("hidden");
    }

    public void invalidate() {
        if (Widget.debugging) {
            CookieJar.postEvent((byte)2);
        }
        this.repaint();
    }

    public static void notifyChanged() {
        CookieJar.postEvent((byte)1);
    }

    public final void resolveSize(int n, int n2) {
        if (this.style.widthValue != -1) {
            // Integer.MIN_VALUE in the style means take all of the available size. A percent is
            // taken of it: 50% of 240 gives 120.
            this.width = this.style.widthValue == Integer.MIN_VALUE ? n : (this.style.widthIsPercent ? this.style.widthValue * n / 100 : this.style.widthValue);
        }
        if (this.style.heightValue != -1) {
            this.height = this.style.heightValue == Integer.MIN_VALUE ? n2 : (this.style.heightIsPercent ? this.style.heightValue * n2 / 100 : this.style.heightValue);
            this.sizeSet = true;
        }
        // Explicit attribute sizes are applied after the style, so they override it. Only a height
        // marks sizeSet.
        if (this.specifiedWidth != -1) {
            this.width = this.widthIsPercent ? this.specifiedWidth * n / 100 : this.specifiedWidth;
        }
        if (this.specifiedHeight != -1) {
            this.height = this.heightIsPercent ? this.specifiedHeight * n2 / 100 : this.specifiedHeight;
            this.sizeSet = true;
        }
        this.computeInnerBounds();
    }

    public final void computeInnerBounds() {
        this.innerWidth = this.width - (this.insetLeft + this.insetRight);
        // Padding indices follow the getSpacing sides: 0 top, 1 right, 2 bottom, 3 left. Example:
        // innerWidth 100 with padding 4 on each side gives paintWidth 108.
        this.paintWidth = this.innerWidth + (this.style.paddings == null ? 0 : this.style.paddings[3] + this.style.paddings[1]);
        this.innerHeight = this.height - (this.insetTop + this.insetBottom);
        this.paintHeight = this.innerHeight + (this.style.paddings == null ? 0 : this.style.paddings[0] + this.style.paddings[2]);
    }

    /**
     * The insets are added back first, so min and max limits apply to the outer size, not the
     * content size.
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

    public final boolean resolvePosition(int n, int n2) {
        // Positions 0 and 1 stay in normal flow and get no resolved offset. Position 3 is placed
        // against the screen; any other position is placed against the anchor widget, or the
        // screen when there is none.
        if (this.style.position != 0 && this.style.position != 1) {
            int[] nArray = this.style.margins == null ? Layout.emptyMargin : this.style.margins;
            boolean bl = false;
            boolean bl2 = false;
            int n3 = 0;
            int n4 = 0;
            int n5 = 0;
            int n6 = 0;
            // A top or left value wins over bottom or right. bl records that a bottom value was
            // taken, bl2 that a right value was.
            if (this.style.top != Integer.MIN_VALUE) {
                n4 = this.style.top;
            } else if (this.style.bottom != Integer.MIN_VALUE) {
                n4 = this.style.bottom;
                bl = true;
            }
            if (this.style.left != Integer.MIN_VALUE) {
                n3 = this.style.left;
            } else if (this.style.right != Integer.MIN_VALUE) {
                n3 = this.style.right;
                bl2 = true;
            }
            if (this.style.position == 3) {
                // With bl set, the vertical value is measured up from the bottom of the screen (or
                // of the anchor below); with bl2 set, the horizontal one from its right edge.
                if (bl) {
                    n4 = CookieJar.screenHeight() - n4;
                }
                if (bl2) {
                    n3 = CookieJar.screenWidth() - n3;
                }
            } else {
                // The anchor's screen position already holds the scroll of the boxes around it.
                n5 = this.anchor == null ? WidgetManager.pendingActions : 0;
                n6 = this.anchor == null ? WidgetManager.pendingDepth : 0;
                if (this.anchor != null) {
                    if (bl) {
                        n4 = this.anchor.height - n4;
                    }
                    if (bl2) {
                        n3 = this.anchor.width - n3;
                    }
                    n3 += this.anchor.screenX;
                    n4 += this.anchor.screenY;
                } else {
                    if (bl) {
                        n4 = CookieJar.screenHeight() - n4;
                    }
                    if (bl2) {
                        n3 = CookieJar.screenWidth() - n3;
                    }
                }
            }
            // The caller's origin n, n2 is subtracted, and the shake and pending offsets are
            // added, so the result is in screen coordinates.
            this.resolvedX = -n + n3 + GameView.shakeX + n5 + nArray[3];
            this.screenX = this.resolvedX;
            this.resolvedY = -n2 + n4 + GameView.shakeY + n6 + nArray[0];
            this.screenY = this.resolvedY;
            GameView.addOffset(this.resolvedX, this.resolvedY);
            return true;
        }
        this.resolvedX = 0;
        this.resolvedY = 0;
        return false;
    }

    public void paint(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        boolean bl = this.paintWidth > 0 && this.paintHeight > 0;
        if (!paintEnabled || !debugging) {
            return;
        }
        this.screenX = GameView.pendingDx + this.left;
        this.screenY = GameView.pendingDy + this.top;
        if (this.style.backgroundImage != null || this.style.backgroundColors != null) {
            this.clipTo(graphics, this.paintX, this.paintY, this.paintWidth, this.paintHeight);
            GameView.addOffset(this.paintX, this.paintY);
            if (this.style.backgroundImage != null) {
                int n9;
                int n10;
                Image image;
                int n11;
                int n12;
                int n13;
                if (this.imageHolder == null) {
                    this.imageHolder = new ImageItem(this.style.backgroundImage, 0, false);
                }
                if (this.imageHolder.image == null) {
                    this.imageHolder.loadImage(true);
                }
                if ((image = this.imageHolder.image) != null) {
                    n13 = 0;
                    // Container backgrounds scroll with their content unless the style fixes the
                    // background in place.
                    if (this instanceof Container && !this.style.backgroundFixed) {
                        n13 = ((Container)this).scrollOffsetY;
                    }
                    // Alpha is applied once: the translucent copy replaces the cached image, and
                    // alphaApplied stops it being faded again on every paint.
                    if (this.style.opacity != 255 && !this.style.alphaApplied) {
                        n12 = image.getWidth();
                        n11 = image.getHeight();
                        int[] nArray = new int[n12 * n11];
                        image.getRGB(nArray, 0, n12, 0, 0, n12, n11);
                        MobileUtils.setAlphaLevel(nArray, this.style.opacity);
                        image = Image.createRGBImage(nArray, n12, n11, true);
                        this.imageHolder.image = image;
                        this.style.alphaApplied = true;
                    }
                    if (this.style.backgroundRepeat == 1) {
                        n12 = image.getWidth();
                        // The tile count is rounded up so the last partial tile still covers the
                        // edge. Example: paintWidth 100 with a 30-pixel image gives 3 + 1 = 4
                        // tiles.
                        n11 = this.paintWidth / n12 + (this.paintWidth % n12 != 0 ? 1 : 0);
                        while (--n11 >= 0) {
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the
                            // image's top-left corner.
                            graphics.drawImage(image, n12 * n11 + GameView.pendingDx, n13 + GameView.pendingDy, 20);
                        }
                    } else if (this.style.backgroundRepeat == 2) {
                        n12 = image.getHeight();
                        // Vertical tiling starts at the scroll offset modulo the image height, so
                        // the pattern moves with the scrolled content.
                        n11 = n13 % n12;
                        n10 = (this.paintHeight - n11) / n12 + (this.paintHeight % n12 != 0 ? 1 : 0);
                        while (--n10 >= 0) {
                            graphics.drawImage(image, GameView.pendingDx, n12 * n10 + n11 + GameView.pendingDy, 20);
                        }
                    } else if (this.style.backgroundRepeat == 0) {
                        n9 = image.getWidth();
                        n12 = image.getHeight();
                        n11 = n13 % n12;
                        n10 = (this.paintHeight - n11) / n12 + (this.paintHeight % n12 != 0 ? 1 : 0);
                        while (--n10 >= 0) {
                            int n14 = this.paintWidth / n9 + (this.paintWidth % n9 != 0 ? 1 : 0);
                            while (--n14 >= 0) {
                                graphics.drawImage(image, n9 * n14 + GameView.pendingDx, n12 * n10 + n11 + GameView.pendingDy, 20);
                            }
                        }
                    } else {
                        n12 = (n11 = 0);
                        if (this.style.backgroundX != Integer.MIN_VALUE) {
                            n11 = this.style.backgroundX;
                        }
                        if (this.style.backgroundY != Integer.MIN_VALUE) {
                            n12 = this.style.backgroundY;
                        }
                        graphics.drawImage(image, n11 + GameView.pendingDx, n12 + n13 + GameView.pendingDy, 20);
                    }
                }
            } else if (this.style.backgroundColors != null) {
                // This branch is reached only after a translucent fill has been cached. The cache
                // is cleared in measure when the style is marked dirty.
                if (this.imageHolder != null && this.style.opacity != 255) {
                    graphics.drawImage(this.imageHolder.image, GameView.pendingDx, GameView.pendingDy, 20);
                } else {
                    Graphics graphics2 = graphics;
                    Image image = null;
                    int n15 = GameView.pendingDx;
                    int n17 = GameView.pendingDy;
                    // a translucent fill is drawn off-screen first and blended in afterwards
                    if (this.style.opacity != 255 && bl) {
                        image = Image.createImage(this.paintWidth, this.paintHeight);
                        graphics2 = image.getGraphics();
                        n15 = 0;
                        n17 = 0;
                    }
                    if (this.style.backgroundColors.length == 1) {
                        graphics2.setColor(this.style.backgroundColors[0]);
                        if (this.style.borderRadius <= 0) {
                            graphics2.fillRect(n15, n17, this.paintWidth, this.paintHeight);
                        } else {
                            // The rounded fill is one pixel larger on every side so it reaches
                            // under the rounded border outline.
                            graphics2.fillRoundRect(n15 - 1, n17 - 1, this.paintWidth + 2, this.paintHeight + 2, this.style.borderRadius, this.style.borderRadius);
                        }
                    } else if (bl) {
                        Widget.fillGradient(graphics2, n15, n17, this.paintWidth, this.paintHeight, this.style.backgroundColors);
                    }
                    // The off-screen fill is read back, given the style's alpha, and cached in
                    // imageHolder. Later paints draw the cached copy through the branch above
                    // instead of filling again.
                    if (this.style.opacity != 255 && bl) {
                        int[] nArray = new int[this.paintWidth * this.paintHeight];
                        image.getRGB(nArray, 0, this.paintWidth, 0, 0, this.paintWidth, this.paintHeight);
                        MobileUtils.setAlphaLevel(nArray, this.style.opacity);
                        Image image2 = Image.createRGBImage(nArray, this.paintWidth, this.paintHeight, true);
                        this.imageHolder = new ImageItem(null, 0, false);
                        this.imageHolder.image = image2;
                        graphics.drawImage(image2, GameView.pendingDx, GameView.pendingDy, 20);
                        this.style.alphaApplied = true;
                    }
                }
            }
            GameView.addOffset(-this.paintX, -this.paintY);
            this.restoreClip(graphics);
        }
        this.paintBorder(graphics);
        if (this.showDecorations) {
            this.paintDecorations(graphics);
        }
        // A separator draws separatorLength parallel one-pixel lines. Horizontal ones span width
        // n7 and vertical ones span height n8.
        if (this.layoutKind == 0) {
            graphics.setColor(this.style.textColor);
            if (this.style.strokeStyle != 0) {
                // Value 1 is Graphics.DOTTED; the SOLID default is restored after the lines.
                graphics.setStrokeStyle(1);
            }
            int n16 = 0;
            while (n16 < this.separatorLength) {
                if (this.orientation == 1) {
                    graphics.drawLine(GameView.pendingDx, n16 + this.top + GameView.pendingDy, n7 + GameView.pendingDx, n16 + this.top + GameView.pendingDy);
                } else {
                    graphics.drawLine(this.left + n16 + GameView.pendingDx, GameView.pendingDy, this.left + n16 + GameView.pendingDx, n8 + GameView.pendingDy);
                }
                ++n16;
            }
            if (this.style.strokeStyle != 0) {
                graphics.setStrokeStyle(0);
            }
        }
    }

    public static Image applyAlpha(Image image, int n) {
        int n2 = image.getWidth();
        int n3 = image.getHeight();
        int[] nArray = new int[n2 * n3];
        image.getRGB(nArray, 0, n2, 0, 0, n2, n3);
        MobileUtils.setAlphaLevel(nArray, n);
        Image image2 = Image.createRGBImage(nArray, n2, n3, true);
        return image2;
    }

    private static void fillGradient(Graphics graphics, int n, int n2, int n3, int n4, int[] nArray) {
        // color index per row in 22.10 fixed point
        int n5 = (nArray.length << 10) / n4;
        int n6 = 0;
        int n7 = 0;
        while (n7 < n4) {
            int n8 = n6 >> 10;
            // Each row's colour index is the accumulator's integer part. The index stays below
            // nArray.length because the last row's accumulator is (n4 - 1) * n5, which is less
            // than nArray.length << 10.
            if (0 < (n6 >> 10) - 512) {
                ++n8;
            }
            graphics.setColor(nArray[n8]);
            graphics.drawLine(n, n2 + n7, n + n3, n2 + n7);
            n6 += n5;
            ++n7;
        }
    }

    /**
     * clipTo narrows the current clip, while setClipTo replaces it. Each widget saves one clip, so
     * a second save before restoreClip overwrites the first.
     */
    public final void clipTo(Graphics graphics, int n, int n2, int n3, int n4) {
        this.saveClip(graphics);
        graphics.clipRect(n + GameView.pendingDx, n2 + GameView.pendingDy, n3, n4);
    }

    public final void setClipTo(Graphics graphics, int n, int n2, int n3, int n4) {
        this.saveClip(graphics);
        graphics.setClip(n + GameView.pendingDx, n2 + GameView.pendingDy, n3, n4);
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
     * The request travels up to the nearest layout root. If no ancestor is a root, nothing is
     * flagged.
     */
    public final void requestRelayout() {
        if (this.style.layoutRoot) {
            this.relayoutPending = true;
        } else if (this.parent != null) {
            this.parent.requestRelayout();
        }
    }

    private void paintBorder(Graphics graphics) {
        if (this.style.borderColors == null) {
            return;
        }
        if (this.style.strokeStyle != 0) {
            graphics.setStrokeStyle(this.style.strokeStyle);
        }
        // A rounded border uses only the first colour. Width and height are reduced by one because
        // the outline covers w + 1 by h + 1 pixels.
        if (this.style.borderRadius != 0) {
            graphics.setColor(this.style.borderColors[0]);
            graphics.drawRoundRect(this.left + GameView.pendingDx, this.top + GameView.pendingDy, this.width - 1, this.height - 1, this.style.borderRadius, this.style.borderRadius);
        } else if (this.style.borderWidths != null && this.style.borderRadius == 0) {
            int n5;
            int n6;
            int n7;
            int n10;
            int[] nArray = this.style.borderColors;
            graphics.setColor(nArray[1]);
            n10 = 0;
            while (n10 < this.style.borderWidths[1]) {
                n5 = this.left + this.width - this.style.borderWidths[1] - this.decorRight + n10;
                // The left and right sides skip the rows covered by the top and bottom borders, so
                // corner pixels are drawn only once.
                n6 = this.top + this.decorTop + this.style.borderWidths[0];
                n7 = n6 + this.height - (this.decorTop + this.decorBottom) - 1 - this.style.borderWidths[2] - this.style.borderWidths[0];
                graphics.drawLine(n5 + GameView.pendingDx, n6 + GameView.pendingDy, n5 + GameView.pendingDx, n7 + GameView.pendingDy);
                ++n10;
            }
            graphics.setColor(nArray[3]);
            n10 = 0;
            while (n10 < this.style.borderWidths[3]) {
                n5 = this.left + this.decorLeft + n10;
                n6 = this.top + this.decorTop + this.style.borderWidths[0];
                n7 = n6 + this.height - (this.decorTop + this.decorBottom) - 1 - this.style.borderWidths[2] - this.style.borderWidths[0];
                graphics.drawLine(n5 + GameView.pendingDx, n6 + GameView.pendingDy, n5 + GameView.pendingDx, n7 + GameView.pendingDy);
                ++n10;
            }
            graphics.setColor(nArray[0]);
            n10 = 0;
            while (n10 < this.style.borderWidths[0]) {
                n5 = this.left + this.decorLeft;
                n6 = this.top + this.decorTop + n10;
                n7 = n5 + this.width - (this.decorLeft + this.decorRight) - 1;
                graphics.drawLine(n5 + GameView.pendingDx, n6 + GameView.pendingDy, n7 + GameView.pendingDx, n6 + GameView.pendingDy);
                ++n10;
            }
            graphics.setColor(nArray[2]);
            n10 = 0;
            while (n10 < this.style.borderWidths[2]) {
                n5 = this.left + this.decorLeft;
                n6 = this.top + this.height - this.decorBottom - this.style.borderWidths[2] + n10;
                n7 = n5 + this.width - (this.decorLeft + this.decorRight) - 1;
                graphics.drawLine(n5 + GameView.pendingDx, n6 + GameView.pendingDy, n7 + GameView.pendingDx, n6 + GameView.pendingDy);
                ++n10;
            }
        }
        // The stroke style is returned to Graphics.SOLID so later drawing is unaffected.
        if (this.style.strokeStyle != 0) {
            graphics.setStrokeStyle(0);
        }
    }

    private void paintDecorations(Graphics graphics) {
        int n3;
        int n4;
        int n5 = this.width - 1;
        int n6 = this.height - 1;
        // each decoration line is a triple: start offset, end offset, color
        if (this.style.topDecoration != null) {
            n3 = 0;
            n4 = 0;
            while (n4 < this.style.topDecoration.length) {
                graphics.setColor(this.style.topDecoration[n4 + 2]);
                graphics.drawLine(this.left + this.decorLeft + this.style.topDecoration[n4 + 0] + GameView.pendingDx, - ++n3 + this.top + this.decorTop + GameView.pendingDy, this.left + n5 - this.decorRight + this.style.topDecoration[n4 + 1] + GameView.pendingDx, - n3 + this.top + this.decorTop + GameView.pendingDy);
                n4 += 3;
            }
        }
        if (this.style.rightDecoration != null) {
            n3 = 0;
            n4 = 0;
            while (n4 < this.style.rightDecoration.length) {
                graphics.setColor(this.style.rightDecoration[n4 + 2]);
                graphics.drawLine(this.left + n5 + ++n3 - this.decorRight + GameView.pendingDx, this.top + this.decorTop + this.style.rightDecoration[n4 + 0] + GameView.pendingDy, this.left + n5 + n3 - this.decorRight + GameView.pendingDx, this.top + n6 - this.decorBottom + this.style.rightDecoration[n4 + 1] + GameView.pendingDy);
                n4 += 3;
            }
        }
        if (this.style.bottomDecoration != null) {
            n3 = 0;
            n4 = 0;
            while (n4 < this.style.bottomDecoration.length) {
                graphics.setColor(this.style.bottomDecoration[n4 + 2]);
                graphics.drawLine(this.left + this.decorLeft + this.style.bottomDecoration[n4 + 0] + GameView.pendingDx, this.top + n6 + ++n3 - this.decorBottom + GameView.pendingDy, this.left + n5 - this.decorRight + this.style.bottomDecoration[n4 + 1] + GameView.pendingDx, this.top + n6 + n3 - this.decorBottom + GameView.pendingDy);
                n4 += 3;
            }
        }
        if (this.style.leftDecoration != null) {
            n3 = 0;
            n4 = 0;
            while (n4 < this.style.leftDecoration.length) {
                graphics.setColor(this.style.leftDecoration[n4 + 2]);
                graphics.drawLine(this.left - ++n3 + this.decorLeft + GameView.pendingDx, this.top + this.decorTop + this.style.leftDecoration[n4 + 0] + GameView.pendingDy, this.left - n3 + this.decorLeft + GameView.pendingDx, this.top + this.height - this.decorBottom + this.style.leftDecoration[n4 + 1] - 1 + GameView.pendingDy);
                n4 += 3;
            }
        }
    }

    /**
     * Side index n is 0 top, 1 right, 2 bottom, 3 left. A rounded border always counts as one
     * pixel, whatever borderWidths holds.
     */
    public final int getSpacing(int n) {
        int n2 = 0;
        if (this.style.borderRadius == 0) {
            if (this.style.borderWidths != null) {
                n2 += this.style.borderWidths[n];
            }
        } else {
            ++n2;
        }
        if (this.style.paddings != null) {
            n2 += this.style.paddings[n];
        }
        return n2;
    }

    public void layout(int n, int n2, int n3, boolean bl) {
        int n4;
        this.left = 0;
        this.top = 0;
        int[] nArray = this.style.margins == null ? Layout.emptyMargin : this.style.margins;
        // Widget alignment takes precedence; the caller's default anchor n3 is used only when
        // neither alignment bit is set.
        if ((n4 = this.style.horizontalAlign | this.style.verticalAlign) == 0) {
            n4 = n3;
        }
        // anchor bits: 1 horizontal center, 2 vertical center, 4 left, 8 right, 16 top, 32 bottom
        switch (n4) {
            case 8: 
            case 24: {
                this.left = n - this.width - nArray[1];
                break;
            }
            case 4: 
            case 16: 
            case 20: {
                this.left = nArray[3];
                break;
            }
            case 32: 
            case 36: {
                this.top = n2 - this.height - nArray[2];
                break;
            }
            case 40: {
                this.left = n - this.width - nArray[1];
                this.top = n2 - this.height - nArray[2];
                break;
            }
            default: {
                // Centring cases apply only when bl is true; otherwise the widget stays at 0, 0
                // plus any relative offset.
                if (!bl) break;
                switch (n4) {
                    case 2: 
                    case 6: {
                        // The shift binds looser than the minus, so the whole remaining space is
                        // halved. Example: n2 = 200, height 50, margins 0 gives top = 75.
                        this.top = n2 - this.height - nArray[0] - nArray[2] >> 1;
                        break;
                    }
                    case 1: 
                    case 17: {
                        this.left = n - this.width - nArray[3] - nArray[1] >> 1;
                        break;
                    }
                    case 33: {
                        this.left = n - this.width - nArray[3] - nArray[1] >> 1;
                        this.top = n2 - this.height - nArray[2];
                        break;
                    }
                    case 10: {
                        this.left = n - this.width - nArray[1];
                        this.top = n2 - this.height - nArray[0] - nArray[2] >> 1;
                        break;
                    }
                }
                break;
            }
            case 3: {
                this.left = n - this.width - nArray[3] - nArray[1] >> 1;
                this.top = n2 - this.height - nArray[0] - nArray[2] >> 1;
                break;
            }
        }
        // Relative positioning adds the style offsets on top of the aligned position. left wins
        // over right, and top wins over bottom.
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
        this.repaint();
    }

    public final void measureDecorations() {
        this.showDecorations = this.style.topDecoration != null || this.style.rightDecoration != null || this.style.bottomDecoration != null || this.style.leftDecoration != null;
        if (this.style.topDecoration != null) {
            // Each decoration line takes three ints, so a top decoration of 6 ints is 2 lines deep
            // and gives decorTop 2.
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
     * Offsets of side lines reach up and down, so they grow the top and bottom depths instead.
     */
    private void measureVertical(int[] nArray) {
        int n = 0;
        while (n < nArray.length) {
            this.decorTop = Math.max(this.decorTop, Math.abs(nArray[n]));
            this.decorBottom = Math.max(this.decorBottom, Math.abs(nArray[n + 1]));
            n += 3;
        }
    }

    /**
     * The start and end offsets of top and bottom lines reach sideways, so they widen the left and
     * right depths to their absolute values.
     */
    private void measureHorizontal(int[] nArray) {
        int n = 0;
        while (n < nArray.length) {
            this.decorLeft = Math.max(this.decorLeft, Math.abs(nArray[n]));
            this.decorRight = Math.max(this.decorRight, Math.abs(nArray[n + 1]));
            n += 3;
        }
    }

    public void measure(int n, int n2) {
        // A dirty style drops the cached background so it is rebuilt, with the new opacity, on the
        // next paint.
        if (this.style.dirty) {
            this.imageHolder = null;
            this.style.dirty = false;
            if (this.style.backgroundImage != null) {
                ImageItem.preload(MobileUtils.resolveUrl(AppState.getBaseUrl(), this.style.backgroundImage, false), 0);
            }
        }
        this.width = 0;
        this.height = 0;
        // Decorations must be measured before the insets, because every inset includes the
        // decoration depth on its side.
        this.measureDecorations();
        this.insetTop = this.getSpacing(0) + this.decorTop;
        this.insetRight = this.getSpacing(1) + this.decorRight;
        this.insetBottom = this.getSpacing(2) + this.decorBottom;
        this.insetLeft = this.getSpacing(3) + this.decorLeft;
        this.contentX = this.left + this.insetLeft;
        this.contentY = this.top + this.insetTop;
        // layoutKind 0 is a separator, 1 a spacer and 2 hidden; -1, the initial value, keeps the
        // zero size set above.
        switch (this.layoutKind) {
            case 0: {
                if (this.orientation == 0) {
                    this.width = this.separatorLength;
                    break;
                }
                this.height = this.separatorLength;
                break;
            }
            case 1: {
                this.resolveSize(n, n2);
                break;
            }
            case 2: {
                this.width = 0;
                this.height = 0;
            }
        }
        this.measured = true;
    }

    public void commitPosition() {
        this.style.top = this.screenY;
        this.style.left = this.screenX;
        if (this.style.position == 0) {
            this.style.position = 2;
        }
    }

    public void setValue(Object object) {
        this.value = object.toString();
    }

    public Object getValue() {
        return this.value;
    }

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
     * The replacement takes this widget's slot in the parent, so the sibling order is kept. This
     * widget is released afterwards, which clears its parent link.
     */
    public final boolean reparent(Widget widget) {
        if (this.parent == null) {
            return false;
        }
        ElementList elementList = this.parent.children;
        int n = elementList.indexOf(this);
        if (n == -1) {
            return false;
        }
        elementList.removeAt(n);
        elementList.insert(widget, n);
        widget.parent = this.parent;
        Widget.notifyChanged();
        this.release();
        return true;
    }

    public boolean getAttribute(ValueStack valueStack, int n) {
        switch (n) {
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
            // An explicit width is reported as given, with a percent as a string such as "50%".
            // Otherwise the measured width is reported.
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
                valueStack.setBoolean(this.isHidden());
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
     * The repaint runs before the change so the widget's old area is redrawn.
     */
    public boolean setAttribute(int n, boolean bl, Object object, int n2) {
        this.repaint();
        switch (n) {
            case -70: {
                this.elementName = MobileUtils.toStringOrDefault(object, "");
                Widget.notifyChanged();
                break;
            }
            case -67: {
                this.widgetId = MobileUtils.toStringOrDefault(object, "");
                break;
            }
            // With bl set, n2 is an absolute pixel size; otherwise the object is parsed as a size
            // string, which may be a percent.
            case -69: {
                if (bl) {
                    this.specifiedHeight = n2;
                    this.heightIsPercent = false;
                } else {
                    this.setHeight((String)object);
                }
                Widget.notifyChanged();
                break;
            }
            case -68: {
                if (bl) {
                    this.specifiedWidth = n2;
                    this.widthIsPercent = false;
                } else {
                    this.setWidth((String)object);
                }
                Widget.notifyChanged();
                break;
            }
            // New class tokens change which rules match, so styles are applied again. A container
            // passes the change on through saveTree.
            case -71: {
                this.targetId = MobileUtils.toStringOrDefault(object, "");
                if (!(this instanceof Container)) {
                    this.applyStyles(CookieJar.styleSheets);
                } else {
                    ((Container)this).saveTree((Container)this, CookieJar.styleSheets, this.focusable, this.resizable);
                }
                Widget.notifyChanged();
                break;
            }
            case -72: {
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
            // A null style replaces the current one with a fresh Layout; any other style is merged
            // into the existing one.
            case -77: {
                Layout layout = (Layout)object;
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
            // A value is stored only for hidden widgets and ToggleItem, matching what getAttribute
            // returns for -83.
            case -83: {
                if (this.layoutKind == 2) {
                    if (bl) {
                        this.value = Integer.toString(n2);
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

    public boolean invokeMethod(ValueStack valueStack, Function function, int n, ValueStack valueStack2) {
        switch (n) {
            // The old area is repainted, the new position set, then the new area repainted.
            // Position 0 becomes 3, the screen-relative placement in resolvePosition.
            case -76: {
                this.repaint();
                this.style.left = valueStack2.getInt(0);
                this.style.top = valueStack2.getInt(1);
                if (this.style.position == 0) {
                    this.style.position = 3;
                }
                Widget.repaintRegion(this.style.left + this.left, this.style.top + this.top, this.width, this.height);
                break;
            }
            case -75: {
                Widget widget = (Widget)valueStack2.getObject(0);
                this.reparent(widget);
                break;
            }
            default: {
                // Separators, spacers and stylesheets have no other methods, so an unknown method
                // is an error for them. Other types return false so the caller can try elsewhere.
                if (!"separator".equals(this.type) && !"spacer".equals(this.type) && !"stylesheet".equals(this.type)) {
                    return false;
                }
                throw new NoSuchElementException("no such method");
            }
        }
        return true;
    }

    /**
     * A value that does not parse, null included, leaves the offset as it was; MIN_VALUE means
     * none was set.
     */
    public final void setBottomOffset(String string) {
        try {
            this.bottomOffset = Integer.parseInt(string);
        }
        catch (NumberFormatException numberFormatException) {
            // not a number: the previous offset is kept
        }
    }

    /**
     * A trailing '%' (char 37) makes the value a percent. Percents are clamped to 100, and
     * negatives become -1, meaning unset. Example: "150%" gives 100. The string must not be null.
     */
    public final void setWidth(String string) {
        string = string.trim();
        int n = string.lastIndexOf(37);
        if (n != -1 && n == string.length() - 1) {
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
        this.markDirty();
    }

    /**
     * This only ever shrinks the width; an unset width takes n as given.
     */
    public final void constrainWidth(int n) {
        if (this.specifiedWidth == -1) {
            this.specifiedWidth = n;
        } else {
            this.specifiedWidth = Math.min(n, this.specifiedWidth);
        }
        this.markDirty();
    }

    public final void setHeight(String string) {
        string = string.trim();
        int n = string.lastIndexOf(37);
        if (n != -1 && n == string.length() - 1) {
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

    public final void constrainHeight(int n) {
        if (this.specifiedHeight == -1) {
            this.specifiedHeight = n;
        } else {
            this.specifiedHeight = Math.min(n, this.specifiedHeight);
        }
        this.markDirty();
    }

    public final void mergeStyle(Layout layout) {
        this.style.merge(layout);
    }

    public final int getVisibilityState() {
        if (this.layoutKind == 2) {
            return 2;
        }
        // Unset overrides are -1, and OR-ing -1 with any byte gives -1. So the style's own
        // displayState applies until both overrides have been set.
        if ((this.visibilityOverride | this.stateOverride) == -1) {
            return this.style.displayState;
        }
        if (this.visibilityOverride == 0) {
            return 2;
        }
        return this.stateOverride == 1 ? 1 : 0;
    }

    /**
     * The dirty flag climbs to the root so every ancestor is measured again.
     */
    public final void markDirty() {
        this.style.dirty = true;
        if (this.parent != null) {
            this.parent.markDirty();
        }
    }

    /**
     * This walks down the whole subtree instead, marking each descendant.
     */
    public final void markSubtreeDirty() {
        this.style.dirty = true;
        if (this instanceof Container) {
            Container container = (Container)this;
            ElementList elementList = container.children;
            if (elementList != null) {
                int n = elementList.size;
                while (--n >= 0) {
                    elementList.get(n).markSubtreeDirty();
                }
            }
        }
    }

    public final boolean isHidden() {
        return this.getVisibilityState() == 0;
    }

    public final boolean isOverridden() {
        return this.style.displayState == 1;
    }

    public final void setVisible(boolean bl) {
        this.style.displayState = (byte)(bl ? 0 : 2);
        if (this instanceof Container) {
            CookieJar.postEvent((byte)10);
        }
        this.markDirty();
        Widget.notifyChanged();
    }

    public final void setOverridden(boolean bl) {
        this.style.displayState = (byte)(bl ? 1 : 0);
        this.markDirty();
    }

    /**
     * Zero-area widgets are skipped, so widgets not yet measured request no repaint.
     */
    public final void repaint() {
        if (this.width > 0 && this.height > 0) {
            CookieJar.getCanvas().repaintRect(this.screenX, this.screenY, this.width, this.height);
        }
    }

    public static void repaintRegion(int n, int n2, int n3, int n4) {
        if (n3 > 0 && n4 > 0) {
            CookieJar.getCanvas().repaintRect(n, n2, n3, n4);
        }
    }

    /**
     * The type is interned, so equal type strings share one instance.
     */
    public final void setType(String string) {
        this.type = string.intern();
    }
}
