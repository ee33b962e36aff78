/*
 * Presents screenshot options and keeps the choices in fields read through the getters: file
 * format, capture delay, a shake toggle and a notification toggle. The context-taking constructor
 * seeds the defaults. onCreateView dismisses itself when no context was given; otherwise it builds
 * two spinners and two checkboxes whose listeners write into the fields. onItemSelected maps
 * spinner positions to values, and reset() restores the defaults in both the fields and the
 * widgets.
 */
package com.dalsavik.screencapture;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class ScreenshotSettingsDialog extends DialogFragment
        implements AdapterView.OnItemSelectedListener {
    private Spinner mSaveasSpinner;
    private Spinner mDelayShotSpinner;

    private TextView mSaveasText;
    private TextView mDelayScreenshotText;

    private CheckBox mShakeCheckBox;
    private CheckBox mNotificationCheckBox;

    private Button mResetButton;
    private Button mOkButton;
    
    private String[] mDelayShotStrings;
    private String[] mFileFormatStrings;

    private Context mContext;

    private boolean mIsShakeCheck;
    private boolean mIsNotiCheck;

    private int mDelayShotRecording = 5;
    private int mSaveFileType;

    /**
     * This constructor leaves mContext null, which makes onCreateView dismiss the dialog instead
     * of building it.
     */
    public ScreenshotSettingsDialog() 
    {

    }

    @SuppressLint("ValidFragment")
	public ScreenshotSettingsDialog(Context context)
    {
        mContext = context;

        // The default format matches save-as spinner position 0, which onItemSelected also maps to
        // Utils.PNG.
        mSaveFileType = Utils.PNG; 
    	mDelayShotRecording = 5; //5Senconds
    	mIsShakeCheck = false;
    	mIsNotiCheck = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system: MainActivity makes its own settings dialog anew.
        if (mContext == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.settings_screenshot_dialog, null);
        mSaveasSpinner = (Spinner) view.findViewById(R.id.save_as_spinner);
        mDelayShotSpinner = (Spinner) view.findViewById(R.id.delay_screenshot_spinner);
        mSaveasText = (TextView) view.findViewById(R.id.saveasText);
        mDelayScreenshotText = (TextView) view.findViewById(R.id.delayScreenshotText);
        mResetButton =  (Button) view.findViewById(R.id.resetButton);
        mOkButton =  (Button) view.findViewById(R.id.okButton);

        mShakeCheckBox = (CheckBox) view.findViewById(R.id.shakeCheckBox);
        mNotificationCheckBox = (CheckBox) view.findViewById(R.id.notificationCheckBox);

        // The delay spinner uses the same delay resource as the recording dialog, and its labels
        // are parsed as whole seconds.
        mDelayShotStrings = mContext.getResources().getStringArray(R.array.delay_recording_array);
        mFileFormatStrings = mContext.getResources().getStringArray(R.array.file_format_array);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext,
                R.array.delay_recording_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDelayShotSpinner.setAdapter(adapter);
        mDelayShotSpinner.setOnItemSelectedListener(this);
        // Position 5 is the starting delay; its value is written to mDelayShotRecording once the
        // selection reaches onItemSelected.
        mDelayShotSpinner.setSelection(5);

        ArrayAdapter<CharSequence> fadapter = ArrayAdapter.createFromResource(mContext,
                R.array.file_format_array, android.R.layout.simple_spinner_item);
        fadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSaveasSpinner.setAdapter(fadapter);
        mSaveasSpinner.setOnItemSelectedListener(this);

        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mShakeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsShakeCheck = isChecked;
            }

        });

        // The box is checked before its listener is attached, so the widget starts in step with
        // mIsNotiCheck without the listener running.
        mNotificationCheckBox.setChecked(true);
        mNotificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsNotiCheck = isChecked;
            }

        });

        getDialog().setTitle("Screenshot Settings");
        getDialog().setCanceledOnTouchOutside(true);

        return view;
    }

    /**
     * The cases are chosen by spinner view id, and position indexes the string arrays loaded in
     * onCreateView.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId())
        {
            case R.id.save_as_spinner:
                mSaveasText.setText(mFileFormatStrings[position]);
                // Position 0 maps to PNG and position 1 to JPEG; any other position keeps the
                // previous type.
                switch (position)
                {
                    case 0:
                        mSaveFileType = Utils.PNG;
                        break;
                    case 1:
                        mSaveFileType = Utils.JPEG;
                        break;
                    default:
                        break;
                }
                break;
            case R.id.delay_screenshot_spinner:
                // If the label is not an integer, the delay and its label fall back to 5 seconds.
                mDelayScreenshotText.setText(mDelayShotStrings[position] + "s");
                try {
                    mDelayShotRecording = Integer.valueOf(mDelayShotStrings[position]);
                } catch (NumberFormatException nfe) {
                    mDelayScreenshotText.setText("5s");
                    mDelayShotRecording = 5;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public int getSaveFileType(){
        return mSaveFileType;
    }

    public boolean isShakeCheck(){
        return mIsShakeCheck;
    }

    public int getDelayScreenShot(){
        return mDelayShotRecording;
    }

    public boolean getNotificationCheckState(){
        return mIsNotiCheck;
    }

    /**
     * The fields are set directly, and the spinner and checkbox changes made here report the same
     * values back through their listeners.
     */
    private void reset() {
        mSaveFileType = Utils.PNG;
        mDelayShotRecording = 5;
        mSaveasSpinner.setSelection(0);
        mDelayShotSpinner.setSelection(5);

        mIsShakeCheck = false;
        mIsNotiCheck = true;
        mShakeCheckBox.setChecked(false);
        mNotificationCheckBox.setChecked(true);
    }
}
