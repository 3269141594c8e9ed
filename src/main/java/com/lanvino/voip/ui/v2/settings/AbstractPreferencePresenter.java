/*
 * Base presenter for settings screens that decides whether each preference is shown and checks
 * values the user types before they are kept. Subclasses supply the data (prepare, read, save),
 * the visibility map and the set of setting tags that affect visibility. getPreferenceVisibility
 * loads the visibility map from the subclass on first use and caches it. updateStringValue and
 * updateBoolValue fire a REFRESH event when the changed key's tag is in that set. validate looks
 * up the key's id in a rule table filled by onCreate and returns a validity flag with a localized
 * message.
 */
package com.lanvino.voip.ui.v2.settings;

import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;

import java.util.AbstractList;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPreferencePresenter extends AbstractPresenter {

    private final static String TAG = AbstractPreferencePresenter.class.getSimpleName();

    /**
     * REFRESH is the only event, and getType returns the constant itself, so each value serves as
     * its own event type.
     */
    public enum Events implements IPresenterEventTypeEnum {
        REFRESH;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    /**
     * Each constant selects a branch in validate. Some constants share a branch: StunServer with
     * Domain, and the four Qos constants. OutboundProxy repeats the Domain checks in its own
     * branch.
     */
    public enum EValidateMethod {
        Nickname,
        DisplayName,
        UserName,
        Password,
        Domain,
        OutboundProxy,
        AuthName,
        VoiceMail,
        StrRegInterval,
        StunServer,
        RtpPortInterval,
        TailLenInterval,
        KeepAliveInterval,
        XmppPriority,
        PublishSubscribeRefresh,
        QosSipDscpValue,
        QosRtpDscpValue,
        QosAudioDscpValue,
        QosVideoDscpValue,
        DnsServer,
        ChairPIN,
        SIPPortInterval
    }

    /**
     * Stays null until the first getPreferenceVisibility call, then holds the subclass map for the
     * rest of the presenter's life; nothing here clears it.
     */
    private Map<IGuiKey,EGuiVisibility> mVisibilities;
    /**
     * Keyed by the string resource id of a preference key; validate reads it with keyData.getId(),
     * so that must return the same resource id that is used here.
     */
    private SparseArray<EValidateMethod> mValidateMethods = new SparseArray<EValidateMethod>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The rule table is filled only here. Until onCreate runs, validate finds no rule for any
        // key and reports every value as valid.
        initValidateMethods();
    }

    protected EGuiVisibility getPreferenceVisibility(IGuiKey preference) {
        if (mVisibilities == null) {
            mVisibilities = getVisibilities();
        }

        EGuiVisibility vis = mVisibilities.get(preference);

        // A key absent from the subclass map is hidden and a warning is logged, so a subclass must
        // list every preference it wants shown.
        if (vis == null){
            Log.w(TAG, "getPreferenceVisibility - No visibility defined for preference " + preference.getName() + ". Hiding it by default.");
            vis = EGuiVisibility.Hidden;
        }

        return vis;
    }

    /**
     * Default hook returning null; subclasses override it to supply a position for a preference.
     */
    protected Integer getOrder(IGuiKey preference){
        return null;
    }

    protected void setOrder(Pair<IGuiKey,Integer>[] keys){
        // Leave entries in same order by default
    }

    /**
     * Default hooks leave list preferences unchanged; a subclass overrides both this and
     * updateListPreferenceEntries to rewrite entries and values.
     */
    protected boolean shouldUpdateListPreferenceEntries(IGuiKey listPreference){
        return false; // By default keep preference entries as they are
    }

    protected void updateListPreferenceEntries(IGuiKey listPreference, AbstractList<String> mEntries, AbstractList<String> mValues){
    }

    protected void updateStringValue(IGuiKey key, String value){
        // The value itself is ignored here; only the key's tag decides whether REFRESH fires.
        // Overrides that do not call super lose this refresh.
        if ( getSettingsThatInfluenceVisibilities().contains(key.getTag()) ) {
            firePresenterEvent(Events.REFRESH);
        }
    }

    protected void updateBoolValue(IGuiKey key, boolean value){
        if ( getSettingsThatInfluenceVisibilities().contains(key.getTag()) ) {
            firePresenterEvent(Events.REFRESH);
        }
    }

    protected abstract void saveData();
    protected abstract String getStringValue(IGuiKey key);
    protected abstract boolean getBoolValue(IGuiKey key);
    protected abstract void prepareData();
    protected abstract Map<IGuiKey,EGuiVisibility> getVisibilities();
    protected abstract Set<Object> getSettingsThatInfluenceVisibilities();

    /**
     * Starts as valid with a null message; validate changes both fields only when a rule fails.
     */
    public class ValidateResult {
        public boolean valid = true;
        public String message = null;
    }

    protected ValidateResult validate(IGuiKey keyData, Object value) {
        // Ids not in the table give a null method, and the value then passes unchecked.
        EValidateMethod method = mValidateMethods.get(keyData.getId());

        ValidateResult res = new ValidateResult();

        // Only String values are checked; any other type, such as a Boolean, passes with the
        // default result.
        if( null != method && value instanceof String ){
            String data = (String) value;
            switch (method) {
            case Nickname:
                // Unlike most branches, this one has no empty-string exemption, so whether ""
                // passes depends entirely on Validator.isValidNickname.
                if ( !Validator.isValidNickname(data)) {
                    res.valid = false;
                    res.message = getString(R.string.tEnteredNicknameIsNotCorrect);
                }
                break;
            case DisplayName:
                // The empty check comes after the format check but still exempts blank input: ""
                // passes even if the validator rejects it.
                if(!Validator.isValidDisplayName(data) && !TextUtils.isEmpty(data)) {
                    res.valid = false;
                    res.message = getString(R.string.tEnteredDisplayNameIsNotCorrect);
                }
                break;
            case UserName:
                if(!Validator.isValidUserName(data) && !TextUtils.isEmpty(data)) {
                    res.valid = false;
                    res.message = getString(R.string.tEnteredUserNameIsNotCorrect1);
                }
                break;
            case StunServer:
            case Domain:
                // Accepts an IPv4 or IPv6 address or a host name, each alone or with a port, or an
                // empty string; any one match stops the chain and the value passes.
                if( !Validator.isValidIpAddress(data)
                        && !Validator.isValidIpv6Address(data)
                        && !Validator.isValidHostName(data)
                        && !Validator.isValidIPAddressPortCombination(data)
                        && !Validator.isValidIPv6AddressPortCombination(data)
                        && !Validator.isValidHostPortCombination(data)
                        && !TextUtils.isEmpty(data)) {
                    res.valid = false;
                    res.message = getString(R.string.tEnteredServerAddressIsNotCorrect1);
                }
                break;
            case OutboundProxy:
                if( !Validator.isValidIpAddress(data)
                        && !Validator.isValidIpv6Address(data)
                        && !Validator.isValidHostName(data)
                        && !Validator.isValidIPAddressPortCombination(data)
                        && !Validator.isValidIPv6AddressPortCombination(data)
                        && !Validator.isValidHostPortCombination(data)
                        && !TextUtils.isEmpty(data)) {
                    res.valid = false;
                    res.message = getString(R.string.tEnteredServerAddressIsNotCorrect1);
                }
                break;
            case AuthName:
                if(!Validator.isValidAuthName(data) && !TextUtils.isEmpty(data)) {
                    res.valid = false;
                    res.message = getString(R.string.tEnteredUserNameIsNotCorrect1);
                }
                break;
            case VoiceMail:
                if(!Validator.isValidPhoneNumber(data) && !TextUtils.isEmpty(data)) {
                    res.valid = false;
                    res.message = getString(R.string.tPhoneNumberIncorrect);
                }
                break;
            case StrRegInterval:
                // There is no empty exemption here, so an empty interval is accepted or rejected
                // only by Validator.isValidRegistrationInterval.
                if(!Validator.isValidRegistrationInterval( data )){
                    res.valid = false;
                    res.message = getString(R.string.tRegIntervalIncorrect);
                }
                break;
            case RtpPortInterval:
                // Empty input is rejected explicitly. The message is filled with the RTP range
                // start and end constants, so the text shows the allowed bounds.
                if(TextUtils.isEmpty( data ) || !Validator.isValidRtpPort( data )){
                        res.valid = false;
                        res.message = String.format(getString(R.string.tRTPPortStartNumberIncorrect), GlobalConstants.RTP_PORT_RANGE_START, GlobalConstants.RTP_PORT_RANGE_END);
                    }
                break;
            case SIPPortInterval:
                // Same pattern as the RTP branch, but using the SIP port check and the SIP range
                // constants; both the start and end SIP keys map here.
                if(TextUtils.isEmpty( data ) || !Validator.isValidSipPort( data )){
                    res.valid = false;
                    res.message = String.format(getString(R.string.tSIPPortStartNumberIncorrect), GlobalConstants.SIP_PORT_RANGE_START, GlobalConstants.SIP_PORT_RANGE_END);
                }
                break;
            case KeepAliveInterval:
                // Lower bound 0 and upper bound Integer.MAX_VALUE are passed to the validator.
                // Empty input is not exempted, so whether "" passes depends on isValidInteger.
                if(!Validator.isValidInteger(data, 0, Integer.MAX_VALUE)){
                    res.valid = false;
                    res.message = getString(R.string.tKeepAliveIntervalIncorrect);
                }
                break;
            case XmppPriority:
                if(!Validator.isValidInteger(data, 0, Integer.MAX_VALUE)){
                    res.valid = false;
                    res.message = getString(R.string.tNumberIncorrect);
                }
                break;
            case PublishSubscribeRefresh:
                // Lower bound 30. The same two bounds are formatted into the message, so both must
                // be changed together.
                if(!Validator.isValidInteger(data, 30, Integer.MAX_VALUE)){
                    res.valid = false;
                    res.message = String.format(getString(R.string.tPublishSunscribeRefreshNumberIncorrect), 30, Integer.MAX_VALUE);
                }
                break;
            case QosSipDscpValue:
            case QosRtpDscpValue:
            case QosAudioDscpValue:
            case QosVideoDscpValue:
                // The four DSCP settings share bounds 0 and 56, which are also written into the
                // message text.
                if (!Validator.isValidInteger(data, 0, 56)){
                    res.valid = false;
                    res.message = String.format(getString(R.string.tValueIncorrect), 0, 56);
                }
                break;
            case DnsServer:
                // Empty input is allowed. Otherwise only a bare IPv4 or IPv6 address passes; host
                // names and ports fail, unlike the Domain branch.
                if (!TextUtils.isEmpty(data) && !Validator.isValidIpAddress(data) && !Validator.isValidIpv6Address(data)){
                    res.valid = false;
                    res.message = getString(R.string.tDnsServerValueIncorect);
                }
                break;
            case ChairPIN:
                // Only the length is checked, never the characters. An empty PIN passes; "123"
                // fails because 3 < 4; "1234" passes; an 11-character PIN fails because 11 > 10.
                if (!TextUtils.isEmpty(data) && (data.length()<4 || data.length()>10)){
                    res.valid = false;
                    res.message = getString(R.string.tChairmanPinValueIncorect);
                }
                break;
            default:
                break;
            }
        }

        return res;
    }

    /**
     * Several keys share one rule: SIP port start and end map to SIPPortInterval, RTP port start
     * and the audio and video start and end keys map to RtpPortInterval, and eight DNS keys map to
     * DnsServer. A key missing from this list is never validated.
     */
    private void initValidateMethods(){
        mValidateMethods.put(R.string.StunSrv_PrefKey, EValidateMethod.StunServer);
        mValidateMethods.put(R.string.RTPPortStart_PrefKey, EValidateMethod.RtpPortInterval);
        mValidateMethods.put(R.string.SIPPortStart_PrefKey, EValidateMethod.SIPPortInterval);
        mValidateMethods.put(R.string.SIPPortEnd_PrefKey, EValidateMethod.SIPPortInterval);
        mValidateMethods.put(R.string.RTPPortAudioStart_PrefKey, EValidateMethod.RtpPortInterval);
        mValidateMethods.put(R.string.RTPPortAudioEnd_PrefKey, EValidateMethod.RtpPortInterval);
        mValidateMethods.put(R.string.RTPPortVideoStart_PrefKey, EValidateMethod.RtpPortInterval);
        mValidateMethods.put(R.string.RTPPortVideoEnd_PrefKey, EValidateMethod.RtpPortInterval);
        mValidateMethods.put(R.string.QosSipDscpValue_PrefKey, EValidateMethod.QosSipDscpValue);
        mValidateMethods.put(R.string.QosRtpDscpValue_PrefKey, EValidateMethod.QosRtpDscpValue);
        mValidateMethods.put(R.string.QosAudioDscpValue_PrefKey, EValidateMethod.QosAudioDscpValue);
        mValidateMethods.put(R.string.QosVideoDscpValue_PrefKey, EValidateMethod.QosVideoDscpValue);
        mValidateMethods.put(R.string.DnsServer3_PrefKey, EValidateMethod.DnsServer);
        mValidateMethods.put(R.string.DnsServer4_PrefKey, EValidateMethod.DnsServer);
        mValidateMethods.put(R.string.Nickname_PrefKey, EValidateMethod.Nickname);
        mValidateMethods.put(R.string.DisplayName_PrefKey, EValidateMethod.DisplayName);
        mValidateMethods.put(R.string.UserName_PrefKey, EValidateMethod.UserName);
        mValidateMethods.put(R.string.Domain_PrefKey, EValidateMethod.Domain);
        mValidateMethods.put(R.string.OutProxy_PrefKey, EValidateMethod.OutboundProxy);
        mValidateMethods.put(R.string.AuthName_PrefKey, EValidateMethod.AuthName);
        mValidateMethods.put(R.string.VMNumber_PrefKey, EValidateMethod.VoiceMail);
        mValidateMethods.put(R.string.RegInterval_PrefKey, EValidateMethod.StrRegInterval);
        mValidateMethods.put(R.string.RegIntervalMobile_PrefKey, EValidateMethod.StrRegInterval);
        mValidateMethods.put(R.string.UdpKeepalive3G_PrefKey, EValidateMethod.KeepAliveInterval);
        mValidateMethods.put(R.string.UdpKeepaliveWifi_PrefKey, EValidateMethod.KeepAliveInterval);
        mValidateMethods.put(R.string.XmppPriority_PrefKey, EValidateMethod.XmppPriority);
        mValidateMethods.put(R.string.XmppKeepalive_PrefKey, EValidateMethod.KeepAliveInterval);
        mValidateMethods.put(R.string.PublishRefresh_PrefKey, EValidateMethod.PublishSubscribeRefresh);
        mValidateMethods.put(R.string.SubscribeRefresh_PrefKey, EValidateMethod.PublishSubscribeRefresh);
        mValidateMethods.put(R.string.ChairmanPin_PrefKey, EValidateMethod.ChairPIN);
        mValidateMethods.put(R.string.Dns1_PrefKey, EValidateMethod.DnsServer);
        mValidateMethods.put(R.string.Dns2_PrefKey, EValidateMethod.DnsServer);
        mValidateMethods.put(R.string.Dns3_PrefKey, EValidateMethod.DnsServer);
        mValidateMethods.put(R.string.Dns4_PrefKey, EValidateMethod.DnsServer);
    }

}
