/*
 * Tests curioHelper's actions that do not deal with tracks, each through ok, which also asserts an
 * OK status. Key storage is covered twice: a key database that must survive a relaunch, and a
 * separate store whose missing keys answer JSONObject.NULL. The remaining tests cover notification
 * extras taken from intents, device information, a toast, echo, and an unknown action. Persistence
 * is checked by calling launch again, which destroys the running activity before building a new
 * one, and then querying the new plugin.
 */
package io.curio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PluginActionsTest extends AppTestBase {

    @Test
    public void dbKeysAreStoredRemovedClearedAndKeptAcrossARestart() throws Exception {
        curioHelper plugin = launch(new Intent());
        ok(plugin, "initiliseDb");
        ok(plugin, "setDBKey", "k1", "old");
        // A second set on k1 replaces "old", so the read below sees only v1.
        ok(plugin, "setDBKey", "k1", "v1");
        ok(plugin, "setDBKey", "k2", "v2");
        assertEquals("{\"k1\":\"v1\"}", ok(plugin, "getDBKey", "k1").toString());
        ok(plugin, "removeDBKey", "k1");
        // A missing database key answers an empty object, not NULL.
        assertEquals("{}", ok(plugin, "getDBKey", "k1").toString());

        // The restarted plugin still has k2, so database writes outlive the activity; clearDB then
        // empties it.
        curioHelper restarted = launch(new Intent());
        assertEquals("{\"k2\":\"v2\"}", ok(restarted, "getDBKey", "k2").toString());
        ok(restarted, "clearDB");
        assertEquals("{}", ok(restarted, "getDBKey", "k2").toString());
    }

    @Test
    public void storageKeysAreSetRemovedAndCleared() throws Exception {
        curioHelper plugin = launch(new Intent());
        ok(plugin, "setStorageKey", "a", "1");
        ok(plugin, "setStorageKey", "b", "2");
        assertEquals("1", ok(plugin, "getStorageKey", "a"));
        ok(plugin, "removeStorageKey", "a");
        // Unlike the database, a removed storage key answers JSONObject.NULL, which is a null-type
        // message.
        assertEquals(JSONObject.NULL, ok(plugin, "getStorageKey", "a"));
        assertEquals("2", ok(plugin, "getStorageKey", "b"));
        ok(plugin, "clearStorage");
        assertEquals(JSONObject.NULL, ok(plugin, "getStorageKey", "b"));
    }

    @Test
    public void notificationsComeFromTheLaunchIntentAndNewIntentsWithMp() throws Exception {
        curioHelper plugin = launch(new Intent().putExtra("mp", "m1").putExtra("story", "12"));
        JSONObject extras = (JSONObject) ok(plugin, "getNotification");
        assertEquals("m1", extras.getString("mp"));
        assertEquals("12", extras.getString("story"));
        // Extras are handed out once; a second read gets something other than an object.
        assertFalse(ok(plugin, "getNotification") instanceof JSONObject);

        app.newIntent(new Intent().putExtra("mp", "m2"));
        assertEquals("m2", ((JSONObject) ok(plugin, "getNotification")).getString("mp"));
        // A new intent without an mp extra leaves nothing to answer.
        app.newIntent(new Intent().putExtra("other", "x"));
        assertFalse(ok(plugin, "getNotification") instanceof JSONObject);
    }

    @Test
    public void advertisingInfoAndPlayServicesAnswerFromTheDevice() throws Exception {
        curioHelper plugin = launch(new Intent());
        JSONObject info = (JSONObject) ok(plugin, "getAdvertisingInfo");
        assertEquals("00000000-0000-0000-0000-000000000000", info.getString("aaid"));
        assertEquals(true, info.getBoolean("limitAdTracking"));
        assertEquals("false", ok(plugin, "getIsGooglePlayServicesAvailable"));
    }

    @Test
    public void showToastShowsItAndEchoAnswersItsArgument() throws Exception {
        curioHelper plugin = launch(new Intent());
        ok(plugin, "showToast", "Story saved");
        // The toast is posted to the main looper, so idling first lets ShadowToast record it.
        idle(50);
        assertEquals("Story saved", ShadowToast.getTextOfLatestToast());
        assertEquals("x", ok(plugin, "echoAsync", "x"));
        // An unknown action makes execute return false, and no result is needed from the Recorder.
        assertEquals(false, plugin.execute("noSuchAction", new org.json.JSONArray(), new Recorder()));
    }
}
