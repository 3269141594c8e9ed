package org2.kxml2.kdom;

/**
 * Stand-in for the renamed kxml2 DOM element of the renamed ksoap2 (not served): the element
 * of net.sf.kxml kxml2, creating elements of this type.
 */
public class Element extends org.kxml2.kdom.Element
{
	@Override
	public Element createElement(String namespace, String name) {
		Element e = new Element();
		e.namespace = namespace == null ? "" : namespace;
		e.name = name;
		return e;
	}
}
