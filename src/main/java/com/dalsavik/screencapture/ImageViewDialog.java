package com.dalsavik.screencapture;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * 
 * This class is use for a dialog for displaying image on full screen.
 * 
 */
public class ImageViewDialog extends DialogFragment {

	/**
	 * Set only by the constructor that takes a context; the toasts and the delete dialog need it.
	 */
	private Context mContext; // Holds the context.
	private Button mAddFavButton; // Holds the add to favorite button object.
	private ImageView mGridImageView; // Holds the image view object.
	private Button mShareButton; // Holds the share button.
	private Button mDelButton; // Holds the delete button.
	/**
	 * Index into the list returned by getImageFileItemsObj; defaults to 0 unless setPosition is
	 * called before showing.
	 */
	private int mPosition; // Holds the position.
	private ImageViewInterface mImageViewInterface; // Holds the image view
													// interface.

	@SuppressLint("ValidFragment") public ImageViewDialog(Context context) {
		mContext = context;
	}

	/**
	 * Constructor
	 */
	public ImageViewDialog() {

	}

	/**
	 * This method sets the image view interface.
	 * 
	 * @param imageViewInterface
	 */
	public void setImageViewInterface(ImageViewInterface imageViewInterface) {
		mImageViewInterface = imageViewInterface;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		// Recreated by the system, which can't hand back the images: close.
		if (mImageViewInterface == null) {
			// Dialog mode is turned off first so the fragment does not try to show a dialog for
			// the null view it returns.
			setShowsDialog(false);
			dismiss();
			return null;
		}
		View view = inflater.inflate(R.layout.image_show_dialog, null);
		mAddFavButton = (Button) view.findViewById(R.id.add_fav_button); // Fetches
																			// the
																			// add
																			// to
																			// favorite
																			// button
																			// object.
		mShareButton = (Button) view.findViewById(R.id.share_button); // Fetches
																		// the
																		// share
																		// button
																		// object.
		mDelButton = (Button) view.findViewById(R.id.del_button); // Fetches the
																	// delete
																	// button
																	// object.
		mGridImageView = (ImageView) view.findViewById(R.id.grid_image); // Fetches
																			// the
																			// image
																			// view
																			// object.

		File file = mImageViewInterface.getImageFileItemsObj().get(mPosition);
		// Matched as a substring of the path, so any file inside a directory whose name ends with
		// the favorite folder name also hides the button.
		if (file.getAbsolutePath().contains(Utils.FAVORITE_FOLDER_NAME + "/")) {
			mAddFavButton.setVisibility(View.GONE);
		}

		setListeners();

		// Set the image.
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// Decoded at full resolution with no scaling; if decoding fails the bitmap is null and the
		// view stays empty.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
			bmOptions);
		mGridImageView.setImageBitmap(bitmap);

		// Set backgound as transparent.
		getDialog().getWindow().setBackgroundDrawable(
			new ColorDrawable(Color.TRANSPARENT));
		return view;
	}

	/**
	 * This method sets all the listeners.
	 */
	private void setListeners() {

		mAddFavButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Copy the selected image to favorite folder.
				File src = mImageViewInterface.getImageFileItemsObj()
					.get(mPosition).getAbsoluteFile();
				Log.e("CaptureLog", "getAbsolutePath: " + src.getAbsolutePath());

				// Split the path and restructure the file name if required.
				String delim = "[/]";
				// Example: "/x/Shots_2/a.png" splits to "", "x", "Shots_2", "a.png"; the parent's
				// text before "_" is prefixed, giving "Showsa.png". A file directly under "/"
				// leaves two tokens and keeps its own name.
				String[] tokens = src.getAbsolutePath().split(delim);
				String destName = src.getName();
				int len = tokens.length;
				if (len > 2) {
					delim = "[_]";
					String[] tok = tokens[len-2].split(delim);
					// A parent name made only of underscores splits to no tokens, and then the
					// file name is used unprefixed.
					if (tok.length > 0) {
						destName = tok[0];
					}
					destName = destName + src.getName();
				}

				File dest = new File(mImageViewInterface
					.getFavoriteFolderObj().getAbsoluteFile(), destName);
				FileChannel inChannel = null;
				FileChannel outChannel = null;
				try {
					inChannel = new FileInputStream(src).getChannel();
					// FileOutputStream overwrites any file in the favorite folder that already has
					// this name.
					outChannel = new FileOutputStream(dest).getChannel();
					inChannel.transferTo(0, inChannel.size(), outChannel);
					Toast.makeText(mContext,
						"Added " + destName + " to favorite_folder",
						Toast.LENGTH_SHORT).show();
				} catch (FileNotFoundException e) {
					Log.e("CaptureLog", "FileNotFoundException: e: "
						+ e.getMessage());
					Toast.makeText(mContext, "File Not Found ",
						Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					Log.e("CaptureLog", "IOException: e: " + e.getMessage());
					Toast.makeText(mContext, "File Not Found ",
						Toast.LENGTH_SHORT).show();
				} finally {
					try {
						if (inChannel != null) {
							inChannel.close();
						}
						if (outChannel != null) {
							outChannel.close();
						}
					} catch (IOException e) {
					}
				}
				// The dialog closes whether the copy succeeded or failed.
				dismiss();
			}
		});

		// Handle share button event.
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/*");

				shareIntent.putExtra(
					Intent.EXTRA_STREAM,
					Uri.fromFile(mImageViewInterface.getImageFileItemsObj()
						.get(mPosition).getAbsoluteFile()));

				startActivity(Intent.createChooser(shareIntent,
					"Share image via"));
			}
		});

		// Handle delete button event.
		mDelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder1 = new AlertDialog.Builder(
					mContext);
				builder1.setMessage("Delete: "
					+ mImageViewInterface.getImageFileItemsObj()
					.get(mPosition).getName()
					+ " ?");
				builder1.setCancelable(true);
				builder1.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
							int id) {
							// deleteItem changes nothing if the file cannot be deleted, but this
							// dialog still closes.
							mImageViewInterface.getImageGridAdapterObj()
							.deleteItem(mPosition);
							dialog.cancel();
							dismiss();
						}
					});
				builder1.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
							int id) {
							dialog.cancel();
						}
					});

				AlertDialog alert11 = builder1.create();
				alert11.show();
			}
		});
	}

	/**
	 * This method sets the selected position of the image.
	 * 
	 * @param pos
	 */
	public void setPosition(int pos) {
		mPosition = pos;
	}

	/**
	 * This is the image view interface.
	 * 
	 * 
	 */
	public interface ImageViewInterface {
		public ImageGridAdapter getImageGridAdapterObj();

		public ArrayList<File> getImageFileItemsObj();

		public File getFavoriteFolderObj();
	}
}
