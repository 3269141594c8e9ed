/*
 * Logs accounts in and out by keeping one registration statechart per account id, created on first
 * use according to the account type. loginAllEnabledAccounts asks the accounts provider for
 * enabled accounts and enables each one's statechart, while logoutAllAccounts disables every
 * cached statechart. Each statechart gets this manager both as its owner, for settings and the VPN
 * check, and as its status observer. Status changes are then passed on to the observer given to
 * the constructor.
 */
package com.lanvino.common.controller.accounts.registration;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class RegManager implements IRegStatusObserver 
{
	private static final String LOG_TAG = RegManager.class.getSimpleName();
	/**
	 * Keyed by account id; entries are added only by getStatechart and never removed here, so
	 * logoutAllAccounts reaches every statechart created so far.
	 */
	private HashMap<Integer, RegStatechartBase> mRegStatecharts = new HashMap<Integer, RegStatechartBase>();

	private IRegStatusObserver mObserver;
	private ISettings<ESetting> mSettings;
	private IAccountsProvider mAccountsProvider;
	
	/**
	 * The observer may be null, because onRegStatusChanged checks it before forwarding.
	 */
	public RegManager(IAccountsProvider accountsProvider, ISettings<ESetting> settings, IRegStatusObserver observer)
	{
		mSettings = settings;
		mAccountsProvider = accountsProvider;
		mObserver = observer;
	}
	
	/**
	 * An account of an unknown type gets no statechart, so login is skipped after the error is
	 * logged.
	 */
	public void loginAccount(Account account)
	{
		// enable reg statechart
		RegStatechartBase statechart = getStatechart(account);
		if(statechart != null)
			statechart.enable();
	}
	
	public void logoutAccount(Account account)
	{
		RegStatechartBase statechart = getStatechart(account);
		statechart.disable();
	}
	
	public void loginAllEnabledAccounts()
	{
		List<Account> enabledAccounts = mAccountsProvider.getAccounts(IAccountsFilter.ENABLED);
		for(Account account : enabledAccounts)
			loginAccount(account);
	}
	
	/**
	 * Accounts that were never logged in have no cached statechart and are not touched.
	 */
	public void logoutAllAccounts()
	{
		for(RegStatechartBase statechart : mRegStatecharts.values())
			statechart.disable();
	}
	
	/**
	 * Read by statecharts when they map account and global settings for the SDK.
	 */
	ISettings<ESetting> getSettings()
	{
		return mSettings;
	}

	/**
	 * True only when some VPN-like interface has a non-loopback address and the account's
	 * preferred interface type is not Default; a tun0 interface with an address but preference
	 * Default gives false. The interfaces are scanned again on every call.
	 */
	boolean isVpnActive(Account account)
	{
		ENetworkInterfaceType nit = (ENetworkInterfaceType) account.getEnum(
				EAccSetting.PreferredNetworkInterfaceType, ENetworkInterfaceType.class);
		return !TextUtils.isEmpty(getVpnLocalIp()) && nit != ENetworkInterfaceType.Default;
	}

	/**
	 * On a cache miss the statechart constructor runs, and for SIP that builds the SDK account at
	 * once; later calls for the same id return the cached instance even if the account's type has
	 * changed.
	 */
	private RegStatechartBase getStatechart(Account account)
	{
		RegStatechartBase statechart = mRegStatecharts.get(account.getId());
		if(statechart == null)
		{
			// create statechart based on account type
			if(account.getType() == EAccountType.Sip)
			{
				statechart = new SipRegStatechart(this, account, this);
			}
			else if (account.getType() == EAccountType.Xmpp)
			{
				statechart = new XmppRegStatechart(this, account, this);
			}
			else
			{
				Log.e(LOG_TAG, "getStatechart - unknown account type: " + account.getType());
				// Nothing is cached here, so every later call for this account logs the error
				// again.
				return null;
			}
			
			// cache statechart
			mRegStatecharts.put(account.getId(), statechart);
		}
		return statechart;
	}
	
	private String getVpnLocalIp()
	{
		try
		{
			// getNetworkInterfaces may return null, and the null test keeps the loop from failing
			// in that case.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				String interfaceName = intf.getDisplayName();
				if(interfaceName == null || interfaceName.length() < 3)
					continue;
				
				// the first three characters identify the VPN interface type
				String interfaceType = interfaceName.substring(0, 3);
				// Interfaces are matched by the first three characters of their display name, so
				// "tun0" and "ppp0" both count.
				if (interfaceType.equals("ppp") || interfaceType.equals("tun") || interfaceType.equals("tap") || interfaceType.equals("l2t"))
				{
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
					{
						InetAddress inetAddress = enumIpAddr.nextElement();
						// The first non-loopback address with a non-empty text form wins; if the
						// conversion gives empty text, the next address is tried.
						if (!inetAddress.isLoopbackAddress())
						{
							String ipAddressAsText = Utils.getIpAddressAsText(inetAddress.getAddress());
							if (!TextUtils.isEmpty(ipAddressAsText))
							{
								return ipAddressAsText;
							}
							else
							{
								Log.w(LOG_TAG, "Faild to get IP address from byte array");
							}
						}
					}
				}
			}
		}
		catch (SocketException ex)
		{
			Log.e(LOG_TAG, ex.toString());
		}

		// An empty result means no VPN address was found or enumeration failed, and isVpnActive
		// treats it as inactive.
		return "";
	}

	/** IRegStatusObserver implementation **/
	@Override
	public void onRegStatusChanged(Account account, EAccountStatus newStatus, SdkRegInfo info)
	{
		// Statecharts are created with this manager as their observer, so their reports pass
		// through here.
		if(mObserver != null)
			mObserver.onRegStatusChanged(account, newStatus, info);
	}

}
