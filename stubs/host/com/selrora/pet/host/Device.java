// Stand-in for the device under Robolectric: runs the main looper beside the app's background work, starts the activities and services the app asks for, and hands activity results back.
package com.selrora.pet.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Keeps a static stack of Robolectric activity controllers and maps each activity started for a
 * result to its caller and intent; launch clears both first. settle idles the main looper, starts
 * any services and activities the app requested, and closes finishing activities. It returns only
 * after 15 passes in a row find no work. A closed activity is paused if it was on top, then
 * stopped and destroyed, and its result goes to its caller. A singleTask activity already on the
 * stack gets the new intent instead of a new instance.
 */
public final class Device {
	/** Live activities, the top one last. */
	public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static final Map<Activity, Object[]> RESULT_TO = new HashMap<>();

	private Device() {
	}

	/** Launches the manifest's launcher activity as the home screen would. */
	public static Activity launch() throws Exception {
		stack.clear();
		RESULT_TO.clear();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		start(intent);
		settle();
		return top();
	}

	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the looper until the app and its background work have been quiet for a while. */
	public static void settle() throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int quiet = 0; quiet < 15;) {
			boolean busy = !looper.isIdle();
			looper.idleFor(Duration.ofMillis(20));
			busy |= startRequested() | closeFinished();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(20);
		}
	}

	private static boolean startRequested() throws Exception {
		boolean any = false;
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(Class.forName(service.getComponent().getClassName())
					.asSubclass(Service.class), service).create().startCommand(0, 1);
			any = true;
		}
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null
					: shadowOf(top()).getNextStartedActivityForResult();
			Activity caller = top();
			Activity started = start(intent);
			if (forResult != null && forResult.requestCode >= 0 && started != caller) {
				RESULT_TO.put(started, new Object[] { caller, intent });
			}
			any = true;
		}
		return any;
	}

	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(intent.getComponent(), 0);
		for (ActivityController<? extends Activity> live : stack) {
			if (live.get().getClass() == cls && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
				live.newIntent(intent);
				return live.get();
			}
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		stack.add(controller);
		return controller.get();
	}

	private static boolean closeFinished() {
		boolean any = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			Activity activity = controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			if (wasTop) {
				controller.pause();
			}
			controller.stop().destroy();
			Object[] to = RESULT_TO.remove(activity);
			if (to != null) {
				shadowOf((Activity) to[0]).receiveResult((Intent) to[1],
						shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			}
			if (wasTop && !stack.isEmpty()) {
				stack.get(stack.size() - 1).resume();
			}
			any = true;
		}
		return any;
	}

	/** Drags the list down by a finger and lets go, as a user pulls it to refresh. */
	public static void pull(View list) throws Exception {
		View holder = (View) list.getParent();
		long now = SystemClock.uptimeMillis();
		holder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		holder.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 800, 0));
		holder.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 800, 0));
		settle();
	}

	/** The texts a view tree shows, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The first visible view under root showing exactly this text. */
	public static View find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
