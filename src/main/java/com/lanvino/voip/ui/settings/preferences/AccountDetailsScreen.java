/*
 * Shows the account details settings screen, whose content is a fragment from the
 * account_details_screen layout. While the screen is started, the app's navigation screen is
 * hidden, and it is shown again when the screen stops. On destroy, the account details fragment is
 * removed from the activity's fragment manager, but only while the activity is still alive. Screen
 * state is neither saved nor restored.
 */
package com.lanvino.voip.ui.settings.preferences;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.lanvino.voip.uicontroller.EActivityState;

public class AccountDetailsScreen  extends AbstractSettingsScreen{
    
    public AccountDetailsScreen(MainActivity aoMainActivity) {
        super(aoMainActivity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.account_details_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.AccountDetailsScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aoToStorage) {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aoFromStorage) {
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        
        // The toolbar's title text view gets the account details string.
        TextView liTitleTxt = (TextView) mToolbar.findViewById(R.id.screen_toolbar_title);
        liTitleTxt.setText(R.string.tAccountDetails);
        
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The navigation screen is fetched from the screen manager on each call. It stays hidden
        // for as long as this screen is started and is shown again by the matching call in onStop.
        NavigationScreen loScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        loScreen.hideNavigationScreen();
    }

    @Override
    protected void onStop() {
        super.onStop();
        NavigationScreen loScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        loScreen.showNavigationScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // The fragment transaction runs only if the activity exists, is not finishing and is not
        // reported Destroyed by its UI controller; otherwise removal is skipped.
        if(getMainActivity() != null && !getMainActivity().isFinishing() 
                    && getMainActivity().getUIController().getMainActivityState() != EActivityState.Destroyed
         ){
            FragmentManager loFragmentManager = getMainActivity().getFragmentManager(); 
            FragmentTransaction loFragmentTransaction = loFragmentManager.beginTransaction();
            Fragment loAccountDetailsFragment = loFragmentManager.findFragmentById(R.id.accountDetailsFragment);
            loFragmentTransaction.remove(loAccountDetailsFragment);
            // commitAllowingStateLoss lets the removal commit even after the activity has saved
            // its instance state, where a plain commit would throw IllegalStateException.
            loFragmentTransaction.commitAllowingStateLoss(); 
        }
        
    }
    
}
