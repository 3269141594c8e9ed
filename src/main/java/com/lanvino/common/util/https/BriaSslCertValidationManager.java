package com.lanvino.common.util.https;

import com.lanvino.common.util.CustomX509TrustManager;
import com.lanvino.common.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Holds the certificate verification switches from the settings (provisioning TLS, HTTPS in
 * general, Genband SOPI and WAM servers) and builds the TLS socket factories that apply them.
 */
public class BriaSslCertValidationManager
{
	private static final String LOG_TAG = "BriaSslCertValidationManager";

	private static volatile boolean sIgnoreTlsCertVerify;
	private static volatile boolean sIgnoreHttpsCert;
	private static volatile boolean sIgnoreSopiCertVerify;
	private static volatile boolean sIgnoreWamCertVerify;

	public static void setIgnoreTlsCertVerify(boolean ignore) {
		sIgnoreTlsCertVerify = ignore;
	}

	public static void setIgnoreHttpsCert(boolean ignore) {
		sIgnoreHttpsCert = ignore;
	}

	public static void setIgnoreSopiCertVerify(boolean ignore) {
		sIgnoreSopiCertVerify = ignore;
	}

	public static void setIgnoreWamCertVerify(boolean ignore) {
		sIgnoreWamCertVerify = ignore;
	}

	public static boolean isIgnoreSopiCertVerify() {
		return sIgnoreSopiCertVerify;
	}

	/** Certificate errors of the application's own HTTPS requests are ignored. */
	private static boolean ignoreHttpsErrors() {
		return sIgnoreTlsCertVerify || sIgnoreHttpsCert;
	}

	public static SSLSocketFactory getSslSocketFactory() {
		return getSslSocketFactory(ignoreHttpsErrors());
	}

	public static HostnameVerifier getHostnameVerifier() {
		return getHostnameVerifier(ignoreHttpsErrors());
	}

	/**
	 * A factory whose trust manager accepts what the system trusts and what matches the
	 * device's local keys, and everything when ignoreErrors is set.
	 */
	public static SSLSocketFactory getSslSocketFactory(boolean ignoreErrors) {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new CustomX509TrustManager(ignoreErrors) }, null);
			return ctx.getSocketFactory();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to set up TLS: " + e);
			return HttpsURLConnection.getDefaultSSLSocketFactory();
		}
	}

	public static HostnameVerifier getHostnameVerifier(boolean ignoreErrors) {
		if (!ignoreErrors)
			return HttpsURLConnection.getDefaultHostnameVerifier();
		return new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
	}
}
