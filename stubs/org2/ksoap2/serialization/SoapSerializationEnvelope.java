package org2.ksoap2.serialization;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org2.ksoap2.SoapEnvelope;
import org2.ksoap2.SoapFault;
import org2.kxml2.kdom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the renamed ksoap2 (not served): writes the request envelope (headers from
 * headerOut, body from the output SoapObject) and reads the answer's body with kxml2.
 */
public class SoapSerializationEnvelope extends SoapEnvelope
{
	public Element[] headerOut;
	public Object bodyOut;
	public Object bodyIn;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The request as UTF-8 XML. */
	public byte[] createRequestData() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		KXmlSerializer xs = new KXmlSerializer();
		xs.setOutput(bos, "UTF-8");
		xs.startDocument("UTF-8", null);
		xs.setPrefix("i", XSI);
		xs.setPrefix("d", XSD);
		xs.setPrefix("c", ENC);
		xs.setPrefix("v", ENV);
		xs.startTag(ENV, "Envelope");
		xs.startTag(ENV, "Header");
		if (headerOut != null) {
			for (Element e : headerOut) {
				if (e != null)
					e.write(xs);
			}
		}
		xs.endTag(ENV, "Header");
		xs.startTag(ENV, "Body");
		if (bodyOut instanceof SoapObject)
			writeObject(xs, (SoapObject) bodyOut);
		xs.endTag(ENV, "Body");
		xs.endTag(ENV, "Envelope");
		xs.endDocument();
		xs.flush();
		return bos.toByteArray();
	}

	private static void writeObject(KXmlSerializer xs, SoapObject o) throws IOException {
		String ns = o.getNamespace() == null ? "" : o.getNamespace();
		xs.startTag(ns, o.getName());
		for (int i = 0; i < o.getPropertyCount(); i++) {
			Object v = o.getProperty(i);
			if (v instanceof SoapObject) {
				writeObject(xs, (SoapObject) v);
			} else {
				// Properties are written unqualified, as in rpc-style SOAP.
				xs.startTag("", o.getPropertyName(i));
				if (v != null)
					xs.text(v.toString());
				xs.endTag("", o.getPropertyName(i));
			}
		}
		xs.endTag(ns, o.getName());
	}

	/**
	 * Reads an answer: the first element of its body becomes bodyIn; a Fault is thrown.
	 */
	public void parseResponse(InputStream in) throws IOException {
		try {
			KXmlParser p = new KXmlParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(in, null);
			int ev;
			while ((ev = p.next()) != XmlPullParser.END_DOCUMENT) {
				if (ev == XmlPullParser.START_TAG && "Body".equals(p.getName())) {
					while ((ev = p.next()) != XmlPullParser.START_TAG) {
						if (ev == XmlPullParser.END_TAG || ev == XmlPullParser.END_DOCUMENT) {
							bodyIn = null;
							return;
						}
					}
					if ("Fault".equals(p.getName())) {
						SoapObject fault = readObject(p);
						throw new SoapFault(str(fault.getProperty("faultcode")), str(fault.getProperty("faultstring")));
					}
					bodyIn = readObject(p);
					return;
				}
			}
			throw new IOException("No SOAP body in the answer");
		} catch (XmlPullParserException e) {
			throw new IOException("Bad SOAP answer: " + e.getMessage(), e);
		}
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	/** Reads the element the parser is on: text-only children become strings. */
	private static SoapObject readObject(XmlPullParser p) throws IOException, XmlPullParserException {
		return readRest(p, p.getName());
	}

	/** Reads the rest of an element whose start tag was just read. */
	private static SoapObject readRest(XmlPullParser p, String name) throws IOException, XmlPullParserException {
		SoapObject o = new SoapObject(p.getNamespace(), name);
		StringBuilder text = new StringBuilder();
		boolean hasChildren = false;
		int ev;
		while ((ev = p.next()) != XmlPullParser.END_TAG) {
			if (ev == XmlPullParser.TEXT) {
				text.append(p.getText());
			} else if (ev == XmlPullParser.START_TAG) {
				hasChildren = true;
				String innerName = p.getName();
				SoapObject inner = readRest(p, innerName);
				o.addProperty(innerName, inner.getPropertyCount() == 1 && "#text".equals(inner.getPropertyName(0))
						? inner.getProperty(0) : inner);
			}
		}
		if (!hasChildren)
			o.addProperty("#text", text.toString());
		return o;
	}

	/**
	 * The result: the only property of the response element when it has exactly one, else the
	 * response element itself.
	 */
	public Object getResponse() throws SoapFault {
		if (!(bodyIn instanceof SoapObject))
			return bodyIn;
		SoapObject o = (SoapObject) bodyIn;
		return o.getPropertyCount() == 1 ? o.getProperty(0) : o;
	}
}
