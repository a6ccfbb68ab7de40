/*
 * For every resolution folder and every available language, it initializes ResourceManager again
 * and drains all five loading queues. It then checks each queued id: raw entries by their id being
 * among the packaged R.raw ids, the rest by a non-null slot, plus the image behind every sprite
 * and font. Next it reads each text font's private characters array by reflection and requires
 * every shown character of text tables 160 and 161 to be in it. The static resolution and device
 * flag changed during the run are put back in restore.
 */
package com.talvatra.puzzle;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Every resource of every loading queue loads through ResourceManager from the Parameters tables,
 * in each resolution folder and language, and the bitmap fonts hold every character of the texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest {
	/**
	 * The fonts whose glyph sets must cover every text.
	 */
	private static final int[] TEXT_FONTS = {58, 59, 60};

	@After
	public void restore() {
		// Both fields are static and outlive the test, so they are set back to the default folder
		// and flag for the tests that follow.
		ResourceManager.currentResolution = ResourceManager.RES_BIG;
		GameCanvas.isXperiaPlay = false;
	}

	@Test
	public void everyQueuedResourceLoadsInEveryFolderAndLanguage() throws Exception {
		int[][] queues = {Config.everlastingQueue, Config.introResourcesQueue, Config.loadingScreenResources,
				Config.menuAndGameResourcesQueue, Config.internationalResourcesQueue};
		Set<Integer> raw = new HashSet<Integer>();
		// The ids of all packaged raw resources, taken from the generated R.raw constants.
		for (Field f : R.raw.class.getFields()) {
			raw.add(f.getInt(null));
		}
		Field characters = BitmapFont.class.getDeclaredField("characters");
		characters.setAccessible(true);
		// the Xperia-only help pictures are skipped otherwise
		GameCanvas.isXperiaPlay = true;
		for (int res = 0; res < ResourceManager.RES_DIR.length; res++) {
			for (int lang : Parameters.LANG_AVAILABLE) {
				ResourceManager.currentResolution = res;
				// Initialized after currentResolution changes and before loading, so the pass
				// reads from the chosen folder.
				ResourceManager.initializeInstance(Parameters.RES_CONFIGS, Parameters.RES_NAMES);
				ResourceManager rm = ResourceManager.getInstance();
				for (int[] queue : queues) {
					rm.startLoading(queue, lang);
					while (!rm.isResourceLoadingFinished()) {
						rm.tickLoading();
					}
				}
				String where = ResourceManager.RES_DIR[res] + " language " + lang + ": resource ";
				for (int[] queue : queues) {
					for (int id : queue) {
						// Column 5 of a resource's config, when set, serves every language;
						// otherwise the language's own column applies. Element 0 is the kind, and
						// for kinds 3 and 4 the last element is the image id.
						int[] row = Parameters.RES_CONFIGS[id][5] != null ? Parameters.RES_CONFIGS[id][5] : Parameters.RES_CONFIGS[id][lang];
						// Kind 2 is checked only by its id being among the packaged raw resources.
						if (row[0] == 2) {
							assertTrue(where + id, raw.contains(Parameters.RES_IDS[id]));
						} else {
							assertNotNull(where + id, rm.getResourcesArray()[id]);
							// a sprite or font draws from an image that must be loaded too
							if (row[0] == 3 || row[0] == 4) {
								assertNotNull(where + id + " image", rm.getImage(row[row.length - 1]));
							}
						}
					}
				}
				for (int font : TEXT_FONTS) {
					Set<Character> glyphs = new HashSet<Character>();
					// characters holds shorts; casting each one to char lets it be compared with
					// the text's characters.
					for (short c : (short[]) characters.get(rm.getFont(font))) {
						glyphs.add((char) c);
					}
					for (int texts : new int[] {160, 161}) {
						for (String text : (String[]) rm.getResourcesArray()[texts]) {
							assertNotNull(where + texts + " has a missing text", text);
							// the popups' line and picture markers are no glyphs
							String shown = text.replace("\\n", "").replace("\\i", "");
							for (char c : shown.toCharArray()) {
								assertTrue(where + font + " lacks '" + c + "' of " + text, glyphs.contains(c));
							}
						}
					}
				}
			}
		}
	}
}
