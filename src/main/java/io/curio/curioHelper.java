package io.curio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.silkimen.http.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
- Gets Advertising Info
- returns true if GooglePlayServices are available
- loads cached tracks from local files
- runs tracks update routine
*/

public class curioHelper extends CordovaPlugin {

  /**
   * Log tag for every Log.d/Log.e call and for Logd.
   */
  protected static final String TAG = "curioHelper";
  /**
   * Static, so the queue is shared by every instance of the plugin class; it holds whole extras
   * bundles that contain the "mp" key, is filled by pluginInitialize and onNewIntent, and is
   * emptied by getNotification.
   */
  private static ArrayList<Bundle> notificationStack = new ArrayList<Bundle>();

  /**
   * File in the app's private files directory that holds the full, date-sorted track array;
   * createStream writes it and readArray reads it back.
   */
  private static final String JSON_TRACK_FILE_NAME = "tracks.json";
  /**
   * File holding the used-track list that persistUsedTracks writes, capped at 200 entries;
   * getTracks loads it into usedTracks before the full file.
   */
  private static final String USED_JSON_TRACKS_FILE_NAME = "used_tracks.json";

    /**
     * Set only by initiliseDb, and each DB method checks it and opens the database lazily, so db
     * is non-null whenever this is true.
     */
    private boolean dbInitialised = false;
    private SQLiteDatabase db;

    /**
     * Main track list, replaced wholesale by file loads, full API loads and merges, and read by
     * every query action; it starts empty rather than null so the length() calls in execute never
     * meet null.
     */
    private JSONArray tracks = new JSONArray();
    /**
     * Timestamp of the last track list written to disk, loaded from shared preferences in
     * initialize; null makes the next API fetch a full one instead of a delta.
     */
    private String trackTS = null;
    /**
     * lastUpdatedAt of the latest API response, kept here until persistAllTracks has written the
     * matching list and can store it as trackTS.
     */
    private String tempTrackTS = null;
    /**
     * Tracks the JavaScript side reported as used; getTrack searches them before the main list,
     * and getTrackCount falls back to their count.
     */
    private JSONArray usedTracks = new JSONArray();
    /**
     * Updated tracks from a delta fetch that are not yet merged; held here so a delta that arrives
     * before the file load finishes can still be merged by the file path afterwards.
     */
    private JSONArray deltaTracks = new JSONArray();
    /**
     * Deleted-track entries (objects with an "id") from a delta fetch awaiting merge; reset to a
     * new empty array after a merge that changed something.
     */
    private JSONArray deletedTracks = new JSONArray();
    private JSONObject tracksObject = null;
    /**
     * Set once an API response has been parsed, on both the full and the delta path.
     */
    private boolean apiTracksRetrieved = false;

    /**
     * Duration thresholds for getTracksForDuration, compared with a track's media.duration: below
     * 300 is a snippet, below 600 short, below 1200 medium, otherwise long.
     */
    public final int TRACK_MIN_LENGTH_SNIPPET = 0;
    public final int TRACK_MIN_LENGTH_SHORT = 300;
    public final int TRACK_MIN_LENGTH_MEDIUM = 600;
    public final int TRACK_MIN_LENGTH_LONG = 1200;

    /**
     * Labels a caller passes as the id to choose a duration bucket; the match is exact and
     * case-sensitive through String.equals.
     */
    public final String TRACK_DESC_SNIPPET = "Snippet";
    public final String TRACK_DESC_SHORT = "Short";
    public final String TRACK_DESC_MEDIUM = "Medium";
    public final String TRACK_DESC_LONG = "Long";

    /**
     * Shared-preferences key under which trackTS is saved and read back at startup.
     */
    public final String TRACK_TS_STORAGE_KEY = "TRACK_TS_STORAGE_KEY";

  /**
   * Creation time of the plugin, used by getTrackCount to log how long after start a count was
   * first reported.
   */
  private final  long PluginStart = System.currentTimeMillis();
  /**
   * Both flags are false, so Logd writes nothing and the perf timing logs are skipped; only direct
   * Log.e/Log.d calls reach the log.
   */
  private boolean trackPerfDebugging = false;
  private boolean debugLogging = false;

