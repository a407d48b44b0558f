/*
 * Replacement for the player of the app's ExoPlayer Cordova plugin, which is not served in the
 * form the service calls. It hands on to ExoPlayer 2.14.2: createPlayer builds and prepares a
 * SimpleExoPlayer for the configured url; autoPlay decides playWhenReady.
 */
package co.frontyard.cordova.plugin.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Player {
    private final Configuration config;
    private final Context context;
    public SimpleExoPlayer exoPlayer;

    public Player(Configuration config, Context context) {
        this.config = config;
        this.context = context;
    }

    public void createPlayer() {
        exoPlayer = new SimpleExoPlayer.Builder(context).build();
        exoPlayer.setMediaItem(MediaItem.fromUri(config.url));
        exoPlayer.setPlayWhenReady(config.autoPlay);
        exoPlayer.prepare();
    }

    public void play() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    public void stop() {
        exoPlayer.stop();
    }

    public void close() {
        if (exoPlayer != null)
            exoPlayer.release();
        exoPlayer = null;
    }

    /** Moves the position by ms, forward or back, not before the start. */
    public void seekBy(long ms) {
        exoPlayer.seekTo(Math.max(0, exoPlayer.getCurrentPosition() + ms));
    }

    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    public JSONObject getPlayerState() throws JSONException {
        JSONObject state = new JSONObject();
        state.put("playbackState", exoPlayer.getPlaybackState());
        state.put("playWhenReady", exoPlayer.getPlayWhenReady());
        state.put("position", exoPlayer.getCurrentPosition());
        state.put("duration", exoPlayer.getDuration());
        return state;
    }
}
