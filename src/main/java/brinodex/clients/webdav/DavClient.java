package brinodex.clients.webdav;

import brinodex.webdav.xmlbeans.MultistatusDocument;
import brinodex.webdav.xmlbeans.PropertyupdateDocument;
import brinodex.webdav.xmlbeans.PropfindDocument;

/**
 * Reads and writes the properties of WebDAV resources.
 */
public interface DavClient {

	/**
	 * Sends PROPFIND with the given Depth header and returns the multistatus reply.
	 */
	public MultistatusDocument propFind(String davResourceUri, String depth, PropfindDocument propfind)
		throws Exception;

	/**
	 * Sends PROPPATCH and returns the multistatus reply.
	 */
	public MultistatusDocument propPatch(String davResourceUri, PropertyupdateDocument propertyupdate)
		throws Exception;
}
