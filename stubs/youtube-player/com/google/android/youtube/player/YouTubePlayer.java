/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer (not served by any registry): the
 * members DYouTubeBaseActivity calls, with the listener types it implements.
 */
package com.google.android.youtube.player;

/**
 * A small subset of the real interface, which has many more player methods and whose Provider
 * declares initialize.
 */
public interface YouTubePlayer {
    enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    void loadVideo(String videoId);

    void play();

    void pause();

    boolean isPlaying();

    void seekRelativeMillis(int milliSeconds);

    void setFullscreen(boolean fullscreen);

    void setPlayerStyle(PlayerStyle style);

    void setPlaybackEventListener(PlaybackEventListener listener);
}
