/*
 * Checks screen recording: the choices in the settings dialog, what reset restores, how the
 * recorder and a virtual display are set up when recording starts, and the cleanup when the toggle
 * turns off or capture consent is refused. record() taps the toggle and answers the consent. A
 * countdown then runs for the chosen delay, and after it the test reads the recorder through the
 * activity's private mMediaRecorder field. Each test that starts a recording waits, then taps the
 * toggle again to stop it.
 */
package com.dalsavik.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import device.DeviceScreen;

public class RecordingTest extends AppTest {

	private DialogFragment openSettings(String tag) {
		click(R.id.settings);
		return (DialogFragment) mActivity.getFragmentManager().findFragmentByTag(tag);
	}

	private ShadowMediaRecorder recorder() {
		return shadowOf((MediaRecorder) ReflectionHelpers.getField(mActivity, "mMediaRecorder"));
	}

	private void record() {
		click(R.id.toggle);
		DeviceScreen.consent(mActivity, true);
	}

	@Test
	public void chosenSettingsAreWhatTheNextRecordingIsSetUpWith() {
		startAllowed();
		DialogFragment settings = openSettings("settings");
		assertEquals("Recording Settings", shadowOf(settings.getDialog()).getTitle());
		View dialog = settings.getView();
		DisplayMetrics display = display();
		Spinner resolution = dialog.findViewById(R.id.resolution_spinner);
		// The first resolution offered is the display's own size, written as width " X " height.
		assertEquals(display.widthPixels + " X " + display.heightPixels, resolution.getItemAtPosition(0));

		// With the indexes below, the recorder is expected to get 8 Mbps (8 * 1024 * 1024), 60
		// fps, a 90 degree orientation, a 2 second delay and 1280 x 720.
		select(dialog, R.id.video_bitrate_spinner, 4);
		select(dialog, R.id.video_framerate_spinner, 4);
		select(dialog, R.id.orientation_spinner, 1);
		select(dialog, R.id.delay_recording_spinner, 2);
		select(dialog, R.id.resolution_spinner, 7);
		// Each click moves a checkbox off its default, which reset shows as checked: audio off
		// gives the DEFAULT source instead of MIC, and notifications off leaves none posted.
		dialog.findViewById(R.id.audioCheckBox).performClick();
		dialog.findViewById(R.id.notificationCheckBox).performClick();
		// Closing with cancel still keeps the selections, as the recording below shows.
		dialog.findViewById(R.id.cancelDialog).performClick();
		idle();
		assertFalse(settings.isAdded());

		record();
		assertEquals("Starting in 2 seconds....", text(R.id.blinkTxt));
		// Advancing exactly the 2 second delay is enough for recording to begin.
		idleFor(2000);
		assertEquals(8 * 1024 * 1024, recorder().getVideoEncodingBitRate());
		assertEquals(60, recorder().getVideoFrameRate());
		assertEquals(1280, recorder().getVideoWidth());
		assertEquals(720, recorder().getVideoHeight());
		assertEquals(MediaRecorder.AudioSource.DEFAULT, recorder().getAudioSource());
		assertEquals(90, ((RecordingSettingsDialog) settings).getOrientation());
		assertTrue(notifications().isEmpty());
		// Lets the recording run 500 ms before the toggle stops it.
		idleFor(500);
		click(R.id.toggle);
	}

	@Test
	public void settingsRecreatedByTheSystemCloseAndOpenAgain() {
		startAllowed();
		openSettings("settings");
		recreate();
		// A settings dialog recreated by the system is not kept, yet the button opens a new one.
		assertNull(mActivity.getFragmentManager().findFragmentByTag("settings"));
		assertTrue(openSettings("settings").isAdded());
	}

