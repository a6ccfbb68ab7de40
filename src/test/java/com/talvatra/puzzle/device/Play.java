package com.talvatra.puzzle.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the game on the device stand-in and plays an input script:
 * {@code mvn -q test -Dtest=Play -Dscript=stubs/scripts/tour.txt} (optional -Dwidth, -Dheight).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowDisplay.class, ShadowSpeaker.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Test
	public void play() throws Exception {
		Device device = new Device(Integer.getInteger("width", 800), Integer.getInteger("height", 480));
		try {
			device.start();
			device.run(Files.readAllLines(Paths.get(System.getProperty("script", "stubs/scripts/tour.txt"))));
		} finally {
			device.end();
		}
	}
}
