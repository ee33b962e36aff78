/*
 * Captures the device screen in one of two modes chosen from a spinner: recording it to MP4
 * through MediaRecorder, or saving still frames from an ImageReader as PNG or JPEG. Once storage
 * and audio permissions are granted, initDirectory creates the output folders and builds the
 * lists, adapters and dialogs, and the buttons depend on that setup. A toggle tap asks the system
 * for a capture grant, and onActivityResult turns the grant into a MediaProjection.
 * startMediaRecorder then waits the configured delay before creating a virtual display that feeds
 * the recorder or the image reader. Stopping by toggle, by system callback or on destroy goes
 * through stopScreenSharing, which releases the display and projection and rescans the saved
 * files.
 */
package com.dalsavik.screencapture;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.squareup.seismic.ShakeDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Also acts as the shake listener; hearShake only raises a flag, and the image listener reads that
 * flag on its next frame.
 */
public class MainActivity extends AppCompatActivity implements ShakeDetector.Listener {
    private static final String TAG = "MainActivity";
    /**
     * REQUEST_CODE pairs every startActivityForResult call with onActivityResult, and
     * REQUEST_PERMISSIONS pairs the permission requests with onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 1000;
    private static final int REQUEST_PERMISSIONS = 10;

    /**
     * The mode values equal spinner positions because the item listener stores the position
     * directly as mStartMode, so start_array must list recording first and screenshots second.
     */
    private static final int RECORD_SCREEN = 0;
    private static final int SCREEN_SHOT = 1;

    /**
     * These defaults are overwritten by setDisplaySize in init. Screenshot mode sizes its
     * ImageReader and bitmaps from them, while recording takes its size from the settings dialog.
     */
    private int mDisplayWidth = 720, mDisplayHeight = 1280;
    /**
     * While true, blinkText keeps rescheduling itself every half second; stopScreenSharing clears
     * it to end that loop.
     */
    private boolean mBlinkRec;
    /**
     * Used only for the screenshot virtual display; recording uses AUTO_MIRROR instead.
     */
    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;

    private MediaProjection mMediaProjection;
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;
    private int mScreenDensity;

    private MediaProjectionManager mProjectionManager;
    private ToggleButton mToggleButton;
    private MediaProjectionCallback mMediaProjectionCallback;
    private TextView mSaveText, mBlinkTxt;
    /**
     * All of these stay null until initDirectory runs; mCurrentImageFile is the per-session folder
     * created when a screenshot capture starts.
     */
    private File mAppVideoExternalDir = null;
    private File mAppImageFolderExternalDir = null;
    private File mCurrentImageFile = null;
    private File mFavoriteFolder = null;

    private int mStartMode = RECORD_SCREEN;
    /**
     * Written by hearShake and reset by the image listener, so one shake lets at most one frame be
     * saved.
     */
    private boolean mIsShake = false;

    private Button mSettingsButton, mDelAllButton;
    private Spinner mStartSpinner;
    private LinearLayout mScreenshotLayout;

    // Video
    private VideoViewAdapter mVideoViewAdapter;
    /**
     * A null value here means setup has not run yet, and the click handlers test it before
     * touching the lists.
     */
    private ArrayList<File> mVideoFileItems;
    private ListView mVideoListView;

    // ScreenShot
    private ListView mImageFolderListView;
    private GridView mImageGridView;
    /**
     * The traversal methods clear and refill these lists instead of replacing them, so the
     * adapters and the image dialog keep seeing the same instances.
     */
    private ArrayList<File> mImageFolderItems, mImageFileItems;
    private ImageFolderAdapter mImageFolderAdapter;
    private ImageGridAdapter mImageGridAdapter;
    private ShakeDetector mShakeDetector;
    private ImageReader mImageReader;

    RecordingSettingsDialog mRecordingSettingsDialog;
    ScreenshotSettingsDialog mScreenshotSettingsDialog;
    ImageViewDialog mImageViewDialog;

    /**
     * Name of the recording in progress, used for its notification and for deleting the file when
     * stop fails.
     */
    private String mVideoFileName = "";
    /**
     * Screenshot file counter. It rises only after a file is written and is never reset here, so
     * numbering in a new session folder continues from the previous session.
     */
    private int mImagesProduced = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("Kestrel", "onCreate() in MainActivity.java");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mToggleButton = (ToggleButton) findViewById(R.id.toggle);
        mVideoListView = (ListView) findViewById(R.id.videoListView);
        mSaveText = (TextView) findViewById(R.id.savingPath);
        mSettingsButton= (Button) findViewById(R.id.settings);
        mBlinkTxt = (TextView) findViewById(R.id.blinkTxt);
        mDelAllButton = (Button) findViewById(R.id.delAll);
        mStartSpinner = (Spinner) findViewById(R.id.start_type_spinner);
        mScreenshotLayout = (LinearLayout) findViewById(R.id.screenshotLayout);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.start_array,
            android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        mStartSpinner.setAdapter(adapter);

