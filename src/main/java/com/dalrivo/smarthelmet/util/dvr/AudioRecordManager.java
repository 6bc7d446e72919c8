package com.dalrivo.smarthelmet.util.dvr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dalrivo.smarthelmet.util.LogUtil;

import java.util.Arrays;

/**
 * Records the microphone for the intercom: 8 kHz mono 16-bit PCM, read on its own thread and
 * handed to the listener chunk by chunk. The listener's onState is called only when a recording
 * stops or fails.
 */
public final class AudioRecordManager {

    public interface RecorderListener {
        /** One chunk of PCM, on the recording thread. */
        void onRecord(byte[] rawData, int dataSize);

        /** The recording stopped (state 0) or failed (state < 0, msg says why). */
        void onState(int state, String msg);
    }

    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /** 40 ms of audio. */
    private static final int CHUNK_BYTES = 640;

    private static final int STATE_STOPPED = 0;
    private static final int STATE_ERROR = -1;

    private static AudioRecordManager sInstance;

    private volatile RecorderListener mListener;
    /** The recorder of the running recording; null when none runs. */
    private volatile AudioRecord mAudioRecord;

    private AudioRecordManager() {
    }

    public static synchronized AudioRecordManager getInstance() {
        if (sInstance == null) {
            sInstance = new AudioRecordManager();
        }
        return sInstance;
    }

    public void setRecordListener(RecorderListener listener) {
        mListener = listener;
    }

    /**
     * Starts recording.
     *
     * @return 1 when recording (also when it already was); otherwise 0, after onState reported
     * the error
     */
    public synchronized int startRecord() {
        if (mAudioRecord != null) {
            return 1;
        }
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        if (minBuffer <= 0) {
            notifyState(STATE_ERROR, "Recording parameters not supported: " + minBuffer);
            return 0;
        }
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING,
                    Math.max(minBuffer, CHUNK_BYTES * 4));
        } catch (IllegalArgumentException | SecurityException e) {
            notifyState(STATE_ERROR, "Cannot open the microphone: " + e.getMessage());
            return 0;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            notifyState(STATE_ERROR, "Cannot open the microphone");
            return 0;
        }
        try {
            record.startRecording();
        } catch (IllegalStateException | SecurityException e) {
            record.release();
            notifyState(STATE_ERROR, "Cannot start recording: " + e.getMessage());
            return 0;
        }
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.release();
            notifyState(STATE_ERROR, "The microphone is in use");
            return 0;
        }
        mAudioRecord = record;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(record);
            }
        }, "AudioRecordManager");
        thread.start();
        return 1;
    }

    /** Stops the running recording; onState(0) follows from the recording thread. */
    public synchronized void stopRecord() {
        AudioRecord record = mAudioRecord;
        mAudioRecord = null;
        if (record != null) {
            try {
                record.stop();
            } catch (IllegalStateException e) {
                LogUtil.e("AudioRecord stop: " + e.getMessage());
            }
        }
    }

    /** Stops recording without calling the listener back and forgets this instance. */
    public void release() {
        mListener = null;
        stopRecord();
        synchronized (AudioRecordManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    private void readLoop(AudioRecord record) {
        byte[] buffer = new byte[CHUNK_BYTES];
        String error = null;
        while (mAudioRecord == record) {
            int count = record.read(buffer, 0, buffer.length);
            if (mAudioRecord != record) {
                break;
            }
            if (count > 0) {
                RecorderListener listener = mListener;
                if (listener != null) {
                    listener.onRecord(Arrays.copyOf(buffer, count), count);
                }
            } else if (count < 0) {
                error = "Microphone read failed: " + count;
                break;
            }
        }
        synchronized (this) {
            if (mAudioRecord == record) {
                mAudioRecord = null;
                try {
                    record.stop();
                } catch (IllegalStateException ignored) {
                }
            }
        }
        record.release();
        if (error != null) {
            notifyState(STATE_ERROR, error);
        } else {
            notifyState(STATE_STOPPED, "Recording stopped");
        }
    }

    private void notifyState(int state, String msg) {
        LogUtil.e("AudioRecordManager state " + state + ": " + msg);
        RecorderListener listener = mListener;
        if (listener != null) {
            listener.onState(state, msg);
        }
    }
}
