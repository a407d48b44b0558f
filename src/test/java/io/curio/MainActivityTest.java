/*
 * Launches MainActivity and checks that the plugin already exists, since plugin() only reads the
 * host's plugin map and creates nothing, then checks that echoAsync answers OK with its argument.
 */
package io.curio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.apache.cordova.PluginResult;
import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startCreatesThePluginFromConfig() throws Exception {
        curioHelper plugin = launch(new Intent());
        assertNotNull("created at start-up, not on first use", plugin);
        PluginResult echo = call(plugin, "echoAsync", "hello");
        assertEquals(PluginResult.Status.OK.ordinal(), echo.getStatus());
        assertEquals("hello", value(echo));
    }
}
