/*
 * Feeds each Visualizer the samples of the track played by the player sharing its audio session.
 */
package com.zensatra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Stand-in for the phone's audio capture: a Visualizer on a player's audio session captures the
 * samples of the track that player plays, at its position. Phone triggers the captures.
 */
@Implements(Visualizer.class)
public class CaptureVisualizer extends ShadowVisualizer {

	@Implementation
	protected static int[] getCaptureSizeRange() {
		// A fixed range here, where Android asks the platform.
		return new int[] { 128, 1024 };
	}

	@Implementation
	protected int native_setup(Object visualizer, int audioSession, int[] id, Parcel attribution) {
		MediaPlayer player = null;
		for (MediaPlayer candidate : Phone.players) {
			if (candidate.getAudioSessionId() == audioSession) {
				player = candidate;
			}
		}
		MediaPlayer playing = player;
		Phone.Track track = playing == null ? null : Phone.track(shadowOf(playing).getDataSource());
		setSource(new VisualizerSource() {
			@Override
			public int getSamplingRate() {
				return track == null ? 0 : track.rate * 1000;
			}

			@Override
			public int getWaveForm(byte[] waveform) {
				if (track != null) {
					track.capture(shadowOf(playing).getCurrentPositionRaw(), waveform);
				}
				return Visualizer.SUCCESS;
			}
		});
		Phone.visualizers.add(this);
		return Visualizer.SUCCESS;
	}

	@Override
	@Implementation
	protected void native_release() {
		Phone.visualizers.remove(this);
		super.native_release();
	}
}
