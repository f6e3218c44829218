package com.zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.db.SelfDb;
import com.zensatra.stubs.Lamp;
import com.zensatra.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does: the main looper runs in step with the app's own threads, and
 * each activity is opened from the intent that another one started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String RGB_MAC = "C0:00:00:00:00:01";
	static final String DCT_MAC = "C0:00:00:00:00:02";
	static final String WHITE_MAC = "C0:00:00:00:00:03";
	static final String RGBW_MAC = "C0:00:00:00:00:04";

	final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	GlobalData gldt;

	@Before
	public void resetApp() {
		gldt = (GlobalData) RuntimeEnvironment.getApplication();
		GlobalData.isLampGroupsfreshflag = false;
		GlobalData.isLampsfreshflag = false;
		GlobalData.isMusicsfreshflag = false;
		GlobalData.isMusicGroupsfreshflag = false;
		GlobalData.isMainMusicGroupsfreshflag = false;
		GlobalData.isScenesfreshflag = false;
		GlobalData.isbindflag = false;
		GlobalData.curPage = GlobalData.PAGE_MAIN;
		MainActivity.phoneRing = false;
		MainActivity.phoneIdle = true;
		MainActivity.isPhoneServerOn = false;
	}

	@After
	public void closeAll() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			try {
				opened.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		for (int t = 0; t < 12000 && appThreadsRunning(); t += 100) {
			run(100);
		}
	}

	/** Whether a thread other than this one is still in the app's code. */
	static boolean appThreadsRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				String name = frame.getClassName();
				if (thread.getKey() != Thread.currentThread() && !name.startsWith("com.zensatra.stubs")
						&& (name.startsWith("com.zensatra") || name.startsWith("com.ixreno") || name.startsWith("com.db"))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper and the app's own threads together for ms. */
	static void run(long ms) {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs until the condition holds, for at most ms. */
	static void until(String what, long ms, BooleanSupplier condition) {
		for (long t = 0; t <= ms; t += 50) {
			if (condition.getAsBoolean()) {
				return;
			}
			run(50);
		}
		fail("not reached in " + ms + " ms: " + what);
	}

	boolean online(String mac) {
		Map<String, Object> lamp = gldt.getLightByMac(mac);
		return lamp != null && Integer.valueOf(1).equals(lamp.get("light_state"));
	}

	/** How many frames with this opcode a lamp has taken. */
	static int frames(Lamp lamp, int opcode) {
		int n = 0;
		for (byte[] f : lamp.received) {
			if (f[1] == opcode) n++;
		}
		return n;
	}

	/** Whether a lamp has taken a frame with this opcode and this value at byte i. */
	static boolean sent(Lamp lamp, int opcode, int i, int value) {
		for (byte[] f : lamp.received) {
			if (f[1] == opcode && (f[i] & 0xff) == value) return true;
		}
		return false;
	}

	/** The permits free in MainActivity's guard that connects one lamp at a time. */
	static int connectPermits() {
		try {
			Field semaphore = MainActivity.class.getDeclaredField("_semaphore");
			semaphore.setAccessible(true);
			return ((Semaphore) semaphore.get(null)).availablePermits();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Lamp lamp(int type, String mac) {
		return new Lamp(type, "Lamp " + type, mac);
	}

	/** Stores lamps through the app's database, as an earlier search would have. */
	static void store(Lamp... lamps) {
		SelfDb db = new SelfDb(RuntimeEnvironment.getApplication());
		for (Lamp l : lamps) {
			db.insertLight(l.name, l.mac, String.valueOf(l.type));
		}
	}

	<T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Opens the activity that from has started, as Android does. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		try {
			return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Closes a finished activity, hands its result on, and resumes the one below it. */
	void back(Activity finished) {
		for (int i = opened.size() - 1; i >= 0; i--) {
			if (opened.get(i).get() == finished) {
				opened.remove(i).pause().stop().destroy();
				Activity below = opened.get(i - 1).get();
				ShadowActivity.IntentForResult request = shadowOf(below).getNextStartedActivityForResult();
				if (request != null) {
					shadowOf(below).receiveResult(request.intent, shadowOf(finished).getResultCode(),
							shadowOf(finished).getResultIntent());
				}
				opened.get(i - 1).pause().resume();
				return;
			}
		}
	}

	/** Starts the app from its launcher and waits for the main screen. */
	MainActivity start() {
		FistShow splash = open(FistShow.class, new Intent(RuntimeEnvironment.getApplication(), FistShow.class));
		until("the splash ends", 8000, () -> splash.isFinishing());
		return next(splash);
	}

	/** Starts the app with these lamps stored and in range, and waits until all are online. */
	MainActivity startWith(Lamp... lamps) {
		Phone.setUp(lamps);
		store(lamps);
		MainActivity main = start();
		until("lamps online", 6000, () -> {
			for (Lamp l : lamps) {
				if (!online(l.mac)) return false;
			}
			return true;
		});
		run(300);
		return main;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
	}

	/** Types a name into the open name dialog and presses its button. */
	static void enterName(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_name)).setText(name);
		dialog.findViewById(R.id.btn_ok).performClick();
		run(100);
	}

	/** Presses a button that asks for a name, enters one, and checks the toast that answers. */
	static void nameWith(View button, String name, String answer) {
		button.performClick();
		enterName(name);
		assertEquals(answer, toast());
	}

	/** Lays out a list and gives the row at a position. */
	static View row(ListView list, int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	static void longClickItem(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
		run(100);
	}

	/** Finds the child of a group whose text or that of a descendant equals text. */
	static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
