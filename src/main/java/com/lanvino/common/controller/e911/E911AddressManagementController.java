/*
 * Fetches the emergency (E911) address from a portal endpoint built from two settings, parses the
 * XML reply with SAX into mCurrentE911Address, and notifies observers when its hash differs from
 * the last known address in mLastE911Address. A request goes out only while provisioning reports
 * LoggedIn, and at most once per 30-second window. When a finished web page reports a new address
 * hash, mSkipLimiter is set so the next request skips that window once. Both the success and the
 * error listener feed parseE911AddressResponse, so a failed request and a malformed reply take the
 * same path: keep the last address and retry once. onStartCtrl must run before any request, since
 * it sets up the settings source and the page monitor.
 */
package com.lanvino.common.controller.e911;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.HttpAuthUtil;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.common.util.rogers.WebViewStateChangeMoniter;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class E911AddressManagementController extends
		RCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents>
		implements IE911AddressManagementCtrlEvents
{
	private static final String LOG_TAG = "E911AddressManagementController";

	/**
	 * Minimum gap between server requests: 30 * 1000 = 30000 ms, compared against
	 * mLastRequestTimestamp in requestE911Address.
	 */
	private static final long REQUEST_RATE_LIMITER_MS = 30 * 1000;
	private IController mController;

	ISettingsCtrlActions mSettingsCtrl;
	
	private E911AddressItem mCurrentE911Address = new E911AddressItem();	//contains the latest retrieved e911 address

	private E911AddressItem mLastE911Address = new E911AddressItem();		//contains the last known e911 address
	
	/**
	 * Built in onReadyCtrl to call requestE911Address; onDestroyCtrl removes it from mHandler so
	 * no pending run fires after shutdown.
	 */
	private Runnable mE911AddressRefreshTask;
	private Handler mHandler = new Handler();
	
	/**
	 * Allows one automatic retry after a parse failure; it is cleared when the retry is issued and
	 * set back to true whenever a parse ends without retrying.
	 */
	private boolean shouldRetryRequest = true;
	
	/**
	 * Time in ms of the last request that passed the login and limiter checks; it starts at 0, so
	 * the first logged-in request passes the limiter.
	 */
	private long mLastRequestTimestamp = 0;
	
	/**
	 * Set by updateCurrentE911AddressForNewHash so the next logged-in request ignores the 30 s
	 * window; cleared when that request goes ahead.
	 */
	private boolean mSkipLimiter = false;
	
	/**
	 * Turns a finished page's URL and title into mIsE911Page and mPageHash, which
	 * webViewFinishedLoading reads.
	 */
	private WebViewStateChangeMoniter mWebViewStateChangeMonitor;
	
	@Override
	public void onStartCtrl(IController aController, Context aContext)
	{
		// Keeps the controller and its settings actions; requestE911Address reads both, so it must
		// not run before this.
		mController = aController;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		mWebViewStateChangeMonitor = new WebViewStateChangeMoniter();
		
	}
	
	@Override
	public void onReadyCtrl()
	{
		// The task only wraps requestE911Address, so a posted run still goes through the login and
		// limiter checks.
		mE911AddressRefreshTask = new Runnable()
		{
			@Override
			public void run()
			{
				requestE911Address();
			}
		};
	}
	
	@Override
	public void onDestroyCtrl()
	{
		Log.d(LOG_TAG, "shutdown()");
		mHandler.removeCallbacks(mE911AddressRefreshTask);
	}

	@Override
	public IE911AddressManagementCtrlEvents getEvents()
	{
		return this;
	}
	
	private void fireOnE911AddressUpdated()
	{
		// Observers get onE911AddressUpdated with no arguments and read the new text through
		// getFormattedE911Address.
		notifyObserver(new INotificationAction<IE911AddressManagementCtrlObserver>()
		{
			public void execute(IE911AddressManagementCtrlObserver aObserver)
			{
				aObserver.onE911AddressUpdated();
			}
		});
	}
	
	/////////////////////////////////////implementation
	
	@Override
	public void requestE911Address()
	{
		// The endpoint is the base URL with the 911 path appended; if either setting is empty,
		// nothing happens and nothing is logged.
		String serverUrlBase = mSettingsCtrl.getStr(ESetting.RogersPortalApiBaseURL);
		String serverUrl911 = mSettingsCtrl.getStr(ESetting.RogersPortalApi911);
		
		if(!TextUtils.isEmpty(serverUrlBase) && !TextUtils.isEmpty(serverUrl911))
		{
			serverUrlBase+=serverUrl911;
			
			EProvisioningLoginState loginState = mController.getProvisioningCtrl().getEvents().getLoginState();
			
			long currentTimeStamp = Calendar.getInstance().getTimeInMillis();
			
			// Example: last request at 100000 ms and now 120000 ms gives a gap of 20000, which is
			// not over 30000, so the request is postponed unless mSkipLimiter is set. At 131000 ms
			// the gap of 31000 lets it through. Any state other than LoggedIn postpones it.
			if(loginState == EProvisioningLoginState.LoggedIn && (currentTimeStamp - mLastRequestTimestamp > REQUEST_RATE_LIMITER_MS || mSkipLimiter))
			{

				Log.d(LOG_TAG, "Requesting emergency address from URL: " + serverUrlBase);
				
				// The bypass is used up here, so only one request skips the window per page hash
				// change.
				if(mSkipLimiter)
					mSkipLimiter = false;
	
				//record the time stamp of our server request so the limiter can be used
				mLastRequestTimestamp = currentTimeStamp;
				
				// The timestamp is recorded above, so with an empty password no request is sent
				// but the 30 s window still starts.
				String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
				if (!TextUtils.isEmpty(password))
				{
					// Auth parameters come from the provisioning username and password settings,
					// and the request runs at UIForeground priority.
					final HttpRequestParams requestParams = HttpAuthUtil.getRogersHTTPAuthParams(serverUrlBase, 
							mSettingsCtrl.getStr(ESetting.ProvisioningUsername), 
							mSettingsCtrl.getStr(ESetting.ProvisioningPassword));
					
					requestParams.setRequestPriority(ERequestPriority.UIForeground);

					// Both outcomes go to parseE911AddressResponse. The error listener passes an
					// empty string, which the SAX parser rejects as an empty document, so a
					// network error takes the parse-failure path.
					HttpRequestManager.getInstance(mController).newRequest(requestParams, new Response.Listener<String>()
					{
						@Override
						public void onResponse(String response)
						{
							parseE911AddressResponse(response);
						}
					}, new Response.ErrorListener()
					{

						@Override
						public void onErrorResponse(VolleyError aError)
						{
							parseE911AddressResponse("");
						}
					}, null);
				}
			}
			else
			{

				Log.d(LOG_TAG, "Postponing e911 address request, loginState: " + loginState.toString());
			}
		}
	}
	
	/**
	 * Rebuilds mCurrentE911Address from the XML reply, then compares its hash with the last known
	 * address and notifies observers only on a change.
	 */
	private void parseE911AddressResponse(final String result)
	{
		System.out.println(result);
				
		try
		{
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// Namespace awareness is what fills localName, which the handler matches on; without
			// it localName can arrive empty.
			saxParserFactory.setNamespaceAware(true);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			
			// A fresh item is made before each parse, so fields missing from this reply don't
			// carry over from the previous one; the handler writes into this field directly.
			mCurrentE911Address = new E911AddressItem();
			E911AddressXMLHandler xmlHandler = new E911AddressXMLHandler();
			
			xmlReader.setContentHandler(xmlHandler);
			//external entities are never resolved
			xmlReader.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			// The reply string is turned into bytes with the platform default charset before
			// parsing.
			xmlReader.parse(new InputSource(new ByteArrayInputStream(result.getBytes())));
			
		}
		catch (Exception e)
		{
			final String errMsg = "parseE911AddressResponse - exception while parsing XML";
			Log.e(LOG_TAG, errMsg, e);

			mCurrentE911Address = new E911AddressItem(mLastE911Address);	//this will copy the fields from mLastE911Address to mCurrentE911Address.  When compared they are the same, to ignore this error.
			
			//retry the e911 address request
			if (shouldRetryRequest)
			{
				// Only one retry per failure run: the flag is cleared before the call, and the
				// retry still passes through the login and limiter checks in requestE911Address.
				Log.w(LOG_TAG, "Retrying E911 address request");
				Log.w(LOG_TAG, errMsg, e);
				
				shouldRetryRequest = false;
				requestE911Address();
				// Returning skips the hash comparison; current already equals last here, so there
				// is nothing to report.
				return;
			}
			else
			{
				// On a second failure in a row the error is only logged, and the code falls
				// through, which restores the retry flag for the next failure.
				Log.e(LOG_TAG, errMsg, e);
			}

		}

		shouldRetryRequest = true;
		
		
		//now check to see if the newly retrieved e911 address has any changes compared to the most previously known one
		if(!mCurrentE911Address.getHash().equals(mLastE911Address.getHash()))
		{
			// A copy is stored so mLastE911Address never shares an object with
			// mCurrentE911Address, which the parser writes into.
			Log.d(LOG_TAG, "Current emergency address change, updating UI.");

			//update the last known e911 address with coppied data from the current one
			mLastE911Address = new E911AddressItem(mCurrentE911Address);
		
			fireOnE911AddressUpdated();
		}
	}
	
	@Override
	public void webViewFinishedLoading(String url, String pageTitle)
	{
		// parseTitle updates mIsE911Page and mPageHash from the finished page; only an E911 page
		// can lead to a refresh.
		mWebViewStateChangeMonitor.parseTitle(url, pageTitle);
		
		if(mWebViewStateChangeMonitor.mIsE911Page)
		{
			updateCurrentE911AddressForNewHash();
		}
	}
	
	private void updateCurrentE911AddressForNewHash()
	{
		// A page hash of "0", an empty hash, or one equal (ignoring case) to the last known hash
		// means nothing changed, so no request is made. Example: last hash abc and page hash ABC
		// means no request; page hash xyz sends a request that bypasses the 30 s window.
		if(!mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase("0") && !mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase("") && !mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase(mLastE911Address.getHash()))
		{
			Log.d(LOG_TAG, "Current e911 address has changed, updating UI.");
			
			mSkipLimiter = true;
			
			//request to update the current e911 address
			requestE911Address();
		}
	}

	
	@Override
	public String getFormattedE911Address()
	{
		// Returns the text of the latest parsed address; after a failed parse this is a copy of
		// the last known one.
		return mCurrentE911Address.getFormattedE911Address();
	}
	
	/**
	 * SAX handler that routes text inside the seven recognized elements to the matching setter on
	 * mCurrentE911Address; names match case-insensitively, and any other element is ignored.
	 */
	private class E911AddressXMLHandler extends DefaultHandler
	{
		/**
		 * Each flag is set on its element's start tag and cleared on its end tag; if several are
		 * true, characters uses the first one in the order streetNumber through hashCode.
		 */
		private boolean mParsingStreetNumber,
						mParsingStreetName,
						mParsingSuiteApartment,
						mParsingCity,
						mParsingProvince,
						mParsingPostalCode,
						mParsingHash;		

		E911AddressXMLHandler()
		{			
			mParsingStreetNumber = mParsingStreetName = mParsingSuiteApartment = mParsingCity= mParsingProvince = mParsingPostalCode = mParsingHash = false;
		}
		
		/**
		 * Holds the text seen since the last start tag, because SAX may split one text node across
		 * several characters calls.
		 */
		private final StringBuilder mText = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException
		{
			// Cleared at every start tag so each element's value starts empty.
			mText.setLength(0);
			if (localName.equalsIgnoreCase("streetNumber"))
			{
				mParsingStreetNumber = true;
			}
			else if (localName.equalsIgnoreCase("streetName"))
			{
				mParsingStreetName = true;
			}
			else if (localName.equalsIgnoreCase("suiteApartment"))
			{
				mParsingSuiteApartment = true;
			}
			else if (localName.equalsIgnoreCase("city"))
			{
				mParsingCity = true;
			}
			else if (localName.equalsIgnoreCase("province"))
			{
				mParsingProvince = true;
			}
			else if (localName.equalsIgnoreCase("postalCode"))
			{
				mParsingPostalCode = true;
			}
			else if (localName.equalsIgnoreCase("hashCode"))
			{
				mParsingHash = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException
		{
			if (localName.equalsIgnoreCase("streetNumber"))
			{
				mParsingStreetNumber = false;
			}
			else if (localName.equalsIgnoreCase("streetName"))
			{
				mParsingStreetName = false;
			}
			else if (localName.equalsIgnoreCase("suiteApartment"))
			{
				mParsingSuiteApartment = false;
			}
			else if (localName.equalsIgnoreCase("city"))
			{
				mParsingCity = false;
			}
			else if (localName.equalsIgnoreCase("province"))
			{
				mParsingProvince = false;
			}
			else if (localName.equalsIgnoreCase("postalCode"))
			{
				mParsingPostalCode = false;
			}
			else if (localName.equalsIgnoreCase("hashCode"))
			{
				mParsingHash = false;
			}

		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			// Each chunk is appended and the whole buffer is passed to the setter, so split text
			// ends up complete: chunks Ma and in give setStreetName(Ma), then setStreetName(Main).
			mText.append(ch, start, length);
			String characters = mText.toString();
			if (mParsingStreetNumber)
			{
				mCurrentE911Address.setStreetNumber(characters);
			}
			else if (mParsingStreetName)
			{
				mCurrentE911Address.setStreetName(characters);
			}
			else if (mParsingSuiteApartment)
			{
				mCurrentE911Address.setSuiteApartment(characters);
			}
			else if (mParsingCity)
			{
				mCurrentE911Address.setCity(characters);
			}
			else if (mParsingProvince)
			{
				mCurrentE911Address.setProvince(characters);
			}
			else if (mParsingPostalCode)
			{
				mCurrentE911Address.setPostalCode(characters);
			}
			else if (mParsingHash)
			{
				mCurrentE911Address.setHash(characters);
			}

		}
	}
	

}
