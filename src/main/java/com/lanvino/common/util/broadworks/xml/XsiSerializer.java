/*
 * Turns settings objects into XSI request bodies. Each public serialize overload makes a fresh
 * StringWriter, calls start to open the document and the root element in the XSI namespace, writes
 * child elements through text and bool, and calls end to close the root and return the text. The
 * helpers share no state, so calls are independent, but on one serializer the order must be start,
 * then the children, then end. Null strings are left out, while boolean values are always written.
 */
package com.lanvino.common.util.broadworks.xml;

import android.util.Xml;

import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CriteriaActivation;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/* used to write java objects as the XML the XSI server expects (the counterpart of XsiParser) */
public class XsiSerializer
{
	private static final String NS = XsiNames.NAMESPACE;

	private static XmlSerializer start(StringWriter writer, String root) throws IOException {
		// setPrefix binds the empty prefix to the namespace before the root tag is opened, so the
		// root carries a default namespace declaration and the children need no prefix. It must
		// come before startTag, or the declaration would not be placed on the root.
		XmlSerializer xs = Xml.newSerializer();
		xs.setOutput(writer);
		// This only labels the document as UTF-8; the StringWriter holds characters, so the label
		// tells a reader how the text is meant to be encoded once it is sent as bytes.
		xs.startDocument("UTF-8", null);
		xs.setPrefix("", NS);
		xs.startTag(NS, root);
		return xs;
	}

	private static String end(XmlSerializer xs, StringWriter writer, String root) throws IOException {
		// The root is closed before endDocument, and flush runs before toString, so everything
		// buffered has reached the writer when the text is taken. The root name must be the same
		// one given to start.
		xs.endTag(NS, root);
		xs.endDocument();
		xs.flush();
		return writer.toString();
	}

	/** Writes the element only when the value is given. */
	private static void text(XmlSerializer xs, String name, String value) throws IOException {
		// A null value writes nothing rather than an empty element, so the server sees the field
		// as absent. An empty string still writes an empty element.
		if (value == null)
			return;
		xs.startTag(NS, name);
		xs.text(value);
		xs.endTag(NS, name);
	}

	private static void bool(XmlSerializer xs, String name, boolean value) throws IOException {
		// String.valueOf never returns null for a boolean, so the element is always present. For
		// example, active=false gives an active element holding the text false.
		text(xs, name, String.valueOf(value));
	}

	public static String serialize(BroadWorksAnywhere obj) throws IOException {
		StringWriter w = new StringWriter();
		XmlSerializer xs = start(w, "BroadWorksAnywhere");
		// The only child written is the click-to-dial flag, and it is always present.
		bool(xs, "alertAllLocationsForClickToDialCalls", obj.isAlertAllLocationsForClickToDialCalls());
		return end(xs, w, "BroadWorksAnywhere");
	}

	public static String serialize(BroadWorksAnywhereLocation obj) throws IOException {
		StringWriter w = new StringWriter();
		XmlSerializer xs = start(w, "BroadWorksAnywhereLocation");
		text(xs, "phoneNumber", obj.getPhoneNumber());
		text(xs, "description", obj.getDescription());
		bool(xs, "active", obj.isActive());
		text(xs, "outboundAlternateNumber", obj.getOutboundAlternateNumber());
		bool(xs, "broadworksCallControl", obj.isBroadworksCallControl());
		bool(xs, "useDiversionInhibitor", obj.isUseDiversionInhibitor());
		bool(xs, "answerConfirmationRequired", obj.isAnswerConfirmationRequired());
		// Only criteriaName and active are written; the uri of CriteriaActivation is not part of
		// the output. The whole criteriaActivation element is left out when no criteria is set.
		CriteriaActivation criteria = obj.getCriteriaActivation();
		if (criteria != null) {
			xs.startTag(NS, "criteriaActivation");
			text(xs, "criteriaName", criteria.getCriteriaName());
			bool(xs, "active", criteria.isActive());
			xs.endTag(NS, "criteriaActivation");
		}
		return end(xs, w, "BroadWorksAnywhereLocation");
	}

	public static String serialize(CallForwardingAlways obj) throws IOException {
		StringWriter w = new StringWriter();
		XmlSerializer xs = start(w, "CallForwardingAlways");
		// Both flags are always written, while the forwarding number is left out when it is null.
		bool(xs, "active", obj.isActive());
		text(xs, "forwardToPhoneNumber", obj.getForwardToPhoneNumber());
		bool(xs, "ringSplash", obj.isRingSplash());
		return end(xs, w, "CallForwardingAlways");
	}

	public static String serialize(CallForwardingBusy obj) throws IOException {
		StringWriter w = new StringWriter();
		XmlSerializer xs = start(w, "CallForwardingBusy");
		bool(xs, "active", obj.isActive());
		text(xs, "forwardToPhoneNumber", obj.getForwardToPhoneNumber());
		return end(xs, w, "CallForwardingBusy");
	}

	public static String serialize(CallForwardingNoAnswer obj) throws IOException {
		StringWriter w = new StringWriter();
		XmlSerializer xs = start(w, "CallForwardingNoAnswer");
		bool(xs, "active", obj.isActive());
		text(xs, "forwardToPhoneNumber", obj.getForwardToPhoneNumber());
		// numberOfRings goes through text, so it is left out when null.
		text(xs, "numberOfRings", obj.getNumberOfRings());
		return end(xs, w, "CallForwardingNoAnswer");
	}

	public static String serialize(DoNotDisturb obj) throws IOException {
		StringWriter w = new StringWriter();
		XmlSerializer xs = start(w, "DoNotDisturb");
		// Both flags are always written. With active true and ringSplash false, the body is a
		// DoNotDisturb root holding an active element with true and a ringSplash element with
		// false.
		bool(xs, "active", obj.isActive());
		bool(xs, "ringSplash", obj.isRingSplash());
		return end(xs, w, "DoNotDisturb");
	}

	public static String serialize(RemoteOffice obj) throws IOException {
		StringWriter w = new StringWriter();
		XmlSerializer xs = start(w, "RemoteOffice");
		bool(xs, "active", obj.isActive());
		text(xs, "remoteOfficeNumber", obj.getRemoteOfficeNumber());
		return end(xs, w, "RemoteOffice");
	}

	public static String serialize(SimultaneousRingPersonal obj) throws IOException {
		StringWriter w = new StringWriter();
		XmlSerializer xs = start(w, "SimultaneousRingPersonal");
		bool(xs, "active", obj.isActive());
		text(xs, "incomingCalls", obj.getIncomingCalls());
		// A null list leaves out the wrapper element entirely, while an empty list writes an empty
		// simRingLocations element. Each location becomes a simRingLocation with an address (left
		// out if null) and an answerConfirmationRequired flag.
		if (obj.getSimRingLocations() != null) {
			xs.startTag(NS, "simRingLocations");
			for (SimRingLocation l : obj.getSimRingLocations().getSimRingLocations()) {
				xs.startTag(NS, "simRingLocation");
				text(xs, "address", l.getAddress());
				bool(xs, "answerConfirmationRequired", l.isAnswerConfirmationRequired());
				xs.endTag(NS, "simRingLocation");
			}
			xs.endTag(NS, "simRingLocations");
		}
		return end(xs, w, "SimultaneousRingPersonal");
	}
}
