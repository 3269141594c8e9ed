package com.lanvino.common.util;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.gd.GoodFileUtils;
import com.lanvino.common.mdm.nomdm.DefaultIOFactory;
import com.lanvino.common.util.http.EHttpOperationType;
import com.lanvino.common.util.http.sendlog.HttpOperation;
import com.lanvino.common.util.http.sendlog.IHttpOperationObserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the app's log files into a zip, uploads it over HTTP, and can also post a simplified log.
 * Every outcome is reported through ISendLogObserver. Archive results reach the observer via
 * mHandler, which is bound to the Looper of the thread that constructs this object, so that thread
 * must have a Looper.
 */
public class SendLog implements IHttpOperationObserver, Runnable
{
	private static final String LOG_TAG = "SendLog";

	private static final int MSG_ARCHIVE_CREATED = 1;
	private static final int MSG_ARCHIVE_FAILED = 2;
	private static final int MSG_ARCHIVE_CANCELED = 3;
	private static final int BUFFER_SIZE = 8 * 8 * 1024;
	private static final String ARCHIVE_FILENAME = "Bria-temp.zip";	
	private static final String FILE_EXT = ".zip";
	
	private static final String SERVER_URL = "https://logs.vendor.example/androidlogs";

	private ISendLogObserver mObserver;
	private Handler mHandler = new SendLogHandler(this);

	private Thread mCreateArchiveThread;
	/**
	 * cancel() writes this and the archive thread reads it between files and between buffer
	 * chunks, hence volatile.
	 */
	private volatile boolean mCancelOperation;
	private boolean mSendSimplified;
	private boolean mSendToCustomerServer;

	HttpOperation mCheckLogDirOperation;
	HttpOperation mCreateLogDirOperation1;
	HttpOperation mCreateLogDirOperation2;
	HttpOperation mSendLogOperation;
	HttpOperation mSendSimplifiedLogOperation;
	
	private String token;
	private String serverURL_4Simplified = null;
	private String domain_4Simplified = null;
	private String user_4Simplified = null;
	
	private String postUser_4Simplified = null; 
	private String postPass_4Simplified = null;
	
	private String httpUserAgent;
	private String mStrUsername;
	private String mStrSipDomain;
	
	private boolean mRegularLogSent;/**< Flag that identify whether the regular log file has already been successfully sent to the server.*/
	
	/**
	 * Class constructor
	 * @param username - user name used in the log file name on server.
	 * @param domain   - SIP domain used in the log path on server.
	 * @param userAgent - HTTP user agent used for requests.
	 * @param sendSimplified	flag indicating whether send simplified log
	 * @param sendToCustomerServer - flag indicating whether only the simplified log is sent to the customer server
	 */
	
	public SendLog(String username, String domain, String userAgent, boolean sendSimplified, boolean sendToCustomerServer)
	{
		mStrUsername = username;
		mStrSipDomain = domain;
		httpUserAgent = userAgent;
		mSendSimplified = sendSimplified;
		// Customer-server mode exists only together with the simplified log; passing true without
		// sendSimplified has no effect.
		mSendToCustomerServer = sendToCustomerServer && sendSimplified;
	}

	public void setObserver(ISendLogObserver observer)
	{
		mObserver = observer;
	}
	
	public void setParams4SimplifiedLog(String serverURL, String domain, String user, String postUser, String postPass) {
		this.serverURL_4Simplified = serverURL;
		this.domain_4Simplified = domain;
		this.user_4Simplified = user;
		
		postUser_4Simplified = postUser;
		postPass_4Simplified = postPass;
		
		// An empty domain falls back to the primary account's SIP domain, so it fails the
		// readiness check only if that is empty too.
		if (TextUtils.isEmpty(domain)) {
			Log.d(LOG_TAG, "setParams4SimplifiedLog() Domain is null, using primary account domain instead: " + mStrSipDomain);
			this.domain_4Simplified = mStrSipDomain;
		}
		
		// This can only switch the simplified log off when a parameter is missing; it never turns
		// it on if the constructor left it off.
		if (mSendSimplified)
			mSendSimplified = simplifiedLogParametersReady();
	}

