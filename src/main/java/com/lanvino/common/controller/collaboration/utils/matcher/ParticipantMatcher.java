/*
 * Runs participant lookups on a dedicated background looper thread and keeps their results in an
 * LRU cache. loadParticipantInfo posts a ParticipantMatcherTask to the worker handler, passing
 * this object as the task's listener and the handler of the constructing thread for delivery. The
 * task posts its result back through that handler, where onParticipantMatched caches it under the
 * match's key and forwards it to the outside listener. getMatchedInfo reads the cache
 * synchronously, stop drops queued tasks, and finish quits the thread and releases every held
 * reference.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.Log;

public class ParticipantMatcher implements OnParticipantMatchedListener {
    private static final String TAG = ParticipantMatcher.class.getSimpleName();

    private OnParticipantMatchedListener mListener;
    private HandlerThread mWorkerThread;

    private Handler mUiHandler;
    private Handler mWorkerHandler;
    private LruCache<MatcherKey, ParticipantMatch> mCache;
    private Context mContext;

    public ParticipantMatcher(@IntRange(from = 0) final int cacheSize, @NonNull final Context context) {
        // With LruCache's default sizeOf of one per entry, cacheSize is a count of cached matches.
        mCache = new LruCache<>(cacheSize);
        mContext = context;

        // A Handler built without a Looper binds to the current thread's looper, so the
        // constructor must run on a looper thread and results are delivered there.
        mUiHandler = new Handler();

        mWorkerThread = new HandlerThread(TAG + "_Thread");
        mWorkerThread.start();

        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    public void setListener(@Nullable final OnParticipantMatchedListener listener) {
        mListener = listener;
    }

    public boolean loadParticipantInfo(@NonNull final MatcherKey key, @NonNull final String fallbackName) {
        boolean started = false;
        // With controllers destroyed or no listener set, nothing is posted and false is returned,
        // so no result can ever be delivered for this key.
        if (!Controllers.isDestroyed() && null != mListener) {
            // finish() nulls these fields, so this is how use after finish is detected.
            if (null == mUiHandler || null == mWorkerHandler || null == mWorkerThread || mWorkerThread.isInterrupted()) {
                throw new RuntimeException("Cannot load participant info after #finish() has been called");
            }
            if (null == key.sipNumber && null == key.xmppJid) {
                throw new RuntimeException("Cannot use the given key without sipNumber or xmppJid assigned");
            }

            // Passing this instead of mListener routes every result through onParticipantMatched,
            // which fills the cache before notifying.
            final Runnable r = new ParticipantMatcherTask(key, mContext, mUiHandler, this, fallbackName);

            Log.d(TAG, "Starting worker for participant " + fallbackName);

            mWorkerHandler.post(r);
            started = true;
        } else {
            Log.w(TAG, "Cannot do buddy matching, listener needs to be set prior to this call");
        }

        return started;
    }

    @CheckResult
    public ParticipantMatch getMatchedInfo(@NonNull final MatcherKey key) {
        ParticipantMatch matched = null;
        if (null != mCache) {
            matched = mCache.get(key);
            if (null == matched && null != key.sipNumber) {
                final MatcherKey sipOnly = new MatcherKey();
                sipOnly.sipNumber = key.sipNumber;
                matched = mCache.get(sipOnly);
            }

            if (null == matched && null != key.xmppJid) {
                final MatcherKey xmppOnly = new MatcherKey();
                xmppOnly.xmppJid = key.xmppJid;
                matched = mCache.get(xmppOnly);
            }
        }

        return matched;
    }

    @Override
    public void onParticipantMatched(@NonNull final ParticipantMatch match) {
        Log.d(TAG, "Matched " + match.key + " to " + match);

        // Results from a task still running when finish() ran can arrive after the cache and
        // listener were nulled, hence both null checks.
        if (null != mCache) {
            mCache.put(match.key, match);
        }

        if (null != mListener) {
            mListener.onParticipantMatched(match);
        }
    }

    public void stop(boolean clearCache) {
        // Only queued tasks are removed; a task already running keeps going and still delivers its
        // result.
        mWorkerHandler.removeCallbacksAndMessages(null);
        if (clearCache && null != mCache) {
            mCache.evictAll();
        }
    }

    public boolean finish() {
        mWorkerHandler.removeCallbacksAndMessages(null);

        mWorkerHandler = null;

        final boolean quitted = mWorkerThread.quit();

        mUiHandler = null;

        if (null != mCache) {
            mCache.evictAll();
            mCache = null;
        }

        mContext = null;
        mListener = null;

        return quitted;
    }

}
