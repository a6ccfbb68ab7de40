/*
 * Draws a centred popup window with a title, word-wrapped text laid out in columns, inline images
 * and up/down scroll arrows. setText splits the text into a line-by-column grid of strings. It
 * then calls initialize, which sizes the window to the text (capped at 384 pixels), centres it on
 * screen and lays out the decorations. addImage must come after setText, because clearText and
 * initialize reset the image count and the scroll limit. Element positions are kept relative to
 * the window origin x,y, which painting adds on, and scrollUp/scrollDown move a clamped vertical
 * text offset that also decides arrow visibility.
 */
package com.talvatra.puzzle;

import android.graphics.Paint;
import android.graphics.Typeface;

public class PopupTextComponent {

	private static final int ANIMATION_ID_BORDER_TOP_LEFT = 0;
	private static final int ANIMATION_ID_BORDER_TOP = 1;
	private static final int ANIMATION_ID_BORDER_TOP_RIGHT = 2;
	private static final int ANIMATION_ID_BORDER_RIGHT = 3;
	private static final int ANIMATION_ID_BORDER_BOTTOM_RIGHT = 4;
	private static final int ANIMATION_ID_BORDER_BOTTOM = 5;
	private static final int ANIMATION_ID_BORDER_BOTTOM_LEFT = 6;
	private static final int ANIMATION_ID_BORDER_LEFT = 7;
	private static final int ANIMATION_ID_BORDER_CENTER = 8;
	/**
	 * Arrow IDs are frames of the separate arrows sprite, so sharing the values 2 and 3 with
	 * border IDs refers to different animations.
	 */
	private static final int ANIMATION_ID_ARROW_UP = 2;
	private static final int ANIMATION_ID_ARROW_DOWN = 3;

	private int x;
	private int y;
	private int width;
	private int height;

	/**
	 * Lowest allowed scroll offset: visible text height minus content height, or 0 when everything
	 * fits.
	 */
	private int textPositionYMin;
	/**
	 * Vertical scroll offset of the text, kept between textPositionYMin and 0; 0 shows the first
	 * line and negative values move the text up.
	 */
	private int textPositionY;

	/**
	 * While setText runs this is the index of the line being filled; afterwards it is the line
	 * count.
	 */
	private int numTextLines;
	private int maxTextLines = 300;
	private int maxTextColumns = Config.MAX_TEXT_COLUMNS_NORMAL_TEXT;
	/**
	 * Text cells indexed [line][column]; the arrays are not grown, so line and column indexes must
	 * stay below maxTextLines and maxTextColumns.
	 */
	private String[][] textLines = new String[maxTextLines][maxTextColumns];

	/**
	 * Text area relative to the window origin as x, y, width, height.
	 */
	private int[] textRect = new int[4];

	private int[][] columnWidthParams = Config.COLUMN_DEF_NORMAL_TEXT;
	/**
	 * Per column: [0] is the left edge offset inside the text area, [1] an extra x offset of 0 or
	 * half the column width.
	 */
	private int[][] columnWidthDrawParams = new int[maxTextColumns + 1][2];

	/**
	 * Image resource IDs in the order their \i markers are met while painting; there is room for
	 * 20.
	 */
	private int[] imagesResIds = new int[20];

	private int numImages;

	private int numberOfCenterElementsInRow;
	private int numberOfCenterElementsInColumn;

	private BitmapFont textFont = ResourceManager.getInstance().getFont(60);
	private BitmapFont titleFont = ResourceManager.getInstance().getFont(59);

	private ScreenElement borderTopLeft;
	private ScreenElement borderTop;
	private ScreenElement borderTopRight;
	private ScreenElement borderRight;
	private ScreenElement borderBottomRight;
	private ScreenElement borderBottom;
	private ScreenElement borderBottomLeft;
	private ScreenElement borderLeft;
	private ScreenElement borderCenter;

	private ScreenElement arrowUp;
	private ScreenElement arrowDown;

