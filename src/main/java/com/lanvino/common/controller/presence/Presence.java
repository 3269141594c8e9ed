/*
 * Holds a presence record: the address split into user and domain, the owning account id and type,
 * nickname, picture, status and a free-text note. Status values come from EPresenceStatus, which
 * ties each constant to a numeric id, an icon resource name and a text resource name, and can map
 * an id back to its constant. Display helpers fall back from the note or nickname to the status
 * text, and setStatus stamps the time of each real status change. A null address in the
 * constructor yields a subscribed, available entry with no account.
 */
package com.lanvino.common.controller.presence;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Utils;

public class Presence
{
    /**
     * Stays -1 until setStatus first changes the status; the address constructor sets mStatus
     * directly and leaves it at -1, while the copy constructor keeps the source's value.
     */
    private long                            mPresenceLastChangedTime    = -1;

    private String                          mAddress;
    private String                          mUser;
    private String                          mDomain;
    /**
     * Filled from the account's Nickname setting, or "unknownAcc" when no account is passed; stays
     * null for a null address.
     */
    private String                          mAccountId;
    private EAccountType                    mAccountType;

    private String                          mNickname;
    private Bitmap                          mImage;

    private String                          mPresenceNote;
    private EPresenceStatus                 mStatus;
    private boolean                         mSubscribed;
    private EPresenceStatus                 mTempOfflineStatusSave;

    /**
     * Icon and text are looked up through Utils by resource name on each call; several constants
     * share one icon, e.g. eOutToLunch, eBeRightBack and eIdle all use the away icon.
     */
    public enum EPresenceStatus 
    { 
        //Possible connector / network values
        eAvailable                         (  0, "ic_presence_available",               "pr_status_available"           ),

        eAway                              (  1, "ic_presence_away",                    "pr_status_away"                ),
        eBusy                              (  2, "ic_presence_busy",                    "pr_status_busy"                ),
        eDoNotDisturb                      (  3, "ic_presence_disturb",                 "pr_status_do_not_disturb"      ),
        eOnThePhone                        (  4, "ic_presence_on_phone",                "pr_status_on_the_phone"        ),
        eAppearOffline                     (  5, "ic_presence_offline",                 "pr_status_appear_offline"      ),

        eOffline                           (  6, "ic_presence_offline",                 "pr_status_offline"             ),

        eUnknown                           (  7, "ic_presence_unknown",                 "pr_status_unknown"             ),
        eConnected                         (  8, "ic_presence_available",               "pr_status_connected"           ),

        //Possible buddy statuses
        eOutToLunch                        (  9, "ic_presence_away",                    "pr_status_out_to_lunch"        ),
        eBeRightBack                       ( 10, "ic_presence_away",                    "pr_status_be_right_back"       ),
        eOnVacation                        ( 11, "ic_presence_busy",                    "pr_status_on_vacation"         ),
        eOnHoliday                         ( 12, "ic_presence_busy",                    "pr_status_on_holiday"          ),
        eIdle                              ( 13, "ic_presence_away",                    "pr_status_idle"                ),

        eBlocked                           ( 14, "ic_presence_offline",                 "pr_status_blocked"             ),

        /**
         * Ids are not contiguous, 999, 1999 and 2000 to 2002 follow 0 to 14, so ids are turned
         * back into constants by the switch below rather than by position.
         */
        eOther                             (999, "ic_presence_other_undetermined",       "pr_status_unknown"             ),

        ePendingAuthorization              (1999, "ic_presence_watch",                  "pr_status_pendingauth"         ),

        //Those 3 statuses are definitely not online
        eOfflinePending                    (2000, "ic_presence_pending_authorization",  "pr_status_pendingauth"         ),
        eOfflineForbidden                  (2001, "ic_presence_not_authorized",         "pr_status_notauthorized"       ),
        eIndeterminate                     (2002, "ic_presence_other_undetermined",     "pr_status_undetermined"        );

        String mResourceString            = null;
        String mImageResourceName         = null;
        int    mId                        = 0;

        private EPresenceStatus(int aId, String aImageResourceName, String aResourceString)
        {
            mId                     = aId;
            mImageResourceName      = aImageResourceName;
            mResourceString         = aResourceString;
        }

        public Drawable getIcon() 
        { 
            return Utils.getResourceDrawable( mImageResourceName ); 
        }

        public int getIconResourceId()
        {
            return Utils.getResourceDrawableId( mImageResourceName );
		}
        
        public String getString()
        { 
            return Utils.getResourceString( mResourceString ); 
        } 

        public int getId()
        {
            return mId;
        }
        
