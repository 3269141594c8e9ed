package com.lanvino.common.util.broadworks.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.CriteriaActivation;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogs;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogsEntry;
import com.lanvino.common.util.broadworks.object.Enterprise;
import com.lanvino.common.util.broadworks.object.EnterpriseDirectory;
import com.lanvino.common.util.broadworks.object.Entry;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.common.util.broadworks.object.Locations;
import com.lanvino.common.util.broadworks.object.Personal;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.Service;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/* used to parse data from server in XML into java object */
public class XsiParser {
	/**
	 * Collects every service element directly under a Services root into a list, keeping its name
	 * and uri. For example, two service elements with A/uriA and B/uriB give a list of two clones
	 * in document order. Input with no service element returns an empty list.
	 */
	public static List<Service> parseAvailableServices(String stringServices) throws Exception {
		final List<Service> servicesList = new ArrayList<Service>();
		// One scratch Service is filled by the name and uri listeners and reused for every service
		// element. It is final because the anonymous listeners capture it.
		final Service service = new Service();
		
		// android.sax matches on both namespace URI and local name, so elements with no namespace
		// or another namespace fire none of these listeners.
		RootElement elServicesList = new RootElement("http://schema.broadsoft.com/xsi", "Services");
		// getChild matches only direct children, so a service element must sit immediately inside
		// Services to be read.
		Element elService = elServicesList.getChild("http://schema.broadsoft.com/xsi", "service");

		// An EndTextElementListener receives the element's text when its end tag is reached, so
		// the name is stored before the enclosing service ends.
		elService.getChild("http://schema.broadsoft.com/xsi", "name").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				service.setName(body);
			}
		});
		
		elService.getChild("http://schema.broadsoft.com/xsi", "uri").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				service.setUri(body);
			}
		});
		
		// The clone must be taken before reset, because both act on the same scratch object.
		// Adding the scratch object itself would make every list slot share one instance holding
		// the last service's values.
		elService.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				servicesList.add(service.clone());
				service.reset();
			}
		});

		// Xml.parse drives the listeners synchronously, so servicesList is complete when it
		// returns. Malformed input makes it throw, and the exception leaves through this method's
		// throws clause.
		InputStream is = new ByteArrayInputStream(stringServices.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elServicesList.getContentHandler());

		return servicesList;
	}

	/**
	 * Reads a BroadWorksAnywhere document: the root-level alertAllLocationsForClickToDialCalls
	 * flag, and each location under locations, which is added as a clone to a Locations container.
	 */
	public static BroadWorksAnywhere parseBroadWorksAnywhere(String stringBroadWorksAnywhere) throws Exception {
		final BroadWorksAnywhere objBroadWorksAnywhere = new BroadWorksAnywhere();

		RootElement elBroadWorksAnywhere = new RootElement("http://schema.broadsoft.com/xsi", "BroadWorksAnywhere");

		elBroadWorksAnywhere.getChild("http://schema.broadsoft.com/xsi", "alertAllLocationsForClickToDialCalls").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Boolean.valueOf yields true only for the text true in any letter case. For
				// example, "TRUE" gives true, while "1", "yes" or an empty body give false.
				objBroadWorksAnywhere.setAlertAllLocationsForClickToDialCalls(Boolean.valueOf(body));
			}
		});

		// The container is attached before parsing, whether or not a locations element appears, so
		// the returned object carries it even for input without locations.
		final Locations objLocations = new Locations();
		objBroadWorksAnywhere.setLocations(objLocations);
		Element elLocations = elBroadWorksAnywhere.getChild("http://schema.broadsoft.com/xsi", "locations");

		// Only location elements directly inside locations are matched. One scratch Location is
		// shared by all of them and copied at each end tag.
		final Location objLocation = new Location();
		Element elLocation = elLocations.getChild("http://schema.broadsoft.com/xsi", "location");
		elLocation.getChild("http://schema.broadsoft.com/xsi", "locationUri").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objLocation.setLocationUri(body);
			}
		});
		elLocation.getChild("http://schema.broadsoft.com/xsi", "phoneNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objLocation.setPhoneNumber(body);
			}
		});
		elLocation.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objLocation.setActive(Boolean.valueOf(body));
			}
		});
		elLocation.getChild("http://schema.broadsoft.com/xsi", "description").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objLocation.setDescription(body);
			}
		});
		// Each completed location is appended as a clone, so later location elements can overwrite
		// the scratch fields without changing entries already added.
		elLocation.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				objLocations.addLocation(objLocation.clone());
			}
		});

		InputStream is = new ByteArrayInputStream(stringBroadWorksAnywhere.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elBroadWorksAnywhere.getContentHandler());

		return objBroadWorksAnywhere;
	}

	/**
	 * Fills one BroadWorksAnywhereLocation from its root-level children and a criteriaActivation
	 * child. The flags active, broadworksCallControl, useDiversionInhibitor and
	 * answerConfirmationRequired go through Boolean.valueOf; the other fields are kept as text.
	 */
	public static BroadWorksAnywhereLocation parseBroadWorksAnywhereLocation(String stringBroadWorksAnywhereLocation) throws Exception {
		final BroadWorksAnywhereLocation objBroadWorksAnywhereLocation = new BroadWorksAnywhereLocation();

		// The root is the location itself, not a list, so one document describes exactly one
		// location.
		RootElement elBroadWorksAnywhereLocation = new RootElement("http://schema.broadsoft.com/xsi", "BroadWorksAnywhereLocation");

		elBroadWorksAnywhereLocation.getChild("http://schema.broadsoft.com/xsi", "phoneNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objBroadWorksAnywhereLocation.setPhoneNumber(body);
			}
		});
		elBroadWorksAnywhereLocation.getChild("http://schema.broadsoft.com/xsi", "description").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objBroadWorksAnywhereLocation.setDescription(body);
			}
		});
		elBroadWorksAnywhereLocation.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objBroadWorksAnywhereLocation.setActive(Boolean.valueOf(body));
			}
		});
		elBroadWorksAnywhereLocation.getChild("http://schema.broadsoft.com/xsi", "outboundAlternateNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objBroadWorksAnywhereLocation.setOutboundAlternateNumber(body);
			}
		});
		elBroadWorksAnywhereLocation.getChild("http://schema.broadsoft.com/xsi", "broadworksCallControl").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objBroadWorksAnywhereLocation.setBroadworksCallControl(Boolean.valueOf(body));
			}
		});
		elBroadWorksAnywhereLocation.getChild("http://schema.broadsoft.com/xsi", "useDiversionInhibitor").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objBroadWorksAnywhereLocation.setUseDiversionInhibitor(Boolean.valueOf(body));
			}
		});
		elBroadWorksAnywhereLocation.getChild("http://schema.broadsoft.com/xsi", "answerConfirmationRequired").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objBroadWorksAnywhereLocation.setAnswerConfirmationRequired(Boolean.valueOf(body));
			}
		});
		// Here the end listener attaches this very instance, not a clone. If the input holds
		// several criteriaActivation elements, their fields overwrite one another and the last
		// value for each field wins.
		final CriteriaActivation objCriteriaActivation = new CriteriaActivation();
		Element elCriteriaActivation = elBroadWorksAnywhereLocation.getChild("http://schema.broadsoft.com/xsi", "criteriaActivation");
		elCriteriaActivation.getChild("http://schema.broadsoft.com/xsi", "criteriaName").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objCriteriaActivation.setCriteriaName(body);
			}
		});
		elCriteriaActivation.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objCriteriaActivation.setActive(Boolean.valueOf(body));
			}
		});
		elCriteriaActivation.getChild("http://schema.broadsoft.com/xsi", "uri").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objCriteriaActivation.setUri(body);
			}
		});
		// If no criteriaActivation element appears, setCriteriaActivation is never called and the
		// result keeps whatever its constructor set.
		elCriteriaActivation.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				objBroadWorksAnywhereLocation.setCriteriaActivation(objCriteriaActivation);
			}
		});

		InputStream is = new ByteArrayInputStream(stringBroadWorksAnywhereLocation.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elBroadWorksAnywhereLocation.getContentHandler());

		return objBroadWorksAnywhereLocation;
	}

	/**
	 * Maps a CallForwardingAlways document onto its object: active and ringSplash as booleans,
	 * forwardToPhoneNumber as text. A child that is absent leaves its field untouched.
	 */
	public static CallForwardingAlways parseCallForwardingAlways(String strCallForwardingAlways) throws Exception {
		final CallForwardingAlways objCallForwardingAlways = new CallForwardingAlways();
		RootElement elCallForwardingAlways = new RootElement("http://schema.broadsoft.com/xsi", "CallForwardingAlways");

		elCallForwardingAlways.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objCallForwardingAlways.setActive(Boolean.valueOf(body));
			}
		});
		elCallForwardingAlways.getChild("http://schema.broadsoft.com/xsi", "forwardToPhoneNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objCallForwardingAlways.setForwardToPhoneNumber(body);
			}
		});

		// Only the literal true in any case turns ring splash on; any other text sets it to false.
		elCallForwardingAlways.getChild("http://schema.broadsoft.com/xsi", "ringSplash").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objCallForwardingAlways.setRingSplash(Boolean.valueOf(body));
			}
		});

		InputStream is = new ByteArrayInputStream(strCallForwardingAlways.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elCallForwardingAlways.getContentHandler());
		
		return objCallForwardingAlways;
	}
	
	/**
	 * Same pattern as the forwarding-always parser, reading only active and forwardToPhoneNumber
	 * from a CallForwardingBusy root.
	 */
	public static CallForwardingBusy parseCallForwardingBusy(String strCallForwardingBusy) throws Exception {
		final CallForwardingBusy objCallForwardingBusy = new CallForwardingBusy();
		RootElement elCallForwardingBusy = new RootElement("http://schema.broadsoft.com/xsi", "CallForwardingBusy");

		elCallForwardingBusy.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objCallForwardingBusy.setActive(Boolean.valueOf(body));
			}
		});
		elCallForwardingBusy.getChild("http://schema.broadsoft.com/xsi", "forwardToPhoneNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objCallForwardingBusy.setForwardToPhoneNumber(body);
			}
		});

		InputStream is = new ByteArrayInputStream(strCallForwardingBusy.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elCallForwardingBusy.getContentHandler());
		
		return objCallForwardingBusy;
	}
	
	/**
	 * Reads a CallForwardingNoAnswer document: the active flag, the forwarding number, and the
	 * ring count.
	 */
	public static CallForwardingNoAnswer parseCallForwardingNoAnswer(String strCallForwardingNoAnswer) throws Exception {
		final CallForwardingNoAnswer objCallForwardingNoAnswer = new CallForwardingNoAnswer();
		RootElement elCallForwardingNoAnswer = new RootElement("http://schema.broadsoft.com/xsi", "CallForwardingNoAnswer");

		elCallForwardingNoAnswer.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objCallForwardingNoAnswer.setActive(Boolean.valueOf(body));
			}
		});
		elCallForwardingNoAnswer.getChild("http://schema.broadsoft.com/xsi", "forwardToPhoneNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objCallForwardingNoAnswer.setForwardToPhoneNumber(body);
			}
		});
		// numberOfRings is stored as raw text, so no number conversion happens here and
		// non-numeric content cannot fail this parse.
		elCallForwardingNoAnswer.getChild("http://schema.broadsoft.com/xsi", "numberOfRings").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objCallForwardingNoAnswer.setNumberOfRings(body);
			}
		});

		InputStream is = new ByteArrayInputStream(strCallForwardingNoAnswer.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elCallForwardingNoAnswer.getContentHandler());
		
		return objCallForwardingNoAnswer;
	}
	
	/**
	 * Reads the active and ringSplash flags of a DoNotDisturb document. Any text other than true,
	 * in any case, becomes false.
	 */
	public static DoNotDisturb parseDoNotDisturb(String strDoNotDisturb) throws Exception {
		final DoNotDisturb objDoNotDisturb = new DoNotDisturb();
		RootElement elDoNotDisturb = new RootElement("http://schema.broadsoft.com/xsi", "DoNotDisturb");

		elDoNotDisturb.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objDoNotDisturb.setActive(Boolean.valueOf(body));
			}
		});
		elDoNotDisturb.getChild("http://schema.broadsoft.com/xsi", "ringSplash").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objDoNotDisturb.setRingSplash(Boolean.valueOf(body));
			}
		});

		InputStream is = new ByteArrayInputStream(strDoNotDisturb.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elDoNotDisturb.getContentHandler());
		
		return objDoNotDisturb;
	}
	
	/**
	 * Reads a RemoteOffice document: the active flag as a boolean and remoteOfficeNumber as text.
	 */
	public static RemoteOffice parseRemoteOffice(String strRemoteOffice) throws Exception {
		final RemoteOffice objRemoteOffice = new RemoteOffice();
		RootElement elRemoteOffice = new RootElement("http://schema.broadsoft.com/xsi", "RemoteOffice");

		elRemoteOffice.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objRemoteOffice.setActive(Boolean.valueOf(body));
			}
		});
		elRemoteOffice.getChild("http://schema.broadsoft.com/xsi", "remoteOfficeNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objRemoteOffice.setRemoteOfficeNumber(body);
			}
		});
		
		InputStream is = new ByteArrayInputStream(strRemoteOffice.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elRemoteOffice.getContentHandler());
		
		return objRemoteOffice;
	}

	/**
	 * Reads the active flag, the incomingCalls text, and each simRingLocation under
	 * simRingLocations into a SimRingLocations container.
	 */
	public static SimultaneousRingPersonal parseSimultaneousRingPersonal(String strSimultaneousRingPersonal) throws Exception {
		final SimultaneousRingPersonal objSimultaneousRingPersonal = new SimultaneousRingPersonal();
		RootElement elSimultaneousRingPersonal = new RootElement("http://schema.broadsoft.com/xsi", "SimultaneousRingPersonal");

		elSimultaneousRingPersonal.getChild("http://schema.broadsoft.com/xsi", "active").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objSimultaneousRingPersonal.setActive(Boolean.valueOf(body));
			}
		});
		// incomingCalls is kept as the server's text with no check against a set of allowed
		// values.
		elSimultaneousRingPersonal.getChild("http://schema.broadsoft.com/xsi", "incomingCalls").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objSimultaneousRingPersonal.setIncomingCalls(body);
			}
		});
		
		// Attached before the parse, so the result carries this container even when no
		// simRingLocations element is present.
		final SimRingLocations objSimRingLocations = new SimRingLocations();
		objSimultaneousRingPersonal.setSimRingLocations(objSimRingLocations);
		Element elSimRingLocations = elSimultaneousRingPersonal.getChild("http://schema.broadsoft.com/xsi", "simRingLocations");

		final SimRingLocation objSimRingLocation = new SimRingLocation();
		// The path is fixed: simRingLocation must sit directly inside simRingLocations, which must
		// sit directly inside the root.
		Element elSimRingLocation = elSimRingLocations.getChild("http://schema.broadsoft.com/xsi", "simRingLocation");
		elSimRingLocation.getChild("http://schema.broadsoft.com/xsi", "address").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objSimRingLocation.setAddress(body);
			}
		});
		elSimRingLocation.getChild("http://schema.broadsoft.com/xsi", "answerConfirmationRequired").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objSimRingLocation.setAnswerConfirmationRequired(Boolean.valueOf(body));
			}
		});
		// Cloning at each end tag keeps every added location independent of the shared scratch
		// object that the next simRingLocation overwrites.
		elSimRingLocation.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				objSimRingLocations.addSimRingLocation(objSimRingLocation.clone());
			}
		});

		InputStream is = new ByteArrayInputStream(strSimultaneousRingPersonal.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elSimultaneousRingPersonal.getContentHandler());
		
		return objSimultaneousRingPersonal;
	}

	/**
	 * Builds CallLogs from three sections: placed, received and missed. Each section gets its own
	 * list and its own scratch entry created by parseBasicCallLogSection. For example, input with
	 * two callLogsEntry elements under placed and one under missed gives lists of sizes 2, 0 and
	 * 1.
	 */
	public static CallLogs parseBasicCallLogs(String strCallLogs) throws Exception {
		final CallLogs objCallLogs = new CallLogs();
		RootElement elCallLogs = new RootElement("http://schema.broadsoft.com/xsi", "CallLogs");

		// Each list is handed to the result before parsing and is filled afterwards by its
		// section's end listener.
		ArrayList<CallLogsEntry> objPlaced = new ArrayList<CallLogsEntry>();
		objCallLogs.setPlaced(objPlaced);
		Element elPlaced = elCallLogs.getChild("http://schema.broadsoft.com/xsi", "placed");
		parseBasicCallLogSection(objPlaced, elPlaced); // parse placed calls section to basic call logs
		
		ArrayList<CallLogsEntry> objReceived = new ArrayList<CallLogsEntry>();
		objCallLogs.setReceived(objReceived);
		Element elReceived = elCallLogs.getChild("http://schema.broadsoft.com/xsi", "received");
		parseBasicCallLogSection(objReceived, elReceived); // parse received calls section to basic call logs
		
		ArrayList<CallLogsEntry> objMissed = new ArrayList<CallLogsEntry>();
		objCallLogs.setMissed(objMissed);
		Element elMissed = elCallLogs.getChild("http://schema.broadsoft.com/xsi", "missed");
		parseBasicCallLogSection(objMissed, elMissed); // parse missed calls section to basic call logs
		
		// The helpers only register listeners and read nothing. No data is read until this call,
		// so all three sections must be wired before it.
		InputStream is = new ByteArrayInputStream(strCallLogs.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elCallLogs.getContentHandler());
		
		return objCallLogs;
	}
	
	/**
	 * Registers listeners for callLogsEntry elements directly inside the given section element,
	 * and appends a clone of a shared entry to the given list at each entry's end tag. Each call
	 * creates its own scratch entry, so the sections never share state. It must run before the
	 * parse that uses this element tree.
	 */
	private static void parseBasicCallLogSection(final ArrayList<CallLogsEntry> basicCallLogsEntries, Element elCallLogsEntries) throws Exception {
		final CallLogsEntry basicCallLogsEntry = new CallLogsEntry();
		// Only direct callLogsEntry children of the section match, whichever of the three sections
		// was passed in.
		Element elPlacedCallLogsEntry = elCallLogsEntries.getChild("http://schema.broadsoft.com/xsi", "callLogsEntry");
		elPlacedCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "countryCode").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				basicCallLogsEntry.setCountryCode(body);
			}
		});
		elPlacedCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "phoneNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				basicCallLogsEntry.setPhoneNumber(body);
			}
		});
		elPlacedCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "name").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				basicCallLogsEntry.setName(body);
			}
		});
		elPlacedCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "time").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				basicCallLogsEntry.setTime(body);
			}
		});
		elPlacedCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "callLogId").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				basicCallLogsEntry.setCallLogId(body);
			}
		});
		// Clone first, then reset. The appended copy keeps the values read, and the scratch object
		// is reset before the next entry in this section.
		elPlacedCallLogsEntry.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				basicCallLogsEntries.add(basicCallLogsEntry.clone());
				basicCallLogsEntry.reset();
			}
		});
	}
	
	/**
	 * Reads the paging values startIndex and numberOfRecords, plus placed, received and missed
	 * sections made of enhancedCallLogsExtendedEntry elements.
	 */
	public static EnhancedCallLogs parseEnhancedCallLogs(String strEnhancedCallLogs) throws Exception {
		final EnhancedCallLogs objEnhancedCallLogs = new EnhancedCallLogs();
		RootElement elEnhancedCallLogs = new RootElement("http://schema.broadsoft.com/xsi", "EnhancedCallLogs");

		elEnhancedCallLogs.getChild("http://schema.broadsoft.com/xsi", "startIndex").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Integer.valueOf parses decimal text, for example "20" to 20. A non-numeric or
				// empty body throws NumberFormatException inside this listener during the parse.
				objEnhancedCallLogs.setStartIndex(Integer.valueOf(body));
			}
		});
		elEnhancedCallLogs.getChild("http://schema.broadsoft.com/xsi", "numberOfRecords").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objEnhancedCallLogs.setNumberOfRecords(Integer.valueOf(body));
			}
		});
		
		// As in the basic call logs, each list is attached to the result before parsing and is
		// filled during it by the section helper's listener.
		ArrayList<EnhancedCallLogsEntry> objPlaced = new ArrayList<EnhancedCallLogsEntry>();
		objEnhancedCallLogs.setPlaced(objPlaced);
		Element elPlaced = elEnhancedCallLogs.getChild("http://schema.broadsoft.com/xsi", "placed");
		parseEnhancedCallLogSection(objPlaced, elPlaced); // parse placed calls section to enhanced call logs
		
		ArrayList<EnhancedCallLogsEntry> objReceived = new ArrayList<EnhancedCallLogsEntry>();
		objEnhancedCallLogs.setReceived(objReceived);
		Element elReceived = elEnhancedCallLogs.getChild("http://schema.broadsoft.com/xsi", "received");
		parseEnhancedCallLogSection(objReceived, elReceived); // parse received calls section to enhanced call logs
		
		ArrayList<EnhancedCallLogsEntry> objMissed = new ArrayList<EnhancedCallLogsEntry>();
		objEnhancedCallLogs.setMissed(objMissed);
		Element elMissed = elEnhancedCallLogs.getChild("http://schema.broadsoft.com/xsi", "missed");
		parseEnhancedCallLogSection(objMissed, elMissed); // parse missed calls section to enhanced call logs
		
		InputStream is = new ByteArrayInputStream(strEnhancedCallLogs.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elEnhancedCallLogs.getContentHandler());
		
		return objEnhancedCallLogs;
	}
	
	/**
	 * Enhanced counterpart of parseBasicCallLogSection. It matches enhancedCallLogsExtendedEntry
	 * elements directly inside the given section and copies thirty child elements into a shared
	 * scratch entry, all as raw text. It must be called before the parse that uses the element
	 * tree.
	 */
	private static void parseEnhancedCallLogSection(final ArrayList<EnhancedCallLogsEntry> enhancedCallLogsEntries, Element elCallLogsEntries) throws Exception {
		final EnhancedCallLogsEntry enhancedCallLogsEntry = new EnhancedCallLogsEntry();
		// Only direct children of this entry are read; a field nested inside a further sub-element
		// is not matched by these listeners.
		Element elCallLogsEntry = elCallLogsEntries.getChild("http://schema.broadsoft.com/xsi", "enhancedCallLogsExtendedEntry");
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "countryCode").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setCountryCode(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "callLogId").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setCallLogId(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "callId").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setCallId(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "subscriberType").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setSubscriberType(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "dialedNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setDialedNumber(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "calledNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setCalledNumber(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "callingAssertedNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setCallingAssertedNumber(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "callingPresentationNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setCallingPresentationNumber(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "callingPresentationNumberSource").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setCallingPresentationNumberSource(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "callingPresentationName").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setCallingPresentationName(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "callingPresentationIndicator").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setCallingPresentationIndicator(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "calledGroupId").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setCalledGroupId(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "connectedNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setConnectedNumber(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "connectedName").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setConnectedName(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "connectedPresentationIndicator").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setConnectedPresentationIndicator(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "typeOfNetwork").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setTypeOfNetwork(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "callCategory").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setCallCategory(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "basicCallType").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setBasicCallType(body);
			}
		});
		// time and the start, answer, release and detached times are stored as the server's text.
		// No date parsing happens here, so an unexpected time format cannot fail the parse.
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "time").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setTime(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "startTime").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setStartTime(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "answerTime").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setAnswerTime(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "releaseTime").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setReleaseTime(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "detachedTime").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setDetachedTime(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "serviceInvocationDisposition").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setServiceInvocationDisposition(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "serviceInvocationDialedNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setServiceInvocationDialedNumber(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "serviceInvocationCalledNumber").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setServiceInvocationCalledNumber(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "serviceInvocationBasicCallType").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setServiceInvocationBasicCallType(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "serviceInvocationCalledDirectoryName").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setServiceInvocationCalledDirectoryName(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "serviceInvocationCalledGroupId").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setServiceInvocationCalledGroupId(body);
			}
		});
		elCallLogsEntry.getChild("http://schema.broadsoft.com/xsi", "callAuthorizationCode").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				enhancedCallLogsEntry.setCallAuthorizationCode(body);
			}
		});
		// The clone is added before reset, so each list element keeps its own values while the
		// scratch entry is reused for the next extended entry.
		elCallLogsEntry.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				enhancedCallLogsEntries.add(enhancedCallLogsEntry.clone());
				enhancedCallLogsEntry.reset();
			}
		});
	}

	/**
	 * Reads the paging counters and each entry, with its name and number, directly under a
	 * Personal root into the result through addEntry.
	 */
	public static Personal parsePersonal(String strPersonal) throws Exception {
		final Personal objPersonal = new Personal();
		RootElement elPersonal = new RootElement("http://schema.broadsoft.com/xsi", "Personal");

		elPersonal.getChild("http://schema.broadsoft.com/xsi", "startIndex").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Each of the three counters goes through Integer.valueOf, so non-numeric text
				// throws NumberFormatException during the parse.
				objPersonal.setStartIndex(Integer.valueOf(body));
			}
		});
		elPersonal.getChild("http://schema.broadsoft.com/xsi", "numberOfRecords").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objPersonal.setNumberOfRecords(Integer.valueOf(body));
			}
		});
		elPersonal.getChild("http://schema.broadsoft.com/xsi", "totalAvailableRecords").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objPersonal.setTotalAvailableRecords(Integer.valueOf(body));
			}
		});

		// One scratch Entry is shared across all entry elements; only clones are handed to the
		// result.
		final Entry objEntry = new Entry();
		Element elEntry = elPersonal.getChild("http://schema.broadsoft.com/xsi", "entry");
		elEntry.getChild("http://schema.broadsoft.com/xsi", "name").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objEntry.setName(body);
			}
		});
		elEntry.getChild("http://schema.broadsoft.com/xsi", "number").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objEntry.setNumber(body);
			}
		});
		// Cloning at the end tag keeps each added entry separate from the scratch object that
		// later entry elements overwrite.
		elEntry.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				objPersonal.addEntry(objEntry.clone());
			}
		});

		InputStream is = new ByteArrayInputStream(strPersonal.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elPersonal.getContentHandler());

		return objPersonal;
	}
	
	/**
	 * Reads the paging counters and the directoryDetails elements under enterpriseDirectory into
	 * an EnterpriseDirectory that is attached to the result before parsing.
	 */
	public static Enterprise parseEnterprise(String strEnterprise) throws Exception {
		final Enterprise objEnterprise = new Enterprise();
		RootElement elEnterprise = new RootElement("http://schema.broadsoft.com/xsi", "Enterprise");

		elEnterprise.getChild("http://schema.broadsoft.com/xsi", "startIndex").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objEnterprise.setStartIndex(Integer.valueOf(body));
			}
		});
		elEnterprise.getChild("http://schema.broadsoft.com/xsi", "numberOfRecords").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objEnterprise.setNumberOfRecords(Integer.valueOf(body));
			}
		});
		// totalAvailableRecords is parsed like startIndex, for example "150" to 150.
		elEnterprise.getChild("http://schema.broadsoft.com/xsi", "totalAvailableRecords").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objEnterprise.setTotalAvailableRecords(Integer.valueOf(body));
			}
		});
		
		final EnterpriseDirectory objEnterpriseDirectory = new EnterpriseDirectory();
		objEnterprise.setEnterpriseDirectory(objEnterpriseDirectory);
		Element elEnterpriseDirectory = elEnterprise.getChild("http://schema.broadsoft.com/xsi", "enterpriseDirectory");

		// The same DirectoryDetails instance collects every directoryDetails element. It is cloned
		// and then cleared at each end tag.
		final DirectoryDetails objDirectoryDetails = new DirectoryDetails();
		Element elDirectoryDetails = elEnterpriseDirectory.getChild("http://schema.broadsoft.com/xsi", "directoryDetails");
		elDirectoryDetails.getChild("http://schema.broadsoft.com/xsi", "userId").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objDirectoryDetails.setUserId(body);
			}
		});
		elDirectoryDetails.getChild("http://schema.broadsoft.com/xsi", "firstName").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objDirectoryDetails.setFirstName(body);
			}
		});
		elDirectoryDetails.getChild("http://schema.broadsoft.com/xsi", "lastName").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objDirectoryDetails.setLastName(body);
			}
		});
		elDirectoryDetails.getChild("http://schema.broadsoft.com/xsi", "groupId").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objDirectoryDetails.setGroupId(body);
			}
		});
		elDirectoryDetails.getChild("http://schema.broadsoft.com/xsi", "number").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objDirectoryDetails.setNumber(body);
			}
		});
		elDirectoryDetails.getChild("http://schema.broadsoft.com/xsi", "extension").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				objDirectoryDetails.setExtension(body);
			}
		});
		// Fields are cleared one by one rather than through a reset call. A field added to
		// DirectoryDetails with a listener here also needs a null assignment in this block, or its
		// value would carry from one directoryDetails element into the next.
		elDirectoryDetails.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				objEnterpriseDirectory.addDirectoryDetails(objDirectoryDetails.clone());
				objDirectoryDetails.setUserId(null);
				objDirectoryDetails.setFirstName(null);
				objDirectoryDetails.setLastName(null);
				objDirectoryDetails.setGroupId(null);
				objDirectoryDetails.setNumber(null);
				objDirectoryDetails.setExtension(null);
			}
		});
		
		// Parsing drives all the listeners above; when it returns, the directory holds one clone
		// per directoryDetails element in document order.
		InputStream is = new ByteArrayInputStream(strEnterprise.getBytes());
		Xml.parse(is, XsiNames.XML_ENCODING, elEnterprise.getContentHandler());

		return objEnterprise;
	}

}
