/*
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity, which no registry serves.
 * Only what DYouTubeBaseActivity uses: a plain Activity that hosts a YouTubePlayerView.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * An empty Activity here, whereas the real YouTubeBaseActivity ties its YouTubePlayerView
 * instances to its own lifecycle.
 */
public class YouTubeBaseActivity extends Activity {
}
