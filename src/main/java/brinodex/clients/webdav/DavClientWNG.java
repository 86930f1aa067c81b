/*
 * Extends the WebDAV client with calls that read and write user-defined metadata kept as
 * properties in a dedicated namespace. The two modify variants differ only in taking the content
 * as an XML string or as a parsed object, and both take the property name and the requested
 * Option.
 */
package brinodex.clients.webdav;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlObject;

import brinodex.adapter.property.Constants;
import brinodex.webdav.xmlbeans.MultistatusDocument;

public interface DavClientWNG extends DavClient {
	
	// Extension to WebDAV properties to allow for Namespace wrapping around User-Defined-Metadata.
	public QName[] getUserDefinedMetadataNames(String davResourceUri)
		throws Exception;
	public XmlObject[] getAllUserDefinedMetadata(String davResourceUri)
		throws Exception;
	public XmlObject getUserDefinedMetadatum(String davResourceUri, QName metadatumName)
		throws Exception;
	public MultistatusDocument modifyUserDefinedMetadatum(String davResourceUri, 
			String xmlString, String propertyName, Constants.Option option)
		throws Exception;
	public MultistatusDocument modifyUserDefinedMetadatum(String davResourceUri,
			XmlObject xml, String propertyName, Constants.Option option)
		throws Exception;
	
}