  public curioHelper() {

  }

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView){
      super.initialize(cordova, webView);
      Logd("CurioHelper", "initialize...");
      Activity activity = cordova.getActivity();
      Intent intent = activity.getIntent();
      onNewIntent(intent);
      trackTS = getStorageValue(TRACK_TS_STORAGE_KEY);
      initialiseTracks(false);
  }

  @Override
  protected void pluginInitialize() {

      try {
          Activity activity = this.cordova.getActivity();
          Bundle extras = activity.getIntent().getExtras();
          if (extras != null && extras.containsKey("mp")) {
              notificationStack.add(extras);
          }
      } catch (Exception ex) {
          Log.d(TAG, "pluginInitialize.error: " + ex.toString());
      }
  }

  @Override
  public void onNewIntent(Intent intent) {
      try {
          super.onNewIntent(intent);
          Bundle extras = intent.getExtras();
          if (extras != null && extras.containsKey("mp")) {
              notificationStack.add(extras);
          }
      } catch (Exception ex) {
          Log.e(TAG, "handlednotification.error" + ex.getMessage());
      }

  }

  private JSONObject getNotification()
  {
      try {
          Logd(TAG, "getNotification: ");
          if ((notificationStack == null) || (notificationStack.isEmpty()))
          {
            return null;
          }
          JSONObject rtn = new JSONObject();
          Bundle data = notificationStack.get(0);
          Set<String> keys = data.keySet();
          for (String key :keys)
          {
              try {
                  rtn.put(key, data.get(key));
              }
              catch(JSONException e)
              {
                  Log.d(TAG, e.toString());
              }

          }
          // The whole queue is cleared, not just the bundle that was read, so each notification is
          // handed out once and any later bundles queued before this call are dropped.
          notificationStack.clear();
          return rtn;
      } catch (Exception error)
      {
          Log.e(TAG, "curioHelper.getUsedTracks.error" + error.toString());
          return null;
      }
  }

    /**
     * Fills an ActivityManager.MemoryInfo from the system service; returns null on failure, and
     * callers dereference the result inside try blocks that catch the resulting exception.
     */
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager.MemoryInfo mi = null;
        try {
            Context context = cordova.getActivity().getApplicationContext();

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            // availMem is in bytes; dividing twice by 1024 gives whole megabytes, e.g. 314572800
            // bytes logs as 300.
            Logd(TAG, "logmem.getAvailableMemory." + mi.availMem / 1024 / 1024);
            return mi;
        } catch (Exception ex) {
        Logd(TAG, "curioHelper.getAvailableMemory.err:" + ex.toString());
        return null;
        }
    }

    private void logMem(String message) {
        // Only logs on API 23 and above; a null MemoryInfo becomes a caught NullPointerException,
        // so logging can never break the caller.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityManager.MemoryInfo mi = getAvailableMemory();
                Logd(TAG + ".logmem", message + ": " + mi.availMem / 1024 / 1024);
            } else
                return;
        } catch (Exception ex) {
            Logd(TAG, "curioHelper.isLowMemory.err:" + ex.toString());
            return;
        }
    }

    private boolean isLowMemory() {
        // Reports low memory below 225 MB available or when the system lowMemory flag is set;
        // below API 23 it always reports true, so those devices always take the reduced paths, and
        // any exception reports false.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityManager.MemoryInfo mi = getAvailableMemory();
                // Example: availMem of 235929600 bytes is 225 MB, which is not below 225, so the
                // result depends only on mi.lowMemory; 200 MB would return true.
                if ((mi.availMem / 1024 / 1024) < 225 || mi.lowMemory) {
                    return true;
                } else
                    return false;
            } else
                return true;
        } catch (Exception ex) {
            Logd(TAG, "curioHelper.isLowMemory.err:" + ex.toString());
            return false;
        }
    }

    //NB blocking network and file I/O, needs run from a thread!
    private void getTracks(boolean fromFile, CallbackContext callbackContext, boolean forceFull)
  {
      // Three paths: fromFile loads the cached files into usedTracks and tracks; otherwise a full
      // API fetch when there is no timestamp, or the list is empty and forceFull is set; otherwise
      // a delta fetch since trackTS. Each path ends by reporting a "file:", "api:" or "delta:"
      // count to the callback when one is given, and any exception goes to callbackContext.error.
      try {
          Logd(TAG, "curioHelper.getTracks.start: cached" + fromFile);
          long start = System.currentTimeMillis();
          if (fromFile) {
              // The used-track file is loaded even under low memory because it is capped at 200
              // entries; a null or empty result leaves the current usedTracks in place.
              if (isFilePresent(cordova.getActivity(), USED_JSON_TRACKS_FILE_NAME)) {
                  {
                      JSONArray trackarr = readArray(cordova.getActivity(), USED_JSON_TRACKS_FILE_NAME);
                      Logd(TAG, "curioHelper.perf.!!!!.used.file.loaded.time " + (trackarr!=null?trackarr.length():0) + " lines in " + (System.currentTimeMillis() - start) + "ms");
                      if ((trackarr != null) && (trackarr.length() > 0)) {
                          Logd(TAG, "curioHelper.perf.!!!!.used.file.parsed.result.time " + trackarr.length() + " tracks in " + (System.currentTimeMillis() - start) + "ms");
                          usedTracks = trackarr;
                      } else {
                          Logd(TAG, "null trackarr");
                      }
                  }
              }
              // The full file is skipped under low memory, and in that case the callback is never
              // called on this path.
              if (!isLowMemory()) {
                  if (isFilePresent(cordova.getActivity(), JSON_TRACK_FILE_NAME)) {
                      {
                          JSONArray trackarr = readArray(cordova.getActivity(), JSON_TRACK_FILE_NAME);
                          Logd(TAG, "curioHelper.perf.!!!!.file.time.loaded " + (trackarr!=null?trackarr.length():0) + " lines in " + (System.currentTimeMillis() - start) + "ms");
                          // A missing, unreadable or empty file leaves tracks as it was; readArray
                          // has already deleted an unreadable file.
                          if ((trackarr != null) && (trackarr.length() > 0)) {
                              tracks = trackarr;
                              Logd(TAG, "curioHelper.perf.!!!!.file.time.parsed.result" + trackarr.length() + " tracks in " + (System.currentTimeMillis() - start) + "ms");
                              // Pending delta results from an API fetch that finished before this
                              // file load are merged into the freshly loaded list here.
                              if (((deltaTracks != null)
                                      && (deltaTracks.length() > 0))
                                      || ((deletedTracks != null)
                                      && (deletedTracks.length() > 0))) {

                                  mergeTracks(deltaTracks, deletedTracks);
                              }
                          } else {
                              Logd(TAG, "null trackarr - full");
                          }
                      }
                  }
                  if (callbackContext != null)
                      callbackContext.success("file:" + tracks.length());
              }
          } else {
              if ((trackTS==null) ||
                      (tracks.length() < 1 && forceFull == true)) {
                  Logd(TAG, "getfulltracks");
                  // Passed to HttpRequest as its read buffer size, not as a limit on how much of
                  // the response is read.
                  int loadsize = 1024 * 1024;
                  String apiURL = "https://api.curio.io/api/stories?allow303=1";
                  String strJson = null;
                  if (isLowMemory()) {
                      loadsize = 1024 * 256;
                      // only the last 30 days
                      int unixtimestamp = (int) (System.currentTimeMillis() / 1000L) - 30 * 24 * 3600;
                      apiURL = "https://api.curio.io/api/stories?allow303=1&updatedSinceUnixTime=" + unixtimestamp;
                      strJson = getHttpResponse(apiURL, loadsize);
                  } else {
                      strJson = getHttpResponse(apiURL, loadsize);
                  }
                  // A null body from a failed request throws here, which the outer catch reports
                  // through callbackContext.error.
                  Logd(TAG, "curioHelper.time.!!!!.api.loaded " + strJson.length() + " bytes in " + (System.currentTimeMillis() - start) + "ms");
                  final JSONObject apiObj = new JSONObject(strJson);
                  Logd(TAG, "curioHelper.time.!!!!.api.jsonobject  in " + (System.currentTimeMillis() - start) + "ms");
                  final JSONArray apiArr = apiObj.getJSONArray("data");
                  Logd(TAG, "curioHelper.time.!!!!.api.jsonarray " + apiArr.length() + " items in " + (System.currentTimeMillis() - start) + "ms");

                  if (apiArr != null && apiArr.length() > 0) {
                      // Sorted newest first by updatedAt; the delta path and merges sort by
                      // publishedAt instead.
                      tracks = sortTracksDateDesc(apiArr, "updatedAt");
                      tempTrackTS = apiObj.getString("lastUpdatedAt");
                      apiTracksRetrieved = true;
                      Logd(TAG, "curioHelper.time.!!!!!apitracks.loaded.result" + tracks.length() + " tracks in " + (System.currentTimeMillis() - start) + "ms");
                      // With nothing pending the fetched list is persisted directly together with
                      // its lastUpdatedAt.
                      if (((deltaTracks.length() <= 0)
                              && (deletedTracks.length() <= 0))
                              || tracks.length() <= 0) {
                          persistAllTracks(tracks, tempTrackTS);
                      } else {
                          // mergeTracks persists the merged result itself
                          mergeTracks(deltaTracks, deletedTracks);
                          Logd(TAG, "curioHelper.time.!!!!!apitracks.merged.result" + tracks.length() + " tracks in " + (System.currentTimeMillis() - start) + "ms");
                      }
                      Logd(TAG, "curioHelper.time.!!!!!apitracks.saved.result" + tracks.length() + " tracks in " + (System.currentTimeMillis() - start) + "ms");
                  } else {
                      Logd(TAG, "curioHelper.apitracks.no.tracks");
                  }

                  Logd(TAG, "curioHelper.time.!!!!.api.filecreated  in " + (System.currentTimeMillis() - start) + "ms");

                  if (callbackContext != null)
                      callbackContext.success("api:" + tracks.length());
              } else {
                  // The delta URL carries the saved timestamp with its spaces turned into %20 by
                  // urlParameterEncode.
                  String apiUrl = "https://api.curio.io/api/stories?allow303=1&updatedSince=" + urlParameterEncode(trackTS);

                  // A 100 KB read buffer, because a delta response is expected to be much smaller
                  // than the full list.
                  String strJson = getHttpResponse(apiUrl, 1024 * 100);
                  Logd(TAG, "curioHelper.time.!!!!.api.delta.loaded " + strJson.length() + " bytes in " + (System.currentTimeMillis() - start) + "ms");
                  final JSONObject apiObj = new JSONObject(strJson);

                  Logd(TAG, "curioHelper.time.!!!!.api..delta.jsonobject " + " in " + (System.currentTimeMillis() - start) + "ms");
                  final JSONArray updatedTracks = apiObj.getJSONArray("data");
                  final JSONArray deleteTracks = apiObj.getJSONArray("deleted");
                  Logd(TAG, "curioHelper.time.!!!!.api..delta.jsonarray " + updatedTracks.length() + " items in and " + deleteTracks.length() + " deleted items " + (System.currentTimeMillis() - start) + "ms");
                  // Only a non-empty deletion list replaces the pending one, so an empty response
                  // never discards deletions still waiting to be merged.
                  if (deleteTracks != null && deleteTracks.length() > 0) {
                      deletedTracks = deleteTracks;
                  }
                  if (updatedTracks != null && updatedTracks.length() > 0) {
                      // tempTrackTS moves forward only when the response carries updates; a
                      // response with deletions alone keeps the previous timestamp for the next
                      // persist.
                      deltaTracks = sortTracksDateDesc(updatedTracks, "publishedAt");
                      tempTrackTS = apiObj.getString("lastUpdatedAt");
                      Logd(TAG, "curioHelper.time.!!!!!apitracks.delta.loaded.result" + deltaTracks.length() + " tracks in " + (System.currentTimeMillis() - start) + "ms");
                  } else {
                      Logd(TAG, "curioHelper.apitracks.delta.no.tracks");
                  }
                  apiTracksRetrieved = true;
                  // Without a base list the pending delta stays in the fields; the file load path
                  // merges it once tracks is filled.
                  if (((tracks != null)
                          && (tracks.length() > 0))
                          && ((deltaTracks.length() > 0)
                          || (deletedTracks.length() > 0))) {
                      mergeTracks(deltaTracks, deletedTracks);
                      Logd(TAG, "curioHelper.time.!!!!.api.delta.merged. in " + (System.currentTimeMillis() - start) + "ms");
                  }
                  if (callbackContext != null)
                      callbackContext.success("delta:" + tracks.length());
              }
          }
      }
      catch (Exception ex)
      {
        Log.e(TAG, "curioHelper.getTracks.error" + ex.toString());
        if (callbackContext != null)
            callbackContext.error(ex.toString());
      }
  }

    private void Logd(String Tag, String Message) {
        // Central debug logging, gated by debugLogging so perf and trace messages cost only the
        // string building when off.
        if (debugLogging == true)
            Log.d(Tag, Message);
    }

  private static String urlParameterEncode(String s) {
        //only encodes spaces as %20
      String[] textArray = s.split(" ");
      StringBuffer buff = new StringBuffer();
      for (String item :  textArray)
      {
          buff.append(item);
          buff.append("%20");
      }
      if (s.charAt(s.length()-1) != (' '))
          return buff.substring(0,buff.length()-3);
      else
          return buff.toString();
  }

  private void mergeTracks(JSONArray updtracks, JSONArray deltedTracks)
  {
      try {
          if ((deltaTracks.length() == 0) && (deletedTracks.length() == 0))
              return;
          long start = System.currentTimeMillis();
          boolean result = false;
          if (updtracks != null) {
              for (int x = 0; x < updtracks.length(); x++) {
                  JSONObject upddata = deltaTracks.getJSONObject(x);
                  if (upddata != null) {
                      String trackId = upddata.getString("id");
                      int index = getTrackIndex(trackId);
                      if (index != -1) {
                          // The removed entry's old position is lost; the new copy goes to the
                          // end, and the sort below restores order.
                          tracks.remove(index);
                      }
                      tracks.put(upddata);
                      result = true;
                  }
              }
          }

          if (deltedTracks != null) {
              for (int x = 0; x < deltedTracks.length(); x++) {
                  JSONObject upddata = deletedTracks.getJSONObject(x);
                  if (upddata != null) {
                      String trackId = upddata.getString("id");
                      int index = getTrackIndex(trackId);
                      if (index != -1) {
                          tracks.remove(index);
                          // A deletion counts as a change only when the id was present, so
                          // deletions alone for unknown ids leave the pending lists untouched.
                          result = true;
                      }
                  }
              }
          }
          if (result)
          {
              Logd(TAG, "curioHelper.perf.time.!!!!.merged.in " + (System.currentTimeMillis()-start) + " in ms, " + tracks.length() + "-" + deltaTracks.length() + "-" + deletedTracks.length());
              deltaTracks = new JSONArray();
              deletedTracks = new JSONArray();
              // Sorting happens before persisting so the file is always written in descending
              // publishedAt order; the pending lists are reset first so a later merge does not
              // reapply them.
              JSONArray newJSONArr = sortTracksDateDesc(tracks, "publishedAt");
              // Scheduled on the pool; the saved timestamp only changes once that background write
              // succeeds.
              persistAllTracks(newJSONArr, tempTrackTS);
              tracks = newJSONArr;
          }
          else
          {
              Logd(TAG, "curioHelper.perf.time.!!!!.NOT.merged.in " + (System.currentTimeMillis() - start) + " in ms, " + tracks.length() + "-" + deltaTracks.length() + "-" + deletedTracks.length());
          }
      }
      catch(Exception e)
      {
          Log.e(TAG, "curioHelper.mergeTracks.error" + e.toString());
      }
    }

    private void initialiseTracks(final boolean forceFull)
    {

        final long initStart = System.currentTimeMillis();
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    if (trackPerfDebugging)
                        Logd(TAG, "curioHelper.perf.!!!!.initialiseTracks.file.time.start " + (System.currentTimeMillis() - initStart) + "ms");
                    // Under low memory the cache task waits four seconds after a gc before reading
                    // the large file, giving the collector time to free space.
                    if (isLowMemory()) {
                        System.gc();
                        Thread.sleep(4000);
                    }
                    logMem("cache-before");
                    getTracks(true, null, forceFull);
                    logMem("cache-after");
                    System.gc();

                    if (trackPerfDebugging)
                        Logd(TAG, "curioHelper.perf.!!!!.initialiseTracks.file.time.done " + (System.currentTimeMillis() - initStart) + "ms");
                } catch (Exception e) {
                    Log.e(TAG, "curioHelper.getTracks.cache" + e.toString());
                }
            }
        });

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    logMem("api-before");
                    if (trackPerfDebugging)
                        Logd(TAG, "curioHelper.perf.!!!!.initialiseTracks.api.time.start " + (System.currentTimeMillis() - initStart) + "ms");
                    getTracks(false, null, forceFull);
                    if (trackPerfDebugging)
                        Logd(TAG, "curioHelper.perf.!!!!.initialiseTracks.api.time.done " + (System.currentTimeMillis() - initStart) + "ms");
                    logMem("api-after");
                } catch (Exception e) {
                    Log.e(TAG, "curioHelper.getTracks.cache" + e.toString());
                }
            }
        });

    }

    private JSONObject getTrack(String trackId)
  {
      try {
          if (isLowMemory())
              return null;
          long start = System.currentTimeMillis();
          JSONObject rtnTrack = null;
          if (trackId == null)
              return null;

          if (deltaTracks != null) {
              for (int x = 0; x < deltaTracks.length(); x++) {
                  JSONObject trackItem = deltaTracks.getJSONObject(x);
                  if (trackItem != null) {
                      if (trackItem.getString("id").equals(trackId)) {
                          rtnTrack = trackItem;
                          break;
                      }
                  }
              }
          }
          if ((rtnTrack==null) && (usedTracks != null)) {
              for (int x = 0; x < usedTracks.length(); x++) {
                  JSONObject trackItem = usedTracks.getJSONObject(x);
                  if (trackItem != null) {
                      if (trackItem.getString("id").equals(trackId)) {
                          rtnTrack = trackItem;
                          break;
                      }
                  }
              }
          }
          if (rtnTrack == null && tracks != null) {
              for (int x = 0; x < tracks.length(); x++) {
                  JSONObject trackItem = tracks.getJSONObject(x);
                  if (trackItem != null) {
                      if (trackItem.getString("id").equals(trackId)) {
                          rtnTrack = trackItem;
                          break;
                      }
                  }
              }
          }
          if (trackPerfDebugging) {
              if ((System.currentTimeMillis() - start) > 10) {
                  Logd(TAG, "curioHelper.perf.!!!!getTrack " + trackId + "  in " + (System.currentTimeMillis() - start) + "ms");
              }
          }
          return rtnTrack;
      }
      catch(Exception e) {
          Log.e(TAG, "curioHelper.getTracks.error"  + e.toString());
          return null;
      }
  }

  private int getTrackIndex(String trackId)
  {
      try {
          long start = System.currentTimeMillis();

          if (tracks != null) {
              for (int x = 0; x < tracks.length(); x++) {
                  JSONObject trackItem = tracks.getJSONObject(x);
                  if (trackItem != null) {
                      if (trackItem.getString("id").equals(trackId)) {
                          if (trackPerfDebugging) {
                              if ((System.currentTimeMillis() - start) > 1) {
                                  Logd(TAG, "curioHelper.perf.!!!!getTrackIndex " + trackId + "  in " + (System.currentTimeMillis() - start) + "ms");
                              }
                          }
                          return x;
                      }
                  }
              }
          }
          return -1;
      }
      catch(Exception e) {
          Log.e(TAG, "curioHelper.getTrackIndex.error"  + e.toString());
          return -1;
      }
  }

  private JSONArray getUsedTracks()
  {
      try {
          return usedTracks;
      }
      catch(Exception e) {
          Log.e(TAG, "curioHelper.getUsedTracks.error"  + e.toString());
          return null;
      }
  }

  private JSONArray sortTracksDateDesc(JSONArray trackarr, String sortColumn)
  {

      ArrayList<String> trackLst;
      Map<String, JSONObject> objMap = new HashMap<String, JSONObject>();
      try {
        JSONArray rtnarr = new JSONArray();
        long start = System.currentTimeMillis();

        for (int x = 0; x < trackarr.length(); x++) {
          JSONObject trackItem = trackarr.getJSONObject(x);
          // the index suffix keeps keys unique for equal sort values
          String key = trackItem.get(sortColumn) + "-" + x;
          objMap.put(key, trackItem);
        }
        trackLst = new ArrayList<String>();
        trackLst.addAll(objMap.keySet());
        Collections.sort(trackLst);
        if (trackPerfDebugging) {
          Logd(TAG, "curioHelper.perf.!!!!sort.arraylist.created.in. " + (System.currentTimeMillis() - start) + "ms");
        }
        if (trackPerfDebugging) {
          Logd(TAG, "curioHelper.perf.!!!!sort.finished.in " + (System.currentTimeMillis() - start) + "ms");
        }

        // The map has exactly one key per input item, so reading trackarr.length() keys from the
        // end visits them all.
        for (int x = trackarr.length() - 1; x > -1; x--) {
          String key = trackLst.get(x);
          JSONObject jsObj = objMap.get(key);
          rtnarr.put(jsObj);
        }
        if (trackPerfDebugging)
          Logd(TAG, "curioHelper.perf.!!!!sort.returnvalue.filled.in " + (System.currentTimeMillis() - start) + "ms");

        return rtnarr;
      } catch (Exception e) {
        Log.e(TAG, "curioHelper.sort.sortTracksDateDesc.error" + e.toString());
        // A track missing the sort column makes get throw, and the caller then receives the input
        // array unsorted.
        return trackarr;
      }
    }

    private void persistAllTracks(final JSONArray tracks, final String trackTS) {
        // Runs on the pool and is skipped entirely under low memory, leaving the stored timestamp
        // unchanged. Otherwise it waits 5 s, collects garbage and waits 15 s more before writing,
        // so other loading work can free memory first.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {

                    logMem("persistAllTracks-start:");
                    if (isLowMemory())
                        return;
                    Thread.sleep(5000);
                    logMem("persistAllTracks-2:");
                    System.gc();
                    logMem("persistAllTracks-3:");
                    Thread.sleep(15000);
                    logMem("persistAllTracks-4:");
                    // createStream deletes the old file before writing, so a failed write leaves
                    // no file rather than a stale one.
                    boolean result = createStream(cordova.getActivity().getApplicationContext(), JSON_TRACK_FILE_NAME, tracks);
                    logMem("persistAllTracks-5:");
                    if (result)
                    {
                        setStorageValue(TRACK_TS_STORAGE_KEY, trackTS);
                        //dont update trackTS Var unless we succeed saving the file; the saved
                        // list's own timestamp, not a newer fetch's
                        curioHelper.this.trackTS = trackTS;
                    }
                    else
                    {
                        // Putting null into SharedPreferences removes the key, so after a failed
                        // write both the stored and the in-memory timestamp are cleared and the
                        // next fetch is a full one.
                        setStorageValue(TRACK_TS_STORAGE_KEY, null);
                        curioHelper.this.trackTS = null;
                    }

                } catch (Exception e) {
                    Log.e(TAG, "curioHelper.persistAllTracks.error" + e.toString());
                    return;
                } finally {
                    logMem("persistAllTracks-6:");
                }
            }
        });
    }

    private void persistUsedTracks(final JSONArray tracks)
  {

        {
            try {
                        // Runs synchronously on the calling pool thread. An empty input leaves
                        // both the file and usedTracks unchanged; otherwise the list is sorted
                        // newest first by publishedAt and cut to 200, so 250 entries keep the 200
                        // most recent.
                        if (tracks.length()>0) {
                            int maxUsed = 200;
                            JSONArray sorted = sortTracksDateDesc(tracks, "publishedAt");
                            if (sorted.length() > maxUsed) {
                                JSONArray limited = new JSONArray();
                                for (int x = 0; x < maxUsed; x++)
                                    limited.put(sorted.get(x));
                                sorted = limited;
                            }

                            Logd(TAG, "curioHelper.persistUsedTracks." + sorted.length() + " tracks");

                            createStream(cordova.getActivity().getApplicationContext(), USED_JSON_TRACKS_FILE_NAME, sorted);
                            // usedTracks is replaced even when createStream returned false, since
                            // its result is not checked.
                            usedTracks = sorted;
                        }
                return;
            }
            catch(Exception e) {
                Log.e(TAG, "curioHelper.persistUsedTracks.error" + e.toString());
                return;
            }
        }
  }

  JSONArray getTracksForCategoryAttribute(final String id, final String category, final String limit) {
    // The category "duration" is handed to getTracksForDuration. For any other category, a track
    // matches when its field is an array containing id as a string, or an object whose "id" equals
    // id; equals is used, so a numeric id in the data never matches the string argument. A track
    // lacking the field is logged and skipped, and a null category yields an empty array.
    JSONArray rtn = new JSONArray();
    long start = System.currentTimeMillis();
    try {
        if (category.equals("duration")) {
            return getTracksForDuration(id);
        }
      else {
            for (int x = 0; x < tracks.length(); x++) {
                try {
                    JSONObject trackItem = tracks.getJSONObject(x);
                    if (trackItem == null)
                        continue;
                    Object cat = trackItem.get(category);
                    if (cat instanceof JSONArray) {
                        JSONArray trackCats = ((JSONArray) cat);
                        for (int i = 0; i < trackCats.length(); i++) {

                            String strCat = trackCats.getString(i);
                            if ((strCat == null) || (!strCat.equals(id)))
                                continue;
                            rtn.put(trackItem);
                            break;
                        }
                    } else if (cat instanceof JSONObject) {
                        if (((JSONObject) cat).get("id").equals(id)) {
                            rtn.put(trackItem);
                            // The "true" limit stops the scan after the first object match;
                            // matches through an array field never stop the scan.
                            if ((limit != null) && (limit.toLowerCase().equals("true"))) {
                                break;
                            }
                        }
                    }
                }
                catch (Exception ie)
                {
                     Log.e(TAG, "curioHelper.getTracksForCategoryAttribute.innerError " + ie.toString());
                }
            }
      }
        if (trackPerfDebugging) {
            if ((System.currentTimeMillis() - start) > 1) {
                Logd(TAG, "curioHelper.perf.!!!!.getTracksForCategoryAttribute " + category + "with value" + id + "  in " + (System.currentTimeMillis() - start) + "ms");
            }
        }
      return rtn;
    } catch (Exception ex) {
      Log.e(TAG, "curioHelper.getTracksforPublication.error " + ex.toString());
        return rtn;
    }
  }

    private JSONArray getTracksForDuration(String id) {
        // Puts each track into one bucket by media.duration: below 300 Snippet, below 600 Short,
        // below 1200 Medium, else Long, and keeps those in the bucket named by id. Example: 900
        // falls through the first two checks and lands in Medium. A track without media or
        // duration counts as 0, a snippet; an unknown id returns an empty array.
        JSONArray rtn = new JSONArray();
        try {
        long start = System.currentTimeMillis();

        if (tracks != null) {
            for (int x = 0; x < tracks.length(); x++) {
                JSONObject trackItem = tracks.getJSONObject(x);
                if (trackItem != null) {
                    long duration = 0;

                    try {
                        JSONObject m = trackItem.getJSONObject("media");
                        duration = m.getLong("duration");
                    } catch (Exception ex) {
                        Logd(TAG, "curioHelper.getTracksForDuration.innerException " + ex.toString() + " for track" + trackItem.toString());
                    }

                    if (duration < this.TRACK_MIN_LENGTH_SHORT ) {
                        if (id.equals(this.TRACK_DESC_SNIPPET)) {
                            rtn.put(trackItem);
                        }
                        continue;
                    }
                    if (duration < this.TRACK_MIN_LENGTH_MEDIUM) {
                        if (id.equals(this.TRACK_DESC_SHORT)){
                            rtn.put(trackItem);
                        }
                        continue;
                    }
                    if (duration < this.TRACK_MIN_LENGTH_LONG) {
                        if (id.equals(this.TRACK_DESC_MEDIUM)) {
                            rtn.put(trackItem);
                        }
                        continue;
                    }
                    else if (id.equals(this.TRACK_DESC_LONG)) {
                        rtn.put(trackItem);
                    }
                }
            }
        }
        if (trackPerfDebugging) {
            if ((System.currentTimeMillis() - start) > 10) {
                Logd(TAG, "curioHelper.perf.!!!!.getTracksForDuration " + id + "  in " + (System.currentTimeMillis() - start) + "ms");
            }
        }
        return rtn;
        }
        catch (Exception e){
            return rtn;
        }
    }

    private String getHttpResponse(String http, int bufferSize)
    {
        try {
            if (bufferSize == 0) {
                if (isLowMemory()) {
                    bufferSize = 1024;
                } else {
                    bufferSize = 1024 * 1024;
                }
            }

            long start = System.currentTimeMillis();

            HttpRequest req = HttpRequest.get(http);
            req.acceptGzipEncoding().uncompress(true);
            req.followRedirects(true);
            req.bufferSize(bufferSize);
            String body = req.body();
             if (trackPerfDebugging) {
                if (body != null) {
                    Logd(TAG, "curioHelper.perf.time.!!!!.getHttpResponse " + http + " with" + body.length() + " bytes, in " + (System.currentTimeMillis() - start) + "ms");
                }
             }
             return body;
        } catch (Exception e) {
            Log.e(TAG, "curioHelper.getHttpResponse.error " + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    private JSONArray readArray(Context context, String filename) {

        try {
            logMem("readstart:" + filename);
            long start = System.currentTimeMillis();
            FileInputStream fis = context.openFileInput(filename);
            int chunksize = 1024 * 1024 * 2;
            if (isLowMemory())
                chunksize = 1024;
            byte[] readdata = new byte[chunksize];

            ByteArrayOutputStream baos = new ByteArrayOutputStream(chunksize);
            int bytesRead;
            while ((bytesRead = fis.read(readdata)) != -1) {
                // Copies only the bytesRead bytes just filled, so stale bytes from an earlier,
                // longer read are never appended.
                byte[] mycopy = Arrays.copyOf(readdata, bytesRead);
                baos.write(mycopy, 0, mycopy.length);
            }
            if (trackPerfDebugging) {
                Logd(TAG, "curioHelper.perf.!!!!readnew.read. " + filename + " in " + (System.currentTimeMillis() - start) + "ms");
            }
            // Decoded with the platform default charset, which on Android is UTF-8, matching the
            // UTF-8 that createStream writes.
            String s = baos.toString();
            fis.close();
            logMem("readdone:" + filename);
            if (trackPerfDebugging) {
                if (s != null) {
                    Logd(TAG, "curioHelper.perf.!!!!readnew.tostring." + filename + " in " + (System.currentTimeMillis() - start) + "ms");
                }
            }

            // A write cut off right after a complete object, e.g. "[{...},{...}" or
            // "[{...},{...},", can still parse once "]" is added; a write cut inside an object
            // still fails and the file is deleted.
            if (!s.endsWith("]")) {
                Logd(TAG, "malformed file, trying to fix");
                s = s + "]";
            }
            return new JSONArray(s);
        } catch (JSONException je)
        {
            deleteFile(context, filename);
            return null;
        } catch (FileNotFoundException e) {
            deleteFile(context, filename);
            return null;
        } catch (IOException ioe){
            deleteFile(context, filename);
            return null;
        }
    }

    private void deleteFile(Context context, String filename) {
        // Errors are swallowed because deletion is only cleanup after another failure.
        try {
            context.deleteFile(filename);
        } catch(Exception ex){

        }
}

    private boolean createStream(Context context, String filename, JSONArray theArray) {
        // Streams the array as "[", each object's toString separated by commas, then "]", all
        // UTF-8, instead of building one large string. The old file is deleted first, and any
        // failure deletes the partial file and returns false; an element that is not a JSONObject
        // makes getJSONObject throw and takes that path.
        try {
            long start = System.currentTimeMillis();
            logMem("createStream-start-" + filename);
            context.deleteFile(filename);

            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(("[").getBytes("UTF-8"));
            for (int x = 0; x < theArray.length(); x++) {
                JSONObject jsObj = theArray.getJSONObject(x);
                if (jsObj != null) {
                    fos.write((jsObj.toString()).getBytes("UTF-8"));
                    // The comma is left off only after the final element, so a complete file is
                    // valid JSON.
                    if (x!=theArray.length()-1)
                        fos.write((",").getBytes("UTF-8"));
                }
            }
            fos.write(("]").getBytes("UTF-8"));
            logMem("createstream-middle-" + filename);
            fos.close();
            if (trackPerfDebugging) {
                Logd(TAG, "curioHelper.perf.!!!!createStream " + filename + " in " + (System.currentTimeMillis() - start) + "ms");
            }
            logMem("createStream-end-" + filename);
            return  true;
        }
        catch(FileNotFoundException fe) {
            Log.e(TAG, "curioHelper.createStream.file.error." + "FileNotFoundException");
            deleteFile(context, filename);
            return false;
        }
        catch(IOException ie)
        {
            Log.e(TAG, "curioHelper.createStream.file.error." + "IOException" + ie.toString());
            deleteFile(context, filename);
            return false;
        }
        catch(Exception e)
        {
            Log.e(TAG, "curioHelper.createStream.file.error" + e.toString());
            deleteFile(context, filename);
            return false;
        }
    }

    private boolean create(Context context, String filename, String data) {
        // Writes the string as UTF-8, replacing any existing file of that name; null data produces
        // an empty file. Unlike createStream it leaves the file in place on failure.
        try {
            long start = System.currentTimeMillis();

            logMem("create-start-" + filename);

            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

            if (data != null)
                fos.write((data).getBytes("UTF-8"));
            logMem("create-middle-" + filename);

            fos.close();
            if (trackPerfDebugging) {
                Logd(TAG, "curioHelper.perf.!!!!create " + filename + " in " + (System.currentTimeMillis() - start) + "ms");
            }
            logMem("create-end-" + filename);

            return true;
        }
        catch(FileNotFoundException fe) {
            Log.e(TAG, "curioHelper.create.file.error." + "FileNotFoundException");
            return false;
        }
        catch(IOException ie)
        {
            Log.e(TAG, "curioHelper.create.file.error." + "IOException" + ie.toString());
            return false;
        }
        catch(Exception e)
        {
            Log.e(TAG, "curioHelper.create.file.error" + e.toString());
            return false;
        }
    }

    public boolean isFilePresent(Context context, String fileName) {
        // Checks the same getFilesDir directory that openFileInput and openFileOutput use.
        String path = context.getFilesDir().getAbsolutePath() + "/" + fileName;
        File file = new File(path);
        return file.exists();
    }


  public boolean isGooglePlayServicesAvailable()
    {
    boolean rVal = true;
    try {
      int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.cordova.getActivity().getApplicationContext());
      rVal = code == ConnectionResult.SUCCESS;
    } catch (Exception e) {
    }
        return rVal;
  }

  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

    if (action.equals("getAdvertisingInfo")) {
      // Moved off the calling thread because the advertising ID lookup blocks on Play Services.
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          try {
            callbackContext.success(getAdvertisingInfo());
          } catch (Exception e) {
            callbackContext.error(e.getMessage());
          }
        }
        });
    } else if (action.equals("getIsGooglePlayServicesAvailable")) {

      try {
        callbackContext.success(String.valueOf(isGooglePlayServicesAvailable()));
      } catch (Exception e) {
        callbackContext.error(e.getMessage());
      }
    }
    else if (action.equals("initTracks")) {
      cordova.getThreadPool().execute(new Runnable() {
        // args[0] is read in the instance initializer, when the Runnable is created on the calling
        // thread, not inside run.
        private String delta = null;
        {
          delta = String.valueOf(args.get(0));
        }
        public void run() {
          try {
            if ("true".equals(delta)) {
              // getTracks runs synchronously here and reports its own count to the callback before
              // the "started-delta" call; despite the name it still does a full fetch when no
              // timestamp exists.
              getTracks(false, callbackContext, false);
              callbackContext.success("started-delta");
            }
            else {
              // initialiseTracks only queues the two loading tasks, so "started-full" is sent
              // before any loading finishes.
              initialiseTracks(true);
              callbackContext.success("started-full");

            }
          } catch (Exception e) {
            callbackContext.error(e.getMessage());
          }
        }
      });
    }
    else if (action.equals("persistUsedTracks")) {
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          try {
              // The whole args array is the used-track list.
              persistUsedTracks(args);
          } catch (Exception e) {
            callbackContext.error(e.getMessage());
          }
            callbackContext.success();
        }
      });
    }
    else if (action.equals("getTrackCount")) {
        // Reports the main list's size, falling back to the used-track count while the main list
        // is empty; e.g. no tracks and 12 used tracks report 12, and both empty report 0.
        if (tracks.length() == 0 && usedTracks.length() == 0)
          callbackContext.success(0);
        else {
            int reportValue = 0;
            if (tracks.length() == 0)
                reportValue = usedTracks.length();
            else
                reportValue = tracks.length();
            Logd(TAG, "curioHelper.perf.getTrackCount.reported:" + reportValue + " at :" + (System.currentTimeMillis() - PluginStart) + "ms");
            callbackContext.success(reportValue);
        }
    }
    else if (action.equals("getTrackTS")) {
      // Returns the saved timestamp string, or the integer 0 when none is known.
      if (trackTS != null)
        callbackContext.success(trackTS);
      else
        callbackContext.success(0);
    }

    else if (action.equals("getTracksUpdated")) {
      // -1 while no tracks are loaded, 1 otherwise.
      if ((tracks.length() <= 0))
        callbackContext.success(-1);
      else
        callbackContext.success(1);
    }
    else if (action.equals("getTracksForCategoryAttribute")) {
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          try {
              // Arguments are id, category and limit, in that order.
              callbackContext.success(getTracksForCategoryAttribute(args.get(0).toString(), args.get(1).toString(), args.get(2).toString()));
          } catch (Exception error) {
              callbackContext.error("error getting tracks");
          }
        }
      });
    }
    else if (action.equals("getUsedTracks")) {
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          try {
              callbackContext.success(getUsedTracks());
          } catch (Exception error) {
              callbackContext.error("error getting tracks");
          }
        }
      });
    }
    else if (action.equals("getTrack")) {
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          try {
            JSONObject track = getTrack(args.get(0).toString());
            if (track != null)
                callbackContext.success(track);
            else
                callbackContext.error("track not found, id:"+args.get(0).toString()+":"+tracks.length());
          } catch (Exception error) {
            Log.e(TAG, "getTrack.error" + error.getMessage());
            callbackContext.error(error.toString());
          }
        }
      });
    }
    else if (action.equals("showToast")) {
      cordova.getThreadPool().execute(new Runnable() {
        public void run() {
          try {
            showToast(args.get(0).toString());
            callbackContext.success();
          } catch (Exception error) {
            callbackContext.error(error.toString());
          }
        }
      });
    }
    else if (action.equals("echoAsync")) {
    cordova.getThreadPool().execute(new Runnable() {
        public void run() {
            // optString returns an empty string when no argument was given.
            callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.OK, args.optString(0)));
        }
      });
    }
    else if (action.equals("getStorageKey")) {

            try {
                // Succeeds with the stored string, or with null for a missing key.
                callbackContext.success(getStorageValue(args.get(0).toString()));
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
    }
    else if (action.equals("setStorageKey")) {
            try {
                setStorageValue(args.get(0).toString(), args.get(1).toString());
                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }

    }
        else if (action.equals("removeStorageKey")) {
            try {
                removeStorageKey(args.get(0).toString());
                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        }
        else if (action.equals("clearStorage")) {
            try {
                clearStorage();
                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        }
        else if (action.equals("initiliseDb")) {
            try {
                // Opens the database eagerly; the DB actions below would also open it on first
                // use.
                initiliseDb();
                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else if (action.equals("getStorageKey")) {
            try {
                callbackContext.success(getStorageValue(args.get(0).toString()));
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        }
        else if (action.equals("getDBKey")) {

            try {
                // Returns an object mapping the key to its value, or an empty object when the key
                // is absent or the lookup failed.
                callbackContext.success(getDBValue(args.get(0).toString()));

            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        }
        else if (action.equals("setDBKey")) {
            try {
                if (setDBValue(args.get(0).toString(), args.get(1).toString())) {
                    callbackContext.success();
                }
                else {
                    callbackContext.error("error");
                }
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        }
        else if (action.equals("removeDBKey")) {
            try {
                if (removeDBKey(args.get(0).toString())) {
                    callbackContext.success();
                }
                else {
                    callbackContext.error("error");
                }
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        }
        else if (action.equals("clearDB")) {
            try {
                if (clearDB()) {
                    callbackContext.success();
                }
                else {
                    callbackContext.error("error");
                }
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else if (action.equals("clearDB")) {
            try {
                if (clearDB()) {
                    callbackContext.success();
                }
                else {
                    callbackContext.error("error");
                }
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else if (action.equals("getNotification")) {
            try {

                // With nothing queued the call still succeeds, just with no payload.
                JSONObject rtn = getNotification();
                if (rtn != null)
                    callbackContext.success(rtn);
                else
                    callbackContext.success();
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }

        }
        else {
      return false;
    }

    return true;
  }

  protected JSONObject getAdvertisingInfo() throws Exception {
        // Blocking Play Services call, which is why execute runs it on the pool; returns the
        // advertising ID as "aaid" and the limit-ad-tracking flag. Failures are rethrown for the
        // caller to report as an error.
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(cordova.getActivity().getApplicationContext());

            JSONObject obj = new JSONObject();
            obj.put("aaid", adInfo.getId());
            obj.put("limitAdTracking", adInfo.isLimitAdTrackingEnabled());

            return obj;
        } catch (Exception e) {
            throw e;
        }
    }

    public String getStorageValue(String Key) {
        // Reads from the default SharedPreferences; returns null for a missing key and also when
        // the key holds a non-string value, since getString then throws.
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
            return sharedPref.getString(Key, null);
        } catch (Exception ex) {
            Log.e(TAG, "getStorageValue.errro:" + Key);
            ex.printStackTrace();
            return null;
        }
    }

        private void setStorageValue(String Key, String Value) {
        // commit writes synchronously, so the value is on disk before the method returns; failures
        // are logged and rethrown. persistAllTracks calls this from a pool thread.
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(Key, Value);
            editor.commit();
            Logd(TAG, "saveStorageValue.success:" + Key + "|" + Value);
        } catch (Exception error) {
            Log.e(TAG, "saveStorageValue.failure:" + error.toString());
            error.printStackTrace();
            throw error;
        }
    }

        private void removeStorageKey(String Key)
        {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove(Key);
                editor.commit();
                Log.e(TAG, "removeStorageKey.success:" + Key);
            } catch (Exception error) {
                Log.e(TAG, "removeStorageKey.failure:" + error.toString());
                error.printStackTrace();
                throw error;
            }
        }

        private void clearStorage()
        {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.clear();
                editor.commit();
                Log.e(TAG, "clearStorage.success:");
            } catch (Exception error) {
                Log.e(TAG, "clearStorage.failure:" + error.toString());
                error.printStackTrace();
                throw error;
            }
        }



        private void showToast(final String message)
        {
            try {
                // A toast needs a looper, which the pool thread that runs this has not.
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(cordova.getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception ex)
            {
                ex.printStackTrace();
                 Log.e(TAG, "showToast.failure:" + ex.toString());
            }
        }

        //DB commands

        private void initiliseDb()
        {
            // Opens or creates the private database; the IF NOT EXISTS clause keeps existing rows
            // on repeated calls, and the text primary key on k lets INSERT OR REPLACE overwrite a
            // key.
            db = cordova.getActivity().getApplicationContext().openOrCreateDatabase("curioDB", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS kv (k TEXT PRIMARY KEY, v TEXT)");
            dbInitialised = true;
        }


        public JSONObject getDBValue(String Key) {
        // Uses a bound parameter for the key and reads only the first row, which is the only
        // possible one given the primary key.
        JSONObject rtnVal = new JSONObject();
            try {
                if (!dbInitialised)
                    initiliseDb();
                Cursor cursor = db.rawQuery("SELECT v FROM kv WHERE k = ?", new String[]{Key});
                if (cursor.moveToFirst())
                    rtnVal.put(Key, cursor.getString(0));
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "getDBValue.failure:" + ex.toString());
            }

            return rtnVal;
        }

        private boolean setDBValue(String Key, String Value) {
            // INSERT OR REPLACE inserts a new key or overwrites the value of an existing one;
            // returns false only when an exception occurred.
            boolean rtnVal = false;
            try {
                if (!dbInitialised)
                    initiliseDb();
                db.execSQL("INSERT OR REPLACE INTO kv (k, v) VALUES (?, ?)", new Object[]{Key, Value});
                Log.e(TAG, "setDBValue.success:" + Value);
                rtnVal = true;
            } catch (Exception error) {
                Log.e(TAG, "setDBValue.failure:" + error.toString());
                error.printStackTrace();
            }
            return rtnVal;
        }

        private boolean removeDBKey(String Key)
        {
            boolean rtnVal = false;
            try {
                if (!dbInitialised)
                    initiliseDb();
                db.delete("kv", "k = ?", new String[]{Key});
                Log.e(TAG+".curioDB", "removeDBKey.success:" + Key);
                rtnVal = true;
            } catch (Exception error) {
                Log.e(TAG, "removeDBKey.failure:" + error.toString());
                error.printStackTrace();
            }
            return rtnVal;
        }

        private boolean clearDB() {
            // Deletes every row but keeps the table, so later calls can use it without recreating
            // it.
            boolean rtnVal = false;
            try {
                if (!dbInitialised)
                    initiliseDb();
                db.delete("kv", null, null);
                Log.e(TAG, "clearDB.success:");
                rtnVal = true;
            } catch (Exception error) {
                Log.e(TAG, "clearDB.failure:" + error.toString());
                error.printStackTrace();
            }
            return rtnVal;
        }
}
