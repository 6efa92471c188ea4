/*
 * Plays short camera feedback sounds (shutter, and autofocus start, success and failure) through a
 * single-stream SoundPool. The constructor loads all four raw samples up front and maps each one
 * to the sound ID that load returns. playEffect looks a sample up by effect and plays it. release
 * frees the pool when the owner is done.
 */
package com.torbedor.idsmart.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.torbedor.idsmart.R;

public class SoundEffectPlayer
{
	/**
	 * With one stream, a new effect replaces the one playing, and playEffect also stops the last
	 * stream itself before starting another.
	 */
	private static final int MAX_STREAMS = 1;

    private SoundPool mSoundPool;
	/**
	 * Keyed by raw resource ID and holding the sound ID that SoundPool.load returned for that
	 * resource.
	 */
	private SparseIntArray mSoundEffects;
	/**
	 * Stream ID from the last play call, zero before any sound has played.
	 */
	private int mActiveStreamID = 0;
    private AudioManager mAudioManager;

	public enum Effect { TAKE_PHOTO, FOCUS_FAIL, FOCUS_SUCCESS, FOCUS_STARTED };
	
    public SoundEffectPlayer(Context context)
    {
        mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mSoundEffects = new SparseIntArray(4);
        mSoundEffects.put(R.raw.camera_takephoto_s, mSoundPool.load(context, R.raw.camera_takephoto_s, 1));
        mSoundEffects.put(R.raw.focus_fail_s, mSoundPool.load(context, R.raw.focus_fail_s, 1));
        mSoundEffects.put(R.raw.focus_success_s, mSoundPool.load(context, R.raw.focus_success_s, 1));
        mSoundEffects.put(R.raw.focus_started_s, mSoundPool.load(context, R.raw.focus_started_s, 1));
    }

    public void playEffect(Effect effect)
    {
        // play sound only if device is in normal mode
        if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            // Silent and vibrate modes skip playback entirely. The current music stream volume is
            // passed to play as both the left and right volume.
            float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Every case plays its sample once at normal rate (loop 0, rate 1f) with priority 0
            // and records the new stream ID for the next stop.
            switch(effect)
            {
            case TAKE_PHOTO:
                mSoundPool.stop(mActiveStreamID);
                mActiveStreamID = mSoundPool.play(mSoundEffects.get(R.raw.camera_takephoto_s), volume, volume, 0, 0, 1f);
                break;

            case FOCUS_FAIL:
                mSoundPool.stop(mActiveStreamID);
                mActiveStreamID = mSoundPool.play(mSoundEffects.get(R.raw.focus_fail_s), volume, volume, 0, 0, 1f);
                break;

            case FOCUS_SUCCESS:
                mSoundPool.stop(mActiveStreamID);
                mActiveStreamID = mSoundPool.play(mSoundEffects.get(R.raw.focus_success_s), volume, volume, 0, 0, 1f);
                break;

            case FOCUS_STARTED:
                mSoundPool.stop(mActiveStreamID);
                mActiveStreamID = mSoundPool.play(mSoundEffects.get(R.raw.focus_started_s), volume, volume, 0, 0, 1f);
                break;
            }
        }
    }

    /**
     * Frees the sound pool and its samples; the player plays nothing afterwards.
     */
    public void release()
    {
        mSoundPool.release();
    }
}
