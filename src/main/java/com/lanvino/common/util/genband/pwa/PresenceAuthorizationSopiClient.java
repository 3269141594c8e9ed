/*
 * Answers a request to watch the user's presence, over SOPI. The three public methods differ only
 * in the SOAP method name they pass to send. send builds a SOAP 1.1 request carrying the watcher's
 * uri as the user property, derives the service URL from the server, and calls SopiClient.call.
 * Any failure comes back as a GenbandException.
 */
package com.lanvino.common.util.genband.pwa;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.SopiClient;

import org2.ksoap2.SoapEnvelope;
import org2.ksoap2.serialization.SoapObject;
import org2.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Presence authorization over SOPI: answers a request to watch the user's presence by adding
 * the watcher to the authorized, banned or politely blocked users.
 */
public class PresenceAuthorizationSopiClient
{
	private static final String LOG_TAG = "PresenceAuthSopiClient";
	private static final String NAMESPACE = "http://sopi.genband.com/presenceauthorization";
	private static final String SERVICE_PATH = "/sopi/services/PresenceAuthorizationService";

	public static void addAuthorizedUserRequest(String userName, String password, String sopiServer, String uri,
			String httpUserAgent, boolean ignoreSopiCertVerify) throws GenbandException {
		send("addAuthorizedUser", userName, password, sopiServer, uri, httpUserAgent, ignoreSopiCertVerify);
	}

	public static void addBannedUserRequest(String userName, String password, String sopiServer, String uri,
			String httpUserAgent, boolean ignoreSopiCertVerify) throws GenbandException {
		send("addBannedUser", userName, password, sopiServer, uri, httpUserAgent, ignoreSopiCertVerify);
	}

	public static void addPoliteBlockedUserRequest(String userName, String password, String sopiServer, String uri,
			String httpUserAgent, boolean ignoreSopiCertVerify) throws GenbandException {
		send("addPoliteBlockedUser", userName, password, sopiServer, uri, httpUserAgent, ignoreSopiCertVerify);
	}

	private static void send(String method, String userName, String password, String sopiServer, String uri,
			String httpUserAgent, boolean ignoreSopiCertVerify) throws GenbandException {
		SoapObject request = new SoapObject(NAMESPACE, method);
		request.addProperty("user", uri);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		String base = sopiServer == null ? "" : sopiServer.trim();
		if (!base.startsWith("http://") && !base.startsWith("https://"))
			base = "https://" + base;
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		try {
			// The SOAP action is the namespace, a slash and the method name, for example the
			// namespace followed by /addBannedUser.
			Object result = SopiClient.call(envelope, NAMESPACE, method, userName, password, base + SERVICE_PATH,
					NAMESPACE + "/" + method, httpUserAgent, ignoreSopiCertVerify);
			Log.d(LOG_TAG, method + " result: " + result);
		} catch (Exception e) {
			// Only the message is kept, so every failure reaches callers as a GenbandException,
			// whatever the original exception type was.
			throw new GenbandException(e.getMessage());
		}
	}
}
