package com.dalsavik.screencapture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * This is the folder list adapter class.
 * 
 */
public class ImageFolderAdapter extends BaseAdapter {

	/**
	 * Kept as the caller's list, not a copy, so changes the caller makes show here after a
	 * data-set refresh.
	 */
	private ArrayList<File> mFolderItems; // Holds the list of folders to
											// be shown.
	private LayoutInflater mInflater; // Holds the layout inflater object.
	private Context mContext; // Holds the context of application.
	private ImageFolderAdapterListener mImageFolderAdapterListener; // Holds the
																	// image
																	// folder
																	// adapter
																	// listener.
	private int mSelectedPos; // Holds the position of the selected folder item.

	public ImageFolderAdapter(Context context, ArrayList<File> fileItems,
			ImageFolderAdapterListener imageFolderAdapterListener) {
		mContext = context;
		mFolderItems = fileItems;
		mInflater = LayoutInflater.from(mContext);
		// Starts at 0, so the first folder is highlighted before any click (the grid adapter
		// starts at -1 instead).
		mSelectedPos = 0;
		mImageFolderAdapterListener = imageFolderAdapterListener;
	}

	@Override
	public int getCount() {
		return mFolderItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mFolderItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal File and File compares by path, so two entries with the
		// same path share one id.
		return mFolderItems.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is never reused, so each row's
		// listeners keep their own position and view.
		final View view = mInflater.inflate(R.layout.image_folder_list_item,
				parent, false);
		ViewHolder holder = new ViewHolder();
		holder.folderName = (TextView) view
				.findViewById(R.id.image_folder_name); // Fetches the folder
														// name.
		holder.folderList = (LinearLayout) view
				.findViewById(R.id.folder_list_item_layout); // Fetches the
																// folder list
																// item.
		holder.delButton = (Button) view.findViewById(R.id.del_folder); // Fetches
																		// the
																		// folder
																		// delete
																		// button.
		holder.folderImage = (ImageView) view
				.findViewById(R.id.folder_image_view); // Fetches the image view.
		String folderName = mFolderItems.get(position).getName();
		holder.folderName.setText(folderName);
		handleListener(holder, position, view, parent);

		// Add the favorite folder icon if it is favorite folder.
		if (folderName.equals(Utils.FAVORITE_FOLDER_NAME)) {
			Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.favorite);
			holder.folderImage.setImageBitmap(icon);
		}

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
		holder.folderList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the row that is already selected does nothing, and the listener is
				// not called again.
				if (mSelectedPos != position) {
					mSelectedPos = position;
					mImageFolderAdapterListener.onItemClick(mSelectedPos);

					// Get the number of children.
					int childNo = parent.getChildCount();

					// Clear all the selection.
					for (int i = 0; i < childNo; i++) {
						parent.getChildAt(i).setBackgroundColor(
								Color.TRANSPARENT);
					}

					// Set the selection for the current selected view.
					convertView.setBackgroundColor(Color.GRAY);
				}

			}
		});

		// Handle the long click.
		holder.folderList.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Unlike a click, a long press selects the row and calls the listener even if it
				// is already selected.
				mSelectedPos = position;

				// Get the number of children.
				int childNo = parent.getChildCount();

				// Clear all the selection.
				for (int i = 0; i < childNo; i++) {
					parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				}

				// Set the selection for the current selected view.
				convertView.setBackgroundColor(Color.GRAY);

				// Open the folder in an app picked from a chooser.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(mFolderItems.get(position)
						.getAbsoluteFile());
				intent.setDataAndType(uri, "*/*");
				mContext.startActivity(Intent.createChooser(intent,
						"Open folder"));

				mImageFolderAdapterListener.onItemClick(mSelectedPos);
				// Returning false leaves the long press unconsumed, so releasing may also run the
				// click handler, whose guard then finds this position already selected.
				return false;
			}
		});

		// Handle the delete button.
		holder.delButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With an empty list no dialog is shown.
				if (mFolderItems.size() > 0) {

					// The first folder asks to delete all of its contents.
					if (position == 0) {
						showDeleteDialog("Delete all "
								+ mFolderItems.get(position).getName()
								+ " contents?", position, -1);
					} else {
						showDeleteDialog(
								"Delete:" + mFolderItems.get(position).getName(),
								position, -1);
					}
				}
			}
		});
	}

	/**
	 * This method will show a dialog for folder deletion.
	 * 
	 * @param title
	 * @param position
	 * @param type
	 */
	private void showDeleteDialog(String title, final int position, final int type) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
		builder1.setMessage(title);
		builder1.setCancelable(true);
		builder1.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Deletion is left to the listener with the row position; this adapter's
						// list is not changed here.
						mImageFolderAdapterListener.onDeleteItem(position);
						dialog.cancel();
					}
				});
		builder1.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert11 = builder1.create();
		alert11.show();
	}

	/**
	 * Inner class for holding view.
	 * 
	 * 
	 */
	private class ViewHolder {
		TextView folderName; // Holds the folder text view object.
		LinearLayout folderList; // Holds the folder list linear layout object.
		Button delButton; // Holds the delete button object.
		ImageView folderImage; // Holds the image view object.

	}

	/**
	 * Listener interface and it's abstract methods.
	 * 
	 */
	public interface ImageFolderAdapterListener {
		public void onItemClick(int position);
		public void onDeleteItem(int position);
	}

	/**
	 * This method will return the selected position.
	 */
	public int getSelectedPos() {
		return mSelectedPos;
	}

	/**
	 * This method will set the selected position.
	 * 
	 * @param pos
	 */
	public void setSelectedPos(int pos) {
		// Only stores the position; rows are redrawn with the new highlight only when the list is
		// refreshed.
		mSelectedPos = pos;
	}
}
