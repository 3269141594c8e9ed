/*
 * Each constant names one UI screen and carries a numeric screen ID, the screen class to
 * instantiate (null for the wrapper entries) and a flag saying whether its instance is cached. A
 * static initializer indexes every constant by its ID, so getScreenByID can turn a stored integer
 * back into a constant. IDs must stay unique, because the index keeps only the last constant put
 * under a given key.
 */
package com.lanvino.voip.ui.base;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.lanvino.common.uiframework.helpers.INamedInstance;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.calllog.CallLogListScreen;
import com.lanvino.voip.ui.calllog.screen.CallLogDetailsScreen;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreenImpl;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.contacts.all.ContactListScreen;
import com.lanvino.voip.ui.contacts.buddies.AddXMPPBuddy;
import com.lanvino.voip.ui.contacts.buddies.ViewVCardBuddy;
import com.lanvino.voip.ui.contacts.directory.BroadworksContactsScreen;
import com.lanvino.voip.ui.contacts.directory.LdapContactsViewScreen;
import com.lanvino.voip.ui.contacts.genband.GBFriendsEditScreen;
import com.lanvino.voip.ui.contacts.groups.ContactAddToFavourites;
import com.lanvino.voip.ui.contacts.groups.ContactGroupsScreen;
import com.lanvino.voip.ui.contacts.groups.FavouritesListScreen;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreen;
import com.lanvino.voip.ui.custom.CustomWebViewScreen;
import com.lanvino.voip.ui.helpers.WebViewScreen;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.lanvino.voip.ui.im.list.ImListScreen;
import com.lanvino.voip.ui.im.presence.ImStatusChangeScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.phone.dialer.quickstart.QuickStartInCallPhoneScreen;
import com.lanvino.voip.ui.phone.dialer.quickstart.QuickStartPhoneScreen;
import com.lanvino.voip.ui.rogers.phone.dialer.DialerScreenRogers;
import com.lanvino.voip.ui.settings.about.AboutScreen;
import com.lanvino.voip.ui.settings.accounts.AccountListScreen;
import com.lanvino.voip.ui.settings.accounts.AccountTemplateListScreen;
import com.lanvino.voip.ui.settings.colors.picker.ColorPickerScreen;
import com.lanvino.voip.ui.settings.core.SettingsScreen;
import com.lanvino.voip.ui.settings.other.DeveloperScreen;
import com.lanvino.voip.ui.settings.other.HdaScreen;
import com.lanvino.voip.ui.settings.other.InAppBillingPremiumFeaturesMoreScreen;
import com.lanvino.voip.ui.settings.preferences.AccountDetailsScreen;
import com.lanvino.voip.ui.settings.preferences.AdvancedSettingsScreen;
import com.lanvino.voip.ui.settings.preferences.PreferencesScreen;
import com.lanvino.voip.ui.settings.screen.MainMoreScreen;
import com.lanvino.voip.ui.settings.share.ShareScreen;

public enum EScreen implements INamedInstance {
    //Wrapper/helper screens
    DummyScreen(-1, null),
    /**
     * These wrapper entries pass a null class, so getScrClass returns null for them.
     */
    MainScreen(0, null),
    MainActivity(10, null),
    // Navigation screens
    NavigationScreen(50, NavigationScreen.class),
    DetailsScreen(51, null),
    /**
     * The class is picked once, when the enum is initialized, from Utils.isRogersAny(); a later
     * change in that result does not switch the class held here.
     */
    DialerScreen(92, Utils.isRogersAny() ? DialerScreenRogers.class : DialerScreen.class),
    eQuickStart(108, QuickStartPhoneScreen.class),
    eQuickStartInCall(109, QuickStartInCallPhoneScreen.class),
    WebViewScreen(120, WebViewScreen.class),

    // Contacts screens
    ContactEditScreen(201, ContactEditScreen.class),
    eAddXMPPBuddy(202, AddXMPPBuddy.class),
    eViewVCard(203, ViewVCardBuddy.class),
    /**
     * Constants built with a third argument of true report true from cacheScreenInstance; the
     * two-argument constructor leaves the flag false.
     */
    @Deprecated AllContacts(204, ContactListScreen.class, true),
    UnifiedContactsScreen(206, UnifiedContactsScreen.class, true),
    ViewContacts(207, ContactDetailsScreenImpl.class, true),
    @Deprecated BroadworksContactsScreen(208, BroadworksContactsScreen.class),
    eEditGBFriendScreen(213, GBFriendsEditScreen.class),
    eViewLdapContact(216, LdapContactsViewScreen.class),
    eGroupsScreen(218, ContactGroupsScreen.class),
    @Deprecated FavouritesScreen(219, FavouritesListScreen.class),
    AddFavouritesScreen(220, ContactAddToFavourites.class),

