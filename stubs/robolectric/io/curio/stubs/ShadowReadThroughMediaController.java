/*
 * Robolectric shadow for the example and tests only: Robolectric's own ShadowMediaController
 * answers null for the metadata and playback state whatever the session set. With this one in
 * its place every MediaController call reads through to the session.
 */
package io.curio.stubs;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

@Implements(MediaController.class)
public class ShadowReadThroughMediaController {
}
