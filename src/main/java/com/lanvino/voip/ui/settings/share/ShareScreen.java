/*
 * Shows a share screen with two buttons: one posts a shortened store link through the first
 * installed client from a fixed package list, the other composes an email. A tap on the client
 * button first checks that a client exists, then dims and locks both buttons while an AsyncTask
 * fetches the short link off the main thread; onPostExecute unlocks them, resolves the client
 * again and launches it with the text. The email path has two branches: in a GD build it shows a
 * mail-handler dialog kept in mGoodAppKineticsDialog, which onStop dismisses; otherwise it uses a
 * system chooser. onStart hides the navigation screen and onStop shows it again, so the two always
 * run as a pair.
 */
package com.lanvino.voip.ui.settings.share;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.appkinetics.GoodMailDescriptor;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This screen allows user to share the application information with others using Social Media.
 */
public class ShareScreen extends BaseScreen implements View.OnClickListener {

    public static final String LOG_TAG = ShareScreen.class.getSimpleName();

    /**
     * Alpha levels for the buttons: HALF_ALPHA while a shortening request is pending, FULL_ALPHA
     * when they are usable again.
     */
    private final static float HALF_ALPHA = 0.5f;
    private final static float FULL_ALPHA = 1f;
    private final int ANIM_DURATION = 400;

    /**
     * Set only by sendEmail in a GD build, to either the mail-handler dialog or the not-found
     * error dialog; null in every other case.
     */
    private Dialog mGoodAppKineticsDialog;
    /**
     * Pairs of (package name prefix, display name). List order is priority: findTwitterClient
     * returns the earliest entry that matches an installed package.
     */
    private List<Pair<String, String>> mTwitterApps;
    
    private View mTwitter;
    private View mEmail;

    public ShareScreen(MainActivity activity) {
        super(activity);
    }


