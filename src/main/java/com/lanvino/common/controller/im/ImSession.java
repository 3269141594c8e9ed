/*
 * Keeps one conversation for an account, either one-to-one or a group chat room: an ordered
 * message list, a lookup map by external id, a cached summary of the last message, and the group's
 * participant lists. Messages come in through the add, update and bulk-load methods. The list is
 * kept in creation order, and synthetic TimeStamp entries sit before any message that follows its
 * predecessor by more than five minutes. updateLastMsgInfo re-derives the last message, its dates
 * and its display string after changes. Participants are stored as bare user names in active and
 * inactive sets, with a display-name map beside them. Names shown to the user come from the buddy
 * list first, then the stored display name, then the bare address.
 */
package com.lanvino.common.controller.im;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents a user conversation session.
 */
public class ImSession implements Comparable<ImSession> {
    /**
     * Marker text; getNickname ignores a presence nickname that contains it and falls back to the
     * stored nickname instead.
     */
    public static final String TemporarryPresence = "#SMS_SESSION#";

    /**
     * Chosen at construction and only returned afterwards; no logic in this class branches on it.
     */
    public enum ESessionType {
        eSMS, eIM
    }

    private long mId;
    private String mAccountUniqueNickname;
    private Account mAccount;
    private EAccountType mAccountType;
    private String mRemoteAddress;
    private String mDomain;
    private String mUser;
    private String mNickname;
    private String mRemoteName;
    private Presence mPresence;
    private Bitmap mContactImage;
    /**
     * Display order of the conversation, including Local and synthetic TimeStamp entries. Being
     * copy-on-write, every structural change copies the array, and iterators see a snapshot taken
     * when they were created.
     */
    private List<InstantMessage> mInstantMessageList;
    /**
     * Index of messages by external id, used for duplicate rejection and lookups; it must be kept
     * in step with mInstantMessageList by every method that adds or removes.
     */
    private Map<String, InstantMessage> mInstantMessageIdMap;
    /**
     * Newest message that is neither Local nor TimeStamp, or null; mLastMsgDate, mModificationDate
     * and mLastMsgDateStr are derived from it in updateLastMsgInfo.
     */
    private InstantMessage mLastMessage;
    private String mLastMsgDateStr;
    private Date mLastMsgDate;
    private Date mModificationDate;
    private int mContactId;
    private int mNumberOfUnreadMessages;
    private boolean mIsTyping;
    private boolean mQueryingOlderMessages;
    private boolean mOlderMessagesAvailable;
    /**
     * Stored as given, but getOffset clamps negative values to zero on read.
     */
    private int mOffset;
    private ESessionType mSessionType;
    private String mLastUnsentMessage;
    private String mExternalId;
    private boolean mDeleted;
    private boolean mMessagesLoaded;
    private boolean mRoomActive;
    /**
     * External ids of messages the user has selected; messages with an empty id can never be in
     * it.
     */
    private Set<String> mSelectedMessages = new HashSet<>();
    private String mMUCRoom;
    /**
     * Participants that a remote event has reported as joined; it makes addRemoveParticipant
     * report each join or leave only once, and it is emptied when the room goes inactive.
     */
    private Set<String> mJoined;
    private String mPendingMsg;
    private boolean mRoomCreatedOnServer = true;
    /**
     * Null until the first invitee is added, and reset to null when
     * addRemoveInviteesBeforeCreation gets a null invitee.
     */
    private Set<String> mInviteesBeforeCreationRoom;
    /**
     * Insertion-ordered sets of bare user names with the domain stripped; the active entries come
     * first in every name list built below.
     */
    private Set<String> mActiveParticipantList;
    private Set<String> mInactiveParticipantList;
    /**
     * Maps a bare user name to its last known display name, which falls back to the user name
     * itself when nothing better was known.
     */
    private Map<String, String> mParticipantAddress2DNMap;
    private boolean isCollab;
    private boolean mSaveInDb = true;

    /**
     * Gap threshold, compared in milliseconds as 5 * 60000 = 300000; a gap of exactly five minutes
     * does not produce a timestamp.
     */
    public static final int TIME_STAMP_MINUTES = 5;

    /**
     * account must be non-null because its nickname setting is read immediately; that nickname
     * becomes the session's account id.
     */
    public ImSession(Account account, String aRemoteAddress, ESessionType aSessionType) {
        mAccountUniqueNickname = account.getStr(EAccSetting.Nickname);
        mAccountType = account.getType();
        mAccount = account;
        mSessionType = aSessionType;
        mRemoteAddress = aRemoteAddress;
        // Splits the remote address into user and domain; getDomain later overrides the domain for
        // group chats.
        IImCtrlEvents.SplittedAddress splitted = new IImCtrlEvents.SplittedAddress(mRemoteAddress);
        mUser = splitted.Address;
        mDomain = splitted.Domain;


        // The photo and nickname are seeded from the presence here; the getters below still prefer
        // the live presence values.
        mPresence = new Presence(mRemoteAddress, account);
        mContactImage = mPresence.getImage();
        mNickname = mPresence.getNickname();


        mActiveParticipantList = new LinkedHashSet<>();
        mInactiveParticipantList = new LinkedHashSet<>();
        mParticipantAddress2DNMap = new HashMap<>();
        mJoined = new HashSet<>();

        mInstantMessageList = new CopyOnWriteArrayList<>();
        mInstantMessageIdMap = new HashMap<>();
        mLastMessage = null;
        mLastMsgDateStr = "";
        mLastMsgDate = new Date(0);
        mModificationDate = new Date(0);
        mContactId = -1;
        mNumberOfUnreadMessages = 0;
        mIsTyping = false;
        mQueryingOlderMessages = false;
        mOlderMessagesAvailable = false;

        mLastUnsentMessage = null;

        // The list is empty here, so this call finds no message and resets the last-message fields
        // to null, epoch dates and an empty string.
        updateLastMsgInfo(mLastMessage);
    }

    /**
     * Returns false only when a message with the same non-empty external id is already indexed;
     * otherwise it appends and returns true. The message is appended at the end without sorting,
     * so the list stays in order only if messages arrive in creation order.
     */
    public boolean addImToSession(InstantMessage aIm) {
        boolean retVal = true;
        if (!TextUtils.isEmpty(aIm.getExternalId())
                && mInstantMessageIdMap.containsKey(aIm.getExternalId())) {
            return false;
        } else {

            // Runs before the append, so a needed TimeStamp entry lands directly in front of the
            // new message.
            addTimeStamp(aIm);

            mInstantMessageList.add(aIm);
            // Messages with an empty external id are not indexed, so they cannot be found by id or
            // rejected as duplicates later.
            if (!TextUtils.isEmpty(aIm.getExternalId())) {
                mInstantMessageIdMap.put(aIm.getExternalId(), aIm);
            }

            // Local and TimeStamp entries never become the session's last message.
            if (aIm.getMessageType() != InstantMessage.EInstantMessageType.Local &&
                    aIm.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp) {
                updateLastMsgInfo(aIm);
            }
        }

        return retVal;
    }