	private ScreenElement title;

	/**
	 * Column that the next word goes into on the current line; \t advances it and every new line
	 * resets it.
	 */
	private int currentIndexTextColumn;

	private boolean canScrollUp;
	private boolean canScrollDown;

	/**
	 * All tiles start at 0,0 and get their real positions in initialize. Width must be computed
	 * before countColumnWidthAndAlignment, which scales column percentages by it.
	 */
	public PopupTextComponent() {
		// Load tiles
		MSpriteData popupWindowSprite = ResourceManager.getInstance().getSprite(47);
		MSpriteData popupWindowArrowsSprite = ResourceManager.getInstance().getSprite(37);

		// Create tiles

		borderTopLeft = ScreenElement.createSpriteScreenElement(popupWindowSprite, ANIMATION_ID_BORDER_TOP_LEFT, 0, 0);
		borderTop = ScreenElement.createSpriteScreenElement(popupWindowSprite, ANIMATION_ID_BORDER_TOP, 0, 0);
		borderTopRight = ScreenElement.createSpriteScreenElement(popupWindowSprite, ANIMATION_ID_BORDER_TOP_RIGHT, 0, 0);
		borderRight = ScreenElement.createSpriteScreenElement(popupWindowSprite, ANIMATION_ID_BORDER_RIGHT, 0, 0);
		borderBottomRight = ScreenElement.createSpriteScreenElement(popupWindowSprite, ANIMATION_ID_BORDER_BOTTOM_RIGHT,
				0, 0);
		borderBottom = ScreenElement.createSpriteScreenElement(popupWindowSprite, ANIMATION_ID_BORDER_BOTTOM, 0, 0);
		borderBottomLeft = ScreenElement.createSpriteScreenElement(popupWindowSprite, ANIMATION_ID_BORDER_BOTTOM_LEFT, 0,
				0);
		borderLeft = ScreenElement.createSpriteScreenElement(popupWindowSprite, ANIMATION_ID_BORDER_LEFT, 0, 0);
		borderCenter = ScreenElement.createSpriteScreenElement(popupWindowSprite, ANIMATION_ID_BORDER_CENTER, 0, 0);

		arrowUp = ScreenElement.createSpriteScreenElement(popupWindowArrowsSprite, ANIMATION_ID_ARROW_UP, 0, 0);
		arrowDown = ScreenElement.createSpriteScreenElement(popupWindowArrowsSprite, ANIMATION_ID_ARROW_DOWN, 0, 0);

		// Create text title
		title = ScreenElement.createTextLabelScreenElement("", titleFont, 0, 0, 36, ScreenElement.TEXT_LABEL_SUBTYPE_NONE);

		// Compute size based on preffered size
		computeRealWidthBasedOnPreferredWidth(288);
		// Only width stays fixed from here; initialize recomputes height once the text is known.
		computeRealHeightBasedOnPreferredHeight(384);

		// Column defs
		countColumnWidthAndAlignment();
	}

	/**
	 * Call after setText. Each image lowers the scroll limit by its height plus one line: with a
	 * 24-pixel font and a 100-pixel image, the marker line counts 24 in textHeight but painting
	 * uses 24 + 100 + 24, so the limit drops by 124.
	 */
	public void addImage(int imageResId) {
		imagesResIds[numImages] = imageResId;
		numImages++;
		textPositionYMin -= GameCanvas.getInstance().getImageHeight(imageResId) + textFont.getFontSize();
	}

