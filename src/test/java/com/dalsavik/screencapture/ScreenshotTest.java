/*
 * Checks screenshot mode: timed and shake-triggered capture into a new folder, the screenshot
 * settings dialog and its reset, and the order, opening and deleting of folders in the list. A
 * capture starts like a recording: tap the toggle, give consent, and wait out the delay. Each
 * DeviceScreen.frame call then supplies a frame, and the test checks which image files the new
 * folder gains. newFolder() finds that folder as the only entry under ScreenShots besides
 * favorites, so it also fails if a capture makes no folder or more than one.
 */
package com.dalsavik.screencapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.view.View;
import android.util.DisplayMetrics;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import device.DeviceScreen;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest extends AppTest {

	private File newFolder() {
		File[] folders = storage("ScreenShots").listFiles((dir, name) -> !name.equals(Utils.FAVORITE_FOLDER_NAME));
		assertEquals(1, folders.length);
		return folders[0];
	}

	@Test
	public void timedCaptureSavesEachFrameInANewFolder() {
		screenshotMode();
		click(R.id.toggle);
		DeviceScreen.consent(mActivity, true);
		assertEquals("Starting in 5 seconds....", text(R.id.blinkTxt));
		idleFor(5000);
		File folder = newFolder();
		// The folder name is twelve digits, an underscore and digits, as for recorded videos.
		assertTrue(folder.getName(), folder.getName().matches("\\d{12}_\\d+"));
		assertEquals("Capturing screenshot", text(R.id.blinkTxt));

		DeviceScreen.frame(mActivity);
		DeviceScreen.frame(mActivity);
		DisplayMetrics display = display();
		// Each frame becomes the next numbered file, scr_0.png then scr_1.png, at the display's
		// full size.
		for (String name : new String[] {"scr_0.png", "scr_1.png"}) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			assertTrue(name, BitmapFactory.decodeFile(new File(folder, name).getPath(), options) != null);
			assertEquals(display.widthPixels, options.outWidth);
			assertEquals(display.heightPixels, options.outHeight);
		}
		assertEquals("Screenshot captured", shadowOf(notifications().get(0)).getContentTitle());
		// The notification names the latest saved file.
		assertEquals("scr_1.png", shadowOf(notifications().get(0)).getContentText());

		idleFor(500);
		click(R.id.toggle);
		ListView folders = view(R.id.screenshotListView);
		// After stopping, favorites stays first, and the new folder comes next and is selected.
		assertEquals(Utils.FAVORITE_FOLDER_NAME, ((File) folders.getItemAtPosition(0)).getName());
		assertEquals(folder, ((File) folders.getItemAtPosition(1)).getAbsoluteFile());
		assertEquals(1, ((ImageFolderAdapter) folders.getAdapter()).getSelectedPos());
		assertNull(ReflectionHelpers.getField(mActivity, "mMediaProjection"));
		assertTrue(view(R.id.start_type_spinner).isEnabled());
	}

	@Test
	public void theSystemStoppingTheProjectionEndsTheCapture() {
		screenshotMode();
		click(R.id.toggle);
		DeviceScreen.consent(mActivity, true);
		// After the countdown, the test calls the projection's stop callback directly, as the
		// system would when it ends the projection.
		idleFor(5000);
		((MediaProjection.Callback) ReflectionHelpers.getField(mActivity, "mMediaProjectionCallback")).onStop();
		assertFalse(((ToggleButton) view(R.id.toggle)).isChecked());
		assertNull(ReflectionHelpers.getField(mActivity, "mMediaProjection"));
		// The capture's folder is still listed at position 1 after the stop.
		assertEquals(newFolder(), ((File) ((ListView) view(R.id.screenshotListView)).getItemAtPosition(1)).getAbsoluteFile());
	}

	@Test
	public void refusedConsentUnchecksTheToggle() {
		screenshotMode();
		click(R.id.toggle);
		DeviceScreen.consent(mActivity, false);
		assertFalse(((ToggleButton) view(R.id.toggle)).isChecked());
		assertTrue(view(R.id.start_type_spinner).isEnabled());
	}

	private DialogFragment openSettings() {
		click(R.id.settings);
		// In screenshot mode the settings button opens a different dialog, tagged
		// screenshot_settings.
		DialogFragment settings = (DialogFragment) mActivity.getFragmentManager().findFragmentByTag("screenshot_settings");
		assertEquals("Screenshot Settings", shadowOf(settings.getDialog()).getTitle());
		return settings;
	}

	@Test
	public void chosenSettingsAreWhatTheNextCaptureUses() {
		screenshotMode();
		DialogFragment settings = openSettings();
		View dialog = settings.getView();
		// Save-as index 1 makes the capture a JPEG, delay index 2 is 2 seconds, and the
		// notification click turns notifications off.
		select(dialog, R.id.save_as_spinner, 1);
		select(dialog, R.id.delay_screenshot_spinner, 2);
		dialog.findViewById(R.id.notificationCheckBox).performClick();
		dialog.findViewById(R.id.okButton).performClick();
		idle();
		assertFalse(settings.isAdded());

		click(R.id.toggle);
		DeviceScreen.consent(mActivity, true);
		assertEquals("Starting in 2 seconds....", text(R.id.blinkTxt));
		idleFor(2000);
		DeviceScreen.frame(mActivity);
		// The saved file has the .jpeg extension and decodes as an image.
		assertTrue(BitmapFactory.decodeFile(new File(newFolder(), "scr_0.jpeg").getPath()) != null);
		assertTrue(notifications().isEmpty());
		idleFor(500);
		click(R.id.toggle);
	}

	@Test
	public void resetBringsBackTheDefaults() {
		screenshotMode();
		ScreenshotSettingsDialog settings = (ScreenshotSettingsDialog) openSettings();
		View dialog = settings.getView();
		select(dialog, R.id.save_as_spinner, 1);
		select(dialog, R.id.delay_screenshot_spinner, 0);
		// Shake starts off and notifications start on, as reset shows, so these clicks move both
		// off their defaults.
		dialog.findViewById(R.id.shakeCheckBox).performClick();
		dialog.findViewById(R.id.notificationCheckBox).performClick();

		dialog.findViewById(R.id.resetButton).performClick();
		idle();
		assertEquals("PNG", text(dialog, R.id.saveasText));
		assertEquals("5s", text(dialog, R.id.delayScreenshotText));
		// Reset updates both the texts and the getters: PNG, a 5 second delay, shake off and
		// notifications on.
		assertEquals(Utils.PNG, settings.getSaveFileType());
		assertEquals(5, settings.getDelayScreenShot());
		assertFalse(settings.isShakeCheck());
		assertTrue(settings.getNotificationCheckState());
		assertTrue(((CheckBox) dialog.findViewById(R.id.notificationCheckBox)).isChecked());

		recreate();
		// Like the recording dialog, this dialog is not restored after recreation.
		assertNull(mActivity.getFragmentManager().findFragmentByTag("screenshot_settings"));
	}

	private static void shake(SensorManager sensors, Sensor accelerometer) {
		long now = System.nanoTime();
		// Sends six accelerometer readings 50 ms apart (50000000 ns), each with 15 on the x axis
		// and zero on the other axes.
		for (int i = 0; i < 6; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {15f, 0, 0})
					.setTimestamp(now + i * 50000000L).build());
		}
	}

	@Test
	public void shakeCaptureSavesTheFrameAfterEachShake() {
		screenshotMode();
		SensorManager sensors = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
		// Registers an accelerometer so the app has a sensor to listen to.
		shadowOf(sensors).addSensor(accelerometer);
		View dialog = openSettings().getView();
		dialog.findViewById(R.id.shakeCheckBox).performClick();
		dialog.findViewById(R.id.okButton).performClick();

		click(R.id.toggle);
		DeviceScreen.consent(mActivity, true);
		// With shake on, the text asks for a shake instead of counting down, and the folder exists
		// at once without any wait.
		assertEquals("Shake the device to capture screenshot", text(R.id.blinkTxt));
		File folder = newFolder();
		DeviceScreen.frame(mActivity);
		// A frame before any shake saves nothing.
		assertEquals(0, folder.list().length);
		shake(sensors, accelerometer);
		DeviceScreen.frame(mActivity);
		DeviceScreen.frame(mActivity);
		// After one shake, two frames yield one file, so a shake saves a single frame.
		assertArrayEquals(new String[] {"scr_0.png"}, folder.list());

		idleFor(500);
		click(R.id.toggle);
		// Stopping unregisters the sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	private String folderName(int position) {
		return text(item(R.id.screenshotListView, position), R.id.image_folder_name);
	}

	@Test
	public void foldersListFavoritesFirstThenNewestAndOpenOrDeleteThem() throws IOException {
		image(Utils.FAVORITE_FOLDER_NAME + "/a.png");
		// Fixtures: a favorites image, an older folder with one PNG, and a newer folder with a PNG
		// and a JPEG.
		File older = image("201601010000_1/scr_0.png").getParentFile();
		File newer = image("202601010000_2/scr_0.png").getParentFile();
		image("202601010000_2/scr_1.jpeg");
		// The newer folder gets the larger modified time and the later name, and is listed before
		// the older one, after favorites.
		older.setLastModified(1000000000000L);
		newer.setLastModified(1700000000000L);
		screenshotMode();
		assertEquals(Utils.FAVORITE_FOLDER_NAME, folderName(0));
		assertEquals(newer.getName(), folderName(1));
		assertEquals(older.getName(), folderName(2));

		item(R.id.screenshotListView, 1).findViewById(R.id.folder_list_item_layout).performClick();
		// Tapping a folder fills the grid with both of its images, the PNG and the JPEG.
		assertEquals(2, ((GridView) view(R.id.screenshotGridView)).getCount());
		item(R.id.screenshotListView, 2).findViewById(R.id.folder_list_item_layout).performLongClick();
		// A long press offers a chooser to open the folder.
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("Open folder", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(Uri.fromFile(older), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

		item(R.id.screenshotListView, 0).findViewById(R.id.del_folder).performClick();
		// Deleting favorites empties its contents but keeps the folder.
		answer("Delete all favorite_folder contents?", true);
		assertArrayEquals(new String[0], storage("ScreenShots/" + Utils.FAVORITE_FOLDER_NAME).list());
		item(R.id.screenshotListView, 2).findViewById(R.id.del_folder).performClick();
		// For other folders the prompt reads Delete: followed by the folder name; No leaves the
		// files, and Yes removes the whole folder.
		answer("Delete:" + older.getName(), false);
		assertTrue(new File(older, "scr_0.png").exists());
		item(R.id.screenshotListView, 2).findViewById(R.id.del_folder).performClick();
		answer("Delete:" + older.getName(), true);
		assertFalse(older.exists());
		// Two folders remain: favorites and the newer one.
		assertEquals(2, ((ListView) view(R.id.screenshotListView)).getCount());
	}
}
