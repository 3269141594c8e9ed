/*
 * An edit-text preference that checks dialog input against a chosen validation rule, masks secret
 * values in its summary, and applies optional colours and an input type from XML. showDialog
 * remembers the current value, and an OK in the dialog runs the trimmed input through
 * validateString. On rejection it shows a toast, restores the remembered value and reopens the
 * dialog with the rejected text for editing. setText derives the summary from the preference key.
 * onBindView redraws title, summary, colours and enabled state on a freshly created view each
 * time. Constructors block copy and paste on the edit field when MdmUtils reports that
 * restriction.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

public class CustomEditTextPreference extends EditTextPreference {

	/**
	 * Each value selects one branch of validateString. eNotDefined and ePassword accept any input.
	 */
	public enum EPreferenceValidationMethod {
		eNotDefined,
		eNickname,
		eDisplayName,
		eUserName,
		ePassword,
		eDomain,
		eOutboundProxy,
		eAuthName,
		eVoiceMail,
		eStrRegInterval,
		eStunServer,
		eRtpPortInterval,
		eTailLenInterval,
		eKeepAliveInterval,
		eXmppPriority,
		ePublishSubscribeRefresh,
		eQosSipDscpValue,
		eQosRtpDscpValue,
		eQosAudioDscpValue,
		eQosVideoDscpValue,
		eDnsServer,
		eChairPIN,
		eSIPPortInterval,
		eCallFwdNumber
	}
	
	/**
	 * Stays eNotDefined until setPreferenceValidationMethod is called; until then every entry is
	 * accepted and an error is logged.
	 */
	private EPreferenceValidationMethod mPreferenceValidationMethod = EPreferenceValidationMethod.eNotDefined;

	private static final String LOG_TAG = "CustEditTxtPref";	
	
	/**
	 * Trimmed text from the last OK press; mLastGoodValue holds the value present when the dialog
	 * opened and is used to roll back a rejected entry.
	 */
	private String mEnteredText;
	private String mLastGoodValue;
	
	/**
	 * Consulted only for the Password key's summary; set through setPasswordText and kept for
	 * later setText calls.
	 */
	private boolean showPassword = false;

	// -1 means the color is not set and the default one is used
	private int		mTitleTextColor			= -1;
	private int		mTitleTextColorDisabled = -1;
	private int		mSummaryTextColor		= -1;
	private int		mSummaryTextColorDisabled = -1;
	
	/**
	 * This constructor reads no attributes, so colours stay -1 and the default input type is kept.
	 */
	public CustomEditTextPreference(Context context) {
		super(context);
		//Mdm Policy apply on Preference open
		if(MdmUtils.isCopyPasteRestricted()){
		// The copy-paste policy is checked once at construction; a later policy change does not
		// reach an existing instance.
		EditText editText = getEditText();
		MdmUtils.blockCopyPasteOnEditText(editText);
		
		}
	
	}

	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeTextColorValues(context, attrs);
		//Mdm Policy apply on Preference open
		if(MdmUtils.isCopyPasteRestricted()){
			EditText editText = getEditText();
			MdmUtils.blockCopyPasteOnEditText(editText);
		}
	}


	public CustomEditTextPreference(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeTextColorValues(context, attrs);
		if(MdmUtils.isCopyPasteRestricted()){
			EditText editText = getEditText();
			MdmUtils.blockCopyPasteOnEditText(editText);
		}
	}
	
	@Override
	public void setText(String strValue) {
		// super stores the value; the lines below only choose the summary. The four secret keys
		// show a fixed mask or the empty placeholder. Password shows its real text only when
		// showPassword is set: "abc" gives "********" with the flag off and "abc" with it on.
		super.setText(strValue);
		String prefKey = getKey();
		if (TextUtils.equals(prefKey, LocalString.getStr(R.string.LdapPassword_PrefKey)) ||
			TextUtils.equals(prefKey, LocalString.getStr(R.string.ChairmanPin_PrefKey)) ||
			TextUtils.equals(prefKey, LocalString.getStr(R.string.IMAPSyncPassword_PrefKey)) ||
			TextUtils.equals(prefKey, LocalString.getStr(R.string.RemoteSyncPassword_PrefKey)) 			
			) {
			setSummary(TextUtils.isEmpty(strValue) ? LocalString.getStr(R.string.tEmptyPreference) : "********");
		} else if (TextUtils.equals(prefKey, LocalString.getStr(R.string.Password_PrefKey))) {
			if (TextUtils.isEmpty(strValue)) {
				strValue = LocalString.getStr(R.string.tEmptyPreference);
			} else if (!showPassword) {
				strValue = "********";
			}
			setSummary(strValue);
		} else if (TextUtils.equals(prefKey, LocalString.getStr(R.string.DisplayName_PrefKey))) {
			setSummary(TextUtils.isEmpty(strValue) ? LocalString.getStr(R.string.tEmptyDisplayNamePreference) : strValue);
		} else if (TextUtils.equals(prefKey, LocalString.getStr(R.string.UserName_PrefKey))) {
			setSummary(TextUtils.isEmpty(strValue) ? LocalString.getStr(R.string.tEmptyUsernamePreference) : strValue);
		} else {
			setSummary(TextUtils.isEmpty(strValue) ? getContext().getString(R.string.tEmptyPreference) : strValue);
		}
	}	
	
	public void setPasswordText(String strValue, boolean showPassword) {
		// The flag is stored before setText so the summary computed there already uses it.
		this.showPassword = showPassword;
		setText(strValue);
	}
	
	private void initializeTextColorValues(Context context, AttributeSet attrs) {
		// Indices 0 to 3 are the colours in styleable order; the -1 default marks a colour as
		// unset, and onBindView then leaves that text colour alone.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomEditTextPreference);

		mTitleTextColor 			= typedArray.getColor(0, -1);
		mTitleTextColorDisabled		= typedArray.getColor(1, -1);
		mSummaryTextColor 			= typedArray.getColor(2, -1);
		mSummaryTextColorDisabled 	= typedArray.getColor(3, -1);
		
		// Index 4 names a single InputType constant such as "TYPE_CLASS_NUMBER", which is resolved
		// to its int by reflection. An unknown name or a combined form like "A|B" fails getField
		// and is silently ignored.
		String inputTypeStr = typedArray.getString(4);
		if(inputTypeStr != null && !"".equals(inputTypeStr)) {
			try {
				Class<?> clazz = Class.forName("android.text.InputType");
				int inputType = clazz.getField(inputTypeStr).getInt(null);				
				getEditText().setInputType(inputType);
			} 
			catch (Exception e) {}			
		}
		
		// Recycling must come after all reads from the array.
		typedArray.recycle();
	}
	
	public void openDialog(String enteredString) {
		// showDialog fills the field with the stored value, so the given text is set afterwards to
		// replace it.
		showDialog(null);
		getEditText().setText(enteredString);
	}

	@Override
	protected void showDialog(Bundle state) {
		// Captured before the dialog appears so a rejected entry can be rolled back to it.
		mLastGoodValue = getText();
		super.showDialog(state);
		// Dialog padding is reduced only when Utils reports that one handset and the API level is
		// FROYO (8).
		if(Utils.isHTCWildfire() && Utils.getApiLevel() == Build.VERSION_CODES.FROYO) {
			_makeMoreRoomForEditText();
		}
	}	
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// On OK, super has already saved the raw typed text, so getText() below returns what the
		// user entered.
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			mEnteredText = getText().toString().trim();
			
			String warningMess = validateString(mEnteredText);

			Log.d(LOG_TAG, "OnDialogClosed()");
			// The trimmed text is stored even if invalid, and the rollback follows. For example, "
			// host " is saved as "host".
			setText(mEnteredText);

			if (warningMess != null) {
				CustomToast.makeCustText(getContext(), warningMess, Toast.LENGTH_LONG).show();
				// Restoring before reopening matters: showDialog then records the restored value
				// as mLastGoodValue again, so repeated wrong entries keep rolling back to the same
				// good value.
				setText(mLastGoodValue);
				openDialog(mEnteredText);
			}
		}
	}

	/**
	 * Returns null when the text is accepted, otherwise a localized message. Most branches also
	 * accept an empty string.
	 */
	private String validateString(String stringToValidate) {
		String retValue = null;
		
		switch(mPreferenceValidationMethod) {
			case eNickname:
				if(!Validator.isValidNickname(stringToValidate)) {
					retValue = LocalString.getStr(R.string.tEnteredNicknameIsNotCorrect);
				}
				break;
				
			case eDisplayName:
				if (!Validator.isValidDisplayName(stringToValidate) && !TextUtils.isEmpty(stringToValidate)) {
					retValue = LocalString.getStr(R.string.tEnteredDisplayNameIsNotCorrect);
				}
				break;
		
			case eUserName:
				if (!Validator.isValidUserName(stringToValidate) && !TextUtils.isEmpty(stringToValidate)) {
					retValue = LocalString.getStr(R.string.tEnteredUserNameIsNotCorrect1);
				}
				break;
		
			case ePassword:
				break;
		
				// Domain, STUN server and outbound proxy accept IPv4, IPv6 or a host name, each
				// with or without a port, or an empty value.
				case eStunServer: // Stun server and domain can use similar settings
				case eDomain:
				if (!Validator.isValidIpAddress(stringToValidate) && !Validator.isValidIpv6Address(stringToValidate) 
					&& !Validator.isValidHostName(stringToValidate) && !Validator.isValidIPAddressPortCombination(stringToValidate)
					&& !Validator.isValidIPv6AddressPortCombination(stringToValidate) && !Validator.isValidHostPortCombination(stringToValidate)
					&& !TextUtils.isEmpty(stringToValidate)) {
					retValue = LocalString.getStr(R.string.tEnteredServerAddressIsNotCorrect1);
				}
				break;
				
			case eOutboundProxy:
				if (!Validator.isValidIpAddress(stringToValidate) && !Validator.isValidIpv6Address(stringToValidate) 
					&& !Validator.isValidHostName(stringToValidate) && !Validator.isValidIPAddressPortCombination(stringToValidate)
					&& !Validator.isValidIPv6AddressPortCombination(stringToValidate) && !Validator.isValidHostPortCombination(stringToValidate)
					&& !TextUtils.isEmpty(stringToValidate)) {
					retValue = LocalString.getStr(R.string.tEnteredServerAddressIsNotCorrect1);
				}
				break;
		
			case eAuthName:
				if (!Validator.isValidAuthName(stringToValidate) && !TextUtils.isEmpty(stringToValidate)) {
					retValue = LocalString.getStr(R.string.tEnteredUserNameIsNotCorrect1);
				}
				break;
				
			case eVoiceMail:
				if (!Validator.isValidPhoneNumber(stringToValidate) && !TextUtils.isEmpty(stringToValidate)) {
					retValue = LocalString.getStr(R.string.tPhoneNumberIncorrect);
				}
				break;

			case eStrRegInterval:
				if (!Validator.isValidRegistrationInterval(stringToValidate)) {
					retValue = LocalString.getStr(R.string.tRegIntervalIncorrect);
				}
				break;
		
			case eNotDefined:
				Log.e(LOG_TAG, "Undefined EPreferenceValidationMethod, not initialized");
				break;
		
			case eRtpPortInterval:
				// RTP and SIP ports must be non-empty and pass their port check. The error message
				// shows the allowed range from GlobalConstants.
				if (!TextUtils.isEmpty(stringToValidate) && Validator.isValidRtpPort(stringToValidate)) 
					break;
				retValue = String.format(LocalString.getStr(R.string.tRTPPortStartNumberIncorrect), GlobalConstants.RTP_PORT_RANGE_START, GlobalConstants.RTP_PORT_RANGE_END);
				break;
			case eSIPPortInterval:
				if (!TextUtils.isEmpty(stringToValidate) && Validator.isValidSipPort(stringToValidate)) 
					break;
				retValue = String.format(LocalString.getStr(R.string.tSIPPortStartNumberIncorrect), GlobalConstants.SIP_PORT_RANGE_START, GlobalConstants.SIP_PORT_RANGE_END);
				break;
			case eKeepAliveInterval:
				// Bounds 0 and Integer.MAX_VALUE are passed to Validator; the error text carries
				// no numbers.
				if (!Validator.isValidInteger(stringToValidate, 0, Integer.MAX_VALUE)) {
					retValue = LocalString.getStr(R.string.tKeepAliveIntervalIncorrect);
				}
				break;
			case eXmppPriority:
				if (!Validator.isValidInteger(stringToValidate, 0, Integer.MAX_VALUE)) {
					retValue = LocalString.getStr(R.string.tNumberIncorrect);
				}
				break;
			case ePublishSubscribeRefresh:
				// Minimum 30 is passed to Validator, and the same two numbers are formatted into
				// the error message.
				if (!Validator.isValidInteger(stringToValidate, 30, Integer.MAX_VALUE)) {
					retValue = String.format(LocalString.getStr(R.string.tPublishSunscribeRefreshNumberIncorrect), 30, Integer.MAX_VALUE);
				}
				break;
			case eQosSipDscpValue:	// all DSCP values
			case eQosRtpDscpValue:	// share the same range
			case eQosAudioDscpValue:
			case eQosVideoDscpValue:
				// All four DSCP fields share the 0 to 56 bounds, and the message shows those
				// numbers.
				if (!Validator.isValidInteger(stringToValidate, 0, 56)) { 
					retValue = String.format(LocalString.getStr(R.string.tValueIncorrect), 0, 56);
				}
				break;
			case eDnsServer:
				// Empty is allowed; otherwise only an IPv4 or IPv6 literal passes, and host names
				// are rejected.
				if  (	 (!TextUtils.isEmpty(stringToValidate)) &&
						 (!Validator.isValidIpAddress(stringToValidate) && !Validator.isValidIpv6Address(stringToValidate))) {
					retValue = LocalString.getStr(R.string.tDnsServerValueIncorect);
				}
				break;
			case eChairPIN:
				// Length only, 4 to 10 characters, with content unchecked: "123" is rejected,
				// while "1234" and "" are accepted.
				if (TextUtils.isEmpty(stringToValidate) == false && // if PIN is string empty  we allow to save it
					(stringToValidate.length() < 4 || stringToValidate.length() > 10)) {
					retValue = LocalString.getStr(R.string.tChairmanPinValueIncorect);
				}
				break;
			case eCallFwdNumber:
				// Forwarding targets use the user-name rules, and the message quotes the rejected
				// value.
				if ( (!Validator.isValidUserName(stringToValidate)) &&
					 (!TextUtils.isEmpty(stringToValidate)) ) {
					retValue = String.format(LocalString.getStr(R.string.tValueOfTheFieldIsInvalid), stringToValidate);
				}
				break;
			default:
				Log.e(LOG_TAG, "Not expected EPreferenceValidationMethod, mPreferenceValidationMethod = " + mPreferenceValidationMethod);
				break;
		}
		
		return retValue;
	}

	public void setPreferenceValidationMethod(
			EPreferenceValidationMethod ePreferenceValidationMethod) {
		mPreferenceValidationMethod = ePreferenceValidationMethod;
	}
	
	@Override
	public boolean shouldDisableDependents() {
		// Dependents follow only this preference's enabled state; the base EditTextPreference
		// would also disable them when the text is empty.
		return !isEnabled();
	}
	
	@Override 
	public View getView(View convertView, ViewGroup parent) {
		// A fresh view every time means onBindView never sees state left over from an earlier
		// binding.
		View view = onCreateView(parent); // convertView is not reused
		onBindView(view);
		return view;
	}
	
	@Override
	protected void onBindView(View view) {
		//Setting title and summary text views visibility and colors.
        TextView titleView=null;	// view ids are looked up using reflection
        TextView summaryView=null;
        int titleTextViewId = -1;
        int summaryTextViewId = -1;
        
		try {
			// Title and summary ids come from the platform's internal R class by reflection. If
			// lookup fails, both stay -1, findViewById returns null and the title and summary
			// steps are skipped.
			titleTextViewId = (Integer) Class.forName("com.android.internal.R$id").getField("title").get(null);				
			summaryTextViewId = (Integer) Class.forName("com.android.internal.R$id").getField("summary").get(null);
			
		} catch (Exception  e) {e.printStackTrace();}
		
		// super.onBindView is not called, so title, summary, colours and enabled state are all
		// applied here.
		titleView = (TextView)view.findViewById(titleTextViewId); //get reference to title view from layout file
		if (titleView != null) {
			titleView.setText(getTitle());
			if (isEnabled() ) {
				if (mTitleTextColor != -1) titleView.setTextColor(mTitleTextColor);
			} else {
				if (mTitleTextColorDisabled != -1) titleView.setTextColor(mTitleTextColorDisabled);
			}
		}
		
		summaryView = (TextView)view.findViewById(summaryTextViewId); //get reference to summary view from layout file
		if (summaryView != null) {
			CharSequence summary = getSummary();
			// An empty summary hides its view entirely instead of leaving a blank line.
			if(!TextUtils.isEmpty(summary)) {
				if(summaryView.getVisibility() != View.VISIBLE) {
					summaryView.setVisibility(View.VISIBLE);
				}
				summaryView.setText(getSummary());
			} else {
				if(summaryView.getVisibility() != View.GONE) {
					summaryView.setVisibility(View.GONE);
				}		
			}
			if (isEnabled() ) {
				if (mSummaryTextColor != -1) summaryView.setTextColor(mSummaryTextColor);
			} else {
				if (mSummaryTextColorDisabled != -1) summaryView.setTextColor(mSummaryTextColorDisabled);
			}
			
		}
		
		//If the view should be disabled, set the status of all child views.
		if (getShouldDisableView()) {
			setEnabledStateOnViews(view, isEnabled());
		}		
	}
	
    /**
     * Sets the enabled state on the given view and, recursively, on all of its children.
     * 
     * @param v the preference view to set the enable/disable state on
     * @param enabled true to mark the view as being enabled, false to disable
     *            it
     */
    private void setEnabledStateOnViews(View v, boolean enabled) {
        v.setEnabled(enabled);
        
        // Set the state for children if this is a viewgroup
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                setEnabledStateOnViews(vg.getChildAt(i), enabled);
            }
        }
    }
    
	private void _makeMoreRoomForEditText() {
    	EditText editText = getEditText();
    	
    	// Assumes the edit field sits at least five View levels deep in the dialog layout; a
    	// shallower tree makes one of these getParent casts or calls fail.
    	View parent1 = (View) editText.getParent();
    	View parent2 = (View) parent1.getParent();
    	View parent3 = (View) parent2.getParent();
    	View parent4 = (View) parent3.getParent();
    	View parent5 = (View) parent4.getParent();
    	
    	editText.setPadding(editText.getPaddingLeft(), 0, editText.getPaddingRight(), 0);
    	parent1.setPadding(parent1.getPaddingLeft(), 0, parent1.getPaddingRight(), 0);
    	parent3.setPadding(parent1.getPaddingLeft(), 0, parent1.getPaddingRight(), 0);
    	parent5.setPadding(parent5.getPaddingLeft(), 0, parent5.getPaddingRight(), 0);
    	
    	ViewGroup par5 = (ViewGroup) parent5;
    	View v = par5.getChildAt(0);
    	// setPadding takes pixels, so the first child of the fifth ancestor gets 3 px top and
    	// bottom.
    	v.setPadding(v.getPaddingLeft(), 3, v.getPaddingRight(), 3);
    }
    
    @Override
    protected boolean shouldPersist() {return false;}
}
