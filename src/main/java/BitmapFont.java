/*
 * Draws text with per-font glyph images, and for characters a font lacks it falls back to the
 * platform's own character drawing in textColor. Loading reads the metadata file fontlist<id>.bin.
 * It then either cuts every glyph from a sheet image up front, or keeps each glyph's encoded image
 * bytes from font<id>.bin and decodes them into glyphImages only when preload or a draw first
 * needs them. Glyph lookup is a binary search over the sorted charIndex, whose positions also
 * index glyphImages and glyphData.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
	/**
	 * When true, glyphImages is a cache filled on demand from glyphData; when false, every entry
	 * is cut from a sheet image during loading.
	 */
	private boolean useBinaryGlyphs = true;
	private byte[][] glyphData;
	private int glyphWidth = 12;
	private int textColor = 0x66ff;
	private byte glyphsPerRow = 20;
	
	// The code of characters that are available in this font. Sorted.
	private char[] charIndex;
	
	// The glyphs loaded into images for drawing
	private Image[] glyphImages = null;
	
	public static BitmapFont fontSmall = new BitmapFont(0, true);
	public static BitmapFont fontMedium = new BitmapFont(1, true);
	public static BitmapFont fontSymbol = new BitmapFont(2, false);
	
	private BitmapFont() {}
	
	private BitmapFont(int id, boolean useBinaryGlyphs) {
		this.useBinaryGlyphs = useBinaryGlyphs;
		loadFont(id);
	}
	
	private void loadFont(int id) {
		
		try {
			
			// The header is read in a fixed order: glyph width, color, glyphs per row, then a
			// count followed by that many chars. If reading fails, the exception is printed and
			// loading continues with the fields set so far.
			DataInputStream dis = GameWorld.openResource("fontlist" + id + ".bin");
			
			glyphWidth = dis.readInt();
			textColor = dis.readInt();
			glyphsPerRow = dis.readByte();
			charIndex = new char[dis.readInt()];
			for (int i = 0; i < charIndex.length; i++) {
				charIndex[i] = dis.readChar();
			}
			
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Each sheet cell is glyphWidth plus 4 pixels, with 1 pixel trimmed on every side. With
		// glyphWidth 12 and 20 glyphs per row, glyph 21 is the 14x14 region at (17, 17).
		int cellSize = glyphWidth + 4;
		glyphImages = new Image[charIndex.length];
		
		if (!useBinaryGlyphs) {
			Image fontSheet = MathUtil.loadImage("font" + id);
			for (int i = 0; i < charIndex.length; i++) {
				glyphImages[i] = Image.createImage(fontSheet,
					1 + (i % glyphsPerRow) * cellSize, 1 + (i / glyphsPerRow) * cellSize,
					cellSize - 2, cellSize - 2, 0);
			}
		}
		
		if (useBinaryGlyphs) {
			
			glyphData = new byte[charIndex.length][];
			try {
				
				DataInputStream dis = GameWorld.openResource("font" + id + ".bin");
				
				// The glyph count comes from the file, and entry i holds the encoded image for
				// charIndex[i].
				glyphData = new byte[dis.readInt()][];
				for (int i = 0; i < glyphData.length; i++) {
					
					glyphData[i] = new byte[dis.readInt()];
					dis.readFully(glyphData[i]);
				}
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void preload(BitmapFont font, String text) {
		// Sheet fonts already have every image, so there is nothing to decode.
		if (!font.useBinaryGlyphs) {
			return;
		}
		int[] indices = font.charIndices(text);
		for (int i = 0; i < indices.length; i++) {
			if (indices[i] != -1 && font.glyphImages[indices[i]] == null) {
				font.glyphImages[indices[i]] = Image.createImage(
					font.glyphData[indices[i]], 0, font.glyphData[indices[i]].length);
			}
		}
	}
	
	public static void clearCache() {
		// Only the two binary fonts are cleared, because fontSymbol's sheet images cannot be
		// rebuilt from bytes; cleared entries are decoded again on next use.
		if (fontSmall.useBinaryGlyphs) {
			for (int i = 0; i < fontSmall.glyphImages.length; i++) {
				fontSmall.glyphImages[i] = null;
			}
		}
		if (fontMedium.useBinaryGlyphs) {
			for (int i = 0; i < fontMedium.glyphImages.length; i++) {
				fontMedium.glyphImages[i] = null;
			}
		}
	}
	
	// binary search in the sorted character table
	private int indexOf(char ch) {
		// The search stops when the middle entry matches or when mid reaches end. For the table a,
		// c, e and the char 'd', mid goes 1 then 2, and the mismatch at the end returns -1.
		int begin = 0, end = charIndex.length - 1, mid = 0;
		while (true) {
			mid = (begin + end) / 2;
			if (charIndex[mid] == ch) {
				return mid;
			}
			if (mid >= end) {
				return -1;
			}
			if (charIndex[mid] < ch) {
				begin = mid + 1;
			} else {
				end = mid - 1;
			}
		}
	}
	
	private int[] charIndices(String text) {
		int[] indices = new int[text.length()];
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			indices[i] = indexOf(chars[i]);
		}
		return indices;
	}
	
	public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
		int index;
		if ((index = indexOf(ch)) >= 0 && index < charIndex.length) {
			if (useBinaryGlyphs && glyphImages[index] == null) {
				glyphImages[index] = Image.createImage(glyphData[index], 0, glyphData[index].length);
			}
			g.drawImage(glyphImages[index], x, y, Graphics.LEFT | Graphics.TOP);
			return;
		}
		// A character not in the table is drawn with the platform font in textColor.
		g.setColor(textColor);
		g.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
	}
	
	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		int[] indices = charIndices(text);
		// Layout assumes fixed-width glyphs one pixel apart and a height of glyphWidth. With
		// glyphWidth 12, three characters span 39 pixels, so HCENTER moves x left by 19.
		final int width = indices.length * (this.glyphWidth + 1);
		final int height = this.glyphWidth;
		
		int realX = x;
		int realY = y;
		// Any anchor not listed leaves the position as top-left.
		switch (anchor) {
			case Graphics.TOP|Graphics.LEFT:
				break;
			case Graphics.TOP|Graphics.HCENTER:
				realX -= width / 2;
				break;
			case Graphics.TOP|Graphics.RIGHT:
				realX -= width;
				break;
			case Graphics.BOTTOM|Graphics.LEFT:
				realY -= height;
				break;
			case Graphics.BOTTOM|Graphics.HCENTER:
				realX -= width / 2;
				realY -= height;
				break;
			case Graphics.BOTTOM|Graphics.RIGHT:
				realX -= width;
				realY -= height;
				break;
		}
		for (int i = 0; i < indices.length; i++) {
			if (indices[i] != -1) {
				if (useBinaryGlyphs && glyphImages[indices[i]] == null) {
					glyphImages[indices[i]] = Image.createImage(
						glyphData[indices[i]], 0, glyphData[indices[i]].length);
				}
				g.drawImage(glyphImages[indices[i]], realX + i * (this.glyphWidth + 1),
					realY, Graphics.LEFT | Graphics.TOP);
				continue;
			}
			g.setColor(textColor);
			// Fallback characters are drawn one pixel right of their glyph slot.
			g.drawChar(text.charAt(i), realX + 1 + i * (this.glyphWidth + 1),
				realY, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	public final void drawStringBaseline(Graphics g, String text, int x, int y, int anchor) {
		// Only the BASELINE|HCENTER anchor shifts y, and it shifts it by FontPalette.textBaseline.
		if (anchor == (Graphics.BASELINE|Graphics.HCENTER)) {
			y += FontPalette.textBaseline;
		}
		drawString(g, text, x, y, anchor);
	}
	
}
