/*
 * A text widget that works either as a read-only label (word-wrapped, one row cut with an
 * ellipsis, marquee or ticker) or as an editable text box with multi-tap keypad entry, a blinking
 * caret, masking and a suggestion popup. measure runs layout, which loads a font, wraps or
 * measures the text into lines and lineWidths through shared static buffers, and resolves the
 * size; paint then picks a painter by wrapMode, and that painter reads those arrays and the scroll
 * fields. handleInput edits text through insertChar, replaceChar and deleteChar, each of which
 * calls CookieJar.notifyChange and refreshes suggestions. A non-interactive item instead opens a
 * native editor through show, and commandAction commits its result. Numeric attribute and method
 * ids let script code read and drive the item.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * An input field for displaying or editing text.
 */
public final class TextItem
        extends Widget
        implements CommandListener {

    /**
     * Static scratch arrays shared by every TextItem: wrapLines fills them row by row and then
     * copies the first lineCount entries into the instance arrays, so two layouts must not run at
     * the same time.
     */
    private static short[] tempWidths = new short[200];
    private static String[] tempLines = new String[200];
    /**
     * Used only inside growBuffers, and set back to null after each copy.
     */
    private static short[] widthsGrowBuffer = null;
    private static String[] linesGrowBuffer = null;
    /**
     * Static, so it holds the editor from the latest show call on any instance; show sets it to
     * null first, so null afterwards means the LCDUI TextBox fallback was used, and commitEdit
     * relies on that.
     */
    public static KeypadLauncher textEditor;
    public String text;
    public OemFontWrapper layout;
    /**
     * 0 word wrap, 1 no wrap, 2 marquee, 3 ticker, as dispatched in paint; any other value makes
     * paint draw no text.
     */
    public int wrapMode;
    public boolean isTextBox;
    public boolean editing;
    public boolean masked;
    /**
     * Pixel width of the last row scanned by wrapLines; layout uses it as the widget width when
     * the text fits on one row.
     */
    public int lastLineWidth;
    public Object userData;
    /**
     * Rows produced by wrapLines; wrap mode 0 needs this set before paint, because
     * ensureHighlights and paintWrapped read its length.
     */
    private String[] lines;
    /**
     * Horizontal pixel offset for marquee and ticker modes; it moves one pixel left on each
     * painted frame.
     */
    private int scrollOffset;
    /**
     * When false, handleInput opens the native editor instead of editing in place; the textbox
     * constructor sets it to true.
     */
    private boolean interactive;
    /**
     * Refreshed on every paint from lastKeyTime; while true, the masked text and the caret show
     * the character before the caret in the clear.
     */
    private boolean recentlyTyped;
    private String maskedText;
    private TextBox textBox;
    private Displayable returnScreen;
    private Display display;
    /**
     * Rows per page; 0 turns paging off. For a textbox, setItemsPerPage also picks single-row or
     * wrapped editing from it.
     */
    private int itemsPerPage = 0;
    /**
     * 1-based page shown by paintWrapped for labels; layout and setAttribute clamp it to
     * getPageCount.
     */
    private int currentPage = 1;
    /* caret position/blinking state */
    private int caretBlink = 0;
    /**
     * Until this time the last character of a masked text is shown in the clear; insertChar sets
     * it one second ahead and deleteChar sets it to 0.
     */
    private long maskExpiry;
    /**
     * Character index in text; the caret sits before this character.
     */
    private int caretPos;
    /**
     * Digit of the last multi-tap key and the index into its letter list, used to cycle letters on
     * repeated presses.
     */
    private int lastKey;
    private int keyCycle;
    private int caretX;
    private int caretY;
    private int caretLine;
    /**
     * Inclusive window of rows shown by a multi-row textbox; paintCaret and the up/down keys slide
     * it one row at a time.
     */
    private int firstVisibleLine;
    private int lastVisibleLine;
    /**
     * First visible character index and one past the last visible character index of a single-row
     * textbox.
     */
    private int scrollX;
    private int scrollEnd;
    /**
     * 0 default, 1 "abc", 2 "ABC", 3 digits, 4 email, 5 phone, as mapped by setInputMode.
     */
    private int inputMode;
    /**
     * Time of the current key event and of the last multi-tap press; resetKeyRepeat sets
     * lastKeyTime to Integer.MIN_VALUE so that the next press opens no repeat window.
     */
    private long keyTime;
    private long lastKeyTime;
    /**
     * for ticker scrolling
     */
    private int textWidth;
    /**
     * Pixels by which the text is wider than textWidth; paintTicker stops scrolling once that much
     * has been shown.
     */
    private int overflow;
    /**
     * Index where a single-row label is cut before "..." is appended; 0 means the label is not
     * cut.
     */
    private int ellipsisIndex;
    /**
     * Per-row x offsets that paintWrapped adds to contentX, copied from tempWidths by wrapLines.
     */
    private short[] lineWidths;
    /**
     * Passed to drawText with a row index; holds one entry per row in wrap mode 0 and a single
     * entry otherwise.
     */
    private int[][] highlights;
    private String[] suggestions;
    private char[] separators;
    private Vector matches;
    /**
     * Index into matches of the highlighted suggestion; -1 means no suggestion is active and the
     * select key toggles editing instead.
     */
    private int selectedMatch = -1;
    /**
     * matchStart is the index of the separator before the word at the caret, or 0 when that word
     * starts the text; maxLength defaults to 50 characters.
     */
    private int matchStart, maxLength = 50;
    private MenuList suggestionPopup;
    private String currentWord;
    /**
     * Static buffer reused by paintSingleRow to build the cut label string.
     */
    private static StringBuffer scratchBuffer = new StringBuffer();
    
    public TextItem(final String widgetText, final boolean isTextBox, final String type) {
        
        /* never allow null text */
        text = widgetText != null ? widgetText : "";
        
        // setItemsPerPage(1) switches a textbox to single-row mode (wrapMode 1) with a one-row
        // window, so the check below sees wrapMode 1.
        if (isTextBox) {
            this.isTextBox = isTextBox;
            setItemsPerPage(1);
            setType("textbox");
            /* scrolling alignment */
            if (wrapMode == 1) scrollX = 0;
            interactive = true;
        } else {
            /* parse wrapping mode */
            parseWrapMode(type);
            setType("label");
        }
    }
    
    public final void clearHighlights() {
        
        highlights = null;
    }
    
    /**
     * Sized from lines, so it must run after layout in wrap mode 0; paintWrapped clears the
     * entries of rows it does not draw.
     */
    private void ensureHighlights() {
        
        /* init selection highlights */
        if (highlights == null) highlights = new int[wrapMode == 0 ? lines.length : 1][];
    }
    
    /**
     * never throw NumberFormatException
     */
    private void parseWrapMode(final String type) {
        
        // A numeric type is taken as the mode as it is, so "7" gives 7, which paint does not draw;
        // otherwise the name is matched ignoring case, so "Marquee" gives 2 and any unknown name
        // gives 0.
        boolean numeric = false;
        
        try {
            
            wrapMode = Integer.parseInt(type);
            numeric = true;
            
        } catch (final NumberFormatException e) {
            /* invalid value, default */
        } finally {
            
            // Integer.parseInt(null) throws NumberFormatException, so a null type ends up here and
            // maps to word wrap.
            if (null == type)
                wrapMode = 0;
            else
                
                /* parse the mode name */
                if (!numeric) {
                    
                    final String upperType = type.toUpperCase();
                    wrapMode = "NOWRAP".equals(upperType) ? 1 : "MARQUEE".equals(upperType) ? 2 : "TICKER".equals(upperType) ? 3 : 0;
                    
                }
            
        }
        
    }
    
    public final void release() {
        
        // The superclass releases first; the rest drops this item's text, layout, editor and popup
        // references.
        super.release();
        
        /* clear text */
        text = maskedText = null;
        
        lines = null;
        textBox = null;
        returnScreen = null;
        display = null;
        
        if (layout != null) layout.clearFonts();
        layout = null;
        
        if (matches != null) matches.removeAllElements();
        matches = null;
        if (suggestionPopup != null) suggestionPopup.release();
        suggestionPopup = null;
        highlights = null;
    }
    
    public static void releaseCaches() {
        // release static arrays
        tempWidths = null;
        tempLines = null;
        widthsGrowBuffer = null;
        linesGrowBuffer = null;
    }
    
    public final void paint(
            final Graphics g,
            int sx, int sy, int sw, int sh,
            final int clipX, final int clipY, final int clipW, final int clipH) {
        
        
        // Nothing is drawn until the item has been measured and both the paint and debugging flags
        // are set.
        if (paintEnabled && debugging && measured) {
            
            
            /* sync selection popups pos */
            if (suggestionPopup != null) {
                // Keeps the popup anchored to this widget's screen position on every frame.
                suggestionPopup.screenX = super.screenX;
                suggestionPopup.screenY = super.screenY;
            }
            
            // The result decides below whether setClipTo or clipTo sets the clip for the
            // non-wrapping modes.
            final boolean bleeding = resolvePosition(GameView.pendingDx, GameView.pendingDy);
            
            /* fill bk and calculate clip screen */
            super.paint(g, sx, sy, sw, sh,
                    clipX, clipY, clipW, clipH);
            
            /* was a key typed within the last second */
            recentlyTyped = System.currentTimeMillis() <= lastKeyTime + 1000L;
            
            /* clip to the widget's boundaries */
            if (wrapMode != 0) {
                // Word-wrap mode is not clipped here; paintWrapped stops at the bottom of the area
                // instead.
                if (bleeding)
                    setClipTo(g, contentX, contentY, innerWidth, innerHeight);
                else
                    clipTo(g, contentX, contentY, innerWidth, innerHeight);
            }
            
            /* init selection highlights */
            ensureHighlights();
            
            /* handle content layouting */
            switch (wrapMode) {
                
                // Each painter reads state that layout prepared: lines for mode 0, ellipsisIndex
                // for mode 1, textWidth for modes 2 and 3.
                case 0: // word wrap
                    paintWrapped(g, sh);
                    break;
                case 1: // no wrap
                    paintSingleRow(g);
                    break;
                case 2: // marquee
                    paintMarquee(g);
                    break;
                case 3: // ticker
                    paintTicker(g);
                    break;
            }
            
            /* restore clip region */
            if (wrapMode != 0) restoreClip(g);
            
            /* restore offsets */
            GameView.addOffset(-resolvedX, -resolvedY);
            
        }
    }
    
    private void paintSingleRow(final Graphics g) {
        
        // Runs first because paintCaret and paintScrolledText both read maskedText when the item
        // is masked.
        updateMaskedText();
        
        /* draw the caret */
        paintCaret(g);
        
        /* paint text */
        g.setColor(style.textColor);
        
        if (isTextBox) {
            // A textbox draws from scrollX instead of cutting the text with an ellipsis.
            paintScrolledText(g);
            return;
        }
        
        /* create a substring of the text up to ellipsisIndex */
        String textSubstr = null;
        
        // For example, "Hello world" with ellipsisIndex 5 is drawn as "Hello...".
        if (ellipsisIndex != 0) {
            
            scratchBuffer.setLength(0);
            textSubstr =
                    scratchBuffer.append(text.substring(0, ellipsisIndex)).append("...").toString();
            
        } else textSubstr = text;
        
        layout.drawText(g, textSubstr,
                contentX,
                contentY,
                style.horizontalAlign,
                innerWidth,
                0,
                highlights);
        
    }
    
    private void paintWrapped(final Graphics g, final int h) {
        
        /* draw the caret */
        paintCaret(g);
        
        g.setColor(style.textColor);
        
        // Rows whose top reaches this y, the section height minus the pending vertical offset, are
        // past the visible area.
        final int clipBottom = h - GameView.pendingDy;
        
        /* paint */
        int idx;
        
        final int fh = layout.fontHeight;
        
        final int length = lines.length;
        
        int drawY;
        int calcDrawY;
        
        // Labels map a row to a line through the page; a textbox maps it through firstVisibleLine.
        for (int row = 0; row < length; ++row) {
            // y-coord of the row to paint
            drawY = contentY + row * fh;
            // Bottom edge of the row after the pending offset; rows whose bottom is not below 0
            // are above the screen and are not drawn.
            calcDrawY = drawY + fh + GameView.pendingDy;
            
            /* no need to go out of the clip region */
            if (drawY >= clipBottom) {
                
                // Clears the highlight entry of this row and of every later row until the array
                // ends, so rows cut off at the bottom keep no stale selection.
                try {
                    
                    idx = row;
                    while (true) {
                        highlights[idx++] = null;
                    }
                    
                } catch (final ArrayIndexOutOfBoundsException e) {
                    
                }
                
                return;
            }
            
            // A textbox shows itemsPerPage rows starting at firstVisibleLine, which paintCaret has
            // just moved to keep the caret visible.
            if (isTextBox) {
                
                
                /* clip textbox rows at end of last row */
                if ((idx = row + firstVisibleLine) >= lines.length || (row) >= itemsPerPage) return;
                
                if (calcDrawY > 0)
                    layout.drawText(g,
                            lines[idx],
                            contentX + lineWidths[idx],
                            drawY,
                            style.horizontalAlign,
                            innerWidth,
                            idx,
                            highlights);
                
            } else {
                
                idx = (itemsPerPage) * (currentPage - 1) + row;
                
                // paging
                if (itemsPerPage != 0 && (idx >= lines.length || (row) >= itemsPerPage)) return;
                // Labels also clear the highlight of rows scrolled above the top.
                if (calcDrawY > 0)
                    layout.drawText(g,
                            lines[idx],
                            contentX + lineWidths[idx],
                            drawY,
                            style.horizontalAlign,
                            innerWidth,
                            idx,
                            highlights);
                else
                    highlights[row] = null;
                
            }
            
        }
        
    }
    
    /**
     * Draws at contentX plus scrollOffset and moves one pixel left each frame until the whole text
     * has left, then jumps to textWidth so it re-enters from the right; for an 80-pixel text the
     * offset runs 0, -1, ..., -80 and then textWidth.
     */
    private void paintMarquee(final Graphics g) {
        
        g.setColor(style.textColor);
        
        layout.drawText(g, text,
                contentX + scrollOffset,
                contentY,
                style.horizontalAlign,
                innerWidth,
                0,
                highlights);
        
        // When the offset has passed the text width, for example after the text got shorter, the
        // last branch stops the animation without asking for another frame.
        if (-scrollOffset < layout.stringWidth(text)) scrollOffset--;
        else if (-scrollOffset == layout.stringWidth(text)) scrollOffset = textWidth;
        else return;
        
        invalidate();
    }
    
    /**
     * Scrolls left once until the hidden overflow has come into view and then stays put; a text of
     * 150 pixels in a width of 100 stops at offset -50, and text that fits does not move.
     */
    private void paintTicker(final Graphics g) {
        /* draw text */
        g.setColor(style.textColor);
        
        overflow = layout.stringWidth(text) - textWidth;
        
        layout.drawText(g, text,
                contentX + scrollOffset,
                contentY,
                style.horizontalAlign,
                innerWidth,
                0,
                highlights);
        
        if (-scrollOffset < overflow) {
            
            scrollOffset--;
            invalidate();
            
        }
    }
    
    /**
     * Relies on maskedText having been rebuilt in the same frame, which paintSingleRow does before
     * calling this.
     */
    private void paintScrolledText(final Graphics g) {
        
        final String shownText;
        
        if (masked) shownText = maskedText;
        else shownText = text;
        
        // substring starting at scrollX
        final String substring = shownText.substring(scrollX);
        
        layout.drawText(g, substring, contentX, contentY,
                style.horizontalAlign, innerWidth, 0, highlights);
    }
    
    /**
     * Builds one star per character. Within a second of insertChar, the last character is shown in
     * the clear, so "abc" gives "**c".
     */
    private void updateMaskedText() {
        
        maskedText = null;
        
        if (masked == true && text != null) {
            
            int end;
            final StringBuffer sb = new StringBuffer();
            
            if (maskExpiry >= System.currentTimeMillis()) {
                
                // For empty text end is -1, so no character is appended and the result is empty.
                end = text.length() - 1;
                // not the last char, we will show that
                for (int i = 0; i < end; ++i) {
                    sb.append('*');
                }
                if (end >= 0) sb.append(text.charAt(end));
                
            } else {
                
                end = text.length();
                for (int i = 0; i < end; ++i) {
                    sb.append('*');
                }
                
            }
            
            // Reveals the character before the caret instead of the last one; this step needs
            // caretPos to be at least 1.
            if (recentlyTyped) {
                /* delete previous star */
                sb.deleteCharAt(caretPos - 1);
                sb.insert(caretPos - 1, text.charAt(caretPos - 1));
            }
            
            maskedText = sb.toString();
            
        }
        
    }
    
    /**
     * Draws the updated-state caret and blinks it. May also update scroll location.
     */
    private void paintCaret(final Graphics g) {
        
        // Only a textbox being edited with focus draws a caret; the same pass also moves the
        // visible window or the horizontal scroll to follow the caret.
        if (editing && isTextBox && focusable) {
            
            try {
                
                final int fh = layout.fontHeight;
                
                int lineLength;
                int totalChars = 0;
                int xOffset = 0;
                int p = caretPos;
                String caretText;
                
                if (wrapMode == 0) {
                    
                    // Finds the caret row from running line lengths: with lines "ab" and "cde" and
                    // caretPos 2, row 0 is reached with p equal to its length, so the caret moves
                    // to the start of row 1.
                    for (int i = 0; i < lines.length; i++) {
                        
                        lineLength = lines[i].length();
                        totalChars += lineLength;
                        
                        if (caretPos <= totalChars) {
                            
                            // the caret lies in this line
                            p = lineLength - (totalChars - caretPos);
                            
                            // set the line
                            caretLine = i;
                            
                            // caret at the end of a line continues on the next one
                            if (p == lines[caretLine].length() && caretLine < lines.length - 1) {
                                p = 0;
                                ++caretLine;
                            }
                            
                            break;
                            
                        }
                        
                    }
                    
                    // scroll up/down
                    if (caretLine < firstVisibleLine) {
                        
                        while (caretLine < firstVisibleLine) {
                            --firstVisibleLine;
                            --lastVisibleLine;
                        }
                        
                    } else if (caretLine > lastVisibleLine) {
                        
                        while (caretLine > lastVisibleLine) {
                            ++firstVisibleLine;
                            ++lastVisibleLine;
                        }
                        
                    }
                    
                    // all lines fit on the page
                    if (itemsPerPage == lines.length) {
                        firstVisibleLine = 0;
                        lastVisibleLine = lines.length - 1;
                    }
                    
                    caretText = lines[caretLine];
                    // caret horizontal
                    xOffset = layout.stringWidth(lines[caretLine].substring(0, p));
                    
                } else {
                    
                    // Single-row textbox: horizontal scrolling is recomputed here, in character
                    // indices.
                    String shownText = null;
                    final int len = text.length();
                    int width = 0;
                    
                    if (masked) shownText = maskedText;
                    else shownText = text;
                    
                    // scroll with the caret
                    if (len > caretPos) {
                        for (int i = scrollX; i < len; ++i) {
                            if ((width += layout.charWidth(shownText.charAt(i))) < innerWidth) scrollEnd = i + 1;
                            else break;
                        }
                    } else {
                        // With the caret at or past the end, it is clamped to the text length, and
                        // the loop walks back from the end to find the smallest scrollX whose tail
                        // still fits: with 8-pixel characters, innerWidth 30 and 10 characters,
                        // scrollX becomes 7 and three characters show.
                        caretPos = text.length();
                        p = caretPos;
                        for (int i = caretPos - 1; i >= 0; --i) {
                            if ((width += layout.charWidth(shownText.charAt(i))) < innerWidth) scrollX = i;
                            else break;
                        }
                    }
                    
                    caretText = shownText;
                    // caret horizontal
                    xOffset = layout.substringWidth(
                            shownText, scrollX, p - scrollX);
                    
                }
                
                // caret horizontal
                caretX = contentX + xOffset;
                
                // follow the text alignment
                switch (style.horizontalAlign) {
                    // Shift binds looser than minus, so half of the free space is added:
                    // innerWidth 100 with text 60 wide moves the caret right by 20.
                    case Graphics.HCENTER: { // centered
                        final int textW = layout.stringWidth(caretText);
                        if (innerWidth > textW) caretX += innerWidth - textW >> 1;
                        break;
                    }
                    case Graphics.RIGHT: { // right aligned
                        final int textW = layout.stringWidth(caretText);
                        if (innerWidth > textW) caretX += innerWidth - textW;
                        break;
                    }
                    default:
                        break;
                }
                
                // caretY is relative to the first visible row, so the caret stays on screen after
                // the window slides.
                caretY = contentY + ((caretLine - firstVisibleLine) * fh);
                
                // Fills the cell of the character just typed, to the left of the caret, in the
                // highlight color.
                if (recentlyTyped) {
                    // highlight the last typed character
                    final int charWidth = layout.charWidth(text.charAt(caretPos - 1));
                    
                    g.setColor(style.highlightColor);
                    g.fillRect(caretX - charWidth + GameView.pendingDx, caretY + GameView.pendingDy, charWidth, fh);
                }
                
                // blink cursor
                if (caretBlink < CookieJar.caretBlinkPeriod >> 1) {
                    
                    g.setColor(0);
                    g.drawLine(caretX - 1 + GameView.pendingDx,
                            caretY + GameView.pendingDy,
                            caretX - 1 + GameView.pendingDx,
                            caretY + fh + GameView.pendingDy);
                    
                } else if (caretBlink > CookieJar.caretBlinkPeriod) caretBlink = -1;
                
                ++caretBlink;
                
            } catch (final StringIndexOutOfBoundsException e) {
                
                /* ignore silently */
                
            }
            
            // Runs on every frame in which the caret is active.
            notifyChanged();
            
        }
        
    }
    
    public final void measure(final int maxWidth, final int maxHeight) {
        
        // Plain measuring passes no xdata, so wrapLines applies no per-row width cuts.
        layout(maxWidth, maxHeight, null, 0);
    }
    
    
    private void layout(
            int maxWidth, int maxHeight,
            short[] xdata, final int currRow) {
        
        /* calculate base border size */
        super.measure(maxWidth, maxHeight);
        
        /* scrub selections */
        highlights = null;
        
        // load font
        layout = OemFontWrapper.createSized(style.fontSize, style.fontStyle);
        // A new font wrapper is made on each layout from the current style.
        layout.underlineStyle = style.underlineStyle;
        
        if (wrapMode == 0) {
            
            // clear xdata for editbox
            if (isTextBox) xdata = null;
            
            // calculate width
            int availableWidth = maxWidth;
            // An explicit widget width overrides the style width, which overrides maxWidth;
            // percentages are of maxWidth, so a style width of 50% with maxWidth 200 gives 100
            // before insets and decor are taken off.
            if (style.widthValue != -1)
                availableWidth =
                        style.widthIsPercent ? style.widthValue * maxWidth / 100 : style.widthValue;
            if (specifiedWidth != -1)
                availableWidth =
                        widthIsPercent ? specifiedWidth * maxWidth / 100 : specifiedWidth;
            // width of the available drawing area
            availableWidth -= insetLeft + insetRight + decorLeft + decorRight;
            
            // calculate line length (lines array)
            wrapLines(text, layout, availableWidth, xdata, currRow);
            
            // Several rows take the full maxWidth once clampSize adds the insets back, while a
            // single row takes its own measured width.
            if (lines.length > 1) {
                // With xdata, the width of this row's pair is taken off and the largest line
                // offset is added back.
                width = maxWidth - (insetLeft + insetRight);
                if (currRow > 0 && xdata != null) {
                    width -= xdata[(currRow << 1) - 2];
                    int widestOffset = 0;
                    for (int i = lineWidths.length; --i >= 0; )
                        widestOffset = Math.max(widestOffset, lineWidths[i]);
                    
                    width += widestOffset;
                }
            } else width = lastLineWidth;
            
            // One font height per wrapped row; the paging rule below can override this.
            height = lines.length * layout.fontHeight;
            
        } else if (wrapMode == 1) {
            // no wrap
            if (specifiedWidth != -1 || style.widthValue != -1) {
                // With an explicit width, the resolved inner width bounds the row; otherwise the
                // row may use maxWidth minus the horizontal insets.
                resolveSize(maxWidth, maxHeight);
                textWidth = innerWidth;
            } else
                textWidth = maxWidth - (insetRight + insetLeft);
            
            // how much text is overflowed?
            int textWidth = 0;
            ellipsisIndex = 0;
            final int length = text.length();
            
            // ellipsisIndex becomes the first character at which the running width exceeds the
            // available width; with 10-pixel characters and 50 pixels available, "abcdefgh"
            // overflows at index 5.
            for (int i = 0; i < length; i++) {
                textWidth += layout.charWidth(text.charAt(i));
                // this chunk will be cut off
                if (this.textWidth < textWidth) {
                    ellipsisIndex = i;
                    break;
                }
            }
            
            height = layout.fontHeight;
            
            // get the ellipsis
            if (ellipsisIndex != 0) {
                
                final int totalWidth = layout.stringWidth("...");
                textWidth = 0;
                
                // Walks back from the cut until the removed characters are wider than "..."; if
                // "..." is 12 pixels wide, index 5 falls back to 3 and "abc..." is 42 pixels,
                // within the 50 available.
                for (int i = ellipsisIndex; --i >= 0; ) {
                    textWidth += layout.charWidth(text.charAt(i));
                    // make room for the ellipsis
                    if (totalWidth < textWidth) {
                        ellipsisIndex = i;
                        break;
                    }
                }
                
                width = layout.stringWidth(text.substring(0, ellipsisIndex) + "...");
                
            } else // no ellipsis
                width = layout.stringWidth(text);
            
        } else {
            
            // Marquee and ticker text is measured at full width but capped at maxWidth; the
            // painters scroll whatever does not fit.
            width = layout.stringWidth(text);
            if (width > maxWidth) width = maxWidth;
            
            height = layout.fontHeight;
            
        }
        
        /* for paging */
        if (itemsPerPage != 0) height = itemsPerPage * layout.fontHeight;
        
        clampSize();
        
        /* calculate border size */
        resolveSize(maxWidth, maxHeight);
        
        /* a textbox without a fitting explicit width takes the full width */
        if (isTextBox &&
                (specifiedWidth == -1 || (!widthIsPercent && specifiedWidth > maxWidth)) &&
                (style.widthValue == -1 || (!style.widthIsPercent && style.widthValue > maxWidth))) {
            // computeInnerBounds follows the width change so that innerWidth matches the new
            // width.
            width = maxWidth;
            computeInnerBounds();
        }
        
        /* delayed init popup */
        if (suggestions != null && suggestionPopup == null) {
            
            // Made once, when suggestions exist and the item is laid out, and sized like this
            // widget; updateSuggestions needs this popup, so a layout must run after suggestions
            // are set.
            suggestionPopup = new MenuList(null);
            suggestionPopup.specifiedWidth = width;
            suggestionPopup.specifiedHeight = height;
            suggestionPopup.style = style;
            
        }
        
        // With 7 lines and 3 per page there are 3 pages; when paging is off the count is 0, and a
        // current page above it is set to 0.
        if (currentPage > getPageCount()) currentPage = getPageCount();
        
        // This is set last, after resolveSize, and overrides the value from the single-row branch;
        // paintMarquee and paintTicker read it.
        textWidth = innerWidth;
        
        /* mark dirty flag */
        repaint();
    }
    
    
    public final void setValue(final Object value) {
        // A value that is not a String throws ClassCastException.
        setText((String) value);
    }
    
    public final Object getValue() {
        return text;
    }
    
    public final void onCreate() {
        
        // applyText sets the initial text without the CookieJar change notification that setText
        // sends.
        applyText((String) group.text);
        
    }
    
    public final String toString() {
        return new StringBuffer().append(isTextBox ? "textbox" : "label").append(" Id: ").append(widgetId).
                append(" text: ").append(text).append(" width: ").append(width).
                append(" height: ").append(height).toString();
    }
    
    /**
     * Grows both arrays by 100 together once the index reaches tempWidths' length; wrapLines calls
     * this after each row, so a length of 200 becomes 300 when row index 200 is needed.
     */
    private static void growBuffers(final int last) {
        if (last < tempWidths.length) return;
        widthsGrowBuffer = new short[tempWidths.length + 100];
        System.arraycopy(tempWidths, 0, widthsGrowBuffer, 0, tempWidths.length);
        tempWidths = widthsGrowBuffer;
        widthsGrowBuffer = null;
        
        // same for the lines
        linesGrowBuffer = new String[tempLines.length + 100];
        System.arraycopy(tempLines, 0, linesGrowBuffer, 0, tempLines.length);
        tempLines = linesGrowBuffer;
        linesGrowBuffer = null;
    }
    
    /**
     * Constructs the lines[] rows array, the xwidth[] offset
     * information and the lines[] text contents
     * from the given TextItem content text.
     */
    
    private void wrapLines(
            final String rawText, final OemFontWrapper layout, int availableWidth,
            final short[] xdata, final int currRow) {
        
        // last stays -1 for a textbox, so a textbox breaks at the exact overflow point and never
        // at a space.
        int lineCount = 0;
        int start = 0, length, p = 0;
        int last = -1;
        
        /* line height */
        final int fontHeight = layout.fontHeight;
        
        // Base vertical offset added to the row top (fontHeight times lineCount) when comparing
        // against the extents in xdata.
        final int availableHeight = contentX + insetBottom + decorBottom;
        
        /* account paddings */
        availableWidth -= 4;
        
        int lineWidth;
        char c;
        
        /* something to loop on */
        boolean loop = true;
        boolean overflowed;
        
        if (rawText != null) {
            
            length = rawText.length();
            
            int width = 0;
            
            // xdata holds two shorts per row: a width, and a value compared against the row's
            // vertical extent. pairIndex is the first of the pair at (currRow - 1) * 2, so currRow 2
            // gives 2.
            final int pairIndex = (currRow << 1) - 2;
            
            // Each pass makes one row; the loop ends when the text is used up, or after a row
            // whose first character alone was too wide.
            while (loop == true) {
                
                int avW = availableWidth;
                
                // Walks the pairs back from this row's pair, skipping those whose extent does not
                // reach below the current row; the first pair that does reduces the row's
                // available width and its offset is taken off tempWidths.
                if (null != xdata) {
                    
                    width = xdata[pairIndex];
                    
                    int j = pairIndex;
                    
                    while (j >= 0) {
                        
                        if (xdata[j + 1] <= (((fontHeight * lineCount)) + availableHeight)) {
                            
                            j -= 2;
                            
                        } else {
                            
                            avW -= xdata[j]; // avlb width minus left span
                            
                            // if we got only one, forget the diff
                            if (pairIndex == j) width = 0;
                                // widths include each other
                            else width -= xdata[j];
                            
                            break;
                        }
                        
                    }
                    
                    tempWidths[lineCount] -= width;
                    
                }
                
                lineWidth = 0;
                overflowed = false;
                // start offset of this line
                start = p;
                
                // find start index of the next line
                for (; p < length; p++) {
                    
                    // the fetched char
                    c = rawText.charAt(p);
                    
                    // A character that does not fit alone starts its own row and ends wrapping, so
                    // the text after it gets no rows.
                    if ((lineWidth += layout.charWidth(c)) > avW) {
                        
                        // or break
                        if (start == p) {
                            // wasn't fit
                            loop = false;
                            ++p;
                        } else overflowed = true;
                        
                        break;
                    } else if ('\n' == c) {
                        
                        // always increment for newline skipping
                        p++;
                        break;
                        
                    }
                    
                }
                
                // width of the last row
                lastLineWidth = lineWidth;
                
                // Labels move the break back to the last space in the row: with room for 8
                // characters, "hello world" splits at the space after "hello", and trimming
                // removes that space from "world".
                if (overflowed == true) {
                    
                    if (!isTextBox) last = rawText.substring(start, p).
                            lastIndexOf(' ');
                    
                    if (0 < last && p > (start + last)) p = start + last;
                    
                }
                
                tempLines[lineCount] =
                        rawText.substring(start, p);
                
                /* trim newline at end when auto-wrapping */
                if (!isTextBox) tempLines[lineCount] = tempLines[lineCount].trim();
                
                // Empty text still yields one empty row, because the first pass stores "" and
                // counts it.
                if (p >= length) {
                    ++lineCount;
                    break;
                }
                
                // tempLines may also grow here on its own; growBuffers sizes both arrays from
                // tempWidths' length.
                if (tempLines.length == lineCount)
                    tempLines = MobileUtils.growStringArray(tempLines);
                
                // grow the temp buffers if needed
                ++lineCount;
                growBuffers(lineCount);
                
            }
            
        }
        
        // we'll copy N size string array to the widget
        if ((lines == null) || (lines.length != lineCount))
            lines = new String[lineCount];
        
        if ((lineWidths == null) || (lineWidths.length != lineCount))
            lineWidths = new short[lineCount];
        
        System.arraycopy(tempLines, 0, lines, 0, lineCount);
        System.arraycopy(tempWidths, 0, lineWidths, 0, lineCount);
        
    }
    
    private void applyText(final String newText) {
        
        /* never allow null text */
        text = null != newText ? newText : "";
        
        /* truncate if exceeded */
        if (isTextBox) {
            // A textbox keeps at most maxLength characters and puts the caret at the end:
            // "abcdefg" with limit 5 becomes "abcde" with caret 5.
            if (text.length() > maxLength) text = text.substring(0, maxLength);
            caretPos = text.length();
        }
        
        /* notify the group/screen if selected */
        markDirty();
        notifyChanged();
    }
    
    public final boolean handleInput(
            final int keyPressed, final Display display, final Displayable screen,
            final int keyNum, final boolean recentPress) {
        
        // Only the select key sets this, to whether editing is on afterwards; every other key
        // returns false.
        boolean handled = false;
        
        keyTime = System.currentTimeMillis();
        
        final int length = text.length();
        
        /* open the native editor */
        if (!interactive) {
            
            // A non-interactive item does no in-place editing; any key opens the system editor.
            show(display, screen);
            
        }
        
        else {
            
            int digit = Integer.MIN_VALUE;
            
            if (keyPressed == CookieJar.keySelect) {
                
                // accept the selected suggestion
                if (selectedMatch != -1 && matches.size() > 0 && currentWord != null) {
                    
                    final String selected = (String) matches.elementAt(selectedMatch);
                    
                    if (matchStart == 0 && currentWord.length() == text.length()) {
                        // replace the complete content
                        text = new String(selected);
                        caretPos = text.length();
                    } else {
                        // replace the matched portion of text
                        final int compensate = matchStart == 0 ? 0 : 1;
                        final StringBuffer edited = new StringBuffer(text);
                        edited.delete(matchStart + compensate, matchStart + currentWord.length() + compensate);
                        edited.insert(matchStart + compensate, selected);
                        
                        text = edited.toString();
                        caretPos = matchStart + selected.length() + compensate;
                    }
                    
                    caretBlink = 0;
                    adjustScroll(1);
                    updateSuggestions();
                    CookieJar.notifyChange(this, userData);
                    
                } else {
                    // Starts editing with the caret at 0 when recentPress is set and at the end
                    // otherwise; stopping pushes the text to the group.
                    editing = !editing;
                    caretPos = recentPress ? 0 : text.length();
                    scrollX = 0;
                    
                    // only patch group when we stopped editing
                    if (editing == false && group != null) group.setText(text);
                    
                }
                
                handled = editing;
                
            }
            
            if (editing == true) {
                // Backspace deletes before the caret and also ends any multi-tap window.
                if (keyPressed == CookieJar.keyBackspace) {
                    // backspace
                    deleteChar();
                    caretBlink = 0;
                    lastKeyTime = Integer.MIN_VALUE;
                    
                } else {
                    
                    // Keypad keys become indices into CookieJar.keyLetters: 0–9 for the digits, 10
                    // for pound and 11 for star.
                    switch (keyPressed) {
                        
                        case Canvas.KEY_NUM0:
                            digit = 0;
                            break;
                        case Canvas.KEY_NUM1:
                            digit = 1;
                            break;
                        case Canvas.KEY_NUM2:
                            digit = 2;
                            break;
                        case Canvas.KEY_NUM3:
                            digit = 3;
                            break;
                        case Canvas.KEY_NUM4:
                            digit = 4;
                            break;
                        case Canvas.KEY_NUM5:
                            digit = 5;
                            break;
                        case Canvas.KEY_NUM6:
                            digit = 6;
                            break;
                        case Canvas.KEY_NUM7:
                            digit = 7;
                            break;
                        case Canvas.KEY_NUM8:
                            digit = 8;
                            break;
                        case Canvas.KEY_NUM9:
                            digit = 9;
                            break;
                        case Canvas.KEY_STAR:
                            digit = 11;
                            break;
                        case Canvas.KEY_POUND:
                            digit = 10;
                            break;
                        default:
                            
                            // up
                            if (keyPressed == CookieJar.keyUp) {
                                if (wrapMode == 0) {
                                    
                                    // On the first row up moves the caret to the start of the
                                    // text; otherwise the caret row moves and the window follows
                                    // when the caret was at its top.
                                    if (caretLine == 0) caretPos = 0;
                                    else {
                                        // scroll
                                        if (caretLine == firstVisibleLine) {
                                            --firstVisibleLine;
                                            --lastVisibleLine;
                                        }
                                        
                                        // modify caretY and caretPos
                                        --caretLine;
                                        recomputeCaretLine();
                                    }
                                }
                                if (selectedMatch > -1) moveSuggestion(selectedMatch, selectedMatch - 1, CookieJar.keyUp);
                                resetKeyRepeat();
                            }
                            
                            // down
                            if (keyPressed == CookieJar.keyDown) {
                                if (wrapMode == 0) {
                                    
                                    // On the last row down moves the caret to the end of the text.
                                    if (caretLine == lines.length - 1)
                                        caretPos = text.length();
                                    else {
                                        // scroll
                                        if (caretLine == lastVisibleLine) {
                                            ++firstVisibleLine;
                                            ++lastVisibleLine;
                                        }
                                        
                                        // modify caretY and caretPos
                                        ++caretLine;
                                        recomputeCaretLine();
                                    }
                                }
                                
                                if (selectedMatch > -1) moveSuggestion(selectedMatch, selectedMatch + 1, CookieJar.keyDown);
                                resetKeyRepeat();
                            }
                            
                            // left
                            if (keyPressed == CookieJar.keyLeft) {
                                // Left and right only move the caret when more than a second has
                                // passed since the last multi-tap press, so a letter still being
                                // cycled is not left behind; resetKeyRepeat then clears that wait.
                                if (caretPos > 0 && keyTime > lastKeyTime + 1000L) {
                                    --caretPos;
                                    adjustScroll(0);
                                    // update suggestions as pos changed
                                    updateSuggestions();
                                }
                                resetKeyRepeat();
                            }
                            
                            // right
                            if (keyPressed == CookieJar.keyRight) {
                                if (length > caretPos && keyTime > lastKeyTime + 1000L) {
                                    ++caretPos;
                                    adjustScroll(1);
                                    // update suggestions as pos changed
                                    updateSuggestions();
                                }
                                resetKeyRepeat();
                            }
                            
                            break;
                    }
                    
                    // was a digit processed ?
                    if (digit != Integer.MIN_VALUE) {
                        
                        // same key pressed again within the repeat interval
                        if (digit == lastKey && keyTime < lastKeyTime + 1000L) {
                            
                            // repeat keypress
                            switch (keyNum) {
                                
                                // keyNum 0 cycles the letters of the repeated key and wraps to the
                                // first: a key with three letters gives 0, 1, 2, 0, each replacing
                                // the character before the caret.
                                case 0:
                                    keyCycle = CookieJar.keyLetters[digit].length - 1 > keyCycle ? keyCycle + 1 : 0;
                                    
                                    replaceChar(CookieJar.keyLetters[digit][keyCycle]);
                                    
                                    lastKeyTime = keyTime;
                                    lastKey = digit;
                                    break;
                                
                                // keyNum 3 turns a repeated press into the digit itself and ends
                                // the repeat window.
                                case 3:
                                    replaceChar((char) (digit + '0'));
                                    resetKeyRepeat();
                                    break;
                                
                                case 1:
                                    break;
                                
                                case 2:
                                    break;
                            }
                            
                        }
                        else
                            
                        if (maxLength > text.length()) {
                            /* start new keypress */
                            if (inputMode == 3 || inputMode == 5) {
                                /* insert digit right now */
                                resetKeyRepeat();
                                // Digit and phone modes insert the digit at once; the maxLength
                                // check above stops input once the text is full.
                                insertChar((char) (digit + '0'));
                            } else
                                if (keyNum == 0 && CookieJar.keyLetters[digit].length > 0) {
                                    /* abc, use first cycle */
                                    keyCycle = 0;
                                    // Inserts the key's first letter and opens a one-second window
                                    // in which the same key cycles it; other keyNum values and
                                    // keys with no letters insert nothing.
                                    insertChar(CookieJar.keyLetters[digit][keyCycle]);
                                    lastKeyTime = keyTime;
                                    lastKey = digit;
                                    
                            }
                            
                        }
                        
                    }
                    
                }
                
                notifyChanged();
                
            }
            
        }
        
        return handled;
    }
    
    private void moveSuggestion(int from, int to, final int way) {
        
        // Moves the highlight only when the target entry exists and is on screen; otherwise the
        // list scrolls a page in the key's direction and selectedMatch stays, so a later press can
        // move once the entry is shown.
        final ElementList items = suggestionPopup.items.children;
        final int end = items.size;
        boolean visible = false;
        
        if ((way == CookieJar.keyDown && to < end) || (way == CookieJar.keyUp && to >= 0))
            visible = ((Container) items.get(to)).onscreen;
        
        if (visible) {
            // clear from
            ((Container) items.get(from)).saveValue(CookieJar.styleSheets);
            // set new
            ((Container) items.get(to)).saveState(CookieJar.styleSheets);
            selectedMatch = to;
            
        } else
            /* force pagedown / pageup */
            suggestionPopup.items.scrollPages(0, way == CookieJar.keyDown ? 1 : -1);
    }
    
    private void updateSuggestions() {
        
        // All suggestion state is reset first, so an early return leaves an empty match list and
        // no active selection.
        currentWord = null;
        matchStart = 0;
        selectedMatch = -1;
        matches = new Vector();
        
        if (suggestions == null) return;
        
        // Empty text closes the popup; separators must be set whenever suggestions are, because
        // the scan below reads them.
        if (text.length() < 1) {
            suggestionPopup.close();
            return;
        }
        
        // positions of the separators in the text
        final Vector raw = new Vector();
        
        final int length = text.length(), slen = separators.length;
        char currentChar;
        Object matchObject;
        
        // Records the index of every separator character in the text, in order.
        for (int p = 0; p < length; p++) {
            
            currentChar = text.charAt(p);
            
            for (int i = 0; i < slen; i++) {
                if (currentChar == separators[i]) {
                    raw.addElement(new Integer(p));
                    break;
                }
            }
        }
        
        // the word at the caret is processed
        int rawsize;
        int currentInt;
        
        // The word at the caret runs from just after the last separator before the caret up to the
        // first separator at or after it: in "foo,ba" with ',' as separator, caret 2 gives "foo"
        // and caret 6 gives "ba".
        if ((rawsize = raw.size()) != 0) {
            
            for (int i = 0; i < rawsize; i++) {
                
                currentInt = (Integer) raw.elementAt(i);
                
                if (currentInt >= (caretPos)) {
                    currentWord = text.substring(matchStart + (matchStart == 0 ? 0 : 1), currentInt);
                    break;
                }
                
                matchStart = currentInt;
                
            }
            
            // the word after the last separator
            if (currentWord == null && caretPos > matchStart)
                currentWord = text.substring(matchStart + (1), length);
            
        } else currentWord = text;
        
        // Suggestions longer than the word whose prefix matches it ignoring case are kept, in
        // ascending order by String.compareTo, which is case-sensitive; duplicate suggestions are
        // kept as well.
        if (currentWord != null && currentWord.length() > 0) {
            
            boolean inserted;
            final int toLength = currentWord.length();
            final int suggestionCount = suggestions.length;
            
            String suggestion;
            for (int p = 0; p < suggestionCount; p++) {
                
                suggestion = suggestions[p];
                inserted = false;
                
                if (suggestion.length() > toLength) {
                    
                    // case-insensitive prefix match
                    if (currentWord.toUpperCase().equals(
                            suggestions[p].substring(0, toLength).toUpperCase())) {
                        
                        rawsize = matches.size();
                        
                        for (int j = 0; j < rawsize; j++) {
                            
                            // keep the matches sorted
                            matchObject = (String) matches.elementAt(j);
                            
                            if (suggestion.compareTo((String) matchObject) <= 0) {
                                matches.insertElementAt(suggestion, j);
                                inserted = true;
                                break;
                            }
                            
                        }
                        
                        // equivalent or biggest string
                        if (inserted == false)
                            matches.addElement(suggestion);
                        
                    }
                    
                }
                
            }
            
        }
        
        // check for new entries
        final int matchCount = matches.size();
        // The popup is closed before being refilled, and stays closed when nothing matches.
        suggestionPopup.close();
        
        if (matchCount > 0) {
            
            int i;
            String currentStr;
            
            selectedMatch = 0;
            suggestionPopup.clear();
            
            for (i = 0; i < matchCount; i++) {
                currentStr = (String) matches.elementAt(i);
                suggestionPopup.addItem(currentStr, currentStr);
            }
            
            // reset the list size so it is measured again
            suggestionPopup.items.height = 0;
            suggestionPopup.items.width = 0;
            suggestionPopup.items.specifiedHeight =
                    suggestionPopup.items.specifiedWidth = -1;
            suggestionPopup.items.style.widthValue =
                    suggestionPopup.items.style.heightValue = -1;
            
            // An extra entry from CookieJar goes after the matches, and the first entry is marked
            // selected to agree with selectedMatch 0.
            suggestionPopup.addItem(CookieJar.emptyTitle(), CookieJar.emptyLabel());
            ((Container) suggestionPopup.items.children.get(0)).
                    saveState(CookieJar.styleSheets);
            
            suggestionPopup.items.resetScroll();
            suggestionPopup.open();
        }
        
    }
    
    private void resetKeyRepeat() {
        // Restarts the blink in its visible phase and ends any multi-tap repeat window.
        caretBlink = 0;
        lastKeyTime = Integer.MIN_VALUE;
    }
    
    private void recomputeCaretLine() {
        
        // Walks the new caret row until the running width from the row start reaches caretX, then
        // adds the lengths of the rows above: in row "defg" below "abc", stopping at p 2 gives
        // caretPos 5.
        int width = 0;
        int p = 0;
        
        for (int i = 0; i < lines[caretLine].length(); ++i) {
            
            if (width >= caretX) break;
            width += layout.charWidth(lines[caretLine].charAt(i));
            p = i;
            
        }
        
        caretPos = p;
        
        for (int i = 0; i < caretLine; ++i) {
            caretPos += lines[i].length();
        }
        
    }
    
    /**
     * A key has been pressed to insert a character.
     */
    private void insertChar(final char c) {
        
        // Shows the new character unmasked for one second.
        maskExpiry = System.currentTimeMillis() + 1000L;
        
        final StringBuffer buffer = new StringBuffer(text);
        
        // Upper-cases the first character in default and email modes unless masked, and every
        // character in "ABC" mode.
        if ((caretPos == 0 && (inputMode == 0 || inputMode == 4) && !masked) || inputMode == 2)
            buffer.insert(caretPos++,
                    new Character(c).toString().toUpperCase());
        else
            buffer.insert(caretPos++, c);
        
        text = buffer.toString();
        // Masked text is rebuilt before adjustScroll, which measures maskedText when the item is
        // masked.
        updateMaskedText();
        adjustScroll(1);
        CookieJar.notifyChange(this, userData);
        updateSuggestions();
    }
    
    /**
     * Successive key pressed, replace the current char.
     */
    private void replaceChar(final char c) {
        
        // Replaces the character before the caret with the next multi-tap letter; the caret,
        // masking expiry and scroll stay as they are.
        if (caretPos > 0) {
            
            final StringBuffer buffer = new StringBuffer(text);
            buffer.deleteCharAt(caretPos - 1);
            
            if ((caretPos == 1 && (inputMode == 0 || inputMode == 4)) || inputMode == 2)
                buffer.insert(caretPos - 1,
                        new Character(c).toString().toUpperCase());
            else
                buffer.insert(caretPos - 1, c);
            
            text = buffer.toString();
        }
        
        CookieJar.notifyChange(this, userData);
        updateSuggestions();
    }
    
    /**
     * Delete the previous character from the editor.
     */
    private void deleteChar() {
        
        // Hides every masked character at once after a deletion.
        maskExpiry = 0;
        
        // At caret 0 the text is unchanged, but the change notification and suggestion refresh
        // still run.
        if (caretPos > 0) {
            
            final StringBuffer buffer = new StringBuffer(text);
            buffer.deleteCharAt(--caretPos);
            text = buffer.toString();
        }
        
        updateMaskedText();
        adjustScroll(0);
        CookieJar.notifyChange(this, userData);
        updateSuggestions();
    }
    
    /**
     * Gets the native system editor for the user, with appropriate
     * conditions.
     */
    public final void show(final Display display, final Displayable returnScreen) {
        
        // Stores the display and the screen to return to, which commitEdit uses when the edit is
        // confirmed.
        this.display = display;
        this.returnScreen = returnScreen;
        
        if (text.length() <= maxLength) {
            
            // Masked text gets PASSWORD; modes 3, 4 and 5 get numeric, email and phone
            // constraints; anything else is free text.
            int constraints = TextField.ANY;
            
            if (masked)
                constraints = TextField.ANY | TextField.PASSWORD;
            else
                switch (inputMode) {
                    case 3:
                        constraints = TextField.NUMERIC;
                        break;
                    case 4:
                        constraints = TextField.EMAILADDR;
                        break;
                    case 5:
                        constraints = TextField.PHONENUMBER;
                        break;
                }
            // If the keypad editor cannot be created, an LCDUI TextBox with the same content is
            // used instead.
            try {
                textEditor = null;
                textEditor = new KeypadLauncher("", text, maxLength, constraints);
            } catch (final Exception e) {
                textBox = new TextBox("", text, maxLength, constraints);
            }
            
        } else {
            // text is larger than the allowed maxLength
            try {
                textEditor = null;
                textEditor = new KeypadLauncher("", text.substring(0, maxLength), maxLength, TextField.ANY);
            } catch (final Exception e) {
                textBox = new TextBox("", text.substring(0, maxLength), maxLength, TextField.ANY);
            }
        }
        
        // Either editor confirms through an OK command, which reaches commandAction and then
        // commitEdit.
        if (textEditor == null) {
            textBox.setCommandListener(this);
            textBox.addCommand(new Command("OK", Command.OK, 1));
        } else {
            textEditor.setCompletionCommand(this, new Command("OK", Command.OK, 1));
            textEditor.show();
        }
        
        // delay setting current display.
        try {
            Thread.sleep(100L);
        } catch (final Exception e) {
        }
        
        display.setCurrent(textBox);
    }
    
    private void commitEdit() {
        // Reads from whichever editor show created, goes through setText so the group and change
        // listeners see the new text, then returns to the saved screen.
        setText(textEditor == null ? textBox.getString() : textEditor.keypadInput);
        display.setCurrent(returnScreen);
        /* seek to end */
        caretPos = text.length();
        scrollX = 0;
        /* clean garbage */
        textBox = null;
        display = null;
        returnScreen = null;
    }
    
    private void adjustScroll(final int action) {
        
        // Only single-row scrolling is adjusted; action 0 follows a caret move left or a deletion,
        // and action 1 follows a caret move right or an insertion.
        if (wrapMode != 1) return;
        String shownText = null;
        
        if (masked) shownText = maskedText;
        else shownText = text;
        
        if (action == 0) {
            
            if (scrollEnd > shownText.length()) scrollEnd = shownText.length();
            
            // Scrolls back one character when the text from the caret to scrollEnd is at least as
            // wide as the hidden character before scrollX.
            if (scrollX > 0) {
                final int prevWidth = layout.charWidth(shownText.charAt(scrollX - 1));
                if (layout.substringWidth(shownText, caretPos, scrollEnd - caretPos) >= prevWidth) --scrollX;
            }
        } else if (action == 1) {
            
            // scrollEnd is 0 until paintCaret first computes it, and nothing is done until then;
            // after that, scrollX advances until the visible slice is narrower than innerWidth:
            // with 8-pixel characters, width 30 and the caret at 5, scrollX goes from 0 to 2.
            if (caretPos > scrollEnd && scrollEnd != 0) {
                
                scrollEnd = caretPos;
                
                while (innerWidth <= layout.substringWidth(shownText, scrollX, scrollEnd - scrollX))
                    ++scrollX;
                
            }
        }
    }
    
    public final void commandAction(final Command c, final Displayable s) {
        
        // Any OK command commits, whichever screen sent it.
        if (c.getCommandType() == Command.OK) commitEdit();
        
    }
    
    public final void setText(final String textSet) {
        
        // Notifies only when the text really differs; a null argument differs from any text, and
        // applyText turns it into "".
        if (!text.equals(textSet)) CookieJar.notifyChange(this, userData);
        // With a group the new text goes to the group; otherwise it is applied to this item
        // directly.
        if (group != null) group.setText(textSet);
        else applyText(textSet);
        repaint();
    }
    
    public final void setItemsPerPage(final int count) {
        itemsPerPage = count;
        if (isTextBox) {
            // A textbox with 0 or 1 rows edits on one scrolled row; more rows switch to word wrap
            // with a window over the first count rows.
            wrapMode = itemsPerPage <= 1 ? 1 : 0;
            firstVisibleLine = 0;
            lastVisibleLine = itemsPerPage - 1;
        }
    }
    
    public final void setMaxLength(final String maxLength_) {
        // The text is applied again so that a textbox already longer than the new limit is cut to
        // it.
        maxLength = MobileUtils.parseIntOrDefault(maxLength_, 50);
        applyText(text);
    }
    
    public final void setInputMode(final String inputMode_) {
        boolean numeric = false;
        
        try {
            
            // Numbers below 6 are taken as they are; other numbers fall through to the names, and
            // unknown ones end as 0.
            inputMode = Integer.parseInt(inputMode_);
            numeric = inputMode < 6;
            
        } catch (final NumberFormatException e) { }
        
        if (!numeric) {
            inputMode =
                    "ABC".equals(inputMode_) ? 2 : "abc".equals(inputMode_) ? 1 :
                            "123".equals(inputMode_) ? 3 : 0;
            
            // EMAIL and PHONENUMBER match ignoring case and depend on itemsPerPage, so set the
            // rows first: a multi-row item gets mode 0 for email and 3 for phone.
            if ("EMAIL".equals(inputMode_.trim().toUpperCase())) {
                inputMode = itemsPerPage == 1 ? 4 : 0;
            } else if ("PHONENUMBER".equals(inputMode_.trim().toUpperCase())) {
                inputMode = itemsPerPage == 1 ? 5 : 3;
            }
        }
    }
    
    public final void setInteractive(final String interactive_) {
        interactive = MobileUtils.parseBoolean(interactive_);
    }
    
    public final void setMasked(final String masked_) {
        masked = MobileUtils.parseBoolean(masked_);
    }
    
    /**
     * Switches to the next of the first four input modes.
     */
    public final void nextInputMode() {
        // Modes 0–2 advance by one, and 3 and up go back to 0, so email and phone modes also reset
        // to 0.
        inputMode = inputMode < 3 ? inputMode + 1 : 0;
    }
    
    /**
     * Splits on commas and trims each entry, so " x , y" gives "x" and "y", and "a,,b" keeps an
     * empty middle entry; up to 1000 entries fit, and null or blank input leaves the current
     * suggestions unchanged.
     */
    public final void setSuggestions(final String suggestions_) {
        String entry = null;
        boolean terminated = false;
        int p = 0, s = 0, count = 0;
        final String[] buff = new String[1000];
        
        if (suggestions_ != null) {
            
            final String trimmed = suggestions_.trim();
            
            if (trimmed.length() > 0) {
                while (!terminated) {
                    
                    if ((p = trimmed.indexOf(',', p)) == -1) {
                        entry = trimmed.substring(s, trimmed.length());
                        terminated = true;
                    } else {
                        entry = trimmed.substring(s, p);
                        ++p;
                        s = p;
                    }
                    
                    buff[count++] = entry.trim();
                }
            }
            
            if (count > 0) {
                suggestions = new String[count];
                System.arraycopy(buff, 0, suggestions, 0, count);
            }
            
        }
        
    }
    
    public final void setSeparators(final String separators_) {
        // Every character of the string is a separator, so ",; " gives three.
        separators = separators_.toCharArray();
    }
    
    /**
     * Returns the number of pages based on the current layout
     * and the number of lines.
     */
    private int getPageCount() {
        // Rounds up, so 7 lines at 3 per page give 3 pages; with paging off or no layout yet the
        // count is 0.
        return itemsPerPage > 0 && lines != null ?
                ((lines.length / itemsPerPage) + (lines.length % itemsPerPage != 0 ? 1 : 0)) : 0;
    }
    
    public final boolean getAttribute(final ValueStack result, final int id) {
        
        // The superclass answers first; only ids it does not handle reach this switch.
        if (!super.getAttribute(result, id))
            
            switch (id) {
                
                // max length
                case -107:
                    result.setInt(maxLength);
                    return true;
                
                // wrap mode
                case -102:
                    // Modes 1–3 report their names; 0 and any other value report "WRAP".
                    String modeName = "WRAP";
                    if (wrapMode == 1) modeName = "NOWRAP";
                    else if (wrapMode == 2) modeName = "MARQUEE";
                    else if (wrapMode == 3) modeName = "TICKER";
                    result.setObject(modeName);
                    return true;
                
                // masked
                case -104:
                    result.setBoolean(masked);
                    return true;
                
                // user data
                case -294:
                    result.setObject(userData);
                    return true;
                
                // page count
                case -111:
                    result.setInt(getPageCount());
                    return true;
                
                // current page
                case -110:
                    result.setInt(currentPage);
                    return true;
                
                // text
                case -101:
                    result.setObject(text);
                    return true;
                
                // items per page
                case -103:
                    result.setInt(itemsPerPage);
                    return true;
                
                /* page navigation methods */
                case -109:
                case -108:
                // The page ids are methods run through invokeMethod; read as attributes, they give
                // Constants.methodMarker.
                result.setObject(Constants.methodMarker);
                return true;
                
                // suggestions
                case -105:
                    result.setObject(suggestions);
                    return true;
                // separators
                case -106:
                    result.setObject(separators);
                    return true;
                
                default:
                    return false;
                
            }
        
        return true;
    }
    
    public final boolean setAttribute(final int id, final boolean evaluated, final Object literal, final int eval) {
        final boolean changed = true;
        
        // The numeric ids need an evaluated value and throw otherwise; setting max length here
        // does not cut existing text, unlike setMaxLength.
        if (!super.setAttribute(id, evaluated, literal, eval)) {
            switch (id) {
                case -294: // user data
                    userData = (String) literal;
                    return changed;
                case -107: // max length
                    if (!evaluated) throw new RuntimeException();
                    maxLength = eval;
                    return changed;
                case -103: // items per page
                    if (!evaluated) throw new RuntimeException();
                    setItemsPerPage(eval);
                    return changed;
                case -104: // masked
                    masked = MobileUtils.toBooleanOrDefault(literal, false);
                    return changed;
                case -106: // separators
                    setSeparators((String) literal);
                    return changed;
                case -105: // suggestions
                    setSuggestions((String) literal);
                    return changed;
                case -110: // current page
                    if (!evaluated) throw new RuntimeException();
                    // Clamped to the page range: with 3 pages, 5 gives 3 and 0 gives 1; with no
                    // pages any positive value gives 0.
                    if (eval > getPageCount()) currentPage = getPageCount();
                    else if (eval < 1) currentPage = 1;
                    else currentPage = eval;
                    return changed;
                
                case -101: // text
                    setText(MobileUtils.toStringOrDefault(literal, ""));
                    return changed;
                case -102: // wrap mode
                    // A null literal becomes "0", which parseWrapMode reads as word wrap.
                    parseWrapMode(MobileUtils.toStringOrDefault(literal, "0"));
                    return changed;
                default:
                    return false;
            }
        }
        
        return changed;
    }
    
    public final boolean invokeMethod(
            final ValueStack result, final Function functor,
            final int name, final ValueStack args) {
        
        // Page steps stop at the first and last page and only repaint when the page changes;
        // unknown method ids throw.
        if (!super.invokeMethod(result, functor, name, args))
            switch (name) {
                case -108: // next page
                    if (currentPage < getPageCount()) {
                        ++currentPage;
                        repaint();
                        invalidate();
                    }
                    break;
                case -109: // previous page
                    if (currentPage > 1) {
                        --currentPage;
                        repaint();
                        invalidate();
                    }
                    break;
                default:
                    throw new NoSuchElementException("no such method");
            }
        return true;
    }
    
    static {
        
        final char[] keySymbols_ = new char[]{
                '~', '1', '2', '3', '!', '@', '$', '%', '^', '&',
                ' ', ' ', ' ', ' ', '\'',
                
                '4', '5', '6', '[', ']', '{', '}', ';',
                
                ' ', ' ', ' ', ' ',
                
                '7', '8', '9', '+', '-', '=', '/',
        };
        
        final char[][] keyLetters_ = {
                new char[]{'q'},
                new char[]{'w'},
                new char[]{'e', '\u20ac', '\u00e9', '\u00e8', '\u00e8', '\u00eb'},
                new char[]{'r'},
                new char[]{'t'},
                new char[]{'y'},
                new char[]{'u', '\u00fc', '\u00fa', '\u00fa', '\u00fb'},
                new char[]{'i', '\u00ed', '\u00ec', '\u00ee', '\u00ef'},
                new char[]{'o', '\u00f6', '\u00f3', '\u00f2', '\u00f4', '\u00f5', '\u00f8', '\u0153'},
                new char[]{'p'},
                new char[]{},
                new char[]{},
                new char[]{},
                new char[]{},
                new char[]{'a', '\u00e4', '\u00e1', '\u00e0', '\u00e0', '\u00e0', '\u00e5', '\u00e6'},
                new char[]{'s', '\u00df', '$'},
                new char[]{'d'},
                new char[]{'f'},
                new char[]{'g'},
                new char[]{'h'},
                new char[]{'j'},
                new char[]{'k'},
                new char[]{'l', '\u00a3'},
                new char[]{}, new char[]{}, new char[]{}, new char[]{},
                new char[]{'z'},
                new char[]{'x'},
                new char[]{'c'},
                new char[]{'v'},
                new char[]{'b'},
                new char[]{'n', '\u00f1'},
                new char[]{'m'}
        };
        
    }
    
}
