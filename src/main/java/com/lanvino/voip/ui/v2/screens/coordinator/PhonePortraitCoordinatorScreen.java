/*
 * Runs the main portrait phone screen: a row of tabs over a ViewPager whose pages hold the root
 * screens of the dialer, contacts, call log, IM and settings sets. onCreate builds the tabs,
 * adding IM only when the presenter allows chat. It maps each tab name to a root screen through
 * EScreenSet order and ROOT_SCREENS, then wires the pager adapter and the inner Navigation.
 * onStart and onStop subscribe and unsubscribe the presenter and the listeners as a pair. Tab
 * clicks move the pager, pager drags move the tab indicator, and when the pager settles the shown
 * screen is pushed onto a PagerBackStack that Navigation reads for back and up. Presenter events
 * drive dialogs, toasts, logout and calls placed from intents.
 */
package com.lanvino.voip.ui.v2.screens.coordinator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CallSuper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BriaCallUriBundle;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.TabsLayout;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.IDefaultMenuProvider;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.PagerBackStack;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.VerificationUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.v2.dialer.DialerScreen;
import com.lanvino.voip.ui.v2.helpers.PhoneActivityIntentHandler;
import com.lanvino.voip.ui.v2.presenters.PhonePortraitCoordinatorPresenter;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * PhonePortraitCoordinatorScreen - Main screen, that coordinates basic interaction with the app
 *
 * Represents a screen that consists of two layers:
 *
 * Details container - A ViewPager with screens, that provide full contents for the app, such as Contact List, Dialer, Settings
 *
 * Base navigation - TabsLayout is a horizontal navigation component, that allows to navigate between the most important app screens
 */
