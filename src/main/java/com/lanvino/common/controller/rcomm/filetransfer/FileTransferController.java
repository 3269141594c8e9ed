/*
 * Bridges the SDK's SIP file transfer API to the app's observers. The SDK callbacks and the public
 * send, accept, reject and cancel actions share a list of sessions, each holding the data objects
 * of its items, and report changes through the fire helpers. The API object and the active account
 * are set only while an RCS account is registered, driven by onRcsAccountChanged and
 * onAccountStatusChanged; sendFile, cancel, accept and reject each check the API for null first.
 * An incoming transfer goes through onNewFileTransfer (session created, provisional accept), then
 * onFileTransferConfigured (item object created, waiting-to-accept fired), then accept or reject,
 * then the progress and end callbacks. An outgoing transfer starts in sendFile, which creates or
 * reuses a session and starts the SDK transfer.
 */
package com.lanvino.common.controller.rcomm.filetransfer;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlActions;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipFileTransfer;
import com.rendator.sdk.SipFileTransferApi;
import com.rendator.sdk.SipFileTransferItem;
import com.rendator.sdk.handler.SipFileTransferHandler;
import com.rendator.sdk.pb.Filetransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileTransferController extends RCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions>
		implements IFileTransferCtrlActions, SipFileTransferHandler,IAccountsCtrlObserver,IRcsCapabilityCtrlObserver {

	private static final String LOG_TAG = "FileTransferController";

	public static final int GET_FILE_FOR_FILETRANSFER = 221;

	private IController mCtrl; // owning controller
	/**
	 * Sessions for both directions. Incoming ones carry the SDK transfer handle from
	 * onNewFileTransfer, and outgoing ones the handle of a transfer made in sendFile. Each session
	 * holds the data objects of its items, which are found again by item handle.
	 */
	private List<FileTransferSession> mFileTransfers;
	/**
	 * Set only by rcsAccountAvailable and cleared by rcsAccountUnavailable. Null means no
	 * registered RCS account, so the public actions log and return early; accept and reject also
	 * fire a cancel.
	 */
	private SipFileTransferApi mSipFiletransfApi;
    /**
     * Fetched once in onStartCtrl and used to map an Account to its SDK SipAccount when the RCS
     * account comes or goes.
     */
    private RegistrationManager mRegMgr;
    /**
     * Account whose SipAccount owns the current API. The SDK callbacks read its account name or
     * nickname to stamp the objects they fire, and rcsAccountUnavailable cancels sessions only
     * while it is set.
     */
    private Account mActiveAcc;




////////////////////////////////////////////////////////
//     Contorller Command interface  implementation
////////////////////////////////////////////////////////	
	
	@Override
	public void onStartCtrl(IController aController, Context ctx) {
		
		mCtrl = aController;
		// Every start begins with an empty session list and no API; the API arrives later, when an
		// RCS account registers.
		mFileTransfers = new ArrayList<FileTransferController.FileTransferSession>();
		mSipFiletransfApi = null;
		mActiveAcc=null;

		// Registers for RCS account changes, which drive rcsAccountAvailable and
		// rcsAccountUnavailable.
		mCtrl.getRcsCapabilityCtrl().getObservable().attachObserver((IRcsCapabilityCtrlObserver)this);
        mRegMgr=SipStackManager.getInstance().getRegistrationManager();
        if (mRegMgr==null){
            Log.e(LOG_TAG,"No valid registratioManager instance!");
        }
	}

	@Override
	public void onReadyCtrl() {
		;//NADA
	}
	
	@Override
	public void onDestroyCtrl() {
		mCtrl.getAccountsCtrl().getObservable().detachObserver((IAccountsCtrlObserver)this);
	}


	@Override
	public IFileTransferCtrlActions getEvents() {
		return this;
	}



////////////////////////////////////////////////////////
//     SipFileTransferHandler implementation
////////////////////////////////////////////////////////

	@Override
	public void onFileTransferEnded(SipFileTransfer transfer, Filetransfer.FileTransferEvents.FileTransferEndedEvent fileTransferEndedEvent) {
		Log.d(LOG_TAG, "onFileTransferEnded handle:" + transfer.handle());
		// Looks the session up by transfer handle, so every item object it holds is dropped with
		// it; later accept, reject or cancel calls for those items find no session.
		FileTransferSession ses = findSession(transfer.handle());
		if (ses != null) {

			mFileTransfers.remove(ses);

			//NOTE: No event fired here.
			
		}
	}

	@Override
	public void onFileTransferItemEnded(SipFileTransferItem item, Filetransfer.FileTransferEvents.FileTransferItemEndedEvent fileTransferItemEndedEvent) {
		Log.d(LOG_TAG, "onFileTransferItemEnded handle:" + item.handle() + " endReason:"+fileTransferItemEndedEvent.getEndReason());
		// The fired object carries only the account name and the item handle, with address, path,
		// size and type left empty, so observers have to match it to their own object by handle.
		FileTransferDataObject ftobj = new FileTransferDataObject(mActiveAcc.getStr(EAccSetting.AccountName),
																	null,
																	null,
																	0,
																	null,
																	item.handle(),
																	0);
		// End reason 1300 is the only value reported as completed, with progress forced to 100;
		// any other reason reaches observers as a cancel.
		if(fileTransferItemEndedEvent.getEndReason() == 1300 )
		{
			ftobj.progress = 100;
			fireOnFileTransferCompleted(ftobj);
		}
		else
		{
			fireOnFileTransferCanceled(ftobj);
		}
	}

	@Override
	public void onFileTransferItemProgress(SipFileTransferItem item, Filetransfer.FileTransferEvents.FileTransferItemProgressEvent fileTransferItemProgressEvent) {
		
		Log.d(LOG_TAG, "onFileTransferItemProgress handle:" + item.handle() + " progress:"+fileTransferItemProgressEvent.getPercent());

		// Same minimal object as in onFileTransferItemEnded, plus the reported percent.
		FileTransferDataObject ftobj = new FileTransferDataObject(mActiveAcc.getStr(EAccSetting.AccountName),
																	null,
																	null,
																	0,
																	null,
																	item.handle(),
																	fileTransferItemProgressEvent.getPercent());
		// A percent of exactly 100 is reported as completed instead of progress; for example, 99
		// fires progress and 100 fires completed.
		if (fileTransferItemProgressEvent.getPercent() != 100) {			
			fireOnFileTransferProgress(ftobj);
		} else {
			fireOnFileTransferCompleted(ftobj);
		}
	}

	@Override
	public void onNewFileTransfer(SipFileTransfer transfer, Filetransfer.FileTransferEvents.NewFileTransferEvent newFileTransferEvent) {
		
		Log.d(LOG_TAG, "onNewFileTransfer handle:" + transfer.handle() + " address: "+newFileTransferEvent.getRemoteAddress());
		
		//only file transfers of type 1200 are handled, others are ignored
		if (newFileTransferEvent.getFileTransferType()==1200)
		{
		
			Log.i(LOG_TAG, "onNewFileTransfer ACCEPTING FileTransfer handle:" + transfer.handle());
			
			//create ONLY the session object, wait for onTransferConfigured CB to create FileTransferDataObjects!!
			FileTransferSession session = new FileTransferSession(transfer.handle(), newFileTransferEvent.getRemoteAddress());
			// The session is stored before provisionalAccept so that the later
			// onFileTransferConfigured for this handle can find it; transfers of any other type
			// get no session, and their later callbacks find nothing.
			mFileTransfers.add(session);

			// This is only a provisional accept; the full transfer.accept() is sent from accept()
			// once the user takes the item.
			transfer.provisionalAccept();		
		}
	}



	@Override
	public void onFileTransferConfigured(SipFileTransfer transfer, Filetransfer.FileTransferEvents.FileTransferConfiguredEvent fileTransferConfiguredEvent) {
		Log.d(LOG_TAG, "onFileTransferConfigured handle:" + transfer.handle() + " from: " + transfer.getState().getRemoteAddress());
		
		// A configured event without items cannot be offered to the user, so the transfer is ended
		// at once.
		if(fileTransferConfiguredEvent.getFileItemsList() == null || fileTransferConfiguredEvent.getFileItemsList().isEmpty()){
			transfer.end();
        }else{
	        // Only the first listed item is handled; any further items in the same transfer get no
	        // data object.
	        Filetransfer.SipFileTransferItemDetail itemDetail = fileTransferConfiguredEvent.getFileItemsList().get(0);
	        String remoteAddr = transfer.getState().getRemoteAddress();
			// If no session exists, for example because the type was not 1200 in
			// onNewFileTransfer, the event is ignored.
			FileTransferSession session = findSession(transfer.handle());
	        if(session != null){
                // The first configured event for an item creates its incoming object and asks
                // observers to accept it; a repeat for an item already known is taken as the
                // transfer starting.
                FileTransferDataObject ftobj = session.getItem(itemDetail.getFileTransferItemHandle());
                if(ftobj == null) {
                    // The object is stamped with the account nickname and the sender's address,
                    // which the data object prefixes with sip: if that is missing.
                    ftobj = new FileTransferDataObject(mActiveAcc.getStr(EAccSetting.Nickname),
                            remoteAddr, null, itemDetail.getFileSizeBytes(), FileTransferDataObject.FileTransferType.Incoming,
                            itemDetail.getFileTransferItemHandle(), 0);
                    // The destination is chosen now so that accept() can pass it to acceptItem;
                    // getNewFilePath numbers the name when a file with that path already exists.
                    ftobj.filePath = getNewFilePath(itemDetail.getLocalfileName());
                    // addTransferObject keeps the object even if its address differs from the
                    // session's, and only logs a warning.
                    session.addTransferObject(ftobj);
                    fireOnFileTransferWaitingToAccept(ftobj);
                }
                else{
                    fireOnFileTransferStarted(ftobj);
                }
		    }
        }
	}
	
	
	
	
////////////////////////////////////////////////////////
//     IFileTransferCtrlActions implementation
////////////////////////////////////////////////////////	

	@Override
	public FileTransferDataObject sendFile(FileTransferDataObject ftDataObject, ImSession imSession) {
		// Returns null on every failure path; on success it returns a copy of the input that was
		// registered in the session.
		FileTransferDataObject object = null;
		Log.d(LOG_TAG, "sendFile");
		if (ftDataObject == null){
			Log.e(LOG_TAG, "ivalid ftDataObject is null");
		} else if (TextUtils.isEmpty(ftDataObject.filePath) == true || TextUtils.isEmpty(ftDataObject.address)) {
			Log.e(LOG_TAG, "ftDataObject is not initialized properly!");
		} else if (mSipFiletransfApi == null) {
			Log.e(LOG_TAG, "mSipFiletransfApi is null. No valid SIP account registered.");
		} else {
			
			// check if we have any session already
			FileTransferSession session = null;
			SipFileTransfer transfer = null;
			// A handle of -1 marks a new send. Any other handle asks to reuse a session found by
			// remote address, provided the SDK still knows a transfer with that handle.
			if (ftDataObject.handle != -1) {

				session = findSession(ftDataObject.address);
				if (session != null) {
					// OK we have a session
					transfer = mSipFiletransfApi.getFileTransfer(ftDataObject.handle);
					if (transfer == null) {
						// NOK, the session is invalid
						mFileTransfers.remove(session);
					}
				}
			}
			
			// Reached for new sends, unknown addresses and stale handles alike. The new session
			// has no address yet, so the first object added to it supplies one.
			if (transfer == null) {
				// create new transfer
				transfer = mSipFiletransfApi.newFileTransfer();
				session = new FileTransferSession(transfer.handle());
                // Outgoing sessions are flagged here; sessions from onNewFileTransfer keep the
                // default incoming flag.
                session.setIsIncoming(false);
				mFileTransfers.add(session);
			}
			
			File filetosend = Factories.getIOFactory().newFile(ftDataObject.filePath);
			// Only an existing regular file is sent; for anything else the error is logged and
			// null is returned.
			if (filetosend.isFile()==true){
				// this is a valid file, send it
				
				SipFileTransferItem item = transfer.newFileTransferItem(filetosend);
				Log.d(LOG_TAG, "sendFile - new File Transfer Item " + ftDataObject.filePath);
				transfer.addParticipant(ftDataObject.address);
				Log.d(LOG_TAG, "sendFile - add participant " + ftDataObject.address);
				// An unassigned handle takes the item handle, so that later cancel, accept and
				// progress lookups by item match. If the SDK gives an item handle of 0 or less,
				// the transfer handle is used instead. This also updates the caller's object.
				if (ftDataObject.handle == -1){
					ftDataObject.handle = item.handle();
					if (ftDataObject.handle<=0){
						ftDataObject.handle = transfer.handle();
					}
				}
				
				// A copy is stored, so the session and the observers share one object that is
				// distinct from the caller's.
				object = ftDataObject.copy();				
				if (session != null) {
					session.addTransferObject(object);
				} else {
					Log.e(LOG_TAG, "session is not initialized!");
				}

				// Observers get the pending event, together with the IM session, before start() is
				// called on the transfer.
				fireOnFileTransferPending(object, imSession);
				transfer.start();
				Log.d(LOG_TAG, "sendFile - transfer started");
				
			} else {
				Log.e(LOG_TAG, "File can't be found: " + ftDataObject.filePath);
			}
		}
		
		return object;
	}

	@Override
	public boolean cancelFileTransfer(FileTransferDataObject ftDataObject) {
		Log.d(LOG_TAG, "cancelFileTransfer");
		boolean result = false;
		
		// -1 means the object never got a handle, so no session can hold it and the result stays
		// false.
		if(ftDataObject.handle == -1){
			Log.e(LOG_TAG, "Invalid item handle: " + ftDataObject.handle + ". ");
		}else {
		    // Sessions are found by item handle, the value that sendFile and
		    // onFileTransferConfigured put into the objects.
		    FileTransferSession session = findSessionByItemId(ftDataObject.handle);
		    if(session == null){
		    	Log.e(LOG_TAG, "No session found for this item " + ftDataObject.handle);
		    }else{
		    	SipFileTransfer transfer = null;
		    	if(mSipFiletransfApi != null) {
		    		transfer = mSipFiletransfApi.getFileTransfer(session.getSessionId());
		    	}else
		    		Log.e(LOG_TAG, "mSipFiletransfApi is null. No valid SIP account registered.");

		    	// Observers are told of the cancel and the session is dropped even when no SDK
		    	// transfer is found; only the return value says whether a transfer was actually
		    	// ended.
		    	fireOnFileTransferCanceled(ftDataObject);
		    	mFileTransfers.remove(session);	
		    	
		    	if(transfer != null) {
                    result = true;
		    		transfer.end();
		    		Log.d(LOG_TAG, "transfer ended");
		    	} else{
		    		Log.e(LOG_TAG, "No SipFileTransfer oject found for handle " + session.getSessionId());
                }
		    }
		}
		
		return result;
	}

	@Override
	public void accept(FileTransferDataObject ftdo) {
		if (mSipFiletransfApi == null) {
			Log.e(LOG_TAG, "mSipFiletransfApi is null. No valid SIP account registered.");
			// Without an API the offer cannot be taken, so observers see it as canceled.
			fireOnFileTransferCanceled(ftdo);
		} else {
			FileTransferSession ses = findSessionByItemId(ftdo.handle);
			// An unknown item or transfer handle changes nothing and fires nothing.
			if (ses != null) {
				SipFileTransfer transfer = mSipFiletransfApi.getFileTransfer(ses.getSessionId());
				if (transfer != null) {
					SipFileTransferItem item = transfer.getFileTransferItem(ftdo.handle);
					Log.i(LOG_TAG, "accept FileTransferItem handle:" + item.handle() + " path:"+ftdo.filePath);
					// The item is accepted into the path chosen in onFileTransferConfigured before
					// the transfer itself is accepted; observers then hear that the transfer has
					// started.
					item.acceptItem(Factories.getIOFactory().newFile(ftdo.filePath));
					transfer.accept();
					fireOnFileTransferStarted(ftdo);
				}
			}
		}
	}

	@Override
	public void reject(FileTransferDataObject ftdo) {
		if (mSipFiletransfApi == null) {
			Log.e(LOG_TAG, "mSipFiletransfApi is null. No valid SIP account registered.");
			fireOnFileTransferCanceled(ftdo);
		} else {
			FileTransferSession ses = findSessionByItemId(ftdo.handle);
			if (ses != null) {
				SipFileTransfer transfer = mSipFiletransfApi.getFileTransfer(ses.getSessionId());
				if (transfer != null) {
					//reject the item at SDK level so that the file data are not accepted
					SipFileTransferItem item = transfer.getFileTransferItem(ftdo.handle);
					item.rejectItem();
					// Only the item is rejected; the session stays in the list until the SDK
					// reports that the transfer ended.
					fireOnFileTransferCanceled(ftdo);
				}
			}
		}
	}
	
	
	
////////////////////////////////////////////////////////
//	   Utilities
////////////////////////////////////////////////////////
	
	private void rcsAccountAvailable(Account account) {
        // Resolves the Account to its SDK SipAccount, then to the per-account file transfer API.
        SipAccount activeSipAcc = mRegMgr.getSipAccount(account);
        if (activeSipAcc != null) {
            // Overwrites any earlier API. If this returns null, the field is left null and
            // mActiveAcc keeps its old value.
            mSipFiletransfApi=SipFileTransferApi.get(activeSipAcc);
            if (mSipFiletransfApi != null){
                //now we have a valid SipFileTransferApi object
                mActiveAcc=account;

                // Registering as handler routes the SDK callbacks above to this controller.
                mSipFiletransfApi.addHandler(this);
                //Note: we DO NOT create sessions for incoming file transfers here, it happens in the CB
            }
            else{
                Log.e(LOG_TAG,"Can not get FileTransferApi object for sip account "+activeSipAcc.toString());
            }
        } else{
            Log.w(LOG_TAG,"No Active Sip Account");
        }
    }

    private void rcsAccountUnavailable(Account account) {

        //first cancel all "ongoing" sessions
        if (mActiveAcc!=null && mFileTransfers!=null && !mFileTransfers.isEmpty()){
            // Each session, incoming or outgoing, is reported canceled with its transfer handle,
            // not an item handle, as the object's handle; the list is then emptied.
            for (FileTransferSession session : mFileTransfers) {
                //first cancel all ft for this session
                FileTransferDataObject ftobj = new FileTransferDataObject(mActiveAcc.getStr(EAccSetting.AccountName),
                        null,
                        null,
                        0,
                        null,
                        session.getSessionId(),
                        0);
                fireOnFileTransferCanceled(ftobj);
            }
            mFileTransfers.clear();
        }
        //now the socket
        if (account!=null){
            SipAccount activeSipAcc = mRegMgr.getSipAccount(account);
            // The API is detached only if it belongs to this account's SipAccount, so another
            // account going away leaves the active one in place.
            if (activeSipAcc!=null && mSipFiletransfApi != null && mSipFiletransfApi.getAccount().equals(activeSipAcc)){
                mActiveAcc=null;
                mSipFiletransfApi.removeHandler(this);
                mSipFiletransfApi = null;
            }
        }else{
            //Force cleanup!!!
            mActiveAcc=null;
            // A null account, passed from onRcsAccountChanged, detaches whatever API is present.
            if (mSipFiletransfApi != null){
                mSipFiletransfApi.removeHandler(this);
                mSipFiletransfApi = null;
            }
        }

    }

    /**
     * Linear search by transfer handle; returns the first match or null.
     */
    private FileTransferSession findSession(int id) {
		for (FileTransferSession session : mFileTransfers) {
			if (session.getSessionId() == id) {
				return session;
			}
		}
		return null;
	}

	/**
	 * Matches on remote address. The address must not be null, and sessions whose address is still
	 * null never match.
	 */
	private FileTransferSession findSession(String address) {
		for (FileTransferSession session : mFileTransfers) {
			if (address.equals(session.getRemoteAddress())) {
				return session;
			}
		}
		return null;
	}
	
	/**
	 * Scans every session's items for this item handle and returns the session holding the first
	 * match, or null.
	 */
	private FileTransferSession findSessionByItemId(int id){
		for (FileTransferSession session: mFileTransfers){
			FileTransferDataObject object = session.getItem(id);
			if(object != null){
				return session;
			}
		}
		return null;
	}

    /**
     * Pictures, judged by extension, go to the app's folder under the public DCIM directory. All
     * other files go to ReceivedFiles under the app's folder on external storage. The folder is
     * created if it does not exist.
     */
    private String getNewFilePath(String fileName){
        String recivedFilesDirPath;
        if (isFileTransferPicture(fileName)) {
            recivedFilesDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    + "/" + Utils.getApplicationName();
        } else {
            recivedFilesDirPath = Environment.getExternalStorageDirectory() + "/" + Utils.getApplicationName() + "/ReceivedFiles";
        }

        File path = Factories.getIOFactory().newFile(recivedFilesDirPath);
        if (!path.exists()) {
            path.mkdirs();
        }

        // the name comes from the remote side, keep only its last path component
        String filePath = recivedFilesDirPath + "/" + new File(fileName).getName();
        // Starts at index 0, so the plain name is kept unless a file with that path already
        // exists.
        return checkFilePath(filePath, 0);
    }

    /**
     * Adds a counter recursively until the path is free. Index 1 inserts (1) before the extension,
     * and higher indexes replace the number between the last parentheses. For example, /d/a.jpg
     * already taken gives /d/a(1).jpg, and if that is taken too, /d/a(2).jpg; /d/notes becomes
     * /d/notes(1). An empty uri returns null.
     */
    private String checkFilePath(String uri, int index) {
        String retVal = null;
        if(!TextUtils.isEmpty(uri)) {
            retVal = uri;
            if(index == 1) {
                // names without an extension get the counter appended at the end
                int dot = uri.lastIndexOf(".");
                // A dot before the last slash belongs to a folder name, not an extension. For
                // /d.x/notes, the dot is at 2 and the slash at 4, so the counter goes at the end.
                if (dot <= uri.lastIndexOf("/"))
                    dot = uri.length();
                retVal = uri.substring(0, dot) + "(" + index + ")"
                        + uri.substring(dot, uri.length());
            }
            else if(index > 1)
                retVal = uri.substring(0, uri.lastIndexOf("(") + 1) +
                        index + uri.substring(uri.lastIndexOf(")"), uri.length());
            if (fileAlreadyExists(retVal))
                retVal = checkFilePath(retVal, index + 1);
        }
        return retVal;
    }

    private boolean fileAlreadyExists(String uri) {
        File file = Factories.getIOFactory().newFile(uri);
        return file.exists();
    }

	private boolean isFileTransferPicture(String fileName) {
        // The suffix check ignores case, so PHOTO.JPG counts as a picture.
        String fName = fileName.toLowerCase();
        return fName.endsWith(".jpg") || fName.endsWith(".jpeg") || fName.endsWith(".png") ||
                fName.endsWith(".gif") || fName.endsWith(".bmp");
    }
	
	/**
	 * Each fire helper wraps one observer method in an action handed to notifyObserver; the
	 * captured object is passed as is, so all observers get the same reference.
	 */
	private void fireOnFileTransferStarted(final FileTransferDataObject ftobject) {
		notifyObserver(new INotificationAction<IFileTransferCtrlObserver>() {
			@Override
			public void execute(IFileTransferCtrlObserver obs) {
				obs.onFileTransferStarted(ftobject);
			}
		});
	}

	private void fireOnFileTransferCompleted(final FileTransferDataObject ftobject) {
		notifyObserver(new INotificationAction<IFileTransferCtrlObserver>() {
			@Override
			public void execute(IFileTransferCtrlObserver obs) {
				obs.onFileTransferCompleted(ftobject);
			}
		});
	}

	private void fireOnFileTransferCanceled(final FileTransferDataObject ftobject) {
		notifyObserver(new INotificationAction<IFileTransferCtrlObserver>() {
			@Override
			public void execute(IFileTransferCtrlObserver obs) {
				obs.onFileTransferCanceled(ftobject);
			}
		});
	}

	private void fireOnFileTransferPending(final FileTransferDataObject ftobject, final ImSession imSession) {
		notifyObserver(new INotificationAction<IFileTransferCtrlObserver>() {
			@Override
			public void execute(IFileTransferCtrlObserver obs) {
				obs.onFileTransferPending(ftobject, imSession);
			}
		});
	}

	private void fireOnFileTransferWaitingToAccept(final FileTransferDataObject ftobject) {
		notifyObserver(new INotificationAction<IFileTransferCtrlObserver>() {
			@Override
			public void execute(IFileTransferCtrlObserver obs) {
				obs.onFileTransferWaitingToAccept(ftobject);
			}
		});
	}

	private void fireOnFileTransferProgress(final FileTransferDataObject ftobject) {
		notifyObserver(new INotificationAction<IFileTransferCtrlObserver>() {
			@Override
			public void execute(IFileTransferCtrlObserver obs) {
				obs.onFileTransferProgress(ftobject);
			}
		});
	}

////////////////////////////////////////////////////////
//				FileTransferSession
////////////////////////////////////////////////////////

	class FileTransferSession {
		/**
		 * Transfer handle from the SDK; sendFile and the SDK callbacks look sessions up by it.
		 */
		private int mFileTransferHandle;
		/**
		 * May start null for outgoing sessions; the first added object then sets it.
		 */
		private String mRemoteAddress;
		/**
		 * Data objects of this transfer's items, matched by their handle field.
		 */
		private List<FileTransferDataObject> mItems;
        /**
         * True by default; sendFile sets it to false for its sessions.
         */
        private boolean isIncoming = true;


		public FileTransferSession(int handle) {
			mFileTransferHandle = handle;
			mItems = new ArrayList<FileTransferDataObject>();
			mRemoteAddress = null;
		}

		public FileTransferSession(int handle, String address) {
			mFileTransferHandle = handle;
			mItems = new ArrayList<FileTransferDataObject>();
			mRemoteAddress = address;
		}

		public boolean hasAnyItem() {
			return mItems.isEmpty() == false;
		}

		public int getSessionId() {
			return mFileTransferHandle;
		}

		/**
		 * Returns the first item whose handle matches, or null.
		 */
		public FileTransferDataObject getItem(int handle) {
			for (FileTransferDataObject robj : mItems) {
				if (robj.handle == handle) {
					return robj;
				}
			}

			return null;
		}

		public String getRemoteAddress() {
			return mRemoteAddress;
		}

		public void addTransferObject(FileTransferDataObject object) {
			// A differing address is only logged; the object is added in every case.
			if (mRemoteAddress != null && mRemoteAddress.equals(object.address) == false){
				Log.w("FileTransferSession", "Remote address mismatching: mRemoteAddress=" + mRemoteAddress + ", object.address=" + object.address);				
			} else if (mRemoteAddress == null) {
				mRemoteAddress = object.address;
			}
			mItems.add(object);
		}

		public void removeTransferObject(FileTransferDataObject object) {
			mItems.remove(object);
		}

        public boolean isIncoming() {
            return isIncoming;
        }

        public void setIsIncoming(boolean isIncoming) {
            this.isIncoming = isIncoming;
        }
	}

////////////////////////////////////////////////////////
//		IRcsCapabilityCtrlObserver 
////////////////////////////////////////////////////////
	/**
	 * an RCS account has changed
	 */
	@Override
	public void onRcsAccountChanged(Account rcsAccount) {
	    // A null account, or one that is not registered, goes to rcsAccountUnavailable; a null
	    // account there forces the API to be detached.
	    if (rcsAccount != null && rcsAccount.isRegistered())
	    {
	        rcsAccountAvailable(rcsAccount);
	    } else
	    {
	        rcsAccountUnavailable(rcsAccount);
	    }
	}
	/**
	 * Registration status of one of the accounts has changed
	 * @param account
	 */
	@Override
	public void onAccountStatusChanged(Account account) {
	    // Accounts the capability controller does not report as RCS are ignored. For RCS accounts,
	    // any status other than Registered counts as unavailable.
	    if(mCtrl.getRcsCapabilityCtrl().getEvents().isRcsAccount(account))
	    {
	        if(account.getAccountStatus() == EAccountStatus.Registered)
	        {
	            rcsAccountAvailable(account);
	        }
	        else
	        {
	            rcsAccountUnavailable(account);
	        }
	    }
	}
	
	
////////////////////////////////////////////////////////
//		Unused observer callbacks
////////////////////////////////////////////////////////    
	
	/**
	 * current primary account has changed.
	 * @param primaryAccount
	 */
	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {
		//UNUSED
	}

	/**
	 * List of accounts has been updated.
	 * @param changes
	 */
	@Override
	public void onAccountsChanged(AccountsChangeInfo changes) {
		//UNUSED
	}

	/**
	 * Voice vail number of the account  has changed
	 * @param voiceMail - The new voice mail number
	 */
	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
		//UNUSED

	}

	/**
	 * An error has occured during VPN connection establishement
	 * @param errorCode
	 * @param errorMessage
	 */
	@Override
	public void onVpnConnectionFailed(int errorCode, String errorMessage) {
		//UNUSED
	}

	@Override
	public void onRcsCapabilitiesChanged() {
		//UNUSED
	}

}