        // If both permissions are already granted, checkPermissionStatus goes straight to
        // initDirectory, so the listeners must be in place first.
        setListeners();
        checkPermissionStatus();
    }

    private void setListeners() {
        mToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Kestrel", "onClick1() in MainActivity.java");
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // both are granted; one denial gives 0 + -1 = -1 and triggers the permission flow
                // again.
                if ((ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)) != PackageManager.PERMISSION_GRANTED) {
                    checkPermissionStatus();
                } else {
                    // Allowed in the app's settings after the start: set up first.
                    if (mVideoFileItems == null) {
                        // initDirectory throws IllegalStateException when external storage is not
                        // mounted or a folder cannot be created.
                        initDirectory(MainActivity.this);
                    }
                    // The tap has already flipped the checked state, which onToggleScreenShare
                    // reads to decide between start and stop; the button is then disabled for 500
                    // ms.
                    onToggleScreenShare(v);
                    setDelayToToggleButton();
                }
            }
        });

        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the null branch below, this transaction is dropped without a commit.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // A null dialog means init has not run, so the permission and setup flow is
                // started instead of showing anything.
                if (mRecordingSettingsDialog == null) {
                    checkPermissionStatus();
                } else if (mStartMode == RECORD_SCREEN) {
                    // A fragment that is already added cannot be added again, so it is removed and
                    // re-added in the same transaction to show it anew.
                    if (mRecordingSettingsDialog.isAdded()) {
                        ft.remove(mRecordingSettingsDialog);
                    }
                    ft.add(mRecordingSettingsDialog, "settings");
                    // commitAllowingStateLoss still commits after the activity state has been
                    // saved, at the cost that the change may be lost on restore.
                    ft.commitAllowingStateLoss();
                } else if (mStartMode == SCREEN_SHOT) {
                    if (mScreenshotSettingsDialog.isAdded()) {
                        ft.remove(mScreenshotSettingsDialog);
                    }
                    ft.add(mScreenshotSettingsDialog, "screenshot_settings");
                    ft.commitAllowingStateLoss();
                }
            }
        });

        mDelAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null list means setup has not happened yet, so permissions are checked rather
                // than deleting anything.
                if (mVideoFileItems == null) {
                    checkPermissionStatus();
                } else if (mVideoFileItems.size() > 0) {
                    mVideoViewAdapter.deleteAll();
                } else {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "No file exists", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * setDisplaySize runs first because the recording dialog receives the display size.
     * mVideoFileItems must exist before the adapter and setupListView use it, and mSaveText reads
     * the video folder set by initDirectory. The spinner listener is attached last, so selection
     * callbacks that read the directories only arrive after they exist.
     */
    private void init() {
        setDisplaySize();
        mVideoFileItems = new ArrayList<File>();
        mBlinkRec = false;
        mRecordingSettingsDialog = new RecordingSettingsDialog(this);
        mRecordingSettingsDialog.setSize(mDisplayWidth, mDisplayHeight);
        mRecordingSettingsDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);

        mScreenshotSettingsDialog = new ScreenshotSettingsDialog(this);
        mScreenshotSettingsDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);

        mImageViewDialog = new ImageViewDialog(this);
        // Each getter returns the field as it is at call time, so the dialog sees lists and
        // adapters rebuilt by later setup runs.
        mImageViewDialog.setImageViewInterface(new ImageViewDialog.ImageViewInterface() {
            @Override
            public ArrayList<File> getImageFileItemsObj() {
                return mImageFileItems;
            }

            @Override
            public File getFavoriteFolderObj() {
                return mFavoriteFolder;
            }

            @Override
            public ImageGridAdapter getImageGridAdapterObj() {
                return mImageGridAdapter;
            }
        });

        mVideoViewAdapter = new VideoViewAdapter(this, mVideoFileItems);
        mVideoListView.setAdapter(mVideoViewAdapter);
        mSaveText.setText("save to: "+ mAppVideoExternalDir.getAbsolutePath());
        // false selects nothing and skips scrolling.
        setupListView(false);
        mShakeDetector = new ShakeDetector(this);
        mIsShake = false;
        mStartSpinner.setOnItemSelectedListener(mStartOptionListener);
    }

    /**
     * If either permission is missing and neither needs a rationale, the system dialog is
     * requested directly. Otherwise the toggle is unchecked and an indefinite snackbar offers to
     * request again. Either way the answer arrives in onRequestPermissionsResult.
     */
    private void checkPermissionStatus() {
        if ((ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                        REQUEST_PERMISSIONS);
            } else {
                mToggleButton.setChecked(false);
                Snackbar.make(findViewById(android.R.id.content), R.string.label_permissions,
                                Snackbar.LENGTH_INDEFINITE).setAction("ENABLE",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.e("Kestrel", "onClick2() in MainActivity.java");
                                        ActivityCompat
                                                .requestPermissions(
                                                        MainActivity.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                                                        REQUEST_PERMISSIONS);
                                    }
                                }).show();
            }
        } else {
            // Both permissions are held, so directories and views are set up at once.
            initDirectory(this);
        }
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        Log.e("Kestrel", "isExternalStorageWritable() in MainActivity.java, state: " + state);
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state makes initDirectory
        // throw.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Make sure external directory is ready for write operations.
    private boolean initDirectory(Context context) {
        // Both roots are fixed folders at the top level of shared external storage.
        mAppVideoExternalDir = new File(Environment.getExternalStorageDirectory(), "ScreenRecorder");
        mAppImageFolderExternalDir = new File(Environment.getExternalStorageDirectory(), "ScreenShots");
        Log.e("Kestrel", "initDirectory() in MainActivity.java, getAbsolutePath: " + mAppVideoExternalDir.getAbsolutePath() + "  getAbsoluteFile: " + mAppVideoExternalDir.getAbsoluteFile());

        // Failures are reported by throwing, so this method only ever returns true.
        if ( !isExternalStorageWritable() ) {
            throw new IllegalStateException("Application Directory (External Storage) is not Writable.");
        }

        if ( !mAppVideoExternalDir.exists()) {
            if ( !mAppVideoExternalDir.mkdirs() ) {
                Log.e(TAG, "Cannot create application external directory");
                throw new IllegalStateException("Cannot create application external directory.");
            }
        }

        if ( !mAppImageFolderExternalDir.exists()) {
            if ( !mAppImageFolderExternalDir.mkdirs() ) {
                Log.e(TAG, "Cannot create application external directory");
                throw new IllegalStateException("Cannot create application external directory.");
            }
        }

        // The favorites folder lives inside the screenshots root; folder traversal skips it by
        // name and re-inserts it at index 0.
        mFavoriteFolder = new File(mAppImageFolderExternalDir.getAbsoluteFile(), Utils.FAVORITE_FOLDER_NAME);
        if (!mFavoriteFolder.exists()) {
            if (!mFavoriteFolder.mkdirs()) {
                Log.e(TAG, "Cannot create application external directory");
                throw new IllegalStateException("Cannot create application external directory.");
            }
        }

        // Both setup calls need the folders assigned above. They run on every successful
        // initDirectory, rebuilding the adapters, dialogs and shake detector each time.
        initializeScreenShot();
        init();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("Kestrel", "onActivityResult() in MainActivity.java resultCode: " + resultCode + "  requestCode: " + requestCode + " data: " + data);
        // The spinner is disabled once the grant is requested, so the mode read here matches the
        // one that asked.
        if (mStartMode == RECORD_SCREEN) {
            switch(requestCode) {
                case REQUEST_CODE: {
                    // Null data means the capture dialog was dismissed. The recorder that
                    // initRecorder prepared is reset and released, and the UI returns to idle.
                    if (data == null) {
                        if (mMediaRecorder != null) {
                            mMediaRecorder.reset();
                            mMediaRecorder.release();
                        }
                        stopScreenSharing();
                        mToggleButton.setChecked(false);
                        mStartSpinner.setEnabled(true);
                        break;
                    }
                    if (resultCode != Activity.RESULT_OK) {
                        Toast.makeText(this, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
                        mToggleButton.setChecked(false);
                        mStartSpinner.setEnabled(true);
                        break;
                    } else {
                        // A null handler makes the projection call back on this thread's looper.
                        mMediaProjectionCallback = new MediaProjectionCallback();
                        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                        mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                        // Despite its name, this call starts capture in either mode after the
                        // configured delay.
                        startMediaRecorder();
                        break;
                    }
                }
                default: {
                    Log.e(TAG, "Unknown request code: " + requestCode);
                }
            }
        } else if (mStartMode == SCREEN_SHOT) {
            switch(requestCode) {
                case REQUEST_CODE: {
                    if (data == null) {
                        // Detaches any reader left from an earlier session so it delivers no more
                        // frames.
                        if (mImageReader != null) {
                            mImageReader.setOnImageAvailableListener(null, null);
                        }
                        mToggleButton.setChecked(false);
                        mStartSpinner.setEnabled(true);
                        break;
                    }
                    if (resultCode != Activity.RESULT_OK) {
                        Toast.makeText(this, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
                        mToggleButton.setChecked(false);
                        mStartSpinner.setEnabled(true);
                        break;
                    } else {
                        mMediaProjectionCallback = new MediaProjectionCallback();
                        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
                        // A failed registration is only logged, and capture still proceeds.
                        try {
                            mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                        } catch(Exception ex) {
                            Log.e("Kestrel", "onActivityResult() registerCallback in MainActivity.java: " + ex.getMessage());
                        }
                        startMediaRecorder();
                        break;
                    }
                }
                default: {
                    Log.e(TAG, "Unknown request code: " + requestCode);
                }
            }
        }
    }

    /**
     * Sets the label for the mode, then a worker thread sleeps 500 ms and posts a visibility flip
     * back to this thread. The posted step calls blinkText again while mBlinkRec is true, so the
     * label flashes every half second; once mBlinkRec is false, the next tick hides it and the
     * loop ends.
     */
    private void blinkText() {
        if (mStartMode == SCREEN_SHOT) {
            if (mScreenshotSettingsDialog.isShakeCheck()) {
                mBlinkTxt.setText("Shake the device to capture screenshot");
            } else {
                mBlinkTxt.setText("Capturing screenshot");
            }
        } else {
            mBlinkTxt.setText("[REC]");
        }
        // The Handler binds to the calling thread's looper, the UI thread here, so view changes
        // run there and not on the sleeping thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int timeToBlink = 500;
                try {
                    Thread.sleep(timeToBlink);
                } catch (Exception e) {

                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mBlinkTxt.getVisibility() == View.VISIBLE){
                            mBlinkTxt.setVisibility(View.INVISIBLE);
                        } else {
                            mBlinkTxt.setVisibility(View.VISIBLE);
                        }
                        if (mBlinkRec) {
                            blinkText();
                        } else {
                            mBlinkTxt.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Counts down once per second by re-posting itself. For count 3 it shows "Starting in 3
     * seconds....", then 2, then 1, and at 0 it stops, leaving the label for blinkText to replace.
     */
    private void blinkStartingText(final int count) {
        Log.e("Kestrel", "blinkText mBlinkRec: " + mBlinkRec);
        if (count > 0) {
            mBlinkTxt.setText("Starting in "+count+" seconds....");
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int timeToBlink = 1000;
                    try {
                        Thread.sleep(timeToBlink);
                    } catch (Exception e) {

                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            blinkStartingText(count-1);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Delay is in seconds. Recording uses the recording dialog's value, and screenshots use the
     * screenshot dialog's value. In shake mode capture starts at once, and any shake flag left
     * from before is cleared.
     */
    private void startMediaRecorder() {
        mBlinkTxt.setVisibility(View.VISIBLE);
        // The toggle stays unclickable through the delay and for 500 ms after capture starts, so a
        // stop cannot arrive before the display exists.
        mToggleButton.setClickable(false);
        int delayTime = mRecordingSettingsDialog.getDelayRecording();
        if (mStartMode == SCREEN_SHOT) {
            if (mScreenshotSettingsDialog.isShakeCheck()) {
                delayTime = 0;
                mIsShake = false;
            } else {
                delayTime = mScreenshotSettingsDialog.getDelayScreenShot();
            }
        }
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mStartMode == SCREEN_SHOT) {
                    // Each screenshot session gets its own folder named like a video file, and its
                    // images are written there by the image listener.
                    mCurrentImageFile = new File(mAppImageFolderExternalDir.getAbsoluteFile(), generateUniqueFileName());
                    if ( !mCurrentImageFile.exists()) {
                        if ( !mCurrentImageFile.mkdirs() ) {
                            Log.e(TAG, "Cannot create application external directory");
                            return;
                        }
                    }
                    // The shake detector runs only while a capture is active; stopScreenSharing
                    // stops it.
                    if (mScreenshotSettingsDialog.isShakeCheck()) {
                        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                        mShakeDetector.start(sensorManager);
                    }
                }
                mVirtualDisplay = createVirtualDisplay();
                if (mStartMode == RECORD_SCREEN) {
                    // The recorder was prepared in initRecorder before the grant was requested, so
                    // it only needs starting here.
                    mMediaRecorder.start();
                    if (mRecordingSettingsDialog.getNotificationCheckState()) {
                        showNotification("Screen Recording", mVideoFileName);
                    }
                }

                mBlinkRec = true;
                blinkText();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mToggleButton.setClickable(true);
                    }
                }, 500);
            }
        }, delayTime*1000);
        // Runs alongside the delayed start with the same number of seconds; with a delay of 0 it
        // shows nothing.
        blinkStartingText(delayTime);
    }

    /**
     * The view's checked state is already the new one: checked means start and unchecked means
     * stop. The spinner is locked while capturing so mStartMode cannot change between start and
     * stop.
     */
    public void onToggleScreenShare(View view) {
        Log.e("Kestrel", "onToggleScreenShare() in MainActivity.java");
        if (((ToggleButton)view).isChecked()) {
            if (mStartMode == SCREEN_SHOT) {
                startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
            } else if (mStartMode == RECORD_SCREEN) {
                // The recorder is set up before the grant is requested; onActivityResult releases
                // it if the user cancels.
                initRecorder();
                shareScreen();
            }
            mStartSpinner.setEnabled(false);
        } else {
            if (mStartMode == SCREEN_SHOT) {
                stopScreenSharing();
            } else if (mStartMode == RECORD_SCREEN) {
                try {
                    // stop throws RuntimeException when no valid data was received, and reset is
                    // then skipped; release happens in stopScreenSharing.
                    mMediaRecorder.stop();
                    mMediaRecorder.reset();
                } catch (RuntimeException ex) {
                    // No frames were recorded: the file holds no video.
                    if (mMediaRecorder != null) {
                        new File(mAppVideoExternalDir, mVideoFileName).delete();
                    }

                }
                Log.v(TAG, "Stopping Recording");
                stopScreenSharing();
            }
            mStartSpinner.setEnabled(true);
        }
    }

    private void shareScreen() {
        Log.e("Kestrel", "shareScreen() in MainActivity.java");
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    private AdapterView.OnItemSelectedListener mStartOptionListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position becomes the mode directly, which relies on the spinner order matching
            // the mode constants.
            mStartMode = position;
            if (position == RECORD_SCREEN) {  // Screen Recording
                mScreenshotLayout.setVisibility(View.GONE);
                mVideoListView.setVisibility(View.VISIBLE);
                mDelAllButton.setVisibility(View.VISIBLE);
                mSaveText.setText("save to: "+ mAppVideoExternalDir.getAbsolutePath());
            } else if (position == SCREEN_SHOT) {  // Capture screenshots
                mScreenshotLayout.setVisibility(View.VISIBLE);
                mVideoListView.setVisibility(View.GONE);
                mDelAllButton.setVisibility(View.GONE);
                mSaveText.setText("save to: "+ mAppImageFolderExternalDir.getAbsolutePath());
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("Kestrel", "onConfigurationChanged() in MainActivity.java");
    }

    /**
     * Screenshot mode renders at device size into an ImageReader holding up to 2 RGBA_8888 images,
     * and its listener runs on this thread's looper. Recording renders at the dialog's size into
     * the recorder's input surface.
     */
    private VirtualDisplay createVirtualDisplay() {
        Log.e("Kestrel", "createVirtualDisplay() in MainActivity.java");
        VirtualDisplay retVal = null;
        if (mStartMode == SCREEN_SHOT) {
            mImageReader = ImageReader.newInstance(mDisplayWidth, mDisplayHeight, PixelFormat.RGBA_8888, 2);
            retVal = mMediaProjection.createVirtualDisplay("MainActivity",
                mDisplayWidth, mDisplayHeight, mScreenDensity, VIRTUAL_DISPLAY_FLAGS,
                mImageReader.getSurface(), null, null);
            mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), null);
        } else {
            retVal = mMediaProjection.createVirtualDisplay("MainActivity",
                mRecordingSettingsDialog.getDisplayWidth(), mRecordingSettingsDialog.getDisplayHeight(), mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null /*Callbacks*/, null /*Handler*/);
        }
        return retVal;
    }



    /**
     * The setter order follows MediaRecorder's required sequence: sources before setOutputFormat,
     * then file, size and encoders, and prepare last. The mic audio source and its encoder depend
     * on the same check, so they are always set together. An IOException from prepare is printed
     * and not rethrown.
     */
    private void initRecorder() {
        try {
            mMediaRecorder = new MediaRecorder();
            if (mRecordingSettingsDialog.getMicAudioCheckState()) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }

            // The name is four-digit year, two-digit month, day, hour and minute, then an
            // underscore, the epoch milliseconds and ".mp4".
            mVideoFileName = generateUniqueFileName()+".mp4";

            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setOutputFile(mAppVideoExternalDir.getAbsolutePath() + "/" + mVideoFileName);
            mMediaRecorder.setVideoSize(mRecordingSettingsDialog.getDisplayWidth(), mRecordingSettingsDialog.getDisplayHeight());
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (mRecordingSettingsDialog.getMicAudioCheckState()) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            mMediaRecorder.setVideoEncodingBitRate(mRecordingSettingsDialog.getVideoBitrate());
            mMediaRecorder.setVideoFrameRate(mRecordingSettingsDialog.getVideoFramerate());
            Log.e("Kestrel", "*********1 initRecorder() in MainActivity.java, orientation: "+mRecordingSettingsDialog.getOrientation());
            mMediaRecorder.setOrientationHint(mRecordingSettingsDialog.getOrientation());
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hearShake() {
        Log.e("Kestrel", "hearShake() in MainActivity.java");
        mIsShake = true;
    }

    /**
     * Does nothing until a virtual display has been created. It rescans the saved files for the
     * active mode, releases the display and the recorder or reader, then stops the projection and
     * the blink loop.
     */
    private void stopScreenSharing() {
        Log.e("Kestrel", "stopScreenSharing() in MainActivity.java");
        if (mVirtualDisplay == null) {
            return;
        }
        if (mStartMode == RECORD_SCREEN) {
            setupListView(true);
            mVirtualDisplay.release();
            mMediaRecorder.release();
        } else if (mStartMode == SCREEN_SHOT) {
            setupImageListView(true);
            mVirtualDisplay.release();
            mImageReader.close();
            if (mScreenshotSettingsDialog.isShakeCheck()) {
                mShakeDetector.stop();
            }
        }

        destroyMediaProjection();
        mBlinkRec = false;
        mBlinkTxt.setVisibility(View.INVISIBLE);
    }

    /**
     * traverse rescans the folder. true selects the first row, which is the newest file after
     * sorting, and scrolls to it; false clears the selection.
     */
    private void setupListView(boolean added) {
        traverse(mAppVideoExternalDir.getAbsoluteFile());
        if (added) {
            mVideoViewAdapter.resetSelection(0);
            mVideoViewAdapter.notifyDataSetChanged();
            mVideoListView.smoothScrollToPosition(0);
        } else {
            mVideoViewAdapter.resetSelection(-1);
            mVideoViewAdapter.notifyDataSetChanged();
        }
    }

    private String generateUniqueFileName() {
        long unique = System.currentTimeMillis();
        Time time = new Time();
        time.setToNow();
        // Time months run 0 to 11, hence the +1. The millisecond suffix keeps names distinct
        // within the same minute.
        String datetime = String.format("%4d%02d%02d%02d%02d", time.year, time.month+1, time.monthDay, time.hour, time.minute);
        return datetime+"_"+unique;
    }

    /**
     * The list is cleared only when the folder exists. Only plain files ending in ".mp4" are kept,
     * and they are sorted newest first.
     */
    private void traverse(File f) {
        if (f.exists()) {
            mVideoFileItems.clear();
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (!file.isDirectory()) {
                    if (file.getName().endsWith(".mp4")) {
                        mVideoFileItems.add(file);
                    }
                    Log.e("Kestrel", "traverse() in MainActivity.java fileName: " + file.getName() + "  t: " + file.getName().endsWith(".mp4"));
                }
            }
        }
        Collections.sort(mVideoFileItems, new FileListComparator());
        for (int i = 0; i < mVideoFileItems.size(); i++) {
            Log.e("Kestrel", "############ in MainActivity.java name: " + mVideoFileItems.get(i).getName());
        }
    }

    /**
     * Orders files newest first by lastModified. For example, f1 at 2000 and f2 at 1000 gives -1,
     * so f1 comes first; equal times give 0.
     */
    private class FileListComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            return f1.lastModified() > f2.lastModified() ? -1 : f1.lastModified() < f2.lastModified() ? 1 : 0;
        }
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            FileOutputStream fos = null;
            Bitmap bitmap = null;

            try {
              // acquireLatestImage drops older queued frames and returns null when none is ready.
              image = mImageReader.acquireLatestImage();
                // In shake mode every frame is closed and discarded unless a shake was heard since
                // the last save; clearing the flag limits each shake to one saved frame. Without
                // shake mode, every delivered frame is saved.
                if (mScreenshotSettingsDialog.isShakeCheck()) {
                    if (mIsShake) {
                        mIsShake = false;
                    } else {
                        if (image != null) {
                            image.close();
                        }
                        return;
                    }
                }
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows may be padded past the visible pixels. For example, width 720 with
                    // 4-byte pixels needs 2880 bytes; a row stride of 2944 gives 64 bytes of
                    // padding.
                    int rowPadding = rowStride - pixelStride * mDisplayWidth;

                    // create bitmap
                    bitmap = Bitmap.createBitmap(mDisplayWidth + rowPadding / pixelStride, mDisplayHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    String imgFilePath;
                    // Files are named scr_N by the running counter, inside the current session
                    // folder.
                    if (mScreenshotSettingsDialog.getSaveFileType() == Utils.PNG) {
                        imgFilePath = mCurrentImageFile.getAbsolutePath() + "/scr_" + mImagesProduced + ".png";
                        fos = new FileOutputStream(imgFilePath);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        if (mScreenshotSettingsDialog.getNotificationCheckState()) {
                            showNotification("Screenshot captured", "scr_"+mImagesProduced+".png");
                        }
                    } else {
                        imgFilePath = mCurrentImageFile.getAbsolutePath() + "/scr_" + mImagesProduced + ".jpeg";
                        fos = new FileOutputStream(imgFilePath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        if (mScreenshotSettingsDialog.getNotificationCheckState()) {
                            showNotification("Screenshot captured", "scr_"+mImagesProduced+".jpeg");
                        }
                    }
                    mImagesProduced++;
                    Log.e(TAG, "captured image: " + mImagesProduced);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early shake return. Closing the image lets the
                // 2-image reader keep delivering frames.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (image != null) {
                    image.close();
                }
            }
        }
    }

    /**
     * If capture is still on, the stop path runs as if the user had unchecked the toggle.
     * destroyMediaProjection then covers a projection that exists without an active capture.
     */
    @Override
    public void onDestroy() {
        Log.e("Kestrel", "onDestroy() in MainActivity.java");
        super.onDestroy();
        if (mToggleButton.isChecked()) {
            mToggleButton.setChecked(false);
            onToggleScreenShare(mToggleButton);
        }
        destroyMediaProjection();
    }

    /**
     * Blocks a second tap for 500 ms after each toggle.
     */
    private void setDelayToToggleButton() {
        mToggleButton.setEnabled(false);
        mToggleButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                mToggleButton.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Called when the projection ends from outside the app, such as by the system; it unchecks the
     * toggle and stops the recorder so the UI matches.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.e("Kestrel", "onStop() in MainActivity.java");
            if (mToggleButton.isChecked()) {
                mToggleButton.setChecked(false);
                if (mStartMode == RECORD_SCREEN) {
                    mMediaRecorder.stop();
                    mMediaRecorder.reset();
                    Log.v(TAG, "Recording Stopped");
                }
            }
            // Clearing the field first makes destroyMediaProjection inside stopScreenSharing skip
            // unregistering and stopping a projection that has already ended.
            mMediaProjection = null;
            stopScreenSharing();
        }
    }

    private void destroyMediaProjection() {
        Log.e("Kestrel", "destroyMediaProjection() in MainActivity.java");
        if (mMediaProjection != null) {
            // The callback is unregistered before stop, so ending the projection here does not
            // call onStop above.
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        Log.i(TAG, "MediaProjection Stopped");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e("Kestrel", "onRequestPermissionsResult() in MainActivity.java, requestCode: "+requestCode);
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // The grant results follow the request order, storage then audio, and as in the
                // click handler the sum is 0 only when both are granted.
                if ((grantResults.length > 0)
                        && ((grantResults[0] + grantResults[1]) == PackageManager.PERMISSION_GRANTED)) {
                    initDirectory(this);
                } else {
                    mToggleButton.setChecked(false);
                    Snackbar.make(findViewById(android.R.id.content), R.string.label_permissions,
                            Snackbar.LENGTH_INDEFINITE).setAction("ENABLE",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.e("Kestrel", "onClick3() in MainActivity.java");
                                    // Opens this app's system details page so the user can grant
                                    // permissions there; the toggle's click handler then runs
                                    // setup on the next tap.
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                }
                            }).show();
                }
                return;
            }
        }
    }


    /**
     * Reads the default display's metrics for the current orientation, including the density
     * passed to every virtual display.
     */
    private void setDisplaySize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mDisplayHeight = metrics.heightPixels;
        mDisplayWidth = metrics.widthPixels;
        mScreenDensity = metrics.densityDpi;
    }

    private void showNotification(String title, String path) {

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.launcher)
                        .setContentTitle(title)
                        .setContentText(path);
        // A fixed id makes each new notification replace the previous one.
        int notificationId = 1;
        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.notify(notificationId, builder.build());
    }

    /**
     * Folder traversal always puts the favorites folder at index 0, so the list is never empty and
     * the grid starts with the favorites images.
     */
    private void initializeScreenShot() {
        mImageFolderListView = (ListView) findViewById(R.id.screenshotListView);
        mImageGridView = (GridView) findViewById(R.id.screenshotGridView);
        mImageFolderItems = new ArrayList<File>();
        mImageFileItems = new ArrayList<File>();
        traverseScreenShotImageFolder(mAppImageFolderExternalDir.getAbsoluteFile());
        if (mImageFolderItems.size() > 0) {
            traverseScreenShotImageFile(mImageFolderItems.get(0));
        }
        mImageFolderAdapter = new ImageFolderAdapter(this, mImageFolderItems, mImageFolderAdapterListener);
        mImageGridAdapter = new ImageGridAdapter(this, mImageFileItems, mImageGridAdapterListener);
        mImageFolderListView.setAdapter(mImageFolderAdapter);
        mImageGridView.setAdapter(mImageGridAdapter);
        mImageFolderAdapter.notifyDataSetChanged();
        mImageGridAdapter.notifyDataSetChanged();
    }

    /**
     * Index 1 is the newest session folder, because favorites sits at 0 and the rest are sorted
     * newest first. The grid is refilled from the folder just captured into.
     */
    private void setupImageListView(boolean added) {
        traverseScreenShotImageFolder(mAppImageFolderExternalDir.getAbsoluteFile());
        traverseScreenShotImageFile(mCurrentImageFile.getAbsoluteFile());
        mImageFolderAdapter.setSelectedPos(1);
        mImageFolderAdapter.notifyDataSetChanged();
        mImageGridAdapter.notifyDataSetChanged();
        mImageFolderListView.smoothScrollToPosition(1);
    }

    /**
     * Collects the session subfolders except favorites, sorts them newest first and prepends
     * favorites. For example, sessions A (older) and B (newer) give [favorites, B, A].
     */
    private void traverseScreenShotImageFolder(File f) {
        if (f.exists()) {
            mImageFolderItems.clear();
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory() && !file.getName().equals(Utils.FAVORITE_FOLDER_NAME)) {
                    mImageFolderItems.add(file);
                }
            }
        }
        Collections.sort(mImageFolderItems, new FileListComparator());
        mImageFolderItems.add(0, mFavoriteFolder);
    }

    /**
     * Keeps only files ending in ".png" or ".jpeg", in the order listFiles returns them; the list
     * is cleared only when the folder exists.
     */
    private void traverseScreenShotImageFile(File f) {
        if (f.exists()) {
            mImageFileItems.clear();
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (!file.isDirectory()) {
                    if (file.getName().endsWith(".png") || file.getName().endsWith(".jpeg")) {
                        mImageFileItems.add(file);
                    }
                }
            }
        }
    }

    private ImageFolderAdapter.ImageFolderAdapterListener mImageFolderAdapterListener = new ImageFolderAdapter.ImageFolderAdapterListener() {

        @Override
        public void onItemClick(int position) {
            // Refills the shared image list from the tapped folder and clears the grid selection.
            traverseScreenShotImageFile(mImageFolderItems.get(position));
            mImageFolderAdapter.setSelectedPos(position);
            mImageGridAdapter.setSelectedPosition(-1);
            mImageGridAdapter.notifyDataSetChanged();
            mImageFolderAdapter.notifyDataSetChanged();
        }

        @Override
        public void onDeleteItem(int position) {
            int size = mImageFolderItems.size();
            deleteScreenShotImageFile(mImageFolderItems.get(position).getAbsoluteFile());
            if (position != 0) {
                // File.delete removes a directory only when it is empty, which is why its files
                // were deleted first.
                mImageFolderItems.get(position).getAbsoluteFile().delete();
                mImageFolderItems.remove(position);
            }
            mImageFileItems.clear();
            // If the last row was removed, the selection steps back. For example, with 3 folders,
            // deleting index 2 leaves 2 and selects index 1.
            if (mImageFolderItems.size() <= position) {
                position--;
            }
            if (mImageFolderItems.size() > 0) {
                mImageFolderAdapter.setSelectedPos(position);
                traverseScreenShotImageFile(mImageFolderItems.get(position));
            }
            mImageGridAdapter.notifyDataSetChanged();
            mImageFolderAdapter.notifyDataSetChanged();
        }
    };

    private ImageGridAdapter.ImageGridAdapterListener mImageGridAdapterListener = new ImageGridAdapter.ImageGridAdapterListener() {

        @Override
        public void onImageItemClick(int pos) {
            // The position is set before the dialog is shown; it is removed and re-added because
            // an added fragment cannot be added twice.
            mImageViewDialog.setPosition(pos);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (mImageViewDialog.isAdded()) {
                ft.remove(mImageViewDialog);
            }
            ft.add(mImageViewDialog, "settings");
            ft.commitAllowingStateLoss();
        }
    };

    /**
     * Deletes only the entries directly inside the folder, and evicts each deleted path from the
     * grid adapter's bitmap cache.
     */
    private void deleteScreenShotImageFile(File f) {
        if (f.exists()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                file.delete();
                mImageGridAdapter.removeBitmapFromCache(file.getAbsolutePath());
            }
        }
    }
}
