/*
 * Presents screen-recording options and keeps the chosen values in fields that callers read
 * through the getters: bitrate, frame rate, orientation, start delay, output size, and the
 * microphone and notification toggles. The context-taking constructor seeds the defaults. onAttach
 * then reads the display size from the activity window. onCreateView builds the spinners and
 * checkboxes, wires their listeners, and ends by calling reset(), which restores the defaults and
 * picks the starting spinner positions. onItemSelected turns each selected position into a number,
 * so the getters report the last selection even after the dialog is dismissed.
 */
package com.dalsavik.screencapture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One listener serves all five spinners; onItemSelected tells them apart by the spinner's view id.
 */
public class RecordingSettingsDialog extends DialogFragment implements AdapterView.OnItemSelectedListener{
    private Spinner mVideoBitrateSpinner;
    private Spinner mVideoFramerateSpinner; 
    private Spinner mOrientationSpinner;  
    private Spinner mDelayRecordingSpinner;  
    private Spinner mResolutionSpinner;
    private TextView mVideoBitrateText;
    private TextView mVideoFramerateText;
    private TextView mOrientationText;
    private TextView mDelayRecordingText;
    private TextView mResolutionText;
    private Button mCancelDialogButton;
    private Button mResetButton;
    private CheckBox mAudioCheckBox;
    private CheckBox mNotificationCheckBox;


    private Context mContext;
    private String[] mVideoBitrateStrings;
    private String[] mVideoFramerateStrings;
    private String[] mOrientationStrings;
    private String[] mDelayRecordingStrings;
    private List<String> mSpinnerResolutionArray;

    private Activity mActivity;

    /**
     * This is the bitrate unit, 1,048,576 bits per second; the spinner choices are multiples of
     * it, so a multiple of 4 gives 4,194,304.
     */
    private static final int BIT_RATE = 1024*1024;
    private int mVideoBitrate = BIT_RATE;
    private int mVideoFramerate = 30;
    private int mOrientation = 0;

    private boolean mIsMicAudioCheck;
    private boolean mIsNotiCheck;

    private int mDelayRecording = 5;
    /**
     * These are the fallback output width and height, used when no activity is attached to read
     * real display metrics from.
     */
    private int mDisplayWidth = 720;
    private int mDisplayHeight = 1280;
    private int mScreenDensity;

    /**
     * This constructor leaves mContext null, and onCreateView treats a null context as the signal
     * to dismiss without building any views.
     */
    public RecordingSettingsDialog()
    { 
    	
    }

    /**
     * The context is kept in a field rather than in fragment arguments, so a fragment rebuilt
     * through the empty constructor loses it.
     */
    @SuppressLint("ValidFragment")
	public RecordingSettingsDialog(Context context){
    	mContext = context;
    	mVideoBitrate = BIT_RATE*4; //4Mbps
    	mVideoFramerate = 30; //30 fps
    	mOrientation = 0;
    	mIsMicAudioCheck = true;
    	mIsNotiCheck = true;
    	mDelayRecording = 5; //5Senconds
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        mActivity = act;

        // This runs after mActivity is stored, so setDisplaySize can take the size from this
        // activity's window instead of the fallback.
        setDisplaySize();
    }

    /**
     * The values set here last only until onAttach or reset() call setDisplaySize, which
     * overwrites both fields.
     */
    public void setSize(int sizeX, int sizeY) {
        mDisplayWidth = sizeX;
        mDisplayHeight = sizeY;
    }

