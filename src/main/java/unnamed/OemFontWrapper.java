package unnamed;

import com.lge.lcdui.OemFont;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OemFontWrapper {
    private Font font;

    private BitmapFont oemFont;
    public int fontHeight;
    /**
     * Static, so it switches every instance between the bitmap font and the platform font at once.
     */
    public static boolean oemEnabled = false;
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

    public final int stringWidth(String str) {
        if (oemEnabled) {
            return this.oemFont.stringWidth(str);
        }
        return this.font.stringWidth(str);
    }

    public final int substringWidth(String str, int i, int i2) {
        if (oemEnabled) {
            // i2 is a length, as in Font.substringWidth, so the end index is i + i2.
            return this.oemFont.stringWidth(str.substring(i, i + i2));
        }
        return this.font.substringWidth(str, i, i2);
    }

    /**
     * i3 is a Graphics anchor: 1 centres and 8 right-aligns inside width i4, and only when the
     * text is narrower than i4. For example, i4 100 and text 40 centred shifts x by 30.
     */
    public final void drawText(Graphics graphics, String str, int i, int i2, int i3, int i4, int i5, int[][] iArr) {
        int stringWidth;
        int i6 = 0;
        if (oemEnabled) {
            int stringWidth2 = i3 != 1 ? i3 == 8 ? stringWidth(str) : i : stringWidth(str);
            if (i4 > stringWidth2) {
                switch (i3) {
                    case 1:
                        i = ((i4 - stringWidth2) >> 1) + i;
                        break;
                    case 8:
                        i = (i4 - stringWidth2) + i;
                        break;
                }
            }
            // The width returned by the bitmap font becomes the underline length.
            i6 = this.oemFont.drawString(str, i, i2, graphics, graphics.getColor(), i5, iArr);
        } else {
            graphics.setFont(this.font);
            // Measuring is skipped only for a left anchor without underline, the one case that
            // uses no width.
            i6 = this.underlineStyle != 0 || i3 != 4 ? this.font.stringWidth(str) : 0;
            if (i3 != 1 ? i3 == 8 ? i4 > i6 : false : i4 > i6) {
                switch (i3) {
                    case 1:
                        stringWidth = (i4 - i6) >> 1;
                        break;
                    case 8:
                        stringWidth = i4 - i6;
                        break;
                    default:
                        stringWidth = 0;
                        break;
                }
                i += stringWidth;
            }
            // Alignment is already applied to x, so the anchor is TOP|LEFT (20). Text sits one
            // pixel below y.
            graphics.drawString(str, GameView.pendingDx + i, GameView.pendingDy + i2 + 1, 20);
        }
        if (this.underlineStyle != 0) {
            drawUnderline(graphics, GameView.pendingDx + i, GameView.pendingDy + i2, i6, this.underlineStyle);
        }
    }

    /**
     * Style 1 draws on the bottom row, 2 one pixel below the top, and 3 through the middle. Other
     * values draw at y. With fontHeight 12, style 1 lands at y + 11 and style 3 at y + 6.
     */
    private void drawUnderline(Graphics graphics, int i, int i2, int i3, int i4) {
        int i5 = i2;
        switch (i4) {
            case 1:
                i5 = (i2 + this.fontHeight) - 1;
                break;
            case 2:
                i5 = i2 + 1;
                break;
            case 3:
                i5 = (this.fontHeight >> 1) + i2;
                break;
        }
        graphics.drawLine(i, i5, i + i3, i5);
    }

    /**
     * i is the MIDP font size and i2 the style bits. Phones without the LG fonts throw from
     * getOemFont and get the MIDP font instead.
     */
    public static OemFontWrapper createSized(int i, int i2) {
        OemFontWrapper oemFontWrapper = new OemFontWrapper();
        try {
            oemFontWrapper.font = OemFont.getOemFont(OemFont.OEM_FONT_SET_SMALL, 0, i, i2);
        } catch (RuntimeException runtimeException) {
            oemFontWrapper.font = Font.getFont(Font.FACE_SYSTEM, i2, i);
        }
        // fontHeight is cached once here and used for underline placement.
        oemFontWrapper.fontHeight = oemFontWrapper.font.getHeight();
        return oemFontWrapper;
    }

    public static OemFontWrapper createDefault() {
        OemFontWrapper oemFontWrapper = new OemFontWrapper();
        try {
            oemFontWrapper.font = OemFont.getOemFont(OemFont.OEM_FONT_SET_SMALL, 0, 0, 0);
        } catch (RuntimeException runtimeException) {
            oemFontWrapper.font = Font.getDefaultFont();
        }
        oemFontWrapper.fontHeight = oemFontWrapper.font.getHeight();
        return oemFontWrapper;
    }
}
