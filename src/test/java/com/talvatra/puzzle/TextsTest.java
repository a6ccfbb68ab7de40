/*
 * Reads the common text file and each language's file from the classpath, requiring line n to
 * start with "n=" and nothing to follow the last id. It then loads each language's texts through
 * ResourceManager and formats four texts with set arguments; every argument must appear and no
 * brace may remain. Three help texts are split into words and measured with a Paint set to the
 * popup typeface at the smallest resolution's text size, while picture markers are counted.
 */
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

/** Texts 160 and 161 in every language: one line per id, the format placeholders, the popup markup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextsTest {
	/**
	 * The order matters: index l also goes to startLoading as the language.
	 */
	private static final String[] LANGS = {"en", "de", "es", "fr", "it"};

	private static void assertIds(String path, int count) throws Exception {
		// The file is read as UTF-8; if it is missing, getResourceAsStream returns null and
		// building the reader fails.
		BufferedReader raw = new BufferedReader(new InputStreamReader(TextsTest.class.getResourceAsStream(path), "UTF-8"));
		for (int id = 0; id < count; id++) {
			// A file that is too short fails here, because readLine returns null; the check after
			// the loop catches extra lines.
			assertTrue(path + " " + id, raw.readLine().startsWith(id + "="));
		}
		assertNull(path, raw.readLine());
	}

	@Test
	public void textsHaveTheirIdsPlaceholdersAndPopupMarkup() throws Exception {
		Paint popup = new Paint();
		popup.setTypeface(Typeface.createFromAsset(RuntimeEnvironment.getApplication().getAssets(), "fonts/comic.ttf"));
		popup.setTextSize(ScreenElement.TEXT_SIZE[ResourceManager.RES_SMALL]);

		assertIds("/assets/texts/common.txt", 11);
		for (int l = 0; l < 5; l++) {
			assertIds("/assets/texts/texts_" + LANGS[l] + ".txt", 52);
			// A fresh manager for each language, loading only the international queue with
			// language l.
			ResourceManager.initializeInstance(Parameters.RES_CONFIGS, Parameters.RES_NAMES);
			ResourceManager rm = ResourceManager.getInstance();
			rm.startLoading(Config.internationalResourcesQueue, l);
			while (!rm.isResourceLoadingFinished()) {
				rm.tickLoading();
			}
			// Texts 22 and 23 take one number each, 28 and 31 three arguments each; a placeholder
			// left unfilled or mistyped leaves its argument out or its brace in.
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
					// Each word plus its trailing space must measure under 192 pixels.
					assertTrue(LANGS[l] + " " + word, popup.measureText(word + " ") < 192);
				}
				// The first help text holds exactly ten picture markers; the others hold at most
				// sixteen.
				assertTrue(LANGS[l] + " pictures " + h, h == 0 ? pictures == 10 : pictures <= 16);
			}
		}
	}
}
