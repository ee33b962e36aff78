/*
 * Backs a list of video files, showing one row per file with a thumbnail, name, size, duration and
 * resolution read from the file's metadata. getView builds a new row on each call, attaches its
 * click handlers and fills it through setTextInfo. Thumbnails come from a static memory cache that
 * background tasks fill. A tap opens the video in a viewer, a long press offers sharing, and the
 * row's delete button or deleteAll asks for confirmation before removing files from disk, cache
 * and list. mSelectedPos is shared by getView and the handlers so that one row shows a grey
 * background.
 */
package com.dalsavik.screencapture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VideoViewAdapter extends BaseAdapter {

	/**
	 * Passed as delType to showDeleteDialog to delete every file; any other value, such as the -1
	 * the row button passes, deletes one item.
	 */
	private static final int DELETE_ALL = 2;
	private Context mContext;
	private ArrayList<File> mFileItems;
	/**
	 * Position of the highlighted row, or -1 when no row is highlighted; getView reads it to
	 * choose a grey or transparent background.
	 */
	private int mSelectedPos;
	private LayoutInflater mInflater;

	public VideoViewAdapter(Context context, ArrayList<File> fileItems) {
		mContext = context;
		mFileItems = fileItems;
		mInflater = LayoutInflater.from(mContext);
		mSelectedPos = -1;
	}

	@Override
	public int getCount() {
		return mFileItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mFileItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal element, so when the list holds duplicate File entries,
		// a later duplicate gets the earlier entry's index as its ID.
		return mFileItems.indexOf(getItem(position));
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		Log.e("Halvard", "getView position: " + position);
		// convertView is ignored and a new row is inflated on every call, so the metadata read and
		// thumbnail lookup run on each bind.
		convertView = mInflater.inflate(R.layout.video_list_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.videoPreview = (ImageView) convertView.findViewById(R.id.vimageView);
		holder.filename = (TextView) convertView.findViewById(R.id.filename);
		holder.fileresolution = (TextView) convertView.findViewById(R.id.fileresolution);
		holder.filesize = (TextView) convertView.findViewById(R.id.filesize);
		holder.fileduration = (TextView) convertView.findViewById(R.id.fileduration);
		holder.delButton = (Button) convertView.findViewById(R.id.delButton);
		holder.listItemLayout = (LinearLayout) convertView.findViewById(R.id.list_item_layout);

		// Selection of file on click event
		handleListener(holder, position, convertView, parent);
		try {
			setTextInfo(holder, position, convertView);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Rows are rebuilt from scratch, so the highlight has to be reapplied here from
		// mSelectedPos.
		if (mSelectedPos == position) {
			convertView.setBackgroundColor(Color.GRAY);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		return convertView;
	}

	/**
	 * Each listener captures this row's position, view and parent; notifyDataSetChanged after a
	 * delete rebuilds rows, which gives the listeners fresh positions.
	 */
	private void handleListener(ViewHolder holder, final int position, final View convertView, final ViewGroup parent) {
		// delButton Click Listener
		holder.delButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog("Delete:" + mFileItems.get(position).getName() + " ?", position, -1);
			}

		});

		// On Item click listener
		holder.listItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				File vfile = mFileItems.get(position).getAbsoluteFile();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(vfile));
				intent.setDataAndType(Uri.fromFile(vfile), "video/mp4");
				mContext.startActivity(intent);

				// Clears every visible child before greying this row so at most one row is grey;
				// storing mSelectedPos keeps the highlight across rebuilds.
				mSelectedPos = position;
				int childNo = parent.getChildCount();
				for (int i = 0; i < childNo; i++) {
					parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				}
				convertView.setBackgroundColor(Color.GRAY);

			}
		});

		// Share long click
		holder.listItemLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mSelectedPos = position;
				int childNo = parent.getChildCount();
				for (int i = 0; i < childNo; i++) {
					parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				}
				convertView.setBackgroundColor(Color.GRAY);

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("video/*");

				File media = new File(mFileItems.get(position).getAbsolutePath());
				Uri uri = Uri.fromFile(media);

				share.putExtra(Intent.EXTRA_STREAM, uri);

				mContext.startActivity(Intent.createChooser(share, "Share to"));
				return true;
			}
		});
	}

	/**
	 * If the retriever cannot open the file, this returns before the thumbnail or any text is set,
	 * so the row keeps its layout defaults; each exit path releases the retriever.
	 */
	private void setTextInfo(ViewHolder holder, int position, View convertView) throws IOException {
		File file = mFileItems.get(position);
		if (file != null) {
			String filePath = file.getAbsolutePath();

			Log.e("Halvard", "setTextInfo position: " + position);

			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			try {
				metaRetriever.setDataSource(mContext, Uri.fromFile(file));
			} catch (IllegalArgumentException ex) {
				metaRetriever.release();
				return;
			} catch (RuntimeException ex) {
				metaRetriever.release();
				return;
			}

			VideoPreviewImage.loadToView(filePath, holder.videoPreview);
			holder.filename.setText(file.getName());

			// Example: 1,572,864 bytes is 1536 KB, which is not under 1024, so the text becomes
			// "1.50 MB".
			double filesizeKB = file.length() / (1024d);
			if (filesizeKB < 1024) {
				holder.filesize.setText(String.format("%.2f", filesizeKB) + " KB");
			} else {
				double filesizeMB = filesizeKB / 1024d;
				holder.filesize.setText(String.format("%.2f", filesizeMB) + " MB");
			}

			String time = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// With no duration the method returns early, leaving both duration and resolution
			// unset.
			if (time == null) {
				metaRetriever.release();
				return;
			}
			// Example: 3,725,000 ms gives seconds 3725 % 60 = 5, minutes 62 % 60 = 2 and hours 1,
			// so the text is "1hr 2min 5s". Hours wrap at 24. Durations under one second show raw
			// milliseconds.
			long timeInmillisec = Long.parseLong(time);
			int seconds = (int) (timeInmillisec / 1000) % 60;
			int minutes = (int) ((timeInmillisec / (1000 * 60)) % 60);
			int hours = (int) ((timeInmillisec / (1000 * 60 * 60)) % 24);
			if (hours == 0) {
				if (minutes == 0) {
					if (seconds == 0) {
						holder.fileduration.setText(timeInmillisec + " milliseconds");
					} else
						holder.fileduration.setText(seconds + "s");
				} else
					holder.fileduration.setText(minutes + "min " + seconds + "s");
			} else
				holder.fileduration.setText(hours + "hr " + minutes + "min " + seconds + "s");

			String heightStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String widthStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			// The extracted strings are already held, so the retriever can be released before the
			// text is set.
			metaRetriever.release();
			holder.fileresolution.setText(widthStr + " X " + heightStr);
		}
	}

	/**
	 * Only records the position. Visible rows show the change once they are next rebuilt, because
	 * this method does not call notifyDataSetChanged.
	 */
	public void resetSelection(final int position) {
		mSelectedPos = position;
	}

	public void deleteAll() {
		// Position 0 is ignored when the type is DELETE_ALL.
		showDeleteDialog("Delete all (" + mFileItems.size() + ") items?", 0, DELETE_ALL);
	}

	private void showDeleteDialog(String message, int itemPos, int delType) {
		final int type = delType;
		final int position = itemPos;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Deletes every file whether or not each delete succeeds, drops its cached bitmap,
				// then empties the cache, the list and the selection.
				if (type == DELETE_ALL) {
					int len = mFileItems.size();
					for (int i = 0; i < len; i++) {
						mFileItems.get(i).getAbsoluteFile().delete();
						VideoPreviewImage.removeBitmapFromCache(mFileItems.get(i).getAbsolutePath());
					}
					VideoPreviewImage.removeAll();
					mFileItems.clear();
					notifyDataSetChanged();
					mSelectedPos = -1;
				} else {
					// The list and cache entry are removed only when the file delete succeeds. The
					// selection is cleared whenever it matches this position, even if the delete
					// failed.
					if (mFileItems.get(position).getAbsoluteFile().delete()) {
						VideoPreviewImage.removeBitmapFromCache(mFileItems.get(position).getAbsolutePath());
						mFileItems.remove(position);
						notifyDataSetChanged();
					}
					if (mSelectedPos == position) {
						mSelectedPos = -1;
					}
				}
				dialog.cancel();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Holds one cache shared by all adapters. loadToView creates it lazily, so
	 * getBitmapFromMemCache needs loadToView to have run first.
	 */
	private static class VideoPreviewImage {

		private static LruCache<String, Bitmap> mMemoryCache = null;
		/**
		 * Budget in bytes, since sizeOf reports each bitmap's byte count; 10 MiB is 10,485,760.
		 */
		private static int cacheSize = 10 * 1024 * 1024;

		public static void loadToView(String key, ImageView videoPreviewView) {
			if (mMemoryCache == null) {
				mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						// Example: a bitmap with 384-byte rows and 96 rows counts as 36,864 bytes
						// against the budget.
						return bitmap.getRowBytes() * bitmap.getHeight();
					}
				};
			}
			Bitmap bitmap = getBitmapFromMemCache(key);
			if (bitmap == null) {
				ImageDownloaderTask task = new ImageDownloaderTask(videoPreviewView);
				// The tag marks this task as the view's latest request, and onPostExecute compares
				// against it.
				videoPreviewView.setTag(task);
				// Every cache miss starts its own task, so a key requested again before its first
				// task finishes is generated twice.
				task.execute(key);
			} else {
				videoPreviewView.setImageBitmap(bitmap);
			}

		}

		public static Bitmap getBitmapFromMemCache(String key) {
			return mMemoryCache.get(key);
		}

		public static boolean removeBitmapFromCache(String key) {
			// Returns true only when an entry existed; its pixel memory is freed with recycle.
			Bitmap bitmap = mMemoryCache == null ? null : mMemoryCache.remove(key);
			if (bitmap != null) {
				bitmap.recycle();
				return true;
			} else {
				return false;
			}
		}

		public static void removeAll() {
			if (mMemoryCache != null) {
				mMemoryCache.evictAll();
			}
		}

		private static class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
			private ImageView mVideoPreviewTarget;

			public ImageDownloaderTask(ImageView videoPreviewTarget) {
				mVideoPreviewTarget = videoPreviewTarget;
			}

			@Override
			protected void onPreExecute() {
				mVideoPreviewTarget.setTag(this);
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				// Runs on a background thread; a null result is neither cached nor shown.
				Bitmap positionThumbnail = ThumbnailUtils.createVideoThumbnail(params[0], MediaStore.Images.Thumbnails.MICRO_KIND);
				if (positionThumbnail != null) {
					mMemoryCache.put(params[0], positionThumbnail);
				}
				return positionThumbnail;
			}

			@Override
			protected void onPostExecute(Bitmap resultBitmap) {
				// If the view still carries this task, the task clears the tag and shows its
				// bitmap. If a different task is tagged, that task is cancelled and this bitmap is
				// used only when the view has no image yet.
				if (mVideoPreviewTarget.getTag() == this) {
					mVideoPreviewTarget.setTag(null);
					if (resultBitmap != null)
						mVideoPreviewTarget.setImageBitmap(resultBitmap);
				} else if (mVideoPreviewTarget.getTag() != null) {
					((ImageDownloaderTask) mVideoPreviewTarget.getTag()).cancel(true);
					mVideoPreviewTarget.setTag(null);
					if (resultBitmap != null && mVideoPreviewTarget.getDrawable() == null)
						mVideoPreviewTarget.setImageBitmap(resultBitmap);
				}
			}
		}
	}

	/**
	 * Groups one row's views so they can be passed to the helper methods; it is not kept on the
	 * row as a tag.
	 */
	private class ViewHolder {
		ImageView videoPreview;
		TextView filename;
		TextView fileresolution;
		TextView filesize;
		TextView fileduration;
		Button delButton;
		LinearLayout listItemLayout;
	}

}
