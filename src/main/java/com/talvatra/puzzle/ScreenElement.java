/*
 * Represents one drawable item on the game screen: an image, an animated sprite, a bitmap-font
 * label or text block, a solid rectangle, or a word-wrapped popup window, chosen by the type
 * constant fixed at construction. Static factory methods fill in only the fields their type uses,
 * then size the box in rect and turn the anchor flags into an offset. Each frame, update advances
 * image scrolling or sprite animation, and paint dispatches on type. rect holds an offset from the
 * draw position plus width and height, and every geometry getter converts it to screen space
 * through getRectInScreenSpace.
 */
package com.talvatra.puzzle;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

import java.util.Vector;

public class ScreenElement {

	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_SPRITE = 1;
	public static final int TYPE_TEXT_LABEL = 2;
	public static final int TYPE_TEXT = 3;
	public static final int TYPE_POPUP_WINDOW = 4;
	public static final int TYPE_SOLID_COLOR = 5;

	/**
	 * The per-resolution tables here and TEXT_SIZE have four entries each, so
	 * ResourceManager.currentResolution must stay in 0..3.
	 */
	private static final int[] TOP_BORDER_OFFSET_Y = { 4, 16, 16, 4 };
	private static final int[] BOTTOM_BORDER_OFFSET_Y = { 0, -10, -10, 0 };
	private static final int BORDER_MARGIN = 4;
	private static final int BORDER_COLOR = 0xFFFF5401;

	public static final int TEXT_LABEL_SUBTYPE_LSFK = 0;
	public static final int TEXT_LABEL_SUBTYPE_RSFK = 1;
	public static final int TEXT_LABEL_SUBTYPE_MENUITEM = 2;
	public static final int TEXT_LABEL_SUBTYPE_NONE = 3;

	public static final float[] TEXT_SIZE = { 12, 20, 20, 10 };
	
	/**
	 * Image ids for successive \i markers in popup text: the n-th marker draws the n-th id, and
	 * the Play table is used when GameCanvas.isXperiaPlay is set.
	 */
	private static final int [] imagesResIds = {
			12, 11, 10, 16, 13, 15, 17, 14, 204, 205
	};
	
	private static final int [] imagesResIdsPlay = {
		208, 12, 11, 10, 16, 13, 206, 209, 15, 17, 14, 204, 211, 205, 207, 210
	};
	
	/**
	 * Text lines reserved for each popup image, filled by splitToLines as image height / text size
	 * + 1, truncated; e.g. a 45-pixel image at size 20 gives 3. Entries for images that are not
	 * used stay 0.
	 */
	private int [] imagesLinesNo = new int [imagesResIds.length]; 
	private int [] imagesLinesNoPlay = new int [imagesResIdsPlay.length];
	public static final Paint.Style TEXT_STYLE = Paint.Style.FILL;
	public static final Paint.Align TEXT_ALIGN = Paint.Align.LEFT;
	public static final int TEXT_COLOR = 0xFF000000;
	private Typeface fontTypeface;	
	private BitmapFont font;
	private String[] textLines;
	private String text;
	private int type;
	private int x, y;
	private int offsetY;
	private boolean visible;
	private int anchor;
	/**
	 * Offset of the box's left and top from (x, y) in [0] and [1], and width and height in [2] and
	 * [3].
	 */
	private int[] rect = new int[4];
	/**
	 * Reused output buffer: getRectInScreenSpace overwrites and returns this same array on every
	 * call, so callers must copy any values they want to keep.
	 */
	private int[] rectInScreenSpace = new int[4];
	private int imageResId;
	private int id = -1;
	private int color;
	private MSimpleAnimationPlayer player;
	private int numHorizontalRepeats;
	private int numVerticalRepeats;
	private int dx;
	private int dy;
	/**
	 * Milliseconds left until the image's next scroll step; reloaded from delayMs after each step.
	 */
	private int currentDelayMs;
	private int delayMs;
	private int startOffsetX;
	private int startOffsetY;
	private int textSubtype;
	private boolean itemSelected;
	/**
	 * Static, so every popup shares it, and each popup creation replaces it.
	 */
	private static Gradient borderGradient;
	private boolean paintBorder;
	
	private ScreenElement(int type, int x, int y) {
		this.type = type;
		this.visible = true;
		this.x = x;
		this.y = y;
	}

