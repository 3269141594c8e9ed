/*
 * An EditTextPreference that owns one AppCompatEditText built from its own XML attributes and
 * reuses it in every edit dialog. It shows the value, or a mask for password input types, as the
 * summary. It tints the title and summary from styleable colors according to the enabled state,
 * and never writes to shared preferences itself. The nested dialog fragment swaps that EditText
 * into the dialog layout in place of the stock field. It shows the keyboard on resume, and on a
 * positive close runs the change listener before calling setText.
 */
package com.lanvino.voip.ui.v2.settings.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v14.preference.PreferenceDialogFragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

public class CpcEditTextPreference extends EditTextPreference {
    private static final String LOG_TAG = CpcEditTextPreference.class.getSimpleName();

    /**
     * A value of 0 means not configured, and recolor then leaves that color untouched; as a
     * result, fully transparent black cannot be chosen.
     */
    private int mTitleTextColor = 0;
    private int mTitleTextColorDisabled = 0;
    private int mSummaryTextColor = 0;
    private int mSummaryTextColorDisabled = 0;

    /**
     * Created once in initialize and moved into each dialog, so its input type and other
     * attributes stay the same across edits.
     */
    private EditText mEditText;
    private TextView mTitle;
    private TextView mSummary;
    private View mView;

    public CpcEditTextPreference(final Context context) {
        super(context);

        initialize(context, null);
    }

