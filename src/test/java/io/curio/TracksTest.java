/*
 * Tests the plugin's track store against the stories replacement, which serves six stories from a
 * temporary copy of stories.json. The first test follows the first launch, which downloads the
 * whole list, writes tracks.json later along with a timestamp, and reloads from that file once the
 * server is stopped. Other tests change the served data in place to check that an incremental load
 * merges additions, edits and deletions. They also cover filtering by attribute and duration band,
 * lookups by id, the capped list of used tracks, and a launch with too little free memory.
 * launchLoaded waits until the pool threads have filled the store before anything is queried.
 */
package io.curio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TracksTest extends AppTestBase {
    /**
     * The file the plugin saves its track list to; it is read here to count what was written, or
     * pre-filled before launch.
     */
    private final File tracksFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tracks.json");

    private curioHelper launchLoaded() throws Exception {
        final curioHelper plugin = launch(new Intent());
        // getTrackCount stays 0 until the first load lands.
        waitUntil(() -> (Integer) ok(plugin, "getTrackCount") > 0);
        return plugin;
    }

    @Test
    public void startDownloadsInFullWritesLaterAndRestartsFromTheFile() throws Exception {
        final curioHelper plugin = launchLoaded();
        assertEquals(6, ok(plugin, "getTrackCount"));
        // Right after the load the timestamp is still the integer 0, because the file has not been
        // written yet.
        assertEquals(1, ok(plugin, "getTracksUpdated"));
        assertEquals("no timestamp before the write", 0, ok(plugin, "getTrackTS"));
        // Both conditions are needed: the file must exist, and the timestamp must have turned from
        // an Integer into a String.
        waitUntil(() -> tracksFile.exists() && !(ok(plugin, "getTrackTS") instanceof Integer));
        assertEquals(6, new JSONArray(new String(Files.readAllBytes(tracksFile.toPath()), StandardCharsets.UTF_8)).length());
        assertEquals("2026-11-20T09:00:00.000Z", ok(plugin, "getTrackTS"));

        // With the server gone, the six tracks and story 45 can only come from tracks.json.
        server.stop();
        curioHelper restarted = launchLoaded();
        assertEquals(6, ok(restarted, "getTrackCount"));
        assertEquals("Saving the Honeybee", ((JSONObject) ok(restarted, "getTrack", "45")).getString("title"));
    }

    @Test
    public void deltaMergesUpdatesAdditionsAndDeletions() throws Exception {
        final curioHelper plugin = launchLoaded();
        // The delta below needs the timestamp from the first write, so this waits for it.
        waitUntil(() -> ok(plugin, "getTrackTS") instanceof String);
        JSONArray stories = new JSONArray(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        // Adds a new story 77, built as a copy of the first one with a new id and newer dates.
        JSONObject added = new JSONObject(stories.getJSONObject(0).toString()).put("id", "77")
                .put("publishedAt", "2026-12-01T09:00:00.000Z").put("updatedAt", "2026-12-01T09:00:00.000Z");
        stories.put(added);
        // Index 3 of the served list is story 58 (it gets the new title) and index 4 is story 7
        // (it gets deletedAt).
        stories.getJSONObject(3).put("title", "Coffee, Revised").put("updatedAt", "2026-12-02T09:00:00.000Z");
        stories.getJSONObject(4).put("deletedAt", "2026-12-03T09:00:00.000Z");
        Files.write(data, stories.toString().getBytes(StandardCharsets.UTF_8));

        // With "true" the answer is "delta:6" and the count stays 6: six, plus story 77, minus
        // story 7. Story 58 has its new title and story 7 answers an error.
        assertEquals("delta:6", ok(plugin, "initTracks", "true"));
        assertEquals(6, ok(plugin, "getTrackCount"));
        assertEquals("Coffee, Revised", ((JSONObject) ok(plugin, "getTrack", "58")).getString("title"));
        assertEquals("77", ((JSONObject) ok(plugin, "getTrack", "77")).getString("id"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), call(plugin, "getTrack", "7").getStatus());

        // With "false" the answer is "started-full", and the count is still 6 straight after.
        assertEquals("started-full", ok(plugin, "initTracks", "false"));
        assertEquals(6, ok(plugin, "getTrackCount"));
    }

    @Test
    public void categoryAttributesAndDurationBands() throws Exception {
        curioHelper plugin = launchLoaded();
        assertEquals("12,45,30", ids(ok(plugin, "getTracksForCategoryAttribute", "science", "categories", "false")));
        // The upper-case "TRUE" is accepted, and it narrows guardian to 112, while "false" also
        // gives 45.
        assertEquals("112", ids(ok(plugin, "getTracksForCategoryAttribute", "guardian", "publication", "TRUE")));
        assertEquals("112,45", ids(ok(plugin, "getTracksForCategoryAttribute", "guardian", "publication", "false")));
        // The four bands split all six stories with none left over: 7 is Snippet, 58 is Short, 12
        // and 45 are Medium, and 112 and 30 are Long.
        assertEquals("7", ids(ok(plugin, "getTracksForCategoryAttribute", "Snippet", "duration", "false")));
        assertEquals("58", ids(ok(plugin, "getTracksForCategoryAttribute", "Short", "duration", "false")));
        assertEquals("12,45", ids(ok(plugin, "getTracksForCategoryAttribute", "Medium", "duration", "false")));
        assertEquals("112,30", ids(ok(plugin, "getTracksForCategoryAttribute", "Long", "duration", "false")));
    }

    @Test
    public void getTrackFindsAStoryOrAnswersNotFound() throws Exception {
        curioHelper plugin = launchLoaded();
        assertEquals("Inside the Quantum Lab", ((JSONObject) ok(plugin, "getTrack", "12")).getString("title"));
        PluginResult missing = call(plugin, "getTrack", "nope");
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        // The error text is "track not found, id:" followed by the id, then ":6" while six tracks
        // are loaded.
        assertEquals("track not found, id:nope:6", value(missing));
    }

    @Test
    public void usedTracksKeepThe200NewestAcrossARestart() throws Exception {
        curioHelper plugin = launch(new Intent());
        // Item i is published at minute i/60, second i%60; for example, u0 is at 00:00 and u200 at
        // 03:20, so u200 is the newest.
        Object[] used = new Object[201];
        for (int i = 0; i < used.length; i++)
            used[i] = new JSONObject().put("id", "u" + i)
                    .put("publishedAt", String.format("2026-10-01T00:%02d:%02d.000Z", i / 60, i % 60));
        // The varargs array becomes the argument JSONArray, one object per used track.
        ok(plugin, "persistUsedTracks", used);

        final curioHelper restarted = launch(new Intent());
        // The restarted plugin loads used tracks in the background, so this waits until the list
        // is non-empty.
        waitUntil(() -> ((JSONArray) ok(restarted, "getUsedTracks")).length() > 0);
        String kept = ids(ok(restarted, "getUsedTracks"));
        // Of 201 stored tracks, 200 are kept, newest first, and u0, the oldest, is dropped.
        assertEquals(200, kept.split(",").length);
        assertTrue(kept.startsWith("u200,u199,"));
        assertFalse(kept.endsWith(",u0"));
    }

    @Test
    public void lowMemoryAnswersNoTrackAndLeavesTheFileUnread() throws Exception {
        // Pre-writes a tracks file whose only story, f1, exists nowhere on the server.
        Files.write(tracksFile.toPath(), ("[{\"id\":\"f1\",\"categories\":[\"fileonly\"],"
                + "\"publishedAt\":\"2026-01-01\",\"updatedAt\":\"2026-01-01\"}]").getBytes(StandardCharsets.UTF_8));
        // This is 224 MB free, against the 512 MB that startServer sets for every other test.
        setFreeMemory(224L * 1024 * 1024);
        curioHelper plugin = launch(new Intent());
        // Five seconds of idling give any background load time to finish, so the empty answers
        // below are not just early.
        idle(5000);
        // Neither the file's story nor the server's story 12 is found, so nothing was loaded from
        // either source.
        assertEquals("[]", ok(plugin, "getTracksForCategoryAttribute", "fileonly", "categories", "false").toString());
        assertEquals(PluginResult.Status.ERROR.ordinal(), call(plugin, "getTrack", "f1").getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), call(plugin, "getTrack", "12").getStatus());
    }
}
