package io.curio.mediaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import io.curio.AppTestBase;
import io.curio.providers.TrackingProvider;
import io.curio.stubs.MediaSessionServiceStandIn;
import io.curio.stubs.ShadowPacedAudioTrack;
import io.curio.stubs.ShadowReadThroughMediaController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@Config(shadows = {ShadowReadThroughMediaController.class, ShadowPacedAudioTrack.class})
public class CurioMediaBrowserServiceTest extends AppTestBase {
    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<CurioMediaBrowserService> service;
    private MediaBrowserCompat browser;
    private MediaControllerCompat.TransportControls controls;
    private MediaControllerCompat controller;

    @Before
    public void installSessionService() throws Exception {
        MediaSessionServiceStandIn.install(context);
        CurioMediaBrowserService.mediaItems = null;
        CurioMediaBrowserService.mediaDescriptions = null;
    }

    private void setUser(String json) {
        context.getSharedPreferences("curio_app_preferences", Context.MODE_PRIVATE).edit()
                .putString("curio_prefs_dict.user", json).commit();
    }

    /** Does Android Auto's part: finds the service by its intent filter, connects, browses the root. */
    private List<MediaBrowserCompat.MediaItem> connectAndBrowse() throws Exception {
        Intent browse = new Intent("android.media.browse.MediaBrowserService");
        ResolveInfo found = context.getPackageManager().queryIntentServices(browse, 0).get(0);
        ComponentName component = new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name);
        service = Robolectric.buildService(CurioMediaBrowserService.class, browse).create();
        shadowOf(context).setComponentNameAndServiceForBindService(component, service.get().onBind(browse.setComponent(component)));
        browser = new MediaBrowserCompat(context, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitUntil(() -> browser.isConnected());
        controller = new MediaControllerCompat(context, browser.getSessionToken());
        controls = controller.getTransportControls();
        final AtomicReference<List<MediaBrowserCompat.MediaItem>> items = new AtomicReference<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                items.set(children);
            }
        });
        waitUntil(() -> items.get() != null);
        return items.get();
    }

    private void restart() {
        browser.disconnect();
        service.destroy();
        CurioMediaBrowserService.mediaItems = null;
        CurioMediaBrowserService.mediaDescriptions = null;
    }

    private static String ids(List<MediaBrowserCompat.MediaItem> items) {
        StringBuilder ids = new StringBuilder();
        for (MediaBrowserCompat.MediaItem item : items)
            ids.append(ids.length() > 0 ? "," : "").append(item.getMediaId());
        return ids.toString();
    }

    private String cachedIds() throws Exception {
        String cache = context.getSharedPreferences("curio_app_preferences", Context.MODE_PRIVATE).getString("auto_tracks", "[]");
        JSONArray tracks = new JSONArray(cache);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < tracks.length(); i++)
            ids.append(i > 0 ? "," : "").append(tracks.getJSONObject(i).getString("id"));
        return ids.toString();
    }

    /** Lets ExoPlayer run for ms of fake time, in small steps. */
    private static void play(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private void waitForState(int state) throws Exception {
        for (int i = 0; i < 500 && (controller.getPlaybackState() == null || controller.getPlaybackState().getState() != state); i++)
            play(20);
        assertEquals(state, controller.getPlaybackState().getState());
    }

    private static long readyEvents() {
        return ShadowLog.getLogsForTag("curioMediaBrowser").stream()
                .filter(log -> log.msg.endsWith("onPlayerStateChanged->3")).count();
    }

    /** Sends a command that starts a track, and waits until its player is ready and playing. */
    private void startTrack(Runnable command) throws Exception {
        long before = readyEvents();
        command.run();
        for (int i = 0; i < 500 && readyEvents() == before; i++)
            play(20);
        waitForState(PlaybackStateCompat.STATE_PLAYING);
    }

    private void playFromMediaId(String id) throws Exception {
        startTrack(() -> controls.playFromMediaId(id, null));
    }

    /** Pauses, and answers the position that the PAUSED state carries. */
    private long pausedAt() throws Exception {
        controls.pause();
        idle(10);
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        return controller.getPlaybackState().getPosition();
    }

    private String playing() {
        return controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }

    @Test
    public void browsingGivesTwoItemsToANonSubscriberWithTheirDetails() throws Exception {
        assertEquals("Curio", connectAndBrowse().isEmpty() ? null : browser.getRoot());
        List<MediaBrowserCompat.MediaItem> items = connectAndBrowseAgainAfterRestart();
        assertEquals("112,12", ids(items));
        MediaBrowserCompat.MediaItem second = items.get(1);
        assertTrue(second.isPlayable());
        assertEquals("Inside the Quantum Lab", second.getDescription().getTitle());
        assertEquals("The Economist", second.getDescription().getSubtitle());
        assertEquals("https://images.curio.io/12.jpg", second.getDescription().getIconUri().toString());
        assertEquals("http://127.0.0.1:" + server.port() + "/media/story-long.wav", second.getDescription().getMediaUri().toString());
    }

    private List<MediaBrowserCompat.MediaItem> connectAndBrowseAgainAfterRestart() throws Exception {
        restart();
        return connectAndBrowse();
    }

    @Test
    public void aRestartAnswersFromTheCacheFirstThenCachesTheFreshItems() throws Exception {
        assertEquals("112,12", ids(connectAndBrowse()));
        waitUntil(() -> cachedIds().equals("112,12"));

        setUser("{\"id\":\"u1\",\"subscribed\":true}");
        restart();
        assertEquals("the cached items first", "112,12", ids(connectAndBrowse()));
        waitUntil(() -> cachedIds().equals("112,12,45,58,7,30"));

        restart();
        assertEquals("a subscriber gets the whole feed", "112,12,45,58,7,30", ids(connectAndBrowse()));
    }

    @Test
    public void playPauseSeekFastForwardRewindStopAndPlayAgain() throws Exception {
        connectAndBrowse();
        playFromMediaId("12");
        assertEquals("12", playing());
        assertEquals("http://127.0.0.1:" + server.port() + "/media/story-long.wav",
                controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(ShadowLog.getLogsForTag("FirebaseAnalytics").size() - 1).msg;
        assertTrue(event, event.startsWith("logEvent Play_Android_Auto") && event.contains("trackId=12")
                && event.contains("trackTitle=Inside the Quantum Lab"));

        play(3000);
        long paused = pausedAt();
        assertTrue("position moved: " + paused, paused >= 2000 && paused <= 3500);
        controls.play();
        waitForState(PlaybackStateCompat.STATE_PLAYING);

        controls.seekTo(20000);
        play(200);
        paused = pausedAt();
        assertTrue("seek lands at the position: " + paused, paused >= 20000 && paused <= 20500);
        controls.fastForward();
        play(200);
        long forward = pausedAt();
        assertTrue("fast-forward moves 15 s: " + paused + " to " + forward, Math.abs(forward - (paused + 15000)) < 300);
        controls.rewind();
        play(200);
        long back = pausedAt();
        assertTrue("rewind moves 15 s: " + forward + " to " + back, Math.abs(back - paused) < 300);

        controls.stop();
        waitForState(PlaybackStateCompat.STATE_STOPPED);
        startTrack(() -> controls.play());
        assertEquals("play after stop plays the first item", "112", playing());
    }

    @Test
    public void skipFollowsTheItemPlayedByIdAndWraps() throws Exception {
        setUser("{\"id\":\"u1\",\"subscribed\":true}");
        connectAndBrowse();
        playFromMediaId("12");
        assertEquals("a whole id, not one that holds it", "12", playing());
        playFromMediaId("45");
        startTrack(() -> controls.skipToNext());
        assertEquals("58", playing());
        startTrack(() -> controls.skipToPrevious());
        assertEquals("45", playing());
        playFromMediaId("30");
        startTrack(() -> controls.skipToNext());
        assertEquals("112", playing());
        startTrack(() -> controls.skipToPrevious());
        assertEquals("30", playing());
    }

    @Test
    public void prepareWithNothingPlayingPreparesTheFirstItem() throws Exception {
        connectAndBrowse();
        controls.prepare();
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        assertEquals("112", playing());
    }

    @Test
    public void searchAnswersTheMatchingStoryAndPlayFromSearchPlaysIt() throws Exception {
        setUser("{\"id\":\"u1\",\"subscribed\":true}");
        connectAndBrowse();
        assertEquals("45", search("colony collapse"));
        assertEquals("58", search("FINANCIAL"));
        assertEquals("7", search("night trains"));
        assertEquals("no match gives the first", "112", search("zebra"));
        startTrack(() -> controls.playFromSearch("honeybee", new Bundle()));
        assertEquals("45", playing());
    }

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
        assertEquals("start GET https://api.curio.io/api/stories", ShadowLog.getLogsForTag("HttpMetric").get(0).msg);
    }
}
