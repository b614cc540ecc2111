/*
 * Forwards each call to one android.media.MediaPlayer, so decoding is Android's own rather than
 * Vitamio's. Each callback is wrapped so listeners receive this object. Buffering state is taken
 * from the info events, and the playback speed is kept and applied on start.
 */
package io.vov.vitamio;

import android.content.Context;
import android.media.PlaybackParams;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Stand-in for the Vitamio player core (io.vov.vitamio.MediaPlayer), which no registry here
 * serves. It holds only the members that VideoPlayerActivity uses and hands the work on to an
 * android.media.MediaPlayer; callbacks are passed on with this player as their source.
 */
public class MediaPlayer {
    public static final int MEDIA_INFO_BUFFERING_START = android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START;
    public static final int MEDIA_INFO_BUFFERING_END = android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END;
    /**
     * Android's network bandwidth info (703), whose extra is the download rate in kbit/s.
     */
    public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 703;

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    private final android.media.MediaPlayer mPlayer;
    private OnInfoListener mOnInfoListener;
    private boolean mBuffering = false;
    private long mBufferSize = 0;
    private float mPlaybackSpeed = 1f;

    /**
     * The hardware decoder choice has no android counterpart; the android player picks its own.
     */
    public MediaPlayer(Context ctx, boolean preferHWDecoder) {
        mPlayer = new android.media.MediaPlayer();
        // Always installed, so isBuffering follows the buffering info even without a listener.
        mPlayer.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                if (what == MEDIA_INFO_BUFFERING_START) {
                    mBuffering = true;
                } else if (what == MEDIA_INFO_BUFFERING_END) {
                    mBuffering = false;
                }
                return mOnInfoListener != null && mOnInfoListener.onInfo(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mPlayer.setOnBufferingUpdateListener(listener == null ? null : new android.media.MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(MediaPlayer.this, percent);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener == null ? null : new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                listener.onCompletion(MediaPlayer.this);
            }
        });
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        mPlayer.setOnPreparedListener(listener == null ? null : new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                listener.onPrepared(MediaPlayer.this);
            }
        });
    }

    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        mPlayer.setOnVideoSizeChangedListener(listener == null ? null : new android.media.MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
                listener.onVideoSizeChanged(MediaPlayer.this, width, height);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        mPlayer.setOnErrorListener(listener == null ? null : new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                return listener.onError(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setDisplay(SurfaceHolder sh) {
        mPlayer.setDisplay(sh);
    }

    public void setDataSource(String path) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        mPlayer.setDataSource(path);
    }

    /**
     * The android player sizes its own buffer; the value is only kept.
     */
    public void setBufferSize(long bufSize) {
        mBufferSize = bufSize;
    }

    /**
     * Kept, and applied to the android player at once only while it plays, because there a
     * non-zero speed would also start playback.
     */
    public void setPlaybackSpeed(float speed) {
        mPlaybackSpeed = speed;
        if (mPlayer.isPlaying()) {
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public void prepareAsync() throws IllegalStateException {
        mPlayer.prepareAsync();
    }

    public void start() throws IllegalStateException {
        mPlayer.start();
        if (mPlaybackSpeed != 1f) {
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mPlaybackSpeed));
        }
    }

    public void pause() throws IllegalStateException {
        mPlayer.pause();
    }

    public void stop() throws IllegalStateException {
        mPlayer.stop();
    }

    public void reset() {
        mBuffering = false;
        mPlayer.reset();
    }

    public void release() {
        mPlayer.release();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public boolean isBuffering() {
        return mBuffering;
    }

    public void seekTo(long msec) throws IllegalStateException {
        // The position is cast to int, because the android player takes only int milliseconds.
        mPlayer.seekTo((int) msec);
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }
}
