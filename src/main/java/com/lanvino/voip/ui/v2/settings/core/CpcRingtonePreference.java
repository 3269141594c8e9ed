/*
 * Offers a list preference for picking a ringtone, built once at construction from the
 * RingtoneManager cursor, with a default entry and a silent entry placed ahead of the device
 * ringtones. The nested dialog fragment shows those entries as single-choice items and previews a
 * tapped item after a short delay through a Handler. On OK it passes the chosen entry value
 * through the change listener before calling setValue. The fragment reaches the preference through
 * getPreference() and the package-level getters for the manager, the default URI and the two
 * reserved indices.
 */
package com.lanvino.voip.ui.v2.settings.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v14.preference.PreferenceDialogFragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

public class CpcRingtonePreference extends CpcListPreference {
    private static final String TAG = CpcRingtonePreference.class.getSimpleName();
    
    /**
     * Delay before a tapped item is previewed; a further tap within it cancels the pending
     * preview, so quickly tapping through items plays only the last one.
     */
    private static final int DELAY_MS_SELECTION_PLAYED = 300;

    private int mRingtoneType = RingtoneManager.TYPE_RINGTONE;
    /**
     * Both flags are private, start true and are never reassigned in this class, so the two
     * reserved entries are built whenever the cursor has rows.
     */
    private boolean mShowDefault = true;
    private boolean mShowSilent = true;

    private Uri mUriForDefaultItem;
    /**
     * With both flags set, default sits at 0, silent at 1 and mIndexOffset is 2, so cursor row n
     * lands at index n + 2; both indices stay -1 when the cursor is empty.
     */
    private int mIndexOffset = 0;
    private int mDefaultRingtoneIndex = -1;
    private int mSilentRingtoneIndex = -1;

    private RingtoneManager mRingtoneManager;

    public CpcRingtonePreference(Context context) {
    	super(context);
    	init();
    }

