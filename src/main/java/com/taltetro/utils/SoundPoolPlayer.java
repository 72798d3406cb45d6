/*
 * Loads one beep sound into a SoundPool at construction, then replays it on demand until release
 * frees the pool.
 */
package com.taltetro.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.taltetro.acquiringmoney.R;

public class SoundPoolPlayer {

	private SoundPool mSoundPool = null;
	private int mSoundIDAlert = 0;

	public SoundPoolPlayer(Context context) {		
		// At most one stream plays at a time.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);		
		// Loading is asynchronous, so an early playAlert call may be silent.
		mSoundIDAlert = mSoundPool.load(context, R.raw.beep3, 1);
	}

	public void playAlert() {
		// A sound id of 0 is treated as no sound.
		if (mSoundIDAlert != 0) {
			mSoundPool.play(mSoundIDAlert, 1, 1, 1, 0, 1);
		}
	}

	public void release() {
		mSoundPool.release();
	}
}
