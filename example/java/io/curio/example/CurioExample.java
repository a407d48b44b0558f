/*
 * Runs one long scenario on a single launched app. The web-page calls wait until the plugin's
 * track count turns positive, because the tracks load on pool threads after launch. The Android
 * Auto half then depends on the fields that connectAndBrowse fills. Each playback step is followed
 * by print, which reads the controller's current playback state and the newest analytics log line.
 * Time only moves while play, idle or the wait helpers pump the main looper, so each command is
 * followed by one of them before its effect is read.
 */
package io.curio.example;

import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;

import io.curio.curioHelper;
import io.curio.mediaservice.AutoTestBase;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The app started as its users start it, under Robolectric, with the stories replacement from
 * stubs/: a web page's calls to curioHelper, then Android Auto browsing and playing. It prints
 * what each answers and asserts nothing. Run it with the README's start command.
 */
public class CurioExample extends AutoTestBase {
    /**
     * Indexed directly by PlaybackStateCompat's state number, so it covers only states 0 (NONE) to
     * 7 (ERROR) and each entry's position must match that constant.
     */
    private static final String[] STATES = {"NONE", "STOPPED", "PAUSED", "PLAYING", "FAST_FORWARDING",
            "REWINDING", "BUFFERING", "ERROR"};

    @Test
    public void run() throws Exception {
        System.out.println("stories API replacement on http://127.0.0.1:" + server.port());
        final curioHelper plugin = launch(new Intent());
        // Before the first load finishes the count is 0; waitUntil polls every 20 ms and fails
        // after about 40 s.
        waitUntil(() -> (Integer) value(call(plugin, "getTrackCount")) > 0);
        System.out.println("getTrackCount -> " + value(call(plugin, "getTrackCount")));
        // The answer is a JSONArray of track objects; the third argument changes which tracks
        // match (TracksTest gets 112 with "TRUE" but 112,45 with "false" for the same category).
        JSONArray science = (JSONArray) value(call(plugin, "getTracksForCategoryAttribute", "science", "categories", "false"));
        for (int i = 0; i < science.length(); i++)
            System.out.println("getTracksForCategoryAttribute(science, categories) -> " + science.getJSONObject(i).getString("title"));
        System.out.println("getTrack(12) -> " + ((org.json.JSONObject) value(call(plugin, "getTrack", "12"))).getString("title"));
        // An unknown id comes back as an error result, and its message is printed as the value.
        System.out.println("getTrack(nope) -> " + value(call(plugin, "getTrack", "nope")));
        System.out.println("setDBKey(favourite, 45) -> " + value(call(plugin, "setDBKey", "favourite", "45")));
        System.out.println("getDBKey(favourite) -> " + value(call(plugin, "getDBKey", "favourite")));

        // With no user set, the service test expects the two items 112 and 12 here.
        List<MediaBrowserCompat.MediaItem> items = connectAndBrowse();
        System.out.println("Android Auto connected, root " + browser.getRoot());
        for (MediaBrowserCompat.MediaItem item : items)
            System.out.println("  item " + item.getMediaId() + ": " + item.getDescription().getTitle()
                    + " (" + item.getDescription().getSubtitle() + ")");
        // The first browsed item is played, and startTrack returns only once the player has
        // reported ready and the session shows PLAYING.
        playFromMediaId(items.get(0).getMediaId());
        print("play " + playing());
        // Two seconds of fake time pass so the paused position printed next has moved off zero.
        play(2000);
        // The position that pausedAt returns is dropped, because print reads the same state again.
        pausedAt();
        print("pause");
        startTrack(() -> controls.skipToNext());
        print("next " + playing());
        controls.stop();
        // A short looper run lets the STOPPED state reach the controller before it is read.
        play(100);
        System.out.println("stop -> " + STATES[controller.getPlaybackState().getState()]);
    }

    /**
     * Prints state and position. For every line except pause, it also prints the last
     * FirebaseAnalytics log message, which needs at least one such event to have been logged or
     * the get throws.
     */
    private void print(String what) {
        System.out.println(what + " -> " + STATES[controller.getPlaybackState().getState()]
                + " at " + controller.getPlaybackState().getPosition() + " ms");
        if (!what.startsWith("pause")) {
            List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
            System.out.println("  analytics: " + events.get(events.size() - 1).msg);
        }
    }
}
