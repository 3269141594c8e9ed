package com.lanvino.common.customelements.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Runtime branding images: the settings in {@link #getBrandedResources()} hold URLs of images
 * (splash, about logo, call background) that replace the built-in drawables. The choreographer
 * downloads them into the app's files; {@link #insertRuntimeBranded} shows the downloaded image,
 * or the built-in drawable when there is none.
 */
public final class RemoteBitmapUtils {
	private static final String TAG = RemoteBitmapUtils.class.getSimpleName();
	private static final String FOLDER = "runtime_branding";
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Told when the choreographer has fetched all branded images.
	 */
	public interface IChoreographerListener {
		void onChoreographyCompleted();
	}

	private static final Set<ESetting> BRANDED_RESOURCES = Collections.unmodifiableSet(EnumSet.of(
			ESetting.RuntimeBrandingSplashBackground, ESetting.RuntimeBrandingAboutLogo,
			ESetting.RuntimeBrandingCallBackground));

	private static Context sContext;
	private static boolean sDownloadAllowed;
	private static final Map<ESetting, Bitmap> sCache = new HashMap<ESetting, Bitmap>();

	private RemoteBitmapUtils() {
	}

	public static synchronized void setContext(@NonNull Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Lets the choreographer download (it does nothing before).
	 */
	public static synchronized void allowDownload() {
		sDownloadAllowed = true;
	}

	/**
	 * The settings that hold URLs of branded images.
	 */
	public static Set<ESetting> getBrandedResources() {
		return BRANDED_RESOURCES;
	}

	/**
	 * Shows the downloaded image of the setting in the view, or the default drawable.
	 */
	public static void insertRuntimeBranded(ImageView view, ESetting setting, @DrawableRes int defaultResId) {
		if (view == null) {
			return;
		}
		Bitmap bitmap = getBitmap(setting);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageResource(defaultResId);
		}
	}

	private static synchronized Bitmap getBitmap(ESetting setting) {
		Bitmap bitmap = sCache.get(setting);
		if (bitmap == null && sContext != null) {
			File file = fileFor(setting);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null) {
					sCache.put(setting, bitmap);
				}
			}
		}
		return bitmap;
	}

	private static File fileFor(ESetting setting) {
		return new File(new File(sContext.getFilesDir(), FOLDER), setting.name());
	}

	/**
	 * Downloads the image of every branded setting on a worker thread (a setting without URL drops
	 * its image), then tells the listener.
	 */
	public static void startChoreographer(final IChoreographerListener listener) {
		final Map<ESetting, String> urls = new HashMap<ESetting, String>();
		synchronized (RemoteBitmapUtils.class) {
			if (sContext == null || !sDownloadAllowed || Controllers.isDestroyed()) {
				Log.w(TAG, "startChoreographer - downloads not possible now");
				return;
			}
			for (ESetting setting : BRANDED_RESOURCES) {
				urls.put(setting, Controllers.get().settings.getStr(setting));
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Map.Entry<ESetting, String> entry : urls.entrySet()) {
					fetch(entry.getKey(), entry.getValue());
				}
				if (listener != null) {
					listener.onChoreographyCompleted();
				}
			}
		}, TAG).start();
	}

	private static void fetch(ESetting setting, String url) {
		File file;
		synchronized (RemoteBitmapUtils.class) {
			if (sContext == null) {
				return;
			}
			file = fileFor(setting);
			sCache.remove(setting);
		}
		if (TextUtils.isEmpty(url)) {
			if (file.exists() && !file.delete()) {
				Log.w(TAG, "Cannot delete " + file);
			}
			return;
		}
		File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
		HttpURLConnection connection = null;
		try {
			if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
				Log.w(TAG, "Cannot create " + file.getParentFile());
				return;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "fetch " + setting + " - HTTP " + connection.getResponseCode());
				return;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
			if (BitmapFactory.decodeFile(tmp.getAbsolutePath()) == null) {
				Log.w(TAG, "fetch " + setting + " - not an image");
				tmp.delete();
				return;
			}
			synchronized (RemoteBitmapUtils.class) {
				if ((file.exists() && !file.delete()) || !tmp.renameTo(file)) {
					Log.w(TAG, "Cannot store " + file);
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "fetch " + setting + " failed: " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Drops the images held in memory; with recycle their bitmaps are recycled too.
	 */
	public static synchronized void clear(boolean recycle) {
		if (recycle) {
			for (Bitmap bitmap : sCache.values()) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		sCache.clear();
	}
}