	/**
	 * Width comes from the font's measurement of the text and height from its font size, before
	 * the anchor turns them into an offset; the subtype is only stored for getTextSubtype.
	 */
	public static ScreenElement createTextLabelScreenElement(String text,
			BitmapFont font, int x, int y, int anchor, int subtype) {
		ScreenElement textScreenElement = new ScreenElement(TYPE_TEXT_LABEL, x,
				y);
		textScreenElement.textSubtype = subtype;
		textScreenElement.font = font;
		textScreenElement.text = text;
		textScreenElement.anchor = anchor;
		textScreenElement.rect[2] = font.getTextWidth(text);
		textScreenElement.rect[3] = font.getFontSize();
		textScreenElement.computeRectBasedOnAnchorAndDrawPosition();
		return textScreenElement;
	}
	
	/**
	 * rect[1] is set first, but computeRectBasedOnAnchorAndDrawPosition overwrites it when the
	 * anchor has a vertical-center or bottom bit, so the given y only survives for other anchors.
	 */
	public void setNewDimension(int w, int h, int y){
		rect[1] = y;
		rect[2] = w;
		rect[3] = h;
		computeRectBasedOnAnchorAndDrawPosition();
	}

	public static ScreenElement createTextScreenElement(String[] textLines,
			BitmapFont font, int x, int y, int anchor) {
		ScreenElement se = new ScreenElement(TYPE_TEXT, x, y);
		se.textLines = textLines;
		se.font = font;
		se.anchor = anchor;
		// Size must be known before the anchor offset is computed, because that offset is derived
		// from rect[2] and rect[3].
		se.computeWidthAndHeightBasedOnTextLines();
		se.computeRectBasedOnAnchorAndDrawPosition();
		return se;
	}

	public static ScreenElement createImageScreenElement(int imageResId, int x,
			int y, int anchor, int numHorizontalRepeats, int numVerticalRepeats,
			int dx, int dy, int startOffsetX, int startOffsetY, int delayMs) {
		ScreenElement imageScreenElement = new ScreenElement(TYPE_IMAGE, x, y);
		imageScreenElement.imageResId = imageResId;
		imageScreenElement.anchor = anchor;
		imageScreenElement.numVerticalRepeats = numVerticalRepeats;
		imageScreenElement.numHorizontalRepeats = numHorizontalRepeats;
		// The box covers the whole tiled area: one image's size times the repeat counts.
		imageScreenElement.rect[2] = GameCanvas.getInstance().getImageWidth(
				imageResId)
				* numHorizontalRepeats;
		imageScreenElement.rect[3] = GameCanvas.getInstance().getImageHeight(
				imageResId)
				* numVerticalRepeats;
		imageScreenElement.computeRectBasedOnAnchorAndDrawPosition();
		imageScreenElement.dx = dx;
		imageScreenElement.dy = dy;
		imageScreenElement.startOffsetX = startOffsetX;
		imageScreenElement.startOffsetY = startOffsetY;
		imageScreenElement.delayMs = delayMs;
		imageScreenElement.currentDelayMs = delayMs;
		return imageScreenElement;
	}

	/**
	 * One untiled copy with dx and dy of zero, so update never moves it.
	 */
	public static ScreenElement createImageScreenElement(int imageResId, int x,
			int y, int anchor) {
		return createImageScreenElement(imageResId, x, y, anchor, 1, 1, 0, 0, 0,
				0, 0);
	}

	public static ScreenElement createSpriteScreenElement(
			MSpriteData spriteData, int animationId, int x, int y) {
		ScreenElement spriteScreenElement = new ScreenElement(TYPE_SPRITE, x, y);
		spriteScreenElement.player = new MSimpleAnimationPlayer(spriteData, x,
				x);
		spriteScreenElement.player.setSpriteX(x);
		spriteScreenElement.player.setSpriteY(y);
		if (animationId >= 0) {
			spriteScreenElement.player.setAnimation(animationId);
		}
		// The box is the player's first collision rectangle; a sprite without one keeps a
		// zero-size box at its position.
		if (spriteScreenElement.player.getNumberOfCollisionRect() > 0) {
			spriteScreenElement.rect[0] = spriteScreenElement.player
					.getCollisionRect(0)[0];
			spriteScreenElement.rect[1] = spriteScreenElement.player
					.getCollisionRect(0)[1];
			spriteScreenElement.rect[2] = spriteScreenElement.player
					.getCollisionRect(0)[2];
			spriteScreenElement.rect[3] = spriteScreenElement.player
					.getCollisionRect(0)[3];
		}
		return spriteScreenElement;
	}
	
