/*
 * Checks the recordings list: which files under ScreenRecorder it shows and in what order, how
 * each row formats size, duration and resolution, and what tapping, long pressing and deleting do.
 * video() creates a file of a chosen length and modified time. metadata() registers values that
 * the media retriever shadow returns for that file's URI, so no real video is needed.
 */
package com.dalsavik.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class VideoListTest extends AppTest {

	private static File video(String name, long size, long modified) throws IOException {
		File file = storage("ScreenRecorder/" + name);
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// setLength gives the file its size without writing content; the row's size text comes
			// from that length.
			out.setLength(size);
		}
		// Tests give later files larger modified times, and the rows list the largest first.
		file.setLastModified(modified);
		return file;
	}

	private static void metadata(File file, int key, String value) {
		// Stored under the data source built from the file's URI, which is where the shadow looks
		// them up.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)), key, value);
	}

	private View row(int position) {
		return item(R.id.videoListView, position);
	}

	@Test
	public void listsTheVideosNewestFirstAndPlaysSharesAndDeletesThem() throws IOException {
		File older = video("201601010000_1.mp4", 2000, 1000000000000L);
		File newer = video("202601010000_2.mp4", 3 * 1024 * 1024, 1700000000000L);
		// The text file has the newest time yet is left out of the list.
		video("notes.txt", 10, 1800000000000L);
		metadata(newer, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		metadata(newer, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
		metadata(newer, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
		startAllowed();

		assertEquals(2, ((ListView) view(R.id.videoListView)).getCount());
		assertEquals(newer.getName(), text(row(0), R.id.filename));
		// 3 * 1024 * 1024 bytes shows as 3.00 MB; 2000 bytes is 2000 / 1024 = 1.953 KB, shown as
		// 1.95 KB.
		assertEquals("3.00 MB", text(row(0), R.id.filesize));
		// 65000 ms is 65 s, written 1min 5s; the resolution is width X height from the metadata.
		assertEquals("1min 5s", text(row(0), R.id.fileduration));
		assertEquals("720 X 1280", text(row(0), R.id.fileresolution));
		assertEquals(older.getName(), text(row(1), R.id.filename));
		assertEquals("1.95 KB", text(row(1), R.id.filesize));

		row(0).findViewById(R.id.list_item_layout).performClick();
		Intent play = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
		assertEquals(Uri.fromFile(newer), play.getData());

		// A long press shares the file instead of playing it.
		longPress(row(0).findViewById(R.id.list_item_layout));
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("Share to", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(newer), share.getParcelableExtra(Intent.EXTRA_STREAM));

		row(1).findViewById(R.id.delButton).performClick();
		// No keeps the file and its row; Yes deletes both.
		answer("Delete:" + older.getName() + " ?", false);
		assertTrue(older.exists());
		assertEquals(2, ((ListView) view(R.id.videoListView)).getCount());
		row(1).findViewById(R.id.delButton).performClick();
		answer("Delete:" + older.getName() + " ?", true);
		assertFalse(older.exists());
		assertEquals(1, ((ListView) view(R.id.videoListView)).getCount());
	}

	@Test
	public void deleteAllAsksThenEmptiesTheFolder() throws IOException {
		File first = video("1.mp4", 10, 1000000000000L);
		File second = video("2.mp4", 10, 1100000000000L);
		startAllowed();
		click(R.id.delAll);
		// The prompt counts the files; after the delete, a second tap finds none and only shows a
		// toast.
		answer("Delete all (2) items?", true);
		assertFalse(first.exists());
		assertFalse(second.exists());
		assertEquals(0, ((ListView) view(R.id.videoListView)).getCount());

		click(R.id.delAll);
		assertEquals("No file exists", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void durationsReadAsHoursMinutesSecondsOrMilliseconds() throws IOException {
		metadata(video("1.mp4", 10, 1000000000000L), MediaMetadataRetriever.METADATA_KEY_DURATION, "3723000");
		metadata(video("2.mp4", 10, 1100000000000L), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		metadata(video("3.mp4", 10, 1200000000000L), MediaMetadataRetriever.METADATA_KEY_DURATION, "400");
		startAllowed();
		// Rows run newest first, so row 0 is 3.mp4: 400 ms stays in milliseconds, 5000 ms is 5s,
		// and 3723000 ms is 3723 s, which is 1 hour, 2 minutes and 3 seconds.
		assertEquals("400 milliseconds", text(row(0), R.id.fileduration));
		assertEquals("5s", text(row(1), R.id.fileduration));
		assertEquals("1hr 2min 3s", text(row(2), R.id.fileduration));
	}
}
