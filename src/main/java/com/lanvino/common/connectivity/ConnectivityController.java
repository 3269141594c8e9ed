/*
 * Follows the default data connection through connectivity broadcasts and the cell network through
 * a telephony listener, and tells observers about changes. start registers both and runs update
 * once; close unregisters them; mStarted makes repeated calls do nothing. update and onCellType
 * compare against the cached mConType and mCellType under the object lock and notify outside it,
 * only on a change. The data getters read the system afresh, while getServiceState and
 * getSignalStrength return what the listener last delivered.
 */
package com.lanvino.common.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EDataConType;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Follows the default data connection (connectivity broadcasts) and the cell service state
 * (telephony listener) and tells its observers about changes.
 */
public class ConnectivityController implements IConnectivityController
{
	private static final String LOG_TAG = "ConnectivityController";

	private final Context mCtx;
	private final ISettingsCtrlActions mSettingsCtrl;
	private final SyncObservableDelegate<IConnectivityCtrlObserver> mObservers = new SyncObservableDelegate<IConnectivityCtrlObserver>();

	/**
	 * Last reported connection type; it starts at eNone, so the first update that finds a
	 * connection notifies.
	 */
	private EDataConType mConType = EDataConType.eNone;
	private ECellType mCellType = ECellType.eNone;
	/**
	 * -1 matches no ServiceState value, so the first delivered service state always counts as a
	 * change.
	 */
	private int mServiceState = -1;
	private SignalStrength mSignalStrength;
	private boolean mStarted;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any connectivity broadcast triggers a fresh read of the active network.
			update();
		}
	};

	private PhoneStateListener mPhoneListener;

	public ConnectivityController(Context ctx, ISettingsCtrlActions settingsCtrl) {
		mCtx = ctx;
		mSettingsCtrl = settingsCtrl;
	}

	@Override
	public synchronized void start() {
		if (mStarted)
			return;
		mStarted = true;
		mCtx.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Any exception while setting up telephony is only logged; the connectivity receiver
		// registered above stays active.
		try {
			TelephonyManager tm = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				mPhoneListener = new PhoneStateListener() {
					@Override
					public void onServiceStateChanged(ServiceState serviceState) {
						onServiceState(serviceState.getState());
					}

					@Override
					public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						mSignalStrength = signalStrength;
					}

					@Override
					public void onDataConnectionStateChanged(int state, int networkType) {
						// Only the network type is used; the connection state argument is ignored.
						onCellType(mapCellType(networkType));
					}
				};
				tm.listen(mPhoneListener, PhoneStateListener.LISTEN_SERVICE_STATE
						| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Telephony listener not available: " + e);
		}
		// Reads the current connection at once, so observers learn the state without waiting for a
		// change.
		update();
	}

	@Override
	public synchronized void close() {
		if (!mStarted)
			return;
		mStarted = false;
		// A failing unregister is logged so that the telephony listener below is still removed.
		try {
			mCtx.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Log.w(LOG_TAG, "unregisterReceiver: " + e);
		}
		if (mPhoneListener != null) {
			TelephonyManager tm = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
			mPhoneListener = null;
		}
	}

	private NetworkInfo activeNetwork() {
		try {
			ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (Exception e) {
			Log.w(LOG_TAG, "getActiveNetworkInfo: " + e);
			return null;
		}
	}

	/**
	 * No network, or one neither connected nor connecting, gives eNone. The three mobile types
	 * give eCell, and every other network type is reported as eWiFi.
	 */
	private static EDataConType typeOf(NetworkInfo ni) {
		if (ni == null || !ni.isConnectedOrConnecting())
			return EDataConType.eNone;
		switch (ni.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				return EDataConType.eCell;
			default:
				return EDataConType.eWiFi;
		}
	}

	/** Reads the active network and tells observers if the connection changed. */
	private void update() {
		final NetworkInfo ni = activeNetwork();
		final EDataConType type = typeOf(ni);
		// ni is non-null here whenever type is eCell, because typeOf returns eCell only for a
		// non-null network.
		final ECellType cellType = type == EDataConType.eCell ? mapCellType(ni.getSubtype()) : ECellType.eNone;
		// True for a network that exists but is still connecting; observers receive it as
		// isConnecting.
		final boolean connecting = ni != null && !ni.isConnected();
		final EDataConType old;
		synchronized (this) {
			old = mConType;
			// An unchanged type is skipped, except that on cell a new cell type counts. Example:
			// WiFi to WiFi is ignored, while cell 3G to cell 4G calls onDataConnected again.
			if (old == type && (type != EDataConType.eCell || cellType == mCellType))
				return;
			mConType = type;
			if (type == EDataConType.eCell)
				mCellType = cellType;
		}
		Log.d(LOG_TAG, "Connection changed from " + old + " to " + type + " (" + cellType + ")");
		// eNone is reported as a disconnect; any other type as a connection carrying its type,
		// cell type and connecting flag.
		if (type == EDataConType.eNone) {
			mObservers.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
				@Override
				public void execute(IConnectivityCtrlObserver a_observer) {
					a_observer.onDataDisconnected_();
				}
			});
		} else {
			mObservers.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
				@Override
				public void execute(IConnectivityCtrlObserver a_observer) {
					a_observer.onDataConnected(type, cellType, connecting);
				}
			});
		}
	}

	/**
	 * The cell type is always cached, but observers hear about it only while the data connection
	 * is cellular.
	 */
	private void onCellType(final ECellType cellType) {
		synchronized (this) {
			if (cellType == mCellType)
				return;
			mCellType = cellType;
			if (mConType != EDataConType.eCell)
				return;
		}
		mObservers.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			@Override
			public void execute(IConnectivityCtrlObserver a_observer) {
				a_observer.onCellTypeChanged(cellType);
			}
		});
	}

	private void onServiceState(int state) {
		// Repeated states are dropped, so observers see each change once.
		if (state == mServiceState)
			return;
		mServiceState = state;
		final EServiceState s;
		switch (state) {
			case ServiceState.STATE_IN_SERVICE:
				s = EServiceState.eAvailable;
				break;
			case ServiceState.STATE_EMERGENCY_ONLY:
				s = EServiceState.eEmergency;
				break;
			case ServiceState.STATE_POWER_OFF:
				s = EServiceState.ePowOff;
				break;
			// Every other state, including STATE_OUT_OF_SERVICE, is reported as eOutOfService.
			default:
				s = EServiceState.eOutOfService;
				break;
		}
		mObservers.notifyObserver(new INotificationAction<IConnectivityCtrlObserver>() {
			@Override
			public void execute(IConnectivityCtrlObserver a_observer) {
				a_observer.onServiceStatusChanged(s);
			}
		});
	}

	/**
	 * Groups telephony network types into the cell type values; NR maps to e4G like LTE, and any
	 * unlisted type gives eNone.
	 */
	static ECellType mapCellType(int networkType) {
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return ECellType.e2G;
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return ECellType.e2_5G;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return ECellType.e3G;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return ECellType.e3_5G;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return ECellType.e3_75G;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_NR:
				return ECellType.e4G;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return ECellType.eCdma;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return ECellType.e1RxTT;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return ECellType.eEvDo0;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return ECellType.eEvDoA;
			default:
				return ECellType.eNone;
		}
	}

	@Override
	public boolean isDataConnected() {
		NetworkInfo ni = activeNetwork();
		return ni != null && ni.isConnected();
	}

	@Override
	public boolean checkIfPhoneIsReady() {
		TelephonyManager tm = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
		// Needs a ready SIM and a last reported state of in service; before any service callback
		// mServiceState is -1, so this is false.
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY
				&& mServiceState == ServiceState.STATE_IN_SERVICE;
	}

	@Override
	public IObservable<IConnectivityCtrlObserver> getObservable() {
		return mObservers;
	}

	@Override
	public EDataConType getConnectionType() {
		return typeOf(activeNetwork());
	}

	@Override
	public boolean isVpnConnected() {
		try {
			// Any up interface whose name starts with tun, ppp, tap, l2t or ips counts as a VPN;
			// an error gives false.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				String name = ni.getName();
				if (ni.isUp() && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("tap")
						|| name.startsWith("l2t") || name.startsWith("ips")))
					return true;
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "isVpnConnected: " + e);
		}
		return false;
	}

	@Override
	public String getIpAddress() {
		try {
			// Returns the first non-loopback IPv4 address on an up interface, in the order the
			// system lists interfaces. IPv6 addresses are skipped; null means none was found or an
			// error occurred.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "getIpAddress: " + e);
		}
		return null;
	}

	@Override
	public ECellType getCellModeType() {
		try {
			TelephonyManager tm = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				return mapCellType(tm.getNetworkType());
		} catch (Exception e) {
			Log.w(LOG_TAG, "getCellModeType: " + e);
		}
		// Falls back to the cached cell type when there is no telephony manager or the call fails.
		return mCellType;
	}

	@Override
	public int getServiceState() {
		return mServiceState;
	}

	@Override
	public SignalStrength getSignalStrength() {
		return mSignalStrength;
	}
}