    @Override
    protected int getLayoutResourceId() {
        return R.layout.share_screen_layout;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.ShareScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // The list is rebuilt on each onCreate. Order matters: if packages for both the first and
        // the third entry are installed, the first entry's app is chosen.
        mTwitterApps = new ArrayList<Pair<String, String>>();
        mTwitterApps.add(new Pair<String, String>("com.twitter.android", "Twitter"));
        mTwitterApps.add(new Pair<String, String>("com.levelup.touiteur", "Plume"));
        mTwitterApps.add(new Pair<String, String>("com.hootsuite.droid", "HootSuite"));
        mTwitterApps.add(new Pair<String, String>("com.twidroid", "UberSocial"));
        
        TextView screenTitle = ((TextView) mToolbar.findViewById(R.id.screen_toolbar_title));
        screenTitle.setText(getString(R.string.tSocialMediaShareTitle));

        ViewGroup layout = getScreenLayout();
        
        mEmail = layout.findViewById(R.id.share_screen_email);
        mEmail.setOnClickListener(this);
        
        mTwitter = layout.findViewById(R.id.share_screen_twitter);
        mTwitter.setOnClickListener(this);

        // Fonts are applied before recolorScreen so the coloring pass styles views that already
        // have their final fonts.
        Utils.applyFontsToAllChildViews(layout, true);
        
        recolorScreen();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // hide navigation screen
        NavigationScreen navigationScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        navigationScreen.hideNavigationScreen();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // show navigation screen
        NavigationScreen navigationScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        navigationScreen.showNavigationScreen();
        
        // Null unless the email button was tapped in a GD build. The dismiss goes through the same
        // dialog controller that was used to show it.
        if (mGoodAppKineticsDialog != null) {
            getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGoodAppKineticsDialog);   
        }
    }

    @Override
    protected void recolorScreen() {
        // recolor
        Collection<ColoringData> mapping = new ArrayList<ColoringData>();

        // Both buttons take the ESetting.ColorSelection color in Simple mode. colorViews searches
        // from the activity content root, so both ids must be present in the attached layout.
        mapping.add(new ColoringData(R.id.share_screen_twitter, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.share_screen_email, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        

        ViewGroup layout = (ViewGroup) getMainActivity().findViewById(android.R.id.content);
        ColoringHelper.colorViews(layout, mapping);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.share_screen_twitter:
            AndroidLog.d(LOG_TAG, "Clicked on Twitter.");
            
            // This call only checks that a client is present, and its result is dropped. The
            // intent is resolved again in onPostExecute, so the client used is the one installed
            // when the link arrives.
            Pair<String,Intent> tweetIntent = findTwitterClient();

            if (tweetIntent != null) {
                // The buttons are locked before the task starts, so a second tap cannot launch
                // another request while one is pending. onPostExecute unlocks them whether the
                // request succeeded or failed.
                disableButtons();
                doAsyncUrlShortening();
                CustomToast.makeCustText(getMainActivity(), getString(R.string.tPleaseWaitShorteningUrl), Toast.LENGTH_SHORT).show();
            } else {
                CustomToast.makeCustText(getMainActivity(), getString(R.string.tSocialMediaShareTwitterClientNotFound), Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.share_screen_email:
            AndroidLog.d(LOG_TAG, "Clicked on Email.");
            sendEmail();
            break;
        default:
            AndroidLog.d(LOG_TAG, "Unknown item clicked.");
            break;
        }
    }
    
    private void disableButtons() {
        View clickables[] = {mTwitter, mEmail};
        for (View v : clickables) {
            v.setClickable(false);
            AlphaAnimation anim = new AlphaAnimation(FULL_ALPHA, HALF_ALPHA);
            anim.setDuration(ANIM_DURATION);
            // fillAfter keeps the final alpha after the 400 ms animation ends. Without it the view
            // would snap back to full opacity while still locked.
            anim.setFillAfter(true);
            v.startAnimation(anim);
        }
    }

    private void enableButtons() {
        View clickables[] = {mTwitter, mEmail};
        for (View v : clickables) {
            v.setClickable(true);
            AlphaAnimation anim = new AlphaAnimation(HALF_ALPHA, FULL_ALPHA);
            anim.setDuration(ANIM_DURATION);
            anim.setFillAfter(true);
            v.startAnimation(anim);
        }
    }

    private void doAsyncUrlShortening(){
        // doInBackground runs off the main thread and does the network read. onPostExecute runs on
        // the main thread, where the toasts, view changes and activity launch are allowed.
        AsyncTask<Void, Void, String> reporter = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // the shortener service answers with the shortened URL on its first line
                String shortenedUrl = null;

                try{
                    String hostUrl = getString(R.string.tUrlShortenerApiUrl);
                    String longUrl = getString(R.string.tGooglePlayUrl) + Utils.getPackageName();
                    // The request URL is a plain join of the shortener API URL and the long link,
                    // which is the store URL plus this app's package name. The long link is not
                    // encoded first.
                    URL url = new URL(hostUrl + longUrl);
                    AndroidLog.i(LOG_TAG, "URL = " + url.toString());
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                    // Only the first line of the response is used. readLine returns null on an
                    // empty response, and onPostExecute treats that as a failure.
                    shortenedUrl = in.readLine();
                }catch(MalformedURLException e){
                    AndroidLog.e(LOG_TAG, e.getLocalizedMessage());
                }catch(IOException e){
                    AndroidLog.e(LOG_TAG, e.getLocalizedMessage());
                }catch(Exception e){
                    AndroidLog.e(LOG_TAG, e.getLocalizedMessage());
                }
                return shortenedUrl;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                
                enableButtons();
                
                Context context = Utils.getContext();
                Pair<String,Intent> tweetIntent = findTwitterClient();
                
                // The error toast covers three cases: no client is found at this point, the client
                // has no name, or no short link came back. The message mentions the server even
                // when the cause is a missing client.
                if (tweetIntent != null && tweetIntent.first != null && result!= null) {
                    String twitterAppNameText = String.format(getString(R.string.tSocialMediaShareTwitterClientNameMessage), tweetIntent.first);
                    CustomToast.makeCustText(context, twitterAppNameText, Toast.LENGTH_LONG).show();
                    
                    tweetIntent.second.putExtra(Intent.EXTRA_TEXT, getString(R.string.tSocialMediaShareTwitterText) + " " + result);
                    // NEW_TASK is added because startActivity runs on the context from
                    // Utils.getContext rather than on the activity, so the launch still works when
                    // that context is not an Activity.
                    tweetIntent.second.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(tweetIntent.second);
                } else {
                    CustomToast.makeCustText(context, getString(R.string.tServerConnectionError), Toast.LENGTH_LONG).show();
                }
            }
        };
        reporter.execute();
    }
    
    public Pair<String,Intent> findTwitterClient() {

        Pair<String,Intent> result = null;
        
        // The query intent carries only the MIME type text/plain. queryIntentActivities with
        // MATCH_DEFAULT_ONLY lists the activities that can handle it and that declare the default
        // category.
        Intent tweetIntent = new Intent();
        tweetIntent.setType("text/plain");
        
        List<ResolveInfo> list = Utils.getContext().getPackageManager().queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        String packageName;
        // The outer loop walks the priority list and the inner loop walks the installed handlers.
        // The labeled break exits both loops at the first match, so result stays null when nothing
        // matches or the list is empty.
        loop:
        for (int i = 0; i < mTwitterApps.size(); ++i) {
            for (ResolveInfo resolveInfo : list) {
                packageName = resolveInfo.activityInfo.packageName;
                // The match is by prefix, so any installed package whose name begins with the
                // listed string counts as that client.
                if (packageName != null && packageName.startsWith(mTwitterApps.get(i).first)) {
                    // setPackage makes the intent explicit, so later launches go straight to the
                    // chosen app and skip the chooser.
                    tweetIntent.setPackage(packageName);
                    result = new Pair<String, Intent>(mTwitterApps.get(i).second, tweetIntent);
                    break loop;
                }
            }
        }

        return result;
    }
    
    private void sendEmail() {
        
        if (Utils.isGoodDynamicsBuild()) {
            // GD
            final GoodMailDescriptor goodEmail = new GoodMailDescriptor();
    
            goodEmail.setSubject(LocalString.getBrandedString(getString((R.string.tSocialMediaShareEmailSubject))));
            goodEmail.setBody(getString(R.string.tSocialMediaShareEmailText));
    
            try {
                // createDialogForMailHandler throws NoGoodServiceAppFoundException when no handler
                // app is available. In that case an error dialog is shown instead, and it is
                // stored in the same field so onStop can dismiss it too.
                mGoodAppKineticsDialog = AppKineticsHandler.createDialogForMailHandler(getMainActivity(), goodEmail);
                getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
            } catch (NoGoodServiceAppFoundException e) {
                mGoodAppKineticsDialog = AppKineticsHandler.createNotFoundErrorDialog(getMainActivity());
                getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);      
            }
        } else {
            // Non-GD
            
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, LocalString.getBrandedString(getString(R.string.tSocialMediaShareEmailSubject)));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.tSocialMediaShareEmailText));
            // The message/rfc822 type narrows the chooser to apps that handle email rather than
            // every text-sharing app.
            emailIntent.setType("message/rfc822");

            getMainActivity().startActivity(Intent.createChooser(emailIntent, getString(R.string.tSocialMediaShareEmailChooserTitle)));
        }
    }
    
    /**
     * Strings come from the context returned by Utils.getContext, so this helper also works inside
     * the anonymous AsyncTask.
     */
    private String getString(int resource) {
        return Utils.getContext().getString(resource);
    }
}
