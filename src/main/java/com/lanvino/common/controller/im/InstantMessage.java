/*
 * Holds one chat entry of an IM session (plain text, timestamp row, local note or file transfer)
 * with its delivery flags, protocol identifiers, transfer progress and optional article preview.
 * Text entries come from the first constructor, which the shorter ones delegate to; it fills
 * missing dates with the current time and, for incoming one-to-one messages, derives the sender
 * address from the session. File transfer entries come from a FileTransferDataObject, start in the
 * Pending state and reuse the file name as their message text. Display helpers format the delivery
 * time, transfer state and file size, and convertToSimpleItem wraps the entry for list rendering.
 */
package com.lanvino.common.controller.im;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.lanvino.common.controller.rcomm.filetransfer.FileTransferDataObject;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.uireusable.datatypes.ImListItemData;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class InstantMessage {
	
    public static final int MessageMaxLength = 160;
    
    /**
     * No constructor assigns this, so it stays 0 until setId is called.
     */
    private long 						mId;
    private ImSession 					mImSessionReference;
    private EInstantMessageType 		mMessageType;
    private String mMessage;
    private String mDisplayName;
    private Date 						mDateCreated;
    private Date 						mDateModified;
    private ImpsUtils.EImErrorType 		mErrorType;
    private BriaSipError 				mSipError;

    private boolean mRead;    
    private boolean mPending;
    private boolean mDelivered;
    private boolean mDeleted;
    private boolean mSent;
    
    private String  mExternalId;         // Unique ID, either from XMPP server or staying the same as getId for ImpsClient
    private long    mXmppServerId;       // The identifier for this message on the mobile manager. XMPP only
    private long    mXmppSyncRev;        // The sync revision number for this message on the mobile manager. XMPP only
    private String  mXmppThreadID;       // The conversation thread ID of the im session.
    private String  msgHandle;           // The temporary xmpp message handle to determine for which message we get the delivery event, xmpp only
    private String  mRemoteAddr;         // Sender address, when such exists

    /**
     * Starts true, and only setToAlert changes it.
     */
    private boolean mToAlert = true;
    
    // File transfer specific members
    private EFileTransferState mFileTransferState;
    private String mFilePath;
    private String mFileName;
    private long mFileSize;
    private int mFileProgress;
    private int mFileTransferHandle;
    
    // Article (Built In Browser) specific members
    private String mArticlePhotoUrl;
    private String mArticleUrl;
    private String mArticleTitle;
    private String mArticleDetails;

    /**
     * isFileTransfer counts only the last two values as file transfers, while the text constructor
     * accepts any value.
     */
    public enum EInstantMessageType {
        Incoming,
        Outgoing,
        TimeStamp,
        Local,
        IncomingFileTransfer,
        OutgoingFileTransfer,
    }
    
    /**
     * Only the file transfer constructor assigns a state (Pending), so text messages keep a null
     * state and getFileTransferStateText returns "" for them.
     */
    public enum EFileTransferState {
        InProgress,
        Completed,
        Canceled,
        Pending,
        WaitingToAccept
    }
    
    /**
     * A null message becomes "", and null dates become the current time, so text messages always
     * have non-null dates.
     */
    public InstantMessage( ImSession aImSession,
                           EInstantMessageType imType, 
                           String aMessage, 
                           Date dateCreated, 
                           Date dateModified) {
        
        mImSessionReference = aImSession;
        mMessageType        = imType;
        mMessage = (aMessage == null ? "" : aMessage);
        mDateCreated = dateCreated;
        if (mDateCreated == null)
            mDateCreated = new Date();
        
        mDateModified = dateModified;
        if (mDateModified == null)
            mDateModified = new Date();

        // mId is still 0 here, so every new message starts with external id "0" until
        // setExternalId or a later assignment replaces it.
        mExternalId = String.valueOf(mId);
        mErrorType = ImpsUtils.EImErrorType.eNoError;
        
        // aImSession must be non-null for incoming messages, because it is dereferenced here.
        // Group chats and other message types leave the remote address null unless
        // setRemoteAddress sets it later.
        if(imType == EInstantMessageType.Incoming && !aImSession.isGroupChat() ) {
        	// Attempt to set a remote address for this message.
        	mRemoteAddr = ImpsUtils.getAddressWithDomain(aImSession.getRemoteAddress(), aImSession.getAccount().getStr(EAccSetting.Domain));
        }
    }

    public InstantMessage( ImSession aImSession,
                           EInstantMessageType imType, 
                           String aMessage) {
    	this(aImSession, imType, aMessage, new Date(), new Date());          
    }
    
    public InstantMessage(ImSession aImSession, EInstantMessageType imType, String aMessage, long clientTimestamp) {
        // clientTimestamp is in milliseconds since the epoch and sets only the creation date; the
        // modified date is always the current time.
        this(aImSession, imType, aMessage, new Date( clientTimestamp ), new Date());          
    }
    public long getId() {
		return mId;
	}

	public void setId(long aId) {
		mId = aId;
	}

	// File Transfer Instant Messages
    public InstantMessage( ImSession aImSession, FileTransferDataObject ftDataObject) {
        this (aImSession, ftDataObject, new Date(), new Date());
    }
    
    public InstantMessage(ImSession aImSession, FileTransferDataObject ftDataObject, Date dateCreated, Date dateModified) {
        mImSessionReference = aImSession;
        // Any type other than Incoming, including a null type, makes an outgoing transfer.
        if (ftDataObject.type == FileTransferDataObject.FileTransferType.Incoming) {
            mMessageType = EInstantMessageType.IncomingFileTransfer;
        }
        else {
            mMessageType = EInstantMessageType.OutgoingFileTransfer;
            // Outgoing transfers start as read, so they never count as unread; incoming ones start
            // unread.
            mRead = true;
        }
        mDateCreated = dateCreated;
        if (mDateCreated == null)
            mDateCreated = new Date();
        
        // Unlike the text constructor, there is no null fallback here, so the modified date can be
        // null. getDeliveredDateString then returns "".
        mDateModified = dateModified;
        
        mFileTransferState = EFileTransferState.Pending;
        mFilePath = ftDataObject.filePath;
        // This must follow the mFilePath assignment, because getFileNameFromUri reads that field.
        mFileName = getFileNameFromUri();
        mFileProgress = ftDataObject.progress;
        mFileTransferHandle = ftDataObject.handle;
        
        // A reported size of 0 or less falls back to the length of the file on disk. For example,
        // a data object with fileSize -1 and a path to a 2048-byte file gives 2048.
        if(ftDataObject.fileSize > 0)
        	mFileSize = ftDataObject.fileSize;
        else{
	        File file = Factories.getIOFactory().newFile(ftDataObject.filePath);
	        mFileSize = file.length();
        }
        
        mMessage = mFileName; // For the preview list
        mErrorType = ImpsUtils.EImErrorType.eNoError;
    }
    
    /**
     * Marks delivery time by restamping the modified date with the current time, which is the time
     * getDeliveredDateString shows.
     */
    public void deliverMessage(){
    	mDateModified = new Date();
    }
    
    public ImSession getImSession() {
        return mImSessionReference;
    }

    public void setImSession(ImSession aImSession) {
    	mImSessionReference = aImSession;
    }
    
    public EInstantMessageType getMessageType() {
        return mMessageType;
    }

    public void setMessageType(@NonNull EInstantMessageType messageType) {
        mMessageType = messageType;
    }

    public String getMessage() {
        return mMessage;
    }
    
    public Date getDateCreated() {
        return mDateCreated;
    }
    
    public void setDateCreated(Date mDateCreated) {
        this.mDateCreated = mDateCreated;
    }
    
    public Date getDateModified() {
        return mDateModified;    
    }

    /**
     * Builds the date and time shown for delivery from the modified date. Both parts use the
     * device's locale formats from the app context.
     */
    public String getDeliveredDateString() {
        String lsTimeStamp="";
        String lsDateStamp="";
        String lsReturnString="";
        
        if (mDateModified != null) {
            lsDateStamp = "";
            Date  loDateToday = new Date();
            
            // if message was sent today, don't bother with date
            if ( getPureDate( mDateModified ).compareTo( getPureDate(loDateToday) ) < 0 ) {
                lsDateStamp = DateFormat.getDateFormat( Utils.getContext() ).format( mDateModified );
            }
            lsTimeStamp = DateFormat.getTimeFormat( Utils.getContext() ).format( mDateModified );

            // When the date part is empty, the result starts with a single space, for example "
            // 10:15".
            lsReturnString = String.format( "%s %s", 
                    lsDateStamp,
                    lsTimeStamp
            );
        }
        return lsReturnString;
    }    
      
    public ImpsUtils.EImErrorType getErrorType() {
        return mErrorType;
    }

    public void setErrorType( ImpsUtils.EImErrorType aErrorType ) {
    	mErrorType = aErrorType;
    }

    public BriaSipError getSipError() {
        return mSipError;    
    }
    
    public void setSipError(BriaSipError aSipError) {
    	mSipError = aSipError;
    }
    
    public boolean isRead()
    {
    	return mRead;
    }
    
    public void setRead( boolean aRead)
    {
    	mRead = aRead;
    }

    public boolean isPending() {
        return mPending;
    }
    
    public void setPending(boolean aPending) {
        mPending = aPending;
    }

    public boolean isDelivered() {
        return mDelivered;
    }

    public void setDelivered( boolean aDelivered ) {
        mDelivered = aDelivered;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setSent( boolean aSent ) {
        mSent = aSent;
    }

    public boolean isSent() {
        return mSent;
    }
    
    public void setDeleted(boolean aDeleted) {
        mDeleted = aDeleted;
    }
    
	public String getExternalId() {
		return mExternalId;
	}

	public void setExternalId( String aKey ) {
		mExternalId = aKey;
	}

    public long getXmppServerId() {
        return mXmppServerId;
    }

    public void setXmppServerId(long aId) {
        mXmppServerId = aId;
    }
    public long getXmppSyncRevision() {
    	return mXmppSyncRev;
    }
    public void setXmppSyncRevision(long aRev) {
    	mXmppSyncRev = aRev;
    }
    
    public String getXmppThreadId() {
		return mXmppThreadID;
	}

	public void setXmppThreadId(String xmppThreadID) {
		this.mXmppThreadID = xmppThreadID;
	}
	
    public String getRemoteAddress() {
    	return mRemoteAddr;
    }
    
    public void setRemoteAddress( String aJid ) {
    	mRemoteAddr = aJid;
    }

    public String getSenderDisplayName() {
        return mDisplayName;
    }

    public void setSenderDisplayName( String aDisplayName ) {
        mDisplayName = aDisplayName;
    }

	/**
	 * Truncates to local midnight in the default time zone, so two times on the same calendar day
	 * compare equal after this call.
	 */
	public static Date getPureDate( Date aMsgDateTime ) {
		Calendar loCalendar;
		
		loCalendar = Calendar.getInstance();
		loCalendar.setTime(aMsgDateTime);
        loCalendar.set( Calendar.HOUR_OF_DAY, 0 );
        loCalendar.set( Calendar.MINUTE, 0 );
        loCalendar.set( Calendar.SECOND, 0 );
		loCalendar.set( Calendar.MILLISECOND, 0 );
		
		return loCalendar.getTime();
	}
    
    /**
     * Maps the transfer state to a resource string. Pending and WaitingToAccept share one text,
     * and direction matters only for Completed and InProgress.
     */
    public String getFileTransferStateText() {   
        String text = "";
        boolean incoming = false;
        
        if (mMessageType == EInstantMessageType.IncomingFileTransfer)
            incoming = true;
        
        if (mFileTransferState == EFileTransferState.Canceled)
            text = Utils.getResourceString("tCanceled");
        else if (mFileTransferState == EFileTransferState.Pending || 
                mFileTransferState == EFileTransferState.WaitingToAccept)
        { 
            text = Utils.getResourceString("tPending");
        }
        else if (mFileTransferState == EFileTransferState.Completed) {
            if (incoming)
                text = Utils.getResourceString("tReceived");
            else
                text = Utils.getResourceString("tSent");
        }
        else if (mFileTransferState == EFileTransferState.InProgress) {
            if (incoming)
                text = Utils.getResourceString("tReceiving");
            else
                text = Utils.getResourceString("tSending");
        }
        
        return text;
    }
    
    
    public EFileTransferState getFileTransferState() {
        return mFileTransferState;
    }

    public void setFileTransferState(EFileTransferState fileTransferState) {
        this.mFileTransferState = fileTransferState;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * The name is recomputed from the new path, but the message text is replaced only when that
     * name is non-empty. A null or trailing-slash path keeps the old preview text.
     */
    public void setFilePath(String filePath) {

        mFilePath = filePath;
        mFileName = getFileNameFromUri();
        if (!TextUtils.isEmpty(mFileName)) {
            mMessage = mFileName; // For the preview list
        }
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }
    
    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }
    
    /**
     * Uses decimal steps of 1000, not 1024.
     */
    public String getFileSizeText() {
        // Need this in order to correctly calculate file size
        String[] s = {"B", "KB", "MB", "GB", "TB" };
        
        int idx = 0;
        double fileSize = mFileSize;
        String fSize = s[idx];
        
        // Worked example: 2,500,000 bytes divides to 2500 (KB), then to 2.5 (MB), giving "2.50
        // MB". A value of exactly 1000 stays "1000.00 B" because the test is strictly greater
        // than.
        while (fileSize > 1000)
        {
        	fileSize /= 1000;
        	idx++;
        	fSize = s[idx];
        }
        
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.2f", fileSize) + " " + fSize;
    }

    public int getFileProgress() {
        return mFileProgress;
    }

    public void setFileProgress(int progress) {
        this.mFileProgress = progress;
    }
    
    public int getFileTransferHandle() {
        return mFileTransferHandle;
    }

    public void setFileTransferHandle(int fileTransferHandle) {
        this.mFileTransferHandle = fileTransferHandle;
    }   
    
    /**
     * The extension test is case-insensitive, so "IMG.JPG" counts as a picture. mFileName must be
     * non-null, because it is lowercased directly.
     */
    public boolean isFileTransferPicture() {
        String fName = mFileName.toLowerCase();
        if (fName.endsWith(".jpg") || fName.endsWith(".jpeg") || fName.endsWith(".png") || fName.endsWith(".gif") || fName.endsWith(".bmp"))
            return true;
        else
            return false;
    }
    
    public boolean isFileTransfer() {
        
            if (mMessageType == EInstantMessageType.IncomingFileTransfer ||
                mMessageType == EInstantMessageType.OutgoingFileTransfer) {
                return true;
            }
        return false;
    }
    
    /**
     * Returns whatever follows the last slash, so "/sdcard/pics/a.jpg" becomes "a.jpg". A path
     * without a slash is returned unchanged, and a null path gives null.
     */
    private String getFileNameFromUri() {
        String fName = mFilePath;
        if (mFilePath != null && mFilePath.contains("/")) {
            fName = mFilePath.substring(mFilePath.lastIndexOf("/") + 1, mFilePath.length());
        }
        return fName;
    }

    public String getMsgHandle() {
        return msgHandle;
    }

    public void setMsgHandle(String msgHandle) {
        this.msgHandle = msgHandle;
    }
    
    public void setToAlert(boolean toAlert) {
        mToAlert = toAlert;
    }
    
    public boolean getToAlert() {
        return mToAlert;
    }

    public ImListItemData convertToSimpleItem() {
        return new ImListItemData(this);
    }

    /**
     * Needs both a URL and a title to be non-empty. The photo URL and the details are optional.
     */
    public boolean containsArticle() {
        return !TextUtils.isEmpty(mArticleUrl) && !TextUtils.isEmpty(mArticleTitle);
    }

    public String getArticlePhotoUrl() {
        return mArticlePhotoUrl;
    }

    public void setArticlePhotoUrl(String articlePhotoUrl) {
        mArticlePhotoUrl = articlePhotoUrl;
    }

    public String getArticleUrl() {
        return mArticleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        mArticleUrl = articleUrl;
    }

    public String getArticleTitle() {
        return mArticleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        mArticleTitle = articleTitle;
    }

    public String getArticleDetails() {
        return mArticleDetails;
    }

    public void setArticleDetails(String articleDetails) {
        mArticleDetails = articleDetails;
    }

    /**
     * Combines the creation date and the remote address with the usual multiply-by-31 step; a null
     * address contributes 0. Messages created at the same millisecond from the same sender get the
     * same value.
     */
    public int getUniqueInt() {
            int result = mDateCreated.hashCode();
            result = 31 * result + (mRemoteAddr != null ? mRemoteAddr.hashCode() : 0);
            return result;
        }

    /**
     * Uses the message text, creation date and external id, all of which have setters. Changing
     * any of them after the object is stored in a hash-based collection changes its bucket.
     */
    @Override
    public int hashCode() {
        int result = mMessage != null ? mMessage.hashCode() : 0;
        result = 31 * result + (mDateCreated != null ? mDateCreated.hashCode() : 0);
        result = 31 * result + (mExternalId != null ? mExternalId.hashCode() : 0);
        return result;
    }
}
