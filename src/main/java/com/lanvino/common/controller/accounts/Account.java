/*
 * Holds every EAccSetting of one account together with runtime registration state. getSettingValue
 * reads a pending change before the applied value, setValue records a change only when it differs
 * from the applied value, and applyChanges folds the changes in. Both constructors give every
 * setting an applied value, from the template or stored map where present and the type default
 * otherwise, then derive the starting status from Enabled. The typed getters convert the stored
 * value and turn a null number into zero and a null boolean into false.
 */
package com.lanvino.common.controller.accounts;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ENatTravStrategy;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One SIP or XMPP account: every EAccSetting value plus the runtime registration state. Values are
 * held in two layers, the applied values and the pending changes; reads prefer a pending change,
 * applyChanges folds the changes into the applied values. AccountsPersister stores the account as
 * the map returned by getAccountSettings and rebuilds it through the Map constructor.
 */
public class Account implements ISettings<EAccSetting> {

	private static final String LOG_TAG = Account.class.getSimpleName();

	/**
	 * Applied values, one per setting after construction.
	 */
	private EnumMap<EAccSetting, SettingValue> mAccSettings = new EnumMap<EAccSetting, SettingValue>(EAccSetting.class);
	/**
	 * Pending changes; a setting missing here is read from the applied map.
	 */
	private EnumMap<EAccSetting, SettingValue> mAccSettingsDiff = new EnumMap<EAccSetting, SettingValue>(EAccSetting.class);

	/**
	 * -1 until setId is called.
	 */
	private int mId = -1;
	private EAccountStatus mAccountStatus;
	/** Extra detail of the status, e.g. the server certificate of a failed TLS registration. */
	private String mAccountStatusTag;
	private int mRegistrationErrorCode = 0;
	private String mRegistrationErrorMessage = "";
	private int mActualTransportType = 0;
	private String mSourceAddress = "";
	private int mLastSdkAccountStatus = -1;

	public Account(AccTemplate template) {
		for (EAccSetting setting : EAccSetting.values()) {
			SettingValue value;
			if (template.containsSetting(setting)) {
				// Cloned so the account does not share value objects with the template.
				value = template.getSettingValue(setting).clone();
			} else {
				value = defaultValue(setting);
			}
			mAccSettings.put(setting, value);
		}
		initStatus();
	}

	/**
	 * Rebuilds a stored account. Settings missing from the map get their default.
	 */
	public Account(Map<EAccSetting, SettingValue> accountSettings) {
		for (EAccSetting setting : EAccSetting.values()) {
			SettingValue stored = accountSettings.get(setting);
			// Cloned for the same reason; a setting missing from the map gets its default.
			mAccSettings.put(setting, stored != null ? stored.clone() : defaultValue(setting));
		}
		initStatus();
	}

	/**
	 * A fresh instance of the setting's type, with the hard-coded default assigned when the
	 * setting has one.
	 */
	private static SettingValue defaultValue(EAccSetting setting) {
		SettingValue value = setting.getType().getInstance();
		if (setting.hasHardcodedDefaultValue()) {
			value.assign(setting.getHardcodedDefaultValue());
		}
		return value;
	}

	private void initStatus() {
		// An enabled account starts as Unregistered, a disabled one as Disabled.
		mAccountStatus = getBool(EAccSetting.Enabled) ? EAccountStatus.Unregistered : EAccountStatus.Disabled;
	}

	// ---------------------------------------------------------------- identity and state

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public EAccountType getType() {
		return getEnum(EAccSetting.Type, EAccountType.class);
	}

	public boolean isEnabled() {
		return getBool(EAccSetting.Enabled);
	}

	/**
	 * applyChanges folds in every pending change, not only Enabled. Only a Disabled status becomes
	 * Unregistered, so any other status is kept.
	 */
	public void enable() {
		set(EAccSetting.Enabled, true);
		applyChanges();
		if (mAccountStatus == EAccountStatus.Disabled) {
			mAccountStatus = EAccountStatus.Unregistered;
		}
	}

