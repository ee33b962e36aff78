/*
 * Checks what happens at launch around the storage and audio permissions, and how the mode spinner
 * switches views. Each test starts the activity itself and answers the permission request. It then
 * inspects the storage folders, the snackbar shown after a refusal, and which requests or
 * activities the toggle, settings and delete-all buttons lead to.
 */
package com.dalsavik.screencapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

import device.DeviceScreen;
import device.PhoneLauncher;

public class StartTest extends AppTest {
	/**
	 * Order matters: assertArrayEquals compares the requested array position by position.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

	@Test
	public void allowedPermissionsMakeTheFolders() {
		mActivity = PhoneLauncher.start();
		assertArrayEquals(PERMISSIONS, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
		PhoneLauncher.answerPermissions(mActivity, true);

		// Granting makes the recordings folder and the favorites folder, and recording mode shows
		// the recordings path.
		assertTrue(storage("ScreenRecorder").isDirectory());
		assertTrue(storage("ScreenShots/favorite_folder").isDirectory());
		assertEquals("save to: " + storage("ScreenRecorder").getAbsolutePath(), text(R.id.savingPath));
	}

	@Test
	public void refusedPermissionsOfferTheSettingsAndTheToggleAsksAgain() {
		mActivity = PhoneLauncher.start();
		PhoneLauncher.answerPermissions(mActivity, false);
		// Runs tasks due within 500 ms before the snackbar text is read.
		idleFor(500);

		assertEquals(mActivity.getString(R.string.label_permissions), text(android.support.design.R.id.snackbar_text));
		click(android.support.design.R.id.snackbar_action);
		Intent settings = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings screen is the app's own details page, addressed by its package.
		assertEquals(Uri.parse("package:com.dalsavik.screencapture"), settings.getData());

		click(R.id.toggle);
		// After a refusal, the toggle starts an activity for a result and requests both
		// permissions again.
		assertNotNull(shadowOf(mActivity).getNextStartedActivityForResult());
		assertArrayEquals(PERMISSIONS, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void withoutThePermissionsSettingsAndDeleteAllAskForThem() {
		mActivity = PhoneLauncher.start();
		PhoneLauncher.answerPermissions(mActivity, false);
		click(R.id.settings);
		// Settings and delete-all each ask for the permissions again, and both requests are
		// refused.
		PhoneLauncher.answerPermissions(mActivity, false);
		click(R.id.delAll);
		PhoneLauncher.answerPermissions(mActivity, false);

		// The grant comes from outside the app, so no request is answered; the toggle then makes
		// the recordings folder and begins the countdown.
		shadowOf(mActivity.getApplication()).grantPermissions(PERMISSIONS);  // in the app's settings
		click(R.id.toggle);
		DeviceScreen.consent(mActivity, true);
		assertTrue(storage("ScreenRecorder").isDirectory());
		assertEquals("Starting in 5 seconds....", text(R.id.blinkTxt));
	}

	@Test
	public void whenARationaleIsDueEnableAsksAgain() {
		mActivity = PhoneLauncher.start();
		PhoneLauncher.answerPermissions(mActivity, false);
		// With a rationale due, the toggle starts nothing, and only the snackbar action does.
		shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
		click(R.id.toggle);
		idleFor(500);
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

		click(android.support.design.R.id.snackbar_action);
		assertNotNull(shadowOf(mActivity).getNextStartedActivityForResult());
	}

	@Test
	public void modeSpinnerSwapsTheVideoListForTheScreenshotPanel() {
		startAllowed();
		Spinner spinner = view(R.id.start_type_spinner);
		assertEquals(2, spinner.getCount());
		assertEquals("Screen recording", spinner.getItemAtPosition(0));
		assertEquals("Screenshots", spinner.getItemAtPosition(1));

		// Screenshot mode shows the screenshot panel, hides the video list and delete-all, and
		// points the path at ScreenShots; recording mode reverses all four.
		spinner.setSelection(1);
		idle();
		assertEquals(View.VISIBLE, view(R.id.screenshotLayout).getVisibility());
		assertEquals(View.GONE, view(R.id.videoListView).getVisibility());
		assertEquals(View.GONE, view(R.id.delAll).getVisibility());
		assertEquals("save to: " + storage("ScreenShots").getAbsolutePath(), text(R.id.savingPath));

		spinner.setSelection(0);
		idle();
		assertEquals(View.GONE, view(R.id.screenshotLayout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.videoListView).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.delAll).getVisibility());
		assertEquals("save to: " + storage("ScreenRecorder").getAbsolutePath(), text(R.id.savingPath));
	}
}
