/*
 * Builds a GET request to the WAM server carrying realm, originator and destination parameters and
 * sends it through HttpBasicUtility.handleHttpAuthentication, which answers a 401 challenge once.
 * It then takes the first "tel:" URI in the body as the IMRN. Results go into the caller's
 * ImrnResponseDO. A non-2xx status is recorded there, not thrown.
 */
package com.lanvino.common.util.genband.ssd;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single stage dialing: asks the WAM server for an IMRN (a "tel:" number) that, dialed on the
 * mobile network, reaches the destination.
 */
public class SingleStageDialingWamClient
{
	private static final String LOG_TAG = "SsdWamClient";
	private static final int TIMEOUT_MS = 20000;
	/**
	 * Only the first match is used; in "<imrn>tel:+15551234;phone-context=x</imrn>" matching stops
	 * at '<', giving "tel:+15551234;phone-context=x".
	 */
	private static final Pattern TEL = Pattern.compile("tel:[+0-9*#;=a-zA-Z.-]+");

	/**
	 * Sends the request with the account's credentials (answering the server's Basic or Digest
	 * challenge of the given realm) and fills the response object.
	 */
	public static void placeCall(String userName, String password, String wamUrl, String realm, String mobileDn,
			String destination, String httpUserAgent, boolean ignoreWamCertVerify, ImrnResponseDO response) throws GenbandException {
		CpcHttpConnection conn = null;
		try {
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("realm", realm == null ? "" : realm);
			params.put("originator", mobileDn == null ? "" : mobileDn);
			params.put("destination", destination);
			String url = wamUrl + (wamUrl.contains("?") ? "&" : "?") + HttpBasicUtility.getQuery(params);
			BriaSslCertValidationManager.setIgnoreWamCertVerify(ignoreWamCertVerify);
			conn = Factories.getHttpClientFactory().newHttpConnection(new URL(url));
			conn.setCustomCpcCertValidation(ignoreWamCertVerify);
			// Reassigned because the helper may return the retry connection; the finally block
			// then disconnects the one holding the final response.
			conn = HttpBasicUtility.handleHttpAuthentication(conn, userName, password, "GET", TIMEOUT_MS, httpUserAgent,
					true, false, null);
			int status = conn.getResponseCode();
			response.setHttpStatusCode(status);
			// For example, 404 / 100 is 4, so the status and message are stored and no IMRN is
			// set.
			if (status / 100 != 2) {
				response.setErrorDescription("HTTP " + status + " " + conn.getResponseMessage());
				return;
			}
			String body = HttpBasicUtility.readFromInputStream(conn.getInputStream());
			Matcher m = TEL.matcher(body);
			if (m.find())
				response.setImrn(m.group());
			else
				response.setErrorDescription("No IMRN in the answer");
			Log.d(LOG_TAG, "IMRN: " + response.getImrn());
		} catch (Exception e) {
			// Any failure, including a malformed URL, becomes a GenbandException; the response may
			// already hold a status.
			throw new GenbandException(e.getMessage());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
