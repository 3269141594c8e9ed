/*
 * Static helpers that read and change one user's BroadWorks XSI service settings, directories and
 * call logs over HTTP. Each load method builds a URL under the user's services or directories
 * path, sends an authenticated GET and passes the response text to XsiParser. Each set method
 * first turns its object into an XML body with XsiSerializer, then PUTs it to the same path its
 * load method reads. The only shared state is the log tag, and every request opens its own
 * connection and disconnects it in a finally block. Failures in URL building, the HTTP exchange,
 * parsing or serialization reach the caller as BroadWorksException carrying only the original
 * message.
 */
package com.lanvino.common.util.broadworks;

import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogs;
import com.lanvino.common.util.broadworks.object.Enterprise;
import com.lanvino.common.util.broadworks.object.Personal;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.Service;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.common.util.broadworks.xml.XsiParser;
import com.lanvino.common.util.broadworks.xml.XsiSerializer;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.net.URL;
import java.util.List;

/**
 * Has no instance state; callers pass the credentials and server to every method, so calls do not
 * depend on one another or on any order.
 */
public class BroadWorksConnectionManager {

	private static final String TAG = BroadWorksConnectionManager.class.getSimpleName();
	

	  //***************************************************************************
	  // AvailableServices
	  //***************************************************************************
	  public static List<Service> loadAvailableServices(final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException {
		String response =  getFromServer("", authorizationName, domain, password, xsiServer);
		List<Service> servicesList = null;
		try{
			// A parse failure is rethrown as BroadWorksException with only its message; the stack
			// trace and cause of the parser error are not kept.
			servicesList = XsiParser.parseAvailableServices(response);
		}catch(Exception e){
			throw new BroadWorksException(e.getMessage());
		}
		return servicesList;
	}
	
	
	  //***************************************************************************
	  // BroadWorksAnywhere
	  //***************************************************************************	  
	public static BroadWorksAnywhere loadBroadWorksAnywhere(final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException {
		// The GET and any HTTP failure happen before the try, so only parse errors are wrapped
		// here; transport errors are already BroadWorksException.
		String response = getFromServer("BroadWorksAnywhere", authorizationName, domain, password, xsiServer);
		try {
			return XsiParser.parseBroadWorksAnywhere(response);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
 	}
	
	public static void setBroadWorksAnywhere(final BroadWorksAnywhere obj, final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException {
		String xsiRequest = null;
		try {
			// Serialization runs before any network work, so a serialization failure means no
			// request is sent at all.
			xsiRequest = XsiSerializer.serialize(obj);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		// Sent as a PUT to the same path the load method reads, so a loaded object can be changed
		// and written back.
		setToServer("BroadWorksAnywhere", xsiRequest, authorizationName, domain, password, xsiServer);
	}
	
	public static BroadWorksAnywhereLocation loadBroadWorksAnywhereLocation(final String authorizationName, final String domain, final String password, final String xsiServer, final String number) throws BroadWorksException {
		// The number is appended to the path as it stands, without encoding, so it must already be
		// safe in a URL path; e.g. "123" gives ".../services/BroadWorksAnywhere/Location/123".
		String response = getFromServer("BroadWorksAnywhere/Location" + "/" + number, authorizationName, domain, password, xsiServer);
		try{
			return XsiParser.parseBroadWorksAnywhereLocation(response);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}

	}

	public static void setBroadWorksAnywhereLocation(final BroadWorksAnywhereLocation obj, final String authorizationName, final String domain, final String password, final String xsiServer, final String number) throws BroadWorksException {
		String xsiRequest = null;
		try {
			xsiRequest = XsiSerializer.serialize(obj);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		setToServer("BroadWorksAnywhere/Location" + "/" + number, xsiRequest, authorizationName, domain, password, xsiServer);
	}

	public static void deleteBroadWorksAnywhereLocation(final String authorizationName, final String domain, final String password, final String xsiServer, final String number) throws BroadWorksException {
		// Builds the services URL directly because the only delete helper targets the directories
		// path; the DELETE carries no body.
		String xsiURL = createXsiUrl("BroadWorksAnywhere/Location" + "/" + number, authorizationName, domain, xsiServer);
		xsiDELETEConnection(xsiURL, authorizationName, domain, password);
		return;		
	}

	public static void createBroadWorksAnywhereLocation( final BroadWorksAnywhereLocation obj,  final String authorizationName,  final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		String xsiRequest = null;
		try {
			xsiRequest = XsiSerializer.serialize(obj);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		// Unlike setBroadWorksAnywhereLocation, which PUTs to a path ending in a number, this
		// POSTs to the Location collection path with no number in it.
		String xsiURL = createXsiUrl("BroadWorksAnywhere/Location", authorizationName, domain, xsiServer);
		xsiPOSTConnection(xsiURL, xsiRequest, authorizationName, domain, password);
		return;
	}

	//***************************************************************************
	// CallForwardingAlways
	//***************************************************************************
	public static CallForwardingAlways loadCallForwardingAlways(final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException {
		// Same pattern as every other load: GET the named service path, then parse the response
		// into the matching object.
		String response = getFromServer("CallForwardingAlways", authorizationName, domain, password, xsiServer);
		try{
			return XsiParser.parseCallForwardingAlways(response);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}	
	}
	
	public static void setCallForwardingAlways(final CallForwardingAlways obj, final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException {
		String xsiRequest = null;
		try {
			xsiRequest = XsiSerializer.serialize(obj);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		// PUT of the serialized object to "/services/CallForwardingAlways".
		setToServer("CallForwardingAlways", xsiRequest, authorizationName, domain, password, xsiServer);
	}

	//***************************************************************************
	// CallForwardingBusy
	//***************************************************************************

	public static CallForwardingBusy loadCallForwardingBusy( final String authorizationName,  final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		// GET of "/services/CallForwardingBusy"; the parser's exceptions are wrapped so callers
		// only handle BroadWorksException.
		String response = getFromServer("CallForwardingBusy", authorizationName, domain, password, xsiServer);
		try{
			return XsiParser.parseCallForwardingBusy(response);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}		
	}
	
	public static void setCallForwardingBusy(final CallForwardingBusy obj, final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException {
		String xsiRequest = null;
		try {
			xsiRequest = XsiSerializer.serialize(obj);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		// Writes the object back to the same path it was loaded from.
		setToServer("CallForwardingBusy",xsiRequest, authorizationName, domain, password, xsiServer);
	}

	//***************************************************************************
	// CallForwardingNoAnswer
	//***************************************************************************
	
	
	public static CallForwardingNoAnswer loadCallForwardingNoAnswer( final String authorizationName,  final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		// GET of "/services/CallForwardingNoAnswer".
		String response  = getFromServer("CallForwardingNoAnswer", authorizationName, domain, password, xsiServer);
		try{
			return XsiParser.parseCallForwardingNoAnswer(response);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}			   
	}

	
	public static void setCallForwardingNoAnswer(final CallForwardingNoAnswer obj, final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException {
		String xsiRequest = null;
		try {
			xsiRequest = XsiSerializer.serialize(obj);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}

		// PUT of the serialized object to "/services/CallForwardingNoAnswer".
		setToServer("CallForwardingNoAnswer",xsiRequest, authorizationName, domain, password, xsiServer);
	}

	//***************************************************************************
	// DoNotDisturb
	//***************************************************************************

	public static DoNotDisturb loadDoNotDisturb(final String authorizationName, final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		// GET of "/services/DoNotDisturb".
		String response = getFromServer("DoNotDisturb", authorizationName, domain, password, xsiServer);
		try{
			return XsiParser.parseDoNotDisturb(response);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}		
	}

	public static void setDoNotDisturb(final DoNotDisturb obj, final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException {
		String xsiRequest = null;
		try {
			xsiRequest = XsiSerializer.serialize(obj);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		// PUT of the serialized object to "/services/DoNotDisturb".
		setToServer("DoNotDisturb",xsiRequest, authorizationName, domain, password, xsiServer);
	}
	
	//***************************************************************************
	// RemoteOffice
	//***************************************************************************
	public static RemoteOffice loadRemoteOffice(final String authorizationName, final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		// GET of "/services/RemoteOffice".
		String response = getFromServer("RemoteOffice", authorizationName, domain, password, xsiServer);
		try{
			return XsiParser.parseRemoteOffice(response);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}		
	}
	public static void setRemoteOffice(final RemoteOffice obj, final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException {
		String xsiRequest = null;
		try {
			xsiRequest = XsiSerializer.serialize(obj);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		// PUT of the serialized object to "/services/RemoteOffice".
		setToServer("RemoteOffice",xsiRequest, authorizationName, domain, password, xsiServer);
	}	
	
	//***************************************************************************
	// SimultaneousRingPersonal
	//***************************************************************************
	public static SimultaneousRingPersonal loadSimultaneousRingPersonal(final String authorizationName, final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		// GET of "/services/SimultaneousRingPersonal".
		String response = getFromServer("SimultaneousRingPersonal", authorizationName, domain, password, xsiServer);
		try{
			return XsiParser.parseSimultaneousRingPersonal(response);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}				
	}
	public static void setSimultaneousRingPersonal(final SimultaneousRingPersonal obj, final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException {
		String xsiRequest = null;
		try {
			xsiRequest = XsiSerializer.serialize(obj);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
		// PUT of the serialized object to "/services/SimultaneousRingPersonal".
		setToServer("SimultaneousRingPersonal",xsiRequest, authorizationName, domain, password, xsiServer);
	}	



	//***************************************************************************
	// Logs
	//***************************************************************************
	public static CallLogs loadBasicCallLogs(final String authorizationName, final String domain,  final String password,  final String xsiServer) throws BroadWorksException  {
		// Call logs live under the directories path, not the services path, so the directory
		// helper is used.
		String response = getFromDirectoryServer("CallLogs", authorizationName, domain, password, xsiServer);
		try{
			return XsiParser.parseBasicCallLogs(response);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}			
	}	
	public static EnhancedCallLogs loadEnhancedCallLogs(final String authorizationName, final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		// Passing -1 for both values skips the paging query, so the whole enhanced log is
		// requested.
		return loadEnhancedCallLogs(-1, -1, authorizationName, domain, password, xsiServer);
	}

	
	public static EnhancedCallLogs loadEnhancedCallLogs(final int startIndex, final int numberOfRecords, final String authorizationName, final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		String addition = "";
		// Paging is added only when both values are zero or more; e.g. start 0 and count 20 give
		// "EnhancedCallLogs?start=0&results=20", while a negative value in either one drops both.
		if (startIndex > -1 && numberOfRecords > -1){
			addition += "?start=" + startIndex + "&results=" + numberOfRecords;
		}
		String response = getFromDirectoryServer("EnhancedCallLogs" + addition, authorizationName, domain, password, xsiServer);
		try {
			return XsiParser.parseEnhancedCallLogs(response);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	public static void deleteBasicCallLogs(final int callStatus, final String authorizationName, final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		// An empty id with a real status deletes every entry of that status; with status -1 the
		// whole log directory is deleted.
		deleteCallLog("CallLogs", callStatus, "", authorizationName, domain, password, xsiServer);
	}	
	public static void deleteEnhancedCallLogs(final int callStatus, final String authorizationName, final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		deleteCallLog("EnhancedCallLogs", callStatus, "", authorizationName, domain, password, xsiServer);
	}	
	
	public static void deleteBasicCallLog(final int callStatus, final String id, final String authorizationName, final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		// Passes a single entry id, but the id is used only when callStatus maps to a name; with
		// -1 it is ignored.
		deleteCallLog("CallLogs", callStatus, id, authorizationName, domain, password, xsiServer);
	}	
	public static void deleteEnhancedCallLog(final int callStatus, final String id, final String authorizationName, final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		deleteCallLog("EnhancedCallLogs", callStatus, id, authorizationName, domain, password, xsiServer);
	}	
	
	/**
	 * directory is built up in place: the status name is appended first and then the id, and only
	 * when the status is not -1.
	 */
	private static void  deleteCallLog( String directory, final int callStatus, String id, final String authorizationName, final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		// An unknown status throws here, before any URL is built or request sent.
		String callStatusString = callStatusToString(callStatus);
		if(!TextUtils.isEmpty(callStatusString)) {
			// e.g. "CallLogs" with status 2 and id "a1" becomes "CallLogs/missed/a1"; status 0
			// with no id becomes "CallLogs/received".
			directory += "/" + callStatusString;
			
			if (!TextUtils.isEmpty(id)) {
				directory += "/" + id;
			}
		}

		// Sends a DELETE with no body to the directories URL built from the finished path.
		deleteFromDirectoryServer(directory, authorizationName, domain, password, xsiServer);
	}
	
	/**
	 * Maps the int status used by the delete methods to its path segment; -1 maps to an empty
	 * string, meaning no status segment.
	 */
	private static String callStatusToString(int callStatus) throws BroadWorksException {
		String s = "";
		switch (callStatus) {
			case 2:
				s = "missed";
				break;
			case 1:
				s = "placed";
				break;
			case 0:
				s = "received";
				break;
			case -1:
				s = "";
				break;
			default:
				// Any value other than -1, 0, 1 or 2 is rejected so that no request can go to an
				// unexpected path.
				throw new BroadWorksException("Unknown call status!");
		}
		return s;
	}

	//***************************************************************************
	// Directories
	//***************************************************************************
	public static Personal loadPersonal(final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException {

		// Unlike the other directory loads, this appends an explicit query with empty name and
		// number values after the "Personal" path.
		String response = xsiGETConnection(createDirectoriesXsiUrl("Personal", authorizationName, domain, xsiServer)
				+ "?name=&number=", authorizationName, domain, password);
		try {
			return XsiParser.parsePersonal(response);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}
	}
	
	public static Enterprise loadEnterprise(final String authorizationName, final String domain,  final String password,  final String xsiServer) throws BroadWorksException {
		String response = getFromDirectoryServer("Enterprise", authorizationName, domain, password, xsiServer);
		try{
			return XsiParser.parseEnterprise(response);
		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		}				
	}
	
	public static void callEnterpriseNumber(String phoneNumber, String authorizationName, String domain, String password, String xsiServer) throws BroadWorksException {
		// The URL carries the number to call as its address query parameter, under the user's
		// "calls/new" path.
		String xsiURL = createCallXsiUrl(phoneNumber, authorizationName, domain, xsiServer);
		// The body is the same fixed XML for every call; it does not depend on the number.
		String xsiRequest = createXsiCallNumber();
		// POST is used because this starts a new call rather than replacing a setting.
		xsiPOSTConnection(xsiURL, xsiRequest, authorizationName, domain, password);
	}

	private static String createXsiCallNumber() {
		// Built from constant strings only, so the result never varies.
		String xsiRequest = "<?xml version='1.0' encoding='UTF-8'?>";
		xsiRequest += "<CallStartInfo xmlns='http://schema.broadsoft.com/xsi'>";
		xsiRequest += "<externalTrackingId>70:1</externalTrackingId>";
		xsiRequest += "</CallStartInfo>";
		return xsiRequest;
	}

	private static String getXsiServerName(final String xsiServer) {
		String res = xsiServer;
		// The check is case sensitive, and a null xsiServer throws NullPointerException here,
		// before any request, rather than BroadWorksException.
		if (!(xsiServer.startsWith("http://") || xsiServer.startsWith("https://"))){
			res = "https://" + xsiServer;
		}
		return res;
	}

	/**
	 * The number goes into the address query parameter percent-encoded.
	 */
	private static String createCallXsiUrl(final String number, final String authorizationName, final String domain, final String xsiServer) {
		// authorizationName is inserted into the path as it stands, while only the number is
		// encoded.
		return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/" + authorizationName + "/calls/new"
				+ "?address="+Uri.encode(number);
	}

	private static String createXsiUrl(final String action, final String authorizationName, final String domain, final String xsiServer) {
		// Base for every services request; the action may hold extra segments such as
		// "BroadWorksAnywhere/Location/123", or be empty.
		return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/" + authorizationName + "/services/"
				+ action;
	}

	private static String createDirectoriesXsiUrl(final String action, final String authorizationName, final String domain, final String xsiServer) {
		// Base for directories and call logs; the action may include a query string, as the
		// enhanced call log paging does.
		return getXsiServerName(xsiServer) + "/com.broadsoft.xsi-actions/v2.0/user/" + authorizationName + "/directories/"
				+ action;
	}
	
	

	/**
	 * Services read: builds the URL and returns the response text, which the callers parse.
	 */
	private static String getFromServer(final String action, final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException{
		String xsiURL = createXsiUrl(action, authorizationName, domain, xsiServer);
		return xsiGETConnection(xsiURL, authorizationName, domain, password);
	}

	/**
	 * Directories read, used for call logs and the enterprise directory.
	 */
	private static String getFromDirectoryServer(final String action, final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException{		
		String xsiURL = createDirectoriesXsiUrl(action, authorizationName, domain, xsiServer);
		return xsiGETConnection(xsiURL, authorizationName, domain, password);
	}

	/**
	 * Directories delete, used only for call logs.
	 */
	private static void deleteFromDirectoryServer(final String action, final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException{		
		String xsiURL = createDirectoriesXsiUrl(action, authorizationName, domain, xsiServer);
		xsiDELETEConnection(xsiURL, authorizationName, domain, password);
		return;
	}
	
	/**
	 * Services write: PUTs the XML body to the services path.
	 */
	private static void setToServer(final String action, final String xsiRequest, final String authorizationName, final String domain, final String password, final String xsiServer) throws BroadWorksException{
		String xsiURL = createXsiUrl(action, authorizationName, domain, xsiServer);
		xsiPUTConnection(xsiURL, xsiRequest, authorizationName, domain, password);
		
		return;
	}


	
	/**
	 * Shared GET: opens a connection, authenticates, reads the response text and always
	 * disconnects, whether it succeeds or fails.
	 */
	private static String xsiGETConnection(final String xsiURL, final String authorizationName, final String domain, final String password) throws BroadWorksException {
		CpcHttpConnection conn = null;
		try {
			// A malformed URL, e.g. from an odd server string, fails here and is wrapped like any
			// other error.
			URL url = new URL(xsiURL);

			conn = Factories.getHttpClientFactory().newHttpConnection(url);
			Log.d(TAG, "Sent to Broadsoft server: ");
			Log.d(TAG, "xsiURL = " + xsiURL);

			// conn is replaced by the connection handleHttpAuthentication returns, and that is the
			// one the finally block disconnects.
			conn = HttpBasicUtility.handleHttpAuthentication(conn, authorizationName, password, "GET", 0, null, true, false, null);			
			// The return value is computed before the finally block runs, so the response is read
			// before the connection is closed.
			return HttpBasicUtility.handleHttpResponse(conn);
			
		} catch (Exception e) {
			// All failures, including IO and HTTP handling errors, become BroadWorksException with
			// only the message, which may be null.
			throw new BroadWorksException(e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Shared PUT used by every set method; it returns nothing, so success means only that no
	 * exception was thrown.
	 */
	private static void xsiPUTConnection(final String xsiURL, final String xsiRequest,
			final String username, final String domain, final String password) throws BroadWorksException {
		CpcHttpConnection conn = null;
		try {
			URL url = new URL(xsiURL);

			conn = Factories.getHttpClientFactory().newHttpConnection(url);
	    	Log.d(TAG, ">>>>>>>>>>>> Sent to Broadsoft server:");
	    	Log.d(TAG, "xsiURL = " + xsiURL);
	        // The full XML body is written to the debug log along with the URL.
	        Log.d(TAG, "Content = " + xsiRequest);


	        
	        // Same call pattern as GET, but with the method "PUT", different flag values and the
	        // XML body as the last argument.
	        conn = HttpBasicUtility.handleHttpAuthentication(conn, username, password, "PUT", 0, null, false, true, xsiRequest);
			// The response text is ignored; only an exception thrown while handling the response
			// counts as failure.
			HttpBasicUtility.handleHttpResponse(conn);

		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Shared POST used to create a BroadWorks Anywhere location and to start a call.
	 */
	private static void xsiPOSTConnection( final String xsiURL,  final String xsiRequest,  final String username,  final String domain,  final String password) throws BroadWorksException {
		CpcHttpConnection conn = null;
		try {
			URL url = new URL(xsiURL);

			conn = Factories.getHttpClientFactory().newHttpConnection(url);
	    	Log.d(TAG, ">>>>>>>>>>>> Sent to Broadsoft server:");
	    	Log.d(TAG, "xsiURL = " + xsiURL);
	        Log.d(TAG, "Content = " + xsiRequest);


	        // Passes "POST" with the XML body; the flag values match neither the PUT call nor the
	        // DELETE call.
	        conn = HttpBasicUtility.handleHttpAuthentication(conn, username, password, "POST", 0, null, true, true, xsiRequest);
	        // As with PUT, the response text is discarded and only a thrown exception counts as
	        // failure.
	        HttpBasicUtility.handleHttpResponse(conn);

		} catch (Exception e) {
			throw new BroadWorksException(e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	
	/**
	 * Shared DELETE used for BroadWorks Anywhere locations and call logs; no body is sent.
	 */
	private static void xsiDELETEConnection(final String xsiURL, final String username, final String domain, final String password) throws BroadWorksException {
		CpcHttpConnection conn = null;
		try {
			URL url = new URL(xsiURL);

			conn = Factories.getHttpClientFactory().newHttpConnection(url);
			Log.d(TAG, "Sent to Broadsoft server: ");
			Log.d(TAG, "xsiURL = " + xsiURL);

			// Passes no body, a null last argument, and both boolean flags false.
			conn = HttpBasicUtility.handleHttpAuthentication(conn, username, password, "DELETE", 0, null, false, false, null);
			HttpBasicUtility.handleHttpResponse(conn);

		} catch (Exception e) {
			// Wraps failures the same way as the other request methods, so delete callers see only
			// BroadWorksException.
			throw new BroadWorksException(e.getMessage());
		} finally {
			if (conn != null) {
				// The connection is closed even when authentication or response handling throws.
				conn.disconnect();
			}
		}
	}
}