	/**
	 * Also applies every pending change; the status becomes Disabled whatever it was.
	 */
	public void disable() {
		set(EAccSetting.Enabled, false);
		applyChanges();
		mAccountStatus = EAccountStatus.Disabled;
	}

	public boolean isRegistered() {
		return mAccountStatus != null && mAccountStatus.isRegistered();
	}

	public EAccountStatus getAccountStatus() {
		return mAccountStatus;
	}

	public void setAccountStatus(EAccountStatus status) {
		mAccountStatus = status;
	}

	public String getAccountStatusTag() {
		return mAccountStatusTag;
	}

	public void setAccountStatusTag(String tag) {
		mAccountStatusTag = tag;
	}

	public int getRegistrationErrorCode() {
		return mRegistrationErrorCode;
	}

	public void setRegistrationErrorCode(int code) {
		mRegistrationErrorCode = code;
	}

	public String getRegistrationErrorMessage() {
		return mRegistrationErrorMessage;
	}

	public void setRegistrationErrorMessage(String message) {
		mRegistrationErrorMessage = message;
	}

	public int getActualTransportType() {
		return mActualTransportType;
	}

	public void setActualTransportType(int transportType) {
		mActualTransportType = transportType;
	}

	public String getSourceAddress() {
		return mSourceAddress;
	}

	public void setSourceAddress(String sourceAddress) {
		mSourceAddress = sourceAddress;
	}

	public int getLastSdkAccountStatus() {
		return mLastSdkAccountStatus;
	}

	public void setLastSdkAccountStatus(int status) {
		mLastSdkAccountStatus = status;
	}

	public boolean getAllow3gCallAcc() {
		return getBool(EAccSetting.Allow3gCallAcc);
	}

	public boolean getAllowVoipCallAcc() {
		// The stored setting disables VoIP calls, so its value is inverted here.
		return !getBool(EAccSetting.DisableVoipCallsAcc);
	}

	public String getHandOffNumber() {
		return getStr(EAccSetting.HandOffNumber);
	}

	public String getHandOffMethod() {
		return getStr(EAccSetting.HandOffMethod);
	}

	/**
	 * The first of nickname, user name, domain and password that is empty, or null when all are set.
	 */
	public EAccSetting getMissingMandatoryField() {
		// Checked in this order, so the first empty field in this list is the one reported.
		EAccSetting[] mandatory = { EAccSetting.Nickname, EAccSetting.UserName, EAccSetting.Domain, EAccSetting.Password };
		for (EAccSetting setting : mandatory) {
			if (TextUtils.isEmpty(getStr(setting))) {
				return setting;
			}
		}
		return null;
	}

	/**
	 * Same account type, user name and domain (case is ignored).
	 */
	public boolean isMatching(Account other) {
		return other != null && isMatching(other.getType(), other.getStr(EAccSetting.Domain), other.getStr(EAccSetting.UserName));
	}

	public boolean isMatching(EAccountType type, String domain, String userName) {
		// A null domain or user name on this account never matches, and a null argument fails too
		// because equalsIgnoreCase(null) is false.
		return getType() == type
				&& getStr(EAccSetting.Domain) != null && getStr(EAccSetting.Domain).equalsIgnoreCase(domain)
				&& getStr(EAccSetting.UserName) != null && getStr(EAccSetting.UserName).equalsIgnoreCase(userName);
	}

	/**
	 * When the settings no longer match the account's NAT traversal strategy, the strategy's values
	 * are written into the account again.
	 */
	public void ensureNatTraversalStrategyIsConsistent(ISettingsCtrlActions settings) {
		ENatTravStrategy strategy = getEnum(EAccSetting.NatTraversalStrategy, ENatTravStrategy.class);
		// With no strategy set nothing is checked or applied.
		if (strategy != null && !strategy.isMatchingStrategy(this, settings)) {
			strategy.applyStrategy(this, settings);
		}
	}

