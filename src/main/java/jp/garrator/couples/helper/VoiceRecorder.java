/*
 * Records microphone audio into AAC-in-MPEG-4 files in the app's files directory, and plays local
 * or downloaded audio through one MediaPlayer. While playback runs, the remaining time is reported
 * to a listener on the main thread. mMediaRecorder, mMediaPlayer and the flags are shared by all
 * methods. A recording must go through startRecord then stopRecord before getFilePath,
 * getVoiceData or setLocalRecord point at a finished file. Each playback entry point releases any
 * earlier player, sets up polling, and only then seeks and starts.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import jp.garrator.couples.request.asyncTask.FileDownloadAsyncTaskLoader;
import jp.garrator.couples.util.LogUtils;

public class VoiceRecorder {
    private static final int SAMPLING_RATE = 44100;
    /**
     * 128 * 1024 = 131072 bits per second.
     */
    private static final int BIT_RATE = 128 * 1024;
    /**
     * Delay handed to ThreadHelper.delayOnMainThread between remaining-time reports.
     */
    private static final int SEEKTIME_CONSTANT_DURATION = 10;

    private final static String VOICE_RECORDER_FILE_NAME = "audio_data.m4a";
    private MediaRecorder mMediaRecorder;
    private MediaPlayer mMediaPlayer;
    /**
     * Guards startRecord against a second start; it is cleared only by stopRecord.
     */
    private boolean mIsRecording;
    /**
     * Remaining-time polling continues only while this is true; setIsUpdetable switches it.
     */
    private boolean mIsUpdetable;
    /**
     * Null until the first startRecord; each start replaces it with a new file name.
     */
    private String mRecordFilePath;
    private FragmentActivity mFragmentActivity;

    public interface OnActionListener {
        public void onAction();
    }

    public interface OnSeekGetListener {
        public void onSeekGet(long milliseconds);

        public void onSeekEnd();
    }

    private VoiceRecorder(FragmentActivity activity) {
        mFragmentActivity = activity;
        mIsRecording = false;
        mIsUpdetable = true;
    }

    public static VoiceRecorder newInstance(FragmentActivity activity) {
        return new VoiceRecorder(activity);
    }

    /**
     * durationtime goes to setMaxDuration, which Android reads as milliseconds. The file name is
     * the current millisecond count followed by "audio_data.m4a", so a time value of 12345 gives
     * "12345audio_data.m4a".
     */
    public void startRecord(OnActionListener listener, int durationtime) throws SecurityException {
        LogUtils.LOGE("voice", "VoiceRecorder start");
        if (mIsRecording) {
            LogUtils.LOGE("voice", "VoiceRecorder isRecording");
            return;
        } else {
            String currenttime = String.valueOf(System.currentTimeMillis());
            mRecordFilePath = mFragmentActivity.getFilesDir() + "/" + currenttime + VOICE_RECORDER_FILE_NAME;
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setAudioSamplingRate(SAMPLING_RATE);
            mMediaRecorder.setAudioEncodingBitRate(BIT_RATE);
            mMediaRecorder.setOutputFile(mRecordFilePath);
            mMediaRecorder.setMaxDuration(durationtime);

            // A prepare failure is only logged; the start call below then fails and goes to its
            // catch.
            try {
                mMediaRecorder.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mMediaRecorder.start();
                mIsRecording = true;
            } catch (RuntimeException e) {
                // On a failed start the recorder is freed and mIsRecording stays false, so
                // stopRecord will ignore it. Callers see the failure as a SecurityException.
                mMediaRecorder.reset();
                mMediaRecorder.release();
                throw new SecurityException();
            }

            if (listener != null) {
                listener.onAction();
            }

        }
    }

    /**
     * Does nothing unless a recording is running. stop throws a RuntimeException when no usable
     * audio was captured; that is logged, and the recorder is still reset and released in finally.
     * mMediaRecorder is not nulled, which setLocalRecord relies on.
     */
    public void stopRecord(OnActionListener listener) {
        if (mMediaRecorder != null && mIsRecording) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                mMediaRecorder.reset();
                mMediaRecorder.release();
            }
            if (listener != null) {
                listener.onAction();
            }
            mIsRecording = false;
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public String getFilePath() {
        return mRecordFilePath;
    }

    public File getVoiceData() {
        return new File(mRecordFilePath);
    }

    /**
     * Only works after a recorder has been created, so it is meant for after a recording.
     * MediaPlayer.create returns null if the file cannot be opened.
     */
    public void setLocalRecord(Context context) {
        if (mMediaRecorder != null) {
            Uri fileuri = Uri.fromFile(getVoiceData());
            mMediaPlayer = MediaPlayer.create(context, fileuri);
        }
    }

    /**
     * The old player is released before a new one is created, so no two players stay alive.
     * seektime is the start position in milliseconds.
     */
    public void startRepeatLocalRecord(String path, OnSeekGetListener listener, int seektime) {
        Uri fileuri = Uri.fromFile(new File(path));
        releasePlayer();
        mMediaPlayer = MediaPlayer.create(mFragmentActivity, fileuri);
        getSeekTimeConstantly(listener);
        startRepeat(seektime);
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Polling and playback run only after the download finishes with a non-empty path; on an empty
     * path nothing plays.
     */
    public void startDownloadWithRepeat(final String url, final OnSeekGetListener listener,
                                        final int seektime) {
        startDownload(url, new Runnable() {
            @Override
            public void run() {
                getSeekTimeConstantly(listener);
                startRepeat(seektime);
            }
        });
    }

    /**
     * restartLoader with id 0 drops any earlier load under that id, so every call downloads the
     * given url afresh. forceLoad in onCreateLoader starts the work at once.
     */
    private void startDownload(final String url, final Runnable runnable) {
        LoaderManager.LoaderCallbacks<String> callbackLoader =
                new LoaderManager.LoaderCallbacks<String>() {
                    @Override
                    public Loader onCreateLoader(int id, Bundle args) {
                        LogUtils.LOGE("seektime", "startloading");
                        FileDownloadAsyncTaskLoader loader = new FileDownloadAsyncTaskLoader(
                                mFragmentActivity, url, "voice.m4a");
                        loader.forceLoad();
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader loader, String path) {
                        if (!TextUtils.isEmpty(path)) {
                            LogUtils.LOGE("seektime", "finishloading");
                            File file = new File(path);
                            releasePlayer();
                            mMediaPlayer = MediaPlayer.create(mFragmentActivity, Uri.fromFile(file));
                            runnable.run();
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader loader) {
                        LogUtils.LOGE("seektime", "resetloading");
                    }
                };
        mFragmentActivity.getSupportLoaderManager().restartLoader(0, null, callbackLoader);
    }

    /**
     * Needs a player already set. The runnable reports duration minus current position and posts
     * itself again after SEEKTIME_CONSTANT_DURATION. For example, a 5000 ms clip at position 1200
     * reports 3800. Polling stops once the player is not playing or mIsUpdetable is false.
     * onSeekEnd fires when playback completes.
     */
    public void getSeekTimeConstantly(final OnSeekGetListener listener) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    listener.onSeekEnd();
                }
            });
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (mIsUpdetable && mMediaPlayer.isPlaying()) {
                        long dur = mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition();
                        listener.onSeekGet(dur);
                        ThreadHelper.delayOnMainThread(this, SEEKTIME_CONSTANT_DURATION);
                        // A position of 0 means playback is at its start, so the full duration is
                        // also reported.
                        if (mMediaPlayer.getCurrentPosition() == 0) {
                            listener.onSeekGet(mMediaPlayer.getDuration());
                        }
                    }
                }
            };
            ThreadHelper.runOnUi(runnable);
        }
    }

    public void setIsUpdetable(boolean isUpdetable) {
        mIsUpdetable = isUpdetable;
    }

    /**
     * A playing player is stopped and prepared again, because start after stop is only allowed
     * from the prepared state. Then it seeks to seektime and starts.
     */
    public void startRepeat(int seektime) {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                try {
                    mMediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.LOGE("voiced", "start");
            mMediaPlayer.seekTo(seektime);
            mMediaPlayer.start();
        }
    }

    /**
     * Preparing right after stop keeps the player ready, so a later startRepeat can start it
     * without creating a new one.
     */
    public void stopRepeat() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            LogUtils.LOGE("voiced", "stop");
            mMediaPlayer.stop();
            try {
                mMediaPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            LogUtils.LOGE("voiced", "current : " + mMediaPlayer.getCurrentPosition());
        }
    }

    /**
     * reset returns the player to its idle state. A data source and prepare are needed before it
     * can play again; the playback methods here create a new player instead.
     */
    public void reset() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }
}
