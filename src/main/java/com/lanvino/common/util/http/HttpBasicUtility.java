package com.lanvino.common.util.http;

import android.util.Base64;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP helpers: form queries, body reading and writing, and HTTP authentication (Basic and
 * Digest) answering a server's 401 challenge.
 */
public class HttpBasicUtility
{
	private static final String LOG_TAG = "HttpBasicUtility";
	private static final SecureRandom sRandom = new SecureRandom();

	/** Form-encodes the parameters as UTF-8: a=1&amp;b=2. */
	public static String getQuery(Map<String, String> params) throws IOException {
		return getQuery(params, "UTF-8");
	}

	public static String getQuery(Map<String, String> params, String charset) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), charset));
			sb.append('=');
			sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), charset));
		}
		return sb.toString();
	}

	/** Writes the text (UTF-8) and closes the stream. */
	public static void writeToOutputStream(OutputStream out, String text) throws IOException {
		try {
			if (text != null)
				out.write(text.getBytes("UTF-8"));
			out.flush();
		} finally {
			out.close();
		}
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String readFromInputStream(InputStream in) throws IOException {
		if (in == null)
			return "";
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Sends the request (method, timeout in ms when above 0, user agent when given, body when
	 * doOutput) and, when the server answers 401 with a Basic or Digest challenge, sends it once
	 * more on a new connection with the credentials. Returns the connection that carries the
	 * final response.
	 */
	public static CpcHttpConnection handleHttpAuthentication(CpcHttpConnection conn, String user, String password,
			String method, int timeout, String userAgent, boolean doInput, boolean doOutput, String content) throws IOException {
		send(conn, method, timeout, userAgent, doInput, doOutput, content, null);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED || user == null || user.length() == 0)
			return conn;
		String auth = getAuthorizationRequest(conn, user, password);
		if (auth.length() == 0)
			return conn;
		Log.d(LOG_TAG, "Answering the authentication challenge of " + conn.getURL());
		CpcHttpConnection retry = Factories.getHttpClientFactory().newHttpConnection(conn.getURL());
		retry.setCustomCpcCertValidation(conn.getCustomCpcCertValidation());
		retry.setInstanceFollowRedirects(conn.getInstanceFollowRedirects());
		for (Map.Entry<String, String> e : conn.getRequestProperties().entrySet())
			retry.setRequestProperty(e.getKey(), e.getValue());
		conn.disconnect();
		send(retry, method, timeout, userAgent, doInput, doOutput, content, auth);
		retry.getResponseCode();
		return retry;
	}

	private static void send(CpcHttpConnection conn, String method, int timeout, String userAgent, boolean doInput,
			boolean doOutput, String content, String authorization) throws IOException {
		conn.setRequestMethod(method);
		if (timeout > 0) {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
		}
		if (userAgent != null)
			conn.setRequestProperty("User-Agent", userAgent);
		if (authorization != null)
			conn.setRequestProperty("Authorization", authorization);
		// doInput false means only that the caller reads no body; the response itself is always
		// read, since its status is needed.
		conn.setDoInput(true);
		conn.setDoOutput(doOutput);
		if (doOutput) {
			byte[] body = content == null ? new byte[0] : content.getBytes("UTF-8");
			// Unless the caller chose one, an XML body is sent as XML and anything else as a form.
			if (!conn.getRequestProperties().containsKey("Content-Type")) {
				boolean xml = content != null && content.trim().startsWith("<");
				conn.setRequestProperty("Content-Type", xml ? "application/xml; charset=UTF-8" : "application/x-www-form-urlencoded");
			}
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
				out.flush();
			} finally {
				out.close();
			}
		} else {
			conn.connect();
		}
	}

	/**
	 * Returns the body of a successful (2xx) response; any other status throws an IOException
	 * that names the status.
	 */
	public static String handleHttpResponse(CpcHttpConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code / 100 == 2)
			return readFromInputStream(conn.getInputStream());
		String body = "";
		try {
			body = readFromInputStream(conn.getErrorStream());
		} catch (IOException e) {
			// no error body
		}
		Log.w(LOG_TAG, "HTTP " + code + " from " + conn.getURL() + ": " + body);
		throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
	}

	/**
	 * The Authorization value answering the connection's WWW-Authenticate challenge (Basic or
	 * Digest with MD5); "" when the response carries no challenge this can answer.
	 */
	public static String getAuthorizationRequest(CpcHttpConnection conn, String user, String password) throws IOException {
		conn.getResponseCode();
		String challenge = conn.getHeaderField("WWW-Authenticate");
		if (challenge == null)
			return "";
		String lower = challenge.trim().toLowerCase(Locale.US);
		String u = user == null ? "" : user;
		String p = password == null ? "" : password;
		if (lower.startsWith("basic"))
			return "Basic " + Base64.encodeToString((u + ":" + p).getBytes("UTF-8"), Base64.NO_WRAP);
		if (!lower.startsWith("digest"))
			return "";
		Map<String, String> params = parseChallenge(challenge.trim().substring(6));
		String realm = valueOr(params.get("realm"), "");
		String nonce = valueOr(params.get("nonce"), "");
		String qop = params.get("qop");
		String opaque = params.get("opaque");
		String algorithm = params.get("algorithm");
		if (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))
			return "";
		String uri = conn.getURL().getFile();
		if (uri == null || uri.length() == 0)
			uri = "/";
		String method = conn.getRequestMethod();
		String ha1 = md5(u + ":" + realm + ":" + p);
		String ha2 = md5(method + ":" + uri);
		StringBuilder sb = new StringBuilder("Digest ");
		sb.append("username=\"").append(u).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(uri).append('"');
		if (qop != null && Pattern.compile("(^|,)\\s*auth\\s*(,|$)").matcher(qop).find()) {
			String nc = "00000001";
			String cnonce = Long.toHexString(sRandom.nextLong());
			String response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
			sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\", response=\"")
					.append(response).append('"');
		} else {
			sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}
		if (algorithm != null)
			sb.append(", algorithm=").append(algorithm);
		if (opaque != null)
			sb.append(", opaque=\"").append(opaque).append('"');
		return sb.toString();
	}

	private static String valueOr(String v, String def) {
		return v == null ? def : v;
	}

	private static Map<String, String> parseChallenge(String s) {
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = Pattern.compile("([A-Za-z0-9_-]+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").matcher(s);
		while (m.find())
			map.put(m.group(1).toLowerCase(Locale.US), m.group(3) != null ? m.group(3) : m.group(2));
		return map;
	}

	private static String md5(String s) throws IOException {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
