/*
 * A list preference filled with the device's ringtones from RingtoneManager, optionally preceded
 * by a "default" entry and a "silent" entry. _init builds the display names and URI values once,
 * at construction. In the dialog, tapping a row records the index and schedules this object as a
 * Runnable through a Handler. run then plays a preview, and OK stores the chosen value.
 * mMineClickedDialogEntryIndex is shared by the row listener, run and onDialogClosed. The value is
 * not persisted by this preference. The host can call activityStopped to silence a preview.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.ListPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.widget.Toast;

import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

public class CustRingtonePref2 extends ListPreference implements Runnable {

    // ==================
    // Local constants
    // ==================
    private static final String TAG = CustRingtonePref2.class.getSimpleName();
    /**
     * Each tap cancels any pending preview and reposts it, so taps closer together than this delay
     * produce only one preview, for the last row tapped.
     */
    private static final int DELAY_MS_SELECTION_PLAYED = 300;


    // ==================
    // Local variables
    // ==================
    private RingtoneManager         mRingtoneManager;
    /**
     * Counts the extra entries placed before the cursor rows: 0, 1 or 2. With both extras shown,
     * default is index 0, silent is index 1 and the first ringtone is index 2.
     */
    private int                     mIndexOffset = 0;
    private int                     mRingtoneType = 1;  //1 for RingtoneManager.TYPE_RINGTONE
    private boolean                 mShowDefault = true;
    private boolean                 mShowSilent = true;
    /**
     * -1 marks an extra entry that is not in the list; these indexes are compared against the
     * tapped row.
     */
    private int                     mDefaultRingtoneIndex = -1;
    private int                     mSilentRingtoneIndex = -1;
    private Uri                     mUriForDefaultItem;
    private Handler                 mHandler;
    private Ringtone                mDefaultRingtone = null;
    private Ringtone                mCurrentPlayingRingtone = null;
    /**
     * Index of the row last tapped in the dialog. It is seeded from the current value when the
     * dialog opens and read by run and onDialogClosed.
     */
    private int                     mMineClickedDialogEntryIndex;


    // ================
    // Public interface
    // ================
    public CustRingtonePref2(Context aoContext) {
        super(aoContext);
        _init();
    }

    public CustRingtonePref2(Context aoContext, AttributeSet aoAttrs) {
        super(aoContext, aoAttrs);

        TypedArray loTypedArray = aoContext.obtainStyledAttributes(aoAttrs, R.styleable.CustRingtonePref2);
        //1 for RingtoneManager.TYPE_RINGTONE
        mRingtoneType = loTypedArray.getInt(0, 1);
        loTypedArray.recycle();

        _init();

    }

    // ================
    // Local functions
    // ================
    private void _init()
    {
        mRingtoneManager = new RingtoneManager(getContext());
        mHandler = new Handler();

        if(mShowDefault)
        {
            // getDefaultUri returns the system setting URI for the default of this type. If it is
            // null, the default ringtone URI is used instead.
            mUriForDefaultItem = RingtoneManager.getDefaultUri(mRingtoneType);
            if(mUriForDefaultItem == null)
                mUriForDefaultItem = Settings.System.DEFAULT_RINGTONE_URI;
        }

        if(mRingtoneType != -1)
            mRingtoneManager.setType(mRingtoneType);

        ((Activity)getContext()).setVolumeControlStream(mRingtoneManager.inferStreamType());

        
        Cursor loCursor = null;
        loCursor = mRingtoneManager.getCursor();
        String[] loUriStrings = null;
        String[] loRingtoneNames = null;
        int liCount = loCursor.getCount();
        // When the cursor has no rows, entries and values are set to null and the method returns
        // early, so not even the default or silent entries are offered.
        if ((liCount == 0) && !loCursor.moveToFirst())
        {
            // No ringtones to show
            loCursor.close();
            setEntries(loRingtoneNames);
            setEntryValues(loUriStrings);
            return;
        }

        mIndexOffset = 0;
        if(mShowDefault)
            mDefaultRingtoneIndex = mIndexOffset++;
        if(mShowSilent)
            mSilentRingtoneIndex = mIndexOffset++;

        // The arrays hold the cursor rows plus the extras; for example, 5 ringtones with both
        // extras give arrays of length 7.
        loUriStrings = new String[liCount + mIndexOffset];
        loRingtoneNames = new String[liCount + mIndexOffset];

        String actualDefaultRingtone = null;
        if(mShowDefault)
        {
            loUriStrings[mDefaultRingtoneIndex] = mUriForDefaultItem.toString();
            loRingtoneNames[mDefaultRingtoneIndex] = LocalString.getStr(R.string.tDefaultRingtone);
            //resolve the actual default ringtone to show its name next to the default entry
            Log.d(TAG, "isExternalStorageDocument(uri) Marlowe: " + isExternalStorageDocument(mUriForDefaultItem));
            // The resolved default URI is stored as a string for comparison with row values
            // further on. Without read permission the marker "No permission" is stored instead,
            // which matches no row. A SecurityException while resolving is logged, and the same
            // permission check then decides the stored string.
            if (isExternalStorage(mUriForDefaultItem.toString())){   //the URI points to external storage
                if(PermissionHandler.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    final Uri actualDefaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), mRingtoneType);
                    actualDefaultRingtone = (actualDefaultRingtoneUri != null) ? actualDefaultRingtoneUri.toString() : "";
                }else {
                    actualDefaultRingtone = "No permission";
                }
            } else {
                Uri actualDefaultRingtoneUri = null;
                try{
                    actualDefaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), mRingtoneType);
                    if(PermissionHandler.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        actualDefaultRingtone = (actualDefaultRingtoneUri != null) ? actualDefaultRingtoneUri.toString() : "";
                    } else
                        actualDefaultRingtone = "No permission";
                } catch (SecurityException ex) {
                    Log.e(TAG, ex.getMessage());
                    if(PermissionHandler.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE))
                        actualDefaultRingtone = (actualDefaultRingtoneUri != null) ? actualDefaultRingtoneUri.toString() : "";
                    else
                        actualDefaultRingtone = "No permission";
                }
            }
        }
        if(mShowSilent){
            // An empty string value stands for silent; run plays nothing when the silent index is
            // tapped.
            loUriStrings[mSilentRingtoneIndex] = "";
            //get name for Silent ringtone
            loRingtoneNames[mSilentRingtoneIndex] = LocalString.getStr(R.string.tSilentRingtone);
        }
        // An empty resolved default means the system default is silent, so the silent label is
        // appended in parentheses to the default entry's name.
        if( (mDefaultRingtoneIndex>-1) && actualDefaultRingtone != null && "".equals(actualDefaultRingtone) ){
            loRingtoneNames[mDefaultRingtoneIndex] += (" (" + LocalString.getStr(R.string.tSilentRingtone) + ")");
        }

        for (loCursor.moveToFirst(); !loCursor.isAfterLast(); loCursor.moveToNext()) {
            int liPosition = loCursor.getPosition();
            String strRingtoneTitle = loCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String strRingtoneURI = loCursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            String strRingtoneID = loCursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            // A row's value joins the cursor URI column and the row ID with a slash; for example,
            // base X and ID 12 give X/12. The row at cursor position p is stored at index
            // mIndexOffset + p.
            loUriStrings[mIndexOffset + liPosition] = strRingtoneURI + "/" + strRingtoneID;
            loRingtoneNames[mIndexOffset + liPosition] = strRingtoneTitle;

            // When a row's value equals the resolved default URI, that row's title is appended to
            // the default entry's name, showing which ringtone "default" currently means.
            if( (mDefaultRingtoneIndex>-1) && actualDefaultRingtone != null && actualDefaultRingtone.equals(loUriStrings[mIndexOffset + liPosition]) ){
                loRingtoneNames[mDefaultRingtoneIndex] += (" (" + loRingtoneNames[mIndexOffset + liPosition] + ")");
            }
        }

        loCursor.close();
        setEntries(loRingtoneNames);
        setEntryValues(loUriStrings);
    }

    private boolean isExternalStorage(final String uriPath) {
        Log.d(TAG, "uriPath: " + uriPath);
        // The string counts as external storage if it contains any one of four path or authority
        // fragments.
        return ((uriPath != null) && (uriPath.contains("/external/")
                ||  uriPath.contains("/externalstorage/")
                || uriPath.contains(".external.")
                || uriPath.contains(".externalstorage.")) );
    }

    /**
     * @param uri The {@link Uri} to check.
     * @return Whether the {@link Uri} authority is ExternalStorageProvider.
     */
    private static boolean isExternalStorageDocument(final Uri uri) {
        // Only the URI authority is compared; the result is used here solely in a debug log.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private int getValueIndex() {
        // The result is -1 when the current value is null or not among the entry values, and the
        // dialog then opens with no row checked.
        return findIndexOfValue(getValue());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        // If the base builder setup throws, the error is logged and a toast is shown. The method
        // then returns before the custom rows and OK button are added.
        try {
            super.onPrepareDialogBuilder(builder);
        } catch (Exception ex){
            Log.fail(TAG, "Failed to create dialog! Reason: " + ex.getMessage(), ex);
            CustomToast.makeCustText(getContext(), R.string.tCannotOpenDialogRingtone, Toast.LENGTH_LONG).show();
            return;
        }

        mMineClickedDialogEntryIndex = getValueIndex();
        // Replacing the single-choice listener means tapping a row only records the index and
        // previews it; the choice is applied on OK.
        builder.setSingleChoiceItems(getEntries(), mMineClickedDialogEntryIndex, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                //save the position of selection
                mMineClickedDialogEntryIndex = which;
                playRingtone(which, DELAY_MS_SELECTION_PLAYED);
            }
        });

        // Passing this preference as the OK listener lets DialogPreference record the pressed
        // button, so onDialogClosed receives positiveResult true.
        builder.setPositiveButton(android.R.string.ok, this);
    }

    private void playRingtone(int position, int delayMs)
    {
        // The current preview is stopped and any pending preview is cancelled before the new one
        // is posted.
        _stopAnyPlayingRingtone();

        mHandler.removeCallbacks(this);
        mHandler.postDelayed(this, delayMs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        // The pending preview is cancelled first so that none can start after the dialog has
        // closed.
        mHandler.removeCallbacks(this);
        _stopAnyPlayingRingtone();

        // The value changes only on OK with a valid index, and only if the change listener accepts
        // it.
        if (positiveResult && mMineClickedDialogEntryIndex >= 0 && getEntryValues() != null)
        {
            //Get the uri of the selected ringtone
            String value = getEntryValues()[mMineClickedDialogEntryIndex].toString();
            if (callChangeListener(value))
            {
                setValue(value);
            }
        }
    }

    public void run()
    {
        // Tapping the silent entry plays nothing.
        if (mMineClickedDialogEntryIndex != mSilentRingtoneIndex)
        {
            Ringtone ringtone = null;
            //the default entry plays the ringtone behind the default URI
            if (mMineClickedDialogEntryIndex == mDefaultRingtoneIndex)
            {
                // The default entry's Ringtone is created on first use and kept for later taps.
                if(mDefaultRingtone == null)
                    mDefaultRingtone = RingtoneManager.getRingtone(getContext(), mUriForDefaultItem);
                
                if(mDefaultRingtone != null)
                    mDefaultRingtone.setStreamType(mRingtoneManager.inferStreamType());
                ringtone = mDefaultRingtone;
            }
            else
            {
                // Every other row's Ringtone is built by parsing the URI string stored as that
                // entry's value.
                String strRingtoneUri = getEntryValues()[mMineClickedDialogEntryIndex].toString();
                Uri parsedRingtoneUri = Uri.parse(strRingtoneUri);
                ringtone = RingtoneManager.getRingtone(getContext(), parsedRingtoneUri);
                
            }
            mCurrentPlayingRingtone = ringtone;

            if (mCurrentPlayingRingtone != null)
            {
                mCurrentPlayingRingtone.play();
            }
        }
    }

    private void _stopAnyPlayingRingtone()
    {
        // Only a ringtone that is still playing is stopped and cleared; a finished one keeps its
        // reference until replaced.
        if (mCurrentPlayingRingtone != null && mCurrentPlayingRingtone.isPlaying())
        {
            mCurrentPlayingRingtone.stop();
            mCurrentPlayingRingtone = null;
        }
    }

    @Override
    public void setValue(String value)
    {
        super.setValue(value);
        // The summary follows the value, showing the display name of the matching entry.
        setSummary(getEntry());
    }

    @Override
    protected boolean shouldPersist() {
        // Returning false means the chosen value is not written to SharedPreferences by this
        // preference.
        return false;
    }
    
    public void activityStopped() {
        // This lets the owning screen stop an audible preview when its activity stops.
        _stopAnyPlayingRingtone();
    }
}
