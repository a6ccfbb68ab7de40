package com.talvatra.puzzle;

import android.media.MediaPlayer;

/**
 * <code>AudioSystem</code> controls all audio operations at the highest level
 * (such as operations on an external manager). It takes care of initializing the unified, public interface
 * to the internal audio system, of starting, calling, and finishing audio elements while cleaning up
 * the audio ressources when the system is destroyed.
 */
public class AudioSystem {
	private static final boolean DEBUG = true;
	private static final String DEBUG_TAG = "Audio";

	/** Maximal amount of audio pieces to hold in the system */
	public static final int MAX_AUDIO_PIECES = 32;
	/**
	 * Slot i of soundResId pairs with slot i of players. Both arrays are static, so they are
	 * shared by every instance and outlive initializeInstance. Unused slots hold 0 until unloaded.
	 */
	public static int[] soundResId = new int[MAX_AUDIO_PIECES];
	public int[] soundLoopCount = new int[MAX_AUDIO_PIECES];
	public int[] soundChannelPriorities = new int[MAX_AUDIO_PIECES];
	private static MediaPlayer[] players = new MediaPlayer[MAX_AUDIO_PIECES];
	
	/** An instance of the unified AudioSystem interface class */
	private static AudioSystem instance;
	
	/** A reference to the resource manager **/
	private ResourceManager rm;

	/**
	 * Constructs a new AudioSystem object.
	 *
	 */
	public AudioSystem(ResourceManager r) {

		rm = r;
	}

	/**
	 * Initializes the inner variables of the singleton
	 * 
	 */
	public static void initializeInstance(ResourceManager r) {
		
		// Replaces any earlier instance. Channels already loaded stay in the static arrays and
		// remain visible to the new instance.
		instance = new AudioSystem(r);
	}

	/**
	 * Returns the instance of the singleton.
	 * 
	 * @return The instance
	 */
	public static AudioSystem getInstance() {
		
		// Returns null until initializeInstance has been called.
		return instance;
	}

	/**
	 * Loads a sound, maps it to a channel ID and returns that channel.
	 * 
	 * @param resid
	 *            the unique <code>Integer</code> handle of the sound to load
	 * @return the channel holding the sound, or -1 if none could be used
	 */
	public int loadSound(int resid) {
		// Negative ids are rejected because -1 marks an unloaded slot.
		if (resid < 0) {
			return -1;
		}
		// Reuses an existing player, so a resource occupies at most one channel when loaded
		// through here.
		int channel = alreadyLoadedChannel(resid);
		if (channel == -1) {
			// search for an empty channel
			for (int i = 0; i < MAX_AUDIO_PIECES; i++) {
				if (players[i] == null) {
					channel = i;

					soundResId[channel] = resid;
					// soundResId must be written first, because the player is built from
					// Parameters.RES_IDS[soundResId[channel]].
					createPlayerAndPrefetch(channel);
					break;
				}
			}
		}

		// -1 when all 32 channels already hold a player.
		return channel;
	}

	/**
	 * Unloads a sound from every channel holding it. Stops the sound if
	 * necessary.
	 * 
	 * @param resid
	 *            the resource ID of the sound to unload
	 */
	public void unloadSound(int resid) {
		for (int i = 0; i < MAX_AUDIO_PIECES; i++) {
			if (soundResId[i] == resid) {
				cleanUpPlayerFromChannel(i);
				// -1 keeps this slot from matching later lookups. The null player lets loadSound
				// pick the slot again.
				soundResId[i] = -1;
			}
		}
	}

	public void setVolume(int volume) {
	}

	public int getCurrentVolume() {
		return 0;
	}

	/**
	 * Plays a sound if a player for it exists.
	 * 
	 * @param resid
	 *            handle for the audio piece
	 * @param priority
	 *            priority to use when playing
	 * @param repeats
	 *            how many times to repeat the playback
	 */
	public void playSound(int resid, int priority, int repeats) {
		playResumeSound(resid, priority, repeats, false);
	}

	/**
	 * Stops a sound if a player for it exists.
	 * 
	 * @param resid
	 *            handle for the audio piece
	 */
	public void stopSound(int resid) {

		for (int i = 0; i < MAX_AUDIO_PIECES; i++) {

			if (players[i] == null)
				continue;

			if (soundResId[i] == resid) {
				stopSoundChannel(i);
				// no break, some channels may be farther down the queue with the same ResId
			}
		}
	}

