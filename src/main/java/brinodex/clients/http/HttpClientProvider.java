package brinodex.clients.http;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.log4j.Logger;

/**
 * Builds the http clients that talk to the WebDAV frontend.
 */
public class HttpClientProvider
{
	private static final Logger logger = Logger.getLogger(HttpClientProvider.class);

	/**
	 * Connections kept in all, and to one host, when the caller sets no pool limits.
	 */
	private static final int DEFAULT_MAX_TOTAL = 20;

	private static final int DEFAULT_MAX_PER_ROUTE = 2;

	/**
	 * A client that answers the server's Basic challenge with the user name and password.
	 */
	public static DefaultHttpClient getHttpClient(String username, String password)
	{
		return getHttpClient(username, password, null, null, DEFAULT_MAX_TOTAL, DEFAULT_MAX_PER_ROUTE);
	}

	/**
	 * As {@link #getHttpClient(String, String)}, over https with the caller's socket factory.
	 */
	public static DefaultHttpClient getHttpClient(String username, String password,
			SSLSocketFactory sslSocketFactory)
	{
		return getHttpClient(username, password, null, sslSocketFactory, DEFAULT_MAX_TOTAL, DEFAULT_MAX_PER_ROUTE);
	}

	/**
	 * A client that sends the cookies of the cookie store.
	 */
	public static DefaultHttpClient getHttpClient(CookieStore cookieStore)
	{
		return getHttpClient(null, null, cookieStore, null, DEFAULT_MAX_TOTAL, DEFAULT_MAX_PER_ROUTE);
	}

	/**
	 * As {@link #getHttpClient(CookieStore)}, over https with the caller's socket factory.
	 */
	public static DefaultHttpClient getHttpClient(CookieStore cookieStore,
			SSLSocketFactory sslSocketFactory)
	{
		return getHttpClient(null, null, cookieStore, sslSocketFactory, DEFAULT_MAX_TOTAL, DEFAULT_MAX_PER_ROUTE);
	}

	/**
	 * The client behind all the other forms. A null user name, cookie store or socket factory is
	 * left out.
	 * @param maxTotal connections kept in all
	 * @param maxPerRoute connections kept to one host
	 */
	public static DefaultHttpClient getHttpClient(String username, String password,
			CookieStore cookieStore, SSLSocketFactory sslSocketFactory, int maxTotal, int maxPerRoute)
	{
		SchemeRegistry schemeRegistry = SchemeRegistryFactory.createDefault();
		if (sslSocketFactory != null)
		{
			schemeRegistry.register(new Scheme("https", 443, sslSocketFactory));
		}
		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);
		connectionManager.setMaxTotal(maxTotal);
		connectionManager.setDefaultMaxPerRoute(maxPerRoute);

		DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager);
		if (username != null)
		{
			logger.debug("Using the credentials of " + username);
			httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
					new UsernamePasswordCredentials(username, password));
		}
		if (cookieStore != null)
		{
			httpClient.setCookieStore(cookieStore);
		}
		return httpClient;
	}
}