    public CpcRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the first attribute of the styleable as the RingtoneManager type, falling back to
        // TYPE_RINGTONE; it must be set before init() because init() picks the default URI and the
        // cursor by this type.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustRingtonePref2);
        mRingtoneType = a.getInt(0, RingtoneManager.TYPE_RINGTONE);
        a.recycle();
        init();
    }

    /**
     * Runs from each constructor and fills the entry lists only there, so ringtones added later
     * appear only in a newly built preference.
     */
    private void init() {
    	mRingtoneManager = new RingtoneManager(getContext());

    	if (mShowDefault) {
            // Store the default Uri for the RingtoneManager.TYPE_*
            mUriForDefaultItem = RingtoneManager.getDefaultUri(mRingtoneType);
            if (mUriForDefaultItem == null) {
                mUriForDefaultItem = Settings.System.DEFAULT_RINGTONE_URI;
            }
        }

        if (mRingtoneType != -1) {
            mRingtoneManager.setType(mRingtoneType);
        }
		
        Cursor cursor = mRingtoneManager.getCursor();
        
        // "entries" holds the ringtone uris, "values" holds the displayed titles
        String entries[] = null;
        String values[] = null;
        
        final int listSize = cursor.getCount();
        // An empty cursor leaves both arrays null, so setEntries and setEntryValues receive null
        // and the reserved indices stay -1.
        if (listSize == 0 && !cursor.moveToFirst()) {
        	// no ringtones available, the lists stay empty
        } else {
        
	        mIndexOffset = 0;
	        
	        if (mShowDefault) {
	            mDefaultRingtoneIndex = mIndexOffset;
	            mIndexOffset += 1;
	        }
	        
	        if (mShowSilent) {
	            mSilentRingtoneIndex = mIndexOffset;
	            mIndexOffset += 1;
	        }
			
			// Example: 3 ringtones plus both reserved entries give arrays of length 5.
			entries = new String[listSize + mIndexOffset];
			values = new String[listSize + mIndexOffset];
			
	        String actualDefaultRingtoneUriStr = null;
	        if (mShowDefault) {
	            // The default entry stores the generic default URI of the type rather than the
	            // ringtone it currently resolves to, so selecting it keeps following the system
	            // default.
	            entries[mDefaultRingtoneIndex] = mUriForDefaultItem.toString(); 
	            values[mDefaultRingtoneIndex] = LocalString.getStr(R.string.tDefaultRingtone);
	            
	            // The actual default is looked up only to label the default entry; a null result
	            // is recorded as an empty string so the check below appends the silent title to
	            // the label.
	            Uri actualDefaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
	                    getContext(), mRingtoneType);
	            if (actualDefaultRingtoneUri != null) {
	                actualDefaultRingtoneUriStr = actualDefaultRingtoneUri.toString();
	            } else {
                    actualDefaultRingtoneUriStr = "";
                }
	        }

	        if (mShowSilent) {
	            entries[mSilentRingtoneIndex] = ""; 
	            values[mSilentRingtoneIndex] = LocalString.getStr(R.string.tSilentRingtone);
	        }

	        if (mDefaultRingtoneIndex > -1 && actualDefaultRingtoneUriStr != null && "".equals(actualDefaultRingtoneUriStr)) {
	        	values[mDefaultRingtoneIndex] += " (" + LocalString.getStr(R.string.tSilentRingtone) + ")";
	        }
	        
	        cursor.moveToFirst();
	        
	        while (!cursor.isAfterLast()) {
	            final int currentPosition = cursor.getPosition();
	            
	            final String ringtoneTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
	            final String ringtoneUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
	            final String ringtoneId = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
	            
	            // Each row's value is its URI column joined to its id with a slash, giving a
	            // per-ringtone URI string that the preview later parses back into a Uri.
	            entries[mIndexOffset + currentPosition] = ringtoneUri + "/" + ringtoneId;
	            values[mIndexOffset + currentPosition] = ringtoneTitle; 
	            
	            // When a row's value equals the actual default, that row's title is appended in
	            // parentheses to the default label; a second matching row would append again.
	            if (mDefaultRingtoneIndex > -1 && actualDefaultRingtoneUriStr != null && actualDefaultRingtoneUriStr.equals(entries[mIndexOffset + currentPosition])) {
		        	values[mDefaultRingtoneIndex] += " (" + values[mIndexOffset + currentPosition] + ")";
		        }
	            cursor.moveToNext();
	        }
        }
		// The cursor is closed on both paths, before the lists are handed to the base list
		// preference.
		cursor.close();
        
        setEntries(values);
        setEntryValues(entries);
    }
    
    RingtoneManager getRingtoneManager() {
        return mRingtoneManager;
    }

    Uri getUriForDefaultItem() {
        return mUriForDefaultItem;
    }

    int getDefaultRingtoneIndex() {
        return mDefaultRingtoneIndex;
    }

    int getSilentRingtoneIndex() {
        return mSilentRingtoneIndex;
    }

    @Override
    public void setValue(String value) {
       super.setValue(value);
    }

    @Override
	protected boolean shouldPersist() {
		return false;
	}
    
	/**
	 * mClickedDialogEntryIndex is shared by the click listener, the delayed preview and
	 * onDialogClosed; the preview reads it when it runs, not when it was posted.
	 */
	public static class CpcRingtonePreferenceDialogFragment  extends PreferenceDialogFragment {

		private int mClickedDialogEntryIndex;
		/**
		 * Cached across previews of the default entry; every other entry gets a fresh Ringtone per
		 * preview.
		 */
		private Ringtone mDefaultRingtone = null;
		/**
		 * The Ringtone started by the last preview, stopped before each new preview and on pause
		 * or close.
		 */
		private Ringtone mCurrentPlayingRingtone = null;
		
		private Dialog mDialog;
		private Handler mHandler;

		/**
         * Creates a new instance of {@link CpcRingtonePreferenceDialogFragment} for
         * the given preference.
         *
         * @param key The key of a {@link CpcRingtonePreference}.
         *
         * @return A new instance of {@link CpcRingtonePreferenceDialogFragment}.
         */
        public static CpcRingtonePreferenceDialogFragment newInstance(String key) {
        	CpcRingtonePreferenceDialogFragment fragment = new CpcRingtonePreferenceDialogFragment();
            Bundle b = new Bundle(1);
            // Stores the key under ARG_KEY, which the base fragment uses to find the preference
            // that getPreference() returns.
            b.putString(ARG_KEY, key);
            fragment.setArguments(b);
            return fragment;
        }

		@Override
		protected void onBindDialogView(View view) {
			super.onBindDialogView(view);
		}

		private CpcRingtonePreference getCpcRingtonePreference() {
			return (CpcRingtonePreference) getPreference();
		}

	    @Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	mDialog = super.onCreateDialog(savedInstanceState);
	    	// The Handler exists only from here on; onPause and onDialogClosed check it for null,
	    	// while playRingtone relies on items being tappable only once the dialog is shown.
	    	mHandler = new Handler();
    		
	    	return mDialog;
		}


		@Override
		protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
			// If the base builder setup throws, the failure is logged, a toast is shown and the
			// builder gets no items and no OK button.
			try {
				super.onPrepareDialogBuilder(builder);
			} catch (Exception e) {
				Log.fail(TAG, "Failed to create dialog! Reason: " + e.getMessage(), e);
				CustomToast.makeCustText(getContext(), R.string.tCannotOpenDialogRingtone, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Preselects the item matching the current value; a -1 result from findIndexOfValue
			// leaves no item checked.
			mClickedDialogEntryIndex = getCpcRingtonePreference().findIndexOfValue(getCpcRingtonePreference().getValue());
	    	
			builder.setSingleChoiceItems(getCpcRingtonePreference().getEntries(), mClickedDialogEntryIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mClickedDialogEntryIndex = which;
					
					playRingtone(which, DELAY_MS_SELECTION_PLAYED);
				}
			});

			// Passing this fragment as listener lets the base class record which button closed the
			// dialog, which decides the positiveResult given to onDialogClosed.
			builder.setPositiveButton(android.R.string.ok, this);
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onPause() {
			// Stops any preview, playing or still pending, so it does not sound once the fragment
			// leaves the foreground.
			if (mHandler != null) {
				mHandler.removeCallbacks(mPlayRingtoneRunnable);
			}
			stopAnyPlayingRingtone();
			super.onPause();
		}
	    
		@Override
        public void onDialogClosed(boolean positiveResult) {
			// Cancels a pending preview and stops the current one before committing, so no preview
			// keeps sounding after the dialog closes.
			if (mHandler != null) {
				mHandler.removeCallbacks(mPlayRingtoneRunnable);
			}
			stopAnyPlayingRingtone();
			
            // Do default onDialogClosed actions
			CpcRingtonePreference preference = getCpcRingtonePreference();

            // Commits only on OK with an item selected, and sets the value only if the change
            // listener accepts it. Example: tapping the third device ringtone sets index 4 and
            // commits that row's URI string.
            if (positiveResult && mClickedDialogEntryIndex >= 0 && preference.getEntryValues() != null) {
                String value = preference.getEntryValues()[mClickedDialogEntryIndex].toString();
                if (preference.callChangeListener(value)) {
                    preference.setValue(value);
                }
            }
        }

        private void playRingtone(int position, int delayMs) {
        	// Each call stops the current preview and restarts the delay, so only a tap left alone
        	// for the full delay is played.
        	stopAnyPlayingRingtone();

            mHandler.removeCallbacks(mPlayRingtoneRunnable);
            mHandler.postDelayed(mPlayRingtoneRunnable, delayMs);
        }

        private void stopAnyPlayingRingtone() {
            // Only a ringtone that is still playing is stopped and dropped from the field; one
            // that has finished stays referenced until replaced.
            if (mCurrentPlayingRingtone != null && mCurrentPlayingRingtone.isPlaying()) {
                mCurrentPlayingRingtone.stop();
                mCurrentPlayingRingtone = null;
            }
        }

        private Runnable mPlayRingtoneRunnable = new Runnable() {

            @Override
            public void run() {
                // The silent entry plays nothing; any earlier preview was already stopped by
                // playRingtone.
                if (mClickedDialogEntryIndex == getCpcRingtonePreference().getSilentRingtoneIndex()) 
                	return;

                Ringtone ringtone;
                // The default entry plays the generic default URI, whose Ringtone is built once
                // and reused, with its stream type set from the manager on every play.
                if (mClickedDialogEntryIndex == getCpcRingtonePreference().getDefaultRingtoneIndex()) {
                    // The default ringtone is cached for later plays
                	if (mDefaultRingtone == null) {
		                mDefaultRingtone = RingtoneManager.getRingtone(
		                		getCpcRingtonePreference().getContext(), getCpcRingtonePreference().getUriForDefaultItem());
                	}
                	if (mDefaultRingtone != null) {
                		mDefaultRingtone.setStreamType(getCpcRingtonePreference().getRingtoneManager().inferStreamType());
                	}
                	ringtone = mDefaultRingtone;
                } else {
                	// Other entries parse their stored value back into a Uri; getRingtone may
                	// return null, and then nothing plays.
                	String ringtoneUriString = getCpcRingtonePreference().getEntryValues()[mClickedDialogEntryIndex].toString();
		        	Uri uri = Uri.parse(ringtoneUriString);
                    ringtone = RingtoneManager.getRingtone(getCpcRingtonePreference().getContext(), uri);
                }
                
                mCurrentPlayingRingtone = ringtone;
                if (mCurrentPlayingRingtone != null) {
                    mCurrentPlayingRingtone.play();
                }
            }
        };
    }
}
