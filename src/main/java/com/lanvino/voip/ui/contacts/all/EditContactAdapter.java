/*
 * Keeps an editable list of a contact's phone numbers in step with rows of inflated item views
 * inside a container, with a blank entry at the end for typing a new number. assignData loads a
 * shallow copy of the numbers, and redraw builds or reuses one row per list entry, tagging each
 * row's controls with that entry's index. Clicks, the subtype chooser and text edits find their
 * entry through that tag, change the shared list, redraw where rows must change and report to the
 * presence callback. A deletion records mRemovePos before redrawing, so redraw drops the row of
 * the removed entry and lets the later rows shift up.
 */
package com.lanvino.voip.ui.contacts.all;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.interfaces.IIMPresenceExtensionChooseCallback;
import com.lanvino.voip.ui.contacts.base.interfaces.ITypeChooseCallback;
import com.lanvino.voip.ui.contacts.helpers.PhoneTypeDialogChooser;
import com.lanvino.voip.ui.contacts.wrappers.EditContactNumberItemWrapper;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Binds a list of phone numbers to editable item views in a container, in list order.
 */
public class EditContactAdapter implements View.OnClickListener, ITypeChooseCallback, ISettingsUiObserver 
{
    private final static String LOG_TAG = "EditContactAdapter";
    /**
     * Index of the entry just removed by deletePhoneNumber, read and reset to -1 by redraw; -1
     * means no pending removal.
     */
    private int mRemovePos  				= 		-1;
    /**
     * Index of the row whose type button opened the chooser last.
     */
    private int mChooserRedrawPos			= 		-1;
    /**
     * Index parsed from the tag of the last clicked view; it keeps its old value when the tag
     * cannot be parsed.
     */
    private int _position					= 		-1; 
    /**
     * Entry that a chooser result in onSubTypeChoosen applies to, set by onClick or
     * setPhoneNumber.
     */
    private PhoneNumber mPhoneNumber;
    /**
     * The trailing blank entry; assignData re-types it and appends it after the loaded numbers.
     */
    private PhoneNumber mEmptyPhoneNumber;
    private ArrayList<PhoneNumber> _data;
    private LayoutInflater mInflater;
    private MainActivity mMainAct;
    private ViewGroup mContainer;
    private IIMPresenceExtensionChooseCallback mIMPresenceCallback;
    private PhoneTypeDialogChooser mPhoneTypeDialogChooser;
    private ContactFullInfo mContact;
    
    public EditContactAdapter(
    	MainActivity aMainAct,
    	ViewGroup aContainer,
    	IIMPresenceExtensionChooseCallback aIMPresenceCallback,
    	ContactFullInfo aContact) 
    {
        
    	mMainAct              = aMainAct;
        mContainer            = aContainer;
        mIMPresenceCallback   = aIMPresenceCallback;
        // mContact must be set before createEmptyNumber below, which reads it to pick the blank
        // entry's subtype.
        mContact              = aContact;
        
        // Nothing is drawn here; rows appear only once assignData or another change calls redraw.
        mContainer.removeAllViews();
        mInflater = (LayoutInflater) mMainAct.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        _data = new ArrayList<PhoneNumber>();
        mEmptyPhoneNumber = createEmptyNumber();
        _data.add( mEmptyPhoneNumber );
    }

    /** 
     * Replaces the numbers with a copy of the given list and appends
     * an empty entry for adding a new number.
     */
    public void assignData(ArrayList<PhoneNumber> aNumbers, boolean isBuddy) {
        
    	_data.clear();
        // ArrayList.clone is shallow, so the PhoneNumber objects are shared with the caller's list
        // and edits made here change them too.
        _data = (ArrayList<PhoneNumber>) aNumbers.clone();
        
		// The reused blank entry is re-typed on each load: softphone for buddies, mobile
		// otherwise.
		if ( isBuddy )
			mEmptyPhoneNumber.setSubType( PhoneNumber.SOFTPHONE_CODE );
		else
			mEmptyPhoneNumber.setSubType( Phone.TYPE_MOBILE );
		
        
        _data.add( mEmptyPhoneNumber );
        redraw();
    }
    
    public ArrayList<PhoneNumber> getPhoneList() {
        // Returns the live list, including the trailing blank entry and any rows added by
        // addNewNumber.
        return _data;
    }
    
    @Override
    public void onClick(View aView) 
    {
        // Row controls carry their list index as tag; updateItem sets it on each redraw.
        Object lObject = aView.getTag();

        // A null tag makes toString throw, and that is caught too; _position and mPhoneNumber then
        // keep their earlier values.
        try {
            _position = Integer.parseInt(lObject.toString());
            mPhoneNumber = _data.get(_position);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Invalid convert to INT from: " + lObject);
        }
        
        if (aView.getId() == R.id.contacts_edit_item_bPhoneType) {
            openPhoneTypeChooser();
            // Recorded after the dialog is opened; redraw compares it with row tags.
            mChooserRedrawPos = _position;
        } else if (aView.getId() == R.id.contacts_edit_item_ibDelete) {
            deletePhoneNumber(_position);
        } else if (aView.getId() == R.id.contact_edit_phone_add) {
            addNewNumber();
        }
    }
    
