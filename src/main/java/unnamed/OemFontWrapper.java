/*
 * Gives text code a single font for measuring and drawing, backed either by a BitmapFont or by a
 * MIDP Font. The static oemEnabled switch decides which one every instance uses. The factory
 * methods ask the device's OEM font API first and fall back to a standard MIDP font when it
 * throws. drawText does horizontal alignment itself, adds the shared GameView pending offset, and
 * then draws an optional underline.
 */
package unnamed;

import com.lge.lcdui.OemFont;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OemFontWrapper {
    private Font font;

    private BitmapFont oemFont;
    public int fontHeight;
    /**
     * This is static, so it switches all instances together.
     */
    public static boolean oemEnabled = false;
    /**
     * 0 means no line. 1 draws along the bottom row of the font, 2 one pixel below the top, and 3
     * through the middle.
     */
    public int underlineStyle = 0;

    private OemFontWrapper() {
    }

    public final void clearFonts() {
        this.oemFont = null;
        this.font = null;
    }

    public final int charWidth(char c) {
        if (oemEnabled) {
            return this.oemFont.charWidth(c);
        }
        return this.font.charWidth(c);
    }

    public final int stringWidth(String text) {
        if (oemEnabled) {
            return this.oemFont.stringWidth(text);
        }
        return this.font.stringWidth(text);
    }

    public final int substringWidth(String text, int offset, int length) {
        if (oemEnabled) {
            // length is a length, as in Font.substringWidth, so the end index is offset + length.
            return this.oemFont.stringWidth(text.substring(offset, offset + length));
        }
        return this.font.substringWidth(text, offset, length);
    }

    /**
     * anchor is a Graphics anchor: HCENTER centres and RIGHT right-aligns inside width, and only
     * when the text is narrower than width. For example, width 100 and text 40 centred shifts x by
     * 30.
     */
    public final void drawText(Graphics graphics, String text, int x, int y, int anchor, int width, int cacheIndex, int[][] renderCache) {
        int shift;
        int textWidth = 0;
        if (oemEnabled) {
            // For HCENTER and RIGHT the text is measured so the space left over can be computed.
            int measuredWidth = anchor != Graphics.HCENTER ? anchor == Graphics.RIGHT ? stringWidth(text) : x : stringWidth(text);
            if (width > measuredWidth) {
                switch (anchor) {
                    case Graphics.HCENTER:
                        x = ((width - measuredWidth) >> 1) + x;
                        break;
                    case Graphics.RIGHT:
                        x = (width - measuredWidth) + x;
                        break;
                }
            }
            textWidth = this.oemFont.drawString(text, x, y, graphics, graphics.getColor(), cacheIndex, renderCache);
        } else {
            graphics.setFont(this.font);
            // The measuring is skipped only for LEFT text without an underline. In that case
            // textWidth stays 0, no shift is applied and no line is drawn.
            textWidth = this.underlineStyle != 0 || anchor != Graphics.LEFT ? this.font.stringWidth(text) : 0;
            // Only HCENTER and RIGHT text that is narrower than width is moved. Example: RIGHT
            // with width 100 and text 40 moves x by 60.
            if (anchor != Graphics.HCENTER ? anchor == Graphics.RIGHT ? width > textWidth : false : width > textWidth) {
                switch (anchor) {
                    case Graphics.HCENTER:
                        shift = (width - textWidth) >> 1;
                        break;
                    case Graphics.RIGHT:
                        shift = width - textWidth;
                        break;
                    default:
                        shift = 0;
                        break;
                }
                x += shift;
            }
            // Alignment is already applied to x, so the anchor is TOP|LEFT. Text sits one
            // pixel below y.
            graphics.drawString(text, GameView.pendingDx + x, GameView.pendingDy + y + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (this.underlineStyle != 0) {
            // The underline uses the width that was drawn or measured, starting from the aligned
            // x.
            drawUnderline(graphics, GameView.pendingDx + x, GameView.pendingDy + y, textWidth, this.underlineStyle);
        }
    }

    /**
     * Example with fontHeight 12 and y 10: style 1 draws at 21, style 2 at 11 and style 3 at 16.
     * Any other style draws at y itself.
     */
    private void drawUnderline(Graphics graphics, int x, int y, int length, int style) {
        int lineY = y;
        switch (style) {
            case 1:
                lineY = (y + this.fontHeight) - 1;
                break;
            case 2:
                lineY = y + 1;
                break;
            case 3:
                lineY = (this.fontHeight >> 1) + y;
                break;
        }
        graphics.drawLine(x, lineY, x + length, lineY);
    }

    /**
     * size is the MIDP font size and style the style bits. Phones without the LG fonts throw from
     * getOemFont and get the MIDP font instead.
     */
    public static OemFontWrapper createSized(int size, int style) {
        OemFontWrapper oemFontWrapper = new OemFontWrapper();
        try {
            oemFontWrapper.font = OemFont.getOemFont(OemFont.OEM_FONT_SET_SMALL, 0, size, style);
        } catch (RuntimeException e) {
            oemFontWrapper.font = Font.getFont(Font.FACE_SYSTEM, style, size);
        }
        // fontHeight comes from whichever font was chosen, so drawUnderline places lines by that
        // font.
        oemFontWrapper.fontHeight = oemFontWrapper.font.getHeight();
        return oemFontWrapper;
    }

    /**
     * Same fallback as createSized, but with every parameter 0 for the OEM font and the MIDP
     * default font when that fails.
     */
    public static OemFontWrapper createDefault() {
        OemFontWrapper oemFontWrapper = new OemFontWrapper();
        try {
            oemFontWrapper.font = OemFont.getOemFont(OemFont.OEM_FONT_SET_SMALL, 0, 0, 0);
        } catch (RuntimeException e) {
            oemFontWrapper.font = Font.getDefaultFont();
        }
        oemFontWrapper.fontHeight = oemFontWrapper.font.getHeight();
        return oemFontWrapper;
    }
}
