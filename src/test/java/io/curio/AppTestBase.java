package io.curio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.curio.stubs.StoriesServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the stories replacement and the app as the host does, and calls the plugin as a web page. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StoriesServer server;
    protected Path data;
    protected ActivityController<MainActivity> app;

    @Before
    public void startServer() throws Exception {
        data = Files.createTempFile("stories", ".json");
        Files.copy(Paths.get("stubs/stories/stories.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new StoriesServer(data, Paths.get("stubs/stories/media"), 0);
        server.route();
        setFreeMemory(512L * 1024 * 1024);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Files.deleteIfExists(data);
    }

    protected static void setFreeMemory(long bytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = bytes;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** Launches MainActivity, as the launcher does; a running one is destroyed first. */
    protected curioHelper launch(Intent intent) throws Exception {
        if (app != null)
            app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return plugin();
    }

    /** The plugin that the host created at start-up (getPlugin would create one on first use). */
    protected curioHelper plugin() throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        PluginManager manager = ((CordovaWebView) appView.get(app.get())).getPluginManager();
        Field plugins = PluginManager.class.getDeclaredField("pluginMap");
        plugins.setAccessible(true);
        return (curioHelper) ((Map<?, ?>) plugins.get(manager)).get("curioHelper");
    }

    /** What a web page receives: the first result of exec('curioHelper', action, args). */
    protected PluginResult call(curioHelper plugin, String action, Object... args) throws Exception {
        Recorder recorder = new Recorder();
        plugin.execute(action, new JSONArray(args), recorder);
        for (int i = 0; i < 300 && recorder.results.isEmpty(); i++)
            idle(20);
        return recorder.results.get(0);
    }

    /** The value of an answer that must be a success. */
    protected Object ok(curioHelper plugin, String action, Object... args) throws Exception {
        PluginResult result = call(plugin, action, args);
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return value(result);
    }

    /** Waits, up to 40 s, for what the plugin does on its pool threads. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++)
            idle(20);
        assertTrue("timed out", condition.call());
    }

    /** The ids of a list of tracks, joined by commas. */
    protected static String ids(Object tracks) throws Exception {
        JSONArray arr = (JSONArray) tracks;
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < arr.length(); i++)
            ids.append(i > 0 ? "," : "").append(arr.getJSONObject(i).getString("id"));
        return ids.toString();
    }

    /** The answer as a value: a String, Integer, JSONObject, JSONArray, or JSONObject.NULL. */
    protected Object value(PluginResult result) throws Exception {
        if (result.getMessageType() == PluginResult.MESSAGE_TYPE_NULL)
            return JSONObject.NULL;
        return new JSONTokener(result.getMessage()).nextValue();
    }

    protected static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
    }

    protected static class Recorder extends CallbackContext {
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Recorder() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    }
}
