/*
 * Extends the platform WebView with zoom, JavaScript and a custom WebViewClient. It forwards page
 * progress, start, finish, error, redirect, HTTP auth and URL override decisions to a single
 * IWebViewListener. Teardown goes through prepareForDestroy or destroy, and mDestroyed tracks
 * whether the view is live.
 */
package com.lanvino.common.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpRequestParams;

public class WebView extends android.webkit.WebView{
	
	private final String LOG_TAG = "CustomWebView";
	
	private IController              mController;

	private WebViewClient            mWebViewClient;
	private IWebViewListener         mWebViewListener;
	
	/**
	 * Guards so that WebViewClient.destroy runs at most once, whether prepareForDestroy is called
	 * directly or through destroy.
	 */
	private boolean                   mPreparedToDestroy = false;
	/**
	 * Stays true until the constructor finishes; setController clears it again, and destroy sets
	 * it.
	 */
	private boolean                   mDestroyed = true;
	
	@SuppressLint("SetJavaScriptEnabled")
	public WebView(Context aContext, AttributeSet aAttributeSet) {
		super(aContext, aAttributeSet);

		// mController is still unset here; setController later passes the controller to the
		// client.
		mWebViewClient = new WebViewClient(mController, this, aContext);
		setWebViewClient(mWebViewClient);

	    this.getSettings().setSupportZoom(true);
	    this.getSettings().setJavaScriptEnabled(true);
	    this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	    
	    this.requestFocus(View.FOCUS_DOWN);
	    // Takes focus on touch down or up. Returning false leaves the touch for the WebView to
	    // handle normally.
	    this.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_UP:
		                if (!v.hasFocus()) {
		                    v.requestFocus();
		                }
		                break;
	            }
	            return false;
	        }

	    });
	    
	    this.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(
					android.webkit.WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Page load progress from the chrome client goes to the listener.
				fireOnPageLoadProgress(newProgress);
			}
			
		    @Override 
		    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		    	Log.d(LOG_TAG, "JS Console.log: " + "Source " + consoleMessage.sourceId() + 
		    			" Line " + consoleMessage.lineNumber() + " Message " + consoleMessage.message());
		    	// Returning true marks the message as handled after it is copied to the app log.
		    	return true;
		    }
	    });
	    
	    mDestroyed = false;
	}

	public void setWebViewListener(IWebViewListener aWebViewListener) {
		this.mWebViewListener = aWebViewListener;
	}

	public void setController(IController aController) {
		this.mController = aController;
		mWebViewClient.setController(mController);
		mDestroyed = false;
	}
	
	public void setPageTitle(String aPageTitle) {
		mWebViewClient.setPageTitle(aPageTitle);
	}
	
	public void refreshUrl(String aUrl){
		// Reports 1 before reloading, so the listener sees loading begin before the client reports
		// real progress.
		fireOnPageLoadProgress(1);
		mWebViewClient.refreshUrl(aUrl);
	}
	
	/**
	 * These fire helpers call the listener with no null check, so setWebViewListener must be
	 * called before any page event.
	 */
	public void fireOnPageLoadProgress(int progress) {
		mWebViewListener.onPageLoadProgress(progress);
	}
	
	public void fireOnPageStarted(String url) {
		mWebViewListener.onPageStarted(url);
	}
	
	public void fireOnPageFinished(String url, String page_title) {
		mWebViewListener.onPageFinished(url, page_title);
	}

	public boolean fireOnPageError() {
		return mWebViewListener.onPageError();
	}

	/**
	 * Unlike the fire helpers, this returns null, and shouldOverrideUrlLoading returns false, when
	 * no listener is set.
	 */
	public HttpRequestParams handleHTTPAuth(String aUrl){
		return mWebViewListener != null ? mWebViewListener.handleHTTPAuth(aUrl) : null;
	}
	
	public boolean shouldOverrideUrlLoading(String aUrl){
		return mWebViewListener != null ? mWebViewListener.shouldOverrideUrlLoading(aUrl) : false;
	}

	public void prepareForDestroy(){
		if(!mPreparedToDestroy){
			mWebViewClient.destroy();
			mPreparedToDestroy = true;
		}
	}
	
	@Override
	public void destroy() {
		// The platform view is destroyed first, then the client.
		super.destroy();
		prepareForDestroy();
		mDestroyed = true;
	}
	
	public boolean redrawWebView(String aUrl){
		// A null URL returns false and sends no progress; otherwise the result comes from the
		// client's redraw.
		if(aUrl != null){
			fireOnPageLoadProgress(1);
			return mWebViewClient.redraw(aUrl);
		}
		return false;
	}
	
	public String getUrl(){
		return mWebViewClient.getUrl();
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}

	public void onUrlRedirect(String aUrl) {
		if(mWebViewListener != null){
			mWebViewListener.onRedirect(aUrl);
		}
	}

}
