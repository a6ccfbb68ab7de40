/*
 * Keeps one player per Context in a static map. Each player pairs a `SoundPool` for short effects
 * with a platform `MediaPlayer` for background music. `initSoundPool` must run before `playSound`
 * or `stopSound`. Effect and music volumes on a 0–100 scale are multiplied by the system
 * music-stream volume ratio. `PlayMusic` swaps tracks on a new thread, optionally fading the old
 * one out, and `release(Context)` frees both players and drops the map entry.
 */
package cn.weltalin.asxhl2007.uiframework.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/*** 单例类：音乐及音效播放器
 * @feature 先初始化，后播放<br>
 * 	多实例管理
 */
public class MediaPlayer {
	private Context context;
	private SoundPool sp;
	/**
	 * Maps a resource id to the sound id that `SoundPool.load` returned for it.
	 */
	private Map<Integer, Integer> soundMap;
	/**
	 * Holds the last stream id started for each resource; each play replaces it, so `stopSound`
	 * targets the most recent stream.
	 */
	private Map<Integer, Integer> streamMap = new HashMap<Integer, Integer>();
	private float soundVolume;
	private float musicVolume;
	
	/**
	 * Current music track, swapped and freed only while holding this object's monitor, in
	 * `PlayMusic`'s runnable and in `release()`.
	 */
	private android.media.MediaPlayer mp;

	/**
	 * Created lazily and holds a reference to each Context until `release(Context)` removes it.
	 */
	private static Map<Context, MediaPlayer> instanceMap;

	/**获得MediaPlayer实例<br>
	 * @feature 多实例管理，每一个context对应一个实例
	 * @param context
	 * @return
	 */
	public static MediaPlayer getInstance(Context context){
		if(instanceMap == null){
			instanceMap = new HashMap<Context, MediaPlayer>();
		}
		if(instanceMap.get(context) == null){
			instanceMap.put(context, new MediaPlayer(context));
		}
		return instanceMap.get(context);
	}
	
	/**释放MediaPlayer实例，并remove出Map<br>
	 * @feature 必须调用release(), 否则会消耗大量内存
	 * @param context
	 */
	public static void release(Context context){
		if(instanceMap != null){
			MediaPlayer instance = instanceMap.get(context);
			if(instance != null) {
				// Frees the native players before the entry is dropped from the map.
				instance.release();
				instanceMap.remove(context);
			}
		}
	}
	
	private MediaPlayer(Context context) {
		this.context = context;
		// Both volumes start at 50 on the 0–100 scale.
		this.soundVolume = 50f;
		this.musicVolume = 50f;
	}

	/**初始化音效声音池<br>
	 * 特别注意：不能同时调用2次，否则SoundPool将被重置
	 * @param resId 音效文件的资源id数组
	 * @permission none
	 */
	public void initSoundPool(int[] resId,int MaxStreams) {
		this.sp = new SoundPool(MaxStreams, AudioManager.STREAM_MUSIC, 0);
		soundMap = new HashMap<Integer, Integer>(resId.length);
		for (int i = 0; i < resId.length; i++) {
			// `SoundPool` loads asynchronously and returns the sound id at once, so playing a
			// sound before its load finishes can fail.
			soundMap.put(resId[i], sp.load(context, resId[i], 1));
		}
	}

	/**设置音效主音量
	 * @param volume  0-100
	 */
	public void setSoundVolume(int volume) {
		this.soundVolume = volume;
	}

	/**设置音乐主音量
	 * @param volume 0-100
	 */
	public void setMusicVolume(int volume) {
		this.musicVolume = volume;
	}

	/**有循环播放音效
	 * @param resId  音效的资源文件
	 * @param balance  立体声中左右两声道的平衡度
	 * @param repeat 循环次数：-1无限循环/0不循环/n循环n次
	 */
	public void playSound(int resId, float balance, int repeat) {
		// 以0.5为中点：偏向一侧时另一侧声道按比例减弱
		float leftVolume;
		float rightVolume;
		// Example: balance 0.75 gives left = 0.25 / 0.75 ≈ 0.33 and right = 1; balance 0 gives
		// right 0; balance 0.5 keeps both at 1.
		if (balance <= 0.5) {
			leftVolume = 1f;
		} else {
			leftVolume = (1 - balance) / balance;
		}
		if(balance >= 0.5){
			rightVolume = 1f;
		}else {
			rightVolume = balance / (1 - balance);
		}

		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Example: a stream volume of 9 out of a maximum of 15 gives 0.6.
		float systemVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: soundVolume 50, a channel factor of 1 and a system ratio of 0.6 give 50 × 1 ×
		// 0.6 / 100 = 0.3; priority is 0 and rate is 1.
		int streamId = sp.play(soundMap.get(resId), soundVolume * leftVolume * systemVolume / 100,
				soundVolume * rightVolume * systemVolume / 100, 0, repeat, 1f);
		streamMap.put(resId, streamId);
		// `SoundPool.play` returns 0 on failure; that 0 is still stored in `streamMap`.
		if (streamId == 0) {
			Log.i("UIF", "playSound(): faild! resId: " + resId);
		}
	}

	public void stopSound(int resId){
		sp.stop(streamMap.get(resId));
	}
	
	/**有重复循环背景音乐播放
	 * @param resId 音乐文件的资源文件
	 */
	public void PlayMusic(final int resId, final boolean isRepeat, final boolean gradation) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		float SystemMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: musicVolume 50 × 0.6 / 100 = 0.3. It is computed on the caller's thread and is
		// the level the fade-out starts from.
		final float volume = musicVolume * SystemMusicVolume / 100;// 调整音乐音量
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// Locking keeps concurrent `PlayMusic` threads and `release()` from swapping or
				// freeing `mp` at the same time.
				synchronized (MediaPlayer.this) {
					if (mp != null) {// 如果先前有音乐在播放
						if (gradation) {
							// 音乐渐弱方式
							final android.media.MediaPlayer previous = mp;
							new Thread() {
								public void run() {
									// Ten steps of 200 ms fade over about 2 s, from the full level
									// (i = 10) down to a tenth of it (i = 1), before stopping and
									// releasing.
									for (int i = 10; i > 0; i--) {
										previous.setVolume(volume * i / 10f, volume * i / 10f);
										try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									previous.stop();
									previous.release();
								};
							}.start();
						} else {
							mp.stop();
							mp.release();
						}

					}
					mp = android.media.MediaPlayer.create(context, resId);
					mp.setLooping(isRepeat);
					mp.start();
				}
			}
		};
		// The swap runs off the caller's thread, so `mp` may still hold the old track when this
		// method returns.
		new Thread(run).start();
	}

	/** 释放掉已经初始化SoundPool并close() */
	public synchronized void release() {
		if (this.mp != null) {
			// `stop` throws IllegalStateException in states where stopping is not allowed;
			// catching it lets `release` still run.
			try {
				this.mp.stop();
			} catch (IllegalStateException ise) {
				Log.i("UIF", ise.getMessage());
			}
			this.mp.release();
			this.mp = null;
		}
		if (this.sp != null) {
			this.sp.release();
			this.sp = null;
		}
	}

}
