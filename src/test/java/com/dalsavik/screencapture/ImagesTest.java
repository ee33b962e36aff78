/*
 * Checks the image grid of a screenshot folder. Opening a folder lists its images, a tap opens the
 * image dialog, and a long press hands the file to a viewer. The dialog's buttons add the image to
 * favorites, share it and delete it. Each test writes small PNGs with image(), switches to
 * screenshot mode and opens folder position 1, because position 0 holds the favorites folder.
 */
package com.dalsavik.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/**
 * Native graphics mode lets the PNGs written by image() decode to real bitmaps, and the width
 * check depends on that.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest extends AppTest {

	private void openFolder(int position) {
		item(R.id.screenshotListView, position).findViewById(R.id.folder_list_item_layout).performClick();
		idle();
	}

	private View openImage(int position) {
		item(R.id.screenshotGridView, position).findViewById(R.id.image_grid_item).performClick();
		idle();
		// The image dialog is found by the tag "settings", the same tag RecordingTest uses for the
		// recording settings dialog.
		return ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag("settings")).getView();
	}

	@Test
	public void gridShowsTheFolderImagesAndOpensThem() throws IOException {
		image("202601011230_5/scr_0.png");
		image("202601011230_5/scr_1.png");
		screenshotMode();
		openFolder(1);
		GridView grid = view(R.id.screenshotGridView);
		assertEquals(2, grid.getCount());
		File first = (File) grid.getItemAtPosition(0);
		assertEquals(first.getName(), text(item(R.id.screenshotGridView, 0), R.id.image_name));

		longPress(item(R.id.screenshotGridView, 0).findViewById(R.id.image_grid_item));
		Intent viewer = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/*", viewer.getType());
		assertEquals(Uri.fromFile(first), viewer.getData());
		// A long press opens the viewer without also opening the image dialog.
		assertNull(mActivity.getFragmentManager().findFragmentByTag("settings"));

		View dialog = openImage(0);
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) dialog.findViewById(R.id.grid_image)).getDrawable();
		assertEquals(10, shown.getBitmap().getWidth());

		recreate();
		// After the system recreates the activity, the image dialog is not restored.
		assertNull(mActivity.getFragmentManager().findFragmentByTag("settings"));
	}

	@Test
	public void imageDialogAddsToFavoritesOnce() throws IOException {
		image("202601011230_5/scr_0.png");
		screenshotMode();
		openFolder(1);
		openImage(0).findViewById(R.id.add_fav_button).performClick();
		idle();
		// The copy's name joins the part of the folder name before the underscore with the file
		// name: 202601011230_5 and scr_0.png give 202601011230scr_0.png.
		assertTrue(storage("ScreenShots/favorite_folder/202601011230scr_0.png").exists());
		assertEquals("Added 202601011230scr_0.png to favorite_folder", ShadowToast.getTextOfLatestToast());

		openFolder(0);
		// Folder 0 is favorites and now holds the copy; an image opened there hides the add
		// button, so it can't be added twice.
		assertEquals(View.GONE, openImage(0).findViewById(R.id.add_fav_button).getVisibility());
	}

	@Test
	public void imageDialogSharesAndDeletes() throws IOException {
		File image = image("202601011230_5/scr_0.png");
		screenshotMode();
		openFolder(1);
		View dialog = openImage(0);
		dialog.findViewById(R.id.share_button).performClick();
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("Share image via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(image), share.getParcelableExtra(Intent.EXTRA_STREAM));

		dialog.findViewById(R.id.del_button).performClick();
		// Answering No keeps the file; Yes deletes it and empties the grid.
		answer("Delete: scr_0.png ?", false);
		assertTrue(image.exists());
		dialog.findViewById(R.id.del_button).performClick();
		answer("Delete: scr_0.png ?", true);
		assertFalse(image.exists());
		assertEquals(0, ((GridView) view(R.id.screenshotGridView)).getCount());
	}
}
