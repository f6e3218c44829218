package com.zensatra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone the app runs on, over Robolectric's shadows: the Bluetooth LE feature,
 * the adapter switched on, a Wi-Fi MAC for the binding address, the radio that hands the lamps in
 * range to a running scan, the media store with the tracks in stubs/tracks, playback of them, the
 * audio capture that feeds their samples to each enabled Visualizer, and the call-state broadcast.
 */
public class Phone {
	public static final String WIFI_MAC = "02:5a:11:22:33:44";
	public static final String CALL_ACTION = "com.zensatra.phoneserver";

	static final List<Lamp> nearby = new CopyOnWriteArrayList<Lamp>();
	static final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
	static final List<CaptureVisualizer> visualizers = new CopyOnWriteArrayList<CaptureVisualizer>();
	static final List<Track> tracks = loadTracks();
	static volatile int generation;

	/** Switches the phone on, with the given lamps in range. */
	public static void setUp(Lamp... lamps) {
		int mine = ++generation;
		nearby.clear();
		players.clear();
		visualizers.clear();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(WIFI_MAC);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			Track track = track(source);
			return track == null ? null : new ShadowMediaPlayer.MediaInfo(track.duration(), 0);
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		for (Lamp lamp : lamps) {
			lamp.appear();
		}
		every(500, mine, Phone::advertise);
		every(100, mine, () -> {
			for (CaptureVisualizer visualizer : visualizers) {
				visualizer.triggerDataCapture();
			}
		});
	}

	/** Sends the call state as the telephony broadcast: a TelephonyManager.EXTRA_STATE_* value. */
	public static void call(String state) {
		Intent intent = new Intent(CALL_ACTION);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/** The name of the track a player plays, or null when none plays. */
	public static String playing() {
		for (MediaPlayer player : players) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
				return track(shadowOf(player).getDataSource()).file.getName();
			}
		}
		return null;
	}

	/** Runs a task every period ms on its own thread until the next setUp. */
	static void every(long period, int mine, Runnable task) {
		Thread thread = new Thread(() -> {
			while (generation == mine) {
				try {
					Thread.sleep(period);
					task.run();
				} catch (Throwable e) {
					if (generation != mine) {
						return;
					}
				}
			}
		}, "phone");
		thread.setDaemon(true);
		thread.start();
	}

	/** The radio: each lamp in range is reported to every scan running, on the main thread. */
	static void advertise() {
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		for (Lamp lamp : nearby) {
			ScanResult result = new ScanResult(lamp.device(), null, -60, System.nanoTime());
			new Handler(Looper.getMainLooper()).post(() -> {
				for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
					callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
				}
			});
		}
	}

	/** The tracks shipped in stubs/tracks, by name. */
	static List<Track> loadTracks() {
		File[] files = new File("stubs/tracks").getAbsoluteFile().listFiles();
		Arrays.sort(files);
		List<Track> found = new ArrayList<Track>();
		for (File file : files) {
			found.add(new Track(file));
		}
		return found;
	}

	static Track track(DataSource source) {
		Context app = RuntimeEnvironment.getApplication();
		for (Track track : tracks) {
			if (DataSource.toDataSource(app, Uri.parse(track.file.getPath())).equals(source)) {
				return track;
			}
		}
		return null;
	}

	/** An 8-bit mono PCM WAV file. */
	static class Track {
		final File file;
		final byte[] samples;
		final int rate;

		Track(File file) {
			this.file = file;
			try {
				byte[] wav = Files.readAllBytes(file.toPath());
				rate = (wav[24] & 0xff) | (wav[25] & 0xff) << 8 | (wav[26] & 0xff) << 16;
				samples = Arrays.copyOfRange(wav, 44, wav.length);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		int duration() {
			return (int) (samples.length * 1000L / rate);
		}

		/** Fills a capture with the samples at a position, in ms. */
		void capture(int position, byte[] waveform) {
			int start = (int) ((long) position * rate / 1000);
			for (int i = 0; i < waveform.length; i++) {
				waveform[i] = samples[(start + i) % samples.length];
			}
		}
	}
}
