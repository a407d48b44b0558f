/*
 * Acts as the Android Auto side for media service tests. It resolves CurioMediaBrowserService
 * through the MediaBrowserService intent filter, binds it through Robolectric, connects a
 * MediaBrowserCompat and subscribes to the root. connectAndBrowse must run before any playback
 * helper, since it sets service, browser, controller and controls. The service's static item lists
 * are cleared before each test and in restart, while the auto_tracks cache in SharedPreferences is
 * kept, so a restart finds only the cache. Playback helpers advance the main looper in 10 ms
 * fake-time steps with short real sleeps, then wait on logged player events or the session's
 * playback state.
 */
package io.curio.mediaservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import io.curio.AppTestBase;
import io.curio.stubs.MediaSessionServiceStandIn;
import io.curio.stubs.ShadowPacedAudioTrack;
import io.curio.stubs.ShadowReadThroughMediaController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Does Android Auto's part against CurioMediaBrowserService, beside the app and the stories replacement. */
@Config(shadows = {ShadowReadThroughMediaController.class, ShadowPacedAudioTrack.class})
public abstract class AutoTestBase extends AppTestBase {
    protected final Application context = RuntimeEnvironment.getApplication();
    protected ServiceController<CurioMediaBrowserService> service;
    protected MediaBrowserCompat browser;
    protected MediaControllerCompat.TransportControls controls;
    protected MediaControllerCompat controller;
    /** What connectAndBrowse answers when the service reports that the load failed. */
    protected static final List<MediaBrowserCompat.MediaItem> FAILED = new java.util.ArrayList<>();

    @Before
    public void installSessionService() throws Exception {
        // The session service must be installed before any connect.
        MediaSessionServiceStandIn.install(context);
        // These are static, so building a new service instance does not reset them.
        CurioMediaBrowserService.mediaItems = null;
        CurioMediaBrowserService.mediaDescriptions = null;
    }

    // commit writes synchronously, so the service reads this user on its next browse; a user with
    // subscribed true gets the whole feed.
    protected void setUser(String json) {
        context.getSharedPreferences("curio_app_preferences", Context.MODE_PRIVATE).edit()
                .putString("curio_prefs_dict.user", json).commit();
    }

    /** Does Android Auto's part: finds the service by its intent filter, connects, browses the root. */
    protected List<MediaBrowserCompat.MediaItem> connectAndBrowse() throws Exception {
        Intent browse = new Intent("android.media.browse.MediaBrowserService");
        // Takes the first service the manifest declares for the browse action; with none, get(0)
        // throws.
        ResolveInfo found = context.getPackageManager().queryIntentServices(browse, 0).get(0);
        ComponentName component = new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name);
        service = Robolectric.buildService(CurioMediaBrowserService.class, browse).create();
        // Robolectric does not bind on its own, so the binder from onBind is registered for the
        // component that MediaBrowserCompat will bind to. setComponent also changes the browse
        // intent.
        shadowOf(context).setComponentNameAndServiceForBindService(component, service.get().onBind(browse.setComponent(component)));
        browser = new MediaBrowserCompat(context, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // The session token is only available once the connection completes on the looper.
        waitUntil(() -> browser.isConnected());
        controller = new MediaControllerCompat(context, browser.getSessionToken());
        controls = controller.getTransportControls();
        // Stays null until the subscription answers, which is what the wait below polls.
        final AtomicReference<List<MediaBrowserCompat.MediaItem>> items = new AtomicReference<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                items.set(children);
            }

            @Override
            public void onError(String parentId) {
                // A load failure answers the FAILED sentinel instead of leaving the wait to time
                // out.
                items.set(FAILED);
            }
        });
        waitUntil(() -> items.get() != null);
        return items.get();
    }

    // This is a restart without a process restart. connectAndBrowse must be called again; it
    // builds a new service, which sees the cleared statics and the kept preferences.
    protected void restart() {
        browser.disconnect();
        service.destroy();
        CurioMediaBrowserService.mediaItems = null;
        CurioMediaBrowserService.mediaDescriptions = null;
    }

    protected static String ids(List<MediaBrowserCompat.MediaItem> items) {
        StringBuilder ids = new StringBuilder();
        for (MediaBrowserCompat.MediaItem item : items)
            ids.append(ids.length() > 0 ? "," : "").append(item.getMediaId());
        return ids.toString();
    }

    // The preference holds a JSON array of tracks, so the inherited ids(Object) reads each "id"; a
    // missing preference gives "".
    protected String cachedIds() throws Exception {
        String cache = context.getSharedPreferences("curio_app_preferences", Context.MODE_PRIVATE).getString("auto_tracks", "[]");
        return ids(new JSONArray(cache));
    }

    /** Lets ExoPlayer run for ms of fake time, in small steps. */
    protected static void play(long ms) throws InterruptedException {
        // Steps of 10 ms of fake time each; for example, 2000 gives 200 steps, and 15 rounds up to
        // 20 ms. The real sleep lets the player's own threads keep up.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    protected void waitForState(int state) throws Exception {
        // Up to 500 rounds of 20 ms, which is 10 s of fake time. The state can be null before the
        // session publishes one.
        for (int i = 0; i < 500 && (controller.getPlaybackState() == null || controller.getPlaybackState().getState() != state); i++)
            play(20);
        assertEquals(state, controller.getPlaybackState().getState());
    }

    // Counts the service's logged player state changes that end in "->3", which startTrack uses as
    // its signal that a track is ready.
    protected static long readyEvents() {
        return ShadowLog.getLogsForTag("curioMediaBrowser").stream()
                .filter(log -> log.msg.endsWith("onPlayerStateChanged->3")).count();
    }

    /** Sends a command that starts a track, and waits until its player is ready and playing. */
    protected void startTrack(Runnable command) throws Exception {
        // The count is taken first so that a ready event from an earlier track cannot end the
        // wait.
        long before = readyEvents();
        command.run();
        for (int i = 0; i < 500 && readyEvents() == before; i++)
            play(20);
        waitForState(PlaybackStateCompat.STATE_PLAYING);
    }

    protected void playFromMediaId(String id) throws Exception {
        startTrack(() -> controls.playFromMediaId(id, null));
    }

    /** Pauses, and answers the position that the PAUSED state carries. */
    protected long pausedAt() throws Exception {
        controls.pause();
        // The idle lets the pause command reach the service before the state is polled.
        idle(10);
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        // The position is read from the PAUSED state itself, not from the player.
        return controller.getPlaybackState().getPosition();
    }

    protected String playing() {
        // Reads the current metadata's media id; this throws if nothing has been played or
        // prepared yet.
        return controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }
}