    // CallLog screens
    CallLogMainScreen(300, CallLogListScreen.class, true),
    CallLogDetailScreen(301, CallLogDetailsScreen.class, true),

    //IM-related screens
    ImSessionScreen(400, ImListScreen.class, true),
    ImConversationScreen(401, ImConversationScreen.class),
    ImStatusChangeScreen(402, ImStatusChangeScreen.class),
    ImSmsScreen(403, com.lanvino.voip.ui.im.sms.ImSmsScreen.class),
    ImVCardScreen(404, com.lanvino.voip.ui.im.misc.ImVCardScreen.class),
    ComposeScreen(405, com.lanvino.voip.ui.im.conversation.ComposeScreen.class),

    // Settings screens
    SettingsScreen(500, SettingsScreen.class, true),
    /**
     * IDs need not follow declaration order: 499 sits among the 500s and still resolves through
     * getScreenByID(499).
     */
    @Deprecated MainMoreScreen(499, MainMoreScreen.class, true),
    AccountListScreen(502, AccountListScreen.class),
    InAppBillingPremiumFeaturesMoreScreen(505, InAppBillingPremiumFeaturesMoreScreen.class),
    AccountTemplateListScreen(506, AccountTemplateListScreen.class),
    PreferencesScreen(508, PreferencesScreen.class),
    AdvancedSettingsScreen(509, AdvancedSettingsScreen.class),
    AccountDetailsScreen(510, AccountDetailsScreen.class),
    ColorPickerScreen(512, ColorPickerScreen.class),
    HdaScreen(513, HdaScreen.class),
    DeveloperScreen(514, DeveloperScreen.class),
    ShareScreen(515, ShareScreen.class),
    AboutScreen(516, AboutScreen.class),


    CustomWebViewScreen(600, CustomWebViewScreen.class, true);

    private Class<?> mScreenClass;
    private int mScreenID;
    private boolean mCacheScreenInstance;
    /**
     * Filled in the static block rather than in the constructors, since an enum constructor may
     * not touch its own static fields; put replaces any earlier entry with the same key.
     */
    private static SparseArray<EScreen> mScreens = new SparseArray<EScreen>();
    /**
     * Parallel index from screen ID to screen class, holding null for the wrapper entries.
     */
    private static SparseArray<Class<?>> mScreenClasses = new SparseArray<Class<?>>();

    static {
        // Runs after every constant has been constructed, so values() is complete here.
        for (EScreen scr : EScreen.values()) {
            mScreens.put(scr.getScreenID(), scr);
            mScreenClasses.put(scr.getScreenID(), scr.getScrClass());
        }
    }

    /**
     * Two-argument form; mCacheScreenInstance keeps its default of false.
     */
    EScreen(int screenID, Class<?> screenClass) {
        mScreenClass = screenClass;
        mScreenID = screenID;
    }

    EScreen(int screenID, Class<?> screenClass, boolean cacheScreenInstance) {
        mScreenID = screenID;
        mScreenClass = screenClass;
        mCacheScreenInstance = cacheScreenInstance;
    }

    public Class<?> getScrClass() {
        return mScreenClass;
    }

    public int getScreenID() {
        return mScreenID;
    }

    /**
     * True only for constants given true as the third constructor argument, such as
     * CallLogMainScreen; false for all others.
     */
    public boolean cacheScreenInstance() {
        return mCacheScreenInstance;
    }

    /**
     * Reads the index built at class load, so getScreenByID(301) returns CallLogDetailScreen,
     * while an ID with no constant, such as 150, yields null.
     */
    public static EScreen getScreenByID(int screenId) {
        return mScreens.get(screenId);
    }

    @Override
    @NonNull
    public String getName() {
        // Returns the constant's identifier, so renaming a constant changes the name seen through
        // INamedInstance.
        return name();
    }
}
