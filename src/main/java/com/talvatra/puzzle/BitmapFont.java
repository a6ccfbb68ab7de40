package com.talvatra.puzzle;

import java.io.DataInputStream;
import java.io.InputStream;

public class BitmapFont {
	public static final int TYPE_SYSTEM = 0;
	public static final int TYPE_BITMAP = 1;

	private static final int SPACE_BETWEEN_CHARACTERS = 1;
	
	private int type;
	
	private int imageResId;
	
	private short[] characters;
	private short[] charactersPositionX;
	private short[] charactersPositionY;
	private short[] charactersWidth;
	private short[] charactersHeight;
	private short[] charactersOffsetX;
	private short[] charactersOffsetY;
	private int fontSize;

	/**
	 * All fields keep their defaults: type is TYPE_SYSTEM (0) and fontSize is 0.
	 */
	public BitmapFont(int color, int face, int style, int size, int outColor) {
	}

	public BitmapFont(InputStream configurationFileInputStream, int imageResId)
			throws Exception {
		super();
		type = TYPE_BITMAP;
		readFontConfigFromBinaryFile(configurationFileInputStream);
		this.imageResId = imageResId;
	}

	/**
	 * Load the characters from an input stream.
	 * 
	 * @param configFileInputStream
	 *            the buffer to load the font from
	 * @throws Exception
	 *             if the stream cannot be read
	 */
	private void readFontConfigFromBinaryFile(InputStream configFileInputStream)
			throws Exception {
		/*
		 * --- HEADER --- (2 bytes) SIZE short (2 bytes) NUM CHARACTERS short
		 * 
		 * --- PER CHARACTER --- (2 bytes) CHARACTER_N (2 bytes)
		 * POSITION_X_CHARACTER_N (2 bytes) POSITION_Y_CHARACTER_N (2 bytes)
		 * WIDTH_CHARACTER_N (2 bytes) HEIGHT_CHARACTER_N (2 bytes)
		 * OFFSET_X_CHARACTER_N (2 bytes) OFFSET_Y_CHARACTER_N
		 */

		DataInputStream dis = new DataInputStream(configFileInputStream);

		// DataInputStream reads big-endian shorts. Each character record is 7 shorts (14 bytes),
		// so 95 characters take 4 + 95 * 14 = 1334 bytes. A negative count throws
		// NegativeArraySizeException, and a short stream throws EOFException.
		fontSize = dis.readShort();
		int numCharacters = dis.readShort();

		characters = new short[numCharacters];
		charactersPositionX = new short[numCharacters];
		charactersPositionY = new short[numCharacters];
		charactersWidth = new short[numCharacters];
		charactersHeight = new short[numCharacters];
		charactersOffsetX = new short[numCharacters];
		charactersOffsetY = new short[numCharacters];

		for (int i = 0; i < numCharacters; i++) {
			characters[i] = dis.readShort();
			charactersPositionX[i] = dis.readShort();
			charactersPositionY[i] = dis.readShort();
			charactersWidth[i] = dis.readShort();
			charactersHeight[i] = dis.readShort();
			charactersOffsetX[i] = dis.readShort();
			charactersOffsetY[i] = dis.readShort();
		}

		// Closing the wrapper also closes the given stream.
		dis.close();
	}

	public void paintString(Graphics g, String str, int x, int y) {
		// 96 sets none of the bits 2, 4, 8 or 0x10 tested below, so the text is drawn with no
		// anchor shift.
		paintString(g, str, x, y, 96);
	}

