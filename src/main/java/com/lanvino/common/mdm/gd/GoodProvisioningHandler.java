/*
 * Performs a provisioning login by HTTP POST and stores the results in the shared ProvRequest
 * passed to the constructor. queryProvisioningServer resets the request's state and response, then
 * doPostAuth builds the request XML once and sends it. handleResponse reads each reply and tells
 * the loop whether to stop, follow a Location redirect or retry the same URL. On 200,
 * parseInputFromServer keeps the full body in responseData and logs a password-masked copy in
 * chunks. The caller gets the request back only when the final status is 200, otherwise null.
 */
package com.lanvino.common.mdm.gd;

import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.provisioning.ProvisioningUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class GoodProvisioningHandler {
    private static final String TAG = GoodProvisioningHandler.class.getSimpleName();

    /**
     * Sentinel returned by handleResponse meaning "repeat the request on the current URL".
     */
    private static final String RETRY = "retry";
    /**
     * Upper bound, in characters, of each log chunk built from the response.
     */
    private static final int CAPACITY = 4000;

    private final IController mController;
    private final ProvisioningCtrl.ProvRequest mProvisioningRequest;
    private final ISettingsCtrlActions mSettings;

    public GoodProvisioningHandler(final IController controller,
                                   final ProvisioningCtrl.ProvRequest provisioningRequest) {
        mController = controller;
        mSettings = controller.getSettingsCtrl().getEvents();
        mProvisioningRequest = provisioningRequest;
    }

    public ProvisioningCtrl.ProvRequest queryProvisioningServer() {
        mProvisioningRequest.state = ProvisioningCtrl.EProvRequestState.ContactingProvServer;
        mProvisioningRequest.responseData = "";
        doPostAuth();
        // If doPostAuth returned early or threw before any response, httpResponseCode keeps
        // whatever value the request already had.
        if (mProvisioningRequest.httpResponseCode != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "Unable to retrieve provisioning data, server status code: " + mProvisioningRequest.httpResponseCode);
            return null;
        } else {
            return mProvisioningRequest;
        }
    }

    private void doPostAuth() {
        final int type = mSettings.getInt(ESetting.ProvisioningServerType);
        // Setting value 1 selects GET, which is rejected here, so no request is sent at all.
        if (type == 1) {
            Log.w(TAG, "GET method is not supported for Good.");
            return;
        }

        CpcHttpConnection hc = null;
        try {
            int counter = 0;
            URL provUrl = new URL(mProvisioningRequest.serverUrl);
            // The setting is in seconds, so 30 gives 30000 ms, used for both connect and read
            // timeouts.
            int timeoutMillis = mSettings.getInt(ESetting.ProvisioningTimeoutSeconds) * 1000;
            String userAgent = LocalString.getBrandedString(mSettings.getStr(ESetting.HttpUserAgent));

            // The XML is generated once and resent unchanged on every attempt.
            mProvisioningRequest.requestXml = ProvisioningUtils.generateProvRequestXml(mController,
                    mProvisioningRequest.username, mProvisioningRequest.password,
                    null,
                    ProvisioningUtils.EProvType.LOGIN, false);

            boolean retryWithRedirection = false;
            do {
                counter++;
                Log.d(TAG, "Attempt #" + counter);
                // A new connection is opened for each attempt, because handleResponse disconnects
                // the previous one.
                hc = Factories.getHttpClientFactory().newHttpConnection(provUrl);

                hc.setInstanceFollowRedirects(true);
                hc.setRequestMethod("POST");
                hc.setConnectTimeout(timeoutMillis);
                hc.setReadTimeout(timeoutMillis);
                hc.setDoInput(true);
                hc.setRequestProperty("user-agent", userAgent);

                if (mSettings.getBool(ESetting.ProvisioningServHttpAuth)) {

                    hc.setRequestProperty("Cookie", "SMCHALLENGE=YES");

                    String usernamePwdToken = mProvisioningRequest.username + ":" + mProvisioningRequest.password;
                    String basic = "Basic ";
                    // The header is "Basic " followed by Base64 of "username:password"; NO_WRAP
                    // keeps the encoding on one line as a header value needs.
                    String auth = basic + Base64.encodeToString(usernamePwdToken.getBytes(), Base64.NO_WRAP);
                    hc.setRequestProperty("authorization", auth);
                }

                if (mProvisioningRequest.requestXml != null) {
                    hc.setDoOutput(true);
                    hc.setRequestProperty("content-type", "text/xml");
                    String output = mProvisioningRequest.requestXml;
                    HttpBasicUtility.writeToOutputStream(hc.getOutputStream(), output);
                }

                final String newUrl = handleResponse(hc);
                if (newUrl != null) {
                    // On a redirection the new URL is used, otherwise the same URL is retried
                    if (!newUrl.equals(RETRY)) {
                        provUrl = new URL(newUrl);
                    }
                    retryWithRedirection = true;
                } else {
                    break;
                }

            } while (retryWithRedirection && counter <= 5);
        } catch (Exception e) {
            Log.e(TAG, "Exception: ", e);
        } finally {
            if (hc != null) {
                hc.disconnect();
            }
        }
    }

    /**
     * Returns null to stop the loop (200, a redirect without a usable Location, or any other
     * status), a URL to follow a redirect, or RETRY on 404, 408, 503 or an IOException.
     */
    private String handleResponse(final CpcHttpConnection hc) {
        String url = null;
        try {
            hc.connect();

            // Get the response code.
            mProvisioningRequest.httpResponseCode = hc.getResponseCode();
            // The response time is recorded right after the status code is read, before the body
            // is consumed.
            mProvisioningRequest.provisioningResponseTime = System.currentTimeMillis();

            if (mProvisioningRequest.httpResponseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "[Provisioning Response]: " + mProvisioningRequest.serverUrl);

                BufferedReader reader = new BufferedReader(new InputStreamReader(hc.getInputStream()));
                mProvisioningRequest.responseData = parseInputFromServer(reader);

            } else if (isRedirection()) {
                final Map<String, List<String>> map = hc.getHeaderFields();
                if (map.containsKey("Location")) {
                    final List<String> urls = map.get("Location");
                    // When several Location values are present, the last non-empty one wins.
                    for (String aUrl : urls) {
                        if (!TextUtils.isEmpty(aUrl)) {
                            url = aUrl;
                        }
                    }
                }

                Log.d(TAG, "Got redirection to " + url);
            } else if (isFatalResponse()) {
                url = RETRY;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while processing response", e);
            url = RETRY;
        } finally {
            hc.disconnect();
        }
        return url;
    }

    private boolean isRedirection() {
        return mProvisioningRequest.httpResponseCode >= HttpURLConnection.HTTP_MULT_CHOICE
                && mProvisioningRequest.httpResponseCode < HttpURLConnection.HTTP_BAD_REQUEST;
    }

    /*
       Certain general server errors can be considered fatal
       If any of these are encountered, the request is retried
     */
    private boolean isFatalResponse() {
        // Only 404, 408 and 503 count; other 4xx and 5xx codes end the loop without a retry.
        return mProvisioningRequest.httpResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST
                && (mProvisioningRequest.httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND
                || mProvisioningRequest.httpResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                || mProvisioningRequest.httpResponseCode == HttpURLConnection.HTTP_UNAVAILABLE);
    }

    private String parseInputFromServer(BufferedReader reader) throws IOException {
        StringBuilder response = new StringBuilder();
        StringBuilder sb = new StringBuilder(CAPACITY);
        String currentLine;
        String neatenedLine;
        while ((currentLine = reader.readLine()) != null) {
            // Each run of four spaces becomes a tab in both the stored body and the logged copy.
            currentLine = currentLine.replaceAll("    ", "\t");
            response.append(currentLine);
            response.append("\n");
            neatenedLine = ProvisioningUtils.hidePasswordsForLogs(currentLine);
            // The chunk is flushed before it would exceed CAPACITY: with 3900 characters held and
            // a 150-character line, 4050 > 4000, so the 3900 characters are logged and a new chunk
            // starts. A single line longer than CAPACITY still becomes one oversized chunk.
            if (sb.length() + neatenedLine.length() > CAPACITY) {
                dumpToLog(sb);
                sb = new StringBuilder(CAPACITY);
            }
            sb.append(neatenedLine);
            sb.append("\n");
        }
        reader.close();
        if (sb.length() > 0) {
            dumpToLog(sb);
        }
        return response.toString();
    }

    /**
     * Each chunk is both added to the request's responseDataLog and written to the debug log.
     */
    private void dumpToLog(StringBuilder sb) {
        String str = sb.toString();
        mProvisioningRequest.responseDataLog.add(str);
        Log.d(TAG, str);
    }
}
