/*
 * Abstract base for real UI controllers that hands observer attach, detach and notify calls to a
 * shared SyncObservableDelegate and returns itself as its own observable. It also holds an
 * optional coordinated-event listener for forwarding events, and a Handler on which Post queues
 * runnables.
 */
package com.lanvino.common.uicf;

import android.os.Handler;

import com.lanvino.common.connectivity.IGenericContext;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.CoordinatedEventListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * RealUICtrler-Base
 */
public abstract class RCtrlBase<T extends IRealCtrlObserver, K> implements IRealCtrlBase<T, K>, IObservable<T>,IGenericContext
{

    /**
     Lifecycle status is pushed to objects of this base
     */
    protected SyncObservableDelegate<T>
    m_observableAdapter = new SyncObservableDelegate<T>();

    private CoordinatedEventListener mCoordinatedEventListener;
    private Handler mHandler;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so subclasses must
     * be built on a thread that has a Looper, such as the main thread, or Android throws here.
     */
    public RCtrlBase()
    {
        mHandler = new Handler();
    }

    // ============== Members of IRealCtrlBase<T>

    @Override
    public IObservable<T>
    getObservable() {
        // Returning this means observers reach m_observableAdapter through the delegating methods
        // below.
        return this;
    }

    // ============== Members of IObservable<T>

    @Override
    public void
    attachObserver(T a_observer) {
        m_observableAdapter.attachObserver(a_observer);
    }

    @Override
    public void
    detachObserver(T a_observer) {
        m_observableAdapter.detachObserver(a_observer);
    }

    // ============== Notifications

    @Override
    public void
    notifyObserver(INotificationAction<T> a_action) {
        m_observableAdapter.notifyObserver(a_action);
    }

    /**
     * Empty default; subclasses override it when they need to react to a change in registration.
     */
    public void switchStorage(boolean aRegistered){
        //to be implemented by those that need it
    }

    /**
     * Events sent while no listener is set are dropped, not queued.
     */
    protected final void sendCoordinatedEvent(int event, Bundle params){
        if(mCoordinatedEventListener!= null){
            mCoordinatedEventListener.onCoordinatedEvent(event, params);
        }
    }

    public CoordinatedEventListener getCoordinatedEventListener() {
        return mCoordinatedEventListener;
    }

    public void setCoordinatedEventListener(CoordinatedEventListener mCoordinatedEventListener) {
        this.mCoordinatedEventListener = mCoordinatedEventListener;
    }

    @Override
    public void Post(Runnable r) {
        // The runnable runs later on the thread whose Looper the constructor captured.
        mHandler.post(r);
    }
}
