/*
 * Replacement for the configuration of the app's ExoPlayer Cordova plugin, which is not served in
 * the form the service calls. It keeps the options that Player reads.
 */
package co.frontyard.cordova.plugin.exoplayer;

import org.json.JSONObject;

public class Configuration {
    final String url;
    final boolean autoPlay;

    public Configuration(JSONObject options) {
        this.url = options.optString("url");
        this.autoPlay = options.optBoolean("autoPlay", false);
    }
}