	/**
	 * Calculate path to logs folder on server for current domain
	 * @return path to logs folder on server
	 */
	private String getLogPath()
	{
		StringBuilder buff = new StringBuilder();
		// Spaces become underscores and an empty domain becomes "_unknown"; e.g. app "My App" with
		// domain "example.com" gives "My_App/example.com".
		String appName = Utils.getApplicationName().replace(' ', '_');
		
		buff.append(appName);
		buff.append('/');
		buff.append(mStrSipDomain.length() > 0? mStrSipDomain : "_unknown");

		return buff.toString();
	}

	/**
	 * Calculate log file name on server
	 * @param token - random hex string to prevent files overwriting
	 * @return log file name
	 */
	private String getLogName(String token)
	{
		// Builds "user_device_TOKEN.zip", e.g. "user1_<id>_1A2B3C4D.zip". The device part and its
		// underscore are dropped when no id is available, and an empty user becomes "_unknown".
		StringBuilder buff = new StringBuilder(100);
		String deviceId = null;
		
		// acquire device id
		try
		{
			deviceId = Utils.getDeviceId();
		} 
		catch (Exception e)
		{	// proceed without device id but log it
			Log.w(LOG_TAG, "Error: Device ID could not have been acquired.", e);}
		
		buff.append(mStrUsername.length() > 0? mStrUsername : "_unknown");
		buff.append('_');
		
		if(deviceId != null)
		{
			buff.append(String.valueOf(deviceId));
			buff.append('_');
		}
		
		buff.append(token);
		buff.append(FILE_EXT);
		
		buff.trimToSize();
		return buff.toString();
	}

	/**
	 * Send log file. Log file is archive
	 * 
	 * @return true if sending process started successfully, false if error was occurred
	 */
	public boolean sendLog()
	{
		// Without an observer no result could be reported, so nothing is started. Archiving runs
		// on its own thread; the HTTP steps after it are chained through the observer callbacks
		// below.
		if (mObserver == null)
			return false;

		mCreateArchiveThread = new Thread(this);
		mCreateArchiveThread.setName("CreateArchiveThread");
		mCreateArchiveThread.start();
		return true;
	}

	/**
	 * Stop all active operations, called by GUI when user press cancel button
	 * 
	 * @return true if all operations canceled, false if error occurred
	 */
	public boolean cancel()
	{
		// Only the flag stops the archive thread; it ends after its current chunk and is not
		// joined here.
		if (mCreateArchiveThread != null && mCreateArchiveThread.isAlive())
		{
			mCancelOperation = true;
			mCreateArchiveThread = null;
		}

		// Each regular-upload step also removes the local archive; the simplified upload leaves it
		// alone.
		if (mCheckLogDirOperation != null)
		{
			mCheckLogDirOperation.cancel();
			deleteArchive();
		}

		if (mCreateLogDirOperation1 != null)
		{
			mCreateLogDirOperation1.cancel();
			deleteArchive();
		}

		if (mCreateLogDirOperation2 != null)
		{
			mCreateLogDirOperation2.cancel();
			deleteArchive();
		}

		if (mSendLogOperation != null)
		{
			mSendLogOperation.cancel();
			deleteArchive();
		}
		
		if (mSendSimplifiedLogOperation != null)
		{
			mSendSimplifiedLogOperation.cancel();
		}

		// The observer hears of the cancel even when nothing was running, and true is always
		// returned.
		if(mObserver != null)
			mObserver.onSendLogCanceled();
		
		return true;
	}