    public boolean updateImInSession(InstantMessage aIm) {
        return updateImInSession(aIm, true);
    }

    /**
     * Finds the message by external id. A deleted message is removed if it was indexed. Otherwise
     * the message replaces the old copy in place, or is appended if it is new, and then the
     * last-message info or the order is refreshed. Returns false only when the deletion path
     * fails. An appended message gets no TimeStamp entry here.
     */
    public boolean updateImInSession(InstantMessage aIm, boolean aShouldResort) {
        boolean retVal = true;
        // Membership is judged by the map only; a message in the list but missing from the map
        // takes the append path.
        boolean wasImInList = mInstantMessageIdMap.containsKey(aIm.getExternalId());
        if (aIm.isDeleted()) {
            // A deleted message that was never indexed is ignored, and the call still returns
            // true.
            if (wasImInList) {
                if (!deleteImFromSession(aIm, aShouldResort))
                    retVal = false;
            }
        } else {

            InstantMessage oldIm = mInstantMessageIdMap.get(aIm.getExternalId());
            // Keeps the article preview of the old copy when the update arrives without one.
            if (oldIm != null && oldIm.containsArticle() && !aIm.containsArticle()) {
                aIm.setArticleUrl(oldIm.getArticleUrl());
                aIm.setArticleDetails(oldIm.getArticleDetails());
                aIm.setArticleTitle(oldIm.getArticleTitle());
                aIm.setArticlePhotoUrl(oldIm.getArticlePhotoUrl());
            }

            mInstantMessageIdMap.put(aIm.getExternalId(), aIm);
            boolean timeModified = false;
            boolean lastMsg = false;
            if (wasImInList) {
                // Scans from the end and stops at the first match, so only the newest entry with
                // this id is replaced.
                for (int i = mInstantMessageList.size() - 1; i >= 0; i--) {
                    InstantMessage imTmp = mInstantMessageList.get(i);
                    if (TextUtils.equals(imTmp.getExternalId(), aIm.getExternalId())) {
                        // A changed creation time may put the message out of order, so a full sort
                        // runs below instead of the cheaper refresh.
                        if (imTmp.getDateCreated().getTime() != aIm.getDateCreated().getTime()) {
                            timeModified = true;
                        } else if (i == (mInstantMessageList.size() - 1)) {
                            lastMsg = true;
                        }
                        // Removing and re-inserting at index i keeps the message's position in the
                        // list.
                        mInstantMessageList.remove(i);
                        mInstantMessageList.add(i, aIm);
                        break;
                    }
                }
            } else {
                mInstantMessageList.add(aIm);
            }

            // When false, neither the order nor the last-message info is refreshed, and the caller
            // must do it.
            if (aShouldResort) {
                if (lastMsg) {
                    updateLastMsgInfo(aIm);
                } else if (!timeModified) {
                    updateLastMsgInfo();
                } else {
                    sortMessageList();
                }
            }
        }
        return retVal;
    }

    //check if the passed im is more than 5 minutes later than the last one
    //if so, create a timestamp message and add it to the conversation.
    private void addTimeStamp(InstantMessage aIm) {
        InstantMessage lastIm = mLastMessage;
        if (!mInstantMessageList.isEmpty()) {
            lastIm = mInstantMessageList.get(mInstantMessageList.size() - 1);
        }
        if (lastIm == null || aIm.getDateCreated().getTime() - lastIm.getDateCreated().getTime() > TIME_STAMP_MINUTES * 60000) {
            // The marker takes the session of the incoming message rather than this, and takes its
            // dates.
            InstantMessage timeStampIm = new InstantMessage(aIm.getImSession(), InstantMessage.EInstantMessageType.TimeStamp, null, aIm.getDateCreated(), aIm.getDateModified());
            mInstantMessageList.add(timeStampIm);
        }
    }

    public boolean deleteImFromSession(InstantMessage aIm) {
        return deleteImFromSession(aIm, true);
    }

    /**
     * Needs a non-negative database id and an attached session. The map entry is removed even if
     * no list entry matches. A list entry matches only when both its database id and its message
     * type are equal, and only then is the message flagged deleted and true returned.
     */
    private boolean deleteImFromSession(InstantMessage aIm, boolean aShouldResort) {
        boolean retVal = false;

        if (aIm != null && aIm.getId() >= 0 && aIm.getImSession() != null && aIm.getId() >= 0) {
            mInstantMessageIdMap.remove(aIm.getExternalId());
            int index = -1;
            for (int c = 0; c < mInstantMessageList.size(); c++) {
                InstantMessage msgTmp = mInstantMessageList.get(c);
                if (msgTmp.getId() == aIm.getId()
                        && msgTmp.getMessageType() == aIm.getMessageType()) {
                    aIm.setDeleted(true);
                    mInstantMessageList.remove(c);
                    retVal = true;
                    index = c;
                    break;
                }
            }
            // Timestamp cleanup and the last-message refresh run only after an actual removal and
            // only when resorting was requested.
            if (retVal && aShouldResort) {
                removeUnnecessaryTimeStamps(index);
                updateLastMsgInfo();
            }
        }

        return retVal;
    }