	/**
	 * Lays the window out for the current text. Height is the text plus top decorations (border,
	 * title, up arrow, with gaps) and bottom decorations (border, down arrow).
	 */
	private void initialize() {
		// Set preffered height
		int decorationsTopHeight = borderTop.getHeight() + 10 + title.getHeight() + 10 + arrowUp.getHeight()
				+ 5;
		int decorationsBottomHeight = borderBottom.getHeight() + 5 + arrowDown.getHeight()
				+ 5;
		int decorationsHeight = decorationsTopHeight + decorationsBottomHeight;
		int textHeight = numTextLines * textFont.getFontSize();
		canScrollUp = false;
		canScrollDown = false;
		computeRealHeightBasedOnPreferredHeight(textHeight + decorationsHeight);

		// Position window at center of screen
		x = (GameCanvas.getInstance().getWidth() - width) / 2;
		y = (GameCanvas.getInstance().getHeight() - height) / 2;

		// Position decorations
		borderTopLeft.setPosition(0, 0);
		borderTop.setPositionY(0);
		// The top-right corner sits just past the run of centre tiles, and its x is reused for the
		// right border and the bottom-right corner.
		borderTopRight.setPosition(borderTopLeft.getRight() + (numberOfCenterElementsInRow * borderCenter.getWidth()), 0);

		borderLeft.setPositionX(0);
		borderRight.setPositionX(borderTopRight.getPositionX());

		borderBottomLeft.setPosition(0, height - borderBottomLeft.getHeight());
		borderBottom.setPositionY(borderBottomLeft.getTop());
		borderBottomRight.setPosition(borderTopRight.getLeft(), borderBottomLeft.getTop());

		// Title
		title.setPositionX((borderRight.getLeft() - borderLeft.getRight()) / 2);
		title.setPositionY(borderTop.getBottom() + 10);

		// Up arrow
		arrowUp.setPositionX(borderRight.getLeft() - arrowUp.getWidth());
		// The arrows sit flush against the inside of the right border, with the up arrow 10 pixels
		// below the title.
		arrowUp.setTop(title.getBottom() + 10);

		// Down arrow
		arrowDown.setPositionX(arrowUp.getPositionX());
		arrowDown.setBottom(borderBottom.getTop() - 5);

		// Define text rect
		textRect[0] = borderTopLeft.getRight() + 5; // X
		textRect[1] = arrowUp.getBottom() + 5; // Y
		textRect[2] = width - (borderLeft.getWidth() + 10 + borderRight.getWidth()); // Width
		textRect[3] = arrowDown.getTop() - arrowUp.getBottom() - 10; // Height
		// Rounds the height down to whole lines, e.g. 250 with a 24-pixel font becomes 10 * 24 =
		// 240. The scroll limit then becomes visible height minus text height when the text
		// overflows, e.g. 240 - 20 * 24 = -240, or 0 when it fits.
		textRect[3] = (textRect[3] / textFont.getFontSize()) * textFont.getFontSize();

		// Compute ymin
		textPositionYMin = Math.min(textRect[3] - textHeight, 0);

		// Enable or disable arrows
		arrowUp.setVisible(canScrollUp);
		arrowDown.setVisible(canScrollDown);

		// Is scrolling necessary?
		checkIfCanScrollUpOrDown();
	}

	/**
	 * Replaces the column table and reallocates the text grid, which drops any text, so call it
	 * before setText. Each row of tab is {percent of window width, alignment code}.
	 */
	public void setColumnsDefinitions(int[][] tab, int maxTextColumns) {
		columnWidthParams = tab;
		this.maxTextColumns = maxTextColumns;
		columnWidthDrawParams = new int[this.maxTextColumns + 1][2];
		textLines = new String[maxTextLines][this.maxTextColumns];
		countColumnWidthAndAlignment();
	}

	/**
	 * Builds cumulative column starts from the percentages and an offset per column: 0 for code
	 * 96, otherwise half the column width. With width 288 and tab {{50,96},{50,0}}, the starts are
	 * 0, 144 and 288 and the offsets are 0 and 72. Any exception, such as a table with fewer rows
	 * than columns, ends the loop and leaves later entries unchanged.
	 */
	private void countColumnWidthAndAlignment() {
		try {
			columnWidthDrawParams[0][0] = 0;
			for (int i = 1; i < columnWidthDrawParams.length; i++) {
				columnWidthDrawParams[i][0] = columnWidthDrawParams[i - 1][0] + (width * columnWidthParams[i - 1][0]) / 100;
				if (columnWidthParams[i - 1][1] == 96) {
					columnWidthDrawParams[i - 1][1] = 0;
				} else {
					columnWidthDrawParams[i - 1][1] = ((width * columnWidthParams[i - 1][0]) / 100) / 2;
				}
			}
		} catch (Exception e) {
		}
	}

