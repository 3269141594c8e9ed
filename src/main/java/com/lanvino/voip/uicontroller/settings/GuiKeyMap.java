/*
 * Builds a catalogue of settings-screen keys once, at construction, and keeps it in memory. Each
 * key is identified by an Android string resource id and tagged with an EGuiKeyType. It may also
 * be placed under a parent group and tied to an EAccSetting or ESetting constant. The constructor
 * first fills the id map, then resolves each id's string into a pref name and a trimmed short name
 * for two more lookup maps, and last sorts keys into per-type lists and links each key into its
 * parent's child lists. After construction the maps are only read, by id, name, pref name, type,
 * or as the parentless roots of the global and account trees.
 */
package com.lanvino.voip.uicontroller.settings;

import android.content.Context;
import android.content.res.Resources;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

public class GuiKeyMap implements IGuiKeyMap {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "GuiKeyMap";

    private Context mContext;
    /**
     * Primary index keyed by resource id. The other two init passes iterate only this map, so a
     * key reaches the name maps, the type lists and its parent group only if it was put here. A
     * second put with an id already present replaces the earlier key, and only the later object
     * survives.
     */
    private HashMap<Integer, IGuiKey> mGuiKeys = new HashMap<Integer, IGuiKey>();
    /**
     * Keyed by the short name that initGuiKeysStr derives: the resource text, or one of ten fixed
     * literals, cut at its last underscore. If two keys produce the same short name, the one
     * visited later in mGuiKeys' iteration replaces the other. HashMap iteration order is
     * unspecified, so which one wins is not set by registration order.
     */
    private HashMap<String, IGuiKey> mGuiKeysName = new HashMap<String, IGuiKey>();
    /**
     * Keyed by each key's raw resource text, stored before any literal substitution or trimming.
     * Keys whose resource strings are equal collide here the same way, keeping whichever one the
     * iteration reaches last.
     */
    private HashMap<String, IGuiKey> mGuiKeysPrefName = new HashMap<String, IGuiKey>();
    /**
     * Filled by initGuiKeyGroups. A type gets a list only when at least one registered key carries
     * it, so a type with no keys has no entry and get returns null for it. Within a list, order
     * follows HashMap iteration over mGuiKeys, not the order of the addGuiKey calls.
     */
    private EnumMap<EGuiKeyType, List<IGuiKey>> mGuiKeysByType = new EnumMap<EGuiKeyType, List<IGuiKey>>(EGuiKeyType.class);

    /**
     * The three init calls depend on this order. initGuiKeysStr and initGuiKeyGroups both walk
     * mGuiKeys, so running either before initGuiKeys would leave the name maps, the type lists and
     * all group children empty. The context must be non-null, because initGuiKeysStr reads its
     * resources to derive names.
     */
    public GuiKeyMap(Context context) {
        // Kept so that initGuiKeysStr can resolve string resources. Nothing else in the class
        // reads it after construction.
        mContext = context;
        initGuiKeys();
        initGuiKeysStr();
        initGuiKeyGroups();
    }