    /**
     * Repairs the TimeStamp entries around a removed position. Lists under 20 entries are rebuilt
     * fully. Longer lists are patched locally. Example: [..., A 10:00, TS, B 10:20, C 10:21] with
     * B deleted becomes [..., A, TS, C]. The TS before the old position is dropped, A and C are
     * then 21 minutes apart, so a new TS is inserted before C.
     */
    private void removeUnnecessaryTimeStamps(int deletedMsgIndex) {
        if (!mInstantMessageList.isEmpty()) {
            if (mInstantMessageList.size() < 20) {
                recreateTimestamps();
            } else {
                // Drops the marker that stood directly before the removed message and shifts the
                // index so it points at the message that followed it.
                if (deletedMsgIndex - 1 >= 0 && mInstantMessageList.get(deletedMsgIndex - 1).getMessageType() == InstantMessage.EInstantMessageType.TimeStamp) {
                    mInstantMessageList.remove(deletedMsgIndex - 1);
                    deletedMsgIndex--;
                }
                if (!mInstantMessageList.isEmpty()) {

                    // The gap check needs an entry at the index and at least two entries before
                    // it.
                    if (mInstantMessageList.size() > deletedMsgIndex && (deletedMsgIndex - 1) > 0) {
                        InstantMessage msg1 = mInstantMessageList.get(deletedMsgIndex - 1);
                        InstantMessage msg2 = mInstantMessageList.get(deletedMsgIndex);
                        if (msg2.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp && msg2.getDateCreated().getTime() - msg1.getDateCreated().getTime() > TIME_STAMP_MINUTES * 60000) {
                            InstantMessage timeStampIm = new InstantMessage(this, InstantMessage.EInstantMessageType.TimeStamp, null, msg2.getDateCreated(), msg2.getDateModified());
                            mInstantMessageList.add(deletedMsgIndex, timeStampIm);
                        }
                    }
                    // make sure the session starts with a timestamp
                    if (!mInstantMessageList.isEmpty() && mInstantMessageList.get(0).getMessageType() != InstantMessage.EInstantMessageType.TimeStamp) {
                        InstantMessage timeStampIm = new InstantMessage(this, InstantMessage.EInstantMessageType.TimeStamp, null, mInstantMessageList.get(0).getDateCreated(), mInstantMessageList.get(0).getDateModified());
                        mInstantMessageList.add(0, timeStampIm);
                    }
                }
            }
        }

    }

    public void updateLastMsgInfo() {
        updateLastMsgInfo(null);
    }

    /**
     * With a message given, that message is used directly. With null, the method scans backwards
     * for the newest entry that is neither Local nor TimeStamp, and if none exists it resets to
     * null, epoch dates and an empty string. A null creation date becomes now, and a null
     * modification date copies the creation date.
     */
    private void updateLastMsgInfo(InstantMessage aIm) {
        boolean hasLastMessage = aIm == null ? false : true;

        if (!hasLastMessage) {
            ListIterator<InstantMessage> li = mInstantMessageList.listIterator(mInstantMessageList.size());
            while (li.hasPrevious()) {
                InstantMessage message = li.previous();
                if (message.getMessageType() != InstantMessage.EInstantMessageType.Local && message.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp) {
                    mLastMessage = message;
                    hasLastMessage = true;
                    break;
                }
            }
        } else {
            mLastMessage = aIm;
        }

        if (hasLastMessage) {
            mLastMsgDate = mLastMessage.getDateCreated();
            if (mLastMsgDate == null) {
                mLastMsgDate = new Date();
            }

            mModificationDate = mLastMessage.getDateModified();
            if (mModificationDate == null) {
                mModificationDate = mLastMsgDate;
            }

            Date today = new Date();
            // Both dates are cut to local midnight, so any earlier day shows the date and today
            // (or a later day) shows the time, each in the device's format.
            if (getPureDate(mLastMsgDate).compareTo(getPureDate(today)) < 0) {
                mLastMsgDateStr = DateFormat.getDateFormat(Utils.getContext()).format(mLastMsgDate);
            } else {
                mLastMsgDateStr = DateFormat.getTimeFormat(Utils.getContext()).format(mLastMsgDate);
            }
        } else {
            mLastMessage = null;
            mLastMsgDate = new Date(0);
            mModificationDate = new Date(0);
            mLastMsgDateStr = "";
        }
    }

    /**
     * Compares the remote address, which is the room name for group chats, and the account
     * nickname.
     */
    public boolean isSessionEqual(ImSession aImSession) {
        return aImSession != null
                && TextUtils.equals(getRemoteAddress(), aImSession.getRemoteAddress()) &&
                TextUtils.equals(getAccountId(), aImSession.getAccountId());
    }

    /**
     * Re-keys the map under the new id and writes it into the message; the list holds the same
     * object, so it needs no change. Returns false if the old id was not indexed.
     */
    public boolean updateInstantMessageTransactionId(InstantMessage aInstantMessage,
                                                     String aTransactionId) {
        boolean retVal = false;
        if (mInstantMessageIdMap.containsKey(aInstantMessage.getExternalId())) {
            mInstantMessageIdMap.remove(aInstantMessage.getExternalId());
            aInstantMessage.setExternalId(aTransactionId);
            mInstantMessageIdMap.put(aTransactionId, aInstantMessage);
            retVal = true;
        }
        return retVal;
    }

    /**
     * Acts only for messages indexed by their current external id: it records the error details
     * and then calls deliverMessage on the message.
     */
    public boolean updateImFromResponse(InstantMessage aInstantMessage,
                                        ImpsUtils.EImErrorType aImErrorType, BriaSipError aSipError) {
        boolean retVal = false;
        if (mInstantMessageIdMap.containsKey(aInstantMessage.getExternalId())) {
            aInstantMessage.setErrorType(aImErrorType);
            aInstantMessage.setSipError(aSipError);
            aInstantMessage.deliverMessage();

            retVal = true;
        }
        return retVal;
    }

    public InstantMessage getLastMessage() {
        return mLastMessage;
    }

    /**
     * Passing null triggers a backward scan for the last real message instead of clearing the
     * field.
     */
    public void setLastMessage(InstantMessage aMessage) {
        mLastMessage = aMessage;
        updateLastMsgInfo(mLastMessage);
    }

    /**
     * aId must be non-null; the id "-1" returns the cached last message instead of a map lookup.
     */
    public InstantMessage getInstantMessageById(String aId) {
        InstantMessage retInstantMessage = null;
        if (aId.equals("-1")) {
            retInstantMessage = getLastMessage();
        } else {
            retInstantMessage = mInstantMessageIdMap.get(aId);
        }
        return retInstantMessage;
    }

    /**
     * Replaces the list and map wholesale without sorting, adding timestamps or refreshing the
     * last-message info. Unlike addImToSession, it also indexes messages with empty ids, so later
     * entries overwrite earlier ones under the same key.
     */
    public void setAllSessionMessages(List<InstantMessage> aInstantMessageList) {
        mInstantMessageList.clear();
        mInstantMessageIdMap.clear();
        mInstantMessageList.addAll(aInstantMessageList);
        for (InstantMessage im : mInstantMessageList) {
            mInstantMessageIdMap.put(im.getExternalId(), im);
        }
        mMessagesLoaded = true;
    }

    public long getId() {
        return mId;
    }

