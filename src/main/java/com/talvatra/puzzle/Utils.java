package com.talvatra.puzzle;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

/**
 * Static helpers: text lines and ids, formatting, fixed point arithmetic, rectangles, random
 * numbers, arrays and the full screen fades.
 */
public class Utils {

	/**
	 * Fixed point one. Decimal, so that toFixedPoint(1000) is 1000000000: GameMenu converts
	 * milliseconds to seconds with div(toFixedPoint(ms), 1000000000L), GameLogic with
	 * div(toFixedPoint(ms), toFixedPoint(1000)).
	 */
	public static final int FP_ONE = 1000000;

	/** Colour of the fade overlay. */
	private static final int FADE_COLOR = 0x00FFFFFF;

	private static final Random random = new Random();

	private static int fadeType;
	private static int fadeDuration;
	private static int fadeTime;

	private static int fadeTripleIn;
	private static int fadeTripleHold;
	private static int fadeTripleOut;
	private static int fadeTripleTime;

	/**
	 * The lower bound wins when min > max.
	 */
	public static int clamp(int value, int min, int max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static void clearArray(Object[] array) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				array[i] = null;
			}
		}
	}

	/**
	 * Reads one line without its line break. Returns null at the end of the stream when nothing
	 * was read. A byte order mark is dropped.
	 */
	public static String readLine(InputStreamReader reader) throws IOException {
		StringBuffer line = new StringBuffer();
		int c = reader.read();
		if (c == -1) {
			return null;
		}
		while (c != -1 && c != '\n') {
			if (c != '\r' && c != 0xFEFF) {
				line.append((char) c);
			}
			c = reader.read();
		}
		return line.toString();
	}

	/**
	 * Text lines are written as "id=text"; returns the text after the first '='. The text keeps
	 * its "\n" and "\i" markers as they are.
	 */
	public static String cutTextId(String line) {
		return line.substring(line.indexOf('=') + 1);
	}

	public static String[] splitString(String text, char separator) {
		Vector<String> parts = new Vector<String>();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.add(text.substring(start, end));
			start = end + 1;
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Splits into count fields at the separator; the last field takes the rest of the line and
	 * missing fields stay null.
	 */
	public static String[] splitLine(String line, int count, String separator) {
		String[] fields = new String[count];
		String rest = line == null ? "" : line;
		for (int i = 0; i < count - 1; i++) {
			int end = rest.indexOf(separator);
			if (end == -1) {
				break;
			}
			fields[i] = rest.substring(0, end);
			rest = rest.substring(end + separator.length());
		}
		for (int i = 0; i < count; i++) {
			if (fields[i] == null) {
				fields[i] = rest;
				break;
			}
		}
		return fields;
	}

	/**
	 * Word wraps the text to lines no wider than maxWidth in the given font. A real line break
	 * or the marker "\n" ends a line; a word wider than maxWidth is cut.
	 */
	public static String[] splitTextToLines(String text, int maxWidth, BitmapFont font) {
		Vector<String> lines = new Vector<String>();
		String[] paragraphs = splitString(text.replace("\\n", "\n"), '\n');
		for (int p = 0; p < paragraphs.length; p++) {
			String line = "";
			String[] words = splitString(paragraphs[p].trim(), ' ');
			for (int i = 0; i < words.length; i++) {
				String word = words[i];
				if (word.length() == 0) {
					continue;
				}
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (font.getTextWidth(candidate) <= maxWidth) {
					line = candidate;
					continue;
				}
				if (line.length() > 0) {
					lines.add(line);
				}
				while (word.length() > 1 && font.getTextWidth(word) > maxWidth) {
					int cut = word.length() - 1;
					while (cut > 1 && font.getTextWidth(word.substring(0, cut)) > maxWidth) {
						cut--;
					}
					lines.add(word.substring(0, cut));
					word = word.substring(cut);
				}
				line = word;
			}
			lines.add(line);
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Replaces each placeholder {k} with the k-th argument.
	 */
	public static String getFormattedText(String format, Object[] args) {
		String result = format;
		for (int i = 0; i < args.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}

	public static int toFixedPoint(int value) {
		return value * FP_ONE;
	}

	public static int toInteger(int valueFP) {
		return valueFP / FP_ONE;
	}

	public static long mul(long a, long b) {
		return a * b / FP_ONE;
	}

	public static long div(long a, long b) {
		return a * FP_ONE / b;
	}

	/**
	 * rect is {x, y, width, height}; an empty rectangle holds no point.
	 */
	public static boolean pointIsInRect(int px, int py, int[] rect) {
		return pointIsInRect(px, py, rect[0], rect[1], rect[2], rect[3]);
	}

	public static boolean pointIsInRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	public static boolean rectsCollide(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * A random number from min up to and including max, for example (100, 1) gives 1..100.
	 */
	public static int randomization(int max, int min) {
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * A random element of the array.
	 */
	public static int randomization(int[] values) {
		return values[random.nextInt(values.length)];
	}

	public static int roundToNearestMultiple(int value, int multiple) {
		return (value + multiple / 2) / multiple * multiple;
	}

	/**
	 * Whether first stands before second within array[start .. start + count).
	 */
	public static boolean isBeforeInArray(GameObject[] array, int start, int count, GameObject first, GameObject second) {
		for (int i = start; i < start + count; i++) {
			if (array[i] == first) {
				return true;
			}
			if (array[i] == second) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Moves object to just before target within array[start .. start + count), shifting the
	 * objects between them.
	 */
	public static void moveBeforeInArray(GameObject[] array, int start, int count, GameObject object, GameObject target) {
		int from = -1;
		int to = -1;
		for (int i = start; i < start + count; i++) {
			if (array[i] == object) {
				from = i;
			} else if (array[i] == target) {
				to = i;
			}
		}
		if (from == -1 || to == -1) {
			return;
		}
		if (from > to) {
			System.arraycopy(array, to, array, to + 1, from - to);
			array[to] = object;
		} else {
			System.arraycopy(array, from + 1, array, from, to - 1 - from);
			array[to - 1] = object;
		}
	}

	/**
	 * Type 0 fades in (the overlay goes from opaque to clear), type 1 fades out.
	 */
	public static void initAnimatedFade(int type, int durationMs) {
		fadeType = type;
		fadeDuration = durationMs;
		fadeTime = 0;
	}

	public static void updateAnimatedFade(int timeDelta) {
		fadeTime = Math.min(fadeTime + timeDelta, fadeDuration);
	}

	public static boolean hasAnimatedFadeEnded() {
		return fadeTime >= fadeDuration;
	}

	public static int getAnimatedFadeType() {
		return fadeType;
	}

	public static void drawAnimatedFade(Graphics g, int x, int y, int w, int h) {
		int alpha = fadeDuration <= 0 ? 0 : 255 * fadeTime / fadeDuration;
		drawFade(g, fadeType == 0 ? 255 - alpha : alpha, x, y, w, h);
	}

	/**
	 * Fade in, hold, fade out.
	 */
	public static void initAnimatedFadeTriple(int inMs, int holdMs, int outMs) {
		fadeTripleIn = inMs;
		fadeTripleHold = holdMs;
		fadeTripleOut = outMs;
		fadeTripleTime = 0;
	}

	public static void updateAnimatedFadeTriple(int timeDelta) {
		fadeTripleTime = Math.min(fadeTripleTime + timeDelta, fadeTripleIn + fadeTripleHold + fadeTripleOut);
	}

	public static void drawAnimatedFadeTriple(Graphics g, int x, int y, int w, int h) {
		int alpha = 0;
		if (fadeTripleTime < fadeTripleIn) {
			alpha = 255 - 255 * fadeTripleTime / fadeTripleIn;
		} else if (fadeTripleTime > fadeTripleIn + fadeTripleHold) {
			alpha = 255 * (fadeTripleTime - fadeTripleIn - fadeTripleHold) / fadeTripleOut;
		}
		drawFade(g, alpha, x, y, w, h);
	}

	/**
	 * Nothing is drawn at alpha 0, which setColor would take as opaque.
	 */
	private static void drawFade(Graphics g, int alpha, int x, int y, int w, int h) {
		if (alpha > 0) {
			g.setColor(Math.min(alpha, 255) << 24 | FADE_COLOR);
			g.fillRect(x, y, w, h);
		}
	}
}
