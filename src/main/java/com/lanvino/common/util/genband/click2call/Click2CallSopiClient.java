/*
 * Places a click-to-call request over SOPI. placeCall builds a SOAP 1.1 placeCall request with the
 * mobile number as callingParty and the destination as calledParty, gets the service URL from
 * serviceUrl, and passes both to SopiClient.call. Any failure comes back as a GenbandException.
 */
package com.lanvino.common.util.genband.click2call;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.SopiClient;

import org2.ksoap2.SoapEnvelope;
import org2.ksoap2.serialization.SoapObject;
import org2.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Click-to-call over SOPI: asks the server to call the user's mobile number and connect it to
 * the destination.
 */
public class Click2CallSopiClient
{
	private static final String LOG_TAG = "Click2CallSopiClient";
	private static final String NAMESPACE = "http://sopi.genband.com/click2call";
	private static final String METHOD = "placeCall";
	private static final String SERVICE_PATH = "/sopi/services/Click2CallService";

	public static void placeCall(String userName, String password, String sopiServer, String mobileDn, String destination,
			String httpUserAgent, boolean ignoreSopiCertVerify) throws GenbandException {
		SoapObject request = new SoapObject(NAMESPACE, METHOD);
		request.addProperty("callingParty", mobileDn);
		request.addProperty("calledParty", destination);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		try {
			// The SOAP action is the namespace and the method name joined by a slash.
			Object result = SopiClient.call(envelope, NAMESPACE, METHOD, userName, password, serviceUrl(sopiServer, SERVICE_PATH),
					NAMESPACE + "/" + METHOD, httpUserAgent, ignoreSopiCertVerify);
			Log.d(LOG_TAG, "placeCall result: " + result);
		} catch (Exception e) {
			// Only the message text is kept, so callers deal with one checked exception type.
			throw new GenbandException(e.getMessage());
		}
	}

	/** The service URL on the SOPI server (a server given as a bare host gets https). */
	static String serviceUrl(String server, String path) {
		String base = server == null ? "" : server.trim();
		if (!base.startsWith("http://") && !base.startsWith("https://"))
			base = "https://" + base;
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base + path;
	}
}
