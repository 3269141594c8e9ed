/*
 * Sends SOAP 1.1 requests through the ksoap2 HTTP transport and returns the response object from
 * the envelope. The short call overload builds a request with no parameters and delegates to the
 * full overload. The full overload adds HTTP Basic authorization, User-Agent and keep-alive
 * headers, sets the version and locale SOAP headers, and sets the certificate-verification flag
 * before posting to wsdlUrl. getProperty reads a named response field as text.
 */
package com.lanvino.common.util.genband;

import android.util.Base64;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.util.ArrayList;
import java.util.List;

import org2.ksoap2.HeaderProperty;
import org2.ksoap2.SoapEnvelope;
import org2.ksoap2.serialization.SoapObject;
import org2.ksoap2.serialization.SoapSerializationEnvelope;
import org2.ksoap2.transport.HttpTransportSE;
import org2.kxml2.kdom.Element;

public class SopiClient {

    static final String LOG_TAG = "SopiClient";

    public static Object call(String nameSpace, String methodName, String userName, String password, String wsdlUrl, String soapAction, String httpUserAgent,
            boolean ignoreSopiCertVerify) throws Exception {
        // The request carries only the namespace and method name, with no parameters.
        SoapObject request = new SoapObject(nameSpace, methodName);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        return call(envelope, nameSpace, methodName, userName, password, wsdlUrl, soapAction, httpUserAgent, ignoreSopiCertVerify);
    }

    public static Object call(SoapSerializationEnvelope envelope, String nameSpace, String methodName, String userName, String password, String wsdlUrl,
            String soapAction, String httpUserAgent, boolean ignoreSopiCertVerify) throws Exception {

        final List<HeaderProperty> headers = new ArrayList<HeaderProperty>();

        final String authorizationString = getEncodedAuthorizationString(userName, password);
        headers.add(new HeaderProperty("Authorization", "Basic " + authorizationString));
        headers.add(new HeaderProperty("User-Agent", httpUserAgent));
        headers.add(new HeaderProperty("Connection", "keep-alive"));

        // Overwrites any headerOut already set on a caller-supplied envelope with exactly these
        // two elements.
        envelope.headerOut = new Element[2];
        envelope.headerOut[0] = buildSopiVersionHeader(nameSpace);
        envelope.headerOut[1] = buildSopiLocaleHeader(nameSpace);

        // The password and the encoded credentials appear in the log only as lengths, or "blank"
        // when the password is null; the user name is logged as is.
        Log.d(LOG_TAG,
                new StringBuilder().append(" nameSpace=").append(nameSpace).append("\n methodName=").append(methodName).append("\n userName=").append(userName)
                        .append("\n password=").append(password == null ? "blank" : password.length() + " characters").append("\n authorizationString=")
                        .append(authorizationString.length() + " characters").append("\n wsdlUrl=").append(wsdlUrl).append("\n soapAction=").append(soapAction)
                        .append("\n httpUserAgent=").append(httpUserAgent).append("\n ignoreSopiCertVerify=").append(ignoreSopiCertVerify).toString());

        // Set through a static setter before each request, so every call applies its own argument.
        BriaSslCertValidationManager.setIgnoreSopiCertVerify(ignoreSopiCertVerify);
        HttpTransportSE transport = new HttpTransportSE(wsdlUrl);

        // Transport and SOAP errors propagate to the caller, because this method declares throws
        // Exception and catches nothing.
        transport.call(soapAction, envelope, headers);
        return envelope.getResponse();
    }

    /**
     * Encodes "user:password" with getBytes in the default charset, and NO_WRAP keeps the result
     * on one line. For example, "alice" and "pw" give "YWxpY2U6cHc=", while a null password
     * becomes the literal text "null".
     */
    private static String getEncodedAuthorizationString(String userName, String password) {
        String credentials = userName + ":" + password;
        final String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        return encodedCredentials;
    }

    /**
     * Produces a version element containing a SOPI child with text 1.0, both in the given
     * namespace.
     */
    private static Element buildSopiVersionHeader(String nameSpace) {
        Element versionEl = new Element().createElement(nameSpace, "version");
        Element sopiEl = new Element().createElement(nameSpace, "SOPI");
        sopiEl.addChild(Element.TEXT, "1.0");
        versionEl.addChild(Element.ELEMENT, sopiEl);
        return versionEl;
    }

    /**
     * The text is the Locale's toString form, for example "en_US", and it depends on
     * Utils.getContext() returning a usable Context.
     */
    private static Element buildSopiLocaleHeader(String nameSpace) {
        Element localeHdr = new Element().createElement("SOPI", "locale");
        localeHdr.addChild(Element.TEXT, Utils.getContext().getResources().getConfiguration().locale.toString());

        return localeHdr;
    }

    private static Element buildAuthHeader(final String nameSpace, final String userName, final String password) {
        Element header = new Element().createElement(nameSpace, "AuthHeader");
        Element username = new Element().createElement(nameSpace, "user");
        username.addChild(Element.TEXT, userName);
        header.addChild(Element.ELEMENT, username);
        Element pass = new Element().createElement(nameSpace, "pass");
        pass.addChild(Element.TEXT, password);
        header.addChild(Element.ELEMENT, pass);
        return header;
    }

    /**
     * A missing or null property yields an empty string instead of null.
     */
    public static String getProperty(SoapObject soapObject, String name) {
        return soapObject.getProperty(name) == null ? "" : soapObject.getProperty(name).toString();
    }

}
