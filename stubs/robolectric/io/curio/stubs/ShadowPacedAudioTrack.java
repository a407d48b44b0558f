/*
 * Robolectric shadow for the example and tests only: Robolectric's own ShadowAudioTrack counts
 * each written byte as played at once, so a track ends in one pass. Here the play head moves
 * with the fake clock while the track plays, and stands still while it is paused or stopped.
 */
package io.curio.stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playedMs;
    private long resumedAt = -1;

    @Implementation
    protected void native_start() {
        if (resumedAt < 0)
            resumedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        hold();
    }

    @Implementation
    protected void native_stop() {
        hold();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedMs = 0;
        if (resumedAt >= 0)
            resumedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long ms = playedMs + (resumedAt < 0 ? 0 : SystemClock.uptimeMillis() - resumedAt);
        return (int) Math.min(super.getPlaybackHeadPosition(), ms * track.getSampleRate() / 1000);
    }

    private void hold() {
        if (resumedAt >= 0)
            playedMs += SystemClock.uptimeMillis() - resumedAt;
        resumedAt = -1;
    }
}