	public void paintString(Graphics g, String str, int x, int y, int anchor) {
		int posX = 0;
		int posY = 0;

		if(type == TYPE_SYSTEM) {
			if ((anchor & 0x10) != 0) {
				y -= fontSize / 2;
			}
		
		}else {
			g.getClipX();
			g.getClipY();
			g.getClipWidth();
			g.getClipHeight();
	
			// Bit 4 centers horizontally and bit 2 right-aligns. Centering wins when both are set.
			if ((anchor & 4) != 0) {
				posX = -getTextWidth(str) / 2;
			} else if ((anchor & 2) != 0) {
				posX = -getTextWidth(str);
			}
	
			// Bit 0x10 centers vertically and bit 8 bottom-aligns. Centering wins when both are
			// set.
			if ((anchor & 0x10) != 0) {
				posY = -(getFontSize() / 2);
			} else if ((anchor & 8) != 0) {
				posY = -getFontSize();
			}
	
			for (int idx = 0; idx < str.length(); idx++) {
				// Characters missing from the font draw as glyph 0.
				int position = getCharacterIndex(str.charAt(idx));
	
				int positionX = charactersPositionX[position];
				int positionY = charactersPositionY[position];
				int width = charactersWidth[position];
				int height = charactersHeight[position];
				// The whole atlas image is shifted so that this glyph's cell lands at the pen
				// position. The clip below limits drawing to that cell.
				int xCharacter = x - positionX
						+ charactersOffsetX[position] + posX;
				int yCharacter = y - positionY
						+ charactersOffsetY[position] + posY;
				g.clipRect(x + charactersOffsetX[position] + posX, y
						+ charactersOffsetY[position] + posY, width, height);
	
				GameCanvas.getInstance().drawImageId(g, imageResId, xCharacter,
						yCharacter, 96);
	
				// Example: widths 5 and 6 with zero offsets place the second glyph at 5 + 1 = 6.
				posX += charactersWidth[position]
						+ SPACE_BETWEEN_CHARACTERS
						+ charactersOffsetX[position];
			}
		}
	}

	public void paintText(Graphics g, String[] str, int x, int y, int anchor) {
			if(type == TYPE_SYSTEM) {
				for(int idx = 0; idx < str.length; idx++){
					paintString(g, str[idx], x, y, anchor);
					y += fontSize;
				}
			} else {
				if ((anchor & 0x10) != 0) {
					// Lines are fontSize apart. Example: 3 lines of size 10 with 0x10 move y up by
					// 15. Each line is then painted from its top, without the vertical anchor bits.
					y -= (getFontSize() * str.length) / 2;
				} else if ((anchor & 8) != 0) {
					y -= getFontSize() * str.length;
				}
		
				for(int i=0;i<str.length;i++){
					paintString(g, str[i], x, y + (fontSize * i), anchor & ~0x18);
				}
			}
	}

	/**
	 * Obtain the text width.
	 * 
	 * @param text
	 *            the text
	 * @return the text width, or -1 for system fonts
	 */
	public int getTextWidth(String text) {
		if(type != TYPE_SYSTEM) {
			int widthText = 0;
	
			for (int idx = 0; idx < text.length(); idx++) {
				int position = getCharacterIndex(text.charAt(idx));
				widthText += charactersWidth[position] + charactersOffsetX[position];
			}
	
			// Adds one spacing between each pair of characters. An empty string yields -1.
			widthText += (text.length() - 1) * SPACE_BETWEEN_CHARACTERS;
			return widthText;
		} else {
			// system fonts are not measured
			return -1;
		}
	}

	/**
	 * Return the character index.
	 * 
	 * @param character
	 *            the character
	 * @return the character index, or 0 if the character is unknown
	 */
	private int getCharacterIndex(char character) {
		for (int i = 0; i < characters.length; i++) {

			// Compares as signed shorts, so characters above 0x7FFF must be stored as their
			// negative short value. The first matching entry wins.
			if ((short) character == characters[i])
				return i;
		}

		return 0;
	}

	/**
	 * Obtain the font size (height of the character)
	 * 
	 * @return the font size
	 */
	public int getFontSize() {
		return fontSize;
	}

	public int getCharacterHeight(char c) {
		int position = getCharacterIndex(c);

		// Unknown characters report glyph 0's height.
		return charactersHeight[position];
	}

	public int getCharacterOffsetY(char c) {
		int position = getCharacterIndex(c);

		return charactersOffsetY[position];
	}

}
