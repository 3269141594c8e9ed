package org2.ksoap2.transport;

import com.lanvino.common.util.https.BriaSslCertValidationManager;

import org2.ksoap2.HeaderProperty;
import org2.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stand-in for the renamed ksoap2 HTTP transport (not served): POSTs the envelope to the URL
 * over HttpURLConnection and reads the answer into it. HTTPS follows the SOPI certificate
 * switch of BriaSslCertValidationManager.
 */
public class HttpTransportSE
{
	private static final int TIMEOUT_MS = 20000;

	private final String mUrl;

	public HttpTransportSE(String url) {
		mUrl = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headers) throws IOException {
		byte[] request = envelope.createRequestData();
		HttpURLConnection c = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			if (c instanceof HttpsURLConnection) {
				boolean ignore = BriaSslCertValidationManager.isIgnoreSopiCertVerify();
				((HttpsURLConnection) c).setSSLSocketFactory(BriaSslCertValidationManager.getSslSocketFactory(ignore));
				((HttpsURLConnection) c).setHostnameVerifier(BriaSslCertValidationManager.getHostnameVerifier(ignore));
			}
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			c.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : "\"" + soapAction + "\"");
			if (headers != null) {
				for (HeaderProperty h : headers) {
					if (h.getKey() != null && h.getValue() != null)
						c.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			c.setFixedLengthStreamingMode(request.length);
			OutputStream out = c.getOutputStream();
			try {
				out.write(request);
				out.flush();
			} finally {
				out.close();
			}
			int status = c.getResponseCode();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			if (in == null)
				throw new IOException("HTTP " + status + " " + c.getResponseMessage());
			try {
				// A SOAP fault comes with status 500 and is thrown by the envelope; other errors
				// without a SOAP body are thrown with the status.
				envelope.parseResponse(in);
			} catch (IOException e) {
				if (status >= 400 && !(e instanceof org2.ksoap2.SoapFault))
					throw new IOException("HTTP " + status + " " + c.getResponseMessage(), e);
				throw e;
			} finally {
				in.close();
			}
		} finally {
			c.disconnect();
		}
	}
}