	@Test
	public void resetBringsBackTheDefaults() {
		startAllowed();
		View dialog = openSettings("settings").getView();
		select(dialog, R.id.video_bitrate_spinner, 0);
		select(dialog, R.id.video_framerate_spinner, 0);
		select(dialog, R.id.orientation_spinner, 3);
		select(dialog, R.id.delay_recording_spinner, 0);
		// Every setting is moved off its default first, so each assert after reset shows a real
		// change.
		select(dialog, R.id.resolution_spinner, 3);
		dialog.findViewById(R.id.audioCheckBox).performClick();
		dialog.findViewById(R.id.notificationCheckBox).performClick();

		dialog.findViewById(R.id.resetButton).performClick();
		idle();
		DisplayMetrics display = display();
		// The defaults are 4 Mbps, 30 fps, orientation 0, a 5 second delay, the display's size,
		// and audio and notifications on.
		assertEquals("4 Mbps", text(dialog, R.id.videoBitrateText));
		assertEquals("30 fps", text(dialog, R.id.videoFramerateText));
		assertEquals("0", text(dialog, R.id.orientationText));
		assertEquals("5s", text(dialog, R.id.delayRecordingText));
		assertEquals(display.widthPixels + " X " + display.heightPixels, text(dialog, R.id.resolutionText));
		assertTrue(((CheckBox) dialog.findViewById(R.id.audioCheckBox)).isChecked());
		assertTrue(((CheckBox) dialog.findViewById(R.id.notificationCheckBox)).isChecked());

		record();
		idleFor(5000);
		// The defaults reach the recorder: 4 Mbps is 4 * 1024 * 1024 bits per second, and audio
		// comes from the microphone.
		assertEquals(4 * 1024 * 1024, recorder().getVideoEncodingBitRate());
		assertEquals(30, recorder().getVideoFrameRate());
		assertEquals(display.widthPixels, recorder().getVideoWidth());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder().getAudioSource());
		idleFor(500);
		click(R.id.toggle);
	}

	@Test
	public void recordsTheScreenUntilTheToggleIsOff() {
		startAllowed();
		DisplayManager displays = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
		click(R.id.toggle);
		// The mode spinner is disabled as soon as the toggle is on, before consent, and is enabled
		// again after stopping.
		assertFalse(view(R.id.start_type_spinner).isEnabled());
		DeviceScreen.consent(mActivity, true);
		assertEquals("Starting in 5 seconds....", text(R.id.blinkTxt));
		idleFor(5000);

		ShadowMediaRecorder recorder = recorder();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		String name = new java.io.File(recorder.getOutputPath()).getName();
		assertEquals(storage("ScreenRecorder/" + name).getAbsolutePath(), recorder.getOutputPath());
		// Files land in ScreenRecorder, named twelve digits, an underscore and digits, then .mp4.
		assertTrue(name, name.matches("\\d{12}_\\d+\\.mp4"));
		// The default display is index 0, so index 1 is the virtual display the capture created;
		// its size matches the recorder's.
		Display virtual = displays.getDisplays()[1];
		assertEquals(recorder.getVideoWidth(), virtual.getWidth());
		assertEquals(recorder.getVideoHeight(), virtual.getHeight());
		assertEquals("[REC]", text(R.id.blinkTxt));
		assertEquals(View.VISIBLE, view(R.id.blinkTxt).getVisibility());
		Notification notification = notifications().get(0);
		assertEquals("Screen Recording", shadowOf(notification).getContentTitle());
		assertEquals(name, shadowOf(notification).getContentText());

		idleFor(500);
		click(R.id.toggle);
		// Stopping releases the recorder, removes the virtual display and clears the projection
		// field.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(1, displays.getDisplays().length);
		assertNull(ReflectionHelpers.getField(mActivity, "mMediaProjection"));
		assertTrue(view(R.id.start_type_spinner).isEnabled());
	}

	@Test
	public void refusedConsentUnchecksTheToggle() {
		startAllowed();
		click(R.id.toggle);
		DeviceScreen.consent(mActivity, false);
		assertFalse(((ToggleButton) view(R.id.toggle)).isChecked());
		assertTrue(view(R.id.start_type_spinner).isEnabled());
		// Refused consent leaves the recorder released.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder().getState());
	}
}
