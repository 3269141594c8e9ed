/*
 * Tracks whether a Bluetooth headset is present and whether the SCO audio link is up, and routes
 * call audio to or from SCO through AudioManager. onStartCtrl probes the headset profile once to
 * learn whether a device is already connected; later changes come in through
 * setBluetoothDeviceConnected and setBTScoAudioConnected. acquireBluetooth sets mSCORequested and
 * starts SCO on the main thread. releaseBluetooth clears the flag and starts a background thread
 * that keeps stopping SCO until the link reports down. Each path cancels the other's pending work
 * through mSCORequested. init must run before acquire or SCO updates, because it sets
 * mSoundManager.
 */
package com.lanvino.common.controller.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BluetoothController extends RCtrlBase<IBluetoothCtrlObserver,IBluetoothCtrlActions> implements IBluetoothCtrlActions, ISettingsObserver
{
    private static final String LOG_TAG = "BluetoothController";
    
    private SoundManager mSoundManager;
    /**
     * Static, so it is shared across instances. init fills it from SoundManager, getAudioManager
     * falls back to the system service while it is null, and onDestroyCtrl clears it.
     */
    private static AudioManager mAudioManager = null;
    private BluetoothAdapter mAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    private IController mController;
   

    /**
     * Is there a BT device connected? 
     */
    private boolean mIsBTDeviceConnected = false;
    
    /**
     * Is bluetooth SCO audio connected?
     */
    private boolean mIsScoAudioConnected = false;

    /**
     * SCO connection requested by activity which knows there is BT device?
     * acquireBluetooth() and releaseBluetooth() set/reset this
     */
    private boolean mSCORequested = false;

    /**
     * Retry thread from the latest release. acquireBluetooth interrupts it, and so does a report
     * that the SCO link is down.
     */
    private Thread mReleaseBTThread = null;
    
    @SuppressLint("NewApi")
    public BluetoothController(IController pCtrl)
    {
    }

    @Override
    public void onStartCtrl(IController pAppController, Context pContext)
    {
        mController = pAppController;
        // Attaches for settings changes, including the MediaSettings group. onSettingsChanged
        // ignores them; isBluetoothEnabledAndConnected reads UseBluetooth on each call instead.
        mController.getSettingsCtrl().getObservable().attachObserver(this);
        mController.getSettingsCtrl().getEvents().attachObserver(this, ESettingGroup.MediaSettings);

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // If there is an bt adapter (so the bt hw exists)
        if(mAdapter != null)
        {
           // Check states of connected devices
            Log.d(LOG_TAG, "Obtain initial BT state"); 
            // Bound asynchronously by getProfileProxy. It only ever sets mIsBTDeviceConnected to
            // true, when at least one headset is connected, and it closes the proxy straight away,
            // so it serves as a one-time probe of the initial state.
            BluetoothProfile.ServiceListener mBluetoothProfileServiceListener = new BluetoothProfile.ServiceListener()
            {
                public void onServiceConnected(int profile, BluetoothProfile proxy)
                {
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                    Log.d(LOG_TAG, "Obtain initial BT state 1"); 
                    if (proxy != null)
                    {
                        List<BluetoothDevice> devices = proxy.getConnectedDevices();
                        Log.d(LOG_TAG, "C'ed devices - " + devices.size());
                        if (devices.size() > 0)
                        {
                            Iterator<BluetoothDevice> it = devices.iterator();
                            while (it.hasNext())
                            {
                                BluetoothDevice dev = it.next();
                                Log.d(LOG_TAG, "headset address = " + dev);
                                Log.d(LOG_TAG, "headset state = " + dev.getBondState());
                                Log.d(LOG_TAG, "headset state = " + dev.getName());
                                Log.d(LOG_TAG, "headset connect state = " + proxy.getConnectionState(dev));
                            }
                            mIsBTDeviceConnected = true;
                        }
			if (mAdapter != null) {
				try {
					// A failure while closing is only logged; the state already read is kept.
					mAdapter.closeProfileProxy(profile, proxy);
				} catch (Exception ex) {
					Log.d(LOG_TAG, "closeProfileProxy exception: " + ex);
				}
			}
                    }
                    Log.i(LOG_TAG, "- Got BluetoothHeadset: " + mBluetoothHeadset);
                }

                public void onServiceDisconnected(int profile)
                {
                    mBluetoothHeadset = null;
                }
            };

			if (mAdapter != null) {
				try {
					// Uses the global context rather than pContext. An exception is logged and
					// leaves the device marked as not connected.
					mAdapter.getProfileProxy(Utils.getContext(),
							mBluetoothProfileServiceListener,
							BluetoothProfile.HEADSET);
				} catch (Exception ex) {
					Log.d(LOG_TAG, "getProfileProxy exception: " + ex);
				}
			}

        }
    }

    @Override
    public void onReadyCtrl()
    {
    }

    @Override
    public void onDestroyCtrl()
    {
        mAudioManager = null;
    }
    
    @Override
    public IBluetoothCtrlActions getEvents()
    {
        return this;
    }
    
    @Override
    public void init(Context pContext)
    {
        mSoundManager = SipStackManager.getInstance().getSoundMgr();
        mAudioManager = mSoundManager.getAudioManager();
    }
    
    @Override
    public void releaseBluetooth(final boolean forced)
    {
    	// SCO is released only when a device is connected, no native call is active and a request
    	// is pending; in any other case only a log line results and SCO is left as it is.
    	boolean nativeCallInProgress = mController.getPhoneCtrl().getEvents().isNativeCallInProgress();
    	Log.d(LOG_TAG, "Release BT, force: " + forced + ", isBluetoothScoOn(): " + getAudioManager().isBluetoothScoOn() + 
    			", mSCORequested: " + mSCORequested + ", mIsScoAudioConnected" + mIsScoAudioConnected + ", nativeCallInProgress: " + nativeCallInProgress);
        
        if (!mIsBTDeviceConnected)
        {
        	// Device is not connected
            Log.d(LOG_TAG, "mIsBTDeviceConnected is not connected");
        }
        else if (nativeCallInProgress)
        {
            // Skip bluetooth releasing logic if native call is active
            Log.d(LOG_TAG, "Native call in progress");
        }
        else if (!mSCORequested)
        {
            Log.d(LOG_TAG, "Didn't request");
        }        
        else
        {
            // Cleared before the thread starts, so the loop's own mSCORequested check does not
            // stop it immediately, and any acquire runnable still queued skips starting SCO.
            mSCORequested = false;
                
            // AudioManager.stopBluetoothSco() is an asynchronous operation.
            // Retry stopping BT audio every 400ms until SCO audio is reported
            // as disconnected
            releaseBTUntilDone();
			Log.d(LOG_TAG, "Exit release");
        }
    }
    
    private void releaseBTUntilDone() {
		// The loop ends when setBTScoAudioConnected(false) clears mIsScoAudioConnected, when a new
		// acquire sets mSCORequested, or when an interrupt breaks the sleep. If SCO is already
		// down, it exits without a single attempt.
		Runnable connectBTThread = new Runnable() {
			public void run() {
				// Retry every 400ms until SCO audio is disconnected, unless
				// a new SCO request comes in meanwhile
				while (mIsScoAudioConnected) {
					// Request might has been received during execution of this
					// thread
					if (mSCORequested)
						break;

					Log.d(LOG_TAG, "Retry stopBluetoothSco");
					getAudioManager().setBluetoothScoOn(false);
					getAudioManager().stopBluetoothSco();

					try {
						// Example: if the link takes one second to drop, stop is sent at 0, 400
						// and 800 ms, and the loop exits at the check after 1200 ms.
						Thread.sleep(400);
					} catch (Exception e) {
						return;
					}
				}

				Log.d(LOG_TAG, "Done, mIsScoAudioConnected: " + mIsScoAudioConnected + ", mSCORequested: " + mSCORequested);
			}
		};
        // Interrupts any earlier release thread first, so that loop returns at its next sleep
        // instead of running alongside the new one.
        stopBTReleasingThread();
		mReleaseBTThread = new Thread(connectBTThread, "BluetoothConnThread");
		mReleaseBTThread.start();  
    }
    
    @Override
    public void acquireBluetooth(final boolean forced)
    {
        Log.d(LOG_TAG, "Acquire BT, force: " + forced +", isBluetoothScoOn(): " +
                getAudioManager().isBluetoothScoOn() + ", mSCORequested: " + mSCORequested +  
                ", mIsScoAudioConnected: "+ mIsScoAudioConnected);
        
        if (!mIsBTDeviceConnected)
        {
		// Device is not connected
            Log.d(LOG_TAG, "Device is not connected");
        }
        else
        {
            // Lack of off-call SCO support is only logged, and the acquire still goes ahead. This
            // reads mAudioManager directly, so init must have run first.
            if (!mAudioManager.isBluetoothScoAvailableOffCall())
            {
            	// Bluetooth SCO is not supported
                Log.d(LOG_TAG, "Bluetooth SCO is not supported");
            }
            
            // Skip bluetooth acquiring logic if native call is active
            if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() || mController.getPhoneCtrl().getEvents().isNativeCallRinging())
            {
                Log.d(LOG_TAG, "Native call first");
            }
            else
            {
                // Set before the release thread is interrupted, so a loop that is between sleeps
                // also breaks on its mSCORequested check.
                mSCORequested = true;
                
                stopBTReleasingThread();
                
                // AudioManager.startBluetoothSco() is an asynchronous operation.
                // Any previous SCO connection is stopped first, then SCO is started
                // again on the main thread.
                getAudioManager().stopBluetoothSco();

                // Runs later on the main thread, so every condition is checked again. A release
                // that arrived in between cancels it; a native call that started in between
                // cancels it and also clears the request.
                Runnable routeBT = new Runnable() {
                    public void run() { 
                        if (mSCORequested)
                        {
                            if (mController.getPhoneCtrl().getEvents().isNativeCallInProgress() || mController.getPhoneCtrl().getEvents().isNativeCallRinging())
                            {
                                Log.d(LOG_TAG, "Native call first 1");
                                mSCORequested = false;
                            }
                            else
                            {
                                if (!mIsBTDeviceConnected)
                                {
                                    // Device is not connected
                                    Log.d(LOG_TAG, "Device is not connected -> runnable");
                                }
                                else
                                {
                                    getAudioManager().startBluetoothSco();
                                    getAudioManager().setBluetoothScoOn(true);
                                    // Reapplies the current mute state after audio is routed to
                                    // SCO.
                                    mSoundManager.setMicrophoneMute(mSoundManager.isMicrophoneMuted());
                                }
                            }
                        }
                    }
                  };
                  Threading.executeOnMainThread(routeBT);
                  Log.d(LOG_TAG, "Exit acquire");
            }
        }
    }
    
    @Override
    public boolean isBTScoAudioRequested()
    {
        return mSCORequested;
    }
    
    /**
     * Lazily fetches the system service if init has not run or onDestroyCtrl has cleared the
     * field.
     */
    private AudioManager getAudioManager()
    {
        if (mAudioManager == null)
            mAudioManager = (AudioManager)(Utils.getContext().getSystemService(Context.AUDIO_SERVICE));
        
        return mAudioManager;
    }

    @Override
    public boolean isBluetoothEnabledAndConnected()
    {
    	// Read on every call, so a change to the setting takes effect at once without a settings
    	// callback.
    	final boolean IS_BLUETOOTH_ENABLED_SETTING = mController.getSettingsCtrl().getEvents().getBool(ESetting.UseBluetooth);
        Log.d(LOG_TAG, "Check, mIsBTDeviceConnected: " + mIsBTDeviceConnected + ", bluetoothEnabled: " + IS_BLUETOOTH_ENABLED_SETTING);
        
        return mIsBTDeviceConnected && IS_BLUETOOTH_ENABLED_SETTING;
    }
    
    @Override public void onSettingsChanged(Set<ESetting> pChangedSettings) {}
    
    @Override
    public void setBluetoothDeviceConnected(boolean connected)
    {
    	// Observers are notified only on a real change. The runnable reads the field when it runs,
    	// so two quick flips, true then false, can both report false.
    	final boolean oldState = mIsBTDeviceConnected;
    	mIsBTDeviceConnected = connected;
        if (oldState != connected)
        {
            Threading.executeOnMainThread(new Runnable(){
                @Override public void run(){
                    fireOnBluetoothStateChanged(mIsBTDeviceConnected);
                }});
        }
    }
    
    @Override
    public void setBTScoAudioConnected(boolean connected)
    {
        mIsScoAudioConnected = connected;
        // Reapplies the current mute state whenever the SCO link changes.
        mSoundManager.setMicrophoneMute(mSoundManager.isMicrophoneMuted());
        
        if (!connected)
        {
            // A link reported down interrupts any release loop so it ends at once instead of
            // waiting out its sleep.
            stopBTReleasingThread();
        }
        
        if (connected)
        {
            // Method to invoke after successful SCO connection
            Runnable routeBT = new Runnable() {
                public void run() { 
                    if (mSCORequested)
                    {
                        getAudioManager().setBluetoothScoOn(true);
                    }
                }
              };
            Threading.executeOnMainThread(routeBT);
        }
    }
    
    @Override
    public boolean getBTScoAudioConnected()
    {
        return mIsScoAudioConnected;
    }
    
    @Override
    public boolean isBTAudioConnected()
    {
        boolean isConnected = false;
        
        if(mAdapter == null)
        {
            isConnected = false;
        }
        return isConnected;
    }
    
    private void stopBTReleasingThread()
    {
        if (mReleaseBTThread != null)
        {
            try
            {
                mReleaseBTThread.interrupt();
            }
            catch (Exception e)
            {
                Log.d(LOG_TAG, "mReleaseBTThread interrupt exception.");
            }
        }
    }
        
    /**
     * BT callbacks
     */
    
    private void fireOnBluetoothStateChanged(final boolean enabled)
    {
        notifyObserver(new INotificationAction<IBluetoothCtrlObserver>() {

            @Override
            public void execute(IBluetoothCtrlObserver aObserver) {
                // Each notification carries the state captured when fireOnBluetoothStateChanged
                // was called.
                aObserver.onBluetoothStateChanged(enabled);
            }});
    }
}
