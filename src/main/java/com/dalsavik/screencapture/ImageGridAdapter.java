package com.dalsavik.screencapture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * This is the Image Grid adapter class.
 * 
 */
public class ImageGridAdapter extends BaseAdapter {

	private LayoutInflater mInflater; // Holds the layout inflater object.
	private Context mContext; // Holds the context object.
	/**
	 * Kept as the caller's list; deleteItem removes entries from this same list, so the caller's
	 * list shrinks too.
	 */
	private ArrayList<File> mImageFileItems; // Holds the list of image file
												// items.
	private ImageGridAdapterListener mImageGridAdapterListener; // Holds the
																// image grid
																// adapter
																// listener
																// object.
	private int mSelectedPos; // Holds the position of the selected image.

	public ImageGridAdapter(Context context, ArrayList<File> fileItems,
			ImageGridAdapterListener imageGridAdapterListener) {
		mContext = context;
		mImageFileItems = fileItems;
		mInflater = LayoutInflater.from(mContext);
		mImageGridAdapterListener = imageGridAdapterListener;
		// -1 never equals a row position, so no row is drawn highlighted.
		mSelectedPos = -1; // Apply -1 for deselected mSelectedPos.
	}

	/**
	 * Sets the position of selected image.
	 * 
	 * @param pos
	 */
	public void setSelectedPosition(int pos) {
		mSelectedPos = pos;
	}

	/**
	 * It will return the position of the current selected image.
	 */
	public int getSelectedPosition() {
		return mSelectedPos;
	}

