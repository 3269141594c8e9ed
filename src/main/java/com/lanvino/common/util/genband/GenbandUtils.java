/*
 * Provides helpers for remote contact photos and for contact keys.
 * loadPhotoBitmapOnDifferentThread takes the URL between angle brackets in a call's Call-Info and
 * downloads it on a new background thread with getBitmapFromURLv2. It then posts the bitmap to the
 * main thread, where it updates both the CallData and the ImageView. getFriendKey builds the
 * "account|nickname" string that PabAvatarCache uses as its map key.
 */
package com.lanvino.common.util.genband;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.net.HttpURLConnection;
import java.net.URL;

public class GenbandUtils {

	private static final String LOG_TAG = "GenbandUtils";
	private static String LESS_THAN = "<";
	private static String GREATER_THAN = ">";
	
	/**
	 * Returns null for an empty URL, for any exception, or when the stream cannot be decoded. It
	 * follows at most one 301, 302 or 303 redirect and does not re-check the status after
	 * redirecting.
	 */
	public static Bitmap getBitmapFromURLv2(String photoUrl) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(photoUrl)) {
			CpcHttpConnection conn = null;
			try {
				URL url = new URL(photoUrl);		

				conn = Factories.getHttpClientFactory().newHttpConnection(url);
				
				int status = conn.getResponseCode();
				boolean redirect = false;
				// Other non-OK statuses are not redirected; the stream is still read, and any
				// exception raised there ends in the catch with a null result.
				if (status != HttpURLConnection.HTTP_OK) {
					if (status == HttpURLConnection.HTTP_MOVED_TEMP 
							|| status == HttpURLConnection.HTTP_MOVED_PERM
							|| status == HttpURLConnection.HTTP_SEE_OTHER)
					redirect = true;
				}

				if (redirect) {
					// If the Location header is missing, new URL(null) throws
					// MalformedURLException and the method returns null.
					String newUrl = conn.getHeaderField("Location");
					// The first connection is closed here because the finally block only
					// disconnects whichever connection conn holds last.
					conn.disconnect();		

					conn = Factories.getHttpClientFactory().newHttpConnection(new URL(newUrl));
					Log.d(LOG_TAG, "Redirect to URL : " + newUrl);
				}
							
				bitmap = BitmapFactory.decodeStream(conn.getInputStream());
		    
			} catch (Exception e) {
				Log.d(LOG_TAG, "Could not get photo from URL: " + photoUrl + " e: " + e);
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}

		return bitmap;
	}
	
	private static String getPhotoUrlFromCallInfo(String callInfo) {
		String photoUrl = null;
		if (callInfo != null) {
		    int lessThanIdx = callInfo.indexOf(LESS_THAN);
		    int greaterThanIdx = callInfo.indexOf(GREATER_THAN);
		    if (lessThanIdx > -1 && greaterThanIdx > -1 
		    		&& (greaterThanIdx > lessThanIdx)) {
		    	photoUrl = callInfo.substring(lessThanIdx + 1, greaterThanIdx);
		    } else {
		    	Log.d(LOG_TAG, "Something went wrong with parsing Call-Info : " + callInfo);
		    }
		}
		return photoUrl;
	}
	
	/**
	 * A null contact yields a null key and an error log instead of an exception.
	 */
	public static String getFriendKey(GenbandContactDataObject gContactDo) {
		String key = null;
		if (gContactDo == null) {
			Log.e(LOG_TAG, "getFriendKey error - gContactDo is null");
		} else {
			key = getFriendKey(gContactDo.getAccountId(), gContactDo.getName());
		}
		return key;
	}

	/**
	 * For account "a1" and nickname "Bob" the key is "a1|Bob". If either part is null or empty,
	 * the method returns null and logs an error.
	 */
	public static String getFriendKey(String account, String nickname) {
		String key = null;
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(nickname)) {
			Log.e(LOG_TAG, "getFriendKey error - acc=" + account + ", nickname=" + nickname);
		} else {
			key = String.format("%s|%s", account, nickname);
		}
		return key;
	}
	
	/**
	 * Returns at once; the network work runs on a new named thread. Nothing changes when no URL is
	 * found or the download fails, and the CallData and ImageView are touched only inside the
	 * main-thread runnable.
	 */
	public static void loadPhotoBitmapOnDifferentThread(final ImageView contactImage, final CallData callData) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
            	String photoUrl = getPhotoUrlFromCallInfo(callData.getCallInfo());
            	if (photoUrl != null && !photoUrl.equals("")) {
                	final Bitmap photoBitmap = getBitmapFromURLv2(photoUrl);
                	if (photoBitmap != null) {
                		Threading.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
								callData.setRemotePhoto(photoBitmap);
			            		callData.setRemotePhotoId("dummy");
			            		contactImage.setImageBitmap(photoBitmap);
							}
                		});
                	}
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.setName("LoadPhotoBitmapThread");
		thread.start();
	}
}
