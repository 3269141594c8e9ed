package com.lanvino.common.ui.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.CustomX509TrustManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.common.util.http.RedirectHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class WebViewClient extends android.webkit.WebViewClient
{
    private static final String LOG_TAG = "CustomWebViewClient";

    private IController mController;
    private String mUrl;
    private Context mContext;
    private boolean mShowingErrorPage = false;
    private String mPageTitle = "";
    private WebView mWebView;

    public WebViewClient(IController aController, WebView aWebView, Context aContext) {
        mController = aController;
        mContext = aContext;
        mWebView = aWebView;
    }

    public void setController(IController aController) {
        mController = aController;
    }

    public void setPageTitle(String aPageTitle) {
        mPageTitle = aPageTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public void refreshUrl(String aUrl) {
        mUrl = aUrl;
        HttpRequestManager.CachedRequest<String> request = HttpRequestManager.getInstance(mController).cachedStringRequest(aUrl);

        //either there is no request, or the response from it has already been delivered
        if (request == null || request.mRequest == null || request.mRequest.hasHadResponseDelivered()){
            HttpRequestManager.getInstance(mController).newRequest(
                    HttpRequestManager.newGetParams(aUrl, ERequestPriority.UIForeground), SuccessListener(aUrl), ErrorListener(aUrl), RedirectListener());
        }
    }

    public boolean redraw(String aUrl) {
        boolean proceed = true;

        //if no url then don't load anything
        if (aUrl == null || aUrl.equals("about:blank")){
            proceed = false;
        }

        //load it. If a request for this url already exists, these will be added as listeners to the original one (in case url has changed or something)
        else if (aUrl.toLowerCase(Locale.getDefault()).startsWith("http") || aUrl.toLowerCase(Locale.getDefault()).startsWith("file")) {
            //Local file Url
            if(aUrl.toLowerCase(Locale.getDefault()).startsWith("file")){
                mWebView.loadUrl(aUrl);
                return proceed;
            }

            mUrl = aUrl;
            HttpRequestManager.CachedRequest<String> request = HttpRequestManager.getInstance(mController).cachedStringRequest(mUrl);

            if (request == null ) {
                HttpRequestManager.getInstance(mController).newRequest(HttpRequestManager.newGetParams(mUrl, ERequestPriority.UIForeground), SuccessListener(mUrl), ErrorListener(mUrl), RedirectListener());
            } else {
                Cache.Entry cached = request.mRequest.getCacheEntry();
                //response still pending: attach the listeners to the original request
                if (!request.mRequest.hasHadResponseDelivered()) {
                    request.mSuccessListener.setListener(SuccessListener(mUrl));
                    request.mErrorListener.setListener(ErrorListener(mUrl));
                } else if (cached == null) {
                    HttpRequestManager.getInstance(mController).newRequest(HttpRequestManager.newGetParams(mUrl, ERequestPriority.UIForeground), SuccessListener(mUrl), ErrorListener(mUrl), RedirectListener());
                } else {
                    //if we have cached version that has not been overridden by a more recent call, show it now
                    String response = new String(cached.data);
                    if (!TextUtils.isEmpty(response)){
                        mWebView.loadDataWithBaseURL(mUrl, response, "text/html", "UTF-8", mUrl);
                    } else {
                        showErrorPage(mWebView);
                    }
                    proceed = false;
                }
            }
        } else {
            //if not a valid url then don't load anything
            proceed = false;
        }
        return proceed;
    }

    public void destroy(){
        //clear the listeners just in case this gets called way after the view is long gone ..
        HttpRequestManager.CachedRequest<String> request = HttpRequestManager.getInstance(mController).cachedStringRequest(mUrl);
        if(request!= null && request.mRequest!= null){
            request.mSuccessListener.setListener(null);
            request.mErrorListener.setListener(null);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        boolean returnVal = true;

        // give the instance of the CustomWebView a chance to react to this event
        if (mWebView.shouldOverrideUrlLoading(url)) {
            //we are going to trust the custom override to call loadUrl at some point
            returnVal = true;
        }

        // if the handler didn't process the url, go ahead and process it now
        else if (url == null) {
            returnVal = false;
        } else {

            Uri uri = Uri.parse(url);

            // Lets let the SDK handle it if its not HTTP protocol.  Do this so that the Android system manages tel, mail, etc. links.
            //file:/// requests go to Android SDK as well to handle local content.
            if (uri.getScheme() == null || (!uri.getScheme().toLowerCase(Locale.getDefault()).startsWith("http") && !uri.getScheme().toLowerCase(Locale.getDefault()).startsWith("file"))) {
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Log.e(LOG_TAG, "No activity found to handle url: " + url);
                }
                returnVal = true;
            } else {
                mUrl = url;

                if (mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType() == null) {
                    showErrorPage(view);
                } else {
                    mWebView.fireOnPageLoadProgress(15);

                    //file absolute URL requests are handled by the official Android SDK
                    if(uri.getScheme().toLowerCase(Locale.getDefault()).startsWith("http")){
                        HttpRequestManager.getInstance(mController).newRequest(HttpRequestManager.newGetParams(mUrl, ERequestPriority.UIForeground), SuccessListener(url), ErrorListener(url), RedirectListener());
                    } else{
                        mWebView.loadUrl(mUrl);
                    }

                    mShowingErrorPage = false;
                }
                returnVal = true;
            }
        }

        return returnVal;
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favIcon) {
        Log.d(LOG_TAG, "Page Started: url: " + url);
        mWebView.fireOnPageStarted(url);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        showErrorPage(view);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        Log.d(LOG_TAG, "Page Finished: url: " + url);
        if (!mShowingErrorPage) {
            mWebView.fireOnPageFinished(url, view.getTitle());
        }
    }

    @Override
    public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
        boolean ignoreError = false;
        Log.d(LOG_TAG, "onReceivedSslError 1");
        if (Controllers.get().settings.getBool(ESetting.VerifyHttpsCert)) {
            Log.d(LOG_TAG, "onReceivedSslError 2");
            if (SslError.SSL_UNTRUSTED == error.getPrimaryError()) {
                Log.d(LOG_TAG, "onReceivedSslError 3");
                if (CustomX509TrustManager.serverCertMatchedLocalKeys(error.getCertificate())) {
                    Log.d(LOG_TAG, "onReceivedSslError 4");
                    ignoreError = true;
                }
            }
        } else {
            ignoreError = true;
        }

        if (!ignoreError) {
            handler.cancel();
            showErrorPage(view);
        } else {
            handler.proceed();
        }
    }

    private String readStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }

    public void showErrorPage(android.webkit.WebView view) {
        if (!mWebView.fireOnPageError()) {
            Log.d(LOG_TAG, "Displaying custom WebView error page");
            mShowingErrorPage = true;
            String data = "<html><body>Could not access url: " + view.getUrl() + "<br><a href=" + view.getUrl() + ">RETRY</a></body></html>";
            String mimeType = "text/html";
            String encoding = "utf-8";
            String baseUrl = null;

            // Lets try to load a nicer error page.
            try {
                Context context = view.getContext();
                InputStream is = context.getResources().getAssets().open("customwebview/AndroidBRIAClientErrorPage.html");
                data = readStreamToString(is);
                data = data.replace("${PAGE_TITLE}", mPageTitle);
                if (view != null && view.getUrl() != null) {
                    data = data.replace("${RETRY_URL}", view.getUrl());
                } else {
                    data = data.replace("${RETRY_URL}", mUrl);//used instead
                }
                baseUrl = "file:///android_asset/customwebview/";
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot retrieve error page, exception: " + e.getMessage());
            }

            view.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, view.getUrl());
        }
    }

    private Response.Listener<String> SuccessListener(final String aUrl) {
        return new Response.Listener<String>() {
            private String mUrl = aUrl; //in case the mUrl is changed by another concurrent request, we want to load the proper one
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    if(!mWebView.isDestroyed()){
                        mWebView.loadDataWithBaseURL(mUrl, response, "text/html", "UTF-8", mUrl);
                    }
                    mShowingErrorPage = false;
                } else {
                    showErrorPage(mWebView);
                }
            }
        };
    }

    private Response.ErrorListener ErrorListener(final String aUrl) {
        return new Response.ErrorListener() {
            private String mUrl = aUrl; //in case the mUrl is changed by another concurrent request, we want to load the proper one
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null && error.networkResponse.statusCode/100 == 4) {
                    // we assume 4xx is something we can login to
                    HttpRequestParams reqParams = mWebView.handleHTTPAuth(mUrl);
                    if (reqParams != null) {
                        HttpRequestManager.getInstance(mController).newRequest(reqParams, SuccessListener(mUrl), AuthErrorListener(), RedirectListener());
                    } else {
                        if(!mWebView.isDestroyed()) {
                            showErrorPage(mWebView);
                        }
                    }
                } else {
                    if(!mWebView.isDestroyed()) {
                        showErrorPage(mWebView);
                    }
                }
            }
        };
    }

    private Response.ErrorListener AuthErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!mWebView.isDestroyed()) {
                    showErrorPage(mWebView);
                }
            }
        };
    }

    private RedirectHandler RedirectListener() {
        return new RedirectHandler() {
            @Override
            public void urlUpdated(String url) {
                if(!mWebView.isDestroyed()) {
                    mWebView.onUrlRedirect(url);
                }
            }
        };
    }
}
