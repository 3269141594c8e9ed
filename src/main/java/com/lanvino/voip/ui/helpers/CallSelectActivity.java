/*
 * Shows the prompt behind the Ask intercept mode. For a CALL_ASK intent it reads the dialed number
 * and opens a dialog that cannot be cancelled. Yes hands the number to BriaVoipService with the
 * CALL_INTERCEPT action. No stores the number in CallInterceptBroadcastReceiver.mIgnoreNumber and
 * redials it with ACTION_CALL, so the receiver lets that one call through to the native dialer.
 * Both choices finish the activity.
 */
package com.lanvino.voip.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;

public class CallSelectActivity extends Activity  {
	private static final String LOG_TAG = CallSelectActivity.class.getSimpleName();
	
	/**
	 * Number taken from the CALL_ASK intent; both dialog buttons act on it.
	 */
	private String mNumber = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		LocalString.setContext(this);
	    
		Intent i = getIntent();
			
		if (i.getAction().equals("com.lanvino.voip.action.CALL_ASK")) {
			
			mNumber = i.getExtras().getString("number");
			// Without a number there is nothing to place, so the activity closes before showing a
			// dialog or notifying the controller.
			if(mNumber == null) {
				finish();
				return;
			}
			
			int themeId;
			
			// Devices below API level GINGERBREAD_MR1 get the older dialog style.
			if (Utils.getApiLevel() < Build.VERSION_CODES.GINGERBREAD_MR1) {
				themeId = R.style.CustomDialog_v10;
			} else {
				themeId = R.style.CustomDialogTheme;
			}
	
		    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, themeId))
		    	.setTitle(LocalString.getExtStr(R.string.tCompleteCall))
		        .setIcon(R.drawable.icon)
		       .setCancelable(false)
		       .setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() {	    	   
		    	   @Override
		    	   public void onClick(DialogInterface dialog, int which) {
		    		   // Must be set before startActivity so that the receiver already holds it
		    		   // when the broadcast for the redialed call arrives.
		    		   CallInterceptBroadcastReceiver.mIgnoreNumber = mNumber;
		    		   Intent callIntent = new Intent(Intent.ACTION_CALL);
		    		   callIntent.setData(Uri.fromParts("tel", mNumber, null));
		    		   startActivity(callIntent);
		    		   CallSelectActivity.this.finish();		    		   
		    	   }
		       })
		       .setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		        	   Intent srvIntent = new Intent(CallSelectActivity.this, BriaVoipService.class);
		        	   srvIntent.setAction("com.lanvino.voip.action.CALL_INTERCEPT");
		        	   srvIntent.putExtra("number", mNumber);
		        	   srvIntent.putExtra("EXTRA_INTENT_SOURCE", LOG_TAG + " intSrcThis=" + this);
			   			
		        	   startService(srvIntent);
		        	   CallSelectActivity.this.finish();    	   		   
		           }
		       });
		    AlertDialog alert = builder.create();
			
	    	alert.show();        
		}
		
		// Reached for any action, including actions that show no dialog; only the missing-number
		// path above returns first. Both checks cover the case where the service or its UI
		// controller does not exist yet.
		if (BriaVoipService.get() != null)
		if (BriaVoipService.get().getUiController() != null)
			BriaVoipService.get().getUiController().setStartedActivity(IUIController.EBriaActivity.CALL_SELECT, getIntent().getAction());
	}
}
