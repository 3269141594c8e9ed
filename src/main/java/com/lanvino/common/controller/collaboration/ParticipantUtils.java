package com.lanvino.common.controller.collaboration;

import android.support.annotation.Nullable;

import com.rendator.sdk.pb.VccsConference;

import java.util.List;

/**
 * These helpers accept null arguments and return false or null instead of throwing. Null list
 * entries are skipped. Matching is by participant number, except for findParticipant(list, String)
 * and isMatching, which compare SIP addresses.
 */
public class ParticipantUtils {

    /**
     * Add all participants of {@code what} to {@code where}.
     *
     * @param what
     * @param where
     * @return False if either argument is null, else the result of {@link List#addAll}.
     */
    public static boolean addAll(@Nullable List<VccsConference.ParticipantStatus> what,
                                 @Nullable List<VccsConference.ParticipantStatus> where) {
        if( null != what && null != where) {
            // Appends in the iteration order of what. An unmodifiable target throws
            // UnsupportedOperationException.
            return where.addAll(what);
        }
        return false;
    }
    
    /**
     * Add the passed {@code participant} to the list.
     * 
     * @param list
     * @param participant
     * @return {@code false} if any of the passed parameters are {@code null}, else the result of
     *         {@link List#add}.
     */
    public static boolean addParticipant(@Nullable List<VccsConference.ParticipantStatus> list, @Nullable VccsConference.ParticipantStatus participant) {
        if(list != null && participant != null) {
            return list.add(participant);
        }
        return false;
    }

    /**
     * Return first participant instance in the passed list that matches the passed {@code sipAddress}.
     * 
     * @param list
     * @param sipAddress The sipAddress of the participant being searched for.
     * @return The first matching participant, or {@code null} if list is {@code null} or the
     *         matching participant does not exist.
     */
    @Nullable
    public static VccsConference.ParticipantStatus findParticipant(@Nullable List<VccsConference.ParticipantStatus> list,
                                                                   @Nullable String sipAddress) {
        if(list != null && sipAddress != null) {
            // The size is read once, so the list must not change while the loop runs.
            int size = list.size();
            for( int i=0; i<size; i++) {
                final VccsConference.ParticipantStatus iPart = list.get(i);
                // Calling equals on sipAddress means a participant whose address is null simply
                // does not match.
                if(iPart != null && sipAddress.equals(iPart.getSipAddress())) {
                    return iPart;
                }
            }
        }
        return null;
    }

    /**
     * Return first participant instance in the passed list that matches the passed
     * {@code participantNumber}.
     * 
     * @param participantNumber The participant number of the participant being searched for.
     * @return The first matching participant, or {@code null} if list is {@code null} or the
     *         matching participant does not exist.
     */
    @Nullable
    public static VccsConference.ParticipantStatus findParticipant(@Nullable List<VccsConference.ParticipantStatus> list, int participantNumber) {
        if (list != null) {
            int size = list.size();

            for (int i = 0; i < size; i++) {
                final VccsConference.ParticipantStatus iPart = list.get(i);
                if (iPart != null && participantNumber == iPart.getParticipantNumber()) {
                    return iPart;
                }
            }
        }
        return null;
    }

    /**
     * Replace the participant in the list that has the same participant number as
     * {@code toUpdate}.
     * 
     * @param toUpdate
     * @param list
     * @return True if a matching participant was found and replaced, else false.
     */
    public static boolean updateParticipant(@Nullable VccsConference.ParticipantStatus toUpdate,
                                            @Nullable List<VccsConference.ParticipantStatus> list) {
        if(list != null && toUpdate != null) {
            int size = list.size();
            for( int i=0; i<size; i++) {
                final VccsConference.ParticipantStatus iPart = list.get(i);
                if(iPart != null && toUpdate.getParticipantNumber() == iPart.getParticipantNumber()) {
                    // Replacing in place keeps the participant's position in the list. Only the
                    // first match is replaced.
                    list.set(i, toUpdate);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Remove the first participant in the list that has the same participant number as
     * {@code toRemove}.
     * 
     * @param toRemove
     * @param list The collection containing {@code toRemove}.
     * @return {@code false} if no match is found in {@code list}, OR if any of the passed
     *         parameters are {@code null}, else return {@code true}.
     */
    public static boolean removeParticipant(@Nullable VccsConference.ParticipantStatus toRemove, @Nullable List<VccsConference.ParticipantStatus> list) {
        if(list != null && toRemove != null) {
            // The match is found first and removed after the loop, so the list is never changed
            // while it is being iterated. Only the first match is removed when numbers repeat.
            int index = -1;
            final int size = list.size();
            for( int i=0; i<size; i++) {
                final VccsConference.ParticipantStatus iPart = list.get(i);
                if(iPart != null && toRemove.getParticipantNumber() == iPart.getParticipantNumber()) {
                    index = i;
                    break;
                }
            }
            if(index != -1) {
                // index is an int, so this calls remove(int) and removes by position, not by
                // object equality.
                list.remove(index);
                return true;
            }
        }
        return false;
    }

    /**
     * Does not account for internal state other than null.
     * @param what
     * @param matchWith
     * @return True if the sip address of {@code what} equals {@code matchWith}.
     */
    public static boolean isMatching(@Nullable VccsConference.ParticipantStatus what, @Nullable String matchWith) {
        if(null != what && null != matchWith) {
            // The comparison is exact and case-sensitive.
            return what.getSipAddress().equals(matchWith);
        }
        return false;
    }
}
