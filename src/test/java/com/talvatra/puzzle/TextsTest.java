package com.talvatra.puzzle;

import static org.junit.Assert.*;

import android.graphics.Paint;
import android.graphics.Typeface;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Texts 160 and 161 in every language and the five bitmap fonts in every resolution folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextsTest {
	private static final String[] LANGS = {"en", "de", "es", "fr", "it"};
	private static final int[] FONTS = {58, 59, 60, 61, 189};
	private final String[] names = new String[16];
	private final int[][][] configs = new int[226][6][];

	private ResourceManager load(int[] queue, int lang) {
		ResourceManager.initializeInstance(configs, names);
		ResourceManager rm = ResourceManager.getInstance();
		rm.startLoading(queue, lang);
		while (!rm.isResourceLoadingFinished()) {
			rm.tickLoading();
		}
		return rm;
	}

	private static void assertIds(String path, int count) throws Exception {
		BufferedReader raw = new BufferedReader(new InputStreamReader(TextsTest.class.getResourceAsStream(path), "UTF-8"));
		for (int id = 0; id < count; id++) {
			assertTrue(path + " " + id, raw.readLine().startsWith(id + "="));
		}
		assertNull(path, raw.readLine());
	}

	private static short[] glyphs(BitmapFont font, String field) throws Exception {
		java.lang.reflect.Field f = BitmapFont.class.getDeclaredField(field);
		f.setAccessible(true);
		return (short[]) f.get(font);
	}

	@Test
	public void textsLoadInEveryLanguageAndEveryCharacterIsAGlyph() throws Exception {
		for (int l = 0; l < 5; l++) {
			names[l] = "/assets/texts/texts_" + LANGS[l] + ".txt";
			configs[160][l] = new int[] {5, l, 52};
		}
		names[5] = "/assets/texts/common.txt";
		configs[161][5] = new int[] {5, 5, 11};
		for (int k = 0; k < FONTS.length; k++) {
			names[6 + k] = "/assets/fonts/font" + FONTS[k] + ".bin";
			names[11 + k] = "/assets/fonts/font" + FONTS[k] + ".png";
			configs[FONTS[k]][5] = new int[] {4, 1, 6 + k, 221 + k};
			configs[221 + k][5] = new int[] {1, 11 + k};
		}
		Paint popup = new Paint();
		popup.setTypeface(Typeface.createFromAsset(RuntimeEnvironment.getApplication().getAssets(), "fonts/comic.ttf"));
		popup.setTextSize(ScreenElement.TEXT_SIZE[ResourceManager.RES_SMALL]);

		StringBuilder used = new StringBuilder();
		assertIds(names[5], 11);
		for (int l = 0; l < 5; l++) {
			assertIds(names[l], 52);
			ResourceManager rm = load(new int[] {160, 161}, l);
			for (int id = 0; id < 52; id++) {
				assertNotNull(LANGS[l] + " " + id, rm.getText(160, id));
				used.append(rm.getText(160, id));
			}
			for (int id = 0; id < 11; id++) {
				used.append(rm.getText(161, id));
			}
			String done = Utils.getFormattedText(rm.getText(160, 22), new Integer[] {17})
					+ Utils.getFormattedText(rm.getText(160, 23), new Integer[] {18})
					+ Utils.getFormattedText(rm.getText(160, 28), new Object[] {3, "456", "ANA"})
					+ Utils.getFormattedText(rm.getText(160, 31), new Object[] {78, 901, 25});
			for (String arg : new String[] {"17", "18", "3", "456", "ANA", "78", "901", "25"}) {
				assertTrue(LANGS[l] + " " + arg, done.contains(arg));
			}
			assertFalse(LANGS[l], done.contains("{"));

			// Popups: ten help pictures (at most 16 on Xperia), no word wider than the smallest popup.
			String[] help = {rm.getText(160, 20) + rm.getText(160, 18), rm.getText(160, 51) + rm.getText(160, 50), rm.getText(160, 40)};
			for (int h = 0; h < help.length; h++) {
				int pictures = 0;
				for (String word : Utils.splitString(help[h], ' ')) {
					pictures += word.equals("\\i") ? 1 : 0;
					assertTrue(LANGS[l] + " " + word, popup.measureText(word + " ") < 192);
				}
				assertTrue(LANGS[l] + " pictures " + h, h == 0 ? pictures == 10 : pictures <= 16);
			}
		}

		try {
			int[] queue = {58, 59, 60, 61, 189, 221, 222, 223, 224, 225};
			for (int res = 0; res < ResourceManager.RES_DIR.length; res++) {
				ResourceManager.currentRersolution = res;
				ResourceManager rm = load(queue, 0);
				for (int k = 0; k < FONTS.length; k++) {
					BitmapFont font = rm.getFont(FONTS[k]);
					Image atlas = rm.getImage(221 + k);
					String where = ResourceManager.RES_DIR[res] + FONTS[k];
					StringBuilder chars = new StringBuilder();
					for (short c : glyphs(font, "characters")) {
						chars.append((char) c);
					}
					for (int i = 0; i < used.length(); i++) {
						assertTrue(where + " " + used.charAt(i), chars.indexOf(String.valueOf(used.charAt(i))) >= 0);
					}
					short[] x = glyphs(font, "charactersPositionX"), y = glyphs(font, "charactersPositionY");
					short[] w = glyphs(font, "charactersWidth"), h = glyphs(font, "charactersHeight");
					for (int i = 0; i < x.length; i++) {
						assertTrue(where, x[i] + w[i] <= atlas.getWidth() && y[i] + h[i] <= atlas.getHeight());
					}
				}
			}
		} finally {
			ResourceManager.currentRersolution = ResourceManager.RES_BIG;
		}
	}
}
