/*
 * Holds what a provisioning response yields: a login result, core data with codecs and line lists,
 * per-account data, app, GUI and LDAP data, and named GUI views with element flags. Every inner
 * class is non-static, so its instances are created through an enclosing ProvisioningData, e.g.
 * data.new Data(name, value). Getters return the live collections, so code that fills or reads
 * this object shares them directly. Lookups scan lists linearly and return the first match or
 * null; CoreData matches keys ignoring case, while AccountData and GuiView lookups match exactly.
 */
package com.lanvino.common.controller.provisioning;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains data passed from the Prov Server.
 */
public class ProvisioningData {

	/**
	 * Both are created here and have no setters, so getLoginResponse and getCoreData never return
	 * null; callers fill their fields in place.
	 */
	private LoginResponse mLoginResponse = new LoginResponse();
	private CoreData mCoreData = new CoreData();

	private boolean mRemoveNonProvisionedAccounts;
	private boolean mBroadworksEnabled;

	private ArrayList<AccountData> 	mAccounts 	= new ArrayList<ProvisioningData.AccountData>();

	private Map<String, Data> mAppData			= new HashMap<String, ProvisioningData.Data>();
	private ArrayList<Data> 	mGuiBehaviours 	= new ArrayList<ProvisioningData.Data>();
	private ArrayList<Data> 	mGuiData		= new ArrayList<ProvisioningData.Data>();
	private ArrayList<GuiView> 	mGuiViews		= new ArrayList<GuiView>();
	private ArrayList<Data> 	mLdapData		= new ArrayList<ProvisioningData.Data>();

	public LoginResponse getLoginResponse() {
		return mLoginResponse;
	}

	public CoreData getCoreData() {
		return mCoreData;
	}

	public boolean getRemoveNonProvisionedAccounts() {
		return mRemoveNonProvisionedAccounts;
	}

	public void setRemoveNonProvisionedAccounts(boolean removeNonProvisionedAccounts) {
		mRemoveNonProvisionedAccounts = removeNonProvisionedAccounts;
	}
	
	public boolean isBroadworksEnabled() {
		return mBroadworksEnabled;
	}

	public void setBroadworksEnabled(boolean mBwSetting) {
		mBroadworksEnabled = mBwSetting;
	}

	/**
	 * Returns the backing list, not a copy, so adding or removing through it changes this object.
	 */
	public ArrayList<AccountData> getAccounts() {
		return mAccounts;
	}

	public Map<String, Data> getAppData() {
		return mAppData;
	}

	public ArrayList<Data> getGuiBehaviours() {
		return mGuiBehaviours;
	}

	public ArrayList<Data> getGuiData() {
		return mGuiData;
	}

	public ArrayList<Data> getLdapData() {
		return mLdapData;
	}

	public ArrayList<GuiView> getGuiViews() {
		return mGuiViews;
	}

	/**
	 * Linear scan comparing names case-sensitively; the first view with a matching name wins, and
	 * null means none matched, including for a null aName.
	 */
	public GuiView getGuiView(String aName) {
		for(GuiView guiView:mGuiViews)
			if(guiView.name.equals(aName))
				return guiView;
		return null;
	}

	/**
	 * Boxed Booleans let fields such as logoutOnRefreshFailure start as null, which distinguishes
	 * an unset value from false; success is boxed too but starts false.
	 */
	public class LoginResponse {
		public Boolean success = false;
		public String licenseKey = "";
		public String errorText = "";
		public int maximumSubscribers = 7;
		public String refreshTimeValue = null;
		public String refreshUrl = null;
		public String loginUrl = null;
		public Boolean logoutOnRefreshFailure = null;
		public String loginExpirationGracePeriod = null;
		public String additionalFromParam = "";
		public String userProfile = null;
		public String provisioningUsername = null;
		public String provisioningPassword = null;
		public boolean wipeData = false;
	}

	public class CoreData {
		public ArrayList<Data> data = new ArrayList<ProvisioningData.Data>();
		public ArrayList<Codec> codecs = new ArrayList<ProvisioningData.Codec>();
		public ArrayList<String> blfLines = new ArrayList<String>();
		public ArrayList<String> scaLines = new ArrayList<String>();

		/**
		 * A null or empty key returns null without scanning. Inside the loop the variable shadows
		 * the data field, but the iterated expression is the field list. Matching ignores case, so
		 * a key "a/b" finds an entry named "A/B".
		 */
		public Data getData(String aKey){
			if(!TextUtils.isEmpty(aKey)) {
				for (Data data : data)
					if (aKey.equalsIgnoreCase(data.name))
						return data;
			}
			return null;
		}
	}

	public class AccountData {
		public ArrayList<Rule> rules = new ArrayList<ProvisioningData.AccountData.Rule>();
		public ArrayList<Data> data = new ArrayList<ProvisioningData.Data>();
		public ArrayList<DnsServer> dnsServers = new ArrayList<AccountData.DnsServer>();
		public boolean rulesListExist = false;
		public boolean dnsListExist = false;
		public boolean mobileDnProvisioned = false;
		public List<CustomSipHeader> customSipHeaderList = new ArrayList<CustomSipHeader>();
		public ArrayList<String> certPublicKeysRequired = new ArrayList<String>();
		public ArrayList<String> certPublicKeysAccepted = new ArrayList<String>();

		/**
		 * Unlike CoreData.getData, matching is case-sensitive and the key is not checked for
		 * emptiness; the first entry whose name equals aKey is returned.
		 */
		public Data getData(String aKey){
			for(Data data:data)
				if(data.name.equals(aKey))
					return data;
			return null;
		}

