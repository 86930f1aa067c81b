/*
 * Implements the user-defined metadata calls on top of the inherited PROPFIND and PROPPATCH
 * support. Writes wrap the caller's XML in an Option element that carries the requested change,
 * nest that in a property element in the user-defined namespace, and send it in one PROPPATCH set.
 * Reads issue a depth-0 PROPFIND, keep only the first response's first propstat, select the
 * properties from that namespace and unwrap them with unpackUDM. Each constructor only forwards to
 * the parent.
 */
package brinodex.clients.webdav;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.http.client.CookieStore;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import brinodex.adapter.property.Constants;
import brinodex.clients.util.DavUtils;
import brinodex.webdav.xmlbeans.MultistatusDocument;
import brinodex.webdav.xmlbeans.PropDocument;
import brinodex.webdav.xmlbeans.PropertyupdateDocument;
import brinodex.webdav.xmlbeans.PropfindDocument;

public class DavClientWNGImpl extends DavClientImpl implements DavClientWNG {
    private static final Logger logger = Logger.getLogger(DavClientWNGImpl.class);
	public DavClientWNGImpl(String username, String password,
			int maxTotal, int maxPerRoute,SSLSocketFactory sslFactory) {
		super(username, password, maxTotal, maxPerRoute,sslFactory);
	}


	public DavClientWNGImpl(CookieStore cookieStore,
			int maxTotal, int maxPerRoute, SSLSocketFactory sslFactory) {
		super(cookieStore, maxTotal, maxPerRoute, sslFactory);
	}


	public DavClientWNGImpl(String username, String password,
			int maxTotal, int maxPerRoute) {
		super(username, password, maxTotal, maxPerRoute);
	}

	public DavClientWNGImpl(CookieStore cookieStore, int maxTotal,
			int maxPerRoute) {
		super(cookieStore, maxTotal, maxPerRoute);
	}


	public DavClientWNGImpl(String username, String password,
			SSLSocketFactory sslFactory) {
		super(username, password, sslFactory);
	}


	public DavClientWNGImpl(CookieStore cookieStore, SSLSocketFactory sslFactory) {
		super(cookieStore, sslFactory);
	}


	public DavClientWNGImpl(String username, String password) {
		super(username, password);
	}

	public DavClientWNGImpl(CookieStore cookieStore) {
		super(cookieStore);
	}


	public DavClientWNGImpl() {
		super();
	}


	@Override
	public QName[] getUserDefinedMetadataNames(String davResourceUri)
			throws Exception
	{
		PropfindDocument req = PropfindDocument.Factory.newInstance();
		req.addNewPropfind().addNewAllprop();
		MultistatusDocument multiDoc = propFind(davResourceUri, "0", req);
		// Only the first response and its first propstat are read, so properties reported under
		// another propstat status are not seen. An empty reply makes the array access throw.
		PropDocument.Prop prop = multiDoc.getMultistatus().getResponseArray(0).getPropstatArray(0).getProp();
	    return DavUtils.getElementNamesForNamespace(prop,Constants.WNG_ADAPTER_NAMESPACE);
	}


	@Override
	public XmlObject[] getAllUserDefinedMetadata(String davResourceUri)
			throws Exception
	{
		PropfindDocument req = PropfindDocument.Factory.newInstance();
		req.addNewPropfind().addNewAllprop();
		MultistatusDocument multiDoc = propFind(davResourceUri, "0", req);
		PropDocument.Prop prop = multiDoc.getMultistatus().getResponseArray(0).getPropstatArray(0).getProp();
	    XmlObject[] objects = DavUtils.getAllElementsForNamespace(prop,Constants.WNG_ADAPTER_NAMESPACE);
	    List<XmlObject> modifiedList = new ArrayList<XmlObject>();
	    
	    // Each matched property is unwrapped, and one whose first child element does not hold
	    // exactly one node makes the whole call fail.
	    for(XmlObject o : objects)
	    	modifiedList.add(unpackUDM(o));
	    	
	    return modifiedList.toArray(new XmlObject[0]);
	}


