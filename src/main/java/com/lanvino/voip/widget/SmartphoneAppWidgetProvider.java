/*
 * Drives a home-screen widget whose five tabs each open SplashScreenActivity with their own action
 * string. Both onUpdate and two custom broadcasts in onReceive rebuild every instance of this
 * widget through updateAll, and isIMPSTurnedOn decides whether the IM tab is shown. That decision
 * relies on the "SmartphoneWidgetPrefs" preferences. Until "serviceStarted" is set, it parses
 * three branding XML resources into mBranding. After that, it takes the flag from the incoming
 * intent's "IMPSFeature" extra or from the stored "isIMPSFeature" value. Only the UPDATE_AT_START
 * broadcast sets "serviceStarted". While GoodStateHandler reports LOCKED in a build where
 * Utils.isGoodDynamicsBuild() is true, onReceive drops every broadcast.
 */
package com.lanvino.voip.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvino.common.controller.gooddynamics.GoodStateHandler;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingXmlHandler;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.SplashScreenActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmartphoneAppWidgetProvider extends AppWidgetProvider {

    private static final String LOG_TAG                 = "SmartphoneAppWidgetProvider";
    public static final String PREFS_NAME               = "SmartphoneWidgetPrefs";

    /**
     * Set to a fresh Branding only on the branch of isIMPSTurnedOn taken before "serviceStarted"
     * is set, and filled there by parseBranding; it stays null until then.
     */
    private Branding mBranding;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.d(LOG_TAG, "smartphone:onUpdate");

        Log.d(LOG_TAG,"smartphone:onUpdate appWidgetIds size: "+ appWidgetIds.length);
        for (int j = 0; j < appWidgetIds.length; j++) {
            Log.d(LOG_TAG,"smartphone:onUpdate j: "+ appWidgetIds[j]);
        }

        ComponentName compName = new ComponentName(context, SmartphoneAppWidgetProvider.class);
        // Uses every id registered for this provider rather than only the appWidgetIds passed in,
        // so all instances are rebuilt on each update.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(compName);
        Log.d(LOG_TAG,"smartphone:onUpdate allWidgetIds size: "+ allWidgetIds.length);
        for (int k = 0; k < allWidgetIds.length; k++) {
            Log.d(LOG_TAG,"smartphone:onUpdate k: "+ allWidgetIds[k]);
        }

        // A null intent makes isIMPSTurnedOn read the stored "isIMPSFeature" once "serviceStarted"
        // is set, since there is no extra to read.
        updateAll(allWidgetIds, context, appWidgetManager, null);


    }

    @Override
    public void onEnabled(Context context) {

        Log.d(LOG_TAG, "smartphone:onEnabled");

        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast can arrive in a process where Utils has not been set up yet, and the build
        // and lock checks below depend on it.
        ensureUtilsAvailability(context);
        // Goes ahead unless the build check is true and the state is LOCKED. In that case
        // super.onReceive is skipped too, so the base class never turns the broadcast into
        // onUpdate.
        if( !Utils.isGoodDynamicsBuild()
                || ((Utils.isGoodDynamicsBuild() && GoodStateHandler.get().getAppState() != GoodStateHandler.EGoodAppState.LOCKED))) {
            Log.d(LOG_TAG, "smartphone:onReceive");
            Log.d(LOG_TAG, "smartphone:onReceive intent: " + intent.getAction());

            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, SmartphoneAppWidgetProvider.class);
            int[] widgets = mgr.getAppWidgetIds(cn);

            if ("ACTION_WIDGET_SMP_SETTINGS_CHANGED".equals(intent.getAction()))
            {
                updateAll(widgets, context, mgr, intent);

            }
            else if ("ACTION_WIDGET_SMP_UPDATE_AT_START".equals(intent.getAction()))
            {
                if (Utils.isGoodDynamicsBuild() && GoodStateHandler.get().getAppState() == GoodStateHandler.EGoodAppState.LOCKED) { 
                    AndroidLog.d(LOG_TAG, "Application is locked, cannot execute UPDATE_AT_START.");
                    return;
                }

                if (Utils.isGoodDynamicsBuild()) {
                    Log.d(LOG_TAG, "Application is in " + GoodStateHandler.get().getAppState() + " Good Dynamics state.");
                }
                SharedPreferences settings = Factories.getIOFactory().getSharedPreferences(context, PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Once this flag is set, later IM decisions come from intent extras or stored
                // values instead of from parsing branding.
                editor.putBoolean("serviceStarted", true);
                editor.commit();

                updateAll(widgets, context, mgr, intent);
            }

            // Passes the broadcast to AppWidgetProvider so that standard widget actions still
            // reach onUpdate, onDeleted and the other callbacks.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        Log.d(LOG_TAG, "smartphone:onDeleted");

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {

        Log.d(LOG_TAG, "smartphone:onDisabled");

        super.onDisabled(context);
    }

    /**
     * incomingIntent may be null, as it is from onUpdate.
     */
    private void  updateAll(int [] allWidgetIds, Context context, AppWidgetManager appWidgetManager, Intent incomingIntent) {

        // Worked out once before the loop, so branding is parsed at most once per call, however
        // many widgets there are.
        boolean isIMPSFeature = isIMPSTurnedOn(context, incomingIntent);

        for (int i = 0; i < allWidgetIds.length; i++) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
    
            Intent active = new Intent(context, SplashScreenActivity.class);
            active.setAction("ACTION_WIDGET_SMP_PHONE");
            active.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // All five tabs share request code 0 but use different actions, so the intents are not
            // equal and each tab keeps its own PendingIntent. FLAG_CANCEL_CURRENT replaces only
            // the earlier one with the same action.
            PendingIntent actionPendingIntent = PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_tab_phone, actionPendingIntent);
            // The same RemoteViews keeps collecting settings, so each push carries every tab set
            // so far. The push after the settings tab holds all five.
            appWidgetManager.updateAppWidget(allWidgetIds[i], remoteViews);
    
            active = new Intent(context, SplashScreenActivity.class);
            active.setAction("ACTION_WIDGET_SMP_CONTACTS");
            active.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actionPendingIntent = PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_tab_contacts, actionPendingIntent);
            appWidgetManager.updateAppWidget(allWidgetIds[i], remoteViews);
    
            active = new Intent(context, SplashScreenActivity.class);
            active.setAction("ACTION_WIDGET_SMP_CALL_LOG");
            active.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actionPendingIntent = PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_tab_call_log, actionPendingIntent);
            appWidgetManager.updateAppWidget(allWidgetIds[i], remoteViews);
    
            active = new Intent(context, SplashScreenActivity.class);
    
            // Only visibility depends on the flag. The IM click intent is attached either way.
            if(isIMPSFeature) {
                remoteViews.setViewVisibility(R.id.widget_tab_im, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.widget_tab_im, View.GONE);
            }
            
            active.setAction("ACTION_WIDGET_SMP_IM");
            active.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actionPendingIntent = PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_tab_im, actionPendingIntent);
            appWidgetManager.updateAppWidget(allWidgetIds[i], remoteViews);
    
            active = new Intent(context, SplashScreenActivity.class);
            active.setAction("ACTION_WIDGET_SMP_SETTINGS");
            active.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actionPendingIntent = PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widget_tab_settings, actionPendingIntent);
            appWidgetManager.updateAppWidget(allWidgetIds[i], remoteViews);
        }
    }

    /**
     * Parses "generic", "branding" and "subbranding" in that order, all through one handler into
     * the same mBranding. For each name, the "_secure" resource is tried and decrypted first. If
     * that throws, the plain resource is read instead. Any other failure becomes a
     * RuntimeException, and then the stopwatch is not stopped.
     */
    private void parseBranding(boolean parseSettings, boolean parseVisibilities) {
        Stopwatch sw = new Stopwatch();
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // parseSettings is forwarded to the handler. parseVisibilities is not read in this
            // method.
            BrandingXmlHandler brandingXmlHandler = new BrandingXmlHandler(mBranding, parseSettings, false, null);
            xmlReader.setContentHandler(brandingXmlHandler);
            String secSuffix = "_secure";
            String baseName = "generic";
            InputStream is;
            try {
                is = decryptInputStream(Utils.getResourceRaw( baseName + secSuffix));
            } catch (Exception e) {
                is = Utils.getResourceRaw(baseName);
            }
            xmlReader.parse(new InputSource(is));
            baseName = "branding";
            try {
                is = decryptInputStream(Utils.getResourceRaw( baseName + secSuffix));
            } catch (Exception e) {
                is = Utils.getResourceRaw(baseName);
            }
            xmlReader.parse(new InputSource(is));
            baseName = "subbranding";
            try {
                is = decryptInputStream(Utils.getResourceRaw( baseName + secSuffix));
            } catch (Exception e) {
                is = Utils.getResourceRaw(baseName);
            }
            xmlReader.parse(new InputSource(is));
        } catch (Exception e) {
            String errMsg = "parseBranding() - exception while parsing XML";
            Log.e(LOG_TAG, errMsg, e);
            throw new RuntimeException(errMsg);
        }
        sw.stop("parseBranding");
    }

    /**
     * Reads the whole stream into memory in 32 KB chunks, then decrypts all the bytes in one call.
     * On failure it throws a RuntimeException, which the callers in parseBranding catch to fall
     * back to the plain resource.
     */
    private InputStream decryptInputStream(InputStream is) {
        try {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] data = new byte[32768]; // 32K buffer
        int bytesRead;
        while ((bytesRead = is.read(data, 0, data.length)) != -1){
            buffer.write(data, 0, bytesRead);
        }
        buffer.flush();
        byte[] decrypted = SettingsStringEncoder.decrypt(buffer.toByteArray());
        return new ByteArrayInputStream(decrypted);
        } catch (Exception e) {
            String errMsg = "Error while decrypting input stream.";
            Log.e(LOG_TAG, errMsg, e);
            throw new RuntimeException(errMsg);
        }
    }
    
    /**
     * Returns false at once while the build check is true and the state is LOCKED.
     */
    private boolean isIMPSTurnedOn(Context context, Intent incomingIntent) {
        ensureUtilsAvailability(context);
        boolean isIMPSFeature = false;

        if (Utils.isGoodDynamicsBuild() && GoodStateHandler.get().getAppState() == GoodStateHandler.EGoodAppState.LOCKED) {
            return isIMPSFeature;
        }
        
        SharedPreferences settings = Factories.getIOFactory().getSharedPreferences(context, PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        boolean serviceStarted = settings.getBoolean("serviceStarted", false);
        if( !serviceStarted) {
            // Sets up the controller before branding is parsed, on the path where the service has
            // not started yet.
            UtilsController.init(context, false);

            mBranding = new Branding();
            parseBranding(true, false);
            boolean featureImps = mBranding.getBool(ESetting.FeatureImps);
            boolean imPresence = mBranding.getBool(ESetting.ImPresence);
            boolean sms = mBranding.getBool(ESetting.Sms);
            // IM is on only when FeatureImps is true and at least one of ImPresence or Sms is
            // true. For example, true, false, true gives true, and false with anything else gives
            // false.
            if (featureImps && (imPresence || sms)) {
                isIMPSFeature = true;
            }
            editor.putBoolean("isIMPSFeature", isIMPSFeature);
        } else {
            
            if( null != incomingIntent ) {
                // Stores the flag sent with the broadcast, so a later onUpdate with a null intent
                // shows the same tab state.
                isIMPSFeature = incomingIntent.getBooleanExtra("IMPSFeature", false);
                editor.putBoolean("isIMPSFeature", isIMPSFeature);
                editor.commit();
            } else {
                isIMPSFeature =  settings.getBoolean("isIMPSFeature", false);
            }

        }
        
        return isIMPSFeature;
    }
    
    /**
     * Calls Utils.init only if Utils reports that it is not initialised, so repeated calls from
     * onReceive and isIMPSTurnedOn do nothing after the first.
     */
    private void ensureUtilsAvailability(Context context) {
        if (!Utils.isInitialized()) {
            Utils.init(context, false);
        }
    }
}
