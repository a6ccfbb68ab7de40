/*
 * Checks drawing primitives and helpers on real loaded resources: Graphics anchors and colour
 * handling, BitmapFont drawing and its clip, the sprite animation player on a real sprite file,
 * text wrapping and placeholder formatting, rectangle hit tests, clamping and fixed-point
 * arithmetic. Before each test a Puzzle activity is built, then four loading queues are drained
 * through ResourceManager's startLoading and tickLoading loop, so images, fonts and texts are in
 * place. Each check draws through a Graphics whose canvas wraps an ARGB bitmap, and then reads
 * that bitmap's pixels back.
 */
package com.talvatra.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawing and helper rules the screens rest on: anchors, colours, the one-shot clip of
 * BitmapFont, the sprite player on a real sprite file, text layout, touch regions and fixed point.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderingTest {
	private ResourceManager rm;

	@Before
	public void load() {
		Robolectric.buildActivity(Puzzle.class).setup();
		rm = ResourceManager.getInstance();
		// The queues are loaded in this order, all with language 0, each one ticked until
		// isResourceLoadingFinished.
		for (int[] queue : new int[][] {Config.everlastingQueue, Config.loadingScreenResources,
				Config.menuAndGameResourcesQueue, Config.internationalResourcesQueue}) {
			rm.startLoading(queue, 0);
			while (!rm.isResourceLoadingFinished()) {
				rm.tickLoading();
			}
		}
	}

	/**
	 * Wraps a bitmap in the game's Graphics, so drawing calls land on pixels the test can read.
	 */
	private static Graphics graphicsOn(Bitmap b) {
		Graphics g = new Graphics();
		g.setCanvas(new Canvas(b));
		return g;
	}

	@Test
	public void anchorsColoursAndGlyphClips() {
		Image img = rm.getImage(18);
		Bitmap centred = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Bitmap topLeft = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// Anchor 20 at (100,100) must match anchor 96 at the point moved back by half the image's
		// size, so 20 centres the image where 96 places its corner.
		graphicsOn(centred).drawImage(img, 100, 100, 20);
		graphicsOn(topLeft).drawImage(img, 100 - img.getWidth() / 2, 100 - img.getHeight() / 2, 96);
		assertTrue(centred.sameAs(topLeft));

		Bitmap b = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		Graphics g = graphicsOn(b);
		// A colour with zero alpha still fills opaque black, while 0x88FFFFFF blends white over
		// that black and gives a pixel that is neither colour.
		g.setColor(0x00000000);
		g.fillRect(0, 0, 300, 100);
		assertEquals(0xFF000000, b.getPixel(150, 50));
		g.setColor(0x88FFFFFF);
		g.fillRect(0, 0, 10, 10);
		int grey = b.getPixel(5, 5);
		assertTrue(grey != 0xFF000000 && grey != 0xFFFFFFFF);

		rm.getFont(58).paintString(g, "Play", 10, 10);
		// A colour without an alpha byte draws opaque red, and the rectangle appears only if
		// paintString left no clip behind.
		g.setColor(0xFF0000);
		g.fillRect(200, 50, 20, 20);
		assertEquals("drawn after the text", 0xFFFF0000, b.getPixel(210, 60));
		boolean glyphs = false;
		// Row 20 from x 10 to 59 runs through text drawn at (10,10); any non-black pixel there
		// shows that glyphs were drawn.
		for (int x = 10; x < 60; x++) {
			glyphs |= b.getPixel(x, 20) != 0xFF000000;
		}
		assertTrue("glyphs drawn", glyphs);
	}

	@Test
	public void spritePlayerFollowsDelaysEndsAndCollides() throws Exception {
		MSpriteData awards = MSpriteLoader.loadMSprite("/assets/big/sprites/awards.m", 240);
		final int[] ends = new int[1];
		// The anonymous sprite anchors drawing at (50,20) and counts endOfAnimation calls in
		// ends[0].
		MPlayer player = new MSpriteAnimationPlayer(awards, new MSprite() {
			public void endOfAnimation() { ends[0]++; }
			public int getSpriteDrawX() { return 50; }
			public int getSpriteDrawY() { return 20; }
			public byte getSpriteOrientation() { return 0; }
			public void updateSpritePosition(int x, int y) {}
		});
		// animation 1 hides the gold award: its image for a few ticks, then an empty frame
		player.setAnimation(1);
		player.setLoopOffset(-1);
		assertEquals(2, player.getFrameCount());
		// The first frame's tick count is read from the tables directly: entry 2 of animationTable
		// gives the frame, and element 1 of that frame's four-int row is the delay.
		int delay = awards.frameTable[awards.animationTable[2] * 4 + 1];
		assertTrue(delay > 0);
		// The image is drawn for exactly delay updates, and the next update switches to the empty
		// frame.
		for (int t = 0; t < delay; t++) {
			player.update();
			assertTrue(drawn(player));
		}
		player.update();
		assertFalse(drawn(player));
		// Two more updates keep the empty frame, and by then the end has been reported at least
		// once.
		player.update();
		player.update();
		assertFalse(drawn(player));
		assertTrue(ends[0] > 0);

		player.setAnimation(0);
		// After the offset is set to the last frame, ten updates still leave an image drawn.
		player.setLoopOffset(player.getFrameCount() - 1);
		for (int t = 0; t < 10; t++) {
			player.update();
		}
		assertTrue("held on the last frame", drawn(player));
		// Animation 0 has a single collision rectangle, so index 1 gives null.
		assertEquals(1, player.getNumberOfCollisionRect());
		assertNull(player.getCollisionRect(1));
		// Reading a clip file that does not exist returns null rather than throwing.
		assertNull("a missing clip file", MCPLReader.readCplFile("/assets/big/sprites/none.cpl"));
	}

	/**
	 * Probes the centre of collision rectangle 0, read as x, y, width and height offsets from the
	 * draw point (50,20); a pixel 5 past its right edge on row 20 must stay transparent in every
	 * frame.
	 */
	private static boolean drawn(MPlayer player) {
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		player.drawFrame(graphicsOn(b));
		int[] r = player.getCollisionRect(0);
		assertEquals(0, b.getPixel(50 + r[0] + r[2] + 5, 20));
		return b.getPixel(50 + r[0] + r[2] / 2, 20 + r[1] + r[3] / 2) != 0;
	}

	@Test
	public void menuTextsWrapAndFormat() {
		BitmapFont font = rm.getFont(58);
		String question = GameCanvas.getInstance().getText(26);
		// Text 26 wraps at 200 pixels into several lines, each of which fits; joining them with
		// single spaces gives back the original, so the split drops only the spaces it breaks at.
		String[] lines = Utils.splitTextToLines(question, 200, font);
		assertTrue(lines.length > 1);
		StringBuilder joined = new StringBuilder();
		for (String line : lines) {
			assertTrue(line, font.getTextWidth(line) <= 200);
			joined.append(joined.length() == 0 ? "" : " ").append(line);
		}
		assertEquals(question, joined.toString());
		// A literal backslash-n marker forces a break between the two words.
		assertEquals(2, Utils.splitTextToLines("a \\n b", 200, font).length);
		// a word wider than its line: the popup gives it a line of its own, a text chunk cuts it
		ScreenElement.createPopupWindowScreenElement("a " + "W".repeat(100) + " b", 0, 0, 100, 100);
		GameCanvas game = GameCanvas.getInstance();
		// A width of four W's puts five W's on two lines, so the chunk is twice the font size
		// high.
		int chunk = game.createTextChunk("WWWWW", font, font.getTextWidth("WWWW"), "\n", -1);
		assertEquals(2 * font.getFontSize(), game.getTextChunkHeight(chunk));

		String finished = Utils.getFormattedText(GameCanvas.getInstance().getText(22), new Integer[] {17});
		assertTrue(finished, finished.contains("17") && !finished.contains("{0}"));
		// Placeholders take arguments by index in any order, and a number prints in its decimal
		// form.
		assertEquals("7 b a", Utils.getFormattedText("{2} {1} {0}", new Object[] {"a", "b", 7}));
	}

	@Test
	public void touchRegionsClampAndFixedPoint() {
		// An all-zero rectangle holds no point, not even its own origin.
		assertFalse("a cleared region", Utils.pointIsInRect(0, 0, new int[4]));
		// A rectangle {x, y, w, h} includes its top-left point.
		assertTrue(Utils.pointIsInRect(10, 10, new int[] {10, 10, 1, 1}));
		// When the lower bound 10 is above the upper bound 5, the result is 10.
		assertEquals("the lower bound wins", 10, Utils.clamp(5, 10, 5));
		// The first check holds when toFixedPoint(1000) equals 1000000000L; both quotients are
		// 50/1000, one twentieth of toFixedPoint(1).
		assertEquals(Utils.div(Utils.toFixedPoint(50), Utils.toFixedPoint(1000)), Utils.div(Utils.toFixedPoint(50), 1000000000L));
		assertEquals(Utils.toFixedPoint(1) / 20, Utils.div(Utils.toFixedPoint(50), 1000000000L));
		// div(1, 2) yields a half in fixed point, so 6 times a half converts back to 3.
		assertEquals(3, Utils.toInteger((int) Utils.mul(Utils.toFixedPoint(6), Utils.div(1, 2))));
	}
}