	public static ScreenElement createPopupWindowScreenElement(String text, int x, int y,
					int w, int h) {
		ScreenElement popupWindowScreenElement = new ScreenElement(
						TYPE_POPUP_WINDOW, x, y);
		// Surrounds the text with the two-character \n markers. The first marker makes
		// splitToLines start with an empty line, and the last one flushes the final line, which is
		// otherwise only emitted on a marker or an overflow.
		popupWindowScreenElement.text = "\\n "+text+" \\n";
		popupWindowScreenElement.rect[2] = w; // popup width							
		popupWindowScreenElement.rect[3] = h; // popup height
		// Wrapping uses rect[2] as the line width, so the size must be stored before initPopup
		// runs.
		popupWindowScreenElement.initPopup();
		borderGradient = new Gradient(GradientDrawable.Orientation.TOP_BOTTOM, 0xFFD6DBBF, 0xFFFEFFE8);
		return popupWindowScreenElement;
	}
	
	public void initPopup() {		
		// The typeface must be loaded before splitToLines, which measures words with it.
		fontTypeface = Typeface.createFromAsset(GameCanvas.getInstance().getContext().getAssets(), "fonts/comic.ttf");
		String[] words = Utils.splitString(text, ' ');
		textLines = splitToLines(words, getWidth());
	}

	/**
	 * Greedily packs space-separated words into lines narrower than maxWidth, measuring them with
	 * a Paint set up like the one paintPopup draws with. A \n token ends the current line. A \i
	 * token ends it, adds a \i placeholder line and records how many text lines the next table
	 * image needs. Example with maxWidth 100: "hello world " measuring 110 is cut back to "hello
	 * ", which is emitted, and "world" is retried on a new line.
	 */
	private String[] splitToLines(String[] words, int maxWidth) {
		String nl = "\\n";
		String im = "\\i";
		Vector<String> lines = new Vector<String>();
		String temp = "";
		Paint p = new Paint();
		p.setTypeface(fontTypeface);
		p.setStyle(TEXT_STYLE);
		p.setColor(TEXT_COLOR);
		p.setTextSize(TEXT_SIZE[ResourceManager.currentResolution]);
		p.setTextAlign(TEXT_ALIGN);
		int i;
		float w;
		float[] widths;
		int imageCounter = 0;
		for (i = 0; i < words.length; i++) {
			if (words[i].equals(nl)) {
				lines.add(temp);
				temp = "";
				continue;
			}
			if (words[i].equals(im)) {
				lines.add(temp);
				temp = "";
				lines.add(im);
				// Only the table matching the flag is written, so the ternary inside always picks
				// that same table.
				if(GameCanvas.isXperiaPlay){
				imagesLinesNoPlay[imageCounter] = (int) (ResourceManager.getInstance()
				.getImage(GameCanvas.isXperiaPlay ? imagesResIdsPlay[imageCounter] : imagesResIds[imageCounter]).getHeight()
				/ TEXT_SIZE[ResourceManager.currentResolution] + 1);				
				}
				else{
					imagesLinesNo[imageCounter] = (int) (ResourceManager.getInstance()
							.getImage(GameCanvas.isXperiaPlay ? imagesResIdsPlay[imageCounter] : imagesResIds[imageCounter]).getHeight()
							/ TEXT_SIZE[ResourceManager.currentResolution] + 1);	
				}
				// Counts markers so the n-th \i pairs with the n-th image id.
				imageCounter++;
				continue;
			}

			temp += words[i] + " ";
			widths = new float[temp.length()];
			p.getTextWidths(temp, widths);
			w = 0;
			for (int j = 0; j < widths.length; j++) {
				w += widths[j];
				// On overflow the last word and its trailing space are cut and the line is kept;
				// i-- retries that word on a fresh line. A word wider than a line on its own
				// keeps that line.
				if (w >= maxWidth) {
					// we have to reduce the temp string and
					// go back to the shorter one
					if (temp.length() > words[i].length() + 1) {
						temp = temp.substring(0, temp.length()
								- words[i].length() - 1);
						i--;
					}
					lines.add(temp);
					temp = "";
					break;
				}
			}
		}

		String[] result = new String[lines.size()];
		for (i = 0; i < result.length; i++) {
			result[i] = lines.elementAt(i);
		}
		return result;
	}

	public static ScreenElement createSolidColorScreenElement(int color, int x, int y,
					int width, int height, int anchor){
		ScreenElement solidColor = new ScreenElement(TYPE_SOLID_COLOR, x, y);
		solidColor.color = color;
		solidColor.rect[2] = width;
		solidColor.rect[3] = height;
		solidColor.anchor = anchor;
		solidColor.computeRectBasedOnAnchorAndDrawPosition();
		return solidColor;
	}
	