	@Override
	public XmlObject getUserDefinedMetadatum(String davResourceUri,
			QName metadatumName) throws Exception
	{
		PropfindDocument req = PropfindDocument.Factory.newInstance();
		XmlObject srcObj = XmlObject.Factory.newInstance();
		XmlCursor c = srcObj.newCursor();
		// Moves the cursor into the empty document so that the requested element is inserted as
		// its root.
		c.toFirstContentToken();
		
		if (metadatumName.getNamespaceURI().equals(""))
			// no namespace given, so the element is placed in the user-defined metadata namespace
			c.insertElement(metadatumName.getLocalPart(),Constants.WNG_ADAPTER_NAMESPACE);
		else
			c.insertElement(metadatumName);
		c.dispose();
		req.addNewPropfind();
		// The request is logged at info level both before and after the prop element is added.
		logger.info(req);
		// The one-element document becomes the prop list, so the PROPFIND asks for just this
		// property.
		req.getPropfind().addNewProp().set(srcObj);
		logger.info(req);
		MultistatusDocument multiDoc = propFind(davResourceUri, "0", req);
		PropDocument.Prop prop = multiDoc.getMultistatus().getResponseArray(0).getPropstatArray(0).getProp();

		// The reply is searched in the namespace the request asked in.
		QName wngPackage = new QName(metadatumName.getNamespaceURI().equals("") ? Constants.WNG_ADAPTER_NAMESPACE : metadatumName.getNamespaceURI(),metadatumName.getLocalPart());
		
	    return unpackUDM(DavUtils.getAnyElement(prop,wngPackage));
	}


	@Override
	public MultistatusDocument modifyUserDefinedMetadatum(String davResourceUri,
			XmlObject xml, String propertyName, Constants.Option option) throws Exception
	{
		PropertyupdateDocument updateDoc = PropertyupdateDocument.Factory.newInstance();
		// The change is always sent as a DAV set, and REMOVE and the other options travel only as
		// the Option method attribute.
		updateDoc.addNewPropertyupdate().addNewSet().addNewProp().set(packUDM(propertyName,xml,option));
		return propPatch(davResourceUri, updateDoc);
	}

	
	@Override
	public MultistatusDocument modifyUserDefinedMetadatum(String davResourceUri,
			String xmlString, String propertyName, Constants.Option option)
					throws Exception
	{
		// Malformed XML throws here, before any request is sent.
		XmlObject srcObj = XmlObject.Factory.parse(xmlString);	
		return modifyUserDefinedMetadatum(davResourceUri,srcObj,propertyName,option);
	}
	
	private XmlObject unpackUDM(XmlObject o) throws Exception
	{
		// For a property written by packUDM, the first child is the Option element, and its DOM
		// children are the stored payload.
		XmlCursor c = o.newCursor();
		c.toFirstChild();
		NodeList nl = c.getDomNode().getChildNodes();
		c.dispose();
		// Exactly one child node is allowed. Text nodes count too, including whitespace around the
		// payload, so an empty or multi-node payload throws.
		if (nl.getLength() != 1)
			throw new XmlException("Wrong XML structure");
		Node n = nl.item(0);
		// A deep clone is parsed so that the result does not share nodes with the reply document.
		return XmlObject.Factory.parse(n.cloneNode(true));
	}

	/**
	 * The XML text of o is concatenated with the enum name as the method attribute and then parsed
	 * again below, so o itself is never changed.
	 */
	private XmlObject packUDM(String propertyName, XmlObject o, Constants.Option option) throws Exception
	{
		// the content of o is not validated here; it is wrapped in an Option element
		// and stored as the child element of the user-defined metadata property
		String xmlString = "<" + Constants.WNG_PROP_OPTION_ELEMENT + " " + 
							Constants.WNG_PROP_OPTION_ATTRIBUTE + "=\"" + 
							option.toString() + "\">" +
							o.toString() +
							"</" + Constants.WNG_PROP_OPTION_ELEMENT + ">";

		XmlObject oNew = XmlObject.Factory.newInstance();
		XmlCursor cNew = oNew.newCursor();
		// From the start of the empty document this steps to its end token, where beginElement
		// adds the root and leaves the cursor inside it.
		cNew.toNextToken();
		// For example, propertyName "size" with option UPDATE gives a UDM:size element that holds
		// <Option method="UPDATE">…</Option>.
		cNew.beginElement(new QName(Constants.WNG_ADAPTER_NAMESPACE,propertyName,Constants.WNG_ADAPTER_NAMESPACE_PREFIX));
		XmlCursor cOption = XmlObject.Factory.parse(xmlString).newCursor();
		// toFirstChild moves from the parsed document to the Option element, and copyXml places a
		// copy of that element inside the new property element.
		cOption.toFirstChild();
		cOption.copyXml(cNew);
		cOption.dispose();
		cNew.dispose();
		return oNew;
	}
}
