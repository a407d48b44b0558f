/*
 * Tests CurioMediaBrowserService the way Android Auto uses it. It covers browsing the root, the
 * cache that answers first after a restart, failure with neither cache nor server, transport
 * controls over real playback of the served media, skipping with wraparound, prepare, search, and
 * HTTP metric tracking. The stories replacement's feed order is 112,12,45,58,7,30. With no user
 * set only the first two are offered, while a subscribed user gets all six, and skip and search
 * work over that list.
 */
package io.curio.mediaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import io.curio.providers.TrackingProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CurioMediaBrowserServiceTest extends AutoTestBase {

    @Test
    public void browsingGivesTwoItemsToANonSubscriberWithTheirDetails() throws Exception {
        List<MediaBrowserCompat.MediaItem> items = connectAndBrowse();
        assertEquals("Curio", browser.getRoot());
        // With no user set, only the first two stories of the feed are offered.
        assertEquals("112,12", ids(items));
        MediaBrowserCompat.MediaItem second = items.get(1);
        assertTrue(second.isPlayable());
        assertEquals("Inside the Quantum Lab", second.getDescription().getTitle());
        assertEquals("The Economist", second.getDescription().getSubtitle());
        assertEquals("https://images.curio.io/12.jpg", second.getDescription().getIconUri().toString());
        // The media URI points at the local server's port, which changes from run to run.
        assertEquals("http://127.0.0.1:" + server.port() + "/media/story-long.wav", second.getDescription().getMediaUri().toString());
    }

    @Test
    public void aRestartAnswersFromTheCacheFirstThenCachesTheFreshItems() throws Exception {
        assertEquals("112,12", ids(connectAndBrowse()));
        // The cache is written after browsing, off the test thread, so it is polled.
        waitUntil(() -> cachedIds().equals("112,12"));

        setUser("{\"id\":\"u1\",\"subscribed\":true}");
        restart();
        // Although the user is now subscribed, the first browse after the restart answers the two
        // cached items, and the fresh six are cached afterwards.
        assertEquals("the cached items first", "112,12", ids(connectAndBrowse()));
        waitUntil(() -> cachedIds().equals("112,12,45,58,7,30"));

        restart();
        // The second restart answers the six from the cache.
        assertEquals("a subscriber gets the whole feed", "112,12,45,58,7,30", ids(connectAndBrowse()));
    }

    @Test
    public void withNoCacheAndNoServerBrowsingFailsAndSearchFindsNothing() throws Exception {
        server.stop();
        // With no cache and no server, the subscription reports an error, which connectAndBrowse
        // turns into FAILED.
        assertSame(FAILED, connectAndBrowse());
        assertEquals("", search("honeybee"));
    }

    @Test
    public void playPauseSeekFastForwardRewindStopAndPlayAgain() throws Exception {
        connectAndBrowse();
        playFromMediaId("12");
        assertEquals("12", playing());
        assertEquals("http://127.0.0.1:" + server.port() + "/media/story-long.wav",
                controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        // Playing by id logs a Play_Android_Auto event that carries the track's id and title.
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(ShadowLog.getLogsForTag("FirebaseAnalytics").size() - 1).msg;
        assertTrue(event, event.startsWith("logEvent Play_Android_Auto") && event.contains("trackId=12")
                && event.contains("trackTitle=Inside the Quantum Lab"));

        play(3000);
        long paused = pausedAt();
        // The window allows for start-up buffering within three seconds of fake time.
        assertTrue("position moved: " + paused, paused >= 2000 && paused <= 4000);
        controls.play();
        waitForState(PlaybackStateCompat.STATE_PLAYING);

        controls.seekTo(20000);
        play(200);
        paused = pausedAt();
        // The 500 ms upper margin covers the 200 ms played after the seek.
        assertTrue("seek lands at the position: " + paused, paused >= 20000 && paused <= 20500);
        controls.fastForward();
        play(200);
        long forward = pausedAt();
        // Fast-forward lands 15000 ms past the paused position, within 300 ms.
        assertTrue("fast-forward moves 15 s: " + paused + " to " + forward, Math.abs(forward - (paused + 15000)) < 300);
        controls.rewind();
        play(200);
        long back = pausedAt();
        // Rewind moves back 15 s, so it lands about where the fast-forward started.
        assertTrue("rewind moves 15 s: " + forward + " to " + back, Math.abs(back - paused) < 300);

        controls.stop();
        waitForState(PlaybackStateCompat.STATE_STOPPED);
        startTrack(() -> controls.play());
        // After a stop, plain play starts the first browsed item, not the one that was playing.
        assertEquals("play after stop plays the first item", "112", playing());
    }

    @Test
    public void skipFollowsTheItemPlayedByIdAndWraps() throws Exception {
        setUser("{\"id\":\"u1\",\"subscribed\":true}");
        connectAndBrowse();
        playFromMediaId("12");
        // Playing "12" must not pick 112, whose id contains 12.
        assertEquals("a whole id, not one that holds it", "12", playing());
        playFromMediaId("45");
        // In the subscriber's order 112,12,45,58,7,30, next from 45 is 58 and previous returns to
        // 45.
        startTrack(() -> controls.skipToNext());
        assertEquals("58", playing());
        startTrack(() -> controls.skipToPrevious());
        assertEquals("45", playing());
        playFromMediaId("30");
        startTrack(() -> controls.skipToNext());
        // Next from the last item, 30, wraps to 112, and previous from 112 wraps back to 30.
        assertEquals("112", playing());
        startTrack(() -> controls.skipToPrevious());
        assertEquals("30", playing());
    }

    @Test
    public void prepareWithNothingPlayingPreparesTheFirstItem() throws Exception {
        connectAndBrowse();
        controls.prepare();
        // Prepare with nothing playing loads the first item and stops at PAUSED, without playing
        // it.
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        assertEquals("112", playing());
    }

    @Test
    public void searchAnswersTheMatchingStoryAndPlayFromSearchPlaysIt() throws Exception {
        setUser("{\"id\":\"u1\",\"subscribed\":true}");
        connectAndBrowse();
        assertEquals("45", search("colony collapse"));
        // Matching ignores case. A query that matches nothing answers the first item, 112, rather
        // than an empty list.
        assertEquals("58", search("FINANCIAL"));
        assertEquals("7", search("night trains"));
        assertEquals("no match gives the first", "112", search("zebra"));
        startTrack(() -> controls.playFromSearch("honeybee", new Bundle()));
        // playFromSearch plays the matched story, 45.
        assertEquals("45", playing());
    }

    /**
     * Answers the ids of the search result, joined by commas, or "" for an empty result.
     */
    private String search(String query) throws Exception {
        final AtomicReference<List<MediaBrowserCompat.MediaItem>> found = new AtomicReference<>();
        browser.search(query, null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String q, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                found.set(items);
            }
        });
        waitUntil(() -> found.get() != null);
        return ids(found.get());
    }

    @Test
    public void startHttpMetricReturnsAStartedMetric() {
        assertNotNull(new TrackingProvider(context).startHttpMetric("https://api.curio.io/api/stories", "GET"));
        // The metric logs "start" with the method and URL as it starts, which is the first
        // HttpMetric line.
        assertEquals("start GET https://api.curio.io/api/stories", ShadowLog.getLogsForTag("HttpMetric").get(0).msg);
    }
}