    public CpcEditTextPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initialize(context, attrs);
    }

    public CpcEditTextPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        initialize(context, attrs);
    }

    @Override
    public void setText(final String strValue) {
        super.setText(strValue);
        String prefKey = this.getKey();

        // mask the summary of password inputs
        if ((mEditText.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0
                || (mEditText.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION))
                        == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
            // Empty or null values show the placeholder string rather than a blank summary.
            setSummary(TextUtils.isEmpty(strValue) ? getContext().getString(R.string.tEmptyPreference)
                    : "********");
        } else {
            setSummary(TextUtils.isEmpty(strValue) ? getContext().getString(R.string.tEmptyPreference)
                    : strValue);
        }

        // Only logs a warning for these five keys: the value is still stored and shown. Only the
        // text-password bit is checked, so a numberPassword field on one of these keys also logs.
        if ((TextUtils.equals(prefKey, this.getContext().getString(R.string.LdapPassword_PrefKey)) ||
                TextUtils.equals(prefKey, this.getContext().getString(R.string.ChairmanPin_PrefKey)) ||
                TextUtils.equals(prefKey, this.getContext().getString(R.string.IMAPSyncPassword_PrefKey)) ||
                TextUtils.equals(prefKey, this.getContext().getString(R.string.RemoteSyncPassword_PrefKey)) ||
                TextUtils.equals(prefKey, this.getContext().getString(R.string.Password_PrefKey))) &&
                (mEditText.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0) {
            Log.w(LOG_TAG, "setText - incorrect input type for password preference: " + prefKey);
        }
    }

    /**
     * Initializes the preference.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attributes
     */
    private void initialize(final Context context, final AttributeSet attrs) {
        // The preference's own attrs are passed in, so XML attributes such as inputType also
        // configure the EditText.
        mEditText = new AppCompatEditText(context, attrs);
        // Gives it the id the dialog layout uses for its text field, so code that looks fields up
        // by that id finds this widget after the swap.
        mEditText.setId(android.R.id.edit);
        
        TypedArray st = context.obtainStyledAttributes(attrs, R.styleable.CustomEditTextPreference);
        // Colors are read by position in the CustomEditTextPreference styleable, so indices 0 to 3
        // follow that declaration's attribute order, and a missing attribute yields 0.
        mTitleTextColor = st.getColor(0, 0);
        mTitleTextColorDisabled = st.getColor(1, 0);
        mSummaryTextColor = st.getColor(2, 0);
        mSummaryTextColorDisabled = st.getColor(3, 0);
        // The TypedArray must be recycled once the colors are copied out.
        st.recycle();
    }
    
    /**
     * Returns the EditText widget that will be shown in the dialog.
     * 
     * @return The EditText widget that will be shown in the dialog.
     */
    public EditText getEditText() {
    	return mEditText;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);
        // Kept so recolor and hideKeyboard can act outside the bind; before the first bind mView
        // is null and recolor does nothing.
        mView = viewHolder.itemView;
        mTitle = (TextView) mView.findViewById(android.R.id.title);
        mSummary = (TextView) mView.findViewById(android.R.id.summary);
        recolor();
    }
    
    private void recolor() {
        if (mView != null) {
            // Uses the enabled pair or the disabled pair, and skips any color still at 0.
            if (isEnabled()) {
                if (mTitleTextColor != 0) 
                    mTitle.setTextColor(mTitleTextColor);
                if (mSummaryTextColor != 0)
                    mSummary.setTextColor(mSummaryTextColor);
            } else {
                if (mTitleTextColorDisabled != 0)
                    mTitle.setTextColor(mTitleTextColorDisabled);
                if (mSummaryTextColorDisabled != 0)
                    mSummary.setTextColor(mSummaryTextColorDisabled);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Recolors straight away so an already bound row reflects the new state.
        recolor();
    }

    public View getView() {
        return mView;
    }
    
    public void showKeyboard(final EditText editText) {
        // Posted to the main thread; it tells the input method the field was clicked, then
        // requests the soft keyboard for it with no flags.
        Threading.executeOnMainThread(new Runnable() {
			
			@Override
			public void run() {
		        InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

		        imm.viewClicked(editText);
		        if (imm != null) {
		            imm.showSoftInput(editText, 0);
		        }
			}
		});
    }
    
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the bound row's window token, so it relies on onBindViewHolder having run.
        inputMethodManager.hideSoftInputFromWindow(mView.getWindowToken(), 0);
    }

    // prevent the default behavior when a Preference is clicked
    // and it uses its setPersistent(true) or setPersistent(String) method to 
    // write its value into the preference file
    @Override
    protected boolean shouldPersist() {
        return false;
    }

    /**
     * Dialog fragment that edits a CpcEditTextPreference with the preference's own EditText
     * instead of a freshly inflated one.
     */
    public static class CpcEditTextPreferenceDialogFragment extends PreferenceDialogFragment {
        private Dialog mDialog;
        private EditText mEditText;

        public static CpcEditTextPreferenceDialogFragment newInstance(String key) {
            final CpcEditTextPreferenceDialogFragment fragment = new CpcEditTextPreferenceDialogFragment();

            // The key under ARG_KEY lets the base class look up the preference through the target
            // fragment that CpcPreferenceFragment sets.
            Bundle b = new Bundle(1);
            b.putString(ARG_KEY, key);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        protected void onBindDialogView(View view) {
        	super.onBindDialogView(view);

        	// The shared EditText is refilled from the stored value on every bind, so text left
        	// over from a cancelled edit is discarded. It is forced to a single line with a Done
        	// action.
        	mEditText = getCpcEditTextPreference().getEditText();
            mEditText.setText(getCpcEditTextPreference().getText());
            mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mEditText.setMaxLines(1);

        	Editable text = mEditText.getText();
            if (text != null) {
                // Puts the cursor after the last character.
                mEditText.setSelection(text.length(), text.length());
            }
            
            // Remove the editText from the parent (if any) and re-add it to the dialog view
            final ViewParent oldParent = mEditText.getParent();
            // Skipped when the EditText is already a direct child of this dialog view. Otherwise,
            // it is appended to the placeholder's parent at full width and wrap-content height. If
            // the layout has no android.R.id.edit view, it is detached and not added anywhere.
            if (oldParent != view) {
            	if (oldParent != null) {
            		((ViewGroup)oldParent).removeView(mEditText);
				}
            	final View newEditText = view.findViewById(android.R.id.edit);
            	if (newEditText != null) {
            		ViewGroup newParent = (ViewGroup) newEditText.getParent();
            		if (newParent != null) {
            			newParent.removeView(newEditText);
            			newParent.addView(mEditText, ViewGroup.LayoutParams.MATCH_PARENT,
            					ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
            	}
            }

        }
        
        private CpcEditTextPreference getCpcEditTextPreference() {
            // The cast holds because CpcPreferenceFragment creates this dialog only for
            // CpcEditTextPreference instances.
            return (CpcEditTextPreference) getPreference();
        }

        @Override
        protected boolean needInputMethod() {
            // Returning true asks the base dialog to request the soft keyboard for its window.
            return true;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mDialog = super.onCreateDialog(savedInstanceState);

            return mDialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The keyboard is hidden before the base class finishes the dismissal.
            Utils.hideKeyboardFromActivity(getActivity());
            super.onDismiss(dialog);
        }
        
        @Override
        public void onResume() {
            super.onResume();
            // Runs on every resume, so the keyboard reappears when the dialog returns to the
            // foreground.
            getCpcEditTextPreference().showKeyboard(mEditText);
        }
        
        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // The keyboard is hidden on both outcomes, using the preference row's window token.
            getCpcEditTextPreference().hideKeyboard();
            if (positiveResult) {
            	String value = mEditText.getText().toString();
            	// The change listener can veto the value; if it returns false, the typed text is
            	// discarded and the summary stays unchanged.
            	if (getCpcEditTextPreference().callChangeListener(value)) {
            		getCpcEditTextPreference().setText(value);
            	}
            }
        }
    }
}
