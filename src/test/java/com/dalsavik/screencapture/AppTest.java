package com.dalsavik.screencapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import device.PhoneLauncher;

/** Starts the app as the phone does and drives its views as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected MainActivity mActivity;

	protected MainActivity startAllowed() {
		mActivity = PhoneLauncher.start();
		PhoneLauncher.answerPermissions(mActivity, true);
		return mActivity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		return (T) mActivity.findViewById(id);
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

	/** Answers the open Yes/No dialog, after checking what it asks. */
	protected static void answer(String message, boolean yes) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		org.junit.Assert.assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}
}