		/**
		 * Each accessor looks its key up twice and converts the stored value with a null first
		 * argument; a missing key yields a default: Sip here, an empty string for the text
		 * accessors, true for isEnabled.
		 */
		public EAccountType getAccountType(){
			return getData("Account/type") != null ? (EAccountType)getData("Account/type").value.convert(null, EAccountType.class) : EAccountType.Sip;
		}
		public String getAccountName(){
			return getData("Account/accountName") != null ? (String)getData("Account/accountName").value.convert(null, String.class) : "";
		}
		public String getUsername(){
			return getData("Account/username") != null ? (String)getData("Account/username").value.convert(null, String.class) : "";
		}
		public String getDomain(){
			return getData("Account/domain") != null ? (String)getData("Account/domain").value.convert(null, String.class) : "";
		}
		public Boolean isEnabled(){
			return getData("Account/enabled") != null ? (Boolean)getData("Account/enabled").value.convert(null, Boolean.class) : true;
		}

		public List<CustomSipHeader> getCustomSipHeaderList() {
			return customSipHeaderList;
		}

		public class Rule {
			public String name = "";
			public String dispName = "";
			public EnumMap<EDialPlanElem, String> value = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);

			/**
			 * Null parts are stored as empty strings, so the map always holds Match, Remove and
			 * Add; e.g. Rule("r", "R", null, "0", "+1") gives Match "", Remove "0", Add "+1".
			 */
			public Rule(String aName, String aDispName, String aMatch, String aRemove, String aAdd){
				name = aName;
				dispName = aDispName;
				value.put(EDialPlanElem.Match, aMatch==null?"":aMatch);
				value.put(EDialPlanElem.Remove, aRemove==null?"":aRemove);
				value.put(EDialPlanElem.Add, aAdd==null?"":aAdd);
			}
		}

		public class DnsServer {
			public String name;
			public String value;

			public DnsServer() {
			}

			public DnsServer(String aName, String aValue) {
				this.name = aName;
				this.value = aValue;
			}
		}


		/**
		 * Fields are package-private and headerName has no getter; getMap is the accessor that
		 * exposes all five.
		 */
		public class CustomSipHeader {
			String sipHeader;
			String sipHeaderAction;
			String sipMethod;
			String headerName;
			String headerValue;

			public CustomSipHeader(String sipHeader, String sipHeaderAction, String sipMethod, String headerName, String headerValue) {
			 this.sipHeader = sipHeader;
			 this.sipHeaderAction = sipHeaderAction;
			 this.sipMethod = sipMethod;
			 this.headerName = headerName;
			 this.headerValue = headerValue;
			}
			
			public String getSipHeader() {
				return sipHeader;
			}

			public String getSipHeaderAction() {
				return sipHeaderAction;
			}

			public String getSipMethod() {
				return sipMethod;
			}

			public String getHeaderValue() {
				return headerValue;
			}
			
			/**
			 * Builds a fresh EnumMap on each call, so changes to the returned map do not reach
			 * this header; null fields become null values, which EnumMap accepts.
			 */
			public Map<ESipHeaderElem, String> getMap(){
				Map<ESipHeaderElem, String> result = new EnumMap<ESipHeaderElem, String>(ESipHeaderElem.class);
				result.put(ESipHeaderElem.Headers, sipHeader);
				result.put(ESipHeaderElem.Action, sipHeaderAction);
				result.put(ESipHeaderElem.Methods, sipMethod);
				result.put(ESipHeaderElem.Name, headerName);
				result.put(ESipHeaderElem.Value, headerValue);
				return result;
			}
		}
	}

	/**
	 * Pairs a setting path such as "Account/username" with its value; the getData lookups above
	 * search these entries by name.
	 */
	public class Data {
		public String name;
		public SimpleSettingValue value;

		public Data() {
		}

		public Data(String aName, SimpleSettingValue aValue) {
			name = aName;
			value = aValue;
		}
	}

	/**
	 * compareTo orders by ascending priority: priority 1 against 5 gives 1 - 5 = -4, so sorting
	 * places the priority-1 codec first.
	 */
	public class Codec implements Comparable<Codec> {
		public String name;
		public boolean enabled;
		public int priority = 0;
		/**
		 * Boxed so it can remain null when no payload type is given.
		 */
		public Integer plType = null;

		public Codec() {
		}

		public Codec(String aName, boolean aEnabled, int aPriority, Integer aPlType) {
			name = aName;
			enabled = aEnabled;
			priority = aPriority;
			plType = aPlType;
		}

		@Override
		public int compareTo(Codec o1) {
			return priority - o1.priority;
		}
	}

	/**
	 * hidden stays null unless the three-argument constructor sets it, so a view can carry no
	 * explicit visibility.
	 */
	public class GuiView {
		public String name = "";
		public String mapName = "";
		public Boolean hidden = null;
		public ArrayList<GuiElement> elements = new ArrayList<ProvisioningData.GuiElement>();

		public GuiView() {
		}

		public GuiView(String aName) {
			name = aName;
		}

		public GuiView(String aName, String aMapName, boolean aHidden) {
			name = aName;
			mapName = aMapName;
			hidden = aHidden;
		}
	}

	/**
	 * hidden and readonly start false, but the constructor takes boxed values, so a caller may
	 * also store null.
	 */
	public class GuiElement {
		public String name = "";
		public Boolean hidden = false;
		public Boolean readonly = false;
		public GuiElement() {
		}

		public GuiElement(String aName, Boolean aHidden, Boolean aReadonly) {
			name = aName;
			hidden = aHidden;
			readonly = aReadonly;
		}
	}
}
