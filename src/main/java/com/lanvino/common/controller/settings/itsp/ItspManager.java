/*
 * Downloads provider account templates on a background thread and hands them to the branding
 * manager. refresh reads the server address and user agent and starts one worker. The worker
 * parses the HTTP response with the branding XML handler, binds each template to the GUI key map,
 * passes the list to BrandingManager on the main thread, and then reports the result. Callers and
 * the worker share the two volatile flags: one blocks overlapping fetches, and the other lets
 * scheduleRefresh skip work after a success or an empty address.
 */
package com.lanvino.common.controller.settings.itsp;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.BrandingXmlHandler;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Fetches the account templates of Internet telephony service providers from the ITSP server
 * (ESetting.ItspServerUrl) over HTTP. The response is a list of templates in the branding file
 * format; they replace the current ITSP templates. The outcome is reported to the observer on
 * the main thread.
 */
public class ItspManager {

    private static final String LOG_TAG = "ItspManager";
    /**
     * Applied separately to connecting and to reading, so a slow server can hold the worker for up
     * to 20 seconds in each phase.
     */
    private static final int TIMEOUT_MS = 20000;

    private final ISettingsCtrlActions mSettings;
    private final IGuiKeyMap mGuiKeyMap;
    private final IItspObserver mObserver;
    private final BrandingManager mBrandingManager;

    private volatile boolean mRefreshed;
    private volatile boolean mRefreshing;

    public ItspManager(ISettingsCtrlActions settings, IGuiKeyMap guiKeyMap, IItspObserver observer, BrandingManager brandingManager) {
        mSettings = settings;
        mGuiKeyMap = guiKeyMap;
        mObserver = observer;
        mBrandingManager = brandingManager;
    }

    /**
     * Whether the list has been fetched (or found not configured) since start.
     */
    public boolean isRefreshed() {
        return mRefreshed;
    }

    /**
     * Fetches the list unless it has already been fetched.
     */
    public void scheduleRefresh() {
        if (!mRefreshed)
            refresh();
    }

    /**
     * Fetches the list now; does nothing while a fetch is running.
     */
    public synchronized void refresh() {
        if (mRefreshing)
            return;
        final String url = mSettings.getStr(ESetting.ItspServerUrl);
        // An empty address counts as refreshed, so later scheduleRefresh calls do nothing until
        // refresh is called directly.
        if (TextUtils.isEmpty(url)) {
            mRefreshed = true;
            report(EItspResult.NotConfigured);
            return;
        }
        // Settings are read here on the calling thread; the worker only uses these copies.
        final String userAgent = mSettings.getStr(ESetting.HttpUserAgent);
        // Set inside the synchronized method before the thread starts, so a second refresh call
        // sees it and returns early.
        mRefreshing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                EItspResult result;
                try {
                    final List<AccTemplate> templates = fetch(url, userAgent);
                    Threading.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mBrandingManager.setItspTemplates(templates);
                        }
                    });
                    // Only a successful fetch marks the list as refreshed; after a failure,
                    // scheduleRefresh will try again.
                    mRefreshed = true;
                    result = EItspResult.Success;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Fetching ITSP templates failed: " + e);
                    result = EItspResult.Failure;
                }
                // Cleared before reporting, so the observer can start a new fetch from its
                // callback.
                mRefreshing = false;
                report(result);
            }
        }, LOG_TAG).start();
    }

    private List<AccTemplate> fetch(String url, String userAgent) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        if (!TextUtils.isEmpty(userAgent))
            conn.setRequestProperty("User-Agent", userAgent);
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 is treated as failure, including other 2xx codes.
            if (code != HttpURLConnection.HTTP_OK)
                throw new java.io.IOException("HTTP " + code);
            InputStream is = conn.getInputStream();
            try {
                List<AccTemplate> templates = new ArrayList<AccTemplate>();
                XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                reader.setContentHandler(new BrandingXmlHandler(null, false, true, templates));
                reader.parse(new InputSource(is));
                // Templates are bound to the GUI key map before they leave this method.
                for (AccTemplate template : templates)
                    template.initGuiKeyMap(mGuiKeyMap);
                Log.d(LOG_TAG, "Fetched " + templates.size() + " ITSP templates");
                return templates;
            } finally {
                is.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Posts the callback so the observer runs on the main thread, whichever thread reports.
     */
    private void report(final EItspResult result) {
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                mObserver.onItspResult(result);
            }
        });
    }
}
