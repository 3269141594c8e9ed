/*
 * Base for settings screens built on the platform PreferenceFragment. It inflates a preference
 * XML, fills each preference from an application setting through the abstract get/set hooks, and
 * writes the values back when the fragment stops. A preference is tied to its setting through the
 * settings controller's GUI key map, which turns a preference key into an IGuiKey whose tag is the
 * setting object passed to the hooks. onCreate runs in a fixed order: load the XML, let the
 * subclass init, build the key-to-parent map, connect to the UI controller, apply visibilities and
 * load values. Hiding and restoring detach a preference from the parent recorded in that map and
 * re-add it later. The class also shows urgent status messages or the send-log flow, recolors
 * preference screens, and handles the storage permission round trip for ringtone preferences.
 */
package com.lanvino.voip.ui.settings.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.settings.preferences.core.CustRingtonePref2;
import com.lanvino.voip.ui.settings.preferences.core.CustomRingtonePreference;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class SettingsFragmentBase extends PreferenceFragment 
        implements INotificationsUiControllerObserver, ISettingsUiObserver, 
        Preference.OnPreferenceClickListener, IPermissionCallback {
	
	private static final String LOG_TAG = "SettingsFragmentBase"; 
	/**
	 * String resource id of a preference key to click once the next instance connects; 0 means
	 * none. It is static, so it outlives the instance that sets it. onConnected resets it before
	 * clicking, so the click is used up once.
	 */
	protected static int smPrefKeyIdToEmulateClickAfterRestart = 0;	
	
    /**
     * Fetched lazily from the hosting MainActivity; see getUIController.
     */
    protected IUIController mUiController = null;
    /**
     * Set in onConnected. Every value read and write, GUI key lookup and settings observer
     * registration goes through it, so the tree walks below need onConnected to have run first.
     */
    protected ISettingsUiCtrlActions mSettingsUiCtrl;
	
	// map from preference key to preference group key
	private HashMap<String,String> mPrefGroupMap = null;
	
	/**
	 * True from onStart until onStop.
	 */
	private boolean mIsActive;
	
	/**
	 * Send-log helper. It is null until setBriaSendLog sets it or the first urgent send-log
	 * message creates it. Pause and stop events are forwarded to it.
	 */
	private BriaSendLog mBSL;

	/**
	 * Dialog opened by showNotificationDialog, kept so a newer message can replace it and onResume
	 * can re-show it. mDialogShowing stays true until its OK button is pressed.
	 */
	private AlertDialog mDialog;
	private boolean mDialogShowing;

	// workaround used to correct a bug in which when the user does 2 successive fast touches (doubletap) on a Preference, it is registered as 1 touch on the Preference 
	// and 1 touch on the corresponding Preference Item in the child PreferenceScreen (so in this way the user ends up in the child PreferenceScreen)
	// the workaround is to temporarily disable the Preference and re-enable it which will enforce that it will not get any touch events
	// for the time being it is integrated only for Preferences that are only used to display info
	
	protected boolean mSaveSettingsOnStop = true;
	
	/**
	 * Raw list of HiddenSettings records, created on first use, with one entry per HideSetting
	 * call that found its key. restoreHiddenSetting removes the record it consumes.
	 */
	protected ArrayList hiddenSettingsList = null;
	
    /**
     * Subclass hook called in onCreate after the XML is loaded and before the parent map is built,
     * so preferences it adds or removes here are reflected in that map.
     */
    protected abstract void init();
    
    protected abstract int getPreferencesXmlResId();
    
    /**
     * Visibility per GUI key, applied once in onConnected. A preference whose key has no entry is
     * treated as Enabled, and a null map skips the whole pass.
     */
    protected abstract Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities();
    
    /**
     * These four hooks convert between a preference and its setting: setting is the tag of the
     * preference's IGuiKey and prefName is the preference key. Checkboxes use the bool pair; list,
     * edit-text and ringtone preferences use the string pair.
     */
    protected abstract boolean getBoolValue(Object setting, String prefName);
    protected abstract String getStringValue(Object setting, String prefName);
    protected abstract void setBoolValue(Object setting, String prefName, boolean val);
    protected abstract void setStringValue(Object setting, String prefName, String val);

    /**
     * The host activity must be a MainActivity, or the cast throws ClassCastException. A null
     * controller is only logged, so callers still receive null and must cope with it.
     */
    public final IUIController getUIController() {

        if (mUiController == null) {
            final MainActivity mainAct = (MainActivity) getActivity();
            mUiController = mainAct.getUIController();
            if (mUiController == null) {
            	Log.e(LOG_TAG, "mUiController is null !");
            }
        }
        
        return mUiController;
    }

    /**
     * Final so subclasses customise through init and the abstract hooks instead. The parent map is
     * built from the complete tree before onConnected hides anything, because hidePreference and
     * EnablePreference can only find a preference's parent through that map.
     */
    @SuppressLint("InlinedApi") 
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "pref: SettingsFragmentBase::onCreate() called");
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(getPreferencesXmlResId());
              
        this.init();
        
        mPrefGroupMap = this.createPreferenceGroupMap();
        
		this.recolorScreen();
		
        // Any send-log helper is dropped here; onNewStatusMessage recreates it on demand.
        mBSL = null;
        
        mUiController = this.getUIController();
        // Connecting synchronously inside onCreate means the settings controller and observers are
        // ready before the fragment's view is created.
        this.onConnected(mUiController);        	
    }
    
    /**
     * Reads the mUiController field rather than the parameter, so the field must be set first, as
     * onCreate does. Visibilities are applied before values are loaded, so preferences detached as
     * Hidden are not reached by updateValues.
     */
    protected void onConnected(IUIController uiCtrl) {
    	Log.d(LOG_TAG, "pref: SettingsFragmentBase::onConnected()");
    	 
        mSettingsUiCtrl = mUiController.getSettingsUICBase().getUICtrlEvents();

        //update initial visibility
        final Map<IGuiKey, EGuiVisibility> visibilities = this.getPreferenceVisibilities();
        this.updateVisibilities(visibilities);
                
        mUiController.getStatusBarUICBase().getObservable().attachObserver(this);
        // Subscribes to the five groups listed; each resulting onSettingsChanged reloads every
        // preference value on the screen.
        mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{
                ESettingGroup.MediaSettings,
                ESettingGroup.TravStrategySettings,
                ESettingGroup.OtherSettings,
                ESettingGroup.SipSettings,
                ESettingGroup.LoggingSettings
                });
          
        this.updateValues();
        
        // The pending click runs after values are loaded, so the screen it opens shows current
        // values. The static id is cleared before the click, so it is consumed even if the click
        // fails.
        if ( smPrefKeyIdToEmulateClickAfterRestart != 0 ) { 
            final Preference prefScreen = this.findPreference( LocalString.getStr( smPrefKeyIdToEmulateClickAfterRestart ) );
            smPrefKeyIdToEmulateClickAfterRestart = 0;
            this.emulateClickOnPreference( prefScreen );        	
        }
        
    }
    
    /**
     * Passing false skips saving on the next onStop only, because onStop sets the flag back to
     * true afterwards.
     */
    public void setSaveSettingsOnStop( boolean val ) {
    	
    	mSaveSettingsOnStop = val;    	
    }
    
    @Override
    public void onPause() {
    	Log.d(LOG_TAG, "pref: SettingsFragmentBase::onPause()");
        // Forwards the pause to the send-log helper when one exists.
        if (mBSL != null) {
            mBSL.activityPaused();
        }    	
        super.onPause();
    }
    
    @Override
    public void onStop(){
    	Log.d(LOG_TAG, "pref: SettingsFragmentBase::onStop()");

        // Values are written back on stop rather than on each change. saveValues walks only
        // attached preferences, so hidden ones are not written.
        if ( mSaveSettingsOnStop ) {
        	this.saveValues();
        }
        
        if (mBSL != null) {
            mBSL.activityStopped();
        }

        super.onStop();

        mIsActive = false;
		mSaveSettingsOnStop = true;

        Log.d(LOG_TAG, "onStop() called");
    }
    
    @Override
    public void onStart() {
        super.onStart();

        mIsActive = true;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Recolors on every resume so colors changed while away take effect, then re-shows a
    	// notification dialog left open.
    	this.recolorScreen();
        AlertDialogBringToFront();
    }
    
    @Override
    public void onDestroy() {
        // Observers are detached only when a controller was obtained. When mUiController is set,
        // onCreate has already set mSettingsUiCtrl through onConnected.
        if (mUiController != null) {
            mUiController.getStatusBarUICBase().getObservable().detachObserver(this);
            mSettingsUiCtrl.detachObserver(this);
        }

		recolorScreen();
		super.onDestroy();
    }

    /**
     * Makes this fragment the click listener for each preference key given as a string resource
     * id. Every id must name a preference on this screen, or findPreference returns null and the
     * call throws NullPointerException.
     */
    protected void setClickablePreferences(int[] prefKeyIds) {
        for (int prefKeyId : prefKeyIds) {
        	final Preference pref = this.findPreference(LocalString.getStr(prefKeyId));
        	pref.setOnPreferenceClickListener(this);
        }    	
    }
    
    
    /**
     * Built once from the root screen, so preferences added to the tree after onCreate have no
     * entry and cannot be hidden or re-added through it.
     */
    private HashMap<String,String> createPreferenceGroupMap() {
    	
    	final HashMap<String,String> hashMap = new HashMap<String,String>();
    	
        final PreferenceScreen rootPreferenceScreen = this.getPreferenceScreen();

    	// add children preferences of PreferenceScreen to the map
    	this.addChildrenToMap(rootPreferenceScreen, hashMap);
    	
    	return hashMap;    	
    }
    
    /**
     * recursive method used to add the preferences that are children of a PreferenceGroup to the hashMap and (recursively) to the hashMaps corresponding to child PreferenceGroups.
     * @param prefGroup
     * @param hashMapToFill
     */
    private void addChildrenToMap(PreferenceGroup prefGroup, HashMap<String,String> hashMapToFill) {
    	
    	// Each direct child is mapped to this group's key before groups are descended into, so
    	// every preference at any depth points to its immediate parent. If this group has no key,
    	// its children map to null and hidePreference cannot detach them later.
    	final int cnt = prefGroup.getPreferenceCount();
    	
    	final String prefGroupKey = prefGroup.getKey();    	
    	if (prefGroupKey==null) {
    		Log.e(LOG_TAG, "unexpected case: found PreferenceGroup without key!; prefGroup's title=="+ prefGroup.getTitle() );
    	}    	
    	
    	for (int i=0; i<cnt; i++) {
    		
    		final Preference prefI = prefGroup.getPreference(i);
    		
    		// When two preferences share a key, the one walked later overwrites the earlier entry.
    		hashMapToFill.put( prefI.getKey(), prefGroupKey );
    		
    		if ( prefI instanceof PreferenceGroup ) {
    			
    	    	this.addChildrenToMap( ( PreferenceGroup ) prefI, hashMapToFill );
    		} 
    	}
    }
    
    /**
     * hides a setting based on its preference name
     */
    public void HideSetting( final IGuiKey key ) {
    	
    	// The search starts at the root screen, so the key may sit at any depth.
    	this.forceHideSetting( this.getPreferenceScreen(), key.getPrefName() );
    }
    
    /**
     * Depth-first search that detaches the preference whose key matches. At the level holding the
     * match it records the sibling keys walked so far. Sub-groups are searched before their own
     * key is appended, and each level keeps its own list.
     */
    private void forceHideSetting( PreferenceGroup prefGroup, final String pref_key ) {
    	
    	final String prefGroupKey = prefGroup.getKey();    	
    	if (prefGroupKey == null) {
    		Log.e(LOG_TAG, "unexpected case: found PreferenceGroup without key!; prefGroup's title=="+ prefGroup.getTitle() );
    	}
    	
    	ArrayList localSettingsList = new ArrayList();
    	
    	for (int i=0; i < prefGroup.getPreferenceCount(); i++) {
    		
    		final Preference prefI = prefGroup.getPreference(i);	    		
    		final String PrefKeyI = prefI.getKey();	    		

    		if (PrefKeyI==null) {
    			Log.e(LOG_TAG, "unexpected case: found Preference without key!; pref's title==" + prefI.getTitle() );
    		} else {
    			if ( prefI instanceof PreferenceGroup ) {
        			this.forceHideSetting( ( PreferenceGroup ) prefI, pref_key );
        		}

	    		// Added before the match test, so the list ends with the hidden key itself. For
	    		// siblings A, B, X, hiding X records [A, B, X].
	    		localSettingsList.add( PrefKeyI );
	    		
	    		if ( PrefKeyI.equals( pref_key ) ) {
	    			if ( hiddenSettingsList == null ) {
	    				hiddenSettingsList = new ArrayList();
	    			}
	    			
	    			hiddenSettingsList.add ( new HiddenSettings( pref_key, localSettingsList, prefI ) );
	    			
	    			// Returns after the first match at this level; a match inside a sub-group does
	    			// not stop the walk of the levels above it.
	    			this.hidePreference( prefI );
    				return;
	    		}
    		}
    	}
    }    

    /**
     * restores a setting previously hidden by HideSetting(), based on its preference name
     */
    public boolean restoreHiddenSetting( final IGuiKey key ) {
    	
    	// Uses the first record for the key and retries with earlier sibling keys. With [A, B, X]
    	// the index starts at 2 and looks for X, which is detached, so that try fails. The index
    	// drops to 1, B is found and the preference is re-added. A failure at index 0 ends the
    	// loop. The record is removed and true is returned either way; false means no record
    	// matched.
    	if ( hiddenSettingsList != null ) {
    		for ( int i = 0; i < hiddenSettingsList.size(); i++ ) {
    			HiddenSettings hset = ( HiddenSettings ) hiddenSettingsList.get( i );
    			
    			Log.i(LOG_TAG, "Insert " + hset.getSettingName() + " Find prev: " + hset.getPrevKey() );
    			
    			if ( TextUtils.equals( hset.getSettingName(), key.getPrefName() ) ) {
    				// try to restore after the previous setting,
    				// then walk further back if that one can't be found
    				while ( this.forceRestoreSetting( this.getPreferenceScreen(), hset ) == false ) {
    					Log.i(LOG_TAG, "Can't find prev: " + hset.getPrevKey() );    	
    					if ( hset.decreasePrevIndex() ) {
        					Log.i(LOG_TAG, "new prev: " + hset.getPrevKey() );
    					} else {
            				Log.i(LOG_TAG, "new prev: NULL return" );
    						break; // no more restore tries possible
    					}
    				}

    				hiddenSettingsList.remove( i );

    				return true;
    			}
    		}
    	} else {
    		Log.e(LOG_TAG, "no settings forced hidden" );
    	}

    	return false;
    }    

    
    /**
     * Searches the whole tree for the record's current previous key, and finding it triggers
     * EnablePreference on the stored preference. The previous key only decides whether restoring
     * happens. EnablePreference re-adds to the parent taken from mPrefGroupMap and does not use
     * that key for placement. Results from sub-groups are or-ed in.
     */
    private boolean forceRestoreSetting( PreferenceGroup prefGroup, HiddenSettings hset ) {

    	final String prefGroupKey = prefGroup.getKey();    	
    	if (prefGroupKey == null) {
    		Log.e(LOG_TAG, "unexpected case: found PreferenceGroup without key!; prefGroup's title==" );
    	}
    	
    	boolean result = false;

    	for ( int i = 0; i < prefGroup.getPreferenceCount(); i++ ) {
    		
    		final Preference prefI = prefGroup.getPreference(i);	    		
    		final String PrefKeyI = prefI.getKey();	    		
    		if (PrefKeyI == null) {
    			Log.e(LOG_TAG, "unexpected case: found Preference without key!; pref's title==" + prefI.getTitle() );
    		} else {
    			if ( prefI instanceof PreferenceGroup ) {
    				result |= this.forceRestoreSetting( ( PreferenceGroup ) prefI, hset );
        		}

    			String name = hset.getPrevKey();
	    		if ( PrefKeyI.equals( name ) ) {
	    			
	    			this.EnablePreference( hset.getPreference() );
	    			
	    			return true;
	    		}

    		}
    	}
    	
    	return result;
    }    
    
    protected void updateVisibilities(Map<IGuiKey, EGuiVisibility> visibilities) {

        final PreferenceScreen rootPrefScreen = this.getPreferenceScreen();
        
        this.updateChildPreferenceVisibilities(rootPrefScreen, visibilities);
        
    }
    
	private void updateChildPreferenceVisibilities(PreferenceGroup prefGroup, Map<IGuiKey, EGuiVisibility> visibilities) {

		if (visibilities==null) {
			Log.w(LOG_TAG, "Parameter visibilities is null!");
			return;
		}
    	
    	final String prefGroupKey = prefGroup.getKey();    	
    	if (prefGroupKey == null) {
    		Log.e(LOG_TAG, "unexpected case: found PreferenceGroup without key!; prefGroup's title=="+ prefGroup.getTitle() );
    	}
    	
    	// Walks backwards because hidePreference removes children from this group during the loop.
    	// Going from the end keeps the indices of the children not yet visited valid.
    	for (int i = prefGroup.getPreferenceCount()-1; i>=0; i--) {
    		
    		final Preference prefI = prefGroup.getPreference(i);
    		final String prefKeyI = prefI.getKey();	    		
    		if (prefKeyI == null) {
    			Log.e(LOG_TAG, "unexpected case: found Preference without key!; pref's title==" + prefI.getTitle() );
    			continue;
    		}
    		
    		// The preference key is mapped to its IGuiKey, which is then looked up in the
    		// visibility map; a missing entry falls back to Enabled after logging.
    		EGuiVisibility vis = visibilities.get( mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKeyI) );
    		if (vis == null) {
    			Log.e(LOG_TAG, "unexpected case: (eVis==null) " + prefKeyI );
    			vis = EGuiVisibility.Enabled;
    		}
    		
			this.updateVisibilityOfPref(prefI, vis);
    		
    		// Only enabled groups are descended into, so the children of hidden or read-only
    		// groups keep their state without their own entries being applied.
    		if (prefI instanceof PreferenceGroup && vis == EGuiVisibility.Enabled) {
    			this.updateChildPreferenceVisibilities((PreferenceGroup) prefI, visibilities);
    		}
    	}
    	
    	// Checked after the loop, so a category emptied by the hides above is detached as well.
    	// The root screen is not a category and is always kept.
    	final int cnt = prefGroup.getPreferenceCount();
    	if (cnt == 0 && prefGroup instanceof PreferenceCategory) {
    		// if all the preferences in the category have been removed, the category goes away too
    		this.hidePreference(prefGroup);
    		return;
    	}
    	
	}

	/**
	 * Enabled leaves the preference untouched; it does not re-enable or re-attach a preference
	 * changed earlier.
	 */
	private void updateVisibilityOfPref(Preference pref, EGuiVisibility eVis) {
		
		if (pref == null) {
			Log.e(LOG_TAG, "unexpected case: pref==null)");
			return;
		}
		
		switch (eVis) { 
			case Enabled:
				break; 
			case Hidden:
				this.hidePreference(pref);
				break; // hide the preference
			case Readonly:
				pref.setEnabled(false);
				break;
			default:
				break;    	
		}
    }
	
	
	/**
	 * only works if pref was previously deleted using hidePreference()
	 * @param pref
	 */
	public void EnablePreference(Preference pref) {
		
		// Re-attaches a preference to the parent group recorded for its key in mPrefGroupMap. The
		// parent must itself still be attached, because it is looked up with findPreference from
		// the root. Empty keys, unmapped keys and parents that cannot be found are logged and
		// ignored.
		final String prefKey = pref.getKey();    	
    	if ( TextUtils.isEmpty( prefKey ) ) {
    		Log.e(LOG_TAG, "unexpected case: preference without key");
    		return;
    	}
    	
    	final String parentPrefGroupKey = mPrefGroupMap.get(prefKey);
    	if (parentPrefGroupKey == null) {
    		Log.e(LOG_TAG, "could not find parent PreferenceGroup of preference with key==" + prefKey );
    		return;
    	}
    	
    	final PreferenceGroup parentPrefGroup = (PreferenceGroup) this.findPreference(parentPrefGroupKey); 
    	if ( parentPrefGroup == null) {
    		Log.e(LOG_TAG, "could not find PreferenceGroup with key==" + parentPrefGroupKey );
    		return;    		
    	}
    	
    	boolean bRetVal = parentPrefGroup.addPreference(pref);
    	if (!bRetVal) {
    		Log.e(LOG_TAG, "could not remove preference "+prefKey+" from parent "+parentPrefGroupKey );
			return;	    		
    	}
	}

	/**
	 * method used to remove Preference from parent Preference Group (and thus hide it across the whole screen)
	 * @param pref
	 */
	protected void hidePreference(Preference pref) {
		
		// Detaches the preference from the parent recorded in mPrefGroupMap. Callers such as
		// HiddenSettings keep the Preference object, which lets EnablePreference add it back
		// later.
		final String prefKey = pref.getKey();    	
    	if ( TextUtils.isEmpty( prefKey ) ) {
    		Log.e(LOG_TAG, "unexpected case: preference without key");
    		return;
    	}
    	
    	final String parentPrefGroupKey = mPrefGroupMap.get(prefKey);
    	if (parentPrefGroupKey == null) {
    		// the parent prefGroup could not be found in the hashMap
    		Log.e(LOG_TAG, "could not find parent PreferenceGroup of preference with key==" + prefKey );
    		return;
    	}
    	
    	final PreferenceGroup parentPrefGroup = (PreferenceGroup) this.findPreference(parentPrefGroupKey); 
    	if (parentPrefGroup == null) {
    		Log.e(LOG_TAG, "could not find PreferenceGroup with key==" + parentPrefGroupKey );
    		return;    		
    	}
    	
    	boolean bRetVal = parentPrefGroup.removePreference(pref);
    	if (!bRetVal) {
    		Log.e(LOG_TAG, "could not remove preference "+prefKey+" from parent "+parentPrefGroupKey );
			return;	    		
    	}
	}

	
	/**
	 * hides all PreferenceCategories that have no children
	 */
	protected void hideAllPrefCategoriesWithoutChildren(PreferenceGroup prefGroup) {

		// Walks backwards for the same reason as the visibility pass. A category that only becomes
		// empty during this walk is not removed in the same pass, because its child count is
		// tested before its children are visited.
		for (int i = prefGroup.getPreferenceCount()-1; i>=0; i--) {
			
			Preference prefI = prefGroup.getPreference(i);
			PreferenceCategory prefCategI;
			
			if ( prefI instanceof PreferenceCategory
					&& ( prefCategI = (PreferenceCategory) prefI ).getPreferenceCount() == 0 ) {
				this.hidePreference(prefCategI);					
			} else if (prefI instanceof PreferenceGroup) {
				this.hideAllPrefCategoriesWithoutChildren((PreferenceGroup) prefI);
			}
		}		
	}

    protected void updateValues() {
        
        final PreferenceScreen rootPrefScreen = this.getPreferenceScreen();
        
        this.updateValuesForChildPrefs(rootPrefScreen);        
    }

    
	/**
	 * Groups are descended into, and every other preference gets its value from its setting
	 * through updatePreferenceValue.
	 */
	private void updateValuesForChildPrefs(PreferenceGroup prefGroup) {
    	
    	final int cnt = prefGroup.getPreferenceCount();
    	
    	for (int i=0; i<cnt; i++) {
    		
    		Preference prefI = prefGroup.getPreference(i);

    		if ( "NatTravStrategy_PrefKey".equals( prefI.getKey() ) ) {
    			final String dummy = prefI.getKey();
    			if ( dummy == null ) {
    				prefI.setKey( dummy );
    			}
    		}
    		
    		if (prefI instanceof PreferenceGroup) {
    			
    			this.updateValuesForChildPrefs( ( PreferenceGroup ) prefI );
    		} else {
    		
    			this.updatePreferenceValue(prefI);
    		}
    	}    	
    }

    /**
     * The first matching branch wins, so a class that extends more than one listed type is handled
     * by the earliest one. Preference types not listed are left unchanged.
     */
    private void updatePreferenceValue(Preference prefI) {

        if (prefI instanceof CheckBoxPreference) {
        	this.updateValueOfCheckBoxPreference( (CheckBoxPreference) prefI );
        } else if (prefI instanceof CustRingtonePref2 ) {
        	this.updateValueOfCustRingTonePref2( (CustRingtonePref2) prefI );        	
        } else if (prefI instanceof ListPreference ) { // IMPORTANT: order matters i.e. Preference types must be checked in correct order since most subclasses are instanceof Preference as well
        	this.updateValueOfListPreference( (ListPreference) prefI );
        } else if (prefI instanceof EditTextPreference ) {
        	this.updateValueOfEditTextPreference( (EditTextPreference) prefI );
        } else if (prefI instanceof CustomRingtonePreference) {
        	this.updateValueOfRingtonePreference( (CustomRingtonePreference) prefI );
        }

	}
    

    /**
     * Each loader maps the preference key to its GUI key and passes that key's tag to the hook.
     * The loaders do not check for a missing GUI key, so every value-bearing preference on the
     * screen needs one.
     */
    private void updateValueOfEditTextPreference(
			EditTextPreference editTextPref) {
		
		final String prefKey = editTextPref.getKey();

		final Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey).getTag();
		
		final String val = this.getStringValue( setting, prefKey );

		editTextPref.setText(val);

	}

	private void updateValueOfCustRingTonePref2(
			CustRingtonePref2 ringtonePref) {
		
		final String prefKey = ringtonePref.getKey();

		final Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey).getTag();
		
		final String val = this.getStringValue( setting, prefKey );
		
		// The document-authority result is only logged; the branch below is decided by the
		// substring test in isExternalStorage.
		Uri myUri = Uri.parse( val );
		Log.d(LOG_TAG, "isExternalStorageDocument(uri) Dorne: " + isExternalStorageDocument(myUri));
		
		if ( this.isExternalStorage( val ) ) {
        	// External ringtones need read permission. With permission the value is set now.
        	// Without it, the preference and value are kept in fields and applied in
        	// onExplanationDialogResult once the explanation is accepted.
        	if ( PermissionHandler.checkPermission( getActivity(), "android.permission.READ_EXTERNAL_STORAGE" ) ) {
        		ringtonePref.setValue(val);        		
        	} else {
        		mSavedRingtone2Uri = val; mSavedRingtone2Pref = ringtonePref;
        		PermissionHandler.requestPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE", 
    				GlobalConstants.CP_PERMISSION_READ_EXTERNAL_RINGTONE2, LocalString.getStr( R.string.tRingtoneFromExtPermMissingExpl  ),
    				(MainActivity) getActivity() ); 
        	}
        } else {        	
        	// Other locations are set directly. A SecurityException while setting is logged, and
        	// permission is requested only if it is not yet granted.
        	try {
        		ringtonePref.setValue(val);
        	} catch ( SecurityException ex ) {
        		Log.e( LOG_TAG, ex.getMessage(), ex );
            	if ( PermissionHandler.checkPermission( getActivity(), "android.permission.READ_EXTERNAL_STORAGE" ) == false ) {
            		PermissionHandler.requestPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE", 
        				GlobalConstants.CP_PERMISSION_READ_EXTERNAL_RINGTONE2, LocalString.getStr( R.string.tRingtoneFromExtPermMissingExpl  ),
        				(MainActivity) getActivity() );        		  
            	}
        	}
        }
	}

	private void updateValueOfRingtonePreference(CustomRingtonePreference ringtonePref) {
			
		final String prefKey = ringtonePref.getKey();

		final Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey).getTag();
		
		final String val = this.getStringValue( setting, prefKey );

		Uri myUri = Uri.parse( val );
		Log.d(LOG_TAG, "isExternalStorageDocument(uri) Dorne: " + isExternalStorageDocument(myUri));

		if ( this.isExternalStorage( val ) ) {
        	if ( PermissionHandler.checkPermission( getActivity(), "android.permission.READ_EXTERNAL_STORAGE" ) ) {
        		ringtonePref.setRingtoneUriStr(val);        		
        	} else {
        		// Same flow as the CustRingtonePref2 loader, using its own request code and saved
        		// fields. Here the SecurityException path also stores the value and preference
        		// before requesting.
        		mSavedRingtoneUri = val; mSavedRingtonePref = ringtonePref;
        		PermissionHandler.requestPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE", 
    				GlobalConstants.CP_PERMISSION_READ_EXTERNAL_RINGTONE, LocalString.getStr( R.string.tRingtoneFromExtPermMissingExpl  ),
    				(MainActivity) getActivity() ); 
        	}
        } else {        	
        	try {
        		ringtonePref.setRingtoneUriStr(val);
        	} catch ( SecurityException ex ) {
        		Log.e( LOG_TAG, ex.getMessage(), ex );
            	if ( PermissionHandler.checkPermission( getActivity(), "android.permission.READ_EXTERNAL_STORAGE" ) == false ) {
            		mSavedRingtoneUri = val; mSavedRingtonePref = ringtonePref;
            		PermissionHandler.requestPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE", 
        				GlobalConstants.CP_PERMISSION_READ_EXTERNAL_RINGTONE, LocalString.getStr( R.string.tRingtoneFromExtPermMissingExpl  ),
        				(MainActivity) getActivity() );        		  
            	}
        	}
        }
	}

    private boolean isExternalStorage(String uriPath)
    {
    	Log.d(LOG_TAG, "uriPath: " + uriPath);
    	if (uriPath == null)
    		return false;
    	return (
        		(uriPath.contains("/external/"))
        		|| uriPath.contains("/externalstorage/")
        		|| uriPath.contains(".external.")
        		|| uriPath.contains(".externalstorage.")
        );
	 
    }
    
	/**
	 * Checks if the [given] Uri references an external storage file 
	 */
	private static boolean isExternalStorageDocument(Uri uri) {
		return (uri != null) && "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	private void updateValueOfListPreference(ListPreference listPref) {
		
		final String prefKey = listPref.getKey();

		final Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey).getTag();
		
		final String val = this.getStringValue( setting, prefKey );
		
        listPref.setValue(val);		
	}

	private void updateValueOfCheckBoxPreference(CheckBoxPreference checkBoxPref) {

		final String prefKey = checkBoxPref.getKey();

		final Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey).getTag();
		
		final boolean val = this.getBoolValue( setting, prefKey );
		
    	checkBoxPref.setChecked(val);	
	}

    /**
     * @return		Collection of all settings that are represented by (child) Preferences of this Preference Screen   
     */
    protected Set<Object> getAllSettings() {
    	
    	// A HashSet, so a setting backed by several preferences appears once. Preferences whose
    	// GUI key has a null tag are left out, and only attached preferences are visited, so
    	// hidden ones are missing.
    	final HashSet<Object> result = new HashSet<Object>();
    	
        final PreferenceScreen rootPrefScreen = this.getPreferenceScreen();
        
        this.populateSettings(rootPrefScreen, result);	
        
		return result;
    }
    

	private void populateSettings(PreferenceGroup prefGroup, HashSet<Object> result) {
		
    	final int cnt = prefGroup.getPreferenceCount();
    	
    	for (int i=0; i<cnt; i++) {
    		
    		final Preference prefI = prefGroup.getPreference(i);
    		
    		if (prefI instanceof PreferenceGroup) {
    			
    			this.populateSettings( ( PreferenceGroup ) prefI, result);
    		} else {
    			final Object setting = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefI.getKey()).getTag();
    			if (setting != null) {
    				result.add(setting);
    			}
    		}
    	}
		
	}


    /**
     * save values of all settings from the fragment
     */
    protected void saveValues() {
        
        final PreferenceScreen rootPrefScreen = this.getPreferenceScreen();
        
        this.saveValuesFromChildPrefs(rootPrefScreen);
    	
    }


	private void saveValuesFromChildPrefs(PreferenceGroup prefGroup) {
		
    	final int cnt = prefGroup.getPreferenceCount();
    	
    	for (int i=0; i<cnt; i++) {
    		
    		final Preference prefI = prefGroup.getPreference(i);
    		if (prefI instanceof PreferenceGroup) {
    			
    			this.saveValuesFromChildPrefs((PreferenceGroup) prefI);
    		} else {
    		
    			this.saveValueFromPref(prefI);
    		}
    	}

	}

	
	private void saveValueFromPref(Preference pref) {
		
        if (pref instanceof CheckBoxPreference) {
        	this.saveValueFromCheckBoxPreference((CheckBoxPreference) pref);
        } else if (pref instanceof ListPreference ) { // IMPORTANT: order matters i.e. Preference types must be checked in correct order since most subclasses are instanceof Preference as well
        	this.saveValueFromListPreference((ListPreference) pref);
        } else if (pref instanceof EditTextPreference ) {
        	this.saveValueFromEditTextPreference((EditTextPreference) pref);
        } else if (pref instanceof CustomRingtonePreference) {
        	this.saveValueFromRingtonePreference((CustomRingtonePreference) pref);
        }
		
	}

	/**
	 * Each saver looks up the GUI key and logs and skips the preference when none is defined, so a
	 * preference without a matching setting is never written.
	 */
	private void saveValueFromEditTextPreference(
			EditTextPreference editTextPref) {

		final String prefKey = editTextPref.getKey();
		final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);
		
		if (guiKey == null) {
			Log.e(LOG_TAG, "Gui key not defined for preference: " + prefKey);
		} else {

			final Object setting = guiKey.getTag();			
			final String val = editTextPref.getText();			
			this.setStringValue( setting, prefKey, val );
		}
		
	}

	private void saveValueFromListPreference(ListPreference listPref) {

		final String prefKey = listPref.getKey();
		final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);
		
		if (guiKey == null) {
			Log.e(LOG_TAG, "Gui key not defined for preference: " + prefKey);
		} else {

			final Object setting = guiKey.getTag();
			
			final String val = listPref.getValue();
			
			this.setStringValue( setting, prefKey, val );
		}
		
	}

	private void saveValueFromCheckBoxPreference(CheckBoxPreference checkBoxPref) {

		final String prefKey = checkBoxPref.getKey();
		final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);
		
		if (guiKey == null) {
			Log.e(LOG_TAG, "Gui key not defined for preference: " + prefKey);
		} else {
			
			final Object setting = guiKey.getTag();
			final boolean val = checkBoxPref.isChecked();			
			this.setBoolValue( setting, prefKey, val );
		}

	}

	private void saveValueFromRingtonePreference(
			CustomRingtonePreference ringtonePref) {
		
		final String prefKey = ringtonePref.getKey();
		final IGuiKey guiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefKey);
		
		if (guiKey == null) {
			Log.e(LOG_TAG, "Gui key not defined for preference: " + prefKey);
		} else {
			
			final Object setting = guiKey.getTag();
			final String val = ringtonePref.getRingtoneUriStr();			
			this.setStringValue( setting, prefKey, val );
		}
	}

    /**
     * Keeps the helper for pause, stop and resume forwarding and also hands it to the status bar
     * controller.
     */
    protected void setBriaSendLog(BriaSendLog bsl) {
        
        mBSL = bsl;
        
        getUIController().getStatusBarUICBase().getUICtrlEvents().setBriaSendLog(bsl);
    }        
    
    /**
     * Replaces any open notification dialog. The dialog cannot be cancelled with back, so it stays
     * until OK, which clears mDialog and mDialogShowing.
     */
    public void showNotificationDialog(String title, String message) {
        Log.d(LOG_TAG, "SettingsActivityBase::showNotificationDialog called");
        if (mDialog != null) mDialog.dismiss();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
        alertDialogBuilder.setTitle(title).setMessage(message)               
            .setCancelable(false).setPositiveButton(LocalString.getStr(R.string.tOk),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                   mDialog.dismiss();                   
                   mDialog = null;
                   mDialogShowing = false;
                }
            });
        mDialog = alertDialogBuilder.create();
        mDialog.show();
        mDialogShowing = true;
    }    
    
    /**
     * Hiding and then showing re-displays the same pending dialog on resume. With no pending
     * dialog, an existing send-log helper re-shows its success display instead.
     */
    private void AlertDialogBringToFront() {
        Log.d(LOG_TAG, "AlertDialogBringToFront called");        
        // this is workaround for Android OS issue
        // sometimes in tablet alert dialog vanishes after run from background on foreground
        if (mDialog != null && mDialogShowing) {
            mDialog.hide();
            mDialog.show();
        } else {
            if (mBSL != null) { // this is special case on force close log confirmation
                mBSL.showLogSuccess();
            }
        }
    }
    
    // INotificationsUiControllerObserver implementation
    @Override
    public void onBarStatusPresenceChanged(String presence) {
    }

    @Override
    public void onBarStatusIconChanged(int resId) {
    }

    @Override
    public void onBarStatusMessageChanged(String statusMessage) {
    }  

    /**
     * Acts only on urgent messages with non-blank text. Send-log messages create the helper on
     * first use and show its success display; any other urgent message opens the notification
     * dialog with the message's title and text.
     */
    @Override
    public void onNewStatusMessage(StatusMessage message) {
        Log.d(LOG_TAG, "SettingsActivityBase::onNewStatusMessage called");
        if (message.Message != null && !message.Message.trim().isEmpty()) {
            if (message.Type == StatusMessage.EStatusMsgType.MSG_TYPE_URGENT) {
                if (message.Category == StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY) {
                    if (mBSL == null) {
                        // Uses mUiController, which onCreate sets before any observer is attached.
                        INotificationsUiController stb = mUiController.getStatusBarUICBase().getUICtrlEvents();
                        mBSL = new BriaSendLog(this.getActivity(), mUiController, stb);
                    } 
                    mBSL.showLogSuccess();
                } else {
                    showNotificationDialog(message.Title, message.Message);
                }
            }            
        }
    }

	/**
	 * Reloads every preference value regardless of which settings changed, then recolors.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		this.updateValues();
		this.recolorScreen();
	}



    /**
     * Returns false so the platform still performs its normal click handling. For a plain
     * PreferenceScreen, the sub-screen's dialog is searched for its list to recolor the selector.
     * On Lollipop and later its status bar gets a darkened form of the ColorNavBar setting.
     */
    @Override
	public boolean onPreferenceClick(Preference pref) {

		this.doubleTapQuicklyBugWorkaround(pref);

        // Exact class comparison, so subclasses of PreferenceScreen skip the recoloring.
        if ( pref.getClass() == PreferenceScreen.class) {
        	
        	final ListView lv = this._getListViewFromPreferenceScreen2((PreferenceScreen) pref);
        	if (lv != null) {
        		ColoringHelper.colorListSelector( lv );            		
        	} else {
        		Log.e(LOG_TAG, "ListView could not be found, so preference items on child preference screen could not be recolored" );
        	}
        	
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				final int navBarColor = Coloring.get().decodeColor(mSettingsUiCtrl.getStr(ESetting.ColorNavBar));
				final int darker = Coloring.get().darkenColor(navBarColor);
        		(( PreferenceScreen ) pref).getDialog().getWindow().setStatusBarColor( darker );
			}
        }
        
		return false;
	}

	/**
	 * Blocks a second quick touch for 300 ms. A plain Preference that is enabled is disabled with
	 * shouldDisableView off, so it does not look greyed out, and then re-enabled with its original
	 * flag. A PreferenceScreen with no fragment name gets a placeholder name for the same time,
	 * then its empty value back. Subclasses match neither branch because exact classes are
	 * compared.
	 */
	private void doubleTapQuicklyBugWorkaround(final Preference pref ) {
		
		final long delay = 300;

		if ( pref.getClass() == Preference.class ) {

			if (pref.isEnabled()) {
				final boolean originalValue = pref.getShouldDisableView();
				pref.setShouldDisableView(false);
				pref.setEnabled(false);

				// new Handler() binds to the calling thread's looper, which is the UI thread for
				// click callbacks, so the restore also runs there.
				new Handler().postDelayed( new Runnable() {
				    @Override
				    public void run() {
						pref.setShouldDisableView( originalValue );
						pref.setEnabled(true);
				    }
				}, delay);
			}				
		} else if ( pref.getClass() == PreferenceScreen.class ) {
			if ( TextUtils.isEmpty( pref.getFragment() ) ) {
				final String originalValue = pref.getFragment();
				pref.setFragment("fake_fragment_name");

				new Handler().postDelayed( new Runnable() {
				    @Override
				    public void run() {
						pref.setFragment( originalValue );
				    }
				}, delay);
			}
		}
	}
    
	/**
	 * Colors the list selector found in the root screen's dialog, then walks the whole tree to set
	 * layouts and sub-screen click listeners.
	 */
	private void recolorScreen() {
        final PreferenceScreen rootPreferenceScreen = this.getPreferenceScreen();
        final ListView lv = this._getListViewFromPreferenceScreen2(rootPreferenceScreen);
        ColoringHelper.colorListSelector( lv );	
		this.recolorSubScreens(rootPreferenceScreen);
	}
    
	private void recolorSubScreens(PreferenceGroup prefGroup) {
		
    	int cnt = prefGroup.getPreferenceCount();
    	
    	for (int i=0; i<cnt; i++) {
    		
    		Preference prefI = prefGroup.getPreference(i);

    		// On Ice Cream Sandwich and later, value-bearing preferences, sub-screens and plain
    		// Preferences get the custom layout. The instanceof tests include subclasses; only the
    		// plain Preference case requires the exact class.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH 
        			&& ( prefI instanceof CheckBoxPreference
        					|| prefI instanceof ListPreference 
        					|| prefI instanceof EditTextPreference
        					|| prefI instanceof RingtonePreference
        					|| prefI instanceof PreferenceScreen 
        					|| prefI.getClass() == Preference.class ) ) {
        			prefI.setLayoutResource(R.layout.custom_preference_4_x);   
        	}

    		// Each plain sub-screen gets this fragment as its click listener, so onPreferenceClick
    		// can recolor the sub-screen when it is opened.
    		if ( prefI.getClass() == PreferenceScreen.class) {
        		prefI.setOnPreferenceClickListener(this);
        	}
    		
    		if (prefI instanceof PreferenceGroup) {
    			this.recolorSubScreens((PreferenceGroup) prefI);
    		}
    	}
		
	}
	    
    /**
     * get the listView of a specific PrefenceScreen (for API 8 - 17)
     * @param prefScreen		the PreferenceScreen
     * @return					the listview that belongs to the PreferenceScreen, returns null if no dialog or no ViewGroups with listViews found
     */
    @SuppressWarnings("deprecation")
    private ListView _getListViewFromPreferenceScreen(final PreferenceScreen prefScreen) {

		// Follows a fixed child-index path per API level from the dialog's decor view: child 0,
		// then child 1 for 8 to 13, or child 2 for 14 and 15. For 16, 17 and any other level the
		// path goes one level deeper through child 2 and then child 0. The ListView must be the
		// first child of the node reached.
		ListView view = null;

		int apiLevel = Build.VERSION.SDK_INT;
		
    	final Dialog dlg = prefScreen.getDialog();
    	if (dlg == null) {
    		return view;
    	}
    	
    	final ViewGroup decorView = ( ViewGroup ) dlg.getWindow().getDecorView();
		final ViewGroup vg2 = ( ViewGroup ) decorView.getChildAt( 0 );
		ViewGroup vg3;

        switch ( apiLevel ) {
        
	        case 16: case 17:
	        	ViewGroup vgTemp = ( ViewGroup ) vg2.getChildAt( 2 );
	        	vg3 = ( ViewGroup ) vgTemp.getChildAt( 0 );
	        	break;
	        case 15: case 14:
	        	vg3 = ( ViewGroup ) vg2.getChildAt( 2 );
	        	break;
	        case 13: case 12: case 11: case 10: case 9: case 8:
	        	vg3 = ( ViewGroup ) vg2.getChildAt( 1 );
	        	break;
	        default:
	        	vgTemp = ( ViewGroup ) vg2.getChildAt( 2 );
	        	vg3 = ( ViewGroup ) vgTemp.getChildAt( 0 );
        }

    	
        // vg3 may be null, e.g. when switching from one fragment to another
        if ( vg3 instanceof ViewGroup && vg3 != null ) {
        	View v = vg3.getChildAt(0);
        	if (v instanceof ListView) {
        		view = (ListView) v;
        	}
        } 

		return view;
    }
	

    /**
     * get the listView of a specific PrefenceScreen by searching the view hierarchy of its dialog
     * @param prefScreen		the PreferenceScreen
     * @return					the listview that belongs to the PreferenceScreen, returns null if no dialog or no ViewGroups with listViews found
     */
    @SuppressWarnings("deprecation")
    private ListView _getListViewFromPreferenceScreen2(final PreferenceScreen prefScreen) {

		// Returns null when the screen has no dialog, for example before the sub-screen has been
		// opened.
		ListView view = null;

    	final Dialog dlg = prefScreen.getDialog();
    	if (dlg == null) {
    		return view;
    	}
    	
    	final ViewGroup decorView = ( ViewGroup ) dlg.getWindow().getDecorView();
		// search from the decor view itself, since the view hierarchy differs between Android versions
        return this._getFirstListViewFromViewGroup(decorView);
    }
    
    /**
     * Checks all direct children before descending, then searches child groups depth-first in
     * order. The first ListView found wins, so within each group a shallower ListView is
     * preferred. Returns null when none exists.
     */
    private ListView _getFirstListViewFromViewGroup(ViewGroup vg) {
    	
    	ListView lv = null;

		for (int i=0; i<vg.getChildCount(); i++) {
    		View vI = vg.getChildAt(i);
    		if (vI instanceof ListView) {
    			lv = (ListView) vI;
    			return lv;
    		}    		
    	}
    	
    	for (int i=0; i<vg.getChildCount(); i++) {
    		View vI = vg.getChildAt(i);
    		if (vI instanceof ViewGroup) {
    			lv = this._getFirstListViewFromViewGroup( ( ViewGroup ) vI );
    			if (lv != null) {
    				return lv;
    			}
    		}    		
    	}
    	
    	return lv;
    }

	/**
	 * Calls the platform's non-public Preference.onClick through reflection, so the preference
	 * reacts as to a click without going through performClick and its click listener. Reflection
	 * failures are only printed.
	 */
	public void emulateClickOnPreference(Preference pref) {
		
		final Method m;
		try {
			m = Preference.class.getDeclaredMethod("onClick",( Class[] )null );
	        m.setAccessible( true );
			m.invoke( pref, (Object[])null );
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}	
	}    
    
    /**
     * Reports only when the FeatureAnalytics setting is on. Uses mUiController, so it must run
     * after onCreate.
     */
    protected void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents event) {

		ISettingsUiCtrlActions settingsController = mUiController.getSettingsUICBase().getUICtrlEvents();
		
		if (settingsController.getBool(ESetting.FeatureAnalytics)) {
	        IAnalyticsUICtrlActions analyticsController = mUiController.getAnalyticsUICBase().getUICtrlEvents();
	        analyticsController.collectAnalyticsData(event);				
		}
    }
    
    
	/**
	 * Second half of the permission round trip: applies the value saved before the request to the
	 * saved preference. A declined explanation leaves the preference without that value.
	 */
	@Override
	public void onExplanationDialogResult(int requestCode, boolean accepted) {

		if (requestCode == GlobalConstants.CP_PERMISSION_READ_EXTERNAL_RINGTONE && accepted ) {
			mSavedRingtonePref.setRingtoneUriStr(mSavedRingtoneUri);
		} else if (requestCode == GlobalConstants.CP_PERMISSION_READ_EXTERNAL_RINGTONE2 && accepted ) {
			mSavedRingtone2Pref.setValue(mSavedRingtone2Uri);
		}
	}   
	
	/**
	 * Pending ringtone values waiting for read permission, filled by the loaders and consumed in
	 * onExplanationDialogResult. There is one slot per ringtone class, so a second pending request
	 * of the same kind overwrites the first.
	 */
	private CustomRingtonePreference mSavedRingtonePref;
	private String mSavedRingtoneUri;
	private CustRingtonePref2 mSavedRingtone2Pref;
	private String mSavedRingtone2Uri;	
	
	/**
	 * Record of one hidden preference: its key, the detached Preference object, and the keys
	 * walked at its level up to and including its own. curListIndex selects the previous key to
	 * look for and starts at the last entry.
	 */
	class HiddenSettings {
		private String hiddenSettingName = null;
		private Preference removedPreference = null;
		private ArrayList previousSettingsList = null;
		private int curListIndex = 0;
		
		public HiddenSettings( String settingName, ArrayList prevSettingsList, Preference pref ) {
			previousSettingsList = prevSettingsList;
			removedPreference = pref;
			
			hiddenSettingName = settingName;	
			
			// init index to point to the last entry of the list
			curListIndex = previousSettingsList.size() - 1;
		}
		
		public String getSettingName() {
			return hiddenSettingName;
		}

		public String getPrevKey () {
			return (String)previousSettingsList.get( curListIndex );
		}
		
		/**
		 * Steps one key back. Returns false at index 0, which makes restoreHiddenSetting stop
		 * retrying.
		 */
		public boolean decreasePrevIndex() {
			if ( curListIndex == 0 )
				return false;
			curListIndex--;
			return true;
		}
		
		public Preference getPreference() {
			return removedPreference;
		}
	}    
}
