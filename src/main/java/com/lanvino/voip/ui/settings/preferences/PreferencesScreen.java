/*
 * Shows the top-level preferences screen, whose fragment comes from the preferences_screen_p
 * layout. The title is set on the left toolbar. The navigation screen is hidden from start to
 * stop. On destroy, the preferences fragment is removed when the activity is still alive, and
 * screen state save and restore do nothing.
 */
package com.lanvino.voip.ui.settings.preferences;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.lanvino.voip.uicontroller.EActivityState;

public class PreferencesScreen extends AbstractSettingsScreen {
    
    public PreferencesScreen(MainActivity aoMainActivity) {
        super(aoMainActivity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.preferences_screen_p;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.PreferencesScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
               
        //edit toolbar title 
        mToolbarLeft.setTitle(R.string.tPreferences);  
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The navigation screen is hidden while this screen is started; onStop shows it again.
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
        // The fragment is removed only if the activity exists, is not finishing and is not
        // reported Destroyed; otherwise the transaction is skipped.
        if (getMainActivity() != null && !getMainActivity().isFinishing()
                && getMainActivity().getUIController().getMainActivityState() != EActivityState.Destroyed) {

            FragmentManager mFragmentManager = getMainActivity().getFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

            Fragment loPreferencesFragment = mFragmentManager.findFragmentById(R.id.screen_fragment_preferences);
            mFragmentTransaction.remove(loPreferencesFragment);
            // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws once
            // the activity's state has been saved.
            mFragmentTransaction.commitAllowingStateLoss();
        }   
    }
    
    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aoToStorage) {   
    }
    
    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aoFromStorage) {
    }


}
