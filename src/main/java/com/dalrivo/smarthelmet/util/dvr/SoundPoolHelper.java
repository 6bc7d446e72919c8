/*
 * Plays the camera-click sound through an eagerly created singleton. init must run before play,
 * which looks the loaded sound up under key 1. release frees the pool, so init is needed again
 * before the next play.
 */
package com.dalrivo.smarthelmet.util.dvr;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.dalrivo.smarthelmet.R;

/**
 * 播放提示音
 */
public class SoundPoolHelper {
    private SoundPool soundpool;
    private SparseIntArray sparseIntArray;

    private static final SoundPoolHelper ourInstance = new SoundPoolHelper();

    public static SoundPoolHelper getInstance() {
        return ourInstance;
    }

    public void init(Context context) {
        sparseIntArray = new SparseIntArray();
        // Allows at most one playing stream at a time; the last argument is SoundPool's source
        // quality value.
        soundpool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        //加载提示音文件
        int soundId = soundpool.load(context, R.raw.camera_click, 1);
        sparseIntArray.put(1, soundId);
    }

    public void play() {
        // Plays at full volume on both channels with priority 10, no repeat and normal rate;
        // because SoundPool loads asynchronously, a play right after init may be silent.
        soundpool.play(sparseIntArray.get(1), 1, 1, 10, 0, 1);
    }

    public void release() {
        if (soundpool != null) {
            sparseIntArray.clear();
            sparseIntArray = null;
            soundpool.release();
            soundpool = null;
        }
    }
}
