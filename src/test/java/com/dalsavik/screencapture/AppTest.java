/*
 * Base class for the app's UI tests: a test starts MainActivity through PhoneLauncher, drives
 * views by id, and runs the main looper after each action so posted work finishes before the
 * asserts. mActivity holds the current activity, and startAllowed and recreate replace it, so
 * helpers look views up again on each call instead of keeping them. Other helpers write fixture
 * files under external storage and read notifications and dialogs back through Robolectric
 * shadows.
 */
package com.dalsavik.screencapture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import device.PhoneLauncher;

/** Starts the app as the phone does and drives its views as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Set by startAllowed or directly by a test; every instance helper uses it, so one of those
	 * must run first.
	 */
	protected MainActivity mActivity;

	protected void startAllowed() {
		mActivity = PhoneLauncher.start();
		// Answers the permission request with a grant, so tests that start here begin with the
		// storage folders already made.
		PhoneLauncher.answerPermissions(mActivity, true);
	}

	protected static void idle() {
		// Runs every task already due on the paused main looper; clicks and selections post work
		// there, so asserts right after them would otherwise see the old state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		// Also moves the looper clock forward, so delayed tasks such as countdowns fire once their
		// delay has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The display's size, as the app reads it. */
	protected DisplayMetrics display() {
		DisplayMetrics display = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(display);
		return display;
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		return (T) mActivity.findViewById(id);
	}

	/** The view of an item of a list or grid, laid out as the screen shows it. */
	protected View item(int listId, int position) {
		AdapterView<?> list = view(listId);
		// Lays out the adapter's child views; without this, getChildAt finds no rows.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/** The system's recreation of the activity, as after the process was ended in the background. */
	protected void recreate() {
		mActivity.recreate();
		idle();
		// recreate replaces the activity object, so the new instance is fetched from the
		// controller the shadow keeps in a private field; keeping the old reference would drive
		// the destroyed activity.
		mActivity = (MainActivity) ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(mActivity), "controller")).get();
	}

	/** A finger held on the view past the long-press timeout, then lifted. */
	protected static void longPress(View view) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Waits past the tap timeout and the long-press timeout, plus 100 ms of slack, so the
		// view's long-press check fires while the finger is still down.
		idleFor(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		// Lifts with the same down time and position (1, 1), so the view treats both events as one
		// gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	protected static void select(View dialog, int spinner, int position) {
		((Spinner) dialog.findViewById(spinner)).setSelection(position);
		idle();
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	protected String text(int id) {
		return text(mActivity.getWindow().getDecorView(), id);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	protected void screenshotMode() {
		startAllowed();
		((Spinner) view(R.id.start_type_spinner)).setSelection(1);
		idle();
	}

	protected static File image(String path) throws IOException {
		File file = storage("ScreenShots/" + path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 10x10 PNG; ImagesTest checks that width to confirm the dialog shows this file.
			Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Answers the open Yes/No dialog, after checking what it asks. */
	protected static void answer(String message, boolean yes) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails if the latest dialog asks something else, so the wrong dialog is never answered.
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}
}
