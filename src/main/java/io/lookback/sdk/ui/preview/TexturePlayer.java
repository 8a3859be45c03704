/*
 * Drives one MediaPlayer through PREPARING, PAUSED, PLAYING and ERROR, and notifies the state
 * listeners on each change. configureVideoView records the path and follows the view's
 * SurfaceTexture. resume creates the MediaPlayer and prepares it asynchronously; onPrepared then
 * seeks to the saved position and starts playback if play was asked for in the meantime; suspend
 * releases the player. Position and duration live in fields so they survive a release.
 */
package io.lookback.sdk.ui.preview;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one video file with a MediaPlayer on the SurfaceTexture of a TextureVideoView. The
 * MediaPlayer is opened by resume and released by suspend; position and duration are kept
 * across. Call it on the main thread.
 */
public class TexturePlayer implements Player, TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final List<Runnable> stateListeners = new ArrayList<>();
    private ErrorListener errorListener;
    private String path;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private PlaybackState state = PlaybackState.PREPARING;
    /**
     * Remembers a play request made before the video is prepared, so that onPrepared can start it.
     */
    private boolean playWhenPrepared;
    /**
     * In milliseconds: the last known position, which is also the target of the seek after
     * preparing.
     */
    private int position;
    private int duration;

    public TexturePlayer(TextureVideoView view) {
    }

    public void configureVideoView(String path, TextureVideoView view) {
        this.path = path;
        view.setSurfaceTextureListener(this);
        // The texture may already exist, and then the listener is not called for it, so it is
        // handed over directly.
        if (view.isAvailable()) {
            onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        for (Runnable listener : stateListeners) listener.run();
    }

    private boolean prepared() {
        return state == PlaybackState.PAUSED || state == PlaybackState.PLAYING;
    }

    private void fail(String message) {
        // The state is set first, so the state listeners see ERROR before the error listener is
        // told.
        setState(PlaybackState.ERROR);
        if (errorListener != null) errorListener.error(message);
    }

    @Override
    public void play() {
        playWhenPrepared = true;
        // Otherwise only the flag is set; for example, play during PREPARING starts playback once
        // onPrepared runs.
        if (prepared()) {
            mediaPlayer.start();
            setState(PlaybackState.PLAYING);
        }
    }

    @Override
    public void pause() {
        playWhenPrepared = false;
        if (state == PlaybackState.PLAYING) {
            // Saves the live position while the state is still PLAYING, since afterwards
            // getPosition returns the cached field.
            getPosition();
            mediaPlayer.pause();
            setState(PlaybackState.PAUSED);
        }
    }

    @Override
    public boolean isPlaying() {
        return state == PlaybackState.PLAYING;
    }

    @Override
    public void seekTo(int position) {
        this.position = position;
        // Before preparing, the stored value is applied by onPrepared instead.
        if (prepared()) mediaPlayer.seekTo(position);
    }

    @Override
    public int getPosition() {
        // Read from the MediaPlayer only while playing; pause, seekTo and completion keep it.
        if (state == PlaybackState.PLAYING) position = mediaPlayer.getCurrentPosition();
        return position;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public PlaybackState playbackState() {
        return state;
    }

    @Override
    public void addStateListener(Runnable listener) {
        stateListeners.add(listener);
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void suspend() {
        if (mediaPlayer == null) return;
        // Captures the position before the release, so resume continues from there. Clearing the
        // flag leaves the video paused after resume.
        getPosition();
        playWhenPrepared = false;
        mediaPlayer.release();
        mediaPlayer = null;
        setState(PlaybackState.PREPARING);
    }

    @Override
    public void resume() {
        // Does nothing when the player is already open, or before configureVideoView has given a
        // path.
        if (mediaPlayer != null || path == null) return;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        setState(PlaybackState.PREPARING);
        try {
            mediaPlayer.setDataSource(path);
            // If there is no surface yet, onSurfaceTextureAvailable attaches one later.
            if (surface != null) mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail("Cannot open video: " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        duration = mp.getDuration();
        mp.seekTo(position);
        // PAUSED must be set before play, because play only starts a prepared player.
        setState(PlaybackState.PAUSED);
        if (playWhenPrepared) play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playWhenPrepared = false;
        // This marks the video as being at its end; CompoundPlayer.play restarts from 0 once the
        // longer video is at its end too.
        position = duration;
        setState(PlaybackState.PAUSED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback failed (" + what + ", " + extra + ").");
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
        // A paused video draws its frame again on the new surface.
        if (state == PlaybackState.PAUSED) mediaPlayer.seekTo(getPosition());
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) mediaPlayer.setSurface(null);
        surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
