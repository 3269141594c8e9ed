package org2.ksoap2;

/**
 * Stand-in for the renamed ksoap2 (not served): SOAP envelope versions and namespaces.
 */
public class SoapEnvelope
{
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