	@Override
	public int getCount() {
		return mImageFileItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageFileItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mImageFileItems.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh cell is inflated on every call; convertView is never reused.
		final View view = mInflater.inflate(R.layout.image_grid_list_item,
				parent, false);
		ViewHolder holder = new ViewHolder();
		holder.imageName = (TextView) view.findViewById(R.id.image_name); // Fetch
																			// the
																			// text
																			// view
																			// object
		holder.image = (ImageView) view.findViewById(R.id.image_view_id); // Fetch
																			// the
																			// image
																			// view
																			// object.
		holder.imageItemLayout = (LinearLayout) view
				.findViewById(R.id.image_grid_item); // Fetch the linear layout
														// for image item.
		holder.imageName.setText(mImageFileItems.get(position).getName());
		// The thumbnail comes from the shared cache, or is loaded in the background under this
		// absolute path as its cache key.
		ImagePreview.loadToView(mImageFileItems.get(position)
				.getAbsolutePath(), holder.image);
		handleListener(holder, position, view, parent);

		if (mSelectedPos == position) {
			view.setBackgroundColor(Color.GRAY);
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		return view;
	}

	/**
	 * This is the event handler method for the list item.
	 * 
	 * @param holder
	 * @param position
	 * @param convertView
	 * @param parent
	 */
	private void handleListener(final ViewHolder holder, final int position,
			final View convertView, final ViewGroup parent) {

		// Handle on item click.
		holder.imageItemLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the folder adapter, every click notifies the listener, even on the image
				// already selected.
				mSelectedPos = position;
				mImageGridAdapterListener.onImageItemClick(position);

				// Get the number of children.
				int childNo = parent.getChildCount();

				// Clear all the selection.
				for (int i = 0; i < childNo; i++) {
					parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				}

				// Set the selection for the current selected view.
				convertView.setBackgroundColor(Color.GRAY);
			}
		});

		// Handle the long click.
		holder.imageItemLayout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mSelectedPos = position;
				showPhoto(Uri.fromFile(mImageFileItems.get(position)
						.getAbsoluteFile()));

				// Get the number of children.
				int childNo = parent.getChildCount();

				// Clear all the selection.
				for (int i = 0; i < childNo; i++) {
					parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				}

				// Set the selection for the current selected view.
				convertView.setBackgroundColor(Color.GRAY);
				// Returning true consumes the long press, so releasing does not also fire the
				// click handler.
				return true;
			}
		});
	}

	/**
	 * Removes the image from bitmap cache.
	 * 
	 * @param filePath
	 */
	public void removeBitmapFromCache(String filePath) {
		// The cached bitmap is also recycled, so it must no longer be shown by any view.
		ImagePreview.removeBitmapFromCache(filePath);
	}

	/**
	 * Delete the selected item from GridView.
	 * 
	 * @param position
	 */
	public void deleteItem(int position) {

		// The list, cache and selection change only when the file was really deleted; if deletion
		// fails, nothing changes.
		if (mImageFileItems.get(position).getAbsoluteFile().delete()) {

			// Remove the selected item from bitmap cache.
			ImagePreview.removeBitmapFromCache(mImageFileItems.get(position)
					.getAbsolutePath());

			// Remove from the list.
			mImageFileItems.remove(position);

			// Inform the adapter.
			notifyDataSetChanged();

			// Deselect all selection.
			mSelectedPos = -1;
		}
	}

	/**
	 * This method will show the image in a photo viewer.
	 * 
	 * @param photoUri
	 */
	private void showPhoto(Uri photoUri) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(photoUri, "image/*");
		mContext.startActivity(intent);
	}

	/**
	 * Inner class for holding view.
	 * 
	 * 
	 */
	private class ViewHolder {
		TextView imageName; // Hold the image name.
		ImageView image; // Holds the image.
		LinearLayout imageItemLayout; // Holds the linear layout object for the
										// grid item.
	}

	/**
	 * Listener interface and it's abstract methods.
	 * 
	 */
	public interface ImageGridAdapterListener {
		public void onImageItemClick(int position);
	}

	/**
	 * This internal class will hold the image preview object. It will load the
	 * image to the image view object and cache it.
	 * 
	 */
	private static class ImagePreview {

		/**
		 * Static, so one cache is shared by every grid adapter; it is created on the first
		 * loadToView call, and the lookup and evictAll below assume it already exists.
		 */
		private static LruCache<String, Bitmap> mMemoryCache = null; // Holds
																		// the
																		// bitmap
																		// objects.
		private static int cacheSize = 1024 * 1024 * 10; // 10MiB

		/**
		 * This method will fetch the image from memory if the image is loaded
		 * once. Otherwise the image will be loaded from the file.
		 * 
		 * IMPORTANT, make sure that the file path is unique to each and
		 * every image you would like to display, otherwise older bitmap cache
		 * will be displayed instead of newly requested image.
		 * 
		 * @param filePath
		 * @param view
		 */
		public static void loadToView(String filePath, ImageView view) {

			// First time initialise the cache.
			if (ImagePreview.mMemoryCache == null) {
				ImagePreview.mMemoryCache = new LruCache<String, Bitmap>(
						ImagePreview.cacheSize) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						// Bytes per row times rows gives the bitmap's size in memory.
						return bitmap.getRowBytes() * bitmap.getHeight();
					}
				};
			}
			final Bitmap bitmap = ImagePreview.getBitmapFromMemCache(filePath);
			if (bitmap == null) {

				// Load the image and set to image view.
				ImageDownloaderTask task = new ImageDownloaderTask(view);
				// The tag marks this task as the latest load for the view; onPostExecute checks it
				// before setting the image.
				view.setTag(task);
				task.execute(filePath);
			} else {

				// Set it to image view as it is already loaded once.
				view.setImageBitmap(bitmap);
			}
		}

		/**
		 * This method will return the bitmap from memory cache.
		 * 
		 * @param filePath
		 */
		public static Bitmap getBitmapFromMemCache(String filePath) {
			return ImagePreview.mMemoryCache.get(filePath);
		}

		/**
		 * This method will remove the bitmap from the bitmap cache.
		 * 
		 * @param filePath
		 */
		public static boolean removeBitmapFromCache(String filePath) {
			boolean success = false;
			if (mMemoryCache != null) {
				Bitmap bitmap = mMemoryCache.remove(filePath);
				if (bitmap != null) {
					bitmap.recycle();
					success = true;
				}
			}
			return success;
		}

		/**
		 * This method will remove all the bitmap from cache.
		 */
		public static void removeAll() {
			ImagePreview.mMemoryCache.evictAll();
		}

		/**
		 * This task will load the image from the file and add it to image
		 * view.
		 * 
		 * 
		 */
		private static class ImageDownloaderTask extends
				AsyncTask<String, Void, Bitmap> {

			private ImageView mImagePreviewTarget; // Holds the image view.

			public ImageDownloaderTask(ImageView target) {
				mImagePreviewTarget = target;
			}

			@Override
			protected void onPreExecute() {
				mImagePreviewTarget.setTag(this);
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				// Decode the image and scale it down for the preview.
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// Default options decode the whole image at full size before scaling; decodeFile
				// returns null for an unreadable file, and then nothing is cached.
				Bitmap bitmap = BitmapFactory.decodeFile(params[0], bmOptions);
				if (bitmap != null) {
					// Always 150 x 150 whatever the source proportions, so images that are not
					// square are stretched.
					bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
					// Put from the background thread; LruCache synchronises its own operations.
					ImagePreview.mMemoryCache.put(params[0], bitmap);
				}

				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Only the task still tagged on the view sets its image, and the tag is cleared so
				// later loads are not confused with it.
				if (this == mImagePreviewTarget.getTag()) {
					mImagePreviewTarget.setTag(null);
					if (bitmap != null) {
						mImagePreviewTarget.setImageBitmap(bitmap);
					}
				} else {
					// Another task owns the view: it is cancelled and untagged, and this result is
					// shown only if the view has no image yet.
					if (mImagePreviewTarget.getTag() != null) {
						((ImageDownloaderTask) mImagePreviewTarget.getTag())
								.cancel(true);
						mImagePreviewTarget.setTag(null);
						if (bitmap != null
								&& mImagePreviewTarget.getDrawable() == null) {
							mImagePreviewTarget.setImageBitmap(bitmap);
						}
					}
				}
			}
		}
	}
}