        /**
         * Maps an id to its constant case by case; any id not listed, such as 15 or -1, yields
         * eUnknown, so a new constant needs its own case here to round-trip through getId.
         */
        static public EPresenceStatus getEPresenceStatusById(int aId)
        {
            EPresenceStatus lReturnValue = eUnknown;
            
            switch(aId)
            {
            case 0:
                lReturnValue = eAvailable;
                break;
                
            case 1:
                lReturnValue = eAway;
                break;
                
            case 2:
                lReturnValue = eBusy;
                break;
                
            case 3:
                lReturnValue = eDoNotDisturb;
                break;
                
            case 4:
                lReturnValue = eOnThePhone;
                break;
                
            case 5:
                lReturnValue = eAppearOffline;
                break;
                
            case 6:
                lReturnValue = eOffline;
                break;
                
            case 7:
                lReturnValue = eUnknown;
                break;
                
            case 8:
                lReturnValue = eConnected;
                break;
                
            case 9:
                lReturnValue = eOutToLunch;
                break;
                
            case 10:
                lReturnValue = eBeRightBack;
                break;
                
            case 11:
                lReturnValue = eOnVacation;
                break;
                
            case 12:
                lReturnValue = eOnHoliday;
                break;
                
            case 13:
                lReturnValue = eIdle;
                break;
                
            case 14:
                lReturnValue = eBlocked;
                break;
                
            case 999:
                lReturnValue = eOther;
                break;
                
            case 1999:
                lReturnValue = ePendingAuthorization;
                break;
                
            case 2000:
                lReturnValue = eOfflinePending;
                break;
                
            case 2001:
                lReturnValue = eOfflineForbidden;
                break;
                
            case 2002:
                lReturnValue = eIndeterminate;
                break;
                
            default:
                lReturnValue = eUnknown;
                break;
            }
            
            return lReturnValue;
        }
    }

    /**
     * Copies every field, including the last-change time; the Bitmap reference is shared with the
     * source, not duplicated.
     */
    public Presence(Presence aPresence)
    {
        mAddress              = aPresence.mAddress;
        mAccountId            = aPresence.mAccountId;
        mAccountType          = aPresence.mAccountType;

        mUser                 = aPresence.mUser;
        mDomain               = aPresence.mDomain;
        mNickname             = aPresence.mNickname;
        mImage                = aPresence.mImage;

        mTempOfflineStatusSave = aPresence.mTempOfflineStatusSave;
        mStatus             = aPresence.mStatus;
        mSubscribed         = aPresence.mSubscribed;
        mPresenceNote       = aPresence.mPresenceNote;

        mPresenceLastChangedTime = aPresence.mPresenceLastChangedTime;
    }

    /**
     * setAddress runs first so the null check below sees the stored address along with its split
     * user and domain.
     */
    public Presence(String aAddress, Account aAcc)
    {
        setAddress(aAddress);

        mPresenceNote  = "";
        mImage         = null;

        if(mAddress == null)
        {   
            mSubscribed = true;
            mStatus = EPresenceStatus.eAvailable;
            
            // With this settings flag on, a null-address entry starts as eConnected instead of
            // eAvailable.
            if(Controllers.get().settings.genbandEnabled())
            {
                mStatus = EPresenceStatus.eConnected;
            }  
        }
        else
        {
            if (aAcc != null)
            {
                // The account id holds the value of the account's Nickname setting, which
                // isPresenceEqual later compares against.
                mAccountId   = aAcc.getStr(EAccSetting.Nickname);
                mAccountType = aAcc.getType();
            }else
            {
                mAccountId = "unknownAcc";
                mAccountType = EAccountType.Sip;
            }

            mSubscribed = false;
            // Assigned directly rather than through setStatus, so a new entry reports no
            // status-change time.
            mStatus     = EPresenceStatus.eOffline;
        }
    }
        
    /**
     * Compares addresses only; this object's mAddress must be non-null, which excludes entries
     * built with a null address.
     */
    public boolean isPresenceEqual(Presence aPresence)
    {
        return this.mAddress.equals(aPresence.getAddress());
    }

    /**
     * Both the account id and the address must be non-null here, and both must match.
     */
    public boolean isPresenceEqual(String accId, String remoteAddr)
    {
        return (mAccountId.equals(accId) && mAddress.equals(remoteAddr));
    }

    /**
     * Eight statuses count as offline, eIndeterminate among them, which the static
     * isOfflineOrUnknown omits; away, busy and the other states count as online.
     */
    public boolean isStatusOffline()
    {
        return((mStatus == EPresenceStatus.eOffline) || 
                (mStatus == EPresenceStatus.eAppearOffline) ||
                (mStatus == EPresenceStatus.eUnknown) ||
                (mStatus == EPresenceStatus.ePendingAuthorization) ||
                (mStatus == EPresenceStatus.eBlocked) ||
                (mStatus == EPresenceStatus.eOfflinePending) ||
                (mStatus == EPresenceStatus.eOfflineForbidden) ||
                (mStatus == EPresenceStatus.eIndeterminate));
    }

    public EPresenceStatus getStatus() 
    {
        return mStatus;
    }