@Layout(R.layout.coordinator_screen_p)
@Menu(R.menu.menu_default)
public class PhonePortraitCoordinatorScreen extends AbstractScreen<PhonePortraitCoordinatorPresenter> implements TabsLayout.OnTabClickedListener,
        ViewPager.OnPageChangeListener, ICoordinator, IDefaultMenuProvider, ScreenPagerAdapter.OnAdapterUpdateListener {

    public static final String TAG = PhonePortraitCoordinatorScreen.class.getSimpleName();

    /**
     * Dialog ids for showDialog and createDialog. The first asks the user to confirm dropping
     * calls. The second stays up while calls are dropped and is dismissed on the CALLS_DROPPED
     * event.
     */
    public static final int DIALOG_DROP_CALLS = 13631489;
    public static final int DIALOG_PROGRESS = 13631490;

    /**
     * Tab names are the EScreenSet names. getScreenList and getTabIndex match tabs by these
     * strings, so every tab name must equal some set name.
     */
    public static final String TAB_DIALER = EScreenSet.DIALER.getName();
    public static final String TAB_CONTACTS = EScreenSet.CONTACTS.getName();
    public static final String TAB_CALL_LOG = EScreenSet.CALL_LOG.getName();
    public static final String TAB_IM = EScreenSet.IM.getName();
    public static final String TAB_SETTINGS = EScreenSet.SETTINGS.getName();

    /**
     * getScreenList indexes this array by position in EScreenSet.values(). Entry x is the root
     * screen of the set at index x, so the order here must follow the EScreenSet declaration
     * order.
     */
    public static final IScreenEnum[] ROOT_SCREENS = new IScreenEnum[] {
    EScreenList.DIALER,
    EScreenList.CONTACT_LIST,
    EScreenList.CALL_LOG_LIST,
    EScreenList.IM_LIST,
    EScreenList.SETTINGS};

    @Inject(id = R.id.main_navigation_tabs) private TabsLayout mTabsLayout;

    @Inject(R.id.main_details_container) private ViewPager mPager;

    private ScreenPagerAdapter mSwipeAdapter;

    /**
     * History of visited screens, whose top Navigation treats as the current screen. Entries are
     * pushed in onCreate, when the pager goes idle, and by Navigation.goTo.
     */
    private PagerBackStack mStack;
    private Navigation mNavigation;
    private PhoneActivityIntentHandler mIntentHandler;
    private UndoActionHandler mUndoHandler;

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        // The event type must be this presenter's Events enum; any other type fails this cast with
        // a ClassCastException.
        PhonePortraitCoordinatorPresenter.Events e = (PhonePortraitCoordinatorPresenter.Events) event.getType();

        switch (e) {
            case COORDINATED_EVENT:
                // Data for this event must be a Pair of an Integer and a Bundle; only the Integer
                // is shown in the toast.
                @SuppressWarnings("unchecked") Pair<Integer, Bundle> data = (Pair<Integer, Bundle>) event.getData();
                CustomToast.makeCustText(getActivity(), "Coordinated event [" + data.first + "]", Toast.LENGTH_SHORT).show();
                break;
            case SHUTTING_DOWN:
                if (VerificationUtils.isActivityLiving(getActivity()))
                    getActivity().finish();
                break;
            case CALL_DROP_DIALOG_REQUIRED:
                // The event data travels with the confirm dialog into the progress dialog.
                // onDialogDismissed runs it when the progress dialog closes.
                showDialog(DIALOG_DROP_CALLS, event.getData());
                break;
            case CALLS_DROPPED:
                dismissDialog(DIALOG_PROGRESS);
                break;
            case RUNTIME_BRANDING_INFO:
                CustomToast.makeCustText(getActivity(), R.string.tBrandingComplete, Toast.LENGTH_LONG).show();
                break;
            case LOGGED_OUT:
                Orion.get().showActivity(EActivityList.LOGIN, true);
                break;
            case INTENT_CALL_ATTEMPT:
                // As the old UI: no number, no call; a call action places the call; DIAL and VIEW,
                // or a call that can't be placed, put the number in the dialer.
                try {
                    BriaCallUriBundle call = new BriaCallUriBundle((Intent) event.getData());
                    if (TextUtils.isEmpty(call.getCleanNumber()))
                        throw new Exception("Number missing!");
                    // When getDial() is false, the short-circuit skips the call entirely and goes
                    // straight to the dialer. When it is true but the phone controller returns
                    // false, the dialer is used as well. A null account is passed as an empty
                    // string.
                    if (!call.getDial() || !Controllers.get().phone.call(call.getCleanNumber(),
                            call.getAccount() == null ? "" : call.getAccount(), call.getDisplayName(), CallData.ECallType.Generic)) {
                        // the dialer fills its field from this key (as for the voicemail number)
                        Bundle dialer = new Bundle(1);
                        dialer.putString(DialerScreen.KEY_VOICEMAIL, call.getCleanNumber());
                        // useBundle hands the bundle to the screen manager, and goTo(DIALER) reads
                        // it back through getCurrentBundle, so the number reaches the dialer page.
                        useBundle(dialer).flow().goTo(EScreenList.DIALER);
                    }
                } catch (Exception noNumber) {
                    // The catch takes the missing-number exception and also anything thrown while
                    // parsing the intent or placing the call.
                    Log.w(TAG, "No number to call in " + event.getData(), noNumber);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The stack is created first, because later steps in onCreate push onto it.
        mStack = new PagerBackStack();
        mScreenManager.setDefaultMenuProvider(this);
        mIntentHandler = new PhoneActivityIntentHandler(getActivity(), getScreenManager(), this, getPresenter());
        mUndoHandler = getActivity().getUndoAction().recolor().bringToFront();

        // The tabs must exist before getScreenList runs, since it builds the adapter's pages from
        // them.
        initializeTabs();

        mSwipeAdapter = new ScreenPagerAdapter(mScreenManager, getScreenList(), bundle);

        // A limit of tab count minus one keeps every page alive. For example, with 5 tabs the
        // limit is 4, so all 5 pages stay attached.
        mPager.setOffscreenPageLimit(mTabsLayout.getTabCount() - 1);
        mPager.setAdapter(mSwipeAdapter);

        mNavigation = new Navigation(mPager, mSwipeAdapter);
        // The page-change listener is added only in onStart, so the initial page's states and
        // input mode are set here directly.
        mSwipeAdapter.updateScreenStates(mPager.getCurrentItem());
        updateWindowInputMode(mPager.getCurrentItem());

        // The dialer tab is always created first, so the dialer seeds the bottom of the history.
        mStack.push(EScreenList.DIALER);

        // The verification result is only logged; it does not change which page is shown.
        IScreenEnum verificationResult = getPresenter().verifyComponents(getActivity(), new IScreenEnum[] {EScreenList.DIALER,
                EScreenList.ACCOUNT_LIST,
                EScreenList.SEND_LOG}
        );

        debug("Verification complete, next screen is: " + verificationResult);
    }

    @Override
    public void onStart(Bundle bundle) {
        super.onStart(bundle);

        // Registrations made here are undone in onStop, so presenter events and listener callbacks
        // arrive only while the screen is started.
        getPresenter().subscribe(this);

        mSwipeAdapter.setOnAdapterUpdateListener(this);
        mPager.addOnPageChangeListener(this);
        mTabsLayout.setOnTabClickListener(this);

        // The tab sizes are recomputed and redrawn, because the tab set may have changed in
        // onCreate.
        mTabsLayout.requestLayout();
        mTabsLayout.updateTabsSize();
        mTabsLayout.postInvalidate();
    }

    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);

        getPresenter().unsubscribe();

        mSwipeAdapter.setOnAdapterUpdateListener(null);
        mPager.removeOnPageChangeListener(this);
        mTabsLayout.setOnTabClickListener(null);
    }

    @Override
    public void onDestroy(boolean finishing) {
        super.onDestroy(finishing);

        // After these steps the Navigation no longer holds the pager or the adapter, and the
        // history is empty.
        getPresenter().detachComponents();

        // Clear references to allow GC
        mStack.clearAll();
        mNavigation.clean();
        mSwipeAdapter.clean();
    }

    @NonNull
    @Override
    public INavigationFlow flow() {
        return mNavigation;
    }

    @NonNull
    @Override
    public ICoordinator useBundle(Bundle bundle) {
        // The bundle is consumed by the next goTo(screen), which reads getCurrentBundle. Returning
        // this allows calls such as useBundle(b).flow().goTo(x).
        mScreenManager.useBundle(bundle);
        return this;
    }

    @Nullable
    @Override
    public AbstractIntentHandler getIntentHandler() {
        return mIntentHandler;
    }

    @Nullable
    @Override
    public UndoActionHandler getUndoAction() {
        return mUndoHandler;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        return mScreenManager.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onBackPressed(boolean willGoToParent) {
        // Back presses go through Navigation.goBack; a false result leaves the press to the
        // system.
        return flow().goBack();
    }

    @Override
    public void onColorsChanged(@NonNull Set<ESetting> changedColors) {
        super.onColorsChanged(changedColors);

        // The undo bar is colored in onCreate, so it has to be recolored when theme colors change.
        mUndoHandler.recolor();
    }

    @Override
    @CallSuper
    public void updateMenuItems(@NonNull android.view.Menu menu, String updateKey) {
        super.updateMenuItems(menu, updateKey);

        // In debug mode the strict mode item's check mark mirrors the current setting. Otherwise
        // the restart, uninstall and strict mode items are removed.
        if (ClientConfig.get().isDebugMode()) {
            MenuItem strictModeItem = menu.findItem(R.id.default_menu_strict_mode);
            if (strictModeItem != null)
                strictModeItem.setChecked(ClientConfig.get().isStrictMode());
        } // End if(ClientConfig.get().isDebugMode())
        else {
            menu.removeItem(R.id.default_menu_restart);
            menu.removeItem(R.id.default_menu_uninstall);
            menu.removeItem(R.id.default_menu_strict_mode);
        }

        // The presenter decides whether the clear-data and logout entries are offered.
        if (!getPresenter().isClearDataAllowed())
            menu.removeItem(R.id.default_menu_clear);

        if (!getPresenter().isLogOutAllowed())
            menu.removeItem(R.id.default_menu_logout);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.default_menu_switch_manager:
                Controllers.get().settings.set(ESetting.UseNewWindowManager, false);
                handled = true;
                break;
            case R.id.default_menu_strict_mode:
                Log.i(TAG, "Toggling strict mode!");
                getPresenter().toggleStrictMode();
                handled = true;
                break;
            case R.id.default_menu_restart:
                Log.i(TAG, "Restarting!");
                getPresenter().shutDown(true);
                handled = true;
                break;
            case R.id.default_menu_clear:
                Log.i(TAG, "Clearing login and restarting!");
                // Clearing shuts down with the same flag as restart, then wipes all app data
                // through MdmUtils.
                getPresenter().shutDown(true);
                MdmUtils.wipeAllDataWithPackageManager();
                handled = true;
                break;
            case R.id.default_menu_logout: {
                Log.i(TAG, "Logging out!");
                getPresenter().signOut();
                handled = true;
                break;
            }
            case R.id.default_menu_uninstall:
                Log.i(TAG, "Uninstalling " + Utils.getApplicationName());
                Uri packageUri = Uri.parse("package:" + Utils.getPackageName());
                // The uninstall request targets this app's own package URI and asks for removal
                // for all users.
                Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                uninstallIntent.putExtra(Intent.EXTRA_UNINSTALL_ALL_USERS, true);
                getActivity().startActivity(uninstallIntent);
                handled = true;
                break;
            case R.id.default_menu_exit:
                Log.i(TAG, "Shutting down!");
                // Exit passes false to shutDown where restart passes true.
                getPresenter().shutDown(false);
                handled = true;
                break;
            default:
                // Unknown item ids go to the superclass, whose answer is returned.
                handled = super.onMenuItemClick(menuItem);
                break;
        }

        return handled;
    }

    @Nullable
    @Override
    protected Dialog createDialog(int which, @Nullable final Object data) {
        Dialog created = null;
        switch (which) {
            case DIALOG_DROP_CALLS:
                // Continue opens the progress dialog with the same data and asks the presenter to
                // drop calls. Cancel only closes this dialog.
                created = new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setPositiveButton(R.string.tWarningContinue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDialog(DIALOG_PROGRESS, data); // Show "Dropping calls" dialog
                                getPresenter().dropCalls();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setMessage(R.string.tWarningCallsDropping)
                        .setTitle(R.string.tWarningTitle)
                        .create();
                break;
            case DIALOG_PROGRESS:
                // The last two arguments make the dialog indeterminate and not cancelable, so only
                // the CALLS_DROPPED event closes it.
                created = ProgressDialog.show(getActivity(), getString(R.string.tDroppingCallsTitle), getString(R.string.tDroppingCallsMessage),
                        true, false);
                break;
            default:
                created = super.createDialog(which, data);
                break;
        }
        return created;
    }

    @Override
    public void onDialogDismissed(int which, @Nullable Object data, @NonNull DialogInterface dialog) {
        super.onDialogDismissed(which, data, dialog);

        switch (which) {
            case DIALOG_PROGRESS:
                // When the progress dialog closes, a Runnable passed as its data is run. Any other
                // data throws in debug mode and is ignored otherwise.
                if (data instanceof Runnable) {
                    ((Runnable) data).run();
                } // End if(data instanceof Runnable)
                else if (ClientConfig.get().isDebugMode()) {
                    throw new IllegalArgumentException("Data for this dialog must be a Runnable");
                } // End else -> if(data instanceof Runnable)
                break;
            default:
                break;
        }
    }

    @Override
    public void onTabClicked(int index) {
        // The pager scrolls smoothly; the selected tab is updated only once the scroll goes idle,
        // in onPageScrollStateChanged.
        mPager.setCurrentItem(index, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The tab indicator follows the pager while it is being dragged.
        mTabsLayout.onPagerMoved(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                // Once the pager settles, the tab selection is synced and the shown screen's
                // descriptor is pushed. Nothing is pushed if the page has no descriptor or the
                // screen manager has no screen for it.
                int currentPage = mPager.getCurrentItem();
                mTabsLayout.setSelectedTab(currentPage);
                IScreenEnum screenDesc = mSwipeAdapter.getScreenDescriptor(currentPage);
                AbstractScreen<? extends AbstractPresenter> currentScreen = null;
                if (screenDesc != null)
                    currentScreen = getScreenManager().getScreen(screenDesc);
                if (currentScreen != null)
                    mStack.push(currentScreen.getDescriptor());
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageSelected(int position) {
        updateWindowInputMode(position);
    }

    @Override
    public void onUpdateStarted() {
        debug("Pager update started");
    }

    @Override
    public void onUpdateFinished() {
        debug("Pager update finished");
        // An adapter update can replace a page's content, so the soft input mode is checked again
        // for the current page.
        updateWindowInputMode(mPager.getCurrentItem());
    }

    ///////////////////////////////////////////////////////////////////////////
    //                          Private methods
    ///////////////////////////////////////////////////////////////////////////

    private IScreenEnum[] getScreenList() {
        // For each tab, the EScreenSet with the same name is found and the root screen at that
        // set's index is taken. For example, if SETTINGS is at index 4 of EScreenSet.values(), the
        // settings tab gets ROOT_SCREENS[4], whatever position the tab itself has.
        List<TabsLayout.Tab> tabs = mTabsLayout.getTabs();
        IScreenEnum[] screenDescriptors = new IScreenEnum[tabs.size()];
        for (int i = 0; i < tabs.size(); i++) {
            EScreenSet currentTab = null;
            int setIndex = -1;
            for (int x = 0; x < EScreenSet.values().length; x++) {
                if (tabs.get(i).name.equals(EScreenSet.values()[x].getName())) {
                    currentTab = EScreenSet.values()[x];
                    setIndex = x;
                    break;
                }
            }
            // A tab whose name matches no EScreenSet stops creation with a RuntimeException.
            if (currentTab == null || setIndex == -1)
                throw new RuntimeException("Cannot iterate over invalid set index. Check your tabs constants.");
            screenDescriptors[i] = ROOT_SCREENS[setIndex];
        }

        return screenDescriptors;
    }

    private void initializeTabs() {
        boolean showIm = getPresenter().isChatAllowed();

        // An empty layout gets the full tab set. An existing one only gains or loses the IM tab to
        // match the chat permission, at the position given by EScreenSet.IM's ordinal.
        if (mTabsLayout.getTabCount() == 0)
            createTabs(showIm);
        else {
            if (showIm && !mTabsLayout.hasTab(TAB_IM)) {
                TabsLayout.Tab im = createTab(R.drawable.tab_icon_im, R.drawable.tab_icon_im_selected, TAB_IM);
                mTabsLayout.addTab(im, EScreenSet.IM.ordinal());
            } else if (!showIm && mTabsLayout.hasTab(TAB_IM))
                mTabsLayout.removeTab(EScreenSet.IM.ordinal());
        }
    }

    private void createTabs(boolean showIm) {
        TabsLayout.Tab dialer = createTab(R.drawable.tab_icon_phone, R.drawable.tab_icon_phone_selected, TAB_DIALER);
        TabsLayout.Tab contacts = createTab(R.drawable.tab_icon_contacts, R.drawable.tab_icon_contacts_selected, TAB_CONTACTS);
        TabsLayout.Tab callLog = createTab(R.drawable.tab_icon_call_log, R.drawable.tab_icon_call_log_selected, TAB_CALL_LOG);
        TabsLayout.Tab im = createTab(R.drawable.tab_icon_im, R.drawable.tab_icon_im_selected, TAB_IM);
        TabsLayout.Tab settings = createTab(R.drawable.tab_icon_more, R.drawable.tab_icon_more_selected, TAB_SETTINGS);

        List<TabsLayout.Tab> allTabs = new ArrayList<>();
        allTabs.add(dialer);
        allTabs.add(contacts);
        allTabs.add(callLog);
        // Leaving out IM shifts the settings tab one place left; getTabIndex finds tabs by name,
        // so navigation still lands on the right page.
        if (showIm)
            allTabs.add(im);
        allTabs.add(settings);

        mTabsLayout.addAll(allTabs);
    }

    /**
     * Maps a set ordinal to the position of the tab with that set's name. For example, if SETTINGS
     * has ordinal 4 and there is no IM tab, the settings tab sits at 3, so 3 is returned. When no
     * tab has the name, the ordinal itself is returned.
     */
    private int getTabIndex(int setOrdinal) {
        String name = EScreenSet.values()[setOrdinal].getName();
        List<TabsLayout.Tab> tabs = mTabsLayout.getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).name.equals(name))
                return i;
        }
        return setOrdinal;
    }

    private void updateWindowInputMode(int whichPage) {
        // Screens the screen manager marks as staying under the keyboard get ADJUST_NOTHING; all
        // others get ADJUST_UNSPECIFIED.
        if (mScreenManager.shouldStayUnderKeyboard(mSwipeAdapter.getScreenDescriptor(whichPage)))
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        else
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
    }

    private TabsLayout.Tab createTab(@DrawableRes int normalIcon, @DrawableRes int activeIcon, String name) {
        Drawable iconNormal = getActivity().getResources().getDrawable(normalIcon);
        Drawable iconActive = getActivity().getResources().getDrawable(activeIcon);
        // Each tab gets a normal icon and a selected icon; the fourth argument is left null.
        return new TabsLayout.Tab(iconNormal, iconActive, name, null);
    }

    @NonNull
    @Override
    public Class<? extends PhonePortraitCoordinatorPresenter> getPresenterClass() {
        return PhonePortraitCoordinatorPresenter.class;
    }

    @Override
    public String getTitle() {
        return "Coordinator - REPORT THIS BUG";
    }

    ///////////////////////////////////////////////////////////////////////////
    //                         Private classes
    ///////////////////////////////////////////////////////////////////////////

    private class Navigation implements INavigationFlow {

        /**
         * These are copies of the outer pager and adapter, cleared by clean() when the screen is
         * destroyed.
         */
        private ViewPager mPager;
        private ScreenPagerAdapter mAdapter;

        Navigation(ViewPager pager, ScreenPagerAdapter adapter) {
            mPager = pager;
            mAdapter = adapter;
        }

        @Override
        public boolean goBack() {

            // A screen at hierarchy level 1, or an empty history, counts as top level. A top-level
            // screen only gets a chance to handle back itself; deeper screens pop back to the
            // previous entry or to their parent.
            IScreenEnum stackTop = mStack.peek();

            boolean topLevel = stackTop != null ? mScreenManager.getHierarchyLevel(stackTop) == 1 : true;

            boolean handled = true;
            if (topLevel) {
                AbstractScreen<? extends AbstractPresenter> fromScreen = null;
                if (stackTop != null)
                    fromScreen = mScreenManager.getScreen(stackTop);
                // Returning false at the top lets the system handle back, for example by leaving
                // the activity.
                if (fromScreen == null || !fromScreen.onBackPressed(false))
                    handled = false; // If the app has reached the topmost screen we let the system handle it
            } else { // Not at top level
                // The pop makes the previous entry the target. When the history is empty, the
                // enum's own parent is the target instead.
                mStack.pop();
                IScreenEnum parent = stackTop.getParent();

                IScreenEnum whereTo = null;
                //noinspection SimplifiableIfStatement
                if (mStack.peek() != null)
                    whereTo = mStack.peek();
                else
                    whereTo = parent; // If the stack has ended allow return to the parent via persistent attribute in enum

                boolean addToStack = false;
                if (whereTo == null)
                    handled = false; // Handle nothing if we have no parent to return to
                else {
                    AbstractScreen<? extends AbstractPresenter> fromScreen = mScreenManager.getScreen(stackTop);
                    // The screen is told whether back leads to its parent. If it does not handle
                    // back itself, the pager moves. Only a jump to the parent is pushed, since a
                    // previous entry is already in the history. Example: history [DIALER, X] with
                    // X below level 1 pops X, peeks DIALER, then goes to DIALER without pushing,
                    // leaving [DIALER].
                    if (fromScreen == null || !fromScreen.onBackPressed(whereTo == parent)) {
                        Bundle bundle = getScreenManager().getCurrentBundle();
                        if (bundle == null)
                            bundle = new Bundle();
                        // When a current bundle exists, that same object receives the origin key
                        // rather than a copy.
                        bundle.putString("KEY_ORIGIN", TAG + "#goBack()");
                        goTo(whereTo, bundle, whereTo == parent ? true : addToStack);
                    } else
                        mStack.push(stackTop); // Push our last screen if we have handled back ourselves
                }
            }

            return handled;
        }

        @Override
        public boolean goUp() {

            boolean handled = false;

            // Up works only below top level: it pops the current screen, goes to its parent and
            // pushes it. At the top it returns false.
            IScreenEnum currentScreen = mStack.peek();
            boolean topLevel = currentScreen != null ? mScreenManager.getHierarchyLevel(currentScreen) == 1 : true;

            if (!topLevel) {
                mStack.pop();
                IScreenEnum parent = currentScreen.getParent();
                Bundle bundle = new Bundle();
                bundle.putString("KEY_ORIGIN", TAG + "#goUp()");
                goTo(parent, bundle, true);
                handled = true;
            }

            return handled;
        }

        @Override
        public void goTo(@NonNull IScreenEnum screenEnum) {
            // Public navigation always pushes the target and reuses the bundle last set through
            // useBundle.
            goTo(screenEnum, getScreenManager().getCurrentBundle(), true);
        }

        // This is a helper method that enables inside-screen navigation
        private void goTo(@NonNull IScreenEnum screenEnum, @Nullable Bundle bundle, boolean addToStack) {
            IScreenEnum currentScreen = mStack.peek();
            // The account templates list is popped before moving on, so a later goBack never
            // returns to it.
            if (currentScreen != null && currentScreen == EScreenList.ACCOUNT_TEMPLATES_LIST)
                mStack.pop();
            if (addToStack)
                mStack.push(screenEnum);
            // The pager index is the tab position of the target screen's set; the adapter replaces
            // that page's content before the pager moves to it.
            int tabIndex = getTabIndex(screenEnum.getScreenSet().getOrdinal());
            mAdapter.putScreen(screenEnum, tabIndex, bundle);
            mPager.setCurrentItem(tabIndex);
        }

        public void clean() {
            // Drops the pager and adapter so they can be collected; the navigation methods need
            // both, so they must not be called afterwards.
            mPager = null;
            mAdapter = null;
        }
    }
}
