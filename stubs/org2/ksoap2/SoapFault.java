package org2.ksoap2;

import java.io.IOException;

/**
 * Stand-in for the renamed ksoap2 (not served): a SOAP fault the server answered with.
 */
public class SoapFault extends IOException
{
	public final String faultcode;
	public final String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring != null ? faultstring : faultcode);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
