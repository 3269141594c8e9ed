/*
 * Feeds a list of IM or SMS targets to an Android list view, one Presence per row. reloadData
 * builds the full list from one of three sources chosen by the session type and settings, sorts it
 * by nickname and hands it to filterList. filterList derives the shown list from the search filter
 * and notifies the view. setSearchFilter and updateBuddyPresence change state and rerun
 * filterList, while getCount, getItem and getView read only the filtered list. getView recycles
 * rows through BuddyListItemWrapper tags, splits nicknames across first and last name views and
 * highlights every match of the filter in them.
 */
package com.lanvino.voip.ui.im.misc;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BuddyListAdapter extends BaseAdapter
{
    private static final String LOG_TAG = "BuddyListAdapter";
    private Activity mActivity;
    /**
     * Only with this true can the SMS placeholder rows be built; it is read in reloadData.
     */
    private boolean mUseSms;

    /**
     * Buddies passed in by the caller, read only in the non-Genband IM branch of reloadData.
     */
    private ArrayList<Buddy> mBuddyList;
    
    /**
     * All rows, sorted by nickname; the source that filterList reads and updateBuddyPresence
     * searches.
     */
    private ArrayList<Presence> mBuddyData;
    /**
     * Rows shown by the list. While the filter is blank this is the very same list object as
     * mBuddyData; otherwise it is a new subset list.
     */
    private ArrayList<Presence> mFilteredBuddyData;
    
    /**
     * Starts empty, meaning no filtering; null and whitespace-only values are treated the same
     * way.
     */
    private String mSearchFilter;

    Controllers mControllers;

    public BuddyListAdapter(Activity activity, ArrayList<Buddy> buddyList, boolean useSms )
    {
        mActivity = activity;
        mUseSms = useSms;
        mBuddyList = buddyList;
        mSearchFilter = "";
        mControllers = Controllers.get();
        
        // Loads and filters here so mFilteredBuddyData is non-null before the list first calls
        // getCount.
        reloadData();
    }

    private void reloadData()
    {
    	// Starts a fresh list on each load; when the session type matches no branch below, the
    	// adapter ends up with no rows.
    	mBuddyData = new ArrayList<Presence>();
        ImSession.ESessionType sessionType = mControllers.im.getSessionType();
        // SMS rows need both the constructor flag and an SMS session. With the flag off, an SMS
        // session matches neither branch and the list stays empty.
        if( mUseSms && sessionType == ImSession.ESessionType.eSMS )
        {
            List<Account> accountList = mControllers.accounts.getActiveAccounts( EAccountType.Sip );

            if( accountList != null )
            {
                for( Account acc : accountList )
                {
                    // Each active SIP account with SMS enabled gets one placeholder row. Its
                    // address is the marker that getView checks to show the SMS icon and the
                    // account name instead of a presence.
                    if( acc.getBool( EAccSetting.IsSMS ) )
                    {
                        // create "fake" presence for sms
                        Presence lPresence = new Presence( "#SMS_SESSION#", acc );
                        mBuddyData.add( lPresence );
                    }
                }
            }
        }
        else if( sessionType == ImSession.ESessionType.eIM )
        {
            if( !mControllers.settings.genbandEnabled() )
            {
                for( Buddy buddy : mBuddyList )
                {
                    Presence presence = buddy.getPresence();
                    // Skips any buddy with no presence and goes on with the rest, so sorting,
                    // filtering and the change notification below still run.
                    if( presence == null )
                    {
                        Log.e( LOG_TAG,
                            "Buddy (" + buddy.getImAddress() + ") Presence is NULL, find reason why!!!" );
                        continue;
                    }
                    // Copies the buddy's display name onto the Presence, since sorting, filtering
                    // and the name views all read the nickname.
                    presence.setNickname( buddy.getDisplayName() );
                    mBuddyData.add( presence );
                }
            }
            else
            {
                for( GenbandContactDataObject friend : mControllers.genbandContact
                    .getFriendsIgnoreSearchList() )
                {
                    Presence presence = friend.getPresence();
                    // Genband friends without a presence still get a row: a new Presence for their
                    // primary contact, with unknown status and no subscription.
                    if( presence == null )
                    {
                        Account friendAcc = mControllers.accounts.getAccount( friend.getAccountId() );
                        presence = new Presence( friend.getPrimaryContact(), friendAcc );
                        presence.setStatus( Presence.EPresenceStatus.eUnknown );
                        presence.setSubscription( false );
                    }
                    String displayName = getGenbandDisplayName( friend );
                    presence.setNickname( displayName );
                    mBuddyData.add( presence );
                }
            }
        }
        
        // Sorts by nickname, ignoring case. A missing nickname sorts as an empty one.
        Collections.sort( mBuddyData, new Comparator<Presence>()
        {
            @Override
            public int compare( Presence p1, Presence p2 )
            {
                String n1 = (p1.getNickname() != null) ? p1.getNickname() : "";
                String n2 = (p2.getNickname() != null) ? p2.getNickname() : "";
                return n1.compareToIgnoreCase( n2 );
            }
        } );
        
        // Filtering after sorting keeps the shown rows in nickname order, because filterList
        // copies them in list order.
        filterList();
    }
    
    private void filterList()
    {
        mFilteredBuddyData = new ArrayList<Presence>();
        // A blank filter shows every row by sharing mBuddyData rather than copying it.
        if( mSearchFilter == null || mSearchFilter.trim().isEmpty() )
        {
            mFilteredBuddyData = mBuddyData;
        }
        else
        {
            for( Presence buddy : mBuddyData )
            {
                // Matches a case-insensitive substring of the nickname, e.g. filter "an" keeps
                // "Anna" and "Jordan". Rows with no nickname never match a non-blank filter.
                if( buddy.getNickname() != null
                        && buddy.getNickname().toLowerCase( Locale.US ).contains( mSearchFilter.toLowerCase() ) )
                {
                    mFilteredBuddyData.add( buddy );
                }
            }
        }
        // Notifies on every call, so each filter change and each presence update redraws the list.
        notifyDataSetChanged();
    }
    
    /**
     * Updates the status and note of the first row whose Presence matches the account id and
     * remote address, then refilters so the list redraws. If no row matches, only the refilter
     * runs. Rows hidden by the filter are still updated, since the search runs over mBuddyData.
     */
    public void updateBuddyPresence( String accId, String remoteAddr, Presence.EPresenceStatus presenceStatus,
            String presenceNote )
    {
    	for( Presence presence : mBuddyData )
    	{
    		if(presence.isPresenceEqual( accId, remoteAddr ))
    		{
    			presence.setStatus( presenceStatus );
    			presence.setPresenceNote( presenceNote );
    			break;
    		}
    	}
    	
    	filterList();
    }

    @Override
    public int getCount()
    {
        return mFilteredBuddyData.size();
    }

    @Override
    public Object getItem( int position )
    {
        return mFilteredBuddyData.get( position );
    }

    @Override
    public long getItemId( int position )
    {
        // Uses the position as the id, so ids do not follow a row across filtering or reloads.
        return position;
    }

    @Override
    public View getView( int aPosition, View aConvertView, ViewGroup aParent )
    {
        View listRowView = aConvertView;
        BuddyListItemWrapper listItem;
        // A new row is inflated and its wrapper stored as the tag; a recycled row reuses the
        // wrapper from its tag, so its cached child views are found only once.
        if( listRowView == null )
        {
            listRowView = View.inflate( mActivity, R.layout.buddy_list_item_simple, null );
            listItem = new BuddyListItemWrapper( listRowView );
            listRowView.setTag( listItem );
        }
        else
        {
            listItem = (BuddyListItemWrapper)listRowView.getTag();
        }

        Presence buddy = mFilteredBuddyData.get( aPosition );

        Drawable statusIcon;
        // Placeholder SMS rows carry the marker address set in reloadData and show the SMS icon;
        // other rows show the icon of their presence status.
        if( buddy.getAddress().equals( "#SMS_SESSION#" ) )
            statusIcon = mActivity.getResources().getDrawable( R.drawable.im_sms_icon );
        else
            statusIcon = buddy.getStatus().getIcon();
        listItem.getPresenceImage().setImageDrawable( statusIcon );

        ImSession.ESessionType sType = mControllers.im.getSessionType();
        // IM rows show the nickname split across the two name views; other rows show one line
        // joining the send-SMS label and the account name.
        if( sType.ordinal() == ImSession.ESessionType.eIM.ordinal() )
        {
            changeGuiForFirstLastName( listItem.getBuddyFirstName(), listItem.getBuddyLastName(), buddy
                .getNickname() );
        }
        else
        {
            // Falls back in steps: the literal default, then the account id, then the account's
            // name. If the account lookup fails, the caught exception leaves the id in place.
            String accName = "Account";
            try
            {
                accName = buddy.getAccountId();
                accName = mControllers.accounts.getAccount( buddy.getAccountId() ).getStr(
                    EAccSetting.AccountName );
            }
            catch( Exception e )
            {
                Log.w( LOG_TAG, "Can't get account name ", e );
            }
            String display = mActivity.getResources().getString( R.string.tSendSms ) + " - " + accName;

            listItem.getBuddyLastName().setVisibility( View.GONE );
            listItem.getBuddyFirstName().setVisibility( View.VISIBLE );
            listItem.getBuddyFirstName().setText( display );
        }

        // Hidden first so a recycled row never keeps the RCS icon of its previous buddy; it is
        // shown only for IM rows whose address and account pass the RCS capability check.
        listItem.getRcsImage().setVisibility( View.INVISIBLE );

        if( sType == ImSession.ESessionType.eIM
                && mControllers.contacts.checkRcsCapability( buddy.getAddress(), buddy.getAccountId(), null ) )
        {
            listItem.getRcsImage().setVisibility( View.VISIBLE );
        }

        Utils.forceThinFont( listItem.getBuddyFirstName(), true );
        Utils.forceThinFont( listItem.getBuddyLastName(), false );

        // Runs after the names are set so highlighting applies to the current text; a failure is
        // logged and the row is still returned.
        try
        {
            markFilterText( listItem.getBuddyFirstName() );
            markFilterText( listItem.getBuddyLastName() );
        }
        catch( Exception e )
        {
            Log.w( LOG_TAG, "Exception while marking ", e );
        }

        return listRowView;
    }
    /**
     * Colors each occurrence of the trimmed filter in the view's text with the brand tint,
     * matching without regard to case, then sets the spanned text back on the view. It returns
     * early for a null view or a blank filter. Example: text "Anna Ann" with filter "ann" finds
     * index 0 (i becomes 1), then index 5 (i becomes 6), then none (i becomes 0 and the loop
     * ends), giving spans 0 to 3 and 5 to 8. Because each search restarts one past the last hit,
     * overlapping matches are each colored.
     */
    private void markFilterText( TextView view ) throws Exception
    {
    	if(view==null || mSearchFilter==null || mSearchFilter.trim().isEmpty()){
    		return;
    	}
    	
    	String colorString = mControllers.settings.getStr( ESetting.ColorBrandTint );
    	int color = ColoringHelper.convertToColorInt( colorString );
    	
        String text = view.getText().toString();
        //setting all text to lower case to search if contains filter
        String textLower = text.toLowerCase( Locale.US );
        String filter = mSearchFilter.trim().toLowerCase( Locale.US );
        
        int i=0, len=filter.length();
       
        List<Integer> indices = new ArrayList<Integer>();
        while ( (i = textLower.indexOf( filter, i )+1) > 0){ // setting i = idx+1
        	indices.add( i-1 );
        }
        
        Spannable textSpan = new SpannableString( text );
	    for(Integer idx : indices){
	    	textSpan.setSpan( new ForegroundColorSpan( color ), idx, idx + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	    }
        view.setText( textSpan );
    }

    /**
     * Shows the first word in firstName and all remaining words in lastName, hiding any view whose
     * part is blank; a name with no space hides lastName. Example: "John Paul Smith" gives "John"
     * and "Paul Smith", while " Smith" trims to "Smith" and hides lastName. A null view or name
     * returns without changing either view.
     */
    private void changeGuiForFirstLastName( TextView firstName, TextView lastName, String displayName )
    {
        if( firstName == null || lastName == null || displayName == null )
        {
            return;
        }
        if( displayName.contains( " " ) )
        {
            String[] splitName = displayName.trim().split( " " );
            String firstNameString = splitName[0].trim();

            String lastNameString = "";
            for( int i = 1; i < splitName.length; i++ )
            {
                // Rejoins the pieces with single spaces, so an empty piece from a double space
                // becomes an extra space. For example, "A B  C" splits into "A", "B", "" and "C",
                // and shows "B  C" after the trim.
                lastNameString += " " + splitName[i];
            }
            if( firstNameString.trim().isEmpty() )
            {
                firstName.setVisibility( View.GONE );
            }
            else
            {
                firstName.setText( firstNameString.trim() );
                firstName.setVisibility( View.VISIBLE );
            }
            if( lastNameString.trim().isEmpty() )
            {
                lastName.setVisibility( View.GONE );
            }
            else
            {
                lastName.setText( lastNameString.trim() );
                lastName.setVisibility( View.VISIBLE );
            }
        }
        else
        {
            lastName.setVisibility( View.GONE );
            if( displayName.trim().isEmpty() )
                firstName.setVisibility( View.GONE );
            else
            {
                firstName.setText( displayName.trim() );
                firstName.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Builds a row label for a Genband friend. XMPP contacts use their presence nickname; other
     * contacts join first and last name in the configured order and append the name after a bar.
     * Example: first "Ann", last "Lee", name "Annie" gives "Ann Lee | Annie", or "Lee Ann | Annie"
     * when the display order is 2. If the result is null or empty, the friend's name is used
     * instead.
     */
    private String getGenbandDisplayName( GenbandContactDataObject friend )
    {
        String nameStr = null;
        if( friend.getType().ordinal() == GenbandContactDataObject.ContactType.eXmpp.ordinal() )
        {
            if( friend.getPresence() != null )
            {
                nameStr = friend.getPresence().getNickname();
            }
        }
        else
        {
            String firstName, lastName, nickname;

            firstName = (friend.getFirstName() != null) ? friend.getFirstName() : "";
            lastName = (friend.getLastName() != null) ? friend.getLastName() : "";
            nickname = (friend.getName() != null) ? friend.getName() : "";

            // display order 2: last name first
            if( Utils.mDisplayOrder == 2 )
            {
                nameStr = (lastName + " " + firstName).trim();
            }
            else
            {
                nameStr = (firstName + " " + lastName).trim();
            }

            if( !TextUtils.isEmpty( nickname ) )
            {
                // With both names empty but a name present, the label starts with the separator,
                // e.g. " | Annie". That is not empty, so the fallback below does not apply.
                nameStr += " | " + nickname;
            }
        }
        if( TextUtils.isEmpty( nameStr ) )
        {
            nameStr = friend.getName();
        }
        return nameStr;
    }
    
    /**
     * Stores the filter and refilters right away without reloading, so the rows and presence
     * states already held are kept.
     */
    public void setSearchFilter( String searchFilter )
    {
    	mSearchFilter = searchFilter;
    	filterList();
    }
    
    public String getSearchFilter()
    {
    	return mSearchFilter;
    }
}
