/*
 * Keeps instant-message history across restarts by writing every IM session and its messages to a
 * private line-based text file and rebuilding sessions from it later. The single shared instance
 * runs one background load task and one background save task, and they never run at the same time:
 * a task created while the other one is still pending or running is held and started from the
 * other's onPostExecute. Both tasks also hold the IM controller's update lock while they touch
 * session data. A save requested before any load, or while a save is pending, sets a flag and runs
 * once the current save has finished.
 */
package com.lanvino.common.controller.im;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsUtils.EImErrorType;
import com.lanvino.common.controller.im.InstantMessage.EFileTransferState;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public class ImSessionHistory implements IImSessionHistory{
    
    /**
     * The one shared instance, created on the first getInstance call; the controller passed on any
     * later call is ignored.
     */
    private static ImSessionHistory mSingletonInstance = null;
    
    private final String LOG_TAG = "ImHistory";
    /**
     * Formatted by getFileName, e.g. ("", "") gives "ImHistory{}.dat" and ("_", "user1") gives
     * "ImHistory{_user1}.dat".
     */
    private final String TMP_FILENAME = "ImHistory{%s%s}.dat"; //First parameter is "_" when needed, second parameter is account name
    /**
     * Legacy history name: load falls back to it when no current file exists, and every save
     * deletes it.
     */
    private final String TMP_FILENAME_OLD = "ImHistory.dat";
    
    /**
     * File layout: a TAG_BEGIN line first, then for each session a TAG_SESSION line, its
     * TAG_INSTANT_MESSAGE lines and a TAG_SESSION_END line, and TAG_FILE_END last; load matches
     * tags with startsWith.
     */
    private final String TAG_BEGIN = "#B#";
    private final String TAG_SESSION = "#S#";
    private final String TAG_INSTANT_MESSAGE = "#M#";
    private final String TAG_SESSION_END = "#L#";
    private final String TAG_FILE_END = "#E#";
    
    /**
     * Used as a regex by String.split, which drops trailing empty fields, so the writer puts " "
     * in empty optional fields to keep field positions stable.
     */
    private final String FIELD_SEPARATOR = "#!#!#";
    
    /**
     * Message bodies are written with '\n' replaced by this char, so each record stays on one file
     * line for readLine. The load code maps it back.
     */
    private final char LINE_SEPARATOR = 1;
    /**
     * Message bodies are written with '\r' and '#' replaced by these chars, so a body keeps its
     * record on one line and cannot form FIELD_SEPARATOR with its neighbours. The load code maps
     * them back.
     */
    private final char CARRIAGE_RETURN = 2;
    private final char HASH_SIGN = 3;
    /**
     * Record terminator, so BufferedReader.readLine returns exactly one record per call.
     */
    private final char FILE_NEW_LINE = '\n';
    
    private final int BUFFER_SIZE = 8192;
    
    /**
     * Read once from settings at construction; when true, the file name carries the primary
     * account's user name.
     */
    private boolean mMultipleNamingSessions = false;

    private IController          mController;
    private Context                  mContext;
    
    /**
     * Non-null from creation until onPostExecute, and used as the "busy" flag that keeps load and
     * save apart.
     */
    public SaveImSessionsTask    mSaveImSessionsTask = null;
    /**
     * Non-null from creation until onPostExecute or cancelLoadTask; while set, a new save is
     * created but not executed.
     */
    public LoadImSessionsTask mLoadImSessionsTask = null;
    
    /**
     * Set when a save is asked for before loading has started or while another save exists;
     * cleared and replayed by the save task's onPostExecute.
     */
    private boolean saveQueued = false;
    /**
     * Becomes true as soon as a load task is created, not when it finishes.
     */
    private boolean hasLoaded = false;
    
    private ImSessionHistory (IController aController){
        mController = aController;
        mContext = mController.getContext();
        mMultipleNamingSessions = mController.getSettingsCtrl().getEvents().getBool(ESetting.MultipleImSessionSave);
    }
    
    /**
     * Lazily creates the singleton; the null check has no locking, so it relies on being called
     * from one thread.
     */
    public static ImSessionHistory getInstance (IController aController){

        if(mSingletonInstance == null){
            mSingletonInstance = new ImSessionHistory(aController);
        }
        
        return mSingletonInstance;
    }
    
    public boolean hasLoaded() {
        return hasLoaded;
    }

    
    /**
     * Runs the load IM sessions task.
     * @param aSessionList Session list to load data.
     */
    @Override
    public void loadImSessionList(ConcurrentHashMap<String, ImSession> aSessionList, ImSessionHistoryCallback imSHCallback){
        // Only one load task exists at a time; calls made while one is pending or running are
        // ignored.
        if(mLoadImSessionsTask == null){
            mLoadImSessionsTask = new LoadImSessionsTask(aSessionList,mController.getImCtrl().getEvents(), imSHCallback);
            // If a save is pending or running, the load waits and is started by
            // SaveImSessionsTask.onPostExecute.
            if(mSaveImSessionsTask == null){
                mLoadImSessionsTask.execute();
            }
            
            // Marked here so saves requested from now on create a task (which then queues behind
            // this load) instead of only setting saveQueued.
            hasLoaded = true;
        }
    }
    
    
    @Override
    public void cancelLoadTask(){
        if(mLoadImSessionsTask!=null){
            mLoadImSessionsTask.cancel(true);
            // A cancelled task never reaches onPostExecute, so its hand-off to a waiting save is done here.
            mLoadImSessionsTask = null;
            // execute is only called on a PENDING task, since AsyncTask allows each instance to
            // run only once.
            if(mSaveImSessionsTask != null && mSaveImSessionsTask.getStatus() == AsyncTask.Status.PENDING)
                mSaveImSessionsTask.execute();
        }
    }
    
    /**
     * Runs the Save IM sessions task.
     */
    @Override
    public void saveImSessionList(){
        // Either no load has begun yet or a save already exists; the flag lets the running save
        // start a fresh one when it ends.
        if(!hasLoaded || mSaveImSessionsTask != null){
            saveQueued = true;
        } else {
            mSaveImSessionsTask = new SaveImSessionsTask(mController.getImCtrl().getEvents());
            // A pending or running load starts this save from its own onPostExecute.
            if(mLoadImSessionsTask == null){
                mSaveImSessionsTask.execute();
            }
        }
    }
    

    public static boolean imSessionListSaveInProgress(){
        // Reports the flag of the current save task; false when there is no instance or no save
        // task.
        return (mSingletonInstance!=null && mSingletonInstance.mSaveImSessionsTask!=null) ? mSingletonInstance.mSaveImSessionsTask.mSaveInProgress : false;
    }
    
    /**
     * Generates a file name which should be used for update or load history.
     * @param aFileAction Save or Load file action.
     * @return Returns generated file name.
     */
    private String getFileName(IImSessionHistory.EFileAction aFileAction){
        // Default name with no account part, used when per-account naming is off or there is no
        // primary account.
        String lsReturnString = String.format(TMP_FILENAME,"","");
                
        if(mMultipleNamingSessions){
            Account loAccount = mController.getAccountsCtrl().getEvents().getPrimaryAccount();

            if(loAccount != null){
                String lsTmpFilename = String.format(TMP_FILENAME, "_", loAccount.getStr(EAccSetting.UserName));

                //If load action, new filename has priority over old filename, and old filename is fall back.
                //If update action, lets perform update with new filename, old file will be deleted and always saved to new filename.
                if(aFileAction == IImSessionHistory.EFileAction.Load){
                    // Load keeps the shared name unless the per-account file exists, so history
                    // from before per-account naming is still found.
                    if(fileExists(lsTmpFilename)){
                        lsReturnString = lsTmpFilename;
                    }
                }
                else{
                    // On save the shared file is deleted, so after the first per-account save only
                    // the per-account file remains.
                    if(fileExists(lsReturnString)){
                        deleteFile(lsReturnString);
                    }
                    lsReturnString = lsTmpFilename;
                }
            }
        }
        
        // Every save removes the legacy file; load falls back to it only while it still exists.
        if(aFileAction == IImSessionHistory.EFileAction.Save && fileExists(TMP_FILENAME_OLD)){
            deleteFile(TMP_FILENAME_OLD);
        }
        
        return lsReturnString;
    }
    
    /**
     * Generates absolute file path.
     * @param asFileName File name.
     * @return Returns absolute file path.
     */
    private String getFilePath(String asFileName){
        String lsReturnValue = null;
        if(mContext!=null){
            // Builds "<app files dir>/<name>"; stays null when no context is set.
            lsReturnValue = String.format("%s%s%s",mContext.getFilesDir().getAbsolutePath(),File.separatorChar,asFileName);
        }
        return lsReturnValue;
    }
    
    
    /**
     * Checks does file exists with given file name.
     * @param asFileName File name to check for.
     * @return Returns true if file exists, otherwise false.
     */
    private boolean fileExists(String asFileName){    
        return Factories.getIOFactory().newFile(getFilePath(asFileName)).exists();
    }

    /**
     * Tries to delete file with given file name.
     * @param asFileName Name of the file for deleting.
     * @return Returns true if file is deleted, otherwise false.
     */
    private boolean deleteFile(String asFileName){
        File loFile = Factories.getIOFactory().newFile(getFilePath(asFileName));
        return loFile.delete();
    }
    

    /**
     * Parses file line.
     * @param aLine Line content.
     * @return Returns array of string values from line.
     */
    private String[] parseLine(String aLine){
        // Session lines split into at most 9 fields and message lines into 12, indexed from 0 with
        // the tag at index 0.
        return aLine.split(FIELD_SEPARATOR);
    }
    
    
    /**
     * Searches for account with given account id.
     * @param aAccountId Account to search for.
     * @return Returns account object with given account id, or null if account is not found.
     */
    private Account getAccount(String aAccountId){
        Account loReturnValue = null;
        
        List<Account> lAccounts = mController.getAccountsCtrl().getEvents().getAccounts();
        
        for (Account tAccountReadOnly : lAccounts) {
            // Matches the stored account id against each account's Nickname; the first match wins,
            // and no match gives null.
            if(tAccountReadOnly.getStr(EAccSetting.Nickname).equals(aAccountId)){
                loReturnValue = tAccountReadOnly;
                break;
            }
        }
        
        return loReturnValue;
    }
    
    private ESessionType getSessionType(String aSessionType){
        ESessionType loReturnValue = ESessionType.eIM;

        // Fallback when the field holds non-digits.
        int liSessionType = 1; //Per default let it be IM type
        if(TextUtils.isDigitsOnly(aSessionType))
        {
            liSessionType = Integer.parseInt(aSessionType);
        }

        // Only the stored value 0 selects eSMS; any other number, e.g. "1" or "7", and any
        // non-digit text select eIM.
        if(liSessionType == 0)//If type equals 0, it is SMS type
        {
            loReturnValue = ESessionType.eSMS;
        }       

        return loReturnValue;
    }
    
    /**
     * Looks up the enum constant by ordinal; -1 (set by the caller for non-digit text) or any
     * ordinal out of range gives Incoming.
     */
    private EInstantMessageType getInstantMessageType(int aInstantMessageType){
        EInstantMessageType[] types = EInstantMessageType.values();
        for (EInstantMessageType type : types) {
            if( type.ordinal() == aInstantMessageType ){
                return type;
            }
        }
        return EInstantMessageType.Incoming;
    }
    
    /**
     * Returns the state whose ordinal equals the number, or null for " ", non-digit text or an
     * unknown ordinal.
     */
    private EFileTransferState getFileTransferState(String aFileTransferState){
        if(TextUtils.isDigitsOnly(aFileTransferState)){
            int fts = Integer.parseInt(aFileTransferState);
            for(EFileTransferState value : EFileTransferState.values()){
                if(value.ordinal() == fts)
                    return value;
            }
        }
        return null;
    }
    
    private EImErrorType getErrorType(int aErrorType){
        return EImErrorType.eNoError;
    }
    
    
    /**
     * Reads the history file on a background thread into the given session map, reports each
     * restored session through onProgressUpdate and delivers the unread IM and SMS totals to the
     * callback in onPostExecute.
     */
    class LoadImSessionsTask extends AsyncTask<Void, Integer, Pair<Integer,Integer>>{

        ConcurrentHashMap<String, ImSession> mSessionList = null;
        IImCtrlEvents mImCtrlEvents = null;
        ImSessionHistoryCallback mImSHCallback = null;
        
        
        /**
         * Constructor
         * @param aSessionList Session list to load sessions and messages
         * @param aImCtrlEvents IM controller interface
         * @param imSHCallback Callback for notifying when task finishes
         */
        public LoadImSessionsTask(ConcurrentHashMap<String, ImSession> aSessionList, IImCtrlEvents aImCtrlEvents, ImSessionHistoryCallback imSHCallback){
            mSessionList = aSessionList;
            mImCtrlEvents = aImCtrlEvents;
            mImSHCallback = imSHCallback;
        }
        
        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Pair<Integer, Integer> doInBackground(Void... params) {
            Log.d(LOG_TAG, "Starting load IM sessions task.");
            Pair<Integer, Integer> pair = null;
            // With no map to fill, the file is not read and the result pair stays null.
            if(mSessionList != null){
                Log.d(LOG_TAG,  "Acquiring IM update lock.");
                Lock updateLock = mImCtrlEvents.getImUpdateLock();
                
                try 
                {
                    // An interrupt while waiting, e.g. from cancel(true), returns null without
                    // reading the file.
                    updateLock.lockInterruptibly();
                } 
                catch (InterruptedException e)
                {   
                    return pair;
                }
                Log.d(LOG_TAG,  "Acquired IM update lock.");
                
                try{
                    //### Read content from file and create sessions ###
                    readFile();
                }
                finally{
                    Log.d(LOG_TAG, "Releasing IM update lock.");
                    updateLock.unlock();
                }

                //Count unread messages having all data from list of all sessions.
                int lNumberOfUnreadIM = 0;
                int lNumberOfUnreadSMS = 0;
                // Sums over every session in the map, including any that were there before
                // loading, and runs after the lock is released; sessions of any non-IM type count
                // as SMS.
                for (ImSession tImSession : mSessionList.values()) {
                    if(tImSession.getSessionType() == ESessionType.eIM){
                        lNumberOfUnreadIM += tImSession.getNumberOfUnreadMessages();
                    }
                    else{
                        lNumberOfUnreadSMS += tImSession.getNumberOfUnreadMessages();
                    }
                }
                // first holds the unread IM count and second the unread SMS count.
                pair = new Pair<Integer, Integer>(lNumberOfUnreadIM, lNumberOfUnreadSMS);
            }
            return pair;
        }
        
        /**
         * Parses the file line by line, keeping the current session and its messages in locals
         * until that session's TAG_SESSION_END line stores it in the map.
         */
        private void readFile(){
            boolean lbSuccess = true;
            ImSession lImSession = null;
            ArrayList<InstantMessage> lInstantMessages = new ArrayList<InstantMessage>();
            
            Account lAccount = null;
            ESessionType lSessionType = null;
            String lsAddress = "";
                
            String lsFileName = getFileName(IImSessionHistory.EFileAction.Load);
            
            // Falls back to the legacy file; with neither file present nothing is read and the map
            // is left as it was.
            if(!fileExists(lsFileName)){
                if( fileExists(TMP_FILENAME_OLD))
                    lsFileName = TMP_FILENAME_OLD;
                else
                    lsFileName = null;
            }
                
                
            
            if(lsFileName != null) //If file exists
            {
                try
                {
                    InputStream lFileInputStream= Factories.getIOFactory().openInputStream(mContext, lsFileName);
                    InputStreamReader lInputStreamReader = new InputStreamReader(lFileInputStream);
                    BufferedReader lBufferedReader = new BufferedReader(lInputStreamReader, BUFFER_SIZE);
                    
                    String lsLineContent = lBufferedReader.readLine();
                    // A file whose first line is not exactly TAG_BEGIN is closed without reading
                    // any session.
                    if(lsLineContent != null && lsLineContent.equals(TAG_BEGIN))
                    {
                        // Stops on a TAG_FILE_END line or on a session line with an empty required
                        // field; lines with no known tag are skipped.
                        while(lbSuccess)
                        {
                            lsLineContent = lBufferedReader.readLine();
                            if(lsLineContent != null)
                            {
                                //New IM session is found.
                                if(lsLineContent.startsWith(TAG_SESSION))
                                {
                                    // Messages of a previous session that had no TAG_SESSION_END
                                    // line are discarded here.
                                    lInstantMessages.clear();
                                    String[] loLineContent = parseLine(lsLineContent);
                                    // Account id, type, address and unread count must all be
                                    // non-empty; failing that ends the whole read, and sessions
                                    // stored so far stay in the map.
                                    if(loLineContent == null || TextUtils.isEmpty(loLineContent[1]) || TextUtils.isEmpty(loLineContent[2]) || TextUtils.isEmpty(loLineContent[3]) || TextUtils.isEmpty(loLineContent[4]))
                                    {
                                        lbSuccess = false;
                                        continue;
                                    }

                                    // Can be null when no account has this nickname; such a
                                    // session is then not put into the map at its end tag.
                                    lAccount = getAccount(loLineContent[1].trim());
                                    String lAccountId = loLineContent[1].trim();
                                    lSessionType = getSessionType(loLineContent[2].trim());
                                    lsAddress = loLineContent[3].trim();
                                    
                                    String MUCRoom = null;
                                    // A non-numeric count throws NumberFormatException, which the
                                    // outer catch logs, abandoning the rest of the file.
                                    int nNumberOfUnreadMessages = Integer.parseInt(loLineContent[4].trim());

                                    // Only lines written for a MUC room have more than 7 fields;
                                    // plain session lines have 7.
                                    if (loLineContent.length > 7) //Loading MUC specific data
                                    {
                                        //*****FORMAT FOR MUC ******//
                                        //Up to date format fields...
                                        //#S#(session line prefix)#!#!#AccountId#!#!#Session type#!#!#Remote address value#!#!#Number of messages#!#!#External ID value#!#!#Remote name value#!#!#MUC room#!#!#MUC room participants
                                        MUCRoom = loLineContent[7].trim();
                                        
                                        if (MUCRoom.equals(""))
                                        {
                                            MUCRoom = null;
                                        }
                                    }
                                    

                                    //Adding new session with unread messages and loaded all messages to it
                                    lImSession = mImCtrlEvents.getOrCreateImSesion(lAccountId, lsAddress, null, null, null, lSessionType, true, false, MUCRoom);
                                    // The unread count is taken from the session line, while every
                                    // restored message is marked read below.
                                    lImSession.setNumberOfUnreadMessages(nNumberOfUnreadMessages);

                                    if (MUCRoom != null)
                                    {
                                        lImSession.setMUCRoom(MUCRoom);
                                        if (loLineContent.length > 8)  //Loading MUC Participants in history file
                                        {
                                            String MUCRoomParticipants = loLineContent[8].trim();
                                            if (MUCRoomParticipants.equals(""))
                                            {
                                            }
                                        }
                                    }

                                    // Fields 5 and 6 hold the external id and remote name, or " "
                                    // when the writer had none.
                                    if(loLineContent.length >= 6)
                                    {
                                        if (!TextUtils.isEmpty(loLineContent[5])) //Read external id of session
                                        
                                            lImSession.setExternalId(loLineContent[5].trim().equals(" ") ? null : loLineContent[5].trim()); 
                                    }
                                    if(loLineContent.length >= 7)
                                    {
                                        if (!TextUtils.isEmpty(loLineContent[6])) //Read remote name of session
                                        {
                                            lImSession.setRemoteName(loLineContent[6].trim().equals(" ") ? null : loLineContent[6].trim());
                                        }
                                    }
                                }
                                else if (lsLineContent.startsWith(TAG_INSTANT_MESSAGE))
                                {
                                    
                                    String[] loLineContent = parseLine(lsLineContent);
                                    // Message lines seen before any session line, or with an empty
                                    // required field, are skipped without stopping the read.
                                    if(lImSession == null || loLineContent == null || TextUtils.isEmpty(loLineContent[1]) || TextUtils.isEmpty(loLineContent[2]) || TextUtils.isEmpty(loLineContent[3]) || TextUtils.isEmpty(loLineContent[4]) || TextUtils.isEmpty(loLineContent[5]))
                                    {
                                        continue;
                                    }
                                    
                                    String lsMessageType = loLineContent[1].trim();
                                    // Reverses the writer's character mapping; trim runs after it,
                                    // so leading and trailing newlines, carriage returns and
                                    // spaces of the body are dropped, and a null body saved as " "
                                    // comes back as "".
                                    String lsMessage = loLineContent[2].replace(LINE_SEPARATOR, '\n').replace(CARRIAGE_RETURN, '\r').replace(HASH_SIGN, '#').trim();
                                    String lsMessageDate = loLineContent[3].trim();
                                    String lsDeliveryDate = loLineContent[4].trim();
                                    String lsErrorType = loLineContent[5].trim();
                                    
                                    // Stays -1 for non-digit text, which getInstantMessageType
                                    // turns into Incoming.
                                    int liMessageType = -1;
                                    if(TextUtils.isDigitsOnly(lsMessageType))
                                        liMessageType = Integer.parseInt(lsMessageType);
                                    
                                    EInstantMessageType lInstantMessageType = getInstantMessageType(liMessageType);
                                    
                                    int liErrorType = -1;
                                    if(TextUtils.isDigitsOnly(lsErrorType))
                                        liErrorType = Integer.parseInt(lsErrorType);
                                    
                                    EImErrorType lErrorType = getErrorType(liErrorType);
                                    
                                    // Both dates default to now; stored values are milliseconds
                                    // since the epoch, as written by %tQ.
                                    Date ldMessageDate = new Date(), ldDeliveryDate = new Date();
                                    try
                                    {
                                        // If the first value fails to parse, both dates keep the
                                        // current time; if only the second fails, only the
                                        // delivery date does.
                                        ldMessageDate = new Date(Long.parseLong(lsMessageDate));
                                        ldDeliveryDate = new Date(Long.parseLong(lsDeliveryDate));
                                    }
                                    catch (Exception ex) 
                                    {
                                        Log.e(LOG_TAG, "Error date converting, date: " + lsMessageDate + "/" + lsDeliveryDate + ", error: " + ex.getMessage());
                                    }
                                    
                                    InstantMessage lInstantMessage = new InstantMessage(lImSession, lInstantMessageType, lsMessage, ldMessageDate, ldDeliveryDate);
                                    lInstantMessage.setErrorType(lErrorType);
                                    // Every restored message is marked read.
                                    lInstantMessage.setRead(true);
                                    if (loLineContent.length >= 7)
                                    {
                                        if (!TextUtils.isEmpty(loLineContent[6])) //Read external id
                                        {
                                            lInstantMessage.setExternalId(loLineContent[6].trim().equals(" ") ? null : loLineContent[6].trim());
                                        }
                                    }
                                    lInstantMessages.add(lInstantMessage);
                                    
                                    // === Check for FT ===
                                    if( loLineContent.length >= 8 ){
                                        // Files written by the save task always have 12 message
                                        // fields, with " " for non-file messages.
                                        String lsFileTransferState = loLineContent[7];
                                        String lsFilePath = loLineContent[8].trim();
                                        String lsFileSize = loLineContent[9];
                                        String lsFileProgress = loLineContent[10];
                                        String lsFileTransferHandle = loLineContent[11];
                                         
                                        // For a non-file message, e.g. FT fields " ", the state is
                                        // null, the path trims to "" and is set to null, and size,
                                        // progress and handle fall back to 0.
                                        lInstantMessage.setFileTransferState( getFileTransferState(lsFileTransferState) );
                                        lInstantMessage.setFilePath(TextUtils.isEmpty(lsFilePath) ? null : lsFilePath );
                                        
                                        long fileSize = 0;
                                        // isDigitsOnly(" ") is false, so the " " placeholder keeps
                                        // the default of 0.
                                        if(TextUtils.isDigitsOnly(lsFileSize)){
                                            fileSize = Long.parseLong(lsFileSize);
                                        }
                                        lInstantMessage.setFileSize( fileSize );
                                        int fileProgress = 0;
                                        if(TextUtils.isDigitsOnly(lsFileProgress)){
                                            fileProgress = Integer.parseInt(lsFileProgress);
                                        }
                                        lInstantMessage.setFileProgress( fileProgress );
                                        int fileTransferHandle = 0;
                                        if(TextUtils.isDigitsOnly(lsFileTransferHandle)){
                                            fileTransferHandle = Integer.parseInt(lsFileTransferHandle);
                                        }
                                        lInstantMessage.setFileTransferHandle( fileTransferHandle );
                                    }
                                    
                                    // The message is added to the session now and also kept in the
                                    // local list that replaces the session's messages at the end
                                    // tag.
                                    lImSession.addImToSession(lInstantMessage);
                                }
                                else if(lsLineContent.startsWith(TAG_SESSION_END))
                                {
                                    // Commits the session only if it has an address and its
                                    // account id matched an account.
                                    if(!TextUtils.isEmpty(lsAddress) && lImSession != null && lAccount != null)
                                    {
                                        lImSession.setAllSessionMessages(lInstantMessages);
                                        lInstantMessages.clear();
                                        
                                        //Sorting IM list.
                                        lImSession.sortMessageList();

                                        //Updating information about last received IM after load.
                                        lImSession.updateLastMsgInfo();
                                        
                                        // The map key is built from the matched account's
                                        // nickname, the address, the session type and the MUC
                                        // room.
                                        String lsImSessionKey = ImpsUtils.getImSessionKey(lAccount.getStr(EAccSetting.Nickname), lsAddress, lSessionType, lImSession.getMUCRoom());
                                        mSessionList.put(lsImSessionKey, lImSession);
                                        
                                        // One progress call per stored session, which
                                        // onProgressUpdate turns into a callback on the UI thread.
                                        this.publishProgress(0); 
                                    }
                                }
                                else if(lsLineContent.startsWith(TAG_FILE_END))
                                {
                                    lbSuccess = false;
                                }
                            }
                        }
                    }
                    // Streams are closed only after a normal read; a parse exception goes straight
                    // to the catch below.
                    lBufferedReader.close();
                    lInputStreamReader.close();
                    lFileInputStream.close();
                }
                catch (Exception e)
                {
                    // Any exception ends reading; sessions already put into the map stay there.
                    Log.e(LOG_TAG, "Error reading from history file: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        
        /* (non-Javadoc)
         * @see android.os.AsyncTask#onProgressUpdate(Progress[])
         */
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // Runs on the UI thread; the callback is used here without a null check, unlike in
            // onPostExecute.
            mImSHCallback.loadedSomeSessionsFromFile();
        }
        
        @Override
        protected void onPostExecute(Pair<Integer, Integer> unread) {
            Log.d(LOG_TAG, "Finished loading IM sessions task.");
                // Clears the busy reference first so a save waiting on this load can start and
                // later requests are not blocked.
                mLoadImSessionsTask = null;
                if(mSaveImSessionsTask != null)
                    mSaveImSessionsTask.execute();
                if (mImSHCallback != null){
                    // A null pair (no session map, or an interrupt while waiting for the lock) is
                    // reported through the overload without counts.
                    if (unread == null)
                        mImSHCallback.finishedLoadSessionsFromFileTask();
                    else
                        mImSHCallback.finishedLoadSessionsFromFileTask(unread.first, unread.second);
                }

        }
        
    }

    /**
     * Writes every session from the IM controller to the history file on a background thread under
     * the IM update lock, then starts a queued save or a waiting load.
     */
    class SaveImSessionsTask extends AsyncTask<Void, Void, Boolean>{

        Collection<ImSession> mImSessionList = null;
        public boolean mSaveInProgress = false;
        IImCtrlEvents mImCtrlEvents = null;
        
        
        /**
         * Constructor.
         * @param aImCtrl IMController events
         */
        public SaveImSessionsTask(IImCtrlEvents aImCtrl){
            // The session collection is obtained on the creating thread and iterated later in
            // doInBackground while the update lock is held.
            mImSessionList = aImCtrl.getAllSessions();
            mImCtrlEvents = aImCtrl;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(LOG_TAG, "Starting save IM sessions task.");
            // Read through imSessionListSaveInProgress; set only while doInBackground runs and
            // cleared in the finally block.
            mSaveInProgress = true;
            
           Log.d(LOG_TAG,  "Acquiring IM update lock.");
            Lock updateLock = mImCtrlEvents.getImUpdateLock();
            
            try 
            {
                updateLock.lockInterruptibly();
            } 
            catch (InterruptedException e)
            {   
                return null;
            }
            Log.d(LOG_TAG,  "Acquired IM update lock.");
            
            try{
                if(mImSessionList != null){   
                    try
                    {
                        // getFileName(Save) may delete the shared and legacy files before the
                        // per-account file is opened, and the file is rewritten from the start
                        // with a private mode.
                        OutputStream lFileOutputStream = Factories.getIOFactory().openOutputStream(mContext, getFileName(IImSessionHistory.EFileAction.Save), Utils.getCreatePrivateFileMode());
                        BufferedWriter lBufferedWriter = new BufferedWriter(new OutputStreamWriter(lFileOutputStream), BUFFER_SIZE);
                        
                        //Write file header
                        lBufferedWriter.write(TAG_BEGIN);
                        // The header must be the first line on its own, because load compares the
                        // whole first line to TAG_BEGIN.
                        lBufferedWriter.write(FILE_NEW_LINE);

                        if(mImSessionList != null){
                            for (ImSession tImSession : mImSessionList) {
                                ImSession lImSession = tImSession;
                                // Sessions whose remote address equals this marker are left out of
                                // the file.
                                if(!lImSession.getRemoteAddress().equals( "#SMS_SESSION#")){
                                    writeImSession(lBufferedWriter, lImSession);
                                }
                            }
                        }
                        
                        //Write end of file
                        lBufferedWriter.write(TAG_FILE_END);
                        
                        // TAG_FILE_END has no line break after it; load still finds it through
                        // startsWith.
                        lBufferedWriter.flush();
                        lBufferedWriter.close();
                        lFileOutputStream.close();
                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, "Error writing to history file: " + e.getMessage());
                        e.printStackTrace();
                    }           
                }
            }
            finally{
                Log.d(LOG_TAG, "Releasing IM update lock.");
                updateLock.unlock();
                // The flag is cleared even when writing failed or the collection was null.
                mSaveInProgress = false;
            }

            return null;
        }
        
        /**
         * Writes IM session into file.
         * @param aBufferedWriter Buffered writer to used for writing session information into file.
         * @param aImSession  IM session to be written into file.
         * @return Returns true if there is no file error, otherwise false.
         */
        private boolean writeImSession(BufferedWriter aBufferedWriter, ImSession aImSession)
        {
            // Returns false after logging if writing throws; doInBackground ignores the result and
            // goes on with the next session.
            boolean lbReturnValue = true;
            
            try
            {
                String lsSessionLine;

                // Plain sessions get 7 fields; MUC sessions add the room name and a " "
                // participant placeholder for 9, which load tells apart by the field count.
                if (aImSession.getMUCRoom() == null)
                {
                    lsSessionLine = String.format(
                            "%s%s%s%s%d%s%s%s%d%s%s%s%s",
                            TAG_SESSION, FIELD_SEPARATOR, aImSession.getAccountId(), FIELD_SEPARATOR, aImSession.getSessionType().ordinal(), FIELD_SEPARATOR,
                            aImSession.getRemoteAddress(), FIELD_SEPARATOR, aImSession.getNumberOfUnreadMessages(), FIELD_SEPARATOR,
                            aImSession.getExternalId() != null ? aImSession.getExternalId() : " ", FIELD_SEPARATOR,
                            aImSession.getRemoteName() != null ? aImSession.getRemoteName() : " ");
                }
                else
                {
                    //*****FORMAT FOR MUC ******//
                    //Up to date format fields...
                    //#S#(session line prefix)#!#!#AccountId#!#!#Session type#!#!#Remote address value#!#!#Number of messages#!#!#External ID value#!#!#Remote name value#!#!#MUC room#!#!#MUC room participants
                    lsSessionLine = String.format(
                            "%s%s%s%s%d%s%s%s%d%s%s%s%s%s%s%s%s",
                            TAG_SESSION, FIELD_SEPARATOR, aImSession.getAccountId(), FIELD_SEPARATOR, aImSession.getSessionType().ordinal(), FIELD_SEPARATOR,
                            aImSession.getRemoteAddress(), FIELD_SEPARATOR, aImSession.getNumberOfUnreadMessages(), FIELD_SEPARATOR,
                            aImSession.getExternalId() != null ? aImSession.getExternalId() : " ", FIELD_SEPARATOR,
                            aImSession.getRemoteName() != null ? aImSession.getRemoteName() : " ", FIELD_SEPARATOR,
                            aImSession.getMUCRoom(), FIELD_SEPARATOR, " "); //" " placeholder for MUC room participants
                }

                //Write session line into file.
                aBufferedWriter.write(lsSessionLine);
                // Each record ends with FILE_NEW_LINE so load's readLine returns it as one line.
                aBufferedWriter.write(FILE_NEW_LINE);
                
                //Including all messages into session for writing into file.
                Iterator<InstantMessage> itMessage = aImSession.getInstantMessageIterator();
                while(itMessage.hasNext()){
                    InstantMessage lInstantMessage = itMessage.next();
                    //Does not save "time stamp" type message to file.
                    if(lInstantMessage.getMessageType() == EInstantMessageType.TimeStamp){
                        continue;
                    }
                            
                    EImErrorType lImErrorType = EImErrorType.eNoError;
                    if(lInstantMessage.getErrorType() != null){
                        lImErrorType = lInstantMessage.getErrorType();
                    }
                    
                    // The message line has 12 fields: tag, type ordinal, encoded body, created and
                    // modified times via %tQ, error ordinal, external id plus a trailing space,
                    // then file transfer state, path, size, progress and handle, each " " for
                    // non-file messages; e.g. the body "a#b\nc" is written with '#' as char 3 and
                    // '\n' as char 1.
                    boolean isFT = lInstantMessage.isFileTransfer();
                    
                    //Message line format fields:
                    //#M#(message line prefix)#!#!#Message type value#!#!#Message body value#!#!#Message date value #!#!#Message delivery date value#!#!#Error type value#!#!#External ID value #!#!#Message file transfer state#!#!#Message file path#!#!#Message file size#!#!#Message file progress#!#!#Message file transfer handle
                    String lsMessageLine = String.format("%s%s%d%s%s%s%tQ%s%tQ%s%d%s%s %s%s%s%s%s%s%s%s%s%s",
                            TAG_INSTANT_MESSAGE, FIELD_SEPARATOR, lInstantMessage.getMessageType().ordinal(), FIELD_SEPARATOR,
                            lInstantMessage.getMessage() != null ? lInstantMessage.getMessage().replace('\n', LINE_SEPARATOR).replace('\r', CARRIAGE_RETURN).replace('#', HASH_SIGN) : " ", FIELD_SEPARATOR,
                            lInstantMessage.getDateCreated(), FIELD_SEPARATOR, lInstantMessage.getDateModified(), FIELD_SEPARATOR, lImErrorType.ordinal(), FIELD_SEPARATOR,
                            lInstantMessage.getExternalId() != null ? lInstantMessage.getExternalId() : " ", FIELD_SEPARATOR,
                            isFT ? "" + lInstantMessage.getFileTransferState().ordinal() : " ", FIELD_SEPARATOR, 
                            isFT ? lInstantMessage.getFilePath() : " ", FIELD_SEPARATOR,
                            isFT ? ""+lInstantMessage.getFileSize() : " ", FIELD_SEPARATOR,
                            isFT ? ""+lInstantMessage.getFileProgress() : " ", FIELD_SEPARATOR,
                            isFT ? ""+lInstantMessage.getFileTransferHandle() : " "
                            );
                    
                    //Write IM line into file.
                    aBufferedWriter.write(lsMessageLine);
                    aBufferedWriter.write(FILE_NEW_LINE);
                }
                // Closes the session record, which tells load to store the session with the
                // messages read since its session line.
                aBufferedWriter.write(TAG_SESSION_END);
                aBufferedWriter.write(FILE_NEW_LINE);
            }
            catch (Exception e){
                //Something went very wrong while saving chat session into file.
                lbReturnValue = false;
                Log.e(LOG_TAG, "Error writing to history file: " + e.getMessage());
                e.printStackTrace();
            }
            
            return lbReturnValue;
        }


        @Override
        protected void onPostExecute(Boolean ignore) {
            Log.d(LOG_TAG, "Finished save IM sessions task.");
            // Cleared first so the saveImSessionList call below passes its busy check and creates
            // a new task.
            mSaveImSessionsTask = null;
                        
            // A queued save takes priority and is built with a fresh session collection; otherwise
            // a load that waited for this save is started.
            if(ImSessionHistory.this.saveQueued){
                //if there is a queued save, do it right away
                saveQueued = false;
                ImSessionHistory.this.saveImSessionList();
            } else if(mLoadImSessionsTask != null){
                // do this so the load does't have to wait until the next save cycle
                mLoadImSessionsTask.execute();
            }
        }
        
    }
}
