/*
 * Checks TLS certificate chains in three steps: the platform's default X509 trust manager built at
 * construction, then a match of the leaf certificate against the "AndroidCAStore" key store, then
 * the ignore-errors flag fixed in the constructor. Client chains go to the default manager alone,
 * with no fallback. The static serverCertMatchedLocalKeys runs the same key store match on a
 * certificate a web page presented, after converting it to X509.
 */
package com.lanvino.common.util;

import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts a server chain the system trusts, or one whose certificate (or
 * issuer) is in the device's local key store (including certificates the user installed), or -
 * when errors are to be ignored - any chain.
 */
public class CustomX509TrustManager implements X509TrustManager
{
	private static final String LOG_TAG = "CustomX509TrustManager";

	private final boolean mIgnoreErrors;
	private final X509TrustManager mSystem;

	public CustomX509TrustManager(boolean ignoreErrors) {
		mIgnoreErrors = ignoreErrors;
		// Null when no factory or no X509 manager could be found; every method that uses it checks
		// for that first.
		mSystem = systemTrustManager();
	}

	private static X509TrustManager systemTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initialising with a null KeyStore makes the factory use the platform's default set
			// of trusted CAs.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "No system trust manager: " + e);
		}
		return null;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Without a default manager no client chain is accepted.
		if (mSystem == null)
			throw new CertificateException("No trust manager");
		mSystem.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			if (mSystem == null)
				throw new CertificateException("No trust manager");
			mSystem.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// Only chain[0], the server's own certificate, is compared with the local store; a
			// null or empty chain goes straight to the ignore flag.
			if (chain != null && chain.length > 0 && matchesLocalKeys(chain[0]))
				return;
			if (mIgnoreErrors) {
				Log.w(LOG_TAG, "Certificate not trusted, ignored by setting: " + e.getMessage());
				return;
			}
			// Rethrows the default manager's failure unchanged, so the caller sees its reason.
			throw e;
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mSystem != null ? mSystem.getAcceptedIssuers() : new X509Certificate[0];
	}

	/**
	 * The server certificate a web page presented is in the local key store, or was issued by a
	 * certificate there.
	 */
	public static boolean serverCertMatchedLocalKeys(SslCertificate certificate) {
		X509Certificate x509 = toX509(certificate);
		return x509 != null && matchesLocalKeys(x509);
	}

	private static X509Certificate toX509(SslCertificate certificate) {
		if (certificate == null)
			return null;
		// From API 29 the certificate is available directly; older levels read its DER bytes from
		// the bundle saveState produces, under the key "x509-certificate".
		if (Build.VERSION.SDK_INT >= 29)
			return certificate.getX509Certificate();
		try {
			Bundle b = SslCertificate.saveState(certificate);
			byte[] der = b == null ? null : b.getByteArray("x509-certificate");
			if (der == null)
				return null;
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			Log.w(LOG_TAG, "Unreadable certificate: " + e);
			return null;
		}
	}

	private static boolean matchesLocalKeys(X509Certificate cert) {
		try {
			KeyStore ks = KeyStore.getInstance("AndroidCAStore");
			// This store takes no stream or password; load(null, null) reads the system and
			// user-installed CAs.
			ks.load(null, null);
			PublicKey key = cert.getPublicKey();
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				Certificate local = ks.getCertificate(aliases.nextElement());
				if (!(local instanceof X509Certificate))
					continue;
				X509Certificate x = (X509Certificate) local;
				// A local certificate with the same public key counts as a match with no signature
				// or date check.
				if (x.getPublicKey().equals(key))
					return true;
				// A matching issuer name alone is not enough: the signature must verify with that
				// local key and the certificate must be in its validity period, else the loop
				// moves on to the next alias.
				if (x.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
					try {
						cert.verify(x.getPublicKey());
						cert.checkValidity();
						return true;
					} catch (Exception e) {
						// signed by another key of the same name, or outside its validity period
					}
				}
			}
		} catch (Exception e) {
			// Any store failure ends in no match.
			Log.w(LOG_TAG, "Local key store not available: " + e);
		}
		return false;
	}
}
