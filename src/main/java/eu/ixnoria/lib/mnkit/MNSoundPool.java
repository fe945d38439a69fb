package eu.ixnoria.lib.mnkit;

import android.content.Context;
import android.media.SoundPool;

/** Short sounds loaded from raw resources and played by id. */
public class MNSoundPool {

	private SoundPool pool = new SoundPool.Builder().setMaxStreams(4).build();

	public int load(Context context, int resId) {
		return pool.load(context, resId, 1);
	}

	public void play(int soundId) {
		pool.play(soundId, 1, 1, 1, 0, 1);
	}
}
