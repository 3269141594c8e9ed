/*
 * Shows the advanced settings screen and adds an overflow menu action that resets those settings
 * to their defaults. Choosing the action opens a Yes/No dialog. Yes finds the
 * AdvancedSettingsPrefFragment by its id and calls resetToDefaults on it. The dialog is kept in a
 * field so that onStop can dismiss it. onStop also shows the navigation screen again, which
 * onStart hid. The advanced settings fragment is removed when screen state is saved, under the
 * same activity-alive guard the other settings screens use on destroy.
 */
package com.lanvino.voip.ui.settings.preferences;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.lanvino.voip.uicontroller.EActivityState;

public class AdvancedSettingsScreen extends AbstractSettingsScreen{

    
    //alert dialog
    AlertDialog mResetToDefaultsAlertDialog;
    
    public AdvancedSettingsScreen(MainActivity aoMainActivity) {
        super(aoMainActivity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.advanced_settings_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.AdvancedSettingsScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        
        TextView liTitleTxt = (TextView) mToolbar.findViewById(R.id.screen_toolbar_title);
        liTitleTxt.setText(R.string.tAdvancedSettings);

    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The navigation screen stays hidden while this screen is started and is shown again in
        // onStop.
        NavigationScreen loScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        loScreen.hideNavigationScreen();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        NavigationScreen loScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        loScreen.showNavigationScreen();
        //remove alert dialog
        if(mResetToDefaultsAlertDialog != null && mResetToDefaultsAlertDialog.isShowing()){
            mResetToDefaultsAlertDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();   
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aoToStorage) {
        
        // The fragment is removed here, in onSaveScreenState, and only while the activity is
        // alive; nothing is written to aoToStorage.
        if (getMainActivity() != null && !getMainActivity().isFinishing()
                && getMainActivity().getUIController().getMainActivityState() != EActivityState.Destroyed) {

            FragmentManager mFragmentManager = getMainActivity().getFragmentManager();
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

            Fragment loAdvancedSettingsFragment = mFragmentManager.findFragmentById(R.id.advancedSettingsFragment);
            mFragmentTransaction.remove(loAdvancedSettingsFragment);
            // commitAllowingStateLoss is needed because this runs while state is being saved, when
            // a plain commit would throw IllegalStateException.
            mFragmentTransaction.commitAllowingStateLoss();
        }
        
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aoFromStorage) {
    }
    
    
    @Override
    protected boolean onPrepareOptionsMenu(Menu aoMenu) {
        super.onPrepareOptionsMenu(aoMenu);
        // SHOW_AS_ACTION_NEVER places the reset item in the overflow menu instead of the toolbar.
        // Returning true lets the menu be displayed.
        aoMenu.add(Menu.NONE, R.id.miRestoreToDefaults,  Menu.NONE, R.string.tResetToDefaults).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }
    
    @Override
    protected boolean onOptionsItemSelected(MenuItem aoMenuItem) {
        
        if (aoMenuItem.getItemId() == R.id.miRestoreToDefaults) {
            
            // A fresh dialog is built on every selection and stored in the field, so onStop can
            // reach the one currently showing.
            mResetToDefaultsAlertDialog = new AlertDialog.Builder(getMainActivity()).create();
            mResetToDefaultsAlertDialog.setTitle(R.string.tResetToDefaults);
            mResetToDefaultsAlertDialog.setMessage(LocalString.getStr(R.string.tResetToDefaultsDialogText));          
            mResetToDefaultsAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The fragment is looked up when Yes is pressed, not when the dialog is built,
                    // so the reset goes to whichever fragment is attached under
                    // advancedSettingsFragment at that moment.
                    AdvancedSettingsPrefFragment loAdvancedSettingsFragment = (AdvancedSettingsPrefFragment) getMainActivity().getFragmentManager()
                            .findFragmentById(R.id.advancedSettingsFragment);
                    loAdvancedSettingsFragment.resetToDefaults();
                    dialog.dismiss();
                }
            });
            mResetToDefaultsAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mResetToDefaultsAlertDialog.show();    
            
        } else {
            // Any other item is passed to the base class. The reset item returns true below to
            // mark the selection as consumed.
            return super.onOptionsItemSelected(aoMenuItem);
        }
        return true;
    }

}