    /**
     * Creates and registers every key and group. A group is built with its parent passed in, so a
     * parent variable must be declared before its children are constructed. The addGuiKey calls
     * can then come in any order, because parent-child links are made later in initGuiKeyGroups
     * from the complete id map. The extra indentation of declarations and calls mirrors the
     * nesting for readers but has no effect on the code.
     */
    private void initGuiKeys() {
        // These four entries have type Other and a null parent. getGlobalRoots and getAccountRoots
        // look only at the global and account types, so they never return these keys. The keys are
        // reachable only through getGuiKey, the two name lookups, and getGuiKeysByType(Other).
        addGuiKey(new GuiKey(
                R.string.Accounts_GuiKey,
                EGuiKeyType.Other, null));
        
        addGuiKey(new GuiKey(
                R.string.PremiumFeatures_GuiKey,
                EGuiKeyType.Other, null));
        
        addGuiKey(new GuiKey(
                R.string.Help_GuiKey,
                EGuiKeyType.Other, null));
        
        addGuiKey(new GuiKey(
                R.string.AddAccountButton_GuiKey,
                EGuiKeyType.Other, null));
     
        /** Root account screen */
        IGuiGroupKey rootAccPrefScreen = new GuiGroupKey(
                R.string.RootAccountPrefScreen_PrefKey,
                EGuiKeyType.AccountRelatedGroupKey, null);
            // Each account group takes its parent as the last constructor argument, so nesting
            // comes from that argument and not from position or indentation. For example,
            // accountAdditionalCategory sits under accountAdvancedGrp, which sits under
            // accountExtras, which sits under rootAccPrefScreen: a four-level chain.
            // rootAccPrefScreen is the only AccountRelatedGroupKey built here with a null parent,
            // which makes it the single group getAccountRoots can return.
            IGuiGroupKey userDetailsGrp = new GuiGroupKey(
                    R.string.UserDetails_PrefKey,
                    EGuiKeyType.AccountRelatedGroupKey, rootAccPrefScreen);
            IGuiGroupKey voiceMailGrp = new GuiGroupKey(
                    R.string.VoiceMailCateg_PrefKey,
                    EGuiKeyType.AccountRelatedGroupKey, rootAccPrefScreen);
            IGuiGroupKey accountExtras = new GuiGroupKey(
                    R.string.AccountExtras_PrefKey,
                    EGuiKeyType.AccountRelatedGroupKey, rootAccPrefScreen);
            // accountAdvancedGrp hangs from accountExtras, not from rootAccPrefScreen. The dozen
            // categories declared right after it (additional, IP version, DTMF, traversal, media
            // traversal, transport security, registration, URI format, UDP keep-alive, XMPP, TLS)
            // all name it as their parent.
            IGuiGroupKey accountAdvancedGrp = new GuiGroupKey(
                    R.string.AccountAdvanced_PrefKey,
                    EGuiKeyType.AccountRelatedGroupKey, accountExtras);
                IGuiGroupKey accountAdditionalCategory = new GuiGroupKey(
                        R.string.AccountAdditional_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                IGuiGroupKey ipVersionSelectionCategory = new GuiGroupKey(
                        R.string.IpVersionTypeCateg_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                IGuiGroupKey dtfmTypeCateg = new GuiGroupKey(
                        R.string.DtmfTypeCateg_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                IGuiGroupKey travStartegyGrp = new GuiGroupKey(
                        R.string.TravStrategy_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                IGuiGroupKey mediaTravStartegyGrp = new GuiGroupKey(
                        R.string.MediaTravStrategy_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                IGuiGroupKey transSecurityGrp = new GuiGroupKey(
                        R.string.TransportSecurity_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                IGuiGroupKey sipRegistrationGrp = new GuiGroupKey(
                        R.string.SipRegistration_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                IGuiGroupKey uriFormatGrp = new GuiGroupKey(
                        R.string.UriFormat_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                IGuiGroupKey udpKeepAliveGrp = new GuiGroupKey(
                        R.string.UdpKeepAlive_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                IGuiGroupKey xmppGrp = new GuiGroupKey(
                        R.string.XmppKeepAlive_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                IGuiGroupKey tlsCertGrp = new GuiGroupKey(
                        R.string.TLSCertCategAcc_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                
                // accSpecFeatCateg is a sibling of accountAdvancedGrp under accountExtras, and the
                // six groups after it hang from it. meetMeConfCateg is built here as an
                // account-related group even though its addGuiKey call sits among the global group
                // registrations further down. The position of that call changes neither its type
                // nor its parent.
                IGuiGroupKey accSpecFeatCateg = new GuiGroupKey(
                        R.string.AccountSpecificFeaturesScreen_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountExtras);
                    IGuiGroupKey videoCallsCateg = new GuiGroupKey(
                            R.string.VideoCallsCateg_PrefKey,
                            EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
                    IGuiGroupKey imAndPresCateg = new GuiGroupKey(
                            R.string.ImAndPresenceCateg_PrefKey,
                            EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
                    IGuiGroupKey clientCallControlCateg = new GuiGroupKey(
                            R.string.ClientCallControlCateg_PrefKey,
                            EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
                    IGuiGroupKey meetMeConfCateg = new GuiGroupKey(
                            R.string.MeetMeConf_PrefKey,
                            EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
                    IGuiGroupKey smsMessagingCateg = new GuiGroupKey(
                            R.string.SmsMessagingCateg_PrefKey,
                            EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
                    IGuiGroupKey accIMAPSyncCateg = new GuiGroupKey(
                            R.string.AccountIMAPSyncCateg_PrefKey,
                            EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
                    
                // accRemoteSyncCateg attaches directly to rootAccPrefScreen, skipping
                // accountExtras, although it is declared between the feature categories and the
                // dial-plan groups.
                IGuiGroupKey accRemoteSyncCateg = new GuiGroupKey(
                        R.string.RemoteSyncCateg_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, rootAccPrefScreen);
                
                // dialPlansGrp sits under accountExtras and is the parent of the eight rule groups
                // that follow. Each rule group later receives five pref keys, all bound to that
                // rule's single dial-plan setting.
                IGuiGroupKey dialPlansGrp = new GuiGroupKey(
                        R.string.PstNumberScreen_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountExtras);
                IGuiGroupKey rule1Grp = new GuiGroupKey(
                        R.string.Rule1_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
                IGuiGroupKey rule2Grp = new GuiGroupKey(
                        R.string.Rule2_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
                IGuiGroupKey rule3Grp = new GuiGroupKey(
                        R.string.Rule3_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
                IGuiGroupKey rule4Grp = new GuiGroupKey(
                        R.string.Rule4_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
                IGuiGroupKey rule5Grp = new GuiGroupKey(
                        R.string.Rule5_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
                IGuiGroupKey rule6Grp = new GuiGroupKey(
                        R.string.Rule6_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
                IGuiGroupKey rule7Grp = new GuiGroupKey(
                        R.string.Rule7_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
                IGuiGroupKey rule8Grp = new GuiGroupKey(
                        R.string.Rule8_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, dialPlansGrp);
                // The mobile-data and Wi-Fi network categories attach to accSpecFeatCateg, next to
                // the video, messaging and call-control categories, and not to accountAdvancedGrp.
                IGuiGroupKey mobileDataNetworkCateg = new GuiGroupKey(
                		R.string.MobileDataNetworkCateg_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);
                IGuiGroupKey wifiNetworkCateg = new GuiGroupKey(
                		R.string.WifiDataNetworkCateg_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);

                // This group is typed GlobalGroupKey while its parent, accountAdvancedGrp, is
                // account-related. It therefore appears in getGuiKeysByType(GlobalGroupKey)
                // results. getGlobalRoots skips it because it has a parent, and initGuiKeyGroups
                // still links it beneath accountAdvancedGrp, so a walk down from rootAccPrefScreen
                // reaches it.
                IGuiGroupKey sipMiscAccCateg = new GuiGroupKey(
                        R.string.SipMiscellaneousAccCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, accountAdvancedGrp);
                
                // Call-display blocking and reachability are two more single-key categories under
                // accSpecFeatCateg. Their keys are registered far below, near the
                // network-traversal keys.
                IGuiGroupKey callDispBlockingCateg = new GuiGroupKey(
                        R.string.CallNumberDispBlockingCateg_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);

                IGuiGroupKey reachabilityCateg = new GuiGroupKey(
                        R.string.ReachabilityCateg_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accSpecFeatCateg);

                // NAT traversal nests three levels below accountAdvancedGrp. natTravStrategyCateg
                // holds natTravStrategyScr. That screen in turn holds the SIP, STUN/TURN and media
                // traversal categories, plus tsmCategAcc declared a few groups later.
                IGuiGroupKey natTravStrategyCateg = new GuiGroupKey(
                        R.string.NatTravStrategyCateg_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                IGuiGroupKey natTravStrategyScr = new GuiGroupKey(
                        R.string.NatTravStrategyScreen_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, natTravStrategyCateg);
                IGuiGroupKey sipNetworkTravCateg = new GuiGroupKey(
                        R.string.SipNetworkTravCateg_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, natTravStrategyScr);
                IGuiGroupKey stunTurnCateg = new GuiGroupKey(
                        R.string.StunTurnCateg_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, natTravStrategyScr);
                IGuiGroupKey mediaNetworkTravCateg = new GuiGroupKey(
                        R.string.MediaNetworkTravCateg_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, natTravStrategyScr);
                // DNS nests the same way: dnsCateg under accountAdvancedGrp, dnsScreen under it,
                // and dnsCustomCateg under that screen. The four custom DNS keys registered later
                // are the only children of the deepest level.
                IGuiGroupKey dnsCateg = new GuiGroupKey(
                        R.string.DnsCategory_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, accountAdvancedGrp);
                IGuiGroupKey dnsScreen = new GuiGroupKey(
                        R.string.DnsScreen_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, dnsCateg);
                IGuiGroupKey dnsCustomCateg = new GuiGroupKey(
                        R.string.DnsCategoryDesc_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, dnsScreen);
                IGuiGroupKey tsmCategAcc = new GuiGroupKey(
                        R.string.TsmCategAcc_PrefKey,
                        EGuiKeyType.AccountRelatedGroupKey, natTravStrategyScr);


        // Registers every account group declared above; all of them appear in this block. A group
        // that was constructed but never registered would still serve as its children's parent,
        // because initGuiKeyGroups links from the child side. It would, however, be missing from
        // every type list, from both name maps, and from the root results. The order of these
        // calls does not affect linking.
        addGuiKey(rootAccPrefScreen);
            addGuiKey(userDetailsGrp);
            addGuiKey(voiceMailGrp);
            addGuiKey(accountExtras);
            addGuiKey(accountAdditionalCategory);
            addGuiKey(ipVersionSelectionCategory);
            addGuiKey(accountAdvancedGrp);
            addGuiKey(dtfmTypeCateg);
            addGuiKey(travStartegyGrp);
            addGuiKey(mediaTravStartegyGrp);
            addGuiKey(transSecurityGrp);
            addGuiKey(sipRegistrationGrp);
            addGuiKey(uriFormatGrp);
            addGuiKey(udpKeepAliveGrp);
            addGuiKey(xmppGrp);
            addGuiKey(tlsCertGrp);
            addGuiKey(accSpecFeatCateg);
                addGuiKey(videoCallsCateg);
                addGuiKey(imAndPresCateg);
                addGuiKey(clientCallControlCateg);
                addGuiKey(smsMessagingCateg);
            // The eight rule groups follow dialPlansGrp here only for readability. Their link to
            // dialPlansGrp comes from the constructor argument, and their order inside
            // dialPlansGrp's subgroup list follows HashMap iteration.
            addGuiKey(dialPlansGrp);
                addGuiKey(rule1Grp);
                addGuiKey(rule2Grp);
                addGuiKey(rule3Grp);
                addGuiKey(rule4Grp);
                addGuiKey(rule5Grp);
                addGuiKey(rule6Grp);
                addGuiKey(rule7Grp);
                addGuiKey(rule8Grp);
            addGuiKey(mobileDataNetworkCateg);
            addGuiKey(wifiNetworkCateg);
            addGuiKey(sipMiscAccCateg);
            addGuiKey(callDispBlockingCateg);
            addGuiKey(reachabilityCateg);
            addGuiKey(natTravStrategyCateg);
                addGuiKey(natTravStrategyScr);
                addGuiKey(sipNetworkTravCateg);
                addGuiKey(stunTurnCateg);
                addGuiKey(mediaNetworkTravCateg);
            // accIMAPSyncCateg and accRemoteSyncCateg are registered apart from their siblings.
            // Since mGuiKeys is a HashMap, registration order is not kept and has no effect on
            // later passes.
            addGuiKey(accIMAPSyncCateg);
            addGuiKey(accRemoteSyncCateg);
            addGuiKey(dnsCateg);
                addGuiKey(dnsScreen);
                addGuiKey(dnsCustomCateg);
            addGuiKey(tsmCategAcc);


        /** Account keys */
        addGuiKey(new GuiKey(
                R.string.Nickname_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rootAccPrefScreen, EAccSetting.AccountName));

        // Account pref keys use the four-argument GuiKey constructor, which pairs the resource id
        // with an EAccSetting constant. Nickname, just above, sits directly under
        // rootAccPrefScreen. The five keys starting here (display name, user name, password,
        // show-password and domain) belong to userDetailsGrp.
        addGuiKey(new GuiKey(
                R.string.DisplayName_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, userDetailsGrp, EAccSetting.DisplayName));
        addGuiKey(new GuiKey(
                R.string.UserName_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, userDetailsGrp, EAccSetting.UserName));
        addGuiKey(new GuiKey(
                R.string.Password_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, userDetailsGrp, EAccSetting.Password));
        addGuiKey(new GuiKey(
                R.string.ShowPassword_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, userDetailsGrp, EAccSetting.ShowPassword));
        addGuiKey(new GuiKey(
                R.string.Domain_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, userDetailsGrp, EAccSetting.Domain));

        addGuiKey(new GuiKey(
                R.string.VMNumber_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, voiceMailGrp, EAccSetting.VMNumber));

        // Outbound proxy and auth name go to accountAdditionalCategory, three levels below the
        // root through accountExtras and accountAdvancedGrp.
        addGuiKey(new GuiKey(
                R.string.OutProxy_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, accountAdditionalCategory, EAccSetting.OutProxy));
        addGuiKey(new GuiKey(
                R.string.AuthName_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, accountAdditionalCategory, EAccSetting.AuthName));

        // Settings here come in pairs, one plain and one with a 3G suffix. Each member of a pair
        // is bound to its own EAccSetting constant, so the map gives no single setting shared by
        // both.
        addGuiKey(new GuiKey(
                R.string.GlobalIP_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, travStartegyGrp, EAccSetting.GlobalIP));
        addGuiKey(new GuiKey(
                R.string.GlobalIP3G_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, travStartegyGrp, EAccSetting.GlobalIP3G));

        addGuiKey(new GuiKey(
                R.string.MediaPrivateIP_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mediaTravStartegyGrp, EAccSetting.MediaPrivateIP));
        addGuiKey(new GuiKey(
                R.string.MediaPrivateIP3G_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mediaTravStartegyGrp, EAccSetting.MediaPrivateIP3G));
        addGuiKey(new GuiKey(
                R.string.MediaIce_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mediaTravStartegyGrp, EAccSetting.MediaIce));
        addGuiKey(new GuiKey(
                R.string.MediaIce3G_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mediaTravStartegyGrp, EAccSetting.MediaIce3G));

        // Transport and audio encryption belong to transSecurityGrp. The TLS verification key that
        // follows belongs to the separate tlsCertGrp, although both groups are children of
        // accountAdvancedGrp.
        addGuiKey(new GuiKey(
                R.string.SipTransport_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, transSecurityGrp, EAccSetting.SipTransport));
        addGuiKey(new GuiKey(
                R.string.EncryptAudio_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, transSecurityGrp, EAccSetting.EncryptAudio));
        addGuiKey(new GuiKey(
                R.string.VerifyTLSCertAcc_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, tlsCertGrp, EAccSetting.VerifyTlsCert));

        addGuiKey(new GuiKey(
                R.string.AllowIncomingCalls_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipRegistrationGrp, EAccSetting.AllowIncomingCalls));

        // These eight keys are AccountRelatedPrefKey, while their group sipMiscAccCateg is typed
        // GlobalGroupKey. getGuiKeysByType(AccountRelatedPrefKey) lists them with the other
        // account keys. getAccountRoots does not return them, because each has a parent.
        addGuiKey(new GuiKey(
                R.string.SingleReg_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipMiscAccCateg, EAccSetting.SingleReg));
        addGuiKey(new GuiKey(
                R.string.EnableIMS_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipMiscAccCateg, EAccSetting.EnableIMS));
        addGuiKey(new GuiKey(
                R.string.ConnReuse_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipMiscAccCateg, EAccSetting.ConnReuse));
        addGuiKey(new GuiKey(
                R.string.PassiveSessionTimer_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipMiscAccCateg, EAccSetting.PassiveSessionTimer));
        addGuiKey(new GuiKey(
                R.string.EnablePRACK_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipMiscAccCateg, EAccSetting.EnablePRACK));
        addGuiKey(new GuiKey(
                R.string.HandleAutoAnswer_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipMiscAccCateg, EAccSetting.HandleAutoAnswer));
        addGuiKey(new GuiKey(
                R.string.EnableNat64SupportWifi_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipMiscAccCateg, EAccSetting.EnableNat64SupportWifi));
        addGuiKey(new GuiKey(
                R.string.EnableNat64SupportMobile_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipMiscAccCateg, EAccSetting.EnableNat64SupportMobile));
        
        // The registration interval keys join sipRegistrationGrp next to AllowIncomingCalls,
        // registered further up. Membership comes only from the parent argument, so keys of one
        // group can be spread through this method.
        addGuiKey(new GuiKey(
                R.string.RegInterval_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipRegistrationGrp, EAccSetting.RegInterval));
        addGuiKey(new GuiKey(
                R.string.RegIntervalMobile_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipRegistrationGrp, EAccSetting.RegIntervalMobile));

        addGuiKey(new GuiKey(
                R.string.TelUri_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, uriFormatGrp, EAccSetting.TelUri));

        addGuiKey(new GuiKey(
                R.string.Dtmf_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, dtfmTypeCateg, EAccSetting.DtmfType));
        // The Wi-Fi and mobile IP-version keys share ipVersionSelectionCategory but map to two
        // separate EAccSetting constants.
        addGuiKey(new GuiKey(
                R.string.IpVersionTypeWifi_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, ipVersionSelectionCategory, EAccSetting.IpVersionTypeWifi));
        addGuiKey(new GuiKey(
                R.string.IpVersionTypeMobile_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, ipVersionSelectionCategory, EAccSetting.IpVersionTypeMobile));

        
        addGuiKey(new GuiKey(
                R.string.UdpKeepaliveWifi_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, udpKeepAliveGrp, EAccSetting.KeepAliveWifi));
        addGuiKey(new GuiKey(
                R.string.UdpKeepalive3G_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, udpKeepAliveGrp, EAccSetting.KeepAlive3G));

        // Four video keys under videoCallsCateg, each bound to a distinct EAccSetting constant.
        addGuiKey(new GuiKey(
                R.string.AccVideoEnabled_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, videoCallsCateg, EAccSetting.VideoEnabled));
        addGuiKey(new GuiKey(
                R.string.AlwaysOfferVideo_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, videoCallsCateg, EAccSetting.AlwaysOfferVideo));
        addGuiKey(new GuiKey(
                R.string.AutoSendVideo_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, videoCallsCateg, EAccSetting.AutoSendVideo));
        addGuiKey(new GuiKey(
                R.string.AutoSpeakerOn_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, videoCallsCateg, EAccSetting.AutoSpeakerOn));

        // Presence keys under imAndPresCateg. The last one's setting constant is named differently
        // from its resource, so find the pairing in this block rather than by matching names.
        addGuiKey(new GuiKey(
                R.string.AccountIMPres_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, imAndPresCateg, EAccSetting.IsIMPresence));
        addGuiKey(new GuiKey(
                R.string.PresAgent_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, imAndPresCateg, EAccSetting.IsPresenceAgent));
        addGuiKey(new GuiKey(
                R.string.PublishRefresh_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, imAndPresCateg, EAccSetting.PublishRefresh));
        addGuiKey(new GuiKey(
                R.string.SubscribeRefresh_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, imAndPresCateg, EAccSetting.SubscribeRefresh));
        addGuiKey(new GuiKey(
                R.string.PresenceMode_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, imAndPresCateg, EAccSetting.GenbandPresenceMode));
            

        addGuiKey(new GuiKey(
                R.string.AccountSMS_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, smsMessagingCateg, EAccSetting.IsSMS));
        addGuiKey(new GuiKey(
                R.string.SplitSMS_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, smsMessagingCateg, EAccSetting.SplitSMS));
        addGuiKey(new GuiKey(
                R.string.AccountIMAPSyncEnabled_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, accIMAPSyncCateg, EAccSetting.AccountIMAPSyncEnabled));

        addGuiKey(new GuiKey(
                R.string.CallDisposition_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, clientCallControlCateg, EAccSetting.CallDisposition));
        
        // ChairmanPin is the only key placed in meetMeConfCateg. Its type is
        // AccountRelatedPrefKey, matching the account-related type of that group, even though the
        // group is registered among the global groups.
        addGuiKey(new GuiKey(
                R.string.ChairmanPin_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, meetMeConfCateg, EAccSetting.ChairpersonPIN));

        // Four XMPP keys under xmppGrp, each with its own EAccSetting constant.
        addGuiKey(new GuiKey(
                R.string.XmppResource_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, xmppGrp, EAccSetting.XmppResource));
        addGuiKey(new GuiKey(
                R.string.XmppPriority_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, xmppGrp, EAccSetting.XmppPriority));
        addGuiKey(new GuiKey(
                R.string.XmppKeepalive_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, xmppGrp, EAccSetting.XmppKeepalive));
        addGuiKey(new GuiKey(
                R.string.XmppKeepAliveUsePing_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, xmppGrp, EAccSetting.XmppKeepAliveUsePing));

        // Remote sync keys go to accRemoteSyncCateg, which sits directly under rootAccPrefScreen.
        addGuiKey(new GuiKey(
                R.string.RemoteSyncEnabled_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, accRemoteSyncCateg, EAccSetting.RemoteSyncEnabled));
        addGuiKey(new GuiKey(
                R.string.RemoteSyncServer_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, accRemoteSyncCateg, EAccSetting.RemoteSyncServer));
        addGuiKey(new GuiKey(
                R.string.RemoteSyncPassword_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, accRemoteSyncCateg, EAccSetting.RemoteSyncPassword));
        

        // Each dial-plan rule has five pref keys: match number, remove prefix, add prefix, number
        // to test, and result. All five carry the same EAccSetting, DialPlan1 here, so the
        // setting-to-key relation is one-to-many for these entries. The five keys differ only by
        // resource id; their parent is the same rule group.
        addGuiKey(new GuiKey(
                R.string.MatchNum1_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule1Grp, EAccSetting.DialPlan1));
        addGuiKey(new GuiKey(
                R.string.RemovePrefix1_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule1Grp, EAccSetting.DialPlan1));
        addGuiKey(new GuiKey(
                R.string.AddPrefix1_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule1Grp, EAccSetting.DialPlan1));
        addGuiKey(new GuiKey(
                R.string.DialPlanNumberToTest1_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule1Grp, EAccSetting.DialPlan1));
        addGuiKey(new GuiKey(
                R.string.DialPlanResult1_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule1Grp, EAccSetting.DialPlan1));

        addGuiKey(new GuiKey(
                R.string.MatchNum2_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule2Grp, EAccSetting.DialPlan2));
        addGuiKey(new GuiKey(
                R.string.RemovePrefix2_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule2Grp, EAccSetting.DialPlan2));
        addGuiKey(new GuiKey(
                R.string.AddPrefix2_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule2Grp, EAccSetting.DialPlan2));
        addGuiKey(new GuiKey(
                R.string.DialPlanNumberToTest2_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule2Grp, EAccSetting.DialPlan2));
        addGuiKey(new GuiKey(
                R.string.DialPlanResult2_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule2Grp, EAccSetting.DialPlan2));

        addGuiKey(new GuiKey(
                R.string.MatchNum3_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule3Grp, EAccSetting.DialPlan3));
        addGuiKey(new GuiKey(
                R.string.RemovePrefix3_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule3Grp, EAccSetting.DialPlan3));
        addGuiKey(new GuiKey(
                R.string.AddPrefix3_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule3Grp, EAccSetting.DialPlan3));
        addGuiKey(new GuiKey(
                R.string.DialPlanNumberToTest3_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule3Grp, EAccSetting.DialPlan3));
        addGuiKey(new GuiKey(
                R.string.DialPlanResult3_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule3Grp, EAccSetting.DialPlan3));

        addGuiKey(new GuiKey(
                R.string.MatchNum4_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule4Grp, EAccSetting.DialPlan4));
        addGuiKey(new GuiKey(
                R.string.RemovePrefix4_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule4Grp, EAccSetting.DialPlan4));
        addGuiKey(new GuiKey(
                R.string.AddPrefix4_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule4Grp, EAccSetting.DialPlan4));
        addGuiKey(new GuiKey(
                R.string.DialPlanNumberToTest4_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule4Grp, EAccSetting.DialPlan4));
        addGuiKey(new GuiKey(
                R.string.DialPlanResult4_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule4Grp, EAccSetting.DialPlan4));

        addGuiKey(new GuiKey(
                R.string.MatchNum5_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule5Grp, EAccSetting.DialPlan5));
        addGuiKey(new GuiKey(
                R.string.RemovePrefix5_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule5Grp, EAccSetting.DialPlan5));
        addGuiKey(new GuiKey(
                R.string.AddPrefix5_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule5Grp, EAccSetting.DialPlan5));
        addGuiKey(new GuiKey(
                R.string.DialPlanNumberToTest5_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule5Grp, EAccSetting.DialPlan5));
        addGuiKey(new GuiKey(
                R.string.DialPlanResult5_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule5Grp, EAccSetting.DialPlan5));

        addGuiKey(new GuiKey(
                R.string.MatchNum6_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule6Grp, EAccSetting.DialPlan6));
        addGuiKey(new GuiKey(
                R.string.RemovePrefix6_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule6Grp, EAccSetting.DialPlan6));
        addGuiKey(new GuiKey(
                R.string.AddPrefix6_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule6Grp, EAccSetting.DialPlan6));
        addGuiKey(new GuiKey(
                R.string.DialPlanNumberToTest6_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule6Grp, EAccSetting.DialPlan6));
        addGuiKey(new GuiKey(
                R.string.DialPlanResult6_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule6Grp, EAccSetting.DialPlan6));

        addGuiKey(new GuiKey(
                R.string.MatchNum7_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule7Grp, EAccSetting.DialPlan7));
        addGuiKey(new GuiKey(
                R.string.RemovePrefix7_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule7Grp, EAccSetting.DialPlan7));
        addGuiKey(new GuiKey(
                R.string.AddPrefix7_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule7Grp, EAccSetting.DialPlan7));
        addGuiKey(new GuiKey(
                R.string.DialPlanNumberToTest7_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule7Grp, EAccSetting.DialPlan7));
        addGuiKey(new GuiKey(
                R.string.DialPlanResult7_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule7Grp, EAccSetting.DialPlan7));

        // Rules 1 to 8 repeat one layout, with the rule number in both the resource names and the
        // DialPlan constant. Adding a ninth rule would take a new group under dialPlansGrp, its
        // addGuiKey call, and five keys bound to a new constant.
        addGuiKey(new GuiKey(
                R.string.MatchNum8_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule8Grp, EAccSetting.DialPlan8));
        addGuiKey(new GuiKey(
                R.string.RemovePrefix8_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule8Grp, EAccSetting.DialPlan8));
        addGuiKey(new GuiKey(
                R.string.AddPrefix8_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule8Grp, EAccSetting.DialPlan8));
        addGuiKey(new GuiKey(
                R.string.DialPlanNumberToTest8_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule8Grp, EAccSetting.DialPlan8));
        addGuiKey(new GuiKey(
                R.string.DialPlanResult8_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rule8Grp, EAccSetting.DialPlan8));
        
        // Four keys go to mobileDataNetworkCateg, and one key to wifiNetworkCateg right after.
        // Both categories are children of accSpecFeatCateg.
        addGuiKey(new GuiKey(
                R.string.Disable3gCallsAcc_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mobileDataNetworkCateg, EAccSetting.Disable3gCallAcc));
        addGuiKey(new GuiKey(
                R.string.DisableVoipCallsAcc_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mobileDataNetworkCateg, EAccSetting.DisableVoipCallsAcc));
        addGuiKey(new GuiKey(
                R.string.MobileDN_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mobileDataNetworkCateg, EAccSetting.GenbandMobileDn));
        addGuiKey(new GuiKey(
                R.string.MobileDataCallingMode_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mobileDataNetworkCateg, EAccSetting.GenbandMobileDataCallingMode));
        addGuiKey(new GuiKey(
                R.string.WifiCallingMode_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, wifiNetworkCateg, EAccSetting.GenbandAccWifiCallingMode));

        addGuiKey(new GuiKey(
                R.string.CallBlockingEnable_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, callDispBlockingCateg, EAccSetting.CallNumberDisplayBlocking));

        addGuiKey(new GuiKey(
                R.string.UsePushNotifications_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, reachabilityCateg, EAccSetting.UsePushNotifications));

        // PreferredNetworkInterface hangs directly off natTravStrategyCateg, one level above
        // natTravStrategyScr, which holds the traversal-strategy key and the three traversal
        // sub-categories.
        addGuiKey(new GuiKey(
                R.string.PreferredNetworkInterface_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, natTravStrategyCateg, EAccSetting.PreferredNetworkInterfaceType));

        // NatTravStrategyScr
        
        addGuiKey(new GuiKey(
                R.string.NatTravStrategy_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, natTravStrategyScr, EAccSetting.NatTraversalStrategy));

        // SIP traversal keys come in Wifi/Mobile pairs, each member bound to its own EAccSetting
        // constant.
        addGuiKey(new GuiKey(
                R.string.RPortWifi_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipNetworkTravCateg, EAccSetting.RPortWifi));
        addGuiKey(new GuiKey(
                R.string.RPortMobile_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipNetworkTravCateg, EAccSetting.RPortMobile));
        addGuiKey(new GuiKey(
                R.string.ConnReuseWifi_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipNetworkTravCateg, EAccSetting.ConnectionReuseWifi));
        addGuiKey(new GuiKey(
                R.string.ConnReuseMobile_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipNetworkTravCateg, EAccSetting.ConnectionReuseMobile));
        addGuiKey(new GuiKey(
                R.string.UseStunSipWifi_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipNetworkTravCateg, EAccSetting.UseStunSipWifi));
        addGuiKey(new GuiKey(
                R.string.UseStunSipMobile_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, sipNetworkTravCateg, EAccSetting.UseStunSipMobile));

        // UseDns is filed under stunTurnCateg, beside the server address and its credentials,
        // rather than under the DNS groups.
        addGuiKey(new GuiKey(
                R.string.StunTurnServ_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, stunTurnCateg, EAccSetting.StunTurnSrv));
        addGuiKey(new GuiKey(
                R.string.StunTurnUsername_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, stunTurnCateg, EAccSetting.TurnSrvUsername));
        addGuiKey(new GuiKey(
                R.string.StunTurnPassword_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, stunTurnCateg, EAccSetting.TurnSrvPassword));
        addGuiKey(new GuiKey(
                R.string.UseDns_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, stunTurnCateg, EAccSetting.UseDnsSrv));

        addGuiKey(new GuiKey(
                R.string.UseStunWifi_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mediaNetworkTravCateg, EAccSetting.UseStunWifi));
        addGuiKey(new GuiKey(
                R.string.UseStunMobile_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mediaNetworkTravCateg, EAccSetting.UseStunMobile));
        addGuiKey(new GuiKey(
                R.string.UseIceWifi_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mediaNetworkTravCateg, EAccSetting.UseIceWifi));
        addGuiKey(new GuiKey(
                R.string.UseIceMobile_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mediaNetworkTravCateg, EAccSetting.UseIceMobile));
        addGuiKey(new GuiKey(
                R.string.UseTurnWifi_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mediaNetworkTravCateg, EAccSetting.UseTurnWifi));
        addGuiKey(new GuiKey(
                R.string.UseTurnMobile_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, mediaNetworkTravCateg, EAccSetting.UseTurnMobile));

        // The four custom DNS keys go to dnsCustomCateg, four levels under accountAdvancedGrp in
        // the chain dnsCateg, dnsScreen, dnsCustomCateg, key.
        addGuiKey(new GuiKey(
                R.string.Dns1_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, dnsCustomCateg, EAccSetting.CustomDns1));
        addGuiKey(new GuiKey(
                R.string.Dns2_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, dnsCustomCateg, EAccSetting.CustomDns2));
        addGuiKey(new GuiKey(
                R.string.Dns3_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, dnsCustomCateg, EAccSetting.CustomDns3));
        addGuiKey(new GuiKey(
                R.string.Dns4_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, dnsCustomCateg, EAccSetting.CustomDns4));

        // tsmCategAcc sits under natTravStrategyScr. The global tsmCateg further down has five
        // keys with the same stems minus the Acc suffix. This account set adds a sixth,
        // TscfUseNagleAcc, which has no global counterpart in this class.
        addGuiKey(new GuiKey(
                R.string.TsmSrvAcc_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, tsmCategAcc, EAccSetting.TsmSrvAcc));
        addGuiKey(new GuiKey(
                R.string.TsmTransportAcc_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, tsmCategAcc, EAccSetting.TsmTransportAcc));
        addGuiKey(new GuiKey(
                R.string.TscfMedTranAcc_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, tsmCategAcc, EAccSetting.TscfMediaTransportAcc));
        addGuiKey(new GuiKey(
                R.string.TscfMedRedunFactAcc_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, tsmCategAcc, EAccSetting.TscfMediaRedundancyFactorAcc));
        addGuiKey(new GuiKey(
                R.string.TscfMedUseLdBalanAcc_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, tsmCategAcc, EAccSetting.TscfMediaUseBalancingAcc));
        addGuiKey(new GuiKey(
                R.string.TscfUseNagleAcc_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, tsmCategAcc, EAccSetting.TscfUseNagleAcc));
        
        

        // The Points key carries an EAccSetting. The three keys after it use the three-argument
        // constructor and carry no setting, so they name an entry under rootAccPrefScreen without
        // pairing it with any stored value.
        addGuiKey(new GuiKey(
                R.string.PhytterPoints_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rootAccPrefScreen, EAccSetting.Points));

        addGuiKey(new GuiKey(
                R.string.SignUpForNewAccount_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rootAccPrefScreen));
        addGuiKey(new GuiKey(
                R.string.PhytterSettings_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rootAccPrefScreen));
        addGuiKey(new GuiKey(
                R.string.PurchasePhytterPoints_PrefKey,
                EGuiKeyType.AccountRelatedPrefKey, rootAccPrefScreen));
        
        /** User prefs screen */
       IGuiGroupKey globalRootScreen = new GuiGroupKey(
                R.string.GlobalRootScreen_PrefKey,
                EGuiKeyType.GlobalGroupKey, null);
            // globalRootScreen, just above, is the only GlobalGroupKey built with a null parent.
            // It has three children: userPrefsScreen, advancedSettingsScreen and
            // reachMeRulesScreen. Nineteen categories name userPrefsScreen as parent, from the
            // VoIP-over-cell category through callInProgressCateg.
            IGuiGroupKey userPrefsScreen = new GuiGroupKey(
                    R.string.UserPrefsScreen_PrefKey,
                    EGuiKeyType.GlobalGroupKey, globalRootScreen);
                IGuiGroupKey voipOverCelCateg = new GuiGroupKey(
                        R.string.VoipOverCellCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey incomingCallCateg = new GuiGroupKey(
                        R.string.IncomingCallCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey messagingCateg = new GuiGroupKey(
                        R.string.MessagingCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey additionalCateg = new GuiGroupKey(
                        R.string.AdditionalGlobalCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey customColorsCateg = new GuiGroupKey(
                        R.string.CustomColorsCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey phoneNumberCateg = new GuiGroupKey(
                        R.string.PhoneNumberCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey callForwardingCateg = new GuiGroupKey(
                        R.string.CallForwardingCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey customPrefixCallingCateg = new GuiGroupKey(
                        R.string.CustomPrefixCallingCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey callRecordingCateg = new GuiGroupKey(
                        R.string.CallRecordingCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey chromecastCateg = new GuiGroupKey(
                        R.string.ChromecastCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey autoLoginCateg = new GuiGroupKey(
                        R.string.AutoLoginCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);

                // These eight categories, from videoSettingsCateg through callInProgressCateg,
                // also belong to userPrefsScreen. Their addGuiKey calls sit among the
                // advanced-settings registrations further down, and the parent argument alone
                // decides where they attach.
                IGuiGroupKey videoSettingsCateg = new GuiGroupKey(
                        R.string.VideoSettingsCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey generalCateg = new GuiGroupKey(
                        R.string.GeneralCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey notificationSettingsCateg = new GuiGroupKey(
                        R.string.NotificationSettingsCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey ldapSettingsCateg = new GuiGroupKey(
                        R.string.LdapSettingsCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey nabSyncCateg = new GuiGroupKey(
                        R.string.NabSyncCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                // IMAPSyncCateg here is a global group, separate from the account-level
                // accIMAPSyncCateg. They use different resource ids, so both live in every map
                // side by side.
                IGuiGroupKey IMAPSyncCateg = new GuiGroupKey(
                        R.string.IMAPSyncCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                
                IGuiGroupKey rcsSettingsCateg = new GuiGroupKey(
                        R.string.RcsSettings_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                IGuiGroupKey callInProgressCateg = new GuiGroupKey(
                        R.string.CallInProgressCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, userPrefsScreen);
                
            /** Advanced settings screen */
            IGuiGroupKey advancedSettingsScreen = new GuiGroupKey(
                    R.string.AdvancedSettingsGlobalScreen_PrefKey,
                    EGuiKeyType.GlobalGroupKey, globalRootScreen);

            /** Reach me rules screen */
            IGuiGroupKey reachMeRulesScreen = new GuiGroupKey(
                    R.string.ReachMeRulesGlobalScreen_PrefKey,
                    EGuiKeyType.GlobalGroupKey, globalRootScreen);
                
                
                // advancedSettingsScreen has fourteen child categories, from networkTravCateg
                // through tsmCateg. reachMeRulesScreen, declared just above, has a single child,
                // reachMeRulesCateg.
                IGuiGroupKey networkTravCateg = new GuiGroupKey(
                        R.string.NetworkTraversalStrategyCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
                IGuiGroupKey stunServerCateg = new GuiGroupKey(
                        R.string.StunServerCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
                IGuiGroupKey mediaOptionsCateg = new GuiGroupKey(
                        R.string.MediaOptionsCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
                IGuiGroupKey AdvancedmediaOptionsCateg = new GuiGroupKey(
                		R.string.AdvancedMediaOptionsCateg_PrefKey,
                		EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
                IGuiGroupKey codecOptionsCateg = new GuiGroupKey(
                        R.string.CodecOptionsCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
                IGuiGroupKey vpnSupportCateg = new GuiGroupKey(
                        R.string.VpnSupportCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);

                    // cellCodecsScreen and wifiCodecsScreen nest under codecOptionsCateg.
                    // videoCodecOptionsCateg names advancedSettingsScreen as its parent, so it is
                    // a sibling of codecOptionsCateg, not a child, and videoCodecsScreen sits one
                    // level under it.
                    IGuiGroupKey cellCodecsScreen = new GuiGroupKey(
                            R.string.CellCodecsScreen_PrefKey,
                            EGuiKeyType.GlobalGroupKey, codecOptionsCateg);
                    IGuiGroupKey wifiCodecsScreen = new GuiGroupKey(
                            R.string.WiFiCodecsScreen_PrefKey,
                            EGuiKeyType.GlobalGroupKey, codecOptionsCateg);

                    IGuiGroupKey videoCodecOptionsCateg = new GuiGroupKey(
                            R.string.VideoCodecOptionsCateg_PrefKey,
                            EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
                        IGuiGroupKey videoCodecsScreen = new GuiGroupKey(
                                R.string.VideoCodecsScreen_PrefKey,
                                EGuiKeyType.GlobalGroupKey, videoCodecOptionsCateg);


                IGuiGroupKey deviceHardwareCateg = new GuiGroupKey(
                        R.string.DeviceHardwareCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
                IGuiGroupKey acntRegIssueCateg = new GuiGroupKey(
                        R.string.AcntRegIssueCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
                IGuiGroupKey sipMiscCateg = new GuiGroupKey(
                        R.string.SipMiscellaneousCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
                IGuiGroupKey appLoggingCateg = new GuiGroupKey(
                        R.string.ApplicationLogginCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
                IGuiGroupKey callStatsCateg = new GuiGroupKey(
                        R.string.CallStatisticsCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
                IGuiGroupKey tlsCertCateg = new GuiGroupKey(
                        R.string.TLSCertCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);
                IGuiGroupKey tsmCateg = new GuiGroupKey(
                        R.string.TsmCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, advancedSettingsScreen);

                // reachMeRulesCateg is the only child of reachMeRulesScreen. dnsServersCateg,
                // declared beside it, belongs to networkTravCateg on the advanced screen.
                IGuiGroupKey reachMeRulesCateg = new GuiGroupKey(
                        R.string.ReachMeRulesCateg_PrefKey,
                        EGuiKeyType.GlobalGroupKey, reachMeRulesScreen);
                    IGuiGroupKey dnsServersCateg = new GuiGroupKey(
                            R.string.DnsServers_PrefKey,
                            EGuiKeyType.GlobalGroupKey, networkTravCateg);

        // Registers every global group. As with the account groups, neither the call order nor the
        // indentation sets parents. meetMeConfCateg is registered here although it is
        // account-related and lives under accSpecFeatCateg.
        addGuiKey(globalRootScreen);
            addGuiKey(userPrefsScreen);
                addGuiKey(voipOverCelCateg);
                addGuiKey(incomingCallCateg);
                addGuiKey(messagingCateg);
                addGuiKey(additionalCateg);
                addGuiKey(customColorsCateg);
                addGuiKey(phoneNumberCateg);
                addGuiKey(callForwardingCateg);
                addGuiKey(customPrefixCallingCateg);
                addGuiKey(callRecordingCateg);
                	addGuiKey(chromecastCateg);
                addGuiKey(autoLoginCateg);
                addGuiKey(meetMeConfCateg);
                    
            addGuiKey(advancedSettingsScreen);
            // reachMeRulesScreen is registered before the advanced categories. networkTravCateg
            // and the following categories still name advancedSettingsScreen as their parent.
            addGuiKey(reachMeRulesScreen);
                addGuiKey(networkTravCateg);
                addGuiKey(stunServerCateg);
                addGuiKey(mediaOptionsCateg);
                addGuiKey(AdvancedmediaOptionsCateg);
                addGuiKey(codecOptionsCateg);
                addGuiKey(vpnSupportCateg);
                    addGuiKey(cellCodecsScreen);
                    addGuiKey(wifiCodecsScreen);
                addGuiKey(videoCodecOptionsCateg);
                    addGuiKey(videoCodecsScreen);

                addGuiKey(deviceHardwareCateg);
                addGuiKey(sipMiscCateg);
                addGuiKey(acntRegIssueCateg);
                addGuiKey(appLoggingCateg);
                addGuiKey(callStatsCateg);
                // From here the calls interleave the remaining advanced categories with the eight
                // userPrefsScreen categories declared earlier. dnsServersCateg's extra indent
                // reflects its place under networkTravCateg.
                addGuiKey(videoSettingsCateg);
                addGuiKey(generalCateg);
                addGuiKey(notificationSettingsCateg);
                addGuiKey(ldapSettingsCateg);
                addGuiKey(tlsCertCateg);
                addGuiKey(tsmCateg);
                addGuiKey(reachMeRulesCateg);
                addGuiKey(nabSyncCateg);
                addGuiKey(IMAPSyncCateg);
                    addGuiKey(dnsServersCateg);
                    
                addGuiKey(rcsSettingsCateg);
                addGuiKey(callInProgressCateg);

        /** User settings keys */
        addGuiKey(new GuiKey(
                R.string.Allow3gCalls_PrefKey,
                EGuiKeyType.GlobalPrefKey, voipOverCelCateg, ESetting.Allow3gCall));
        // Global pref keys pair a group with an ESetting constant instead of an EAccSetting.
        // GlobalPrefKey is the type getGlobalRoots scans in its second pass; Allow3gCalls, just
        // above, is the other key in voipOverCelCateg.
        addGuiKey(new GuiKey(
                R.string.AllowVoipCalls_PrefKey,
                EGuiKeyType.GlobalPrefKey, voipOverCelCateg, ESetting.AllowVoipCalls));

        addGuiKey(new GuiKey(
                R.string.PlayRingtone_PrefKey,
                EGuiKeyType.GlobalPrefKey, incomingCallCateg, ESetting.PlayRingtone));
        addGuiKey(new GuiKey(
                R.string.Vibrate_PrefKey,
                EGuiKeyType.GlobalPrefKey, incomingCallCateg, ESetting.Vibrate));
        addGuiKey(new GuiKey(
                R.string.ContactImage_PrefKey,
                EGuiKeyType.GlobalPrefKey, incomingCallCateg, ESetting.ContactImage));
        addGuiKey(new GuiKey(
                R.string.Ringtone_PrefKey,
                EGuiKeyType.GlobalPrefKey, incomingCallCateg, ESetting.Ringtone));
        addGuiKey(new GuiKey(
                R.string.UseCallHeads_PrefKey,
                EGuiKeyType.GlobalPrefKey, incomingCallCateg, ESetting.UseCallHeads));

        addGuiKey(new GuiKey(
                R.string.GlobalIMPres_PrefKey,
                EGuiKeyType.GlobalPrefKey, messagingCateg, ESetting.ImPresence));
        addGuiKey(new GuiKey(
                R.string.GlobalSMS_PrefKey,
                EGuiKeyType.GlobalPrefKey, messagingCateg, ESetting.Sms));
        addGuiKey(new GuiKey(
                R.string.ImAlertSound_PrefKey,
                EGuiKeyType.GlobalPrefKey, messagingCateg, ESetting.ImAlertSound));
        addGuiKey(new GuiKey(
                R.string.ImAlertVibration_PrefKey,
                EGuiKeyType.GlobalPrefKey, messagingCateg, ESetting.ImAlertVibration));
        addGuiKey(new GuiKey(
                R.string.ImAlertTextTone_PrefKey,
                EGuiKeyType.GlobalPrefKey, messagingCateg, ESetting.ImAlertTextTone));
        addGuiKey(new GuiKey(
                R.string.ImFocusTab_PrefKey,
                EGuiKeyType.GlobalPrefKey, messagingCateg, ESetting.ImFocusTab));

        // callInProgressCateg receives these four keys. additionalCateg, starting with
        // PlayKeypadTone, also gets keys from the contact-sorting block and the AudioGain entry
        // further down; its child list gathers all of them.
        addGuiKey(new GuiKey(
        		R.string.AutoRecordOnOff_PrefKey,
        		EGuiKeyType.GlobalPrefKey, callInProgressCateg, ESetting.AutoRecordOnOff));
        addGuiKey(new GuiKey(
                R.string.PlayMusicOnHold_PrefKey,
                EGuiKeyType.GlobalPrefKey, callInProgressCateg, ESetting.PlayMusicOnHold));
        addGuiKey(new GuiKey(
                R.string.NativeCallInterruption_PrefKey,
                EGuiKeyType.GlobalPrefKey, callInProgressCateg, ESetting.NativeCallInterruption));
        addGuiKey(new GuiKey(
                R.string.UseProximitySensor_PrefKey,
                EGuiKeyType.GlobalPrefKey, callInProgressCateg, ESetting.UseProximitySensor));
        addGuiKey(new GuiKey(
                R.string.PlayKeypadTone_PrefKey,
                EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.PlayKeypadTone));
        addGuiKey(new GuiKey(
                R.string.CallIntercept_PrefKey,
                EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.CallIntercept));
        addGuiKey(new GuiKey(
                R.string.WifiLock_PrefKey,
                EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.WifiLock));
        addGuiKey(new GuiKey(
                R.string.AutoStartOnBoot_PrefKey,
                EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.AutoStartOnBoot));
        addGuiKey(new GuiKey(
                R.string.ShowLossInCall_PrefKey,
                EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.ShowPacketLoss));
        // phoneNumberCateg gets SingleTouchtoCall here and HideDomain and ShowUriDomain near the
        // end of the method.
        addGuiKey(new GuiKey(
                R.string.SingleTouchtoCall_PrefKey,
                EGuiKeyType.GlobalPrefKey, phoneNumberCateg, ESetting.SingleTouchtoCall));
        
        addGuiKey(new GuiKey(
                R.string.AutoRecordCalls_PrefKey,
                EGuiKeyType.GlobalPrefKey, callRecordingCateg, ESetting.AutoRecordCalls));
        // ViewRecordings and DeleteRecordings carry no setting. They share callRecordingCateg with
        // AutoRecordCalls, which does carry one.
        addGuiKey(new GuiKey(
                R.string.ViewRecordings_PrefKey,
                EGuiKeyType.GlobalPrefKey, callRecordingCateg));
        addGuiKey(new GuiKey(
                R.string.DeleteRecordings_PrefKey,
                EGuiKeyType.GlobalPrefKey, callRecordingCateg));
        
        addGuiKey(new GuiKey(
                R.string.ChromecastEnabled_PrefKey,
                EGuiKeyType.GlobalPrefKey, chromecastCateg, ESetting.ChromecastEnabled));
        addGuiKey(new GuiKey(
                R.string.ChromecastLocalIp_PrefKey,
                EGuiKeyType.GlobalPrefKey, chromecastCateg, ESetting.ChromecastLoacalIp));
        addGuiKey(new GuiKey(
                R.string.ChromecastRemoteIp_PrefKey,
                EGuiKeyType.GlobalPrefKey, chromecastCateg, ESetting.ChromecastRemoteIp));
        
        // AutoLogin carries a setting. ProvisionLogout, next to it in autoLoginCateg, does not.
        addGuiKey(new GuiKey(
                R.string.AutoLogin_PrefKey,
                EGuiKeyType.GlobalPrefKey, autoLoginCateg,ESetting.ProvisioningAutoLogin));
        addGuiKey(new GuiKey(
                R.string.ProvisionLogout_PrefKey,
                EGuiKeyType.GlobalPrefKey, autoLoginCateg));
        
        addGuiKey(new GuiKey(
                R.string.ShowAllContacts_PrefKey,
                EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.ShowAllContacts));
        addGuiKey(new GuiKey(
                R.string.ContactSortOrder_PrefKey,
                EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.ContactSortOrder));
        addGuiKey(new GuiKey(
                R.string.ContactDisplayOrder_PrefKey,
                EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.ContactDisplayOrder));
        addGuiKey(new GuiKey(
                R.string.UsePhoneticSorting_PrefKey,
                EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.UsePhoneticSorting));
        addGuiKey(new GuiKey(
                R.string.UseLEDNotifications_PrefKey,
                EGuiKeyType.GlobalPrefKey, additionalCateg, ESetting.UseLEDNotifications));

        // Call forwarding and custom prefix calling each form a two-key category of an enable flag
        // plus a number.
        addGuiKey(new GuiKey(
                R.string.ForwardCalls_PrefKey,
                EGuiKeyType.GlobalPrefKey, callForwardingCateg, ESetting.ForwardCalls));
        addGuiKey(new GuiKey(
                R.string.ForwardToNumber_PrefKey,
                EGuiKeyType.GlobalPrefKey, callForwardingCateg, ESetting.ForwardToNumber));

        addGuiKey(new GuiKey(
                R.string.CustomPrefixCallingEnabled_PrefKey,
                EGuiKeyType.GlobalPrefKey, customPrefixCallingCateg, ESetting.CustomPrefixCallingEnabled));
        addGuiKey(new GuiKey(
                R.string.CustomPrefixCallingNumber_PrefKey,
                EGuiKeyType.GlobalPrefKey, customPrefixCallingCateg, ESetting.CustomPrefixCallingNumber));
        
        // Global IMAP sync keys go to IMAPSyncCateg. The account-level AccountIMAPSyncEnabled key
        // registered earlier is a different object in accIMAPSyncCateg.
        addGuiKey(new GuiKey(
                R.string.IMAPSyncEnabled_PrefKey,
                EGuiKeyType.GlobalPrefKey, IMAPSyncCateg, ESetting.IMAPSyncEnabled));
        addGuiKey(new GuiKey(
                R.string.IMAPSyncMailbox_PrefKey,
                EGuiKeyType.GlobalPrefKey, IMAPSyncCateg, ESetting.IMAPSyncMailbox));
        addGuiKey(new GuiKey(
                R.string.IMAPSyncPassword_PrefKey,
                EGuiKeyType.GlobalPrefKey, IMAPSyncCateg, ESetting.IMAPSyncPassword));
        addGuiKey(new GuiKey(
                R.string.IMAPSyncHost_PrefKey,
                EGuiKeyType.GlobalPrefKey, IMAPSyncCateg, ESetting.IMAPSyncHost));

        // networkTravCateg holds these four keys directly and also contains dnsServersCateg, whose
        // five keys are registered a little further down.
        addGuiKey(new GuiKey(
                R.string.NetworkTravStrategy_PrefKey,
                EGuiKeyType.GlobalPrefKey, networkTravCateg, ESetting.NetworkTravStrategy));
        addGuiKey(new GuiKey(
                R.string.Stun_PrefKey,
                EGuiKeyType.GlobalPrefKey, networkTravCateg, ESetting.UseStun));
        addGuiKey(new GuiKey(
                R.string.Stun3G_PrefKey,
                EGuiKeyType.GlobalPrefKey, networkTravCateg, ESetting.UseStun3G));
        addGuiKey(new GuiKey(
                R.string.DnsSrv_PrefKey,
                EGuiKeyType.GlobalPrefKey, networkTravCateg, ESetting.DnsSrv));

        addGuiKey(new GuiKey(
                R.string.StunSrv_PrefKey,
                EGuiKeyType.GlobalPrefKey, stunServerCateg, ESetting.StunSrv));
        // Five keys for the global tsmCateg on the advanced screen; the account-level equivalents
        // use the Acc-suffixed resources and EAccSetting constants.
        addGuiKey(new GuiKey(
                R.string.TsmSrv_PrefKey,
                EGuiKeyType.GlobalPrefKey, tsmCateg, ESetting.TsmSrv));
        addGuiKey(new GuiKey(
                R.string.TsmTransport_PrefKey,
                EGuiKeyType.GlobalPrefKey, tsmCateg, ESetting.TsmTransport));
        addGuiKey(new GuiKey(
                R.string.TscfMedTran_PrefKey,
                EGuiKeyType.GlobalPrefKey, tsmCateg, ESetting.TscfMediaTransport));
        addGuiKey(new GuiKey(
                R.string.TscfMedRedunFact_PrefKey,
                EGuiKeyType.GlobalPrefKey, tsmCateg, ESetting.TscfMediaRedundancyFactor));
        addGuiKey(new GuiKey(
                R.string.TscfMedUseLdBalan_PrefKey,
                EGuiKeyType.GlobalPrefKey, tsmCateg, ESetting.TscfMediaUseBalancing));
        
        
        // The five DNS server keys go to dnsServersCateg, one level below networkTravCateg.
        addGuiKey(new GuiKey(
                R.string.IncludeSystemDefalutDns_PrefKey,
                EGuiKeyType.GlobalPrefKey, dnsServersCateg, ESetting.IncludeSystemDefalutDns));
        addGuiKey(new GuiKey(
                R.string.DnsServer1_PrefKey,
                EGuiKeyType.GlobalPrefKey, dnsServersCateg, ESetting.DnsServer1));
        addGuiKey(new GuiKey(
                R.string.DnsServer2_PrefKey,
                EGuiKeyType.GlobalPrefKey, dnsServersCateg, ESetting.DnsServer2));
        addGuiKey(new GuiKey(
                R.string.DnsServer3_PrefKey,
                EGuiKeyType.GlobalPrefKey, dnsServersCateg, ESetting.DnsServer3));
        addGuiKey(new GuiKey(
                R.string.DnsServer4_PrefKey,
                EGuiKeyType.GlobalPrefKey, dnsServersCateg, ESetting.DnsServer4));

        // mediaOptionsCateg receives twenty-four keys in one run, from UseBluetooth through
        // VariableBitrate. All of them carry an ESetting constant.
        addGuiKey(new GuiKey(
                R.string.UseBluetooth_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.UseBluetooth));
        addGuiKey(new GuiKey(
                R.string.Vad_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.Vad));
        addGuiKey(new GuiKey(
                R.string.Qos_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.Qos));
        addGuiKey(new GuiKey(
                R.string.QosSipDscpValue_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.QosSipDscpValue));
        addGuiKey(new GuiKey(
                R.string.QosRtpDscpValue_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.QosRtpDscpValue));

        addGuiKey(new GuiKey(
                R.string.QosAudioDscpValue_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.QosAudioDscpValue));
        addGuiKey(new GuiKey(
                R.string.QosVideoDscpValue_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.QosVideoDscpValue));

        addGuiKey(new GuiKey(
                R.string.NoiseReduction_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.NoiseReduction));
        addGuiKey(new GuiKey(
                R.string.EchoCancellation_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.EchoCancellation));
        addGuiKey(new GuiKey(
                R.string.ForceAudioTrackApi_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.ForceAudioTrackApi));
        addGuiKey(new GuiKey(
                R.string.ForceSoftwareAEC_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.ForceSoftwareAEC));
        addGuiKey(new GuiKey(
                R.string.ForceSoftwareNS_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.ForceSoftwareNS));
        addGuiKey(new GuiKey(
                R.string.ForceSoftwareAGC_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.ForceSoftwareAGC));
        // Port settings: an RTP start, a SIP start and end, then audio and video start/end pairs.
        // Each bound is its own ESetting constant, and nothing in this map relates a start value
        // to its end value.
        addGuiKey(new GuiKey(
                R.string.RTPPortStart_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.RTPPortStart));
        addGuiKey(new GuiKey(
                R.string.SIPPortStart_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.SIPPortStart));
        addGuiKey(new GuiKey(
                R.string.SIPPortEnd_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.SIPPortEnd));

        addGuiKey(new GuiKey(
                R.string.RTPPortAudioStart_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.RTPPortAudioStart));
        addGuiKey(new GuiKey(
        		R.string.RTPPortAudioEnd_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.RTPPortAudioEnd));

        addGuiKey(new GuiKey(
                R.string.RTPPortVideoStart_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.RTPPortVideoStart));
        addGuiKey(new GuiKey(
        		R.string.RTPPortVideoEnd_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.RTPPortVideoEnd));

        addGuiKey(new GuiKey(
                R.string.MicrophoneGain_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.MicrophoneGain));

        addGuiKey(new GuiKey(
                R.string.SpeakerGain_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.SpeakerGain));
        addGuiKey(new GuiKey(
        		R.string.ShowAudioMeters_PrefKey,
        		EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.ShowAudioMeters));
        addGuiKey(new GuiKey(
                R.string.VariableBitrate_PrefKey,
                EGuiKeyType.GlobalPrefKey, mediaOptionsCateg, ESetting.VariableBitrate));
        
        // AdvancedmediaOptionsCateg receives these keys. AudioGainDialog, at the end of the block,
        // uses the three-argument constructor and carries no setting.
        addGuiKey(new GuiKey(
                R.string.AutoGainControl_PrefKey,
                EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.AutoGainControl));
        addGuiKey(new GuiKey(
                R.string.AudioApiType_PrefKey,
                EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.AudioApiType));
        addGuiKey(new GuiKey(
                R.string.AECMode_PrefKey,
                EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.AECMode));
        addGuiKey(new GuiKey(
                R.string.AECModeHeadset_PrefKey,
                EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.AECModeHeadset));
        addGuiKey(new GuiKey(
                R.string.AECModeSpeaker_PrefKey,
                EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.AECModeSpeaker));
        addGuiKey(new GuiKey(
                R.string.LowLatencyControl_PrefKey,
                EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.LowLatencyControl));
        addGuiKey(new GuiKey(
                R.string.ECAudioEffect_PrefKey,
                EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.ECAudioEffect));
        addGuiKey(new GuiKey(
                R.string.NSAudioEffect_PrefKey,
                EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.NSAudioEffect));
        addGuiKey(new GuiKey(
                R.string.NSModeHeadset_PrefKey,
                EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.NSModeHeadset));
        addGuiKey(new GuiKey(
                R.string.NSModeSpeaker_PrefKey,
                EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg, ESetting.NSModeSpeaker));
        addGuiKey(new GuiKey(
                R.string.AudioGainDialog_PrefKey,
                EGuiKeyType.GlobalPrefKey, AdvancedmediaOptionsCateg));

        // Cell codec keys under cellCodecsScreen map to the Cell constants, and the Wi-Fi block
        // below maps the _Wifi resources to the Wifi constants. Both blocks list the same thirteen
        // codec names, with OPUSFB and AMRWB in swapped positions. Registration order does not
        // matter, because child order inside a group follows HashMap iteration.
        addGuiKey(new GuiKey(
                R.string.G711_PrefKey,
                EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.G711uCell));
        addGuiKey(new GuiKey(
                R.string.G711a_PrefKey,
                EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.G711aCell));
        addGuiKey(new GuiKey(
                R.string.G722_PrefKey,
                EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.G722Cell));
        addGuiKey(new GuiKey(
                R.string.GSM_PrefKey,
                EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.GSMCell));
        addGuiKey(new GuiKey(
                R.string.ILBC_PrefKey,
                EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.ILBCCell));
        addGuiKey(new GuiKey(
        		R.string.G729_PrefKey,
        		EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.G729Cell));

        addGuiKey(new GuiKey(
        		R.string.SILK_PrefKey,
        		EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.SILKNBCell));
        addGuiKey(new GuiKey(
                R.string.SILKWB_PrefKey,
                EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.SILKWBCell));
        addGuiKey(new GuiKey(
                R.string.SILKHD_PrefKey,
                EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.SILKHDCell));
        addGuiKey(new GuiKey(
                R.string.OPUSFB_PrefKey,
                EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.OPUSFBCell));
        addGuiKey(new GuiKey(
                R.string.AMRWB_PrefKey,
                EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.AMRWBCell));
        addGuiKey(new GuiKey(
                R.string.SPEEXNB_PrefKey,
                EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.SPEEXNBCell));
        addGuiKey(new GuiKey(
                R.string.SPEEXWB_PrefKey,
                EGuiKeyType.GlobalPrefKey, cellCodecsScreen, ESetting.SPEEXWBCell));

        addGuiKey(new GuiKey(
                R.string.G711_Wifi_PrefKey,
                EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.G711uWifi));
        addGuiKey(new GuiKey(
                R.string.G711a_Wifi_PrefKey,
                EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.G711aWifi));
        addGuiKey(new GuiKey(
                R.string.G722_Wifi_PrefKey,
                EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.G722Wifi));
        addGuiKey(new GuiKey(
                R.string.GSM_Wifi_PrefKey,
                EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.GSMWifi));
        addGuiKey(new GuiKey(
                R.string.ILBC_Wifi_PrefKey,
                EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.ILBCWifi));

        addGuiKey(new GuiKey(
        		R.string.G729_Wifi_PrefKey,
        		EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.G729Wifi));
        addGuiKey(new GuiKey(
        		R.string.SILK_Wifi_PrefKey,
        		EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.SILKNBWifi));
        addGuiKey(new GuiKey(
                R.string.SILKWB_Wifi_PrefKey,
                EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.SILKWBWifi));
        addGuiKey(new GuiKey(
                R.string.SILKHD_Wifi_PrefKey,
                EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.SILKHDWifi));
        addGuiKey(new GuiKey(
                R.string.AMRWB_Wifi_PrefKey,
                EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.AMRWBWifi));
        addGuiKey(new GuiKey(
                R.string.OPUSFB_Wifi_PrefKey,
                EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.OPUSFBWifi));
        addGuiKey(new GuiKey(
                R.string.SPEEXNB_Wifi_PrefKey,
                EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.SPEEXNBWifi));
        addGuiKey(new GuiKey(
                R.string.SPEEXWB_Wifi_PrefKey,
                EGuiKeyType.GlobalPrefKey, wifiCodecsScreen, ESetting.SPEEXWBWifi));

        // Audio input source and playback stream are the two keys of deviceHardwareCateg.
        addGuiKey(new GuiKey(
                R.string.AudioInputSource_PrefKey,
                EGuiKeyType.GlobalPrefKey, deviceHardwareCateg, ESetting.AudioSource));
        addGuiKey(new GuiKey(
                R.string.PlaybackStream_PrefKey,
                EGuiKeyType.GlobalPrefKey, deviceHardwareCateg, ESetting.PlaybackStream));
        
        // These four keys go to the global sipMiscCateg on the advanced screen, which is distinct
        // from sipMiscAccCateg under the account tree.
        addGuiKey(new GuiKey(
                R.string.ShowMiscellaneous_PrefKey,
                EGuiKeyType.GlobalPrefKey, sipMiscCateg, ESetting.ShowMiscellaneous));
        addGuiKey(new GuiKey(
                R.string.SupportRport_PrefKey,
                EGuiKeyType.GlobalPrefKey, sipMiscCateg, ESetting.UseRport));
        addGuiKey(new GuiKey(
                R.string.SupportPrack_PrefKey,
                EGuiKeyType.GlobalPrefKey, sipMiscCateg, ESetting.UsePrack));
        addGuiKey(new GuiKey(
                R.string.EncodeHashInUri_PrefKey,
                EGuiKeyType.GlobalPrefKey, sipMiscCateg, ESetting.EncodeHashInUri));
        
        addGuiKey(new GuiKey(
                R.string.AlertInBG_PrefKey,
                EGuiKeyType.GlobalPrefKey, acntRegIssueCateg, ESetting.ShowRegIssueAlert));

        addGuiKey(new GuiKey(
                R.string.UseVpnIfActive_PrefKey,
                EGuiKeyType.GlobalPrefKey, vpnSupportCateg, ESetting.UseVpn));

        // H264 and VP8 belong to videoCodecsScreen. The two hardware encode/decode keys below
        // attach one level up, to videoCodecOptionsCateg.
        addGuiKey(new GuiKey(
                R.string.H264_PrefKey,
                EGuiKeyType.GlobalPrefKey, videoCodecsScreen, ESetting.H264));
        addGuiKey(new GuiKey(
                R.string.VP8_PrefKey,
                EGuiKeyType.GlobalPrefKey, videoCodecsScreen, ESetting.VP8));

            addGuiKey(new GuiKey(
                R.string.UseHardwareEncoding_PrefKey,
                EGuiKeyType.GlobalPrefKey, videoCodecOptionsCateg, ESetting.UseHardwareEncoding));
            addGuiKey(new GuiKey(
                    R.string.UseHardwareDecoding_PrefKey,
                    EGuiKeyType.GlobalPrefKey, videoCodecOptionsCateg, ESetting.UseHardwareDecoding));

        addGuiKey(new GuiKey(
                R.string.VerifyTLSCert_PrefKey,
                EGuiKeyType.GlobalPrefKey, tlsCertCateg, ESetting.VerifyHttpsCert));

        // Verbose and max logging carry settings. SendLog and DeleteLog carry none; they are two
        // of the ten ids whose short names initGuiKeysStr takes from fixed literals.
        addGuiKey(new GuiKey(
                R.string.VerboseLogging_PrefKey,
                EGuiKeyType.GlobalPrefKey, appLoggingCateg, ESetting.VerboseLogging));
        addGuiKey(new GuiKey(
                R.string.MaxLogging_PrefKey,
                EGuiKeyType.GlobalPrefKey, appLoggingCateg, ESetting.MaxLogging));
        addGuiKey(new GuiKey(
                R.string.SendLog_PrefKey,
                EGuiKeyType.GlobalPrefKey, appLoggingCateg));
        addGuiKey(new GuiKey(
                R.string.DeleteLog_PrefKey,
                EGuiKeyType.GlobalPrefKey, appLoggingCateg));

        // callStatsCateg has this one key, with no setting attached.
        addGuiKey(new GuiKey(
                R.string.CallStatistics_PrefKey,
                EGuiKeyType.GlobalPrefKey, callStatsCateg));

        // These three keys carry no setting and are the only keys in reachMeRulesCateg.
        addGuiKey(new GuiKey(
                R.string.DoNotDisturb_PrefKey,
                EGuiKeyType.GlobalPrefKey, reachMeRulesCateg));
        addGuiKey(new GuiKey(
                R.string.CallForwarding_PrefKey,
                EGuiKeyType.GlobalPrefKey, reachMeRulesCateg));
        addGuiKey(new GuiKey(
                R.string.RingMyNumbers_PrefKey,
                EGuiKeyType.GlobalPrefKey, reachMeRulesCateg));

        // Video keys go to videoSettingsCateg, which is one of the eight userPrefsScreen
        // categories registered among the advanced ones.
        addGuiKey(new GuiKey(
                R.string.VideoEnabled_PrefKey,
                EGuiKeyType.GlobalPrefKey, videoSettingsCateg, ESetting.VideoEnabled));
        addGuiKey(new GuiKey(
                R.string.VideoQualityLevel_PrefKey,
                EGuiKeyType.GlobalPrefKey, videoSettingsCateg, ESetting.VideoQualityLevel));
        addGuiKey(new GuiKey(
                R.string.DefaultCameraFront_PrefKey,
                EGuiKeyType.GlobalPrefKey, videoSettingsCateg, ESetting.DefaultCameraFront));
        addGuiKey(new GuiKey(
                R.string.VideoSendLandscape_PrefKey,
                EGuiKeyType.GlobalPrefKey, videoSettingsCateg, ESetting.SendLandscape));
        addGuiKey(new GuiKey(
                R.string.VideoRenderingMode_PrefKey,
                EGuiKeyType.GlobalPrefKey, videoSettingsCateg, ESetting.VideoRenderingMode));
        
        addGuiKey(new GuiKey(
                R.string.BatterySaverMode_PrefKey,
                EGuiKeyType.GlobalPrefKey, generalCateg, ESetting.BatterySaver));

        // Six notification toggles under notificationSettingsCateg, each with its own ESetting
        // constant.
        addGuiKey(new GuiKey(
                R.string.NotificationsEnabled_PrefKey,
                EGuiKeyType.GlobalPrefKey, notificationSettingsCateg, ESetting.NotificationsEnabled));
        addGuiKey(new GuiKey(
                R.string.NotificationsActiveCallEnabled_PrefKey,
                EGuiKeyType.GlobalPrefKey, notificationSettingsCateg, ESetting.NotificationsActiveCallEnabled));
        addGuiKey(new GuiKey(
                R.string.NotificationsMissedCallEnabled_PrefKey,
                EGuiKeyType.GlobalPrefKey, notificationSettingsCateg, ESetting.NotificationsMissedCallEnabled));
        addGuiKey(new GuiKey(
                R.string.NotificationsVoicemailEnabled_PrefKey,
                EGuiKeyType.GlobalPrefKey, notificationSettingsCateg, ESetting.NotificationsVoicemailEnabled));
        addGuiKey(new GuiKey(
                R.string.NotificationsIMEnabled_PrefKey,
                EGuiKeyType.GlobalPrefKey, notificationSettingsCateg, ESetting.NotificationsIMEnabled));
        addGuiKey(new GuiKey(
                R.string.NotificationsSMSEnabled_PrefKey,
                EGuiKeyType.GlobalPrefKey, notificationSettingsCateg, ESetting.NotificationsSMSEnabled));
        
        // ldapSettingsCateg holds connection keys first and then, from LdapFilters onward,
        // per-field filter keys, all bound to ESetting constants.
        addGuiKey(new GuiKey(
                R.string.LdapEnabled_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapEnabled));
        addGuiKey(new GuiKey(
                R.string.LdapUserName_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapUserName));
        addGuiKey(new GuiKey(
                R.string.LdapPassword_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapPassword));
        addGuiKey(new GuiKey(
                R.string.LdapServer_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapServer));
        addGuiKey(new GuiKey(
                R.string.LdapRootDN_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapRootDN));
        addGuiKey(new GuiKey(
                R.string.LdapSearchBaseDN_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapSearchBaseDN));
        addGuiKey(new GuiKey(
                R.string.LdapSearchScope_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapSearchScope));
        addGuiKey(new GuiKey(
                R.string.LdapUseSSL_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapUseSSL));
        addGuiKey(new GuiKey(
                R.string.LdapEncryption_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapEncryption));
        addGuiKey(new GuiKey(
                R.string.LdapCertStrategy_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapCertStrategy));
        
        addGuiKey(new GuiKey(
                R.string.LdapFilters_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilters));
        addGuiKey(new GuiKey(
                R.string.LdapFilterDisplayName_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterDisplayName));
        addGuiKey(new GuiKey(
                R.string.LdapFilterFirstName_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterFirstName));
        addGuiKey(new GuiKey(
                R.string.LdapFilterLastName_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterLastName));
        addGuiKey(new GuiKey(
                R.string.LdapFilterSoftphone_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterSoftphone));
        addGuiKey(new GuiKey(
                R.string.LdapFilterJobTitle_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterJobTitle));
        addGuiKey(new GuiKey(
                R.string.LdapFilterDepartment_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterDepartment));
        addGuiKey(new GuiKey(
                R.string.LdapFilterCity_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterCity));
        addGuiKey(new GuiKey(
                R.string.LdapFilterWorkPhone_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterWorkPhone));
        addGuiKey(new GuiKey(
                R.string.LdapFilterHomePhone_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterHomePhone));
        addGuiKey(new GuiKey(
                R.string.LdapFilterMobilePhone_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterMobilePhone));
        addGuiKey(new GuiKey(
                R.string.LdapFilterEmail_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterEmail));
        addGuiKey(new GuiKey(
                R.string.LdapFilterJabber_PrefKey,
                EGuiKeyType.GlobalPrefKey, ldapSettingsCateg, ESetting.LdapFilterJabber));
        addGuiKey(new GuiKey(
                R.string.LdapFilters_PrefKey,
    			EGuiKeyType.GlobalPrefKey, ldapSettingsCateg));

        // Both NAB sync keys belong to nabSyncCateg.
        addGuiKey(new GuiKey(
                R.string.NabSyncEnabled_PrefKey,
                EGuiKeyType.GlobalPrefKey, nabSyncCateg, ESetting.NabSyncEnabled));
        addGuiKey(new GuiKey(
                R.string.NabSyncAllowWifiOnly_PrefKey,
                EGuiKeyType.GlobalPrefKey, nabSyncCateg, ESetting.NabSyncAllowWifiOnly));

        // DeleteMessageMenuItem is a GlobalPrefKey given a null parent. getRoots therefore keeps
        // it, and getGlobalRoots returns it beside globalRootScreen, although it is not a group.
        addGuiKey(new GuiKey(
                R.string.DeleteMessageMenuItem_PrefKey,
                EGuiKeyType.GlobalPrefKey, null));

        /** Other keys */
        addGuiKey(new GuiKey(
                R.string.ProvServerUrl_GuiKey,
                EGuiKeyType.Other, null));
        // Like ProvServerUrl just above, these Other keys have a null parent and are reachable
        // only through the lookup methods and getGuiKeysByType(Other).
        addGuiKey(new GuiKey(
                R.string.ProvSkipButton_GuiKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.ForgotUsername_PrefKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.ForgotPassword_PrefKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.ProvRegisterAcct_PrefKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.ProvRememberMe_PrefKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.CallControlTransfer_PrefKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.AboutAppendAppName_PrefKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.AboutCopyRightsLicensors_PrefKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.AboutCounterPathCopyRights_PrefKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.AboutThirdPartyCredits_PrefKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.CoBrandingLogo_PrefKey,
                EGuiKeyType.Other, null));

        addGuiKey(new GuiKey(
                R.string.DeleteSessionMenuItem_PrefKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.CallLogDetailsAccountInfo_PrefKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.CallStatisticsSystemMenu_PrefKey,
                EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(
                R.string.ContactSipAddress_PrefKey,
                EGuiKeyType.Other, null));
        
        // The custom color keys pass null for the setting argument, so no setting constant is
        // paired with them here. They all attach to customColorsCateg under userPrefsScreen.
        addGuiKey(new GuiKey(
                R.string.CustomColor_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorBrandDefault_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorBrandTint_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorSelection_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorTabBar_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorNavBar_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorAuxNavBar_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorSearchBar_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorSegControl_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        
        addGuiKey(new GuiKey(
                R.string.ColorPhoneCall_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorPhoneNumberBackground_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorPhoneNumberText_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorPhoneBackground_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorPhoneBackgroundExt_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorPhoneBackgroundDividers_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorPhoneText_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorPhoneSelection_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        
        addGuiKey(new GuiKey(
                R.string.ColorCallKeypadBackground_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorCallText_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        addGuiKey(new GuiKey(
                R.string.ColorCallBackground_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        
        addGuiKey(new GuiKey(
                R.string.ColorAboutText_PrefKey,
                EGuiKeyType.GlobalPrefKey, customColorsCateg, null));
        // AudioGain is placed in additionalCateg with a null setting, apart from the
        // AudioGainDialog key in AdvancedmediaOptionsCateg.
        addGuiKey(new GuiKey(
                R.string.AudioGain_PrefKey,
                EGuiKeyType.GlobalPrefKey, additionalCateg, null));
        
        // HideDomain and ShowUriDomain join phoneNumberCateg, which already holds
        // SingleTouchtoCall.
        addGuiKey(new GuiKey(
                R.string.HideDomain_PrefKey,
                EGuiKeyType.GlobalPrefKey, phoneNumberCateg, ESetting.HideDomain));
        addGuiKey(new GuiKey(
                R.string.ShowUriDomain_PrefKey,
                EGuiKeyType.GlobalPrefKey, phoneNumberCateg, ESetting.ShowUriDomain));
        
        // Five provisioning keys under rcsSettingsCateg, each bound to its own ESetting constant.
        addGuiKey(new GuiKey(
                R.string.RcsProvisionUseDefault_PrefKey,
                EGuiKeyType.GlobalPrefKey, rcsSettingsCateg, ESetting.RcsProvisionUseDefault));
        addGuiKey(new GuiKey(
                R.string.RcsProvisionHttpServer_PrefKey,
                EGuiKeyType.GlobalPrefKey, rcsSettingsCateg, ESetting.RcsProvisionHttp));
        addGuiKey(new GuiKey(
                R.string.RcsProvisionHttpsServer_PrefKey,
                EGuiKeyType.GlobalPrefKey, rcsSettingsCateg, ESetting.RcsProvisionHttps));
        addGuiKey(new GuiKey(
                R.string.RcsProvisionUser_PrefKey,
                EGuiKeyType.GlobalPrefKey, rcsSettingsCateg, ESetting.RcsProvisionUsername));
        addGuiKey(new GuiKey(
                R.string.RcsProvisionPass_PrefKey,
                EGuiKeyType.GlobalPrefKey, rcsSettingsCateg, ESetting.RcsProvisionPassword));
    }

    /**
     * Only stores by id; the name maps, type lists and group links are filled later from mGuiKeys.
     * Registering a second key with an existing id silently replaces the first. A null key fails
     * at getId with NullPointerException.
     */
    private void addGuiKey(IGuiKey guiKey) {
        mGuiKeys.put(guiKey.getId(), guiKey);
    }

    /**
     * Gives every registered key a pref name, taken verbatim from its resource string, and a short
     * name, taken from that string or a fixed literal and cut at the last underscore. It then
     * indexes the key under both. Must run after initGuiKeys and before any lookup by name.
     */
    private void initGuiKeysStr() {
        Resources r = mContext.getResources();
        String name = null;

        for (IGuiKey gk : mGuiKeys.values()) {
            // Resources.getString throws NotFoundException for an unknown id. The following cast
            // requires every registered key, group keys included, to be a GuiKey instance, or it
            // throws ClassCastException. The pref name is set from the resource text before any
            // substitution below.
            name = r.getString(gk.getId());
            ((GuiKey) gk).setPrefName(name);
            // For these ten ids the short name comes from a fixed literal instead of the resource
            // text; the pref name set above is unchanged. Ids are distinct, so at most one branch
            // matches. Example: for UserPrefsScreen_PrefKey, name becomes
            // "UserPrefsScreen_PrefKey" and the trimming below turns it into "UserPrefsScreen",
            // whatever the resource contains.
            if (gk.getId() == R.string.UserPrefsScreen_PrefKey) {
                name = "UserPrefsScreen_PrefKey";
            }
            else if (gk.getId() == R.string.AdvancedSettingsGlobalScreen_PrefKey) {
                name = "AdvancedSettingsGlobalScreen_PrefKey";
            }
            else if (gk.getId() == R.string.ReachMeRulesGlobalScreen_PrefKey) {
                name = "ReachMeRulesGlobalScreen_PrefKey";
            }
            else if (gk.getId() == R.string.SendLog_PrefKey) {
                name = "SendLog_PrefKey";
            }
            else if (gk.getId() == R.string.DeleteLog_PrefKey) {
                name = "DeleteLog_PrefKey";
            }
            else if (gk.getId() == R.string.VoipOverCellCateg_PrefKey) {
                name = "VoipOverCellCateg_PrefKey";
            }
            else if (gk.getId() == R.string.IncomingCallCateg_PrefKey) {
                name = "IncomingCallCateg_PrefKey";
            }
            else if (gk.getId() == R.string.DtmfTypeCateg_PrefKey) {
                name = "DtmfTypeCateg_PrefKey";
            }
            else if (gk.getId() == R.string.AutoStartOnBoot_PrefKey) {
                name = "AutoStartOnBoot_PrefKey";
            }
            else if (gk.getId() == R.string.AccountExtras_PrefKey) {
                name = "AccountExtras_PrefKey";
            }
            // The name is the pref name without its last "_" suffix
            int pos = name.lastIndexOf("_");
            // Cuts at the last underscore only. For example, "Dns_Custom_PrefKey" would become
            // "Dns_Custom". A string with no underscore is used whole.
            if (pos != -1) {
                name = name.substring(0, pos);
            }
            ((GuiKey) gk).setName(name);
            // Both maps are overwritten on a duplicate name, so a later-visited key hides an
            // earlier one.
            mGuiKeysName.put(name, gk);
            mGuiKeysPrefName.put(gk.getPrefName(), gk);
        }
    }

    /**
     * Sorts every registered key into its type list and attaches it to the group returned by
     * getGroup(). Each key is visited once, so each child is added once. Child order inside a
     * group follows mGuiKeys' HashMap iteration.
     */
    private void initGuiKeyGroups() {
        for (IGuiKey gk : mGuiKeys.values()) {
            // Lists are created on first use per type. This is why a type with no registered key
            // has no entry at all.
            List<IGuiKey> typeLst = mGuiKeysByType.get(gk.getType());
            if (typeLst == null) {
                typeLst = new ArrayList<IGuiKey>();
                mGuiKeysByType.put(gk.getType(), typeLst);
            }
            typeLst.add(gk);

            IGuiGroupKey parent = gk.getGroup();
            if (parent != null) {
                // The parent must be a GuiGroupKey instance, or the cast throws
                // ClassCastException. Linking happens from the child side, so a parent needs no
                // registration to receive children.
                GuiGroupKey group = (GuiGroupKey) parent;
                // Group keys go to the parent's subgroup list and plain keys to its key list, so a
                // group's children are split between the two.
                if (gk instanceof IGuiGroupKey) {
                    group.addSubgroup((IGuiGroupKey) gk);
                }
                else {
                    group.addKey(gk);
                }
            }
        }
    }

    @Override
    public IGuiKey getGuiKey(int guiKeyId) {
        // Returns null when no key has this resource id. The int argument is boxed to look up the
        // HashMap.
        return mGuiKeys.get(guiKeyId);
    }

    @Override
    public IGuiKey getGuiKeyByName(String guiKeyName) {
        // Short names are the trimmed forms from initGuiKeysStr, such as "UserPrefsScreen".
        // Unknown names give null.
        return mGuiKeysName.get(guiKeyName);
    }

    @Override
    public IGuiKey getGuiKeyByPrefName(String guiKeyPrefName) {
        // Pref names are the untrimmed resource strings; unknown ones give null.
        return mGuiKeysPrefName.get(guiKeyPrefName);
    }

    @Override
    public IGuiKey[] getGuiKeysByType(EGuiKeyType... types) {
        // Concatenates the lists of the requested types into one new array, in argument order.
        // Within each type, order follows HashMap iteration. A type passed twice appears twice.
        List<IGuiKey> resultLst = new ArrayList<IGuiKey>();

        for (EGuiKeyType type : types) {
            // Every requested type must have at least one registered key, because mGuiKeysByType
            // holds no list for a type without keys. The list is copied, so callers never hold the
            // internal list.
            resultLst.addAll(mGuiKeysByType.get(type));
        }

        IGuiKey[] result;
        // With no types passed, or only types whose lists are empty, the result is a zero-length
        // array, never null.
        if (resultLst != null && resultLst.size() > 0) {
            result = new IGuiKey[resultLst.size()];
            result = resultLst.toArray(result);
        }
        else {
            result = new IGuiKey[0];
        }

        return result;
    }

    @Override
    public IGuiKey[] getGlobalRoots() {
        // Root groups come first, then root pref keys. With the parents passed in initGuiKeys, the
        // only parentless GlobalGroupKey is globalRootScreen and the only parentless GlobalPrefKey
        // is DeleteMessageMenuItem, so the result has length 2 in that order. sipMiscAccCateg is
        // typed global but has a parent, so it is excluded.
        ArrayList<IGuiKey> rootGroups = getRoots(getGuiKeysByType(EGuiKeyType.GlobalGroupKey));
        ArrayList<IGuiKey> rootKeys = getRoots(getGuiKeysByType(EGuiKeyType.GlobalPrefKey));
        IGuiKey[] result = new IGuiKey[rootGroups.size() + rootKeys.size()];
        int i;
        for (i = 0; i < rootGroups.size(); i++) {
            result[i] = rootGroups.get(i);
        }
        for (i = 0; i < rootKeys.size(); i++) {
            result[i + rootGroups.size()] = rootKeys.get(i);
        }
        return result;
    }

    @Override
    public IGuiKey[] getAccountRoots() {
        // Same layout as getGlobalRoots for the account types. rootAccPrefScreen is the only
        // parentless AccountRelatedGroupKey, and every AccountRelatedPrefKey has a parent, so the
        // result holds that one group.
        ArrayList<IGuiKey> rootGroups = getRoots(getGuiKeysByType(EGuiKeyType.AccountRelatedGroupKey));
        ArrayList<IGuiKey> rootKeys = getRoots(getGuiKeysByType(EGuiKeyType.AccountRelatedPrefKey));
        IGuiKey[] result = new IGuiKey[rootGroups.size() + rootKeys.size()];
        int i;
        for (i = 0; i < rootGroups.size(); i++) {
            result[i] = rootGroups.get(i);
        }
        for (i = 0; i < rootKeys.size(); i++) {
            result[i + rootGroups.size()] = rootKeys.get(i);
        }
        return result;
    }

    /**
     * Keeps the keys whose getGroup() is null, preserving input order. An empty input gives an
     * empty list.
     */
    private ArrayList<IGuiKey> getRoots(IGuiKey[] keys) {
        ArrayList<IGuiKey> roots = new ArrayList<IGuiKey>();
        for (IGuiKey key : keys) {
            if (key.getGroup() == null) {
                roots.add(key);
            }
        }
        return roots;
    }

}
