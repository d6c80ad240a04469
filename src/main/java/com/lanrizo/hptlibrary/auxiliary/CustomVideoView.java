/*
 * A SurfaceView around its own MediaPlayer that, unlike VideoView, can also play from an asset file
 * descriptor (a stretch of a larger file such as a zip entry). The player prepares asynchronously;
 * start and seekTo calls made before it is prepared are remembered and applied once it is. The
 * player is released when the view leaves the window.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CustomVideoView extends SurfaceView implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    public interface MediaPlayListener {
        void onCompletion(MediaPlayer mp);
        void onPrepared(MediaPlayer mp);
        boolean onError(MediaPlayer mp, int what, int extra);
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    private MediaPlayer mediaPlayer;
    private MediaPlayListener listener;
    // Read from the review's progress thread too.
    private volatile boolean prepared;
    private boolean startWhenPrepared;
    private int seekWhenPrepared = -1;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setMediaPlayListener(MediaPlayListener listener) {
        this.listener = listener;
    }

    public void setVideoURI(Uri uri) {
        try {
            createPlayer().setDataSource(getContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.w("CustomVideoView", "Unable to open " + uri, e);
        }
    }

    /**
     * The player duplicates the descriptor, so it is closed here once handed over.
     */
    public void setAssetFileDescriptor(AssetFileDescriptor afd) {
        try {
            createPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.w("CustomVideoView", "Unable to open " + afd, e);
        }
    }

    private MediaPlayer createPlayer() {
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
            mediaPlayer.setDisplay(getHolder());
        }
        return mediaPlayer;
    }

    private void release() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
        }
        startWhenPrepared = true;
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        startWhenPrepared = false;
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * Before the player is prepared this is the position it will start from.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : Math.max(seekWhenPrepared, 0);
    }

    /**
     * Duration in milliseconds, or -1 until the player is prepared.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekWhenPrepared > 0) {
            mp.seekTo(seekWhenPrepared);
        }
        seekWhenPrepared = -1;
        if (listener != null) {
            listener.onPrepared(mp);
        }
        if (startWhenPrepared) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        startWhenPrepared = false;
        if (listener != null) {
            listener.onCompletion(mp);
        }
    }

    /**
     * Returning false lets the player report completion after the error, as VideoView does.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        return listener != null && listener.onError(mp, what, extra);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return listener != null && listener.onInfo(mp, what, extra);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }
}