	private ZipOutputStream createArchive() throws FileNotFoundException
	{
		// Written under ARCHIVE_FILENAME; sendLogToServer and deleteArchive find it by that same
		// name.
		OutputStream dest = Utils.getContext().openFileOutput(ARCHIVE_FILENAME, Utils.getCreatePrivateFileMode());
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest, BUFFER_SIZE));

		return out;
	}

	/**
	 * Add all files from list to zip file<br>
	 * This is synchronous method, it runs while all files will be added to archive.
	 * 
	 * @param out
	 *            - archive, all files will be added to it.
	 * @param list
	 *            - list of files to be added to the archive
	 * @return false if canceled, true if all files were added to the archive
	 * @throws IOException 
	 */
	private boolean addFilesToArchive(ZipOutputStream out, List<String> list) throws FileNotFoundException, IOException
	{
		// One buffer serves every file. Cancellation is checked before each file and each chunk,
		// so a cancel leaves a partial archive and returns false.
		byte data[] = new byte[BUFFER_SIZE];
		ListIterator<String> iterator = list.listIterator();

		// Does not check if file was exist while flow go :(
		while (iterator.hasNext() && !mCancelOperation)
		{
			String elem = iterator.next();
			// Decrypt Bria log file
			if (Utils.isGoodDynamicsBuild() && elem.equals(Log.getFileName())) {
				File log = Factories.getIOFactory().newFile(Log.getFilePath());
				String temporaryLogPath = Log.getDirectory() + File.separatorChar + Log.getFileName();
				GoodFileUtils.decryptGoodFile(log, temporaryLogPath);
			}

			// Uses DefaultIOFactory because this request does not require GD encryption.
			InputStream fi = new DefaultIOFactory().openInputStream(Utils.getContext(), elem);
			BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
			// The entry name is the list element as given, so archive paths mirror the names from
			// Log.getFileList().
			ZipEntry entry = new ZipEntry(elem);
			out.putNextEntry(entry);
			int count;
			int total = 0;
			while (((count = origin.read(data, 0, BUFFER_SIZE)) != -1) && !mCancelOperation)
			{
				out.write(data, 0, count);
				total += count;
			}
			origin.close();
		}
		return !mCancelOperation;
	}

	@Override
	public void run()
	{
		try
		{
			// Save system log files to files directory
			Log.saveSystemLog();
			
			ZipOutputStream zip = createArchive();
			List<String> fileList = Log.getFileList();
			// A null or empty file list is reported as a failure rather than producing an empty
			// archive.
			if (fileList != null && !fileList.isEmpty())
			{
				if (!addFilesToArchive(zip, fileList))
				{
					// canceled
					mHandler.sendMessage(mHandler.obtainMessage(MSG_ARCHIVE_CANCELED));
				}
				else
				{
					// The zip is closed only on success, before the handler starts the upload.
					zip.close();
					mHandler.sendMessage(mHandler.obtainMessage(MSG_ARCHIVE_CREATED));
				}
			}
			else
			{
				Log.e(LOG_TAG, "File list is empty");
				BriaError error = new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, "File list empty");
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ARCHIVE_FAILED, error));
			}
		}
		catch (IOException e)
		{
			BriaError error = new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, e.getLocalizedMessage());
			// Any I/O error while archiving is reported as archive-creation failure with the
			// exception's message.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_ARCHIVE_FAILED, error));
		}
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep SendLog alive; if
	 * it has been collected the message is dropped.
	 */
	private static class SendLogHandler extends Handler
	{
		private final WeakReference<SendLog>	mWeakReference;

		public SendLogHandler(SendLog outerInstance)
		{
			mWeakReference = new WeakReference<SendLog>(outerInstance);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			SendLog outerInstance = mWeakReference.get();
			if (outerInstance == null)
				return;

			switch (msg.what)
			{
				// Customer-server mode skips the regular upload entirely. If
				// setParams4SimplifiedLog has since turned the simplified log off, nothing can be
				// sent and the observer is told it failed.
				case MSG_ARCHIVE_CREATED:
					//In case we send only simplified version
					if(outerInstance.mSendToCustomerServer) {
						outerInstance.mRegularLogSent = false;
						
						if(outerInstance.mSendSimplified) {
							outerInstance.sendSimplifiedLogToServer();					
						}
						else {
							outerInstance.mObserver.onSendLogFailed();
						}						
					}
					else {
						outerInstance.mObserver.onSendLogArchiveCreated();
						outerInstance.checkLogDir();
					}
					
					break;
					
				case MSG_ARCHIVE_FAILED:
					outerInstance.mObserver.onSendLogArchiveCreationFailed();
					break;
			}
		}
	}

	private void checkLogDir()
	{
		// First step of the regular upload: a HEAD on "app/domain". Success goes straight to the
		// PUT; a 404 starts folder creation in onHttpOperationFailed.
		String url = String.format("%s/%s", SERVER_URL, getLogPath());

		// URLs are written to the debug log only in trial-licensed builds.
		boolean isTrialBuild = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
		if (isTrialBuild)
			Log.d(LOG_TAG, "checkLogDir() url=" + url);

		mCheckLogDirOperation = new HttpOperation(EHttpOperationType.EHttpHead, url, httpUserAgent);
		mCheckLogDirOperation.setObserver(this);
		boolean result = mCheckLogDirOperation.sendRequest();

		if(!result)
		{
			mObserver.onSendLogFailed();
		}
	}

	private void createLogDirLevel1()
	{
		// Creates only the application folder; the domain folder under it comes next from
		// createLogDirLevel2, on success or on a 405 reply.
		String appName = Utils.getApplicationName().replace(' ', '_');
		String url = String.format("%s/%s", SERVER_URL, appName);

		boolean isTrialBuild = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
		if (isTrialBuild)
			Log.d(LOG_TAG, "createLogDirLevel1() url=" + url);

		mCreateLogDirOperation1 = new HttpOperation(EHttpOperationType.EHttpMakeDir, url, httpUserAgent);
		mCreateLogDirOperation1.setObserver(this);
		boolean result = mCreateLogDirOperation1.sendRequest();

		if(!result)
		{
			mObserver.onSendLogFailed();
		}
	}

	private void createLogDirLevel2()
	{
		String url = String.format("%s/%s", SERVER_URL, getLogPath());

		boolean isTrialBuild = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
		if (isTrialBuild)
			Log.d(LOG_TAG, "createLogDirLevel2() url=" + url);

		mCreateLogDirOperation2 = new HttpOperation(EHttpOperationType.EHttpMakeDir, url, httpUserAgent);
		mCreateLogDirOperation2.setObserver(this);
		boolean result = mCreateLogDirOperation2.sendRequest();

		if(!result)
		{
			mObserver.onSendLogFailed();
		}
	}

	private void sendLogToServer()
	{
		// Eight random hex characters, upper-cased, e.g. "1A2B3C4D". The token keeps server file
		// names distinct and is handed back to the observer on success. The simplified upload
		// reuses it, and extractLogReferenceNumber expects this same length.
		token = Utils.makeRandomHex(8);
		token = token.toUpperCase();
		
		String url = String.format("%s/%s/%s", SERVER_URL, getLogPath(), getLogName(token));

		boolean isTrialBuild = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
		if (isTrialBuild)
			Log.d(LOG_TAG, "sendLogToServer() url=" + url);

		mSendLogOperation = new HttpOperation(EHttpOperationType.EHttpPut, url, httpUserAgent);
		mSendLogOperation.setObserver(this);
		mSendLogOperation.setUserDataString(token);
		// Same file that createArchive wrote and deleteArchive removes.
		String fn = Utils.getFilesDirectory() + File.separatorChar + ARCHIVE_FILENAME;
		
		File f = new File(fn);
		mSendLogOperation.setRequestBodyFile(f);
		boolean result = mSendLogOperation.sendRequest();
		
		Log.d(LOG_TAG, "sendLogToServer() " + "token=" + token + ", result=" + (result ? "success" : "fail"));

		if (!result)
		{
			mObserver.onSendLogFailed();
		}
	}
	
	private void sendSimplifiedLogToServer()
	{
		// Keeps the token from the regular upload when there was one, so both uploads report the
		// same reference.
		if(token == null) {
			token = Utils.makeRandomHex(8);
			token = token.toUpperCase();
		}
		
		String encoding = "UTF-8";
		String appName = Utils.getApplicationName();
		String userFixed = "";
		// Only the app name and user are URL-encoded; domain, token and device hash go into the
		// query as they are. If UTF-8 were unsupported, the user would stay empty and the app name
		// raw.
		try {
			appName = URLEncoder.encode(appName, encoding);
			userFixed = URLEncoder.encode(this.user_4Simplified, encoding);			
		}
		catch(UnsupportedEncodingException ex) {
			Log.e(LOG_TAG, "sendSimplifiedLogToServer() UnsupportedEncodingException: " + encoding);
		}
		
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("user",   userFixed);
		paramsMap.put("domain", this.domain_4Simplified);
		paramsMap.put("token",  token);
		paramsMap.put("device", Utils.getHashedDeviceId());
		paramsMap.put("app",    appName);
		
		String url = serverURL_4Simplified + "?";
		Iterator<String> iter = paramsMap.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			url += key + "=" + paramsMap.get(key) + "&";
		}
		url = url.substring(0, url.length() - 1);
		

		mSendSimplifiedLogOperation = new HttpOperation(EHttpOperationType.EHttpPost4Simplified, url, httpUserAgent);
		mSendSimplifiedLogOperation.setObserver(this);
		mSendSimplifiedLogOperation.setUserDataString(token);
		mSendSimplifiedLogOperation.setPostUsernameAndPass(this.postUser_4Simplified, this.postPass_4Simplified);


		//Determine path to file that will be send to server
		File f;
		// In customer-server mode the archive is discarded and the system log file is sent in
		// place of the simplified log file.
		if (mSendToCustomerServer) {
			deleteArchive();
			f = Factories.getIOFactory().newFile(Log.getSystemFilePath());
		} else {
			f = Factories.getIOFactory().newFile(Log.getSimplifiedFilePath());
		}


		Log.d(LOG_TAG, "sendSimplifiedLogToServer() url=" + url + " , file=" + f.getPath());


		//Prepare it correctly so that it is possible to set attachment
		if (Utils.isGoodDynamicsBuild()) {
			if (!decryptAndAttachLog(f)) {
				mObserver.onSendLogFailed();
				return;
			}
		} else {
			mSendSimplifiedLogOperation.setRequestBodyFile(f);
		}

		boolean result = mSendSimplifiedLogOperation.sendRequest();

		if (!result) {
			mObserver.onSendLogFailed();
		}
	}
	
	private boolean simplifiedLogParametersReady() {
		Log.d(LOG_TAG, String.format("simplifiedLogParametersReady() url=%s, domain=%s, user=%s, postUser=%s", serverURL_4Simplified, domain_4Simplified, user_4Simplified, postUser_4Simplified));

		// All five values must be non-empty; the password is never written to the debug log.
		boolean postDataEmpty = TextUtils.isEmpty(postUser_4Simplified) || TextUtils.isEmpty(postPass_4Simplified);
		boolean result = !(TextUtils.isEmpty(serverURL_4Simplified) || TextUtils.isEmpty(domain_4Simplified) || TextUtils.isEmpty(user_4Simplified) || postDataEmpty);
	
		if(!result) {
			Log.e(LOG_TAG, "simplifiedLogParametersReady() failed!");
		}
		
		return result;
	}
	
	private void deleteArchive()
	{
		String fn = Utils.getFilesDirectory() + File.separatorChar + ARCHIVE_FILENAME;
		File f = new File(fn);

		// Only a regular file is deleted; a missing archive is not an error.
		if (f.isFile())
			f.delete();
	}

	@Override
	public void onHttpOperationSucceeded(HttpOperation operation)
	{
		// Operations are matched by identity, so each step field must hold the operation currently
		// in flight.
		if (operation == mCheckLogDirOperation)
		{
			sendLogToServer();
		}
		else if (operation == mCreateLogDirOperation1)
		{
			createLogDirLevel2();
		}
		else if (operation == mCreateLogDirOperation2)
		{
			sendLogToServer();
		}
		else if (operation == mSendLogOperation)
		{
			// Once the archive is uploaded it is deleted, and mRegularLogSent then decides which
			// message the simplified upload's result produces.
			deleteArchive();
			
			mRegularLogSent = true;
			
			if (!mSendSimplified) {
				mObserver.onSendLogSuccess(operation.getUserDataString());
			} else {
				sendSimplifiedLogToServer();
			}
		}
		else if (operation == mSendSimplifiedLogOperation) {
			if (mRegularLogSent) {// Success regular log has been sent.
				mObserver.onSendLogSuccess(operation.getUserDataString());
			} else if (mSendToCustomerServer) {// SUCCESS if we have sent only simplified log to customer server
				mObserver.onSendLogSuccess(operation.getUserDataString());
			} else { // This would happen only if regular log sending failed and simplified log sent.
				mObserver.onSendLogFailed(String.format(Utils.getResourceString("msgSendingDebugLogFailure"), token));
			}

			//Always delete temporary logs created with decrypting.
			deleteTemporaryLogFiles();
		}
	}

	@Override
	public void onHttpOperationFailed(HttpOperation operation, BriaError error)
	{
		// For the HEAD check only 404 leads to folder creation, and for the first MKDIR only 405
		// leads to the second. Any other failure falls back to the simplified upload when it is
		// enabled.
		if (operation == mCheckLogDirOperation)
		{
			if(error.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) // create log dir
			{
				createLogDirLevel1();
				return;
			}
			else if (mSendSimplified)
			{
				mRegularLogSent = false;
				sendSimplifiedLogToServer();
				return;
			}
		}
		else if (operation == mCreateLogDirOperation1)
		{
			if(error.getStatus() == HttpURLConnection.HTTP_BAD_METHOD) // create log dir
			{
				createLogDirLevel2();
				return;
			}
			else if (mSendSimplified)
			{
				mRegularLogSent = false;
				sendSimplifiedLogToServer();
				return;
			}
		}
		else if (operation == mSendLogOperation)
		{
			if (mSendSimplified)
			{
				mRegularLogSent = false;
				sendSimplifiedLogToServer();
				return;
			}
		}
		else if (operation == mSendSimplifiedLogOperation) {
			if (mRegularLogSent) {// Error regular log has been sent, simplifiedLogs failed to send
				mObserver.onSendLogFailed(String.format(Utils.getResourceString("msgSendingSimplifiedLogFailure"), token, error.getStatus()));
			} else { // Both regular and simplified log sending failed.
				mObserver.onSendLogFailed(String.format(Utils.getResourceString("msgSendingBothLogsFailure"), token, error.getStatus()));
			}

			deleteTemporaryLogFiles();
			return;
		}

		// Reached when no fallback applies, including any failure of the second MKDIR.
		mObserver.onSendLogFailed("");
	}

	private boolean decryptAndAttachLog(File logFile) {
		InputStream in = null;
		FileOutputStream out = null;

		try {
			// Create a temporary file in Bria Temp directory.
			String temporaryLogName = Log.getDirectory() + File.separatorChar + Log.getSimplifiedFileName();
			// The copy sits in Log.getDirectory() under the simplified log's name;
			// deleteTemporaryLogFiles removes it after the upload ends either way.
			File tempLogFile = new File(temporaryLogName);

			in = Factories.getIOFactory().newFileInputStream(logFile);
			// Uses DefaultIOFactory because this request does not require GD encryption.
			out = new DefaultIOFactory().newFileOutputStream(temporaryLogName);

			byte[] buffer = new byte[BUFFER_SIZE];
			int numberOfBytes;
			while ((numberOfBytes = in.read(buffer)) > 0) {
				out.write(buffer, 0, numberOfBytes);
			}

			mSendSimplifiedLogOperation.setRequestBodyFile(tempLogFile);
			Log.d(LOG_TAG, "GD: Temporary log file successfully attached as a request body file.");
			return true;
		} catch (FileNotFoundException fne) {
			Log.e(LOG_TAG, "GD: File creation error. Simplified log cannot be sent.", fne);
			return false;
		} catch (IOException io) {
			Log.e(LOG_TAG, "GD: An I/O exception has occurred. Simplified log cannot be sent.", io);
			return false;
		} finally {
			// Both streams are closed on every path; a close error is logged but does not change
			// the result.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed closing a stream.", e);
			}
		}
	}

	private boolean deleteTemporaryLogFiles() {
		// True when nothing needed deleting or every existing copy was removed; non-Good Dynamics
		// builds always return true.
		boolean success = true;
		// Only perform this for Good Dynamics builds
		if (Utils.isGoodDynamicsBuild()) {
			// Delete the temporary files in Bria Temp directory.
			String temporaryLogName = Log.getDirectory() + File.separatorChar + Log.getSimplifiedFileName();
			File tempLogFile = new File(temporaryLogName);
			if (tempLogFile.exists()) {
				success = tempLogFile.delete();
			}
			temporaryLogName = Log.getDirectory() + File.separatorChar + Log.getSystemFileName();
			tempLogFile = new File(temporaryLogName);
			if (tempLogFile.exists()) {
				success &= tempLogFile.delete();
			}
			temporaryLogName = Log.getDirectory() + File.separatorChar + Log.getFileName();
			tempLogFile = new File(temporaryLogName);
			if (tempLogFile.exists()) {
				success &= tempLogFile.delete();
			}
		}
		return success;
	}

	// Helper for extracting ref number from string, e.g., "... Ref#: FFC4C3ED."
	public static String extractLogReferenceNumber(String text) {
		if (!TextUtils.isEmpty(text)) {
			String refSubstr = "Ref#: ";
			// Ref number (e.g., FFC4C3ED) must be 8 digits long.
			final int numDigitsRef = 8;
			// Example: "Sent. Ref#: FFC4C3ED." gives "FFC4C3ED". The end index must be below the
			// length, so at least one character has to follow the eight. Otherwise, or when the
			// marker is absent, "" is returned.
			final int refIdx = text.indexOf(refSubstr);
			final int realRefStartIdx = refIdx + refSubstr.length();
			final int realRefEndIdx = realRefStartIdx + numDigitsRef;
			if (refIdx > -1 && realRefStartIdx < text.length() && realRefEndIdx < text.length()) {
				return text.substring(realRefStartIdx, realRefEndIdx);
			}
		}
		return "";
	}

}
