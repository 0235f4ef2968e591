/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerView (not served by any registry).
 * initialize() hands the listener a player that keeps its own state (video, playing, position,
 * style) and fires the playback listener the way the real player reports those changes. It plays
 * nothing: there is no YouTube service here.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the real view, a ViewGroup that binds to the YouTube app's player service, initialize
 * here only posts a result. A null or empty key gives failure with INVALID_APPLICATION_SIGNATURE;
 * any other key gives success with an in-memory Player that plays nothing and never reports a
 * restored player.
 */
public class YouTubePlayerView extends View implements YouTubePlayer.Provider {
    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        post(() -> {
            if (developerKey == null || developerKey.isEmpty())
                listener.onInitializationFailure(this, YouTubeInitializationResult.INVALID_APPLICATION_SIGNATURE);
            else
                listener.onInitializationSuccess(this, new Player(), false);
        });
    }

    static final class Player implements YouTubePlayer {
        String videoId;
        boolean playing;
        boolean fullscreen;
        int positionMillis;
        PlayerStyle style = PlayerStyle.DEFAULT;
        PlaybackEventListener listener;

        @Override public void loadVideo(String id) {
            videoId = id;
            positionMillis = 0;
            if (listener != null) listener.onBuffering(true);
            play();
        }

        @Override public void play() {
            if (videoId == null) return;
            playing = true;
            if (listener != null) listener.onPlaying();
        }

        @Override public void pause() {
            playing = false;
            if (listener != null) listener.onPaused();
        }

        @Override public boolean isPlaying() {
            return playing;
        }

        @Override public void seekRelativeMillis(int milliSeconds) {
            positionMillis = Math.max(0, positionMillis + milliSeconds);
            if (listener != null) listener.onSeekTo(positionMillis);
        }

        @Override public void setFullscreen(boolean value) {
            fullscreen = value;
        }

        @Override public void setPlayerStyle(PlayerStyle value) {
            style = value;
        }

        @Override public void setPlaybackEventListener(PlaybackEventListener value) {
            listener = value;
        }
    }
}