	/**
	 * Stops all playing sounds.
	 */
	public void stopAllSounds() {
		for (int i = 0; i < MAX_AUDIO_PIECES; i++) {
			stopSoundChannel(i);
		}
	}

	/**
	 * Resumes a sound. Playback restarts from the beginning.
	 * 
	 * @param resid
	 *            the handle of the audio piece
	 * @return <code>true</code> if the resource ID was valid,
	 *         <code>false</code> otherwise
	 */
	public boolean resumeSound(int resid) {
		// priority and repeats of -1 mean the sound plays once from the start, never looping.
		return playResumeSound(resid, -1, -1, true);
	}

	/**
	 * Pauses a player which was playing.
	 * 
	 * @param resid
	 *            the handle of the audio piece
	 */
	public void pauseSound(int resid) {
		// Stopping rewinds to position 0, so a later resume starts from the beginning.
		stopSound(resid);
	}

	/**
	 * Tests if a player is currently playing a given resource.
	 * 
	 * @param resid
	 *            the resource of the audio piece
	 * @return <code>true</code> if the sound resource is associated with a
	 *         currently playing channel, <code>false</code> if not
	 */
	public boolean isSoundPlaying(int resid) {
		for (int i = 0; i < MAX_AUDIO_PIECES; i++) {
			if (soundResId[i] == resid) {
				// Only the first slot carrying this id is checked.
				return players[i] != null ? players[i].isPlaying() : false;
			}
		}
		return false;
	}

	/**
	 * Returns the channel that already holds a player for the given resource.
	 * 
	 * @return the channel, or -1 if the sound is not loaded
	 */
	private int alreadyLoadedChannel(int resid) {
		int channel = -1;
		for (int i = 0; i < MAX_AUDIO_PIECES; i++) {

			// if same sound, return this index
			if ((soundResId[i] == resid) && (players[i] != null)) {
				channel = i;
				break;
			}
		}

		return channel;
	}

	/**
	 * Plays a sound once or infinitely, always from the beginning.
	 * 
	 * @param resid
	 *            the sound resource to play
	 * @param priority
	 *            the priority of the sound (currently unused)
	 * @param repeats
	 *            the number of times the sound should be repeated. If zero,
	 *            loop infinitely.
	 * @param resume
	 *            currently unused
	 * @return <code>true</code> if the resource ID was valid, <code>false</code> if not.
	 */
	private boolean playResumeSound(int resid, int priority, int repeats,
			boolean resume) {
		
		if (resid < 0) { 
			return false;
		}

		// Loads on demand when the sound has no channel yet.
		final int channel = loadSound(resid);

		if (channel != -1) {

			// start the sound
			if (!players[channel].isPlaying()) {
				// artificially reset the player if the main menu is pressed
				// after playing one sound
				players[channel].seekTo(0);
			} else {
				// if the sound was playing in that channel, stop it so it
				// starts anew
				stopSoundChannel(channel);
			}
			players[channel].start();
			// Only repeats == 0 loops. Any other value plays once.
			players[channel].setLooping((repeats == 0));
		}

		// Returns true for any non-negative id, even when no channel was free.
		return true;
	}

	/** helper method to stop a sound on a channel **/
	private void stopSoundChannel(int channel) {
		if (players[channel] != null) {
			// Player exceptions are swallowed, so stopAllSounds still reaches the remaining
			// channels.
			try {
				if (players[channel].isPlaying()) {
					soundLoopCount[channel] = 0;
					players[channel].pause();
					players[channel].seekTo(0);
				}
			} catch (Exception ex) {
			}
		}
	}

	/** helper method to clean up the player associated with a resource ID **/
	private void cleanUpPlayerFromChannel(int channel) {
		if (players[channel] != null) {
			// release frees the player's native resources. Nulling the slot marks it as free for
			// loadSound.
			players[channel].release();
			players[channel] = null;
		}
	}

	/**
	 * Updates the system.
	 * 
	 * @param delta
	 *            the time elapsed since the last update (in ms)
	 */
	public void update(int delta) {
	}

	/**
	 * Create a player from a specific resource id in the specified channel
	 */
	private void createPlayerAndPrefetch(int channel) {
		if (players[channel] == null) {
			// Requires the GameCanvas instance to exist, and the id must be a valid index into
			// Parameters.RES_IDS.
			players[channel] = (MediaPlayer.create(GameCanvas.getInstance()
					.getContext(), Parameters.RES_IDS[soundResId[channel]]));
		}
	}
}