    /**
     * The size comes from the default display, in pixels and in its current orientation. For
     * example, a portrait 1080x1920 screen gives width 1080 and height 1920. Density is only
     * updated when an activity is present.
     */
    private void setDisplaySize()
    {
        DisplayMetrics metrics = new DisplayMetrics();

        if (mActivity!=null) {
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mDisplayHeight = metrics.heightPixels;
            mDisplayWidth = metrics.widthPixels;
            mScreenDensity = metrics.densityDpi;
        } else {
            mDisplayWidth = 720;
            mDisplayHeight = 1280;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Recreated by the system: MainActivity makes its own settings dialog anew.
        if (mContext == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }

        // The layout is inflated with a null parent, so the dialog window hosts the view as it is.
        View view = inflater.inflate(R.layout.settings_dialog, null);
        mVideoBitrateSpinner = (Spinner) view.findViewById(R.id.video_bitrate_spinner);
        mVideoFramerateSpinner = (Spinner) view.findViewById(R.id.video_framerate_spinner);
        mOrientationSpinner = (Spinner) view.findViewById(R.id.orientation_spinner);
        mDelayRecordingSpinner = (Spinner) view.findViewById(R.id.delay_recording_spinner);
        mResolutionSpinner = (Spinner) view.findViewById(R.id.resolution_spinner);
        mCancelDialogButton =  (Button) view.findViewById(R.id.cancelDialog);
        mResetButton =  (Button) view.findViewById(R.id.resetButton);
        mVideoBitrateText = (TextView) view.findViewById(R.id.videoBitrateText);
        mVideoFramerateText = (TextView) view.findViewById(R.id.videoFramerateText);
        mOrientationText = (TextView) view.findViewById(R.id.orientationText);
        mDelayRecordingText = (TextView) view.findViewById(R.id.delayRecordingText);
        mAudioCheckBox = (CheckBox) view.findViewById(R.id.audioCheckBox);
        mNotificationCheckBox = (CheckBox) view.findViewById(R.id.notificationCheckBox);
        mResolutionText = (TextView) view.findViewById(R.id.resolutionText);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext,
                R.array.video_bitrate_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVideoBitrateSpinner.setAdapter(adapter);
        mVideoBitrateSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> fadapter = ArrayAdapter.createFromResource(mContext,
                R.array.video_framerate_array, android.R.layout.simple_spinner_item);
        fadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVideoFramerateSpinner.setAdapter(fadapter);
        mVideoFramerateSpinner.setOnItemSelectedListener(this);


        ArrayAdapter<CharSequence> oadapter = ArrayAdapter.createFromResource(mContext,
                R.array.orientation_array, android.R.layout.simple_spinner_item);
        oadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mOrientationSpinner.setAdapter(oadapter);
        mOrientationSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> dadapter = ArrayAdapter.createFromResource(mContext,
                R.array.delay_recording_array, android.R.layout.simple_spinner_item);
        dadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDelayRecordingSpinner.setAdapter(dadapter);
        mDelayRecordingSpinner.setOnItemSelectedListener(this);

        // These arrays come from the same resources as the adapters above, so the position
        // reported to onItemSelected indexes the label that was actually shown.
        mVideoBitrateStrings = mContext.getResources().getStringArray(R.array.video_bitrate_array);
        mVideoFramerateStrings = mContext.getResources().getStringArray(R.array.video_framerate_array);
        mOrientationStrings = mContext.getResources().getStringArray(R.array.orientation_array);
        mDelayRecordingStrings = mContext.getResources().getStringArray(R.array.delay_recording_array);

        // Entry 0 is the device's own size and entry 5 is that size swapped; the rest are fixed
        // sizes. On a 1080x2340 display, entry 0 is "1080 X 2340" and entry 5 is "2340 X 1080".
        mSpinnerResolutionArray = new ArrayList<String>();
        mSpinnerResolutionArray.add(mDisplayWidth + " X " + mDisplayHeight);
        mSpinnerResolutionArray.add("1080 X 1920");
        mSpinnerResolutionArray.add("720 X 1280");
        mSpinnerResolutionArray.add("480 X 720");
        mSpinnerResolutionArray.add("2560 X 2560");
        mSpinnerResolutionArray.add(mDisplayHeight + " X " + mDisplayWidth);
        mSpinnerResolutionArray.add("1920 X 1080");
        mSpinnerResolutionArray.add("1280 X 720");
        mSpinnerResolutionArray.add("720 X 480");

        // The adapter reads from mSpinnerResolutionArray itself, so when reset() rebuilds that
        // list it changes the data behind this spinner.
        ArrayAdapter<String> resolutionadapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, mSpinnerResolutionArray);
        resolutionadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mResolutionSpinner.setAdapter(resolutionadapter);
        mResolutionSpinner.setOnItemSelectedListener(this);


        mCancelDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	RecordingSettingsDialog.this.dismiss();
            }
        });

        mAudioCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsMicAudioCheck = isChecked;
            }

        });

        mNotificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsNotiCheck = isChecked;
            }

        });

        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecordingSettingsDialog.this.reset();
            }
        });

        // reset() must run after every widget and the resolution list exist, because it writes to
        // all of them and sets the initial spinner selections.
        reset();
        getDialog().setTitle("Recording Settings");
        getDialog().setCanceledOnTouchOutside(true);
        
        return view;
    }

    public int getVideoBitrate(){
        return mVideoBitrate;
    }

    public int getVideoFramerate(){
        return mVideoFramerate;
    }

    public int getOrientation(){
        return mOrientation;
    }

    public boolean getMicAudioCheckState(){
        return mIsMicAudioCheck;
    }
    
    public boolean getNotificationCheckState(){
        return mIsNotiCheck;
    }
    public int getDelayRecording(){
        return mDelayRecording;
    }

    /**
     * Each case shows the chosen label and then converts the position to a value. Positions index
     * the string arrays loaded in onCreateView.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId())
        {
            case R.id.video_bitrate_spinner:
                mVideoBitrateText.setText(mVideoBitrateStrings[position]);
                // Position p selects a multiple of BIT_RATE: 1, 2, 4, 6, 8 or 10. For example,
                // position 2 gives 4,194,304. Any other position falls back to one unit.
                switch (position)
                {
                    case 0:
                        mVideoBitrate = BIT_RATE;
                        break;
                    case 1:
                        mVideoBitrate = BIT_RATE*2;
                        break;
                    case 2:
                        mVideoBitrate = BIT_RATE*4;
                        break;
                    case 3:
                        mVideoBitrate = BIT_RATE*6;
                        break;
                    case 4:
                        mVideoBitrate = BIT_RATE*8;
                        break;
                    case 5:
                        mVideoBitrate = BIT_RATE*10;
                        break;
                    default:
                        mVideoBitrate = BIT_RATE;
                        break;
                }
                break;
            case R.id.video_framerate_spinner:
                mVideoFramerateText.setText(mVideoFramerateStrings[position]);
                // Position p gives 20 + 10·p frames per second, so position 1 gives 30. Any other
                // position keeps the previous rate.
                switch (position)
                {
                    case 0:
                        mVideoFramerate = 20;
                        break;
                    case 1:
                        mVideoFramerate = 30;
                        break;
                    case 2:
                        mVideoFramerate = 40;
                        break;
                    case 3:
                        mVideoFramerate = 50;
                        break;
                    case 4:
                        mVideoFramerate = 60;
                        break;
                    default:
                        break;
                }
                break;
            case R.id.delay_recording_spinner:
                // The delay label is used as the number of seconds. If it does not parse as an
                // integer, the delay and its label both fall back to 5 seconds.
                mDelayRecordingText.setText(mDelayRecordingStrings[position] + "s");
                try {
                    mDelayRecording = Integer.valueOf(mDelayRecordingStrings[position]);
                } catch (NumberFormatException nfe) {
                    mDelayRecordingText.setText("5s");
                    mDelayRecording = 5;
                }
                break;

            case R.id.resolution_spinner:
                // Spaces are removed and the string is split on the regex character class [X]. For
                // example, "1080 X 1920" becomes "1080X1920" and then ["1080", "1920"]. A parse
                // failure falls back to the current display size.
                String str = mSpinnerResolutionArray.get(position);
                String delim = "[X]";
                String repstr = str.replaceAll(" ", "");
                String[] tokens = repstr.split(delim);
                try {
                    mDisplayWidth = Integer.parseInt(tokens[0]);
                    mDisplayHeight = Integer.parseInt(tokens[1]);
                } catch (NumberFormatException nfe) {
                    setDisplaySize();
                    mResolutionText.setText(mDisplayWidth + " X " + mDisplayHeight);
                    break;
                }
                // The parsed values are logged at error level with the tag shown.
                Log.e("Kestrel", "resolution spinner: str: " + str +" " +
                        "tokens[0]: " + tokens[0] + " tokens[1]: " + tokens[1] + "  " +
                        "mDisplayWidth: " + mDisplayWidth + " mDisplayHeight: " + mDisplayHeight);
                mResolutionText.setText(str);
                break;

            case R.id.orientation_spinner:
                mOrientationText.setText(mOrientationStrings[position]);
                try {
                    // The orientation label must itself be an integer; otherwise orientation and
                    // its label are set to 0.
                    mOrientation = Integer.valueOf(mOrientationStrings[position]);
                } catch (NumberFormatException nfe) {
                    mOrientationText.setText("0");
                    mOrientation = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * When nothing is selected, the last chosen values are kept unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public int getDisplayWidth() {
        return mDisplayWidth;
    }

    public int getDisplayHeight() {
        return mDisplayHeight;
    }

    /**
     * These are the same defaults the context constructor sets, restored here for the Reset button
     * and the first display.
     */
    private void reset() {
        mVideoBitrate = BIT_RATE*4; //4Mbps
        mVideoFramerate = 30; //30 fps
        mOrientation = 0;
        mIsMicAudioCheck = true;
        mIsNotiCheck = true;
        mDelayRecording = 5; //5Senconds

        // setChecked runs the checkbox listeners only when the state actually changes, and they
        // write the same true values set just above.
        mAudioCheckBox.setChecked(true);
        mNotificationCheckBox.setChecked(true);

        // The display size is read again before the resolution list is rebuilt, so entries 0 and 5
        // match the current screen.
        setDisplaySize();
        mResolutionText.setText(mDisplayWidth + " X " + mDisplayHeight);
        mSpinnerResolutionArray.clear();
        mSpinnerResolutionArray.add(mDisplayWidth + " X " + mDisplayHeight);
        mSpinnerResolutionArray.add("1080 X 1920");
        mSpinnerResolutionArray.add("720 X 1280");
        mSpinnerResolutionArray.add("480 X 720");
        mSpinnerResolutionArray.add("2560 X 2560");
        mSpinnerResolutionArray.add(mDisplayHeight + " X " + mDisplayWidth);
        mSpinnerResolutionArray.add("1920 X 1080");
        mSpinnerResolutionArray.add("1280 X 720");
        mSpinnerResolutionArray.add("720 X 480");

        // Frame rate position 1 (30 fps) and bitrate position 2 (four units) match the field
        // defaults above. The delay array must have at least six entries for position 5 to exist,
        // and resolution 0 is the device's own size.
        mVideoFramerateSpinner.setSelection(1);
        mVideoBitrateSpinner.setSelection(2);
        mDelayRecordingSpinner.setSelection(5);
        mOrientationSpinner.setSelection(0);
        mResolutionSpinner.setSelection(0);
    }
}