	/**
	 * Accounts are the same account when their nicknames are equal (the nickname is unique).
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Account)) {
			return false;
		}
		String nickname = getStr(EAccSetting.Nickname);
		// The nickname read includes pending changes, so setting a new nickname changes equals and
		// hashCode at once. An account with a null nickname equals only itself and hashes to 0.
		return nickname != null && nickname.equals(((Account) o).getStr(EAccSetting.Nickname));
	}

	@Override
	public int hashCode() {
		String nickname = getStr(EAccSetting.Nickname);
		return nickname == null ? 0 : nickname.hashCode();
	}

	// ---------------------------------------------------------------- values

	/**
	 * Folds the pending changes into the applied values.
	 */
	public void applyChanges() {
		// Pending values overwrite applied ones; clearing the pending map then makes reads fall
		// through to the applied values.
		mAccSettings.putAll(mAccSettingsDiff);
		mAccSettingsDiff.clear();
	}

	/**
	 * A copy of every current value (pending changes included), keyed by setting.
	 */
	public Map<EAccSetting, SettingValue> getAccountSettings() {
		EnumMap<EAccSetting, SettingValue> result = new EnumMap<EAccSetting, SettingValue>(EAccSetting.class);
		// Iterates the applied keys, while getSettingValue supplies the pending value where there
		// is one; the clone keeps the result from sharing objects with the account.
		for (EAccSetting setting : mAccSettings.keySet()) {
			result.put(setting, getSettingValue(setting).clone());
		}
		return result;
	}

	/**
	 * Writes every current value into the template and returns it.
	 */
	public AccTemplate copyValuesToTemplate(AccTemplate template) {
		for (EAccSetting setting : mAccSettings.keySet()) {
			// Same merge of pending and applied values as getAccountSettings, cloned into the
			// template.
			template.set(setting, getSettingValue(setting).clone());
		}
		return template;
	}

	/** Every account setting holds a simple value, so callers get it typed as one. */
	@Override
	public SimpleSettingValue getSettingValue(EAccSetting setting) {
		// Lookup order: pending change, then applied value, then a default that is stored in the
		// applied map, so later reads return the same object.
		SettingValue result = mAccSettingsDiff.get(setting);
		if (result == null) {
			result = mAccSettings.get(setting);
			if (result == null) {
				result = defaultValue(setting);
				mAccSettings.put(setting, result);
			}
		}
		// The cast throws ClassCastException if a stored value is not a SimpleSettingValue.
		return (SimpleSettingValue) result;
	}

	@SuppressWarnings("unchecked")
	private <T> T get(EAccSetting setting, Type... types) {
		// Converts with no target object; types names the wanted result type, and the cast to T is
		// unchecked.
		return (T) getSettingValue(setting).convert(null, types);
	}

	@Override
	public String getStr(EAccSetting setting) {
		return get(setting, String.class);
	}

	@Override
	public int getInt(EAccSetting setting) {
		Integer value = get(setting, Integer.class);
		// A missing value reads as 0.
		return value == null ? 0 : value;
	}

	@Override
	public long getLong(EAccSetting setting) {
		Long value = get(setting, Long.class);
		return value == null ? 0L : value;
	}

	@Override
	public float getFloat(EAccSetting setting) {
		Float value = get(setting, Float.class);
		return value == null ? 0f : value;
	}

	@Override
	public boolean getBool(EAccSetting setting) {
		Boolean value = get(setting, Boolean.class);
		// A missing value reads as false.
		return value != null && value;
	}

	@Override
	public Variant getVar(EAccSetting setting) {
		return get(setting, Variant.class);
	}

	@Override
	public Variant getVar(EAccSetting setting, Variant variant) {
		// Converts into the given variant instead of a new object.
		return (Variant) getSettingValue(setting).convert(variant);
	}