    @Override
    public void onSubTypeChoosen(int aSubType, String aCustomLabel) 
    {
        if (mPhoneNumber != null) 
        {
            // The old subtype is passed on so the callback can compare it with the new one.
            int lOldSuble = mPhoneNumber.getSubType();
            mPhoneNumber.setSubType(aSubType);
            
            // An empty label leaves any earlier custom label in place.
            if(!TextUtils.isEmpty(aCustomLabel))
            	mPhoneNumber.setSubtypeLabel(aCustomLabel);
            
            mIMPresenceCallback.onSoftphoneSubTypeChanged(lOldSuble, mPhoneNumber );
            redraw();
        }
    }
    
    private void redraw() {
        LinearLayout lOneItem = null;
        EditContactNumberItemWrapper lItemWrapper = null;
        boolean lHasFocus = false;
        int liIndexPosition = -1;

        for (PhoneNumber tPhone : _data) {
            // Position of the entry in the list, also used as the child index of its row.
            liIndexPosition = _data.indexOf( tPhone );
            // There is no view for that index, create a new one.
            if (mContainer.getChildAt(liIndexPosition) == null) {
                lOneItem = (LinearLayout) mInflater.inflate( R.layout.contact_edit_item, null );
                lItemWrapper = new EditContactNumberItemWrapper(lOneItem);
                updateItem( lItemWrapper, tPhone, liIndexPosition );

                mContainer.addView( lOneItem );

                // Each newly built row takes focus, so after a batch of new rows the last one
                // built holds it.
                lItemWrapper.getNumber().requestFocus();
                // Watchers are added only when a row is first built, so a reused row is never
                // given a second set.
                lItemWrapper.getNumber().addTextChangedListener( new CustomTextWatcher(lItemWrapper.getNumber()) );
                
                if( mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool( ESetting.FeaturePhoneNumberFormatting ) )
                {
                	lItemWrapper.getNumber().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                }
                
                // Subtypes -888 and -999 take plain text, all others a phone number
                if( tPhone.getSubType() == PhoneNumber.SIP_ADDRESS_CODE || 
                	tPhone.getSubType() == PhoneNumber.SOFTPHONE_CODE)
                	lItemWrapper.getNumber().setInputType( InputType.TYPE_CLASS_TEXT );
                else
                	lItemWrapper.getNumber().setInputType( InputType.TYPE_CLASS_PHONE );
                	
                Collection<ColoringData> mapping = new ArrayList<ColoringData>();
                // Colours only the delete button with the brand colour in simple mode.
                mapping.add(new ColoringData(lItemWrapper.getDeleteButton().getId(), null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
                ColoringHelper.colorViews(lOneItem, mapping);

                // A new row already has its input type and tags, so the reuse steps below are
                // skipped.
                continue;
            }

            // There is a phone view in that index position.
            lItemWrapper = new EditContactNumberItemWrapper(mContainer.getChildAt(liIndexPosition));
            // A row tagged with the removed index still shows the deleted entry. Example: rows 0,
            // 1, 2 and entry 1 deleted; at index 1 the tag is 1, so that row is removed, the old
            // row 2 moves to index 1 and is rebound to the entry now at 1.
            if ( Integer.parseInt(lItemWrapper.getDeleteButton().getTag().toString()) == mRemovePos ) {

                if ( lItemWrapper.getNumber().hasFocus() ) {
                    lHasFocus = true;
                }

                mContainer.removeViewAt( liIndexPosition );
                // Reset at once so that no later row's tag matches the removed index.
                mRemovePos = -1;
                lItemWrapper = new EditContactNumberItemWrapper( mContainer.getChildAt( liIndexPosition ) );
                updateItem( lItemWrapper, tPhone, liIndexPosition );

                // Focus moves to the row that slid into the removed row's place if the removed row
                // had it.
                if (lHasFocus) {
                    lItemWrapper.getNumber().requestFocus();
                }
            } 
            else 
            {
                updateItem( lItemWrapper, tPhone, liIndexPosition );
            }
            
            if ( Integer.parseInt(lItemWrapper.getDeleteButton().getTag().toString()) == mChooserRedrawPos )
            {
                lItemWrapper.getPhoneType().setText(tPhone.getSubTypeString());
            }
            
            // Re-applied on reuse because the chooser may have changed the subtype since the row
            // was built.
            if( tPhone.getSubType() == PhoneNumber.SIP_ADDRESS_CODE || 
            		tPhone.getSubType() == PhoneNumber.SOFTPHONE_CODE)
            	lItemWrapper.getNumber().setInputType( InputType.TYPE_CLASS_TEXT );
            else
            	lItemWrapper.getNumber().setInputType( InputType.TYPE_CLASS_PHONE );    
        }

        // Reached when the deleted entry was the last one, so no row inside the loop matched.
        // Example: entries A, B and blank, the blank deleted: the loop ends at index 1, and the
        // row at 2 is removed here after passing its focus to row 1.
        if (mRemovePos > -1) {
            lItemWrapper = new EditContactNumberItemWrapper( mContainer.getChildAt( liIndexPosition + 1 ) );

            // The index check skips the focus hand-over when the list is now empty and the loop
            // never ran.
            if ( lItemWrapper.getNumber().hasFocus() && liIndexPosition > -1) {
                lItemWrapper = new EditContactNumberItemWrapper( mContainer.getChildAt( liIndexPosition ) );
                lItemWrapper.getNumber().requestFocus();
            }

            mContainer.removeViewAt( liIndexPosition + 1 );
        }
        
        // Drops surplus rows past the last entry, for example after assignData loads a shorter
        // list.
        while ( mContainer.getChildAt( liIndexPosition + 1 ) != null ) {
            mContainer.removeViewAt( liIndexPosition + 1 );
        }
   
        mRemovePos = -1;
    }
    
    private void updateItem(EditContactNumberItemWrapper aItemWrapper, PhoneNumber aItem, int aIndexPosition) {
        aItemWrapper.getPhoneType().setText( aItem.getSubTypeString());
        // The tag is set before setText below, so the text watcher fired by setText finds this
        // row's current index.
        aItemWrapper.getPhoneType().setTag( Integer.valueOf( aIndexPosition ) );
        aItemWrapper.getPhoneType().setOnClickListener( this );
        aItemWrapper.getNumber().setTag( Integer.valueOf( aIndexPosition ) );
        aItemWrapper.getNumber().setText( aItem.getNumber() );
        aItemWrapper.getDeleteButton().setTag( Integer.valueOf( aIndexPosition ) );
        aItemWrapper.getDeleteButton().setOnClickListener( this );
    }

    /**
     * A blank number entry: mobile type, or softphone type for a buddy contact.
     */
    private PhoneNumber createEmptyNumber() {
        PhoneNumber lPhone = new PhoneNumber();
        lPhone.setSubType( Phone.TYPE_MOBILE );
        if (mContact.isBuddyContact()) {
            lPhone.setSubType( PhoneNumber.SOFTPHONE_CODE );
        }
        lPhone.setNumber( "" );
        return lPhone;
    }
    
    public void createPhoneTypeDialogChooser() {
        // The adapter is passed as the callback, so a choice comes back through onSubTypeChoosen.
        mPhoneTypeDialogChooser = new PhoneTypeDialogChooser( mMainAct, this ); 
    }
    
    @SuppressWarnings("deprecation")
	public void openPhoneTypeChooser() {
        
        // A new chooser is built each time it is opened.
        createPhoneTypeDialogChooser();
        mPhoneTypeDialogChooser.showPhoneType();
    }
    
    public PhoneTypeDialogChooser getPhoneTypeDialogChooser() {
        return mPhoneTypeDialogChooser;
    }
    
    public int getItemPosition() {
        return _position;
    }
    
    public void setItemPosition(int aPosition) {
        _position = aPosition;
    }
    
    /**
     * Selects the entry a later onSubTypeChoosen will change; an index out of range changes
     * nothing.
     */
    public void setPhoneNumber(int aPosition) {
        if (aPosition >= 0 && aPosition < _data.size()) {
            mPhoneNumber = _data.get(aPosition);
            _position = aPosition;
        }
    }
    
    private synchronized void deletePhoneNumber(int aiPosition) {
        if( aiPosition >= 0 && aiPosition < _data.size())
        {
        	PhoneNumber pNumber = _data.get(aiPosition);
            _data.remove( aiPosition );
            // Must be set before redraw so it can find and drop the row of the removed entry.
            mRemovePos = aiPosition;

            redraw();
            // The callback runs after the rows are redrawn and receives the removed entry.
            mIMPresenceCallback.onSoftphoneDeleted(pNumber);    
        }
    }

    private synchronized void addNewNumber() {
        // The new blank entry replaces mEmptyPhoneNumber, so a later assignData re-types this one.
        mEmptyPhoneNumber = createEmptyNumber();
        _data.add( mEmptyPhoneNumber );
        redraw();
    }
    
    private synchronized void updateData( EditText aEditedNumber, String aOldNumber, String aNewNumber ) {
        // The edit box's tag gives the index of its entry in the current list.
        PhoneNumber phoneNumber = _data.get(Integer.parseInt( aEditedNumber.getTag().toString() ));
        phoneNumber.setNumber( aNewNumber );

        mIMPresenceCallback.onSoftphoneNumberChanged( aOldNumber, phoneNumber );
    }
    
    /**
     * Records the text before and after each edit and passes real changes to updateData with the
     * old text.
     */
    class CustomTextWatcher implements TextWatcher {
        private EditText mNumber;
        private String mOldNumber;
        private String mNewNumber;

        public CustomTextWatcher(EditText aNumber) {
            mNumber = aNumber;
            mOldNumber = null;
            mNewNumber = null;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // TextWatcher calls come in the order before, on, after, so mNewNumber is set here;
            // text that ends up the same raises no update.
            if (mNewNumber.equals( mOldNumber ) == false) {
                updateData( mNumber, mOldNumber, mNewNumber );
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            mOldNumber = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            mNewNumber = s.toString();
        }
    }
    

    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings)
    {
    }
}
