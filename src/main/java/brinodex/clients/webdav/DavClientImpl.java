/*
 * Sends WebDAV PROPFIND and PROPPATCH requests through a pooled Apache HttpClient and parses each
 * 207 reply into a MultistatusDocument. Each constructor builds the client through
 * HttpClientProvider, choosing Basic credentials or a cookie store, pool limits and an optional
 * https socket factory. Both public methods build a DavRequest with the method name and hand it to
 * execute, which writes the XML body, checks the status and parses the reply.
 */
package brinodex.clients.webdav;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;

import brinodex.clients.http.HttpClientProvider;
import brinodex.webdav.xmlbeans.MultistatusDocument;
import brinodex.webdav.xmlbeans.PropertyupdateDocument;
import brinodex.webdav.xmlbeans.PropfindDocument;

/**
 * Sends PROPFIND and PROPPATCH requests and parses their multistatus replies.
 */
public class DavClientImpl implements DavClient {
	private static final Logger logger = Logger.getLogger(DavClientImpl.class);

	/**
	 * Each instance owns its own client and connection pool. The field is protected, so subclasses
	 * and tests in this package can reach the client and its cookie store.
	 */
	protected DefaultHttpClient httpClient;

	public DavClientImpl(String username, String password,
			int maxTotal, int maxPerRoute, SSLSocketFactory sslFactory) {
		// A null user name or socket factory is passed on as given, and HttpClientProvider then
		// leaves it out.
		httpClient = HttpClientProvider.getHttpClient(username, password, null, sslFactory, maxTotal, maxPerRoute);
	}

	public DavClientImpl(CookieStore cookieStore,
			int maxTotal, int maxPerRoute, SSLSocketFactory sslFactory) {
		httpClient = HttpClientProvider.getHttpClient(null, null, cookieStore, sslFactory, maxTotal, maxPerRoute);
	}

	public DavClientImpl(String username, String password,
			int maxTotal, int maxPerRoute) {
		// A null socket factory leaves only the default schemes, so https uses the library's
		// default socket factory.
		this(username, password, maxTotal, maxPerRoute, null);
	}

	public DavClientImpl(CookieStore cookieStore, int maxTotal,
			int maxPerRoute) {
		this(cookieStore, maxTotal, maxPerRoute, null);
	}

	public DavClientImpl(String username, String password,
			SSLSocketFactory sslFactory) {
		// These forms keep HttpClientProvider's default pool limits of 20 connections in all and 2
		// per host.
		httpClient = HttpClientProvider.getHttpClient(username, password, sslFactory);
	}

	public DavClientImpl(CookieStore cookieStore, SSLSocketFactory sslFactory) {
		httpClient = HttpClientProvider.getHttpClient(cookieStore, sslFactory);
	}

	public DavClientImpl(String username, String password) {
		httpClient = HttpClientProvider.getHttpClient(username, password);
	}

	public DavClientImpl(CookieStore cookieStore) {
		httpClient = HttpClientProvider.getHttpClient(cookieStore);
	}

	public DavClientImpl() {
		// The cast picks the user name form, since a bare null would match both the String and the
		// CookieStore constructors and not compile. With no user name and no cookie store,
		// requests carry no credentials.
		this((String) null, null);
	}

	@Override
	public MultistatusDocument propFind(String davResourceUri, String depth,
			PropfindDocument propfind) throws Exception
	{
		DavRequest request = new DavRequest("PROPFIND", davResourceUri);
		// The Depth value is sent as given; for example "0" asks about the resource alone.
		request.setHeader("Depth", depth);
		return execute(request, propfind);
	}

	@Override
	public MultistatusDocument propPatch(String davResourceUri,
			PropertyupdateDocument propertyupdate) throws Exception
	{
		return execute(new DavRequest("PROPPATCH", davResourceUri), propertyupdate);
	}

	/**
	 * Sends the document as the XML body of the request. Any reply but 207 Multi-Status throws
	 * HttpResponseException.
	 */
	private MultistatusDocument execute(DavRequest request, XmlObject body) throws Exception
	{
		// The body is the document's XML text, sent as text/xml in UTF-8.
		request.setEntity(new StringEntity(body.xmlText(), ContentType.create("text/xml", "UTF-8")));
		logger.debug(request.getMethod() + " " + request.getURI());
		HttpResponse response = httpClient.execute(request);
		HttpEntity entity = response.getEntity();
		int status = response.getStatusLine().getStatusCode();
		// Only 207 passes. Any other status, 200 included, becomes an exception carrying that
		// status, for example 401 for a wrong password.
		if (status != HttpStatus.SC_MULTI_STATUS)
		{
			// Reading the rest of the body frees the pooled connection. Without it the connection
			// stays leased, and with two connections per host later requests could wait for one.
			EntityUtils.consume(entity);
			throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
		}
		// Reading the body to a string also frees the connection. A reply that is not valid
		// multistatus XML makes the parse throw XmlException.
		return MultistatusDocument.Factory.parse(EntityUtils.toString(entity, "UTF-8"));
	}

	/**
	 * A request with a WebDAV method and an XML body.
	 */
	private static class DavRequest extends HttpEntityEnclosingRequestBase
	{
		private final String method;

		/**
		 * URI.create throws IllegalArgumentException for a string that is not a valid URI, before
		 * anything is sent.
		 */
		DavRequest(String method, String davResourceUri)
		{
			this.method = method;
			setURI(URI.create(davResourceUri));
		}

		@Override
		public String getMethod()
		{
			// HttpClient writes this name into the request line, which is how PROPFIND and
			// PROPPATCH get sent with a body.
			return method;
		}
	}
}
