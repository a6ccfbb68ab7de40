/*
 * Loads a class-path PNG once into an Android Bitmap and exposes its size; Graphics reads the
 * bitmap to draw it.
 */
package com.talvatra.puzzle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * An immutable image, decoded from a class-path resource such as "/assets/big/images/x.png".
 */
public class Image {
	private final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static Image createImage(String resourcePath) throws IOException {
		InputStream in = Image.class.getResourceAsStream(resourcePath);
		if (in == null) {
			throw new IOException("No image " + resourcePath);
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Turns off density scaling, so the bitmap keeps the pixel size of the source file.
			options.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			if (bitmap == null) {
				throw new IOException("Cannot decode " + resourcePath);
			}
			return new Image(bitmap);
		} finally {
			// Runs on decode failure too, so the stream is always closed.
			in.close();
		}
	}

	/**
	 * Package-private, so only Graphics and other classes here reach the bitmap.
	 */
	Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
