/*
 * Base class for provisioning dialogs. It keeps the main activity, a login error shared by all
 * instances through a static field, and an exit path that kills the activity and its service.
 * Subclasses implement refresh() to redraw using that error. The options menu is rebuilt to hold
 * only an Exit item, and search requests are refused.
 */
package com.lanvino.voip.ui.provisioning;

import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;

public abstract class ProvisDialogBase extends Dialog {
    
    private static final String LOG_TAG = "ProvisDlgBase";
    
    /**
     * Static, so an error set through any dialog is also seen by dialogs created later.
     */
    protected static String mLoginError = ""; 
    protected MainActivity mMainActivity;

    
    public ProvisDialogBase(MainActivity aMainAct, int aThemeRes)
    {
        super(aMainAct, aThemeRes);
    	mMainActivity = aMainAct;

        
    }
    
    void setError(String aError)
    {
    	mLoginError = aError;
    }
    
    /**
     * Expected to redraw using the current mLoginError; the subclass shown returns itself.
     */
    abstract ProvisDialogBase refresh();
    
    protected void exitApp()
    {
        Log.i(LOG_TAG, "Exiting ProvisDialog");
        mMainActivity.killActivityAndService();
    }
    
    @Override
	public boolean onSearchRequested() {
    	  // Returning false means the search key does nothing while the dialog is open.
    	  return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	super.onCreateOptionsMenu(menu);
        // Clearing first means repeated calls leave only one Exit item.
        menu.clear();
        
        menu.add(0, R.id.miExit, 0, LocalString.getStr(R.string.tExitMenuItem))
        .setIcon(R.drawable.menu_close_clear_cancel);

        MenuItem item = menu.findItem(R.id.miExit);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
        {
            public boolean onMenuItemClick(MenuItem item) 
            {
            	if(mMainActivity != null)
            	{
            		mMainActivity.killActivityAndService();
            	}
                
                // Returning false lets default menu handling continue after the kill.
                return false;
            }
        });
     
    
      
        return true;
    }

}