    /**
     * The time is stamped only when the status differs or null is passed; setting the same status
     * again keeps the earlier time.
     */
    public void setStatus(EPresenceStatus aStatus)
    {
        if ( aStatus == null || mStatus != aStatus )
        {
            mPresenceLastChangedTime = System.currentTimeMillis();
        }
                
        mStatus = aStatus;
    }


    public long getLastPresenceChangeTime()
    {
        return mPresenceLastChangedTime;
    }


    /**
     * Never returns null: a null or empty note gives "", while a whitespace-only note is returned
     * unchanged.
     */
    public String getRealPresenceNote()
    {
        String lsReturnValue = "";

        if (!TextUtils.isEmpty(mPresenceNote))
        {
            lsReturnValue = mPresenceNote;
        }

        return lsReturnValue;
    }

    /**
     * For eUnknown, eOffline and eAppearOffline the status text always wins; otherwise the note is
     * returned unless it is null or blank, e.g. a note of "  " under eBusy gives the busy text.
     */
    public String getPresenceNote()
    {
        String lsReturnValue = null;
        
        if ( mStatus == EPresenceStatus.eUnknown || mStatus == EPresenceStatus.eOffline || mStatus == EPresenceStatus.eAppearOffline )               
        {
            lsReturnValue = mStatus.getString();
        } 
        else
        {
            lsReturnValue = mPresenceNote;
            
            if( lsReturnValue == null || lsReturnValue.trim().isEmpty())
            {
                lsReturnValue = mStatus.getString();
            }     
        }
        
        return lsReturnValue;
    }

    /**
     * Notes longer than 64 characters are cut, e.g. a 70-character note keeps its first 64; null
     * is stored as is.
     */
    public void setPresenceNote(String aPresenceNote)
    {
        mPresenceNote = aPresenceNote;
        if (mPresenceNote != null)
        {
            final int liMessageLimit = 64;
            if (mPresenceNote.length() > liMessageLimit)
            {
                mPresenceNote = mPresenceNote.substring(0, liMessageLimit);
            }
        }
    }

    public boolean isSubscribed()
    {
        return mSubscribed;
    }

    public void setSubscription(boolean aSubscribed)
    {
        this.mSubscribed = aSubscribed;
    }

    /**
     * Falls back from nickname to user part to status text, each step taken when the previous
     * value is null or empty.
     */
    public String getNickname()
    {
        String lsReturnValue = mNickname;

        if (TextUtils.isEmpty(lsReturnValue))
        {
            lsReturnValue = mUser;
        }

        if (TextUtils.isEmpty(lsReturnValue))
        {
            lsReturnValue = mStatus.getString();
        }

        return lsReturnValue;
    }

    public void setNickname(String aNickname)
    {
        this.mNickname = aNickname;
    }
    
    /**
     * Each call replaces user and domain with the parts split from the new address.
     */
    public void setAddress( String aAddress )
    {
        mAddress = aAddress;
        
        IImCtrlEvents.SplittedAddress loSplittedAddress = new IImCtrlEvents.SplittedAddress(aAddress);
        mUser   = loSplittedAddress.Address;
        mDomain = loSplittedAddress.Domain;
    }

    public String getAddress()
    {
        return mAddress;
    }
    
    public String getUser()
    {
        return mUser;
    }
    
    public String getDomain()
    {
        return mDomain;
    }
    
    public Bitmap getImage()
    {
        return mImage;
    }

    public void setImage(Bitmap aImage)
    {
        mImage = aImage;
    }
    
    public String getAccountId()
    {
        return mAccountId;
    }
    
    public EAccountType getAccountType()
    {
        return mAccountType;
    }
    
    /**
     * Seven statuses count here; unlike isStatusOffline, eIndeterminate does not, and a null
     * status gives false.
     */
    public static boolean isOfflineOrUnknown(EPresenceStatus aStatus)
    {
        boolean lbIsOffline = (aStatus ==EPresenceStatus.eOffline) || (aStatus ==EPresenceStatus.eAppearOffline) 
                || (aStatus ==EPresenceStatus.eOfflineForbidden) ||(aStatus ==EPresenceStatus.eOfflinePending)
                || (aStatus ==EPresenceStatus.eUnknown) || (aStatus ==EPresenceStatus.ePendingAuthorization)
                || (aStatus ==EPresenceStatus.eBlocked);
        return lbIsOffline;
    }
    
    /**
     * Status text, a space, then the note; with no note the result ends in a trailing space.
     */
    @Override
    public String toString()
    {
        return this.getStatus().getString()+" "+getRealPresenceNote();
    }
    
	/**
	 * Public static mode numbers and a fixed status text, held at class level and shared by every
	 * instance.
	 */
	public static int GENBAND_PRESENCE_MODE_DEFAULT = 0;
    public static int GENBAND_PRESENCE_MODE_TELEFONICA = 100;
    public static int GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE = 101;
    public static String TELEFONICA_DND_TEXT = "Do Not Disturb";
}