	/**
	 * Draws at the element's stored position.
	 */
	public synchronized void paint(Graphics g) {
		paint(g, x, y);
	}

	public synchronized void paint(Graphics g, int _x, int _y) {
		if (!visible) {
			return;
		}
		switch (type) {
		case TYPE_IMAGE:
			// Resets the clip to the full canvas so that a clip left by earlier drawing, such as
			// the popup clip, does not cut the image.
			g.setClip(0, 0, GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight());
			GameCanvas.getInstance().drawImageId(g, imageResId, _x, _y, anchor);
			// The border box is centered on (_x, _y) and sized to a single copy of the image.
			if(paintBorder){
				g.setColor(BORDER_COLOR);
				int w = ResourceManager.getInstance().getImage(imageResId).getWidth();
				int h = ResourceManager.getInstance().getImage(imageResId).getHeight();
				g.drawRect(_x-w/2, _y-h/2, w, h);
			}
			break;
		case TYPE_SPRITE:
			player.setSpriteX(_x);
			player.setSpriteY(_y);
			player.drawFrame(g);
			break;
		case TYPE_TEXT_LABEL:
			font.paintString(g, text, _x, _y, anchor);
			break;
		case TYPE_TEXT:
			font.paintText(g, textLines, _x, _y, anchor);
			break;
		case TYPE_POPUP_WINDOW:
			// Popups draw at their stored x and y; the _x and _y arguments are not used for them.
			paintPopup(g);
			break;		
		case TYPE_SOLID_COLOR:
			g.setColor(color);
			// rect[0] and rect[1] are the anchor offsets, so the fill lands on the anchored box.
			g.fillRect(rect[0] + _x, rect[1] + _y, rect[2], rect[3]);
			break;	
		}
	}
	

	
	private void paintPopupBackground(Graphics g) {
		// The gradient extends BORDER_MARGIN pixels beyond the box on every side.
		borderGradient.setBounds(x-BORDER_MARGIN, y-BORDER_MARGIN, getWidth()+BORDER_MARGIN*2, getHeight()+BORDER_MARGIN*2);
		borderGradient.paint(g);
		// paint border
		int borderLeftW = ResourceManager.getInstance()
				.getImage(196).getWidth();
		g.drawImage(ResourceManager.getInstance().getImage(
				196), x - BORDER_MARGIN,
				y - BORDER_MARGIN + TOP_BORDER_OFFSET_Y[ResourceManager.currentResolution], 34);
		g.drawImage(ResourceManager.getInstance().getImage(
				197), x + getWidth(),
				y - BORDER_MARGIN + TOP_BORDER_OFFSET_Y[ResourceManager.currentResolution],
				96);
		g.drawImage(ResourceManager.getInstance().getImage(
				194), x - BORDER_MARGIN - borderLeftW,
				y - BORDER_MARGIN + TOP_BORDER_OFFSET_Y[ResourceManager.currentResolution],
				72);
		g.drawImage(ResourceManager.getInstance().getImage(
				195), x - BORDER_MARGIN - borderLeftW, y + getHeight()
									+ BOTTOM_BORDER_OFFSET_Y[ResourceManager.currentResolution],
									96);
		
	}

