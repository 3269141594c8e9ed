/*
 * Translates between the app's own account, settings and presence model and the SDK's protobuf
 * settings and integer codes, in both directions. The map*Settings methods read an account (plus
 * global settings where needed) and a Wi-Fi flag, build a fresh SDK settings object and return it.
 * The Wi-Fi flag chooses the Wi-Fi or mobile variant of keep-alive, registration interval, rport,
 * connection reuse, IP version, NAT64 and NAT traversal settings. The remaining methods turn SDK
 * call-state, presence and account-status integers into app enums, or an app presence status into
 * an SDK integer. All methods are static and no state is kept between calls; only mapCannedStatus
 * reads the global Controllers instance.
 */
package com.lanvino.common.sdkwrapper;

import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;
import com.rendator.sdk.pb.Xmpp;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeMapping {

	/**
	 * Fixed session-timer length passed to the SDK for every account; 1800 seconds is 30 minutes,
	 * and no account setting overrides it.
	 */
	static final int DEFAULT_SESSION_TIME_SECONDS = 1800;
	static final int DEFAULT_RTP_PORT_RANGE = 100;
	private static final String LOG_TAG = TypeMapping.class.getSimpleName();

	/**
	 * Mapping from SDK callstates to Bria callstates.
	 */
	public static ICallStateObserver.ECallStates mapCallState(int sdkCallState) {
		// Several SDK codes collapse into one state: 1000 and 1020 both give STATE_CALLING, and
		// 1010, 1030 and 1050 all give STATE_EARLY. Any code not listed, negative values included,
		// falls back to STATE_NULL, the same as 0.
		switch (sdkCallState)
		{
		case 0:
			return ICallStateObserver.ECallStates.STATE_NULL;
		case 1000:
			return ICallStateObserver.ECallStates.STATE_CALLING;
		case 1020:
			return ICallStateObserver.ECallStates.STATE_CALLING;
		case 1010:
			return ICallStateObserver.ECallStates.STATE_EARLY;
		case 1030:
			return ICallStateObserver.ECallStates.STATE_EARLY;
		case 1040:
			return ICallStateObserver.ECallStates.STATE_CONFIRMED;
		case 1050:
			return ICallStateObserver.ECallStates.STATE_EARLY;
		default:
			return ICallStateObserver.ECallStates.STATE_NULL;
		}
	}

	/**
	 * Table of case-insensitive regular expressions used to recognise codec names reported by the
	 * SDK. The mapCodecType methods walk values() in declaration order and take the first entry
	 * whose pattern is found, so reordering constants can change which type a name resolves to.
	 */
	private enum CodecMapping {
		ILBC(ECodecType.ILBC, "ilbc"),
		/**
		 * Checked before G711a, so any name with a 'u' somewhere after 711 resolves to G711u even
		 * if it also contains an 'a', for example "G.711 mu-law".
		 */
		G711u(ECodecType.G711u, "g\\.?711.*u"),
		G711a(ECodecType.G711a, "g\\.?711.*a"),
		G722(ECodecType.G722, "g\\.?722"),
		G729(ECodecType.G729, "g\\.?729"),
		AMRWB(ECodecType.AMRWB, "amr wideband"),
		SILKNB(ECodecType.SILKNB, "silk narrowband"),
		SILKWB(ECodecType.SILKWB, "silk wideband"),
		/**
		 * "silk wideband" needs those two words side by side, so a name like "SILK super-wideband"
		 * skips SILKWB and is caught here.
		 */
		SILKHD(ECodecType.SILKHD, "silk super-wideband"),
		OPUSFB(ECodecType.OPUSFB, "opus"),
		SPEEXNB(ECodecType.SPEEXNB, "speex narrowband"),
		SPEEXWB(ECodecType.SPEEXWB, "speex wideband"),
		GSM(ECodecType.GSM, "GSM"),
		/**
		 * The dot is not escaped, so it matches any single character: both "H.264" and "H-264"
		 * match.
		 */
		H264(ECodecType.H264, "h.264"),
		VP8(ECodecType.VP8, "vp8");

		private final String pattern;
		public final ECodecType type;

		CodecMapping(ECodecType type, String pattern) {
			this.pattern = pattern;
			this.type = type;
		}

		/**
		 * find() searches for the pattern anywhere in the name rather than requiring a full match,
		 * so extra text around the codec name is tolerated. The pattern is compiled anew on every
		 * call.
		 */
		public boolean match(Audio.AudioCodecInfo codec) {
			Pattern pat = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	        Matcher m = pat.matcher(codec.getCodecName());
	        if(m.find()) {
	        	return true;
	        }
	        else {
	        	return false;
	        }
		}
		public boolean match(Video.VideoCodecInfo codec) {
			Pattern pat = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	        Matcher m = pat.matcher(codec.getCodecName());
	        if(m.find()) {
	        	return true;
	        }
	        else {
	        	return false;
	        }
		}
	}

	/**
	 * Returns null when no table entry matches, so callers must handle an unrecognised codec name.
	 */
	public static ECodecType mapCodecType(Audio.AudioCodecInfo codec) {
		for(CodecMapping map : CodecMapping.values()) {
			if(map.match(codec)) {
				return map.type;
			}
		}
		return null;
	}

	/**
	 * Uses the same table as the audio overload, so a video codec name is also tested against the
	 * audio patterns before reaching H264 or VP8.
	 */
	public static ECodecType mapCodecType(Video.VideoCodecInfo codec) {
		for(CodecMapping map : CodecMapping.values()) {
			if(map.match(codec)) {
				return map.type;
			}
		}
		return null;
	}



	/**
	 * Mapping from Bria AccountSettings to SDK AccountSettings.
	 */
	public static Account.AccountSettings mapAccountSettings(com.lanvino.common.controller.accounts.Account account, ISettings<ESetting> settingsCtrl, boolean isWifi, boolean vpn, String v6Address, String password)	{
		// A new settings object is built on each call; nothing from an earlier call carries over.
		Account.AccountSettings settings = new Account.AccountSettings();

		//Keep-alive and registration interval
		ESipTransportType ttype = (ESipTransportType)account.getEnum(EAccSetting.SipTransport, ESipTransportType.class);
		// Keep-alive goes only to the field matching the transport: UDP sets the UDP timer, TCP or
		// TLS set the TCP timer.
		if(isWifi)
		{
			if( ESipTransportType.UDP == ttype ){
				settings.setUdpKeepAliveTime(account.getInt(EAccSetting.KeepAliveWifi));
			}else if(ESipTransportType.TCP == ttype || ESipTransportType.TLS == ttype){
				settings.setTcpKeepAliveTime(account.getInt(EAccSetting.KeepAliveWifi));
			}else{
				// Any other transport type sets both timers to the same value, so the SDK has a
				// keep-alive whichever transport it ends up using.
				settings.setTcpKeepAliveTime(account.getInt(EAccSetting.KeepAliveWifi));
				settings.setUdpKeepAliveTime(account.getInt(EAccSetting.KeepAliveWifi));
			}
			settings.setRegistrationIntervalSeconds(account.getInt( EAccSetting.RegInterval ));
		}
		else
		{
			if( ESipTransportType.UDP == ttype ){
				settings.setUdpKeepAliveTime(account.getInt(EAccSetting.KeepAlive3G));
			}else if(ESipTransportType.TCP == ttype || ESipTransportType.TLS == ttype){
				settings.setTcpKeepAliveTime(account.getInt(EAccSetting.KeepAlive3G));
			}else{
				settings.setTcpKeepAliveTime(account.getInt(EAccSetting.KeepAlive3G));
				settings.setUdpKeepAliveTime(account.getInt(EAccSetting.KeepAlive3G));
			}
			settings.setRegistrationIntervalSeconds(account.getInt( EAccSetting.RegIntervalMobile ));
		}

		//Setup credentials
		if (account.getStr(EAccSetting.AuthName).length() > 0)
			settings.setAuthUsername( account.getStr( EAccSetting.AuthName ));
		// Empty strings are skipped for every credential field, leaving the SDK field unset rather
		// than set to "".
		if (account.getStr(EAccSetting.UserName).length() > 0)
			settings.setUsername( account.getStr( EAccSetting.UserName ));
		if (account.getStr( EAccSetting.DisplayName ).length() > 0)
			settings.setDisplayName(account.getStr( EAccSetting.DisplayName ));
		if (account.getStr(EAccSetting.Domain).length() > 0)
			settings.setDomain(account.getStr( EAccSetting.Domain ));
		if (account.getStr(EAccSetting.OutProxy).length() > 0)
			settings.setOutboundProxy(account.getStr( EAccSetting.OutProxy ));
		// A non-empty password argument wins over the stored account password; the stored one is
		// used only when the argument is null or empty.
		if (!TextUtils.isEmpty(password))
			settings.setPassword(password);
		else if (account.getStr(EAccSetting.Password).length() > 0)
			settings.setPassword(account.getStr( EAccSetting.Password ));
		// Registration with the registrar is tied to whether the account accepts incoming calls.
		settings.setUseRegistrar(account.getBool(EAccSetting.AllowIncomingCalls));

        //Session timer.
        settings.setSessionTimeSeconds(DEFAULT_SESSION_TIME_SECONDS);
        // Mode 1 is used when the account asks for a passive session timer and mode 2 otherwise;
        // the session length is always the 1800-second default.
        if (account.getBool(EAccSetting.PassiveSessionTimer)) {
        	settings.setSessionTimerMode(1);
        } else {
        	settings.setSessionTimerMode(2);
        }

		// Transport codes sent to the SDK: UDP 2, TCP 3, TLS 4, and 1 for any other transport
		// value.
		switch(ttype)
		{
			case UDP: settings.setSipTransportType( 2 ); break;
			case TCP: settings.setSipTransportType( 3 ); break;
			case TLS: settings.setSipTransportType( 4 ); break;
			default: settings.setSipTransportType( 1 ); break;
		}

		// The account stores "verify", while the SDK field means "ignore", so the flag is
		// inverted.
		settings.setIgnoreCertVerification( !account.getBool(EAccSetting.VerifyTlsCert) );

		ESslTransportType sslType = (ESslTransportType) account.getEnum(EAccSetting.SSlTransport, ESslTransportType.class);
		// A missing SSL setting is treated as SslHighest, which is not listed in the switch and
		// therefore reaches the default and sends 1000.
		if( sslType == null ) {
			sslType = ESslTransportType.SslHighest;
		}
		switch(sslType) {
			case SslNone: settings.setSSLVersion( 0 ); break;
			case SslV2: settings.setSSLVersion( 1 ); break;
			case SslV3: settings.setSSLVersion( 2 ); break;
			case SslV1_0: settings.setSSLVersion( 3 ); break;
			case TlsV1_1: settings.setSSLVersion( 4 ); break;
			case TlsV1_2: settings.setSSLVersion( 5 ); break;
			default: settings.setSSLVersion( 1000 ); break;
		}

		settings.setUseInstanceId(account.getBool(EAccSetting.UseInstanceId));

		settings.getNano().useRinstance = account.getBool(EAccSetting.UseRinstance);

		// rport and connection reuse each have separate Wi-Fi and mobile settings, chosen by the
		// caller's network flag.
		if(isWifi)
		{
			settings.setUseRport(account.getBool( EAccSetting.RPortWifi ));
			settings.setUseOutbound(account.getBool( EAccSetting.ConnectionReuseWifi ));
		}
		else
		{
			settings.setUseRport(account.getBool( EAccSetting.RPortMobile ));
			settings.setUseOutbound(account.getBool( EAccSetting.ConnectionReuseMobile ));
		}

		//custom sip header
		//Only the first matching custom header is added as an additional From parameter
		List<Map<ESipHeaderElem,Variant>> sipHeaderList = settingsCtrl.getList(ESetting.SipCustomHeaders, Map.class);
		// Walks the configured custom SIP headers and adds at most one of them, the first that
		// qualifies, as an extra From parameter.
		if(sipHeaderList != null && sipHeaderList.size() > 0) {
			for(int i = 0; i < sipHeaderList.size(); i++) {
				Map<ESipHeaderElem,Variant> sipHeader = sipHeaderList.get(i);
				String name = sipHeader.get(ESipHeaderElem.Name).getString();
				String value = sipHeader.get(ESipHeaderElem.Value).getString();
				// Methods, Headers and Action are stored as strings; a value that is not a decimal
				// integer makes parseInt throw NumberFormatException and aborts the whole mapping.
				int method = Integer.parseInt(sipHeader.get(ESipHeaderElem.Methods).getString());
				int header = Integer.parseInt(sipHeader.get(ESipHeaderElem.Headers).getString());
				int action = Integer.parseInt(sipHeader.get(ESipHeaderElem.Action).getString());
				// Qualifies only when the action is 0 or 3 and bit 0 is set in both masks. For
				// example methods "5" (binary 101) and headers "1" pass, while methods "4" (binary
				// 100) fails.
				if((action == 3 || action == 0) && (header & 1) == 1 && (method & 1) == 1){
                    settings.addAdditionalFromParameters(new Account.SipParameterType().setName(name).setValue(value));
					break;
				}
			}
		}

		// With hash encoding off, '#' is passed as a character the SDK should leave unescaped in
		// URIs.
		if(settingsCtrl.getBool(ESetting.EncodeHashInUri) == false)
			settings.setOtherNonEscapedCharsInUri("#");

		String userAgent = settingsCtrl.getStr(ESetting.SipUserAgent);
		userAgent = LocalString.getBrandedString(userAgent);
		// The branded user agent gets an optional prefix joined with one space, so prefix "P" and
		// agent "UA" give "P UA".
		if (!TextUtils.isEmpty(settingsCtrl.getStr(ESetting.SipUserAgentPrefix))) {
			userAgent = settingsCtrl.getStr(ESetting.SipUserAgentPrefix) + " " + userAgent;
		}
		settings.setUserAgent(userAgent);
		settings.setUseImsAuthHeader(account.getBool(EAccSetting.EnableIMS));


		// The tunnel path runs only when both the global feature flag and the account flag are on.
		// Auth realm, outbound-proxy routing, SIP QoS and DNS servers are set only on the
		// non-tunnel path below.
		if (settingsCtrl.getBool(ESetting.FeatureTsmTunnel) && account.getBool(EAccSetting.UseTsmAcc)) {
			Log.d(LOG_TAG, "Tscf is enabled");
			String tsmServer = account.getStr(EAccSetting.TsmSrvAcc);
			ETsmTransportType tsmTransportType = (ETsmTransportType)account.getEnum(EAccSetting.TsmTransportAcc,ETsmTransportType.class);
			int tscfMediaRedundancyFactor = account.getInt(EAccSetting.TscfMediaRedundancyFactorAcc);
			// The redundancy factor must lie in 0..2; a value such as 3 or -1 is logged as an
			// error and replaced with 0.
			if(0 > tscfMediaRedundancyFactor || 2 < tscfMediaRedundancyFactor) {
				Log.e(LOG_TAG, "Invalid value of tscfMediaRedundancyFactor " + tscfMediaRedundancyFactor);
				tscfMediaRedundancyFactor = 0;
			}
			ETscfSocketTransportType tscfMediaTransport = (ETscfSocketTransportType)account.getEnum(EAccSetting.TscfMediaTransportAcc, ETscfSocketTransportType.class);
			boolean useLoadBalancing = account.getBool(EAccSetting.TscfMediaUseBalancingAcc);
			boolean useNagle = account.getBool(EAccSetting.TscfUseNagleAcc);
			// Transport types are passed as enum ordinals, so the declaration order of
			// ETsmTransportType and ETscfSocketTransportType must match the SDK's numbering.
			Account.TunnelConfig tunnelConfig= new Account.TunnelConfig().setServer(tsmServer)
					.setUseTunnel(true)
					.setTransportType(tsmTransportType.ordinal())
					.setRedundancyFactor(tscfMediaRedundancyFactor)
					.setDisableNagleAlgorithm(!useNagle)
					.setDoLoadBalancing(useLoadBalancing)
					.setMediaTransportType(tscfMediaTransport.ordinal())
					.setIgnoreCertVerification(!account.getBool( EAccSetting.VerifyTlsCert));
			settings.setTunnelConfig(tunnelConfig);
		} else {
				if (account.getStr(EAccSetting.AuthRealm).length() > 0)
					settings.setAuthRealm(account.getStr(EAccSetting.AuthRealm));

				settings.setAlwaysRouteViaOutboundProxy(account.getBool(EAccSetting.AlwaysRouteViaOutboundProxy));

				// SIP DSCP value is sent only when QoS is enabled; otherwise 0 is sent.
				settings.setSipQosSettings(settingsCtrl.getBool(ESetting.Qos)?settingsCtrl.getInt(ESetting.QosSipDscpValue):0);

				// DNS settings
				String dns1 = account.getStr(EAccSetting.CustomDns1);
				String dns2 = account.getStr(EAccSetting.CustomDns2);
				String dns3 = account.getStr(EAccSetting.CustomDns3);
				String dns4 = account.getStr(EAccSetting.CustomDns4);
				Log.d(LOG_TAG, "dns1: " + dns1 + ", dns2: " + dns2 + ", dns3: " + dns3 + ", dns4: " + dns4);

				if (!TextUtils.isEmpty(dns1)){
					settings.addNameServers(dns1);
				}
				if (!TextUtils.isEmpty(dns2)){
					settings.addNameServers(dns2);
				}
				if (!TextUtils.isEmpty(dns3)){
					settings.addNameServers(dns3);
				}
				if (!TextUtils.isEmpty(dns4)){
					settings.addNameServers(dns4);
				}

				// If there are no name servers then add a default google one for both ipv4 and v6 (if applicable)
				if(0 == settings.getNameServersCount()) {
					// The fallback resolvers are added only when none of the four custom DNS
					// entries was set, and they go into the additional name-server list rather
					// than the primary one.
					settings.addAdditionalNameServers("8.8.8.8");
					settings.addAdditionalNameServers("8.8.4.4");

					// The IPv6 fallback resolvers are added only when the caller passed a
					// non-empty IPv6 address.
					if(!TextUtils.isEmpty(v6Address)) {
						settings.addAdditionalNameServers("2001:4860:4860::8888");
						settings.addAdditionalNameServers("2001:4860:4860::8844");
					}
				}
			}

			//SIP port range
			int SIPPortStart = settingsCtrl.getInt(ESetting.SIPPortStart);
			// From here on the code runs for both the tunnel and non-tunnel paths, because the
			// else block has already closed. The SIP port bounds are passed through without range
			// checks.
			int SIPPortEnd = settingsCtrl.getInt(ESetting.SIPPortEnd);
			settings.setMinSipPort(SIPPortStart);
			settings.setMaxSipPort(SIPPortEnd);


			//Capabilities
			List<String[]> capabilities = account.getList(EAccSetting.CapabilityList, String[].class);
			// Each capability entry adds a parameter: element 0 is the name, element 1 the value,
			// and any further elements are ignored. Empty or missing parts leave that field unset,
			// but the parameter is still added.
			if (capabilities != null) {
				for (String[] capability : capabilities){
					Account.SipParameterType paramType = new Account.SipParameterType();
					if (capability.length > 0 && !TextUtils.isEmpty(capability[0]))
						paramType.setName(capability[0]);
					if (capability.length > 1 && !TextUtils.isEmpty(capability[1]) )
						paramType.setValue(capability[1]);
					settings.addCapabilities(paramType);
				}
			}

			if (!TextUtils.isEmpty(account.getSourceAddress())) {
				settings.setSourceAddress(account.getSourceAddress());
			}

			// Retry after a transport disconnect is always turned on; no setting controls it.
			settings.setAutoRetryOnTransportDisconnect(true);

			// Missing IP-version settings default to AutoPreferV6, which reaches the default case
			// and sends 3.
			EIpVersionType ipVersion = (EIpVersionType)account.getEnum(isWifi?EAccSetting.IpVersionTypeWifi:EAccSetting.IpVersionTypeMobile, EIpVersionType.class);
			if( ipVersion == null ) {
				ipVersion = EIpVersionType.AutoPreferV6;
			}
			switch(ipVersion) {
				case IPv6: settings.setIpVersion( 1 ); break;
				case IPv4: settings.setIpVersion( 0 ); break;
				case AutoPreferV4: settings.setIpVersion( 2 ); break;
				default: settings.setIpVersion( 3 ); break; // Auto Prefer v6 by default if setting not set or invalid
			}

		// NAT64 support has separate Wi-Fi and mobile settings, chosen by the same network flag.
		settings.setEnableNat64Support(isWifi?account.getBool( EAccSetting.EnableNat64SupportWifi):account.getBool( EAccSetting.EnableNat64SupportMobile));

		// The re-register list is cleared first so that only the entries added here apply. This
		// branch adds 15 method/response pairs: 407, 408, 503 and 504 for REGISTER, INVITE and
		// REFER, and 407, 503 and 504 for SUBSCRIBE.
		if(Utils.isBofA()) {
			settings.clearReRegisterOnResponseTypes();
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(407));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(408));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(503));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(504));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("INVITE").setResponseCode(407));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("INVITE").setResponseCode(408));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("INVITE").setResponseCode(503));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("INVITE").setResponseCode(504));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("SUBSCRIBE").setResponseCode(407));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("SUBSCRIBE").setResponseCode(503));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("SUBSCRIBE").setResponseCode(504));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REFER").setResponseCode(407));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REFER").setResponseCode(408));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REFER").setResponseCode(503));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REFER").setResponseCode(504));
		} else {
			//By default
			settings.clearReRegisterOnResponseTypes();
			// Default branch: re-register only on REGISTER responses 407, 408, 503 and 504.
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(407));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(408));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(503));
			settings.addReRegisterOnResponseTypes(new Account.SipResponseType().setMethod("REGISTER").setResponseCode(504));
		}

        settings.setEnableRegeventDeregistration(settingsCtrl.getBool(ESetting.EnableRegEventDeregistration));

        settings.setPreferPAssertedIdentity(settingsCtrl.getBool(ESetting.PreferPAssertedIdentity));

        // The pinned-key lists are copied into arrays only when present and non-empty; a null or
        // empty list leaves the SDK field unset.
        List<String> list = account.getList(EAccSetting.CertPublicKeysRequired, String.class);
		if(list != null) {
			if ( list.size() > 0) {
				String[] listArray = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					String anElement = list.get(i);
					listArray[i] = anElement;
				}
				settings.setRequiredCertPublicKeys(listArray);
			}
		}

		list = account.getList(EAccSetting.CertPublicKeysAccepted, String.class);
		if(list != null) {
			if (list.size() > 0) {
				String[] listArray = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					String anElement = list.get(i);
					listArray[i] = anElement;
				}
				settings.setAcceptedCertPublicKeys(listArray);
			}
		}

		settings.setUseMethodParamInReferTo(account.getBool(EAccSetting.UseMethodParamInReferTo));

		return settings;
	}

	/**
	 * Mapping from Bria xmpp account settings to SDK xmpp account settings.
	 */
	public static Xmpp.XmppAccountSettings mapXmppAccountSettings(com.lanvino.common.controller.accounts.Account account, boolean isWifi)
	{
		// Builds the SDK XMPP settings from the same account model; stanza logging is always off.
		Xmpp.XmppAccountSettings settings = new Xmpp.XmppAccountSettings();
		settings.setLogXmppStanzas(false);
		settings.setKeepAliveTime(account.getInt(EAccSetting.XmppKeepalive));
		settings.setUsePingKeepAlive(account.getBool(EAccSetting.XmppKeepAliveUsePing));

		if (account.getStr(EAccSetting.UserName).length() > 0)
			settings.setUsername( account.getStr( EAccSetting.UserName ) );

		settings.setPriority(account.getInt(EAccSetting.XmppPriority));

		if (account.getStr(EAccSetting.XmppResource).length() > 0)
			settings.setResource(account.getStr( EAccSetting.XmppResource ));

        String domain = account.getStr(EAccSetting.Domain);
		if (domain.length() > 0)
        {
            settings.setDomain(domain);
            // A domain such as "host:5223" is split into domain "host" and port 5223. If the text
            // after the first colon is empty or not all digits, for example "host:" or "a:b:1",
            // the whole string stays as the domain and no port is set.
            if (domain.contains(":"))
            {
                String portStr = domain.substring(domain.indexOf(":") + 1 );
                if(portStr != null && !portStr.equals("") && TextUtils.isDigitsOnly(portStr))
                {
                    int port = Integer.parseInt(portStr);
                    settings.setPort(port);
                    settings.setDomain(domain.substring( 0 , domain.indexOf(":") ));
                }
            }
        }

		if (account.getStr(EAccSetting.OutProxy).length() > 0)
			settings.setProxy(account.getStr( EAccSetting.OutProxy ));
		if (account.getStr(EAccSetting.Password).length() > 0)
			settings.setPassword(account.getStr( EAccSetting.Password ));

		// Inverted the same way as for SIP: the account stores "verify", while the SDK field means
		// "ignore".
		settings.setIgnoreCertVerification( !account.getBool(EAccSetting.VerifyTlsCert) );

		//Setup device resource
		String resource = account.getStr(EAccSetting.XmppResource);
		if ( !TextUtils.isEmpty(resource) ){
			settings.setResource(resource);
		}

		List<String> list = account.getList(EAccSetting.CertPublicKeysRequired, String.class);
		if(list != null) {
			if ( list.size() > 0) {
				String[] listArray = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					String anElement = list.get(i);
					listArray[i] = anElement;
				}
				settings.setRequiredCertPublicKeys(listArray);
			}
		}

		list = account.getList(EAccSetting.CertPublicKeysAccepted, String.class);
		if(list != null) {
			if (list.size() > 0) {
				String[] listArray = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					String anElement = list.get(i);
					listArray[i] = anElement;
				}
				settings.setAcceptedCertPublicKeys(listArray);
			}
		}

		// Same Wi-Fi/mobile selection and AutoPreferV6 fallback as the SIP mapping, but expressed
		// with the SDK's XMPP constants.
		EIpVersionType ipVersion = (EIpVersionType)account.getEnum(isWifi?EAccSetting.IpVersionTypeWifi:EAccSetting.IpVersionTypeMobile, EIpVersionType.class);
		if( ipVersion == null ) {
			ipVersion = EIpVersionType.AutoPreferV6;
		}
		switch(ipVersion) {
			case IPv6: settings.setXmppIpVersion(Xmpp.Xmpp_IpVersion_V6); break;
			case IPv4: settings.setXmppIpVersion(Xmpp.Xmpp_IpVersion_V4); break;
			case AutoPreferV4: settings.setXmppIpVersion(Xmpp.Xmpp_IpVersion_Auto_PreferV4); break;
			default: settings.setXmppIpVersion(Xmpp.Xmpp_IpVersion_Auto_PreferV6); break;
		}

		return settings;
	}

	/**
	 * Mapping from Bria conversation settings to SDK conversation settings.
	 */
	public static Conversation.ConversationSettings mapConversationSettings(com.lanvino.common.controller.accounts.Account account, ISettings<ESetting> settingsCtrl, boolean wifi, boolean vpn)
	{
		Conversation.ConversationSettings settings = new Conversation.ConversationSettings();

		// Every conversation uses the same fixed session name.
		settings.setSessionName("Cpc session");

		final boolean useIce = wifi ? account.getBool(EAccSetting.UseIceWifi) : account.getBool(EAccSetting.UseIceMobile);
		final boolean useStun = wifi ? account.getBool(EAccSetting.UseStunWifi) : account.getBool(EAccSetting.UseStunMobile);
		final boolean useTurn = wifi ? account.getBool(EAccSetting.UseTurnWifi) : account.getBool(EAccSetting.UseTurnMobile);

		// Precedence is ICE over TURN over STUN. For example, ICE off with TURN and STUN both on
		// gives mode 3, and all three off gives 0.
		if (useIce)
		{
			settings.setNatTraversalMode(4);
		}
		else if (useTurn)
		{
			settings.setNatTraversalMode(3);
		}
		else if (useStun)
		{
			settings.setNatTraversalMode(2);
		}
		else
		{
			settings.setNatTraversalMode(0);
		}

		Log.d(LOG_TAG, "NAT Settings : Ice = " + (useIce ? "On" : "Off") +
					   ", Stun = " + (useStun ? "On" : "Off") +
					   ", Turn = " + (useTurn ? "On" : "Off") +
					   ", Wifi = " + (wifi ? "On" : "Off") +
					   ", Vpn = " + (vpn ? "On" : "Off") +
					   ", DNS SRV = " + (account.getBool(EAccSetting.UseDnsSrv) ? "On" : "Off")
				);

		// The server source is 1 with DNS SRV and 2 with the configured server; server and TURN
		// credentials are sent only when some traversal mode is active, otherwise the source is 0.
		if (useIce || useTurn || useStun) {
			settings.setNatTraversalServerSource(account.getBool(EAccSetting.UseDnsSrv) ? 1 : 2);
			settings.setNatTraversalServer(account.getStr(EAccSetting.StunTurnSrv));
			settings.setTurnUsername(account.getStr(EAccSetting.TurnSrvUsername));
			settings.setTurnPassword(account.getStr(EAccSetting.TurnSrvPassword));
		} else {
			settings.setNatTraversalServerSource(0);
		}

		final boolean usePrack = account.getBool(EAccSetting.EnablePRACK);
		// PRACK on sends mode 3, off sends 0.
		settings.setPrackMode(usePrack?3:0);

		// Audio and video RTP port bounds come from global settings and are passed on without
		// range checks.
		int RTPPortVideoStart = settingsCtrl.getInt(ESetting.RTPPortVideoStart);
		int RTPPortVideoEnd = settingsCtrl.getInt(ESetting.RTPPortVideoEnd);
		int RTPPortAudioStart = settingsCtrl.getInt(ESetting.RTPPortAudioStart);
		int RTPPortAudioEnd = settingsCtrl.getInt(ESetting.RTPPortAudioEnd);

		//Audio Video port range
		settings.setMinRtpPortAudio(RTPPortAudioStart);
		settings.setMaxRtpPortAudio(RTPPortAudioEnd);
		settings.setMinRtpPortVideo(RTPPortVideoStart);
		settings.setMaxRtpPortVideo(RTPPortVideoEnd);

		//add P-Asserted and P-Preferred headers
		settings.setIncludePAssertedIdentity(settingsCtrl.getBool(ESetting.IncludePAssertedIdentity));
		settings.setIncludePPreferredIdentity(settingsCtrl.getBool(ESetting.IncludePPreferredIdentity));

		return settings;
	}

	/**
	 * Mapping from Bria presence status to SDK presence status.
	 */
	public static int mapPresenceStatus(Presence.EPresenceStatus aPresenceStatus) {
		int statusValue;

		// eAvailable and eConnected share 1000, and eOffline and eAppearOffline share 1600, so
		// mapCannedStatus turns 1600 back into eOffline. eBeRightBack, eOnHoliday and eOnThePhone
		// all send 1300, which comes back as eOnThePhone. Any status not listed sends 1800.
		switch (aPresenceStatus) {
		case eAvailable:
		case eConnected:
			statusValue = 1000;
			break;
		case eAway:
			statusValue = 1200;
			break;
		case eDoNotDisturb:
			statusValue = 1500;
			break;
		case eBusy:
			statusValue = 1100;
			break;
		case eBeRightBack:
		case eOnHoliday:
			statusValue = 1300;
			break;
		case eOnVacation:
			statusValue = 2100;
			break;
		case eOnThePhone:
			statusValue = 1300;
			break;
		case eOutToLunch:
			statusValue = 2000;
			break;
		case eOffline:
		case eAppearOffline:
			statusValue = 1600;
			break;
		default:
			statusValue = 1800;
			break;
		}

		return statusValue;
	}

	public static Presence.EPresenceStatus mapCannedStatus(int status) {
		// 1400 and 1500 both give eDoNotDisturb, and 1800 or any other unlisted code gives
		// eUnknown.
		switch(status) {
		// Reads the global Controllers instance, so it must be initialised before this is called;
		// 1000 gives eConnected when genbandEnabled() is true and eAvailable otherwise.
		case 1000: return Controllers.get().settings.genbandEnabled()? Presence.EPresenceStatus.eConnected: Presence.EPresenceStatus.eAvailable;
		case 1100: return Presence.EPresenceStatus.eBusy;
		case 1300: return Presence.EPresenceStatus.eOnThePhone;
		case 1400: return Presence.EPresenceStatus.eDoNotDisturb;
		case 2000: return Presence.EPresenceStatus.eOutToLunch;
		case 2100: return Presence.EPresenceStatus.eOnVacation;
		case 1200: return Presence.EPresenceStatus.eAway;
		case 1600: return Presence.EPresenceStatus.eOffline;
		case 1500: return Presence.EPresenceStatus.eDoNotDisturb;
		default: return Presence.EPresenceStatus.eUnknown;
		}
	}

	public static EAccountStatus mapAccountStatus(int aAccountStatus, int aAccountErrorType) {

		EAccountStatus status = null;
		// Error types 1 and 2 count as the same error class and change how status 3 is reported.
		boolean ntkError = (1 == aAccountErrorType || 2 == aAccountErrorType);
		switch (aAccountStatus) {
		case 1: status = EAccountStatus.Registered; break;
		case 2: status = EAccountStatus.RegistrationFailed; break;
		// Status 3 with error type 1 or 2 gives RegistrationFailed; with error type 6 it gives
		// Deregistered; with any other error type it gives Unregistered.
		case 3: status = ntkError?EAccountStatus.RegistrationFailed:(6 == aAccountErrorType) ? EAccountStatus.Deregistered:EAccountStatus.Unregistered; break;
		case 5: status = EAccountStatus.Unregistered; break;
		case 4: status = EAccountStatus.TryingToRegister; break;
		case 6: status = EAccountStatus.RegistrationFailed; break;
		// Status 7 gives TryingToRegister when the error type is 3 and Registered otherwise.
		case 7: status = (3 == aAccountErrorType) ? EAccountStatus.TryingToRegister:EAccountStatus.Registered; break;
		// Any status code not listed, such as 0 or 8, leaves the result null, so callers must
		// handle a null status.
		default: break;
		}
		return status;
	}

}