    public void setId(long aDbId) {
        mId = aDbId;
    }

    public String getAccountId() {
        return mAccountUniqueNickname;
    }

    public void setAccountId(String aAccountUniqueNickname) {
        mAccountUniqueNickname = aAccountUniqueNickname;
    }

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    /**
     * Writes through to the presence so that getNickname, which prefers the presence value, sees
     * the change.
     */
    public void setNickname(String aNickname) {
        if (mPresence != null) {
            mPresence.setNickname(aNickname);
        }
        mNickname = aNickname;
    }

    /**
     * Order of preference: the presence nickname unless it is empty or carries the marker, then
     * the stored nickname, then the remote name, then the raw remote address field (never the room
     * name).
     */
    public String getNickname() {
        String nick = "";
        if (mPresence != null && !TextUtils.isEmpty(mPresence.getNickname()) && !mPresence.getNickname().contains(TemporarryPresence)) {
            nick = mPresence.getNickname();
        } else {
            nick = mNickname;
        }
        if (TextUtils.isEmpty(nick)) {
            if (!TextUtils.isEmpty(mRemoteName)) {
                nick = mRemoteName;
            } else {
                nick = mRemoteAddress;
            }
        }
        return nick;
    }

    public void setRemoteName(String remoteName) {
        mRemoteName = remoteName;
    }

    public String getRemoteName() {
        return mRemoteName;
    }
    public void setMUCRoom(String aMUCRoom) {
        mMUCRoom = aMUCRoom;
    }

    public String getMUCRoom() {
        return mMUCRoom;
    }

    /**
     * Deactivating moves every active participant except the localized "no participants"
     * placeholder into the inactive set and forgets who has joined. Activating only sets the flag.
     */
    public void setMUCRoomActive(boolean aFlag) {
        mRoomActive = aFlag;
        if (!mRoomActive) {
            if (mActiveParticipantList != null) {
                for (String oneParty : mActiveParticipantList) {
                    if (!oneParty.equals(Utils.getResourceString("tNoParticipants"))) {
                        mInactiveParticipantList.add(oneParty);
                    }
                }
                mActiveParticipantList.clear();
            }
            if (mJoined != null) {
                mJoined.clear();
            }
        }
    }

    public boolean getMUCRoomActive() {
        return mRoomActive;
    }

    public void setMUCRoomCreatedOnServer(boolean aFlag) {
        mRoomCreatedOnServer = aFlag;
    }

    public boolean getMUCRoomCreatedOnServer() {
        return mRoomCreatedOnServer;
    }

    /**
     * A null invitee clears the whole set and resets it to null, so getInviteesBeforeCreation may
     * return null; otherwise the set is created on demand and the invitee is added or removed.
     */
    public void addRemoveInviteesBeforeCreation(String mInviteeBeforeCreation, boolean forAdd) {
        if (mInviteeBeforeCreation == null) {
            if (mInviteesBeforeCreationRoom != null) {
                mInviteesBeforeCreationRoom.clear();
            }
            mInviteesBeforeCreationRoom = null;
        } else {
            if (mInviteesBeforeCreationRoom == null) {
                mInviteesBeforeCreationRoom = new HashSet<>();
            }
            if (forAdd) {
                mInviteesBeforeCreationRoom.add(mInviteeBeforeCreation);
            } else {
                mInviteesBeforeCreationRoom.remove(mInviteeBeforeCreation);
            }
        }
    }

    public Set<String> getInviteesBeforeCreation() {
        return mInviteesBeforeCreationRoom;
    }

    public void setPendingMUCMsg(String aMsg) {
        mPendingMsg = aMsg;
    }

    public String getPendingMUCMsg() {
        return mPendingMsg;
    }

    public boolean shouldSaveInDb(){
        return mSaveInDb;
    }

    public void setSaveInDb(boolean saveInDb) {
        mSaveInDb = saveInDb;
    }

    public boolean isCollabSession() {
        return isCollab;
    }

    /**
     * The flag is kept only for group chats, so calling this before a room name is set stores
     * false.
     */
    public void setCollabSession(boolean aIsCollab) {
        isCollab = isGroupChat() && aIsCollab;
    }

