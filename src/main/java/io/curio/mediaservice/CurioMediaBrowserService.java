/*
 * Exposes a list of audio tracks to media browser clients and plays them through a media session
 * backed by an ExoPlayer-based Player. onLoadChildren and onSearch answer from the static
 * mediaItems and mediaDescriptions lists. fillMediaItems fills those lists on a background thread,
 * first from a SharedPreferences cache and then from two HTTP JSON endpoints, and writes the fresh
 * result back to the cache. The session callbacks resolve a description by id or by text, prepare
 * a new Player for it, publish its metadata and map player state changes onto PlaybackStateCompat
 * through setMediaPlaybackState. currentPlayIndex links skip next and previous to the last id that
 * matched, and most handlers log exceptions instead of passing them on.
 */
package io.curio.mediaservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import co.frontyard.cordova.plugin.exoplayer.Configuration;
import co.frontyard.cordova.plugin.exoplayer.Player;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.silkimen.http.HttpRequest;

import io.curio.providers.TrackingProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurioMediaBrowserService extends MediaBrowserServiceCompat {
    private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";
    private static final String MY_MEDIA_ROOT_ID = "media_root_id";

    private MediaSessionCompat.Callback mMediaSessionCallback;
    /**
     * Holds only the initial action set published in onCreate; setMediaPlaybackState builds a new
     * state each time and does not use this builder.
     */
    private PlaybackStateCompat.Builder mStateBuilder;
    private PendingIntent mediaButtonPendingIntent;
    /**
     * Built once, lazily, by initTracking; trackPlay calls through it and only logs if it was
     * never built.
     */
    private TrackingProvider trackingProvider;
    /**
     * Kept in step with mediaDescriptions: fillMediaItems assigns fresh lists to both and adds to
     * them in pairs, so index i of each describes the same track.
     */
    public static List<MediaBrowserCompat.MediaItem> mediaItems;
    /**
     * The list that playback, search and skip resolve against; currentPlayIndex indexes into it.
     */
    public static List<MediaDescriptionCompat> mediaDescriptions;
    /**
     * The session whose token onCreate hands to the browser framework; every callback publishes
     * its state here.
     */
    public MediaSessionCompat mMediaSession;
    /**
     * Index into mediaDescriptions moved by skip next or previous and by playing an item by id,
     * and reset by a null search.
     */
    private int currentPlayIndex;
    /**
     * Application context set in onCreate; the preference helpers read it, so they depend on
     * onCreate having run first.
     */
    private static Context context;
    public boolean initialised = false;
    private MediaSession curioMediaSession;
    /**
     * fillMediaItems clears this when it finishes, whether the load succeeded or failed.
     */
    public static boolean loadingItems;
    /**
     * Null before the first prepare and after onStop. onPlay is the only callback that prepares a
     * player when none exists.
     */
    private Player player;
    private int lastState;
    private Configuration config;

    /**
     * The framework instantiates the service; all session setup happens later, in onCreate.
     */
    public CurioMediaBrowserService() {
        this.currentPlayIndex = 0;
        Log.d("curioMediaBrowser", "curioMediaBrowser.constructor");
    }


    /**
     * Builds the session and its callback, publishes an initial playback state, hands the session
     * token to the framework and starts tracking. Any exception is logged, which can leave the
     * service only partly set up.
     */
    @Override
    public void onCreate() {

        try {
            Log.d("curioMediaBrowser", "curioMediaBrowser.oncreate");
            super.onCreate();
            context = this.getApplicationContext();
            this.mMediaSession = new MediaSessionCompat(context, "curio-browser-media-session");
            // The callbacks route through each other: play and skip go through onPlayFromMediaId,
            // which goes through onPrepareFromMediaId. That makes prepare the single place where a
            // Player is created.
            mMediaSessionCallback = new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    try {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onplay");
                        // With no player yet, the first description is prepared and started,
                        // because a null mediaId selects index 0 in getMediaDesciption.
                        if (player == null)
                            onPlayFromMediaId(null, null);
                        player.play();
                        mMediaSession.setActive(true);
                        setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onplay" + e.toString());
                    }
                }

                @Override
                public void onCommand(@NonNull String command, @Nullable Bundle extras, @Nullable ResultReceiver cb) {
                    try {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onCommand:" + command);
                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onCommand.error" + e.toString());
                    }
                }

                @Override
                public void onStop() {
                    try {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onstop");
                        // The state is published while the player still exists, because
                        // setMediaPlaybackState reads the position from player; once player is
                        // null that read throws and nothing would be published.
                        setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                        player.stop();
                        player.close();
                        // A later play prepares a fresh player.
                        player = null;
                        mMediaSession.setActive(false);
                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onstop" + e.toString());
                    }
                }

                @Override
                public void onPause() {
                    try {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onpause");
                        player.pause();
                        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onpause" + e.toString());
                    }
                }

                @Override
                public void onFastForward() {
                    try {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onFastForward");
                        // A fixed step of 15000, the same value passed as forwardTime and
                        // rewindTime in getPlayerConfig; onRewind uses the negative.
                        player.seekBy(15000);
                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onFastForward" + e.toString());
                    }
                }

                @Override
                public void onRewind() {
                    try {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onRewind");
                        player.seekBy(-15000);
                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onRewind" + e.toString());
                    }
                }

                @Override
                public void onSeekTo(long pos) {
                    try {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onSeekTo");
                        // seekBy is relative: step from the current position to pos.
                        player.seekBy(pos - player.getCurrentPosition());
                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onSeekTo" + e.toString());
                    }
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    try {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onplayfromsearch:" + query);
                        // Plays the first description whose description, subtitle or title
                        // contains the query, or the first item if none does. When no list is
                        // loaded, findMediaDesciption returns null, and the getMediaId call throws
                        // and is logged.
                        onPlayFromMediaId(findMediaDesciption(query).getMediaId().toString(), null);
                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onplayfromsearch" + e.toString());
                    }
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    try {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onPlayFromMediaId");
                        // onPrepareFromMediaId closes the current player before it makes the next.
                        onPrepareFromMediaId(mediaId, extras);
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onPlayFromMediaId.playerstate:" + player.getPlayerState().toString());
                        player.play();
                        // The title is read back from the metadata that onPrepareFromMediaId has
                        // just set, so the event names the prepared track. mediaId is sent as
                        // given, so it is null when onPlay started the first item.
                        trackPlay(mediaId,
                                mMediaSession.getController().getMetadata().getDescription().getTitle().toString());
                        mMediaSession.setActive(true);
                        setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onPlayFromMediaId" + e.toString());
                    }
                }

                @Override
                public void onSkipToNext() {
                    try {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onSkipToNext");
                        // getNextItem advances currentPlayIndex and wraps: with 5 items at index 4
                        // it moves to 0, then plays that item by id.
                        onPlayFromMediaId(getNextItem().getMediaId(), null);
                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onSkipToNext.error" + e.toString());
                    }
                }

                @Override
                public void onSkipToPrevious() {
                    try {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onSkipToPrevious");
                        // getPreviousItem steps back and wraps: from index 0 with 5 items it moves
                        // to 4.
                        onPlayFromMediaId(getPreviousItem().getMediaId(), null);

                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onSkipToPrevious.error" + e.toString());
                    }

                }

                @Override
                public void onPrepare() {
                    try {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onPrepare");
                        // With a null id, the first loaded description is prepared without being
                        // played.
                        onPrepareFromMediaId(null, null);
                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onPrepare" + e.toString());
                    }
                }


                @Override
                public void onPrepareFromMediaId(String mediaId, Bundle extras) {

                    try {
                        // A null id and an unmatched id both fall back to the first description;
                        // the result is null only when the lists were never loaded or are empty.
                        MediaDescriptionCompat description = getMediaDesciption(mediaId);
                        // Each prepare builds a new Player for the chosen description and closes
                        // the previous one, so that it stops playing.
                        if (player != null)
                            player.close();
                        player = new Player(getPlayerConfig(description), getApplicationContext());
                        player.createPlayer();
                        // Each new Player gets its own listener. Idle and ended map to stopped
                        // with the session inactive, ready maps to playing or paused according to
                        // playWhenReady, and buffering maps to buffering; ready and buffering both
                        // keep the session active.
                        player.exoPlayer.addListener(new com.google.android.exoplayer2.Player.EventListener() {
                            @Override
                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                try {
                                    if (playbackState == com.google.android.exoplayer2.Player.STATE_IDLE
                                            || playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
                                        // A finished track is treated like a stop and does not
                                        // advance to the next item; only the skip callbacks move
                                        // currentPlayIndex.
                                        setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                                        mMediaSession.setActive(false);
                                    } else if (playbackState == com.google.android.exoplayer2.Player.STATE_READY && playWhenReady) {
                                        setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                                        mMediaSession.setActive(true);
                                    } else if (playbackState == com.google.android.exoplayer2.Player.STATE_READY && !playWhenReady) {
                                        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                                        mMediaSession.setActive(true);
                                    } else if (playbackState == com.google.android.exoplayer2.Player.STATE_BUFFERING) {
                                        setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                                        mMediaSession.setActive(true);
                                    }
                                    Log.d("curioMediaBrowser", "curioMediaBrowser.onPlayerStateChanged->" + playbackState);
                                } catch (Exception e) {
                                    Log.d("curioMediaBrowser", "curioMediaBrowser.mediasession.onPlayerStateChanged.error" + e.toString());
                                }
                            }

                            @Override
                            public void onPlayerError(ExoPlaybackException error) {
                                try {
                                    Log.d("curioMediaBrowser", "curioMediaBrowser.playererror->" + error.toString());
                                    setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR);
                                    if (mMediaSession != null)
                                        mMediaSession.setActive(false);
                                } catch (Exception e) {
                                    Log.d("curioMediaBrowser", "curioMediaBrowser.mediasession.playererror" + error.toString());
                                }
                            }
                        });
                        // The metadata comes from the same description as the player config, so
                        // the session shows the track that is actually loaded. onPlayFromMediaId
                        // then reads its title for tracking.
                        MediaMetadataCompat metadata = getMediaMetadata(description);
                        mMediaSession.setMetadata(metadata);
                        Log.d("curioMediaBrowser", "curioMediaBrowser.onPrepareFromMediaId-done");
                    } catch (Exception e) {
                        Log.e("curioMediaBrowser", "curioMediaBrowser.onPrepareFromMediaId" + e.toString());
                    }
                }
            };


            mMediaSession.setCallback(mMediaSessionCallback);
            mMediaSession.setActive(true);
            // Lets the session receive hardware media buttons and transport controls through
            // mMediaSessionCallback.
            this.mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
            // These are the actions available before anything plays; the first
            // setMediaPlaybackState call replaces them with the fuller set, which includes skip,
            // prepare and play by media id.
            mStateBuilder = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_SEEK_TO |
                                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                    PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH);
            mMediaSession.setPlaybackState(mStateBuilder.build());
            mMediaSession.setActive(true);

            // Connecting browser clients get this token and so control this session and its
            // callbacks.
            setSessionToken(mMediaSession.getSessionToken());
            // initTracking catches its own errors, so the session is already usable whatever
            // happens here.
            initTracking(context);
            Log.d("curioMediaBrowser", "curioMediaBrowser.initialised");

        } catch (Exception e) {
            Log.d("curioMediaBrowser", "curioMediaBrowser.error.initialising" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds the tracking provider once and tags it with the stored user's id. The literal N/A is
     * used when no user is stored; later calls only log.
     */
    private void initTracking(Context activity) {
        try {

            if (trackingProvider == null) {
                Log.e("curioMediaBrowser", "initTracking.initialising");
                trackingProvider = new TrackingProvider(activity);
                String userId = "N/A";
                JSONObject user = getStoredUser();
                if (user != null)
                    userId = user.getString("id");

                trackingProvider.initTracking(TrackingProvider.TRACKING_TARGET.ANALYTICS, userId);
            } else
                Log.e("curioMediaBrowser", "initTracking.already.initialised");

        } catch (Exception e) {
            Log.e("curioMediaBrowser", "initTracking.error" + e.toString());
        }
    }

    /**
     * Sends one analytics event per started play, with the track id and title. A missing provider
     * throws here and is only logged, so playback is not affected.
     */
    private void trackPlay(String trackId, String trackName) {

        try {
            Bundle b = new Bundle();
            b.putString("trackId", trackId);
            b.putString("trackTitle", trackName);
            trackingProvider.trackEvent(TrackingProvider.TRACKING_TARGET.ANALYTICS, "Play_Android_Auto", b);
        } catch (Exception e) {
            Log.e("curioMediaBrowser", "initTracking.error" + e.toString());
        }


    }

    /**
     * Closes any current player and then releases the session; a failure partway through is logged
     * rather than thrown.
     */
    @Override
    public void onDestroy() {
        try {
            Log.d("curioMediaBrowser", "onDestroy: stopping player and releasing mediasession stopped");

            if (player != null)
                player.close();
            mMediaSession.release();
            stopSelf();

        } catch (Exception e) {
            Log.d("curioMediaBrowser", "curioMediaBrowser.error.destroying" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Stops the service once the app's task is removed from the recent tasks list.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            Log.d("curioMediaBrowser", "ontaskremoved");
            super.onTaskRemoved(rootIntent);
            stopSelf();
        } catch (Exception e) {
            Log.d("curioMediaBrowser", "curioMediaBrowser.error.ontaskremoved" + e.toString());
        }
    }

    /**
     * START_STICKY asks the system to recreate the service if it is killed; the start intent
     * itself is ignored.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        Log.d("curioMediaBrowser", "onstartcommand");
        return START_STICKY;
    }

    /**
     * Every client package and uid receives the same fixed root id with empty extras. Null, which
     * refuses the connection, is returned only if building the root throws.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        try {
            Log.d("curioMediaBrowser", "curioMediaBrowser.onGetRoot");
            Bundle extras = new Bundle();
            return new BrowserRoot("Curio", extras);
        } catch (Exception e) {
            Log.e("curioMediaBrowser", "curioMediaBrowser.onGetRoot.error:" + e.toString());
        }
        return null;
    }


    @Override
    public void onSearch(@NonNull String query, Bundle extras, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        try {
            Log.d("curioMediaBrowser", "curioMediaBrowser.onSearch" + query);
            // A query with no match still yields one item, because findMediaDesciption falls back
            // to the first description.
            List<MediaBrowserCompat.MediaItem> results = new ArrayList<>();
            // Before the items are loaded, or with none, there is no match and the list is empty.
            MediaDescriptionCompat description = findMediaDesciption(query);
            if (description != null)
                results.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            result.sendResult(results);

        } catch (Exception e) {
            Log.e("curioMediaBrowser", "curioMediaBrowser.onSearch.error:" + e.toString());
        }
    }

    /**
     * Answers the same flat list whatever parentId is requested.
     */
    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {

        try {
            Log.d("curioMediaBrowser", "curioMediaBrowser.onLoadChildren");

            // With nothing loaded yet, the answer comes later from the background load in
            // fillMediaItems.
            if (mediaItems == null || mediaItems.size() == 0) {

                mMediaSession.setActive(true);
                // detach must happen before this method returns so that the framework waits for
                // sendResult from the worker thread instead of failing the request.
                result.detach();
                fillMediaItems(result);

            } else {
                Log.d("curioMediaBrowser", "curioMediaBrowser.onLoadChildren.items:" + mediaItems.size());
                mMediaSession.setActive(true);
                result.detach();
                // The already loaded static list is sent at once; it is not refreshed from the
                // network on this path.
                result.sendResult(mediaItems);
            }
        } catch (Exception e) {
            Log.e("curioMediaBrowser", "curioMediaBrowser.onLoadChildren:" + e.toString());
        }
    }


    // Loads cached tracks first, then the feed from the server; non-subscribers get only the first two feed entries.
    private void fillMediaItems(@Nullable final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Runs on AsyncTask's shared executor because getTracks and getFeed make blocking HTTP
        // calls, which Android does not allow on the main thread.
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    JSONObject trackJson;
                    MediaBrowserCompat.MediaItem item;
                    MediaDescriptionCompat mediaDesc;
                    Log.d("curioMediaBrowser", "curioMediaBrowser.fillMediaItems.start");


                    // Cached entries are full track objects, the same shape that setCacheTracks
                    // stores from freshTracks, so buildMediaDescription reads both alike.
                    JSONArray cacheTracks = getCacheTracks();
                    Log.d("curioMediaBrowser", "curioMediaBrowser.fillMediaItems.no.content");
                    if (cacheTracks != null) {
                        // Fresh lists are assigned before filling, so the cached set replaces
                        // whatever an earlier load left behind.
                        mediaItems = new ArrayList<>();
                        mediaDescriptions = new ArrayList<>();
                        for (int i = 0; i < cacheTracks.length(); i++) {
                            trackJson = cacheTracks.getJSONObject(i);
                            if (trackJson == null)
                                continue;

                            // null when the track json lacks required fields
                            mediaDesc = buildMediaDescription(trackJson);
                            if (mediaDesc != null) {
                                item = new MediaBrowserCompat.MediaItem(mediaDesc,
                                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                mediaItems.add(item);
                                mediaDescriptions.add(mediaDesc);
                            }
                        }
                        // With a cache, the client gets the cached list at once; the network load
                        // below only refreshes the static lists for later requests.
                        if (result != null)
                            result.sendResult(mediaItems);

                    } else {
                        Log.d("curioMediaBrowser", "curioMediaBrowser.fillMediaItems.no.cached.content");
                    }

                    JSONObject user = getStoredUser();
                    // Example: a feed of 150 entries yields at most 2 items when no user is stored
                    // or the user is not subscribed, and at most 100 for a subscriber.
                    int max = 2;
                    // The two requests run one after the other on this worker thread; if either
                    // returns null, the refresh below is skipped.
                    JSONArray tracks = getTracks(user);
                    JSONArray feed = getFeed(user);
                    JSONArray freshTracks = new JSONArray();

                    if (tracks != null && feed != null) {
                        // A stored user without a boolean subscribed field throws here, which ends
                        // the whole load in the catch.
                        if (user != null && user.getBoolean("subscribed"))
                            max = 100;

                        // The network lists replace the cached ones, so later browse, play and
                        // skip requests follow the order of the fresh feed.
                        mediaItems = new ArrayList<>();
                        mediaDescriptions = new ArrayList<>();

                        JSONObject track;
                        int count = Math.min(feed.length(), max);
                        for (int h = 0; h < count; h++) {
                            trackJson = feed.getJSONObject(h);
                            // Feed entries only carry an id, resolved against the full track list;
                            // entries with no matching track are skipped, so fewer than count items
                            // can result.
                            track = getTrack(tracks, trackJson.getString("id"));
                            if (track != null) {

                                mediaDesc = buildMediaDescription(track);
                                if (mediaDesc != null) {
                                    item = new MediaBrowserCompat.MediaItem(mediaDesc,
                                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                    mediaItems.add(item);
                                    mediaDescriptions.add(mediaDesc);
                                    // Only tracks that built a full description are collected, so
                                    // the cache holds playable entries only.
                                    freshTracks.put(track);
                                } else {
                                    Log.e("curioMediaBrowser", "curioMediaBrowser.fillMediaItems.description.incomplete:" + track.toString());
                                }
                            }
                        }
                        // With a cache the result was already sent with the cached items.
                        if (result != null && cacheTracks == null)
                            result.sendResult(mediaItems);

                        // An empty fresh result keeps the previous cache instead of overwriting it
                        // with nothing.
                        if (freshTracks.length() > 0)
                            setCacheTracks(freshTracks);
                    } else if (result != null && cacheTracks == null)
                        // Nothing cached and nothing fetched: the client is told the load failed.
                        result.sendResult(null);


                    Log.d("curioMediaBrowser", "curioMediaBrowser.fillMediaItems.end" + mediaItems.size());
                    // Also cleared in the catch, so the flag is reset however the load ends.
                    loadingItems = false;
                } catch (Exception e) {
                    Log.e("curioMediaBrowser", "curioMediaBrowser.fillmediaitems.error" + e.toString());
                    e.printStackTrace();
                    loadingItems = false;
                }
            }
        });
    }

    /**
     * Stores the tracks as one JSON string under auto_tracks in the app's private preferences.
     * apply writes asynchronously, so a failure to persist is not reported here.
     */
    private void setCacheTracks(JSONArray tracks) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("curio_app_preferences", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("auto_tracks", tracks.toString()).apply();
        } catch (Exception e) {
            Log.d("curioMediaBrowser", "curioMediaBrowser.setCacheTracks.error:" + e.toString());
        }
    }

    /**
     * Returns null when nothing is stored or the stored text is not a JSON array; fillMediaItems
     * treats either case as no cache.
     */
    private JSONArray getCacheTracks() {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("curio_app_preferences", Context.MODE_PRIVATE);

            String tracksJson = sharedPreferences.getString("auto_tracks", null);
            if (tracksJson == null)
                return null;
            return new JSONArray(tracksJson);
        } catch (Exception e) {
            Log.d("curioMediaBrowser", "curioMediaBrowser.cacheTracks.error:" + e.toString());
        }
        return null;
    }

    /**
     * Linear search for the first track whose id, trimmed, equals key exactly; key itself is not
     * trimmed. A track without an id throws, and the search ends with null even if a later track
     * would match.
     */
    private JSONObject getTrack(JSONArray tracks, String key) {
        try {
            Log.d("curioMediaBrowser", "curioMediaBrowser.getTrack: '" + key + "' - tracks length:" + tracks.length());
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                if (track.getString("id").trim().equals(key)) {
                    Log.d("curioMediaBrowser", "curioMediaBrowser.foundTrack" + track.toString());
                    return track;
                }
            }
        } catch (Exception e) {
            Log.e("curioMediaBrowser", "curioMediaBrowser.getTrack.error" + e.toString());
        }
        return null;
    }

    /**
     * Requests up to 200 stories, reads the response's data field as text and parses it as a JSON
     * array. Any network or parse failure yields null.
     */
    private JSONArray getTracks(JSONObject user) {
        try {

            String uriPart1 = "https://api.storyservice.example";
            String uriPart2 = "/api/stories";
            String uriPart3 = "?allow303=1&limit=200";

            String url = uriPart1 + uriPart2 + uriPart3;

            String response = getHttpResponse(url);
            JSONObject trackResponse = new JSONObject(response);

            return new JSONArray(trackResponse.getString("data"));
        } catch (Exception e) {
            Log.e("curioMediaBrowser", "curioMediaBrowser.getTracks.error" + e.toString());
        }
        return null;
    }


    /**
     * Same response shape as getTracks; each feed entry is later matched to a full track by its id
     * in fillMediaItems.
     */
    private JSONArray getFeed(JSONObject user) {
        try {
            String url = "https://api.storyservice.example/api/feed/classic";
            String response = getHttpResponse(url);

            JSONObject trackResponse = new JSONObject(response);

            return new JSONArray(trackResponse.getString("data"));
        } catch (Exception e) {
            Log.d("curioMediaBrowser", "curioMediaBrowser.getFeed.error" + e.toString());
        }
        return null;
    }

    /**
     * A blocking GET, so it must run off the main thread, as it does from fillMediaItems. Gzip is
     * requested and uncompress(true) decodes it before body returns the text; errors are caught by
     * getTracks and getFeed.
     */
    private String getHttpResponse(String url) {
        HttpRequest response = HttpRequest.get(url);
        response.acceptGzipEncoding().uncompress(true);
        return response.body();
    }

    /**
     * Reads the stored user JSON from the app's private preferences. A missing or unparsable entry
     * ends in the catch and gives null, which callers treat as no user.
     */
    private JSONObject getStoredUser() {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("curio_app_preferences", Context.MODE_PRIVATE);

            String userJson = sharedPreferences.getString("curio_prefs_dict.user", null);
            return new JSONObject(userJson);

        } catch (Exception e) {
            Log.d("curioMediaBrowser", "curioMediaBrowser.getTracks.error" + e.toString());
        }
        return null;
    }


    /**
     * Resolves an id to a description and records its position in currentPlayIndex. A null id
     * returns the first item without touching the index. An unmatched id also returns the first
     * item but leaves the index where it was, so a later skip next moves on from the old position.
     */
    private MediaDescriptionCompat getMediaDesciption(String mediaId) {
        try {
            if (mediaDescriptions == null)
                return null;
            if (mediaId == null)
                return mediaDescriptions.get(0);
            for (MediaDescriptionCompat mediaDescriptionCompat : mediaDescriptions) {
                if (mediaDescriptionCompat.getMediaId() == null)
                    continue;
                // The ids must match whole; the match becomes the position for skip next and
                // previous.
                if (mediaDescriptionCompat.getMediaId().toString().equals(mediaId.trim())) {
                    currentPlayIndex = mediaDescriptions.indexOf(mediaDescriptionCompat);
                    return mediaDescriptionCompat;
                }
            }
            return mediaDescriptions.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With a null or empty list the lookup throws and null is returned, which makes onSkipToNext
     * fail on getMediaId and log the error.
     */
    private MediaDescriptionCompat getNextItem() {

        try {
            if (currentPlayIndex < mediaDescriptions.size() - 1)
                currentPlayIndex++;
            else
                currentPlayIndex = 0;
            return mediaDescriptions.get(this.currentPlayIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With an empty list, index 0 moves to -1 and the lookup throws, so null is returned.
     */
    private MediaDescriptionCompat getPreviousItem() {

        try {
            if (currentPlayIndex == 0)
                currentPlayIndex = mediaDescriptions.size() - 1;
            else
                currentPlayIndex--;
            return mediaDescriptions.get(this.currentPlayIndex);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Case-insensitive substring search that checks each item's description, subtitle and title
     * before moving to the next item, so an earlier item matching in any field beats a later item
     * matching by title. No match returns the first item, and a null query also resets
     * currentPlayIndex to 0. A match does not update the index, but onPlayFromSearch then plays by
     * id, which does.
     */
    private MediaDescriptionCompat findMediaDesciption(String str) {
        try {
            if (mediaDescriptions == null)
                return null;

            if (str == null) {
                currentPlayIndex = 0;
                return mediaDescriptions.get(0);
            }

            str = str.toLowerCase().trim();

            for (MediaDescriptionCompat description : mediaDescriptions) {
                if (description.getDescription() != null && description.getDescription().toString().toLowerCase().contains(str))
                    return description;

                if (description.getSubtitle() != null && description.getSubtitle().toString().toLowerCase().contains(str))
                    return description;

                if (description.getTitle() != null && description.getTitle().toString().toLowerCase().contains(str))
                    return description;
            }
            return mediaDescriptions.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the JSON configuration the Player is created from. It sets audio only, five retries
     * and autoPlay false, since the callbacks call play themselves after preparing. A null
     * description throws and yields null.
     */
    private Configuration getPlayerConfig(MediaDescriptionCompat mediaDesc) {

        try {
            JSONObject jConfig = new JSONObject();
            jConfig.put("url", mediaDesc.getMediaUri());
            jConfig.put("audioOnly", true);
            jConfig.put("retryCount", 5);
            jConfig.put("autoPlay", false);
            jConfig.put("seekTo", -1);
            jConfig.put("forwardTime", 15000);
            jConfig.put("rewindTime", 15000);
            jConfig.put("connectTimeout", 60000);
            jConfig.put("autoPlay", false);

            return new Configuration(jConfig);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the description into session metadata, using the title also as the display
     * description and the subtitle, the provider name, as the artist. Any null field throws, so
     * the result is null rather than partial.
     */
    private static MediaMetadataCompat getMediaMetadata(MediaDescriptionCompat mediaDesc) {
        try {
            MediaMetadataCompat.Builder mediaBuilder = new MediaMetadataCompat.Builder();

            mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaDesc.getMediaId().toString());
            mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaDesc.getTitle().toString());
            mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, mediaDesc.getTitle().toString());
            mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mediaDesc.getSubtitle().toString());
            mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, mediaDesc.getIconUri().toString());
            mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaDesc.getMediaUri().toString());

            return mediaBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Requires id, provider.name, title, description, thumbnailImageUrl and media.Url, with a
     * capital U. If any one is missing the call throws and null is returned, so the track is
     * dropped. Uri.parse accepts the strings without validating them.
     */
    private static MediaDescriptionCompat buildMediaDescription(JSONObject track) {


        try {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(track.getString("id"));
            JSONObject provider = track.getJSONObject("provider");
            builder.setSubtitle(provider.getString("name"));
            builder.setTitle(track.getString("title"));
            builder.setDescription(track.getString("description"));
            builder.setIconUri(Uri.parse(track.getString("thumbnailImageUrl")));
            JSONObject mediaObject = track.getJSONObject("media");
            Uri trackUrl = Uri.parse(mediaObject.getString("Url"));
            builder.setMediaUri(trackUrl);
            return builder.build();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Publishes a fresh state on each call, and both branches offer skip, seek, rating, and play
     * and prepare from media id or search. The position is read from player first, so with no
     * player the call throws and nothing is published.
     */
    private void setMediaPlaybackState(int state) {
        try {
            long pos = player.getCurrentPosition();
            this.lastState = state;
            PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SET_RATING
                        | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                        | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                        | PlaybackStateCompat.ACTION_PREPARE
                        | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH);
                // Speed 1.0 lets controllers advance the shown position from pos while playing;
                // the other branch passes 0.0, which holds the position still.
                playbackStateBuilder.setState(state,
                        pos, 1.0f);
            } else {
                playbackStateBuilder.setActions(
                        PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SET_RATING
                                | PlaybackStateCompat.ACTION_SEEK_TO
                                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                                | PlaybackStateCompat.ACTION_PREPARE
                                | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH);
                playbackStateBuilder.setState(state, pos, 0.0f);


            }
            mMediaSession.setPlaybackState(playbackStateBuilder.build());
            return;
        } catch (Exception e) {
            return;
        }
    }

}