	/**
	 * Lays out lines from the top of the box plus offsetY, one TEXT_SIZE step per line. Each \i
	 * line draws the next image centered horizontally and half its reserved height down, then
	 * pushes all later lines down by the whole reserved height. Example at size 20 with 3 reserved
	 * lines: the image is drawn 30 pixels below its line, and the text after it moves down 60
	 * pixels.
	 */
	private void paintPopup(Graphics g) {
		paintPopupBackground(g);
		
		g.setFont(fontTypeface, TEXT_STYLE, TEXT_COLOR, TEXT_SIZE[ResourceManager.currentResolution], TEXT_ALIGN);
		int imageCounter = 0;

		int imageOffsetY = 0;
		for (int i = 0; i < textLines.length; i++) {
			// Reapplied for each line so text and images stay inside the popup box; lines scrolled
			// outside it by offsetY are hidden.
			g.setClip(x, y, getWidth(), getHeight());
			if (textLines[i].equals("\\i")) {
				int imageY = y + (int)(i * TEXT_SIZE[ResourceManager.currentResolution]) + offsetY;

				// to center the image
				if(GameCanvas.isXperiaPlay){
					imageY += imagesLinesNoPlay[imageCounter] * TEXT_SIZE[ResourceManager.currentResolution]/2;
				}
				else{
					imageY += imagesLinesNo[imageCounter] * TEXT_SIZE[ResourceManager.currentResolution]/2;
				}

				imageY+=imageOffsetY;
				
				g.drawImage(
						ResourceManager.getInstance().getImage(
								GameCanvas.isXperiaPlay ? imagesResIdsPlay[imageCounter] : imagesResIds[imageCounter]
										),
						x + getWidth()/2, imageY, 20);				
				if(GameCanvas.isXperiaPlay){
					imageOffsetY+=imagesLinesNoPlay[imageCounter] * TEXT_SIZE[ResourceManager.currentResolution];
				}
				else{
					imageOffsetY+=imagesLinesNo[imageCounter] * TEXT_SIZE[ResourceManager.currentResolution];
				}
				imageCounter ++;
				continue;
			}
			g.drawSystemString(textLines[i], x,
					(y + (int)(i * TEXT_SIZE[ResourceManager.currentResolution]) + offsetY + imageOffsetY));
		}
	}

	/**
	 * For images, the countdown drops by timeDelta and one dx, dy step is taken once it falls
	 * below zero, after which the countdown is reloaded. Example: delayMs 100 with 30 ms frames
	 * steps on the fourth call (100 - 120 = -20). Sprites only advance their animation.
	 */
	public void update(int timeDelta) {
		switch (type) {
		case TYPE_IMAGE:
			currentDelayMs -= timeDelta;
			if (currentDelayMs < 0) {
				// Static images return before the countdown is reloaded.
				if (dx == 0 && dy == 0) {
					return;
				}
				currentDelayMs = delayMs;
				x += dx;
				y += dy;

				// Passing the right or bottom canvas edge wraps that coordinate to startOffsetX or
				// startOffsetY; only these two edges are checked.
				if (x > GameCanvas.getInstance().getWidth()) {
					x = startOffsetX;
				}
				if (y > GameCanvas.getInstance().getHeight()) {
					y = startOffsetY;
				}
			}
			break;
		case TYPE_SPRITE:
			player.update();
			break;
		default:
			break;
		}
	}

	public void setFont(BitmapFont font) {
	}