	public void setText(String text) {
		clearText();
		// Wrap width is the interior tile width minus 10 pixels.
		int maxTextWidth = ((borderCenter.getWidth() * numberOfCenterElementsInRow) - 10);
		// Splitting on single spaces means \n, \t and \i work only as separate space-delimited
		// tokens.
		String[] words = Utils.splitString(text, ' ');

		for (int i = 0; i < words.length; i++) {
			appendWord(words[i], maxTextWidth);
		}
		// Turns the index of the last filled line into a count; a text ending in \n followed by a
		// space would leave an empty last line, so that line is dropped.
		numTextLines++;
		if (text.endsWith("\\n ")) {
			numTextLines--;
		}
		// Layout depends on the final line count, so it runs only after all words are placed.
		initialize();
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	private void appendWord(String word, int maxTextWidth) {
		// \n starts a new line at column 0.
		if (word.equals("\\n")) {
			numTextLines++;
			currentIndexTextColumn = 0;
		} else if (word.equals("\\t")) {
			// \t moves to the next column on the same line.
			currentIndexTextColumn++;
		} else if (word.equals("\\i")) {
			// \i gets a line of its own: skip past the current line, store the marker, then
			// advance again so the following text starts below it.
			numTextLines++;
			textLines[numTextLines][currentIndexTextColumn] = word;
			numTextLines++;
			currentIndexTextColumn = 0;
		} else if (textLines[numTextLines][currentIndexTextColumn] == null) {
			textLines[numTextLines][currentIndexTextColumn] = word;
		} else if (textFont.getTextWidth(textLines[numTextLines][currentIndexTextColumn] + " " + word) < maxTextWidth) {
			textLines[numTextLines][currentIndexTextColumn] += " " + word;
		} else {
			// Wrapping always returns to column 0, even when a later column was being filled.
			numTextLines++;
			currentIndexTextColumn = 0;
			textLines[numTextLines][currentIndexTextColumn] = word;
		}
	}

	/**
	 * Moves the text down by four lines, clamped at 0; with a 24-pixel font each step is 96
	 * pixels.
	 */
	public void scrollUp() {
		textPositionY += textFont.getFontSize() * 4;
		if (textPositionY > 0)
			textPositionY = 0;

		checkIfCanScrollUpOrDown();
	}

	/**
	 * With a 24-pixel font and a limit of -240, repeated calls give offsets -96, -192, -240.
	 */
	public void scrollDown() {
		textPositionY -= textFont.getFontSize() * 4;
		if (textPositionY < textPositionYMin)
			textPositionY = textPositionYMin;

		checkIfCanScrollUpOrDown();
	}

	/**
	 * Each arrow is shown only while movement in its direction is still possible.
	 */
	private void checkIfCanScrollUpOrDown() {
		canScrollUp = (textPositionY < 0);
		canScrollDown = (textPositionY > textPositionYMin);
		arrowUp.setVisible(canScrollUp);
		arrowDown.setVisible(canScrollDown);
	}

	/**
	 * The scroll limit is left as is here; initialize recomputes it after the new text is placed.
	 */
	private void clearText() {
		textPositionY = 0;
		numTextLines = 0;
		currentIndexTextColumn = 0;
		numImages = 0;

		for (int i = 0; i < textLines.length; i++) {
			for (int j = 0; j < textLines[i].length; j++) {
				textLines[i][j] = null;
			}
		}
	}

	/**
	 * Window first, then text over the background, then the title.
	 */
	public void paint(Graphics g) {
		paintWindow(g);
		paintText(g);
		if (title != null) {
			paintTitle(g);
		}
	}

	private void paintWindow(Graphics g) {
		paintWindowBorder(g);
		paintWindowBackground(g);
		paintScreenElement(g, arrowUp);
		paintScreenElement(g, arrowDown);
	}

	/**
	 * Frame tiles are drawn as grey rectangles of the tile sizes. The edge loops reuse one element
	 * per edge, moving it across tile positions on every paint.
	 */
	private void paintWindowBorder(Graphics g) {
		g.setColor(0xababab);

		// Paint corners
		paintFillrectReplacement(g, borderTopLeft);
		paintFillrectReplacement(g, borderTopRight);
		paintFillrectReplacement(g, borderBottomLeft);
		paintFillrectReplacement(g, borderBottomRight);

		// Paint top and bottom
		for (int tile = 0; tile < numberOfCenterElementsInRow; tile++) {
			borderTop.setPositionX(borderTopLeft.getRight() + (borderTop.getWidth() * tile));
			borderBottom.setPositionX(borderTop.getPositionX());
			g.setColor(0xababab);
			paintFillrectReplacement(g, borderTop);
			paintFillrectReplacement(g, borderBottom);
		}

		// Paint left and right
		for (int tile = 0; tile < numberOfCenterElementsInColumn; tile++) {
			borderLeft.setPositionY(borderTopLeft.getBottom() + (borderLeft.getHeight() * tile));
			borderRight.setPositionY(borderLeft.getPositionY());
			g.setColor(0xababab);
			paintFillrectReplacement(g, borderLeft);
			paintFillrectReplacement(g, borderRight);
		}

	}

	/**
	 * The interior is filled in white one centre-tile rectangle at a time, moving the single
	 * borderCenter element.
	 */
	private void paintWindowBackground(Graphics g) {
		// Paint center elements
		for (int row = 0; row < numberOfCenterElementsInColumn; row++) {

			borderCenter.setPositionY(borderTopLeft.getBottom() + ((borderCenter.getHeight()) * row));

			for (int column = 0; column < numberOfCenterElementsInRow; column++) {

				// Paint backgound
				borderCenter.setPositionX(borderTopLeft.getRight() + ((borderCenter.getWidth()) * column));
				g.setColor(0xffffff);
				paintFillrectReplacement(g, borderCenter);
			}
		}
	}

	private void paintFillrectReplacement(Graphics g, ScreenElement screenElement) {
		g.fillRect(screenElement.getPositionX() + x, screenElement.getPositionY() + y, screenElement.getWidth(),
				screenElement.getHeight());
	}

	/**
	 * Strings are drawn in a monospace system font of size 12, while line spacing and wrapping use
	 * textFont's size.
	 */
	private void paintText(Graphics g) {
		g.setFont(Typeface.MONOSPACE, Paint.Style.FILL, 0xFF000000, 12, Paint.Align.LEFT);

		// The caller's clip is saved so that it can be restored after drawing is limited to the
		// text area.
		int clipXTemp = g.getClipX();
		int clipYTemp = g.getClipY();
		int clipWidthTemp = g.getClipWidth();
		int clipHeightTemp = g.getClipHeight();

		g.setClip(textRect[0] + x, textRect[1] + y, textRect[2], textRect[3]);
		int currentImageIndex = 0;
		int drawX = textRect[0] + x;
		int drawY = textRect[1] + textPositionY + y;
		// Each column walks every line from the top, and empty cells still advance one line, so a
		// line stays at the same height in all columns.
		for (int column = 0; column < maxTextColumns; column++) {
			int columnX = drawX + columnWidthDrawParams[column][0] + columnWidthDrawParams[column][1];
			int lineY = drawY;
			for (int row = 0; row < numTextLines; row++) {
				if (textLines[row][column] != null) {
					// An image takes a blank line above and below itself. The image index is
					// shared across columns, so images are used in column-then-line order; IDs of
					// 0 or less draw nothing and take no height.
					if (textLines[row][column].equals("\\i")) {
						if (imagesResIds[currentImageIndex] > 0) {
							lineY += textFont.getFontSize();
							GameCanvas.getInstance().drawImageId(g, imagesResIds[currentImageIndex], columnX, lineY, 96);
							lineY += GameCanvas.getInstance().getImageHeight(imagesResIds[currentImageIndex]);
							lineY += textFont.getFontSize();
							currentImageIndex++;
						}
					} else {
						g.drawSystemString(textLines[row][column], columnX, lineY);
						lineY += textFont.getFontSize();
					}
				} else {
					lineY += textFont.getFontSize();
				}
			}
		}

		g.setClip(clipXTemp, clipYTemp, clipWidthTemp, clipHeightTemp);
	}

	private void paintTitle(Graphics g) {
		paintScreenElement(g, title);
	}

	/**
	 * Shifts the element to screen coordinates for painting, then back, so stored positions stay
	 * relative to the window.
	 */
	private void paintScreenElement(Graphics g, ScreenElement screenElement) {
		screenElement.setPositionX(screenElement.getPositionX() + x);
		screenElement.setPositionY(screenElement.getPositionY() + y);
		screenElement.paint(g);
		screenElement.setPositionX(screenElement.getPositionX() - x);
		screenElement.setPositionY(screenElement.getPositionY() - y);
	}

	/**
	 * Adds the window origin to the x and y of arrowUp's rectangle.
	 */
	public int[] getArrowUp() {
		int[] rect = arrowUp.getRectInScreenSpace();
		rect[0] += x;
		rect[1] += y;
		return rect;
	}

	public int[] getArrowDown() {
		int[] rect = arrowDown.getRectInScreenSpace();
		rect[0] += x;
		rect[1] += y;
		return rect;
	}

	/**
	 * Returns the value in screen coordinates, adding the window origin.
	 */
	public int getBottom() {
		return borderBottom.getBottom() + y;
	}

	public int getRight() {
		return borderRight.getRight() + x;
	}

	/**
	 * Wrapping and line height change only from the next setText.
	 */
	public void setFont(BitmapFont font) {
		textFont = font;
	}

	/**
	 * Rounds down to whole centre tiles: with 16-pixel side borders and 32-pixel centre tiles,
	 * (288 - 32) / 32 = 8 tiles, so width = 8 * 32 + 32 = 288.
	 */
	private void computeRealWidthBasedOnPreferredWidth(int preferredWidth) {
		numberOfCenterElementsInRow = (preferredWidth - (borderLeft.getWidth() + borderRight.getWidth()))
				/ borderCenter.getWidth();
		width = (numberOfCenterElementsInRow * borderCenter.getWidth()) + borderLeft.getWidth() + borderRight.getWidth();
	}

	/**
	 * Caps at 384, rounds down to whole tiles, then adds one tile if the result is short of the
	 * preference and still fits in 384. With 16-pixel borders and 32-pixel tiles, 300 gives 8
	 * tiles (288), which is bumped to 9 tiles (320).
	 */
	private void computeRealHeightBasedOnPreferredHeight(int preferredHeight) {
		if (preferredHeight > 384) {
			preferredHeight = 384;
			canScrollDown = true;
		}
		numberOfCenterElementsInColumn = (preferredHeight - (borderTop.getHeight() + borderBottom.getHeight()))
				/ borderCenter.getHeight();
		height = (numberOfCenterElementsInColumn * borderCenter.getHeight()) + borderTop.getHeight() + borderBottom.getHeight();
		if (height < preferredHeight && height < 384 && height + borderCenter.getHeight() <= 384) {
			height += borderCenter.getHeight();
			numberOfCenterElementsInColumn++;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Overridden by the centring in initialize on the next setText.
	 */
	public void setPositionX(int x) {
		this.x = x;
	}

	public void setPositionY(int y) {
		this.y = y;
	}

	public int getPositionX() {
		return x;
	}

	public int getPositionY() {
		return y;
	}

}
