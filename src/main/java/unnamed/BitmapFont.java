/*
 * Renders text from a bitmap font whose glyphs are stacked vertically in one image, each glyph as
 * wide as its stored width byte. The constructor parses the font data and run-length encodes each
 * glyph's alpha channel. drawString maps the text to glyph indexes, sums their widths, decodes the
 * glyphs into a pixel buffer and draws it with drawRGB, offset by GameView.pendingDx and
 * pendingDy. The charIndexes, drawBuffer and blankRow arrays are static, so every font instance
 * shares them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	public static Hashtable fontCache = new Hashtable();

	public static BitmapFont load(final String fontName,
			final byte[] byteFontData) {
		// On a cache hit byteFontData is ignored, so a second font loaded under an existing name
		// gets the first font's glyphs.
		final BitmapFont cachedFont = (BitmapFont) fontCache.get(fontName);
		if (cachedFont != null) {
			return cachedFont;
		}
		try {
			final BitmapFont f = new BitmapFont(byteFontData);
			fontCache.put(fontName, f);
			return f;
		} catch (final IOException ioe) {
			throw new RuntimeException(ioe.getMessage());
		}
	}

	private String characters;

	private byte[] glyphWidths;

	private int[] glyphOffsets;

	private byte[] pixelData;

	private int glyphHeight;

	public int spaceIndex = -1;

	/**
	 * Fast lookup for chars below 128. A slot value of 0 means unset, so the glyph at index 0 is
	 * still found, but through the indexOf fallback.
	 */
	private byte[] charIndex = new byte[128];

	public static int[] charIndexes;

	private static int[] drawBuffer = null;

	private BitmapFont(final byte[] fontData) throws IOException {
		final DataInputStream in = new DataInputStream(
				new ByteArrayInputStream(fontData));
		// The leading boolean is read and discarded; the character list, one width byte per glyph,
		// and the image follow it.
		in.readBoolean();
		characters = in.readUTF();
		glyphWidths = new byte[characters.length()];
		glyphOffsets = new int[glyphWidths.length];
		in.read(glyphWidths, 0, glyphWidths.length);
		final Image font = Image.createImage(in);
		// All glyphs share one height: a 400-pixel-tall image holding 40 characters gives 10-pixel
		// glyphs.
		glyphHeight = font.getHeight() / glyphWidths.length;

		for (int i = 0; i < glyphWidths.length && i < charIndex.length; i++) {
			final char c = characters.charAt(i);
			if (c < charIndex.length) {
				charIndex[c] = (byte) i;
			}
		}
		buildPixels(font);
	}

	private int indexOfChar(final char c) {
		if (c == ' ') {
			// The index of the space is computed on first use and stays -1 if the font has no
			// space.
			if (spaceIndex == -1) {
				spaceIndex = characters.indexOf(' ');
			}
			return spaceIndex;
		}
		if (c < charIndex.length && charIndex[c] != 0) {
			return charIndex[c];
		}
		// Returns -1 for characters the font lacks, and callers treat those as zero width.
		return characters.indexOf(c);
	}

	private void buildPixels(final Image image) throws IOException {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(data);
		// Sized for the widest possible glyph, which is the full image width.
		final int[] rgbData = new int[image.getWidth() * glyphHeight];
		int rowOffset = 0;
		for (int glyphIndex = 0; glyphIndex < glyphWidths.length; glyphIndex++) {
			glyphOffsets[glyphIndex] = data.size();
			final byte currentWidth = glyphWidths[glyphIndex];
			final int length = currentWidth * glyphHeight;
			// Each glyph is read from x 0 within its own vertical band, using its width as the
			// scan length, so its pixels lie contiguously in rgbData.
			image.getRGB(rgbData, 0, currentWidth, 0, rowOffset, currentWidth,
					glyphHeight);
			rowOffset += glyphHeight;
			for (int i = 0; i < length;) {
				final int alpha = (rgbData[i] >> 24) & 0xff;
				// A visible pixel becomes its alpha byte. A transparent run becomes 0 followed by
				// its length, capped at 127 so it fits in a positive byte, and a run may cross
				// rows within a glyph. Alphas 0,0,0,255,128 encode as 0,3,255,128.
				if (alpha == 0) {
					int blankLength = 1;
					while (true) {
						if (++i >= length) {
							break;
						}
						if (blankLength >= 127) {
							break;
						}
						if ((rgbData[i] & 0xff000000) != 0) {
							break;
						}
						blankLength++;
					}
					out.writeByte(0);
					out.writeByte(blankLength);
				} else {
					out.writeByte(alpha);
					i++;
				}
			}
		}

		pixelData = data.toByteArray();
	}

	/**
	 * Transparent white pixels that are copied for transparent runs; a glyph width held in a byte
	 * is at most 127, so a copy stays within these 128 entries.
	 */
	public static int[] blankRow = new int[128];

	static {
		for (int i = 0; i < blankRow.length; i++) {
			blankRow[i] = 0x00ffffff;
		}
	}

	private void mapChars(final String text) {
		final int length = text.length();
		// This array only grows, so entries past the text length hold stale values; callers read
		// only the first length entries.
		if (charIndexes == null || charIndexes.length < length) {
			charIndexes = new int[length];
		}
		for (int i = 0; i < length; i++) {
			charIndexes[i] = indexOfChar(text.charAt(i));
		}
	}

	public final int stringWidth(final String text) {
		final int length = text.length();
		int width = 0;
		mapChars(text);
		for (int k = 0; k < length; k++) {
			if (charIndexes[k] >= 0) {
				width += glyphWidths[charIndexes[k]];
			}
		}
		return width;
	}

	public final int charWidth(final char c) {
		final int k = indexOfChar(c);
		return (k != -1) ? glyphWidths[k] : 0;
	}

	public final int drawString(final String text, final int x, final int y,
			final Graphics g, final int colour, final int index,
			final int[][] renderCache) {
		int width = 0;
		mapChars(text);
		int i = text.length();
		while (--i >= 0) {
			width += charIndexes[i] == -1 ? 0 : glyphWidths[charIndexes[i]];
		}
		// On a cache hit only the width is recomputed from the text, and the pixels stored at
		// index are drawn unchanged.
		if (renderCache != null && renderCache[index] != null) {
			g.drawRGB(renderCache[index], 0, width, x + GameView.pendingDx, y
					+ GameView.pendingDy, width, glyphHeight, true);
		} else {
			final int icolour = colour & 0xffffff;
			// Empty text, or text whose characters are all missing from the font, gives width 0,
			// and then nothing is drawn or cached.
			if (width > 0) {
				final int bufferSize = width * glyphHeight;

				if (drawBuffer == null || drawBuffer.length < bufferSize) {
					drawBuffer = new int[bufferSize];
				}
				final int len = text.length();
				int k = 0;
				for (int j = 0; j < len; j++) {
					if (charIndexes[j] != -1) {
						// Glyphs are placed side by side in one row-major buffer with a stride of
						// width, and k is the x offset of the next glyph.
						drawGlyph(drawBuffer, k, charIndexes[j], width, icolour);
						k += glyphWidths[charIndexes[j]];
					}
				}
				g
						.drawRGB(drawBuffer, 0, width, x + GameView.pendingDx, y
								+ GameView.pendingDy, width, glyphHeight, true);
				if (renderCache != null) {
					// A copy is stored because drawBuffer is shared and is overwritten by the next
					// uncached draw.
					renderCache[index] = new int[drawBuffer.length];
					System.arraycopy(drawBuffer, 0, renderCache[index], 0,
							drawBuffer.length);
				}
			}
		}
		return width;
	}

	private void drawGlyph(final int[] drawBuffer, final int drawOffset,
			final int glyphIndex, final int drawWidth, final int colour) {
		int pixelOffset = glyphOffsets[glyphIndex];
		final byte width = glyphWidths[glyphIndex];
		int transparentRun = 0;

		int blitOffset = 0;
		int i = glyphHeight;
		while (--i >= 0) {
			final int rowOffset = drawOffset + blitOffset;
			for (int j = 0; j < width; j++) {
				// transparentRun carries a run that started on an earlier row. Adding min - 1 to j
				// skips the copied pixels, and the loop's own increment supplies the final step.
				if (transparentRun > 0) {
					final int min = Math.min(transparentRun, width - j);
					System
							.arraycopy(blankRow, 0, drawBuffer,
									rowOffset + j, min);
					transparentRun -= min;
					j += min - 1;
				} else {
					// Alpha is read back as a signed byte, so 255 arrives as -1. Shifting left by
					// 24 drops the sign-extension bits, so -1 << 24 still yields 0xFF000000.
					final int alpha = pixelData[pixelOffset++];
					int fill;
					if (alpha == 0) {
						// Minus one because the current pixel is the first of the run.
						transparentRun = pixelData[pixelOffset++] - 1;
						// Zero alpha with white RGB, matching the pixels in blankRow.
						fill = 0xffffff;
					} else {
						fill = colour | (alpha << 24);
					}
					drawBuffer[rowOffset + j] = fill;
				}
			}
			blitOffset += drawWidth;
		}
	}
}