    public boolean isInParticipants(String party) {
        boolean retVal = false;

        if (party != null && !party.equals("") && ((mActiveParticipantList != null && mActiveParticipantList.size() != 0) || (mInactiveParticipantList != null && mInactiveParticipantList.size() != 0))) {
            if (party.contains("@")) { // strip off the domain.  Some log-ins return it in the event notify and others do not.  We know who it is for based on the account
                int indexOfAt = party.indexOf("@");
                party = party.substring(0, indexOfAt);
            }

            if (mActiveParticipantList.contains(party) || mInactiveParticipantList.contains(party)) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Returns true only when a remote event changes mJoined, meaning a first join or the leave of
     * a joined party. Remote or stored additions go to the active set. Local additions and any
     * removal go to the inactive set, so removed parties stay listed. Every non-null party
     * refreshes its display name (buddy name, else dn, else the user name) and notifies the
     * controller.
     */
    public boolean addRemoveParticipant(String party, String dn, boolean forAdd, boolean byRemote, boolean fromDB) {
        boolean isJoined = false;
        boolean rc = isJoined;
        if (party == null) {
            rc = isJoined;
        } else {
            if (party.contains("@")) { // strip off the domain.  Some log-ins return it in the event notify and others do not.  We know who it is for based on the account
                int indexOfAt = party.indexOf("@");
                party = party.substring(0, indexOfAt);
            }

            if (forAdd) {
                boolean ignore = false;
                // The placeholder is added only while no one is active; a real participant evicts
                // it from both sets.
                if (party.equals(Utils.getResourceString("tNoParticipants"))) {
                    if (mActiveParticipantList.size() > 0) {
                        ignore = true;
                    }
                } else {
                    mActiveParticipantList.remove(Utils.getResourceString("tNoParticipants"));
                    mInactiveParticipantList.remove(Utils.getResourceString("tNoParticipants"));
                    // Loading from the database must not activate the room; live additions do.
                    if (!fromDB) {
                        setMUCRoomActive(true);
                    }
                }

                if (ignore || byRemote || fromDB) {
                    if (!ignore && !mActiveParticipantList.contains(party)) {
                        mActiveParticipantList.add(party);
                    }
                    // Buddy lookups use the user name joined to the account's configured domain,
                    // not the session's remote domain.
                    Buddy buddy = Controllers.get().buddy.getBuddy(party + "@" + mAccount.getStr(EAccSetting.Domain), null);
                    dn = buddy != null ? buddy.getDisplayName() : (dn != null ? dn : party);
                    mParticipantAddress2DNMap.put(party, dn); // it is possible that we have no DN at this point
                    mInactiveParticipantList.remove(party);

                    if (byRemote && !ignore && !mJoined.contains(party)) { // the return value reports a newly joined participant
                        mJoined.add(party);
                        isJoined = true;
                    }
                } else { // added locally: keep the participant in the inactive list
                    mActiveParticipantList.remove(party);
                    if (!mInactiveParticipantList.contains(party)) {
                        mInactiveParticipantList.add(party);
                    }
                    Buddy buddy = Controllers.get().buddy.getBuddy(party + "@" + mAccount.getStr(EAccSetting.Domain), null);
                    dn = buddy != null ? buddy.getDisplayName() : (dn != null ? dn : party);
                    mParticipantAddress2DNMap.put(party, dn); // it is possible that we have no DN at this point
                }
            } else { // remove
                // A removed participant stays known as inactive with a refreshed display name,
                // rather than being forgotten.
                if (mActiveParticipantList.contains(party)) {
                    mActiveParticipantList.remove(party);
                }
                if (byRemote && mJoined.contains(party)) {
                    mJoined.remove(party);
                    isJoined = true;
                }

                if (!mInactiveParticipantList.contains(party)) {
                    mInactiveParticipantList.add(party);
                }
                Buddy buddy = Controllers.get().buddy.getBuddy(party + "@" + mAccount.getStr(EAccSetting.Domain), null);
                dn = buddy != null ? buddy.getDisplayName() : (dn != null ? dn : party);
                mParticipantAddress2DNMap.put(party, dn); // it is possible that we have no DN at this point
            }

            // Runs after every call with a non-null party, even when nothing changed.
            ImController.getInstance().updateGroupChatConversationParticipants(this);

            rc = isJoined;
        }

        return rc;

    }

    /**
     * party must be non-null; only the inactive set and the display name are dropped, and an
     * active entry for the same party is left untouched.
     */
    public void removeInactiveParticipant(String party) {
        if (party.contains("@")) { // strip off the domain.  Some log-ins return it in the event notify and others do not.  We know who it is for based on the account
            int indexOfAt = party.indexOf("@");
            party = party.substring(0, indexOfAt);
        }
        if (mInactiveParticipantList.contains(party)) {
            mInactiveParticipantList.remove(party);
        }

        if (mParticipantAddress2DNMap.containsKey(party)) {
            mParticipantAddress2DNMap.remove(party);
        }
    }

    /*
     * This method gets the list of participant addresses in the format of:
     * active_1|DN1,active_2|DN2,,inactive_1|DN1,inactive_2|DN2
     * where the display name falls back to the address when it is unknown.
     */
    public String getParticipantsForDBSave() {
        // Example: active {alice, bob} with bob known as "Bob", and inactive {carol}, gives
        // "alice|alice,bob|Bob,,carol|carol". With no active participants, the result starts with
        // ",," and the first inactive entry gets no leading comma; with no participants at all it
        // is ",,".
        String participantsDB = "";
        if (mActiveParticipantList != null && mActiveParticipantList.size() > 0) {
            for (String party : mActiveParticipantList) {
                if (!TextUtils.isEmpty(party)) {
                    if (!participantsDB.equals("")) {
                        participantsDB += (("," + party) + "|") + (mParticipantAddress2DNMap.get(party) != null ? mParticipantAddress2DNMap.get(party) : party);
                    } else {
                        participantsDB += party + "|" + (mParticipantAddress2DNMap.get(party) != null ? mParticipantAddress2DNMap.get(party) : party);
                    }
                }
            }
        }
        participantsDB += ",,";
        if (mInactiveParticipantList != null && mInactiveParticipantList.size() > 0) {
            for (String party : mInactiveParticipantList) {
                if (!TextUtils.isEmpty(party)) {
                    if (!participantsDB.endsWith(",,")) {
                        participantsDB += (("," + party) + "|") + (mParticipantAddress2DNMap.get(party) != null ? mParticipantAddress2DNMap.get(party) : party);
                    } else {
                        participantsDB += party + "|" + (mParticipantAddress2DNMap.get(party) != null ? mParticipantAddress2DNMap.get(party) : party);
                    }
                }
            }
        }
        return participantsDB;
    }

    /*This method gets the fully qualified participant addresses for both active and inactive participants
     */
    public Set<String> getFullyQualifiedParticipants() {
        // Returns null, not an empty set, when both sets are empty; otherwise active entries come
        // first, each with the account domain applied.
        Set<String> tempCombined;
        if ((mActiveParticipantList != null && mActiveParticipantList.size() != 0) || (mInactiveParticipantList != null && mInactiveParticipantList.size() != 0)) {

            tempCombined = new LinkedHashSet<>(); // eliminates duplicates between the two lists
            if (mActiveParticipantList != null && mActiveParticipantList.size() > 0) {
                for (String party : mActiveParticipantList) {
                    if (!TextUtils.isEmpty(party)) {
                        tempCombined.add(ImpsUtils.getAddressWithDomain(party, mAccount.getStr(EAccSetting.Domain)));
                    }
                }
            }
            if (mInactiveParticipantList != null && mInactiveParticipantList.size() > 0) {
                for (String party : mInactiveParticipantList) {
                    if (!TextUtils.isEmpty(party)) {
                        tempCombined.add(ImpsUtils.getAddressWithDomain(party, mAccount.getStr(EAccSetting.Domain)));
                    }
                }
            }
        } else {
            tempCombined = null;
        }
        return tempCombined;
    }

    /**
     * Joins names with ", ", active first. When both sets are empty it returns the localized "no
     * other participants" text for an active room and "no participants" otherwise.
     */
    public String getParticipantNames() {
        String participantNames = "";

        if (mActiveParticipantList != null && mActiveParticipantList.size() > 0) { // get the active
            for (String party : mActiveParticipantList) {
                Buddy buddy = Controllers.get().buddy.getBuddy(ImpsUtils.getAddressWithDomain(party, getDomain()), getAccountId());
                String name = "";
                if (buddy != null) {
                    name = buddy.getDisplayName();
                }
                if (TextUtils.isEmpty(name)) {
                    name = mParticipantAddress2DNMap.get(party);
                }
                if (TextUtils.isEmpty(name)) {
                    name = party;
                }
                if (!participantNames.equals("")) {
                    participantNames += ", " +
                            name;
                } else {
                    participantNames += name;
                }
            }
        }
        if (mInactiveParticipantList != null && mInactiveParticipantList.size() > 0) {// get the inactive
            for (String party : mInactiveParticipantList) {
                Buddy buddy = Controllers.get().buddy.getBuddy(ImpsUtils.getAddressWithDomain(party, getDomain()), getAccountId());
                String name = "";
                if (buddy != null) {
                    name = buddy.getDisplayName();
                }
                if (TextUtils.isEmpty(name)) {
                    name = mParticipantAddress2DNMap.get(party);
                }
                if (TextUtils.isEmpty(name)) {
                    name = party;
                }
                if (!participantNames.equals("")) {
                    participantNames += ", " + name;
                } else {
                    participantNames += name;
                }
            }
        }
        if (participantNames.equals("")) {
            if (getMUCRoom() != null && getMUCRoomActive()) {
                participantNames = Utils.getResourceString("tNoOtherParticipants");
            } else {
                participantNames = Utils.getResourceString("tNoParticipants");
            }
        }
        return participantNames;
    }

    /**
     * Prefixes the localized "to" string to the short list, or falls back to the same empty-room
     * texts as getParticipantNames.
     */
    public String getContractedParticipantNamesString() {
        Set<String> tempCombined = new LinkedHashSet<>();
        tempCombined.addAll(mActiveParticipantList);
        tempCombined.addAll(mInactiveParticipantList);

        String resultList;
        if (!tempCombined.isEmpty()) {
            resultList = Utils.getResources().getString(R.string.tTo) + " ";
            resultList += getShortParticipantList();
        } else {
            if (getMUCRoom() != null && getMUCRoomActive()) {
                resultList = Utils.getResourceString("tNoOtherParticipants");
            } else {
                resultList = Utils.getResourceString("tNoParticipants");
            }
        }

        return resultList;
    }

    /**
     * Names the first participant of the union and then adds either the second name or a count.
     * Example: four participants give the first name, a space and tNumberOfOtherParticipants
     * formatted with 3; exactly two give "first, second"; one gives just the name. A party present
     * in both sets counts once.
     */
    public String getShortParticipantList() {
        String resultList = "";
        Buddy buddy;
        String name;
        Set<String> tempCombined = new LinkedHashSet<>();
        tempCombined.addAll(mActiveParticipantList);
        tempCombined.addAll(mInactiveParticipantList);

        Iterator<String> recipIt = tempCombined.iterator();
        if (!recipIt.hasNext()) {
            resultList = Utils.getResourceString("tNoParticipants");
        } else {
            //first participant
            String participant1 = recipIt.next();
            buddy = Controllers.get().buddy.getBuddy(ImpsUtils.getAddressWithDomain(participant1, getDomain()), getAccountId());
            if (buddy != null && !TextUtils.isEmpty(buddy.getDisplayName())) {
                //buddy name
                name = buddy.getDisplayName();
            } else {//display name or address
                String name2Check = mParticipantAddress2DNMap.get(participant1);
                name = !TextUtils.isEmpty(name2Check) ? name2Check : participant1;
            }
            resultList += name;

            String extraParticipants = "";
            //two participants: name + ", " + name of the second participant
            if (tempCombined.size() == 2) {
                String participant2 = recipIt.next();
                buddy = Controllers.get().buddy.getBuddy(ImpsUtils.getAddressWithDomain(participant2, getDomain()), getAccountId());
                if (buddy != null && !TextUtils.isEmpty(buddy.getDisplayName())) {
                    name = buddy.getDisplayName();
                } else {
                    String name2Check = mParticipantAddress2DNMap.get(participant2);
                    name = !TextUtils.isEmpty(name2Check) ? name2Check : participant2;
                }
                extraParticipants = ", " + name;
            }// more participants: name + number of other participants
            else if (tempCombined.size() > 1) {
                extraParticipants = Utils.getResources().getString(R.string.tNumberOfOtherParticipants);
                extraParticipants = " " + String.format(Locale.getDefault(), extraParticipants, tempCombined.size() - 1);
            }
            resultList += extraParticipants;
        }
        return resultList;
    }

    // searches the contact for the address and returns its displayName if exists
    // if not returns the address
    public List<Pair<String, Boolean>> getParticipantList() {
        // Active entries are paired with true and inactive ones with false; a party present in
        // both sets appears twice.
        List<Pair<String, Boolean>> resultList = new ArrayList<>();

        Pair<String, Boolean> resultPair;


        for (String party : mActiveParticipantList) {
            Buddy buddy = Controllers.get().buddy.getBuddy(ImpsUtils.getAddressWithDomain(party, getDomain()), getAccountId());
            if (buddy != null && !TextUtils.isEmpty(buddy.getDisplayName())) {
                resultPair = new Pair<>(buddy.getDisplayName(), true);
            } else {
                String name = mParticipantAddress2DNMap.get(party);
                if (TextUtils.isEmpty(name)) {
                    name = party;
                }
                resultPair = new Pair<>(name, true);
            }
            resultList.add(resultPair);
        }

        for (String party : mInactiveParticipantList) {
            Buddy buddy = Controllers.get().buddy.getBuddy(ImpsUtils.getAddressWithDomain(party, getDomain()), getAccountId());
            if (buddy != null && !TextUtils.isEmpty(buddy.getDisplayName())) {
                resultPair = new Pair<>(buddy.getDisplayName(), false);
            } else {
                String name = mParticipantAddress2DNMap.get(party);
                if (TextUtils.isEmpty(name)) {
                    name = party;
                }
                resultPair = new Pair<>(name, false);
            }
            resultList.add(resultPair);
        }

        return resultList;
    }

    public int getNumParticipants() {
        int numParts;
        // Counts the union of both sets, so a party listed in both counts once.
        if (mActiveParticipantList == null && mInactiveParticipantList == null) {
            numParts = 0;
        } else {
            Set<String> tempCombined = new LinkedHashSet<>();
            tempCombined.addAll(mActiveParticipantList);
            tempCombined.addAll(mInactiveParticipantList);
            numParts = tempCombined.size();
        }

        return numParts;
    }

    /**
     * Re-derives user and domain; the presence follows the new address only for one-to-one
     * sessions.
     */
    public void setRemoteAddress(String aRemoteAddress) {
        mRemoteAddress = aRemoteAddress;
        IImCtrlEvents.SplittedAddress splitted = new IImCtrlEvents.SplittedAddress(mRemoteAddress);
        mUser = splitted.Address;
        mDomain = splitted.Domain;

        if (mPresence != null && mMUCRoom == null) {
            mPresence.setAddress(mRemoteAddress);
        }
    }

    public String getRemoteAddress() {
        // A non-empty room name takes precedence, so group sessions are identified by their room.
        return mMUCRoom != null && !mMUCRoom.equals("") ? mMUCRoom : mRemoteAddress;
    }

    public boolean isUserTyping() {
        return mIsTyping;
    }

    public void setUserTyping(boolean aIsTyping) {
        mIsTyping = aIsTyping;
    }

    public String getUser() {
        return mUser;
    }

    public String getDomain() {
        // Group chats take the account's domain because participants are stored as bare user names
        // of that account.
        return getMUCRoom() != null && mAccount != null ? mAccount.getStr(EAccSetting.Domain) : mDomain;
    }

    public EAccountType getAccountType() {
        return mAccountType;
    }

    public ESessionType getSessionType() {
        return mSessionType;
    }


    public int getContactId() {
        return mContactId;
    }

    public void setContactId(int aContactId) {
        mContactId = aContactId;
    }

    /**
     * Prefers the live presence image and falls back to the photo captured at construction or last
     * set.
     */
    public Bitmap getContactPhoto() {
        Bitmap retVal = null;
        if (mPresence != null) {
            retVal = mPresence.getImage();
        }
        if (retVal == null) {
            retVal = mContactImage;
        }
        return retVal;
    }


    public void setContactPhoto(Bitmap aContactImage) {
        if (mPresence != null) {
            mPresence.setImage(aContactImage);
        }
        mContactImage = aContactImage;
    }

    public Presence getPresence() {
        return mPresence;
    }

    public void setPresence(Presence p) {
        mPresence = p;
    }

    public Date getLastMessageDate() {
        return mLastMsgDate;
    }

    public void setLastMessageDate(Date aDate) {
        mLastMsgDate = aDate;
    }

    public Date getModificationDate() {
        return mModificationDate;
    }

    public void setModificationDate(Date aDate) {
        mModificationDate = aDate;
    }


    public String getLastMessageDateString() {
        return mLastMsgDateStr;
    }

    public int getNumberOfUnreadMessages() {
        return mNumberOfUnreadMessages;
    }

    public void setNumberOfUnreadMessages(int aNumberOfUnreadMessages) {
        mNumberOfUnreadMessages = aNumberOfUnreadMessages;
    }

    public void addUnreadMessage() {
        mNumberOfUnreadMessages++;
    }

    public void resetUnreadMessages() {
        mNumberOfUnreadMessages = 0;
    }


    public int getNumberOfTotalMessages() {
        return mInstantMessageList.size();
    }

    public boolean isQueryingOlderMessages() {
        return mQueryingOlderMessages;
    }

    public void setQueryingOlderMessages(boolean aQueryingOlderMessages) {
        mQueryingOlderMessages = aQueryingOlderMessages;
    }

    public boolean isOlderMessagesAvailable() {
        return mOlderMessagesAvailable;
    }

    public void setOlderMessagesAvailable(boolean aOlderMessagesAvailable) {
        mOlderMessagesAvailable = aOlderMessagesAvailable;
    }

    public int getOffset() {
        // Negative offsets are clamped and written back, so they never reach callers.
        if (mOffset < 0) {
            mOffset = 0;
        }
        return mOffset;
    }

    public void setOffset(int aOffset) {
        mOffset = aOffset;
    }

    /**
     * Truncates to midnight in the default time zone; for example, 14:37:12.345 on some day
     * becomes 00:00:00.000 of that same day.
     */
    public static Date getPureDate(Date aMessageDate) {
        Calendar loCalendar = Calendar.getInstance();
        loCalendar.setTime(aMessageDate);
        loCalendar.set(Calendar.HOUR_OF_DAY, 0);
        loCalendar.set(Calendar.MINUTE, 0);
        loCalendar.set(Calendar.SECOND, 0);
        loCalendar.set(Calendar.MILLISECOND, 0);
        return loCalendar.getTime();
    }

    public String getLastUnsentMessage() {
        return mLastUnsentMessage;
    }

    public void setLastUnsentMessage(String aLastUnsentMessage) {
        mLastUnsentMessage = aLastUnsentMessage;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public void setExternalId(String aExternalId) {
        mExternalId = aExternalId;
    }

    public boolean isSessionDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean aDeleted) {
        mDeleted = aDeleted;
    }

    public boolean areMessagesLoaded() {
        return mMessagesLoaded;
    }

    public void setMessagesLoaded(boolean aFlag) {
        mMessagesLoaded = aFlag;
    }

    /**
     * Orders by creation date. Collections.sort is stable, so equal dates keep their relative
     * order. The timestamps are then rebuilt and the last-message info refreshed, which makes this
     * the full repair after any reordering.
     */
    public void sortMessageList() {

        Comparator<InstantMessage> comparator = new Comparator<InstantMessage>() {
            @Override
            public int compare(InstantMessage im1, InstantMessage im2) {
                return im1.getDateCreated().compareTo(im2.getDateCreated());
            }
        };
        //sorting happens on a new list instead of on the mInstantMessageList.
        //that's the only way when using CopyOnWriteArrayList as the mInstantMessageList type
        ArrayList<InstantMessage> tempList = new ArrayList<>(mInstantMessageList);

        Collections.sort(tempList, comparator);

        mInstantMessageList.clear();
        mInstantMessageList.addAll(tempList);

        recreateTimestamps();

        updateLastMsgInfo();
    }

    /**
     * Removes every TimeStamp entry and inserts a fresh one before each message that comes more
     * than five minutes after the previous one. prevTime starts at 0, so the first message always
     * gets one. Example: messages at 10:00, 10:03 and 10:09 get markers before 10:00 and 10:09
     * only.
     */
    public void recreateTimestamps() {
        //recreating the timestamps happens on a new list instead of on the mInstantMessageList.
        //that's the only way when using CopyOnWriteArrayList as the mInstantMessageList type
        ArrayList<InstantMessage> tempList = new ArrayList<>(mInstantMessageList);
        //remove the timestamps from the list
        for (ListIterator<InstantMessage> li = tempList.listIterator(); li.hasNext(); ) {
            InstantMessage msg = li.next();
            if (InstantMessage.EInstantMessageType.TimeStamp == msg.getMessageType()) {
                li.remove();
            }
        }
        //recreate timestamps for each gap of more than TIME_STAMP_MINUTES
        long prevTime = 0;
        for (ListIterator<InstantMessage> li = tempList.listIterator(); li.hasNext(); ) {
            InstantMessage msg = li.next();
            long msgTime = msg.getDateCreated().getTime() - prevTime;
            prevTime = msg.getDateCreated().getTime();
            if (msgTime > TIME_STAMP_MINUTES * 60000) {
                InstantMessage timeStampIm = new InstantMessage(this, InstantMessage.EInstantMessageType.TimeStamp,
                        null, msg.getDateCreated(), msg.getDateModified());
                // Steps back before the message, inserts the marker ahead of it, then moves past
                // the message again so the loop continues with the next one.
                li.previous();
                li.add(timeStampIm);
                li.next();
            }
        }

        mInstantMessageList.clear();
        mInstantMessageList.addAll(tempList);

    }

    public InstantMessage getFirstNonTimestamp() {
        // The list must be non-empty; if every entry is a TimeStamp, the last entry is returned.
        InstantMessage mess = mInstantMessageList.get(0);
        for (int i = 1; InstantMessage.EInstantMessageType.TimeStamp == mess.getMessageType() && i < mInstantMessageList.size(); ++i) {
            mess = mInstantMessageList.get(i);
        }
        return mess;
    }

    public Iterator<InstantMessage> getInstantMessageIterator() {
        // The iterator walks a snapshot and does not support remove.
        return mInstantMessageList.iterator();
    }

    /**
     * Scans the list for incoming messages not marked read; it does not use or update the unread
     * counter.
     */
    public List<InstantMessage> getUnreadMessages() {
        List<InstantMessage> unreadIMs = new ArrayList<>();
        for (InstantMessage im : mInstantMessageList) {
            if (im.getMessageType() == InstantMessage.EInstantMessageType.Incoming && !im.isRead()) {
                unreadIMs.add(im);
            }
        }
        return unreadIMs;
    }


    public void setSelectedMessage(int index, boolean isSelected) {
        // The index counts TimeStamp and Local entries too; entries with an empty external id
        // cannot be selected.
        if (index >= 0 && index < mInstantMessageList.size()) {
            String extId = mInstantMessageList.get(index).getExternalId();
            if (!TextUtils.isEmpty(extId)) {
                if (isSelected) {
                    mSelectedMessages.add(extId);
                } else {
                    mSelectedMessages.remove(extId);
                }
            }
        }
    }

    /**
     * Resets loading state, unread count and offset, but leaves the last-message fields and the
     * selection as they were.
     */
    public void removeAllInstantMessages() {
        mInstantMessageList.clear();
        mInstantMessageIdMap.clear();
        mMessagesLoaded = false;
        mNumberOfUnreadMessages = 0;
        mOffset = 0;
    }

    /**
     * Leaves TimeStamp entries and the last-message info as they were; removal from the list
     * relies on the messages' equals.
     */
    public void removeInstantMessages(List<InstantMessage> aInstantMessageList) {
        for (InstantMessage im : aInstantMessageList) {
            mInstantMessageIdMap.remove(im.getExternalId());
        }
        mInstantMessageList.removeAll(aInstantMessageList);
        if (mOffset < 0) {
            mOffset = 0;
        }
    }

    /**
     * Prepends an older message without adding a timestamp or changing the last-message info; an
     * id already indexed is skipped.
     */
    public void addToFront(InstantMessage aIm) {
        if (!mInstantMessageIdMap.containsKey(aIm.getExternalId())) {
            mInstantMessageList.add(0, aIm);
            mInstantMessageIdMap.put(aIm.getExternalId(), aIm);
        }
    }

    public List<InstantMessage> getReadOnlyList() {
        return Collections.unmodifiableList(mInstantMessageList);
    }

    /**
     * The map is updated while filtering, so duplicates within the batch are dropped as well as
     * ones already present; the sort then restores order and timestamps.
     */
    public void addInstantMessagesToSession(ArrayList<InstantMessage> aInstantMessages) {
        ArrayList<InstantMessage> tmpList = new ArrayList<>();
        for(InstantMessage tIM : aInstantMessages) {
            if(!mInstantMessageIdMap.containsKey(tIM.getExternalId())) {
                tmpList.add(tIM);
                mInstantMessageIdMap.put(tIM.getExternalId(), tIM);
            }
        }
        mInstantMessageList.addAll(tmpList);

        // after adding new messages the session's IM list is unsorted
        sortMessageList();
    }

    public InstantMessage getLastFtMessage(int handle){
        // Searches newest first and returns the latest message with this file-transfer handle, or
        // null.
        ListIterator<InstantMessage> li = mInstantMessageList.listIterator(mInstantMessageList.size());
        while (li.hasPrevious()) {
            InstantMessage message = li.previous();
            if(message.getFileTransferHandle()==handle){
                return message;
            }
        }
        return null;
    }

    public boolean isGroupChat() {
        return !TextUtils.isEmpty(getMUCRoom());
    }

    /**
     * Reversed on purpose of order: a session with a later last-message date sorts first. Example:
     * if A's date is after B's, A.compareTo(B) = B.date.compareTo(A.date) < 0. A null date on the
     * other session puts this one after it.
     */
    @Override
    public int compareTo(@NonNull ImSession anotherSession) {
        if(anotherSession.getLastMessageDate() == null) {
            return 1;
        } if(mLastMsgDate == null) {
            return -1;
        } else {
            return anotherSession.getLastMessageDate().compareTo(mLastMsgDate);
        }
    }

    /**
     * Takes an ImSession, so it overloads rather than overrides Object.equals; collections
     * comparing by equals(Object) do not call it.
     */
    public boolean equals(ImSession anotherSession) {
        return anotherSession != null && TextUtils.equals(ImpsUtils.getImSessionKey(this), ImpsUtils.getImSessionKey(anotherSession));
    }

    public void clearMsgSelection() {
        mSelectedMessages.clear();
    }

    public boolean containsMessagesWithSendErrors() {
        for (InstantMessage t : mInstantMessageList) {
            // A null error type counts as no error.
            if (t.getErrorType() != null && ImpsUtils.EImErrorType.eNoError != t.getErrorType()) {
                return true;
            }
        }
        return false;
    }

    public boolean isSelected(InstantMessage im) {
        // Null messages and messages with an empty external id are never reported as selected.
        if(im!= null) {
            if (!TextUtils.isEmpty(im.getExternalId())) {
                return mSelectedMessages.contains(im.getExternalId());
            }
        }
        return false;
    }
}
