package brinodex.clients.util;

import java.util.Collections;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.QNameSet;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/**
 * Picks child elements out of a WebDAV prop element.
 */
public class DavUtils
{
	/**
	 * The names of the child elements of parent that are in the namespace.
	 */
	public static QName[] getElementNamesForNamespace(XmlObject parent, String namespace)
	{
		XmlObject[] elements = getAllElementsForNamespace(parent, namespace);
		QName[] names = new QName[elements.length];
		for (int i = 0; i < elements.length; i++)
		{
			XmlCursor c = elements[i].newCursor();
			names[i] = c.getName();
			c.dispose();
		}
		return names;
	}

	/**
	 * The child elements of parent that are in the namespace, in document order.
	 */
	public static XmlObject[] getAllElementsForNamespace(XmlObject parent, String namespace)
	{
		return parent.selectChildren(QNameSet.forSets(null, Collections.singleton(namespace),
				Collections.<QName>emptySet(), Collections.<QName>emptySet()));
	}

	/**
	 * The first child element of parent with the name, or null if there is none.
	 */
	public static XmlObject getAnyElement(XmlObject parent, QName name)
	{
		XmlObject[] elements = parent.selectChildren(name);
		return elements.length == 0 ? null : elements[0];
	}
}