	@Override
	public <E extends Enum<?>> E getEnum(EAccSetting setting, Type enumType) {
		return get(setting, enumType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> E[] getArray(EAccSetting setting, Type arrayType) {
		return (E[]) getSettingValue(setting).convert(null, arrayType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> E[] getArray(EAccSetting setting, E[] array) {
		return (E[]) getSettingValue(setting).convert(array);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> List<E> getList(EAccSetting setting, Type listElementType) {
		return (List<E>) getSettingValue(setting).convert(null, List.class, listElementType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> List<E> getList(EAccSetting setting, List<E> list) {
		return (List<E>) getSettingValue(setting).convert(list);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <K, V> Map<K, V> getMap(EAccSetting setting, Type keyType, Type valueType) {
		return (Map<K, V>) getSettingValue(setting).convert(null, Map.class, keyType, valueType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <K, V> Map<K, V> getMap(EAccSetting setting, Map<K, V> map) {
		return (Map<K, V>) getSettingValue(setting).convert(map);
	}

	/**
	 * Never null: an unset map comes back as an empty map (an EnumMap for an enum key type). The empty
	 * map is not stored.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <K, V> Map<K, V> getMapEmptyIfNull(EAccSetting setting, Type keyType, Type valueType) {
		Map<K, V> result = getMap(setting, keyType, valueType);
		if (result == null) {
			// An enum key type gets an EnumMap of that enum; any other key type gets a HashMap.
			if (keyType instanceof Class && ((Class<?>) keyType).isEnum()) {
				result = new EnumMap((Class) keyType);
			} else {
				result = new HashMap<K, V>();
			}
		}
		return result;
	}

	/**
	 * Stores a pending change; a value equal to the applied one drops the change. Immutable settings
	 * are not changed.
	 */
	private void setValue(EAccSetting setting, Object value) {
		// An immutable setting is only logged and keeps its value.
		if (setting.isImmutable()) {
			Log.e(LOG_TAG, "Can't change immutable account setting: " + setting.name());
			return;
		}
		// The value is assigned into a fresh instance of the setting's type, which converts it. A
		// NumberFormatException from that conversion is logged and leaves the pending change as it
		// was.
		SettingValue settingVal = setting.getType().getInstance();
		try {
			settingVal.assign(value);
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, "NumberFormatException set: " + e);
			return;
		}
		// A value equal to the applied one removes any pending change. Example: with an applied
		// value of true, setting false and then true leaves nothing pending.
		if (settingVal.equals(mAccSettings.get(setting))) {
			mAccSettingsDiff.remove(setting);
		} else {
			mAccSettingsDiff.put(setting, settingVal);
		}
	}

	/**
	 * Every set overload passes its value unchanged to setValue.
	 */
	@Override
	public void set(EAccSetting setting, String value) {
		setValue(setting, value);
	}

	@Override
	public void set(EAccSetting setting, Boolean value) {
		setValue(setting, value);
	}

	@Override
	public void set(EAccSetting setting, int value) {
		setValue(setting, value);
	}

	@Override
	public void set(EAccSetting setting, long value) {
		setValue(setting, value);
	}

	@Override
	public void set(EAccSetting setting, float value) {
		setValue(setting, value);
	}

	@Override
	public void set(EAccSetting setting, Variant value) {
		setValue(setting, value);
	}

	@Override
	public <E extends Enum<?>> void set(EAccSetting setting, E value) {
		setValue(setting, value);
	}

	@Override
	public <E> void set(EAccSetting setting, E[] value) {
		setValue(setting, value);
	}

	@Override
	public <E> void set(EAccSetting setting, List<E> value) {
		setValue(setting, value);
	}

	@Override
	public <K, V> void set(EAccSetting setting, Map<K, V> value) {
		setValue(setting, value);
	}

	@Override
	public void set(EAccSetting setting, SettingValue value) {
		setValue(setting, value);
	}
}
