package com.talvatra.puzzle.device;

import android.content.Context;
import android.media.MediaPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Device stand-in, speaker part (test scope, not the game's code). Robolectric's MediaPlayer
 * shadow refuses a source it has not been told about; here every raw sound of the app is made
 * playable for as long as its WAV data lasts, and each sound that starts playing is printed by its
 * resource name ("sound NAME").
 */
@Implements(MediaPlayer.class)
public class ShadowSpeaker extends ShadowMediaPlayer {

	@Implementation
	@Override
	protected void start() {
		super.start();
		Device.print("sound " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(getSourceResId()));
	}

	/** Makes each res/raw sound known under the address MediaPlayer.create(context, id) uses. */
	static void acceptRawSounds(Context context) throws Exception {
		for (Field field : Class.forName(context.getPackageName() + ".R$raw").getFields()) {
			int id = field.getInt(null);
			byte[] wav;
			try (InputStream in = context.getResources().openRawResource(id)) {
				wav = in.readAllBytes();
			}
			// PCM WAV: byte rate at offset 28, data after the 44-byte header.
			int byteRate = (wav[28] & 0xFF) | (wav[29] & 0xFF) << 8 | (wav[30] & 0xFF) << 16 | (wav[31] & 0xFF) << 24;
			addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
					new MediaInfo((int) ((wav.length - 44) * 1000L / byteRate), 0));
		}
	}
}