	/**
	 * Resizes the box to a single untiled copy of the new image, so earlier repeat counts no
	 * longer affect it.
	 */
	public void setImage(int imageId) {
		imageResId = imageId;
		rect[2] = GameCanvas.getInstance().getImageWidth(imageResId);
		rect[3] = GameCanvas.getInstance().getImageHeight(imageResId);
		computeRectBasedOnAnchorAndDrawPosition();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Refreshes the shared buffer from x, y and rect on each call, so the result reflects moves
	 * made since the last call.
	 */
	public int[] getRectInScreenSpace() {
		updateRectInScreenSpace();
		return rectInScreenSpace;
	}

	public void updateRectInScreenSpace() {
		rectInScreenSpace[0] = x + rect[0];
		rectInScreenSpace[1] = y + rect[1];
		rectInScreenSpace[2] = rect[2];
		rectInScreenSpace[3] = rect[3];
	}

	// anchor bits: 4 horizontal center, 2 right, 0x10 vertical center, 8 bottom
	public void computeRectBasedOnAnchorAndDrawPosition() {
		// With neither horizontal bit set, rect[0] keeps its current value. Example: width 40
		// gives rect[0] = -20 with bit 4, or -40 with bit 2.
		if ((anchor & 4) != 0) {
			rect[0] = -rect[2] / 2;
		} else if ((anchor & 2) != 0) {
			rect[0] = -rect[2];
		}
		// The same rule applies vertically: height 30 gives rect[1] = -15 with 0x10, or -30 with
		// 8.
		if ((anchor & 0x10) != 0) {
			rect[1] = -rect[3] / 2;
		} else if ((anchor & 8) != 0) {
			rect[1] = -rect[3];
		}
	}

	/**
	 * rect[2] becomes the widest measured line if that exceeds its current value; height is line
	 * count times font size, e.g. 3 lines at size 16 give 48.
	 */
	private void computeWidthAndHeightBasedOnTextLines() {
		for (int i = 0; i < textLines.length; i++) {
			int width = font.getTextWidth(textLines[i]);
			if (width > rect[2]) {
				rect[2] = width;
			}
		}
		rect[3] = textLines.length * font.getFontSize();
	}

	/**
	 * Only the string is replaced; the label's box keeps the size measured for the earlier text.
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	public void setText(String[] textLines) {
		this.textLines = textLines;
		computeWidthAndHeightBasedOnTextLines();
		computeRectBasedOnAnchorAndDrawPosition();
	}

	public void setPosition(int x, int y) {
		setPositionX(x);
		setPositionY(y);
	}

	/**
	 * Sprites also move their player, so the next frame draws at the new coordinate.
	 */
	public void setPositionX(int x) {
		this.x = x;
		if (type == TYPE_SPRITE) {
			player.setSpriteX(x);
		}
	}

	public void setPositionY(int y) {
		this.y = y;
		if (type == TYPE_SPRITE) {
			player.setSpriteY(y);
		}
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Chooses y so that getTop returns top: with rect[1] = -10, a top of 50 gives y = 60.
	 */
	public void setTop(int top) {
		setPositionY(top - rect[1]);
	}

	/**
	 * Chooses y so that getBottom returns bottom: with rect[1] = -10 and height 30, a bottom of
	 * 100 gives y = 80.
	 */
	public void setBottom(int bottom) {
		setPositionY(bottom - rect[3] - rect[1]);
	}

	/**
	 * Recomputes the tiled box from the current image id and re-applies the anchor.
	 */
	public void setRepeatCount(int numHorizontalRepeats, int numVerticalRepeats) {
		this.numHorizontalRepeats = numHorizontalRepeats;
		this.numVerticalRepeats = numVerticalRepeats;
		this.rect[2] = GameCanvas.getInstance().getImageWidth(imageResId)
				* numHorizontalRepeats;
		this.rect[3] = GameCanvas.getInstance().getImageHeight(imageResId)
				* numVerticalRepeats;
		this.computeRectBasedOnAnchorAndDrawPosition();
	}

	public void setAnchor(int anchor) {
		this.anchor = anchor;
		this.computeRectBasedOnAnchorAndDrawPosition();
	}

	public MSimpleAnimationPlayer getPlayer() {
		return player;
	}

	public int getPositionX() {
		return x;
	}

	public int getPositionY() {
		return y;
	}

	/**
	 * All geometry getters go through getRectInScreenSpace, so each one reflects the current
	 * position.
	 */
	public int getWidth() {
		return getRectInScreenSpace()[2];
	}

	public int getHeight() {
		return getRectInScreenSpace()[3];
	}

	public int getLeft() {
		return getRectInScreenSpace()[0];
	}

	public int getRight() {
		return getRectInScreenSpace()[0] + getRectInScreenSpace()[2];
	}

	public int getTop() {
		return getRectInScreenSpace()[1];
	}

	public int getBottom() {
		return getRectInScreenSpace()[1] + getRectInScreenSpace()[3];
	}

	public int getCenterX() {
		return getLeft() + getWidth() / 2;
	}

	public int getCenterY() {
		return getTop() + getHeight() / 2;
	}

	public int getId() {
		return id;
	}

	public BitmapFont getFont() {
		return font;
	}

	public int getType() {
		return type;
	}

	public int getTextSubtype() {
		return textSubtype;
	}

	public void setSelected(boolean selected) {
		this.itemSelected = selected;
	}

	public boolean isSelected() {
		return itemSelected;
	}
	
	public void setOffsetY(int y) {
		offsetY = y;
	}

	public int getOffsetY() {
		return offsetY;
	}
	
	/**
	 * Total laid-out height in pixels: the reserved image lines from every table entry (unused
	 * entries are 0) plus one TEXT_SIZE step per text line, placeholders included. Example at size
	 * 20 with 5 lines and one image reserving 3 lines: 60 + 100 = 160.
	 */
	public int getPopupComponentHeight(){
		int result = 0;
		if(GameCanvas.isXperiaPlay){
			for(int i=0;i<imagesLinesNoPlay.length;i++){
				result+= imagesLinesNoPlay[i]*TEXT_SIZE[ResourceManager.currentResolution];
			}
		}
		else{
			for(int i=0;i<imagesLinesNo.length;i++){
				result+= imagesLinesNo[i]*TEXT_SIZE[ResourceManager.currentResolution];
			}
		}
		result+=(int)(textLines.length*TEXT_SIZE[ResourceManager.currentResolution]);		
		return  result;
	}

	public void setPaintBorder(boolean paintBorder) {
		this.paintBorder = paintBorder;
	}
	
}
