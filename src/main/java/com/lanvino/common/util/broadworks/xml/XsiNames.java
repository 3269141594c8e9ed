package com.lanvino.common.util.broadworks.xml;

import android.util.Xml;

/**
 * Names shared by the XSI parser and serializer.
 */
public class XsiNames
{
	/** XSI namespace of every element. */
	public static final String NAMESPACE = "http://schema.broadsoft.com/xsi";

	/** Encoding of XSI documents. */
	public static final Xml.Encoding XML_ENCODING = Xml.Encoding.UTF_8;
}
