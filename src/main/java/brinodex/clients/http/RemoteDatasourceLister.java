package brinodex.clients.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Threadsafe RemoteDatasource Lister
 */
public class RemoteDatasourceLister
{

	protected Logger logger;

	protected DefaultHttpClient httpClient;

	protected String webDavFrontendURL;

	protected String username;

	protected String password;

	protected CookieStore cookieStore;

	protected Map<String, RemoteDatasource> datasourceCache;

	protected Set<String> typesCache;

	protected boolean typesCacheUsed = false;

	protected boolean datasourceCacheUsed = false;

	/**
	 * Cached data older than this is fetched again on the next cache access.
	 */
	protected long refreshInterval = 30 * 1000l; // milliseconds; 30 seconds

	/**
	 * A value of -1 makes the first cache access always fetch.
	 */
	protected long typesCacheLastRefresh = -1l;

	protected long datasourceCacheLastRefresh = -1l;

	protected int httpTimeout = 30 * 1000; // milliseconds; 30 seconds

	public RemoteDatasourceLister(String webDavFrontendURL, String username, String password)
	{
		this.webDavFrontendURL = webDavFrontendURL;
		this.username = username;
		this.password = password;
		this.httpClient = HttpClientProvider.getHttpClient(username, password);
		init();
	}

	public RemoteDatasourceLister(String webDavFrontendURL, String username,
			String password, SSLSocketFactory sslSocketFactory)
	{
		this.webDavFrontendURL = webDavFrontendURL;
		this.username = username;
		this.password = password;

		// This changes the factory the caller passed in, so anything else using that factory gets
		// this hostname verifier too.
		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		this.httpClient = HttpClientProvider.getHttpClient(username, password,
				sslSocketFactory);
		init();
	}

	public RemoteDatasourceLister(String webDavFrontendURL, CookieStore cookieStore)
	{
		this.webDavFrontendURL = webDavFrontendURL;
		this.cookieStore = cookieStore;
		this.httpClient = HttpClientProvider.getHttpClient(cookieStore);
		init();
	}

	public RemoteDatasourceLister(String webDavFrontendURL, CookieStore cookieStore,
			SSLSocketFactory sslSocketFactory)
	{
		this.webDavFrontendURL = webDavFrontendURL;
		this.cookieStore = cookieStore;

		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		this.httpClient = HttpClientProvider.getHttpClient(cookieStore,
				sslSocketFactory);
		init();
	}

	/**
	 * Every constructor calls this. The logger and caches must exist before any list or debug
	 * call.
	 */
	protected void init()
	{
		logger = Logger.getLogger(RemoteDatasourceLister.class);
		datasourceCache = new HashMap<String, RemoteDatasource>();
		typesCache = new HashSet<String>();
		
	}
	
	/**
	 * Lists the unique (remote) data resource types available. 
	 * @param fromCache If false, a fresh list of types will be 
	 * retrieved from the remote metadata service URL, reusing the
	 * 	underlying http client of this instance. If true, the 
	 *  set of cached types is returned. When fromCache is false,
	 *  the protected typesCache set is populated as well.
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 * @throws JSONException
	 */
	public synchronized String[] listTypes(boolean fromCache) throws HttpException,
			IOException,
			JSONException
	{
		// Even when fromCache is true, getTypesCache fetches first if the cache has expired or was
		// never filled.
		if (fromCache)
		{
			debug("Retrieving data sources from cache");
			return getTypesCache().toArray(new String[getTypesCache().size()]);
		}
		else
		{
			debug("Retrieving data source types from " + webDavFrontendURL);

			RemoteDatasource[] dataSources = list(fromCache);

			// form a set of unique types
			Set<String> foundTypes = new HashSet<String>();
			// Passing false marks the cache as populated, so the getTypesCache calls below add to
			// this set instead of starting another fetch.
			clearTypesCache(false);
			for(RemoteDatasource ds : dataSources)
			{
				if (!foundTypes.contains(ds.getType()))
				{
					foundTypes.add(ds.getType());
					getTypesCache().add(ds.getType());
				}
			}
			return foundTypes.toArray(new String[foundTypes.size()]);
		}
	}
	
	/**
	 * Sets the http timeout in milliseconds
	 */
	public synchronized void setHttpTimeout(int milliseconds)
	{
		httpTimeout = milliseconds;
	}

	/**
	 * Lists the remote datasources held by remote metadata service
	 * @return
	 */
	public synchronized RemoteDatasource[] list(boolean cached) throws HttpException,
			IOException,
			JSONException
	{
		if (cached)
		{
			debug("Retrieving data sources from cache");
			return getDatasourceCache().values().toArray(
					new RemoteDatasource[getDatasourceCache().size()]);
		}

		debug("Retrieving data sources from " + webDavFrontendURL);

		HttpGet httpGet = new HttpGet(webDavFrontendURL);
		httpGet.setHeader("Accept",
				"application/json;q=1.0, application/xml;q=0.8");
		HttpParams params = httpClient.getParams();
		// Only the connect timeout is set. A value changed by setHttpTimeout takes effect on the
		// next fetch.
		HttpConnectionParams.setConnectionTimeout(params, httpTimeout);

		// should end up with a fresh set of registered datasources
		clearDatasourceCache(false);

		// The cache was cleared and marked populated just above. While the refresh interval has
		// not elapsed, the getDatasourceCache calls in the loop fill this map instead of fetching
		// again. If the request throws, the cache stays empty.
		HttpResponse res = httpClient.execute(httpGet);
		String jsonString = streamToString(res.getEntity().getContent());
		JSONObject json = new JSONObject(jsonString);

		String[] names = JSONObject.getNames(json);

		// getNames returns null for an empty object
		if (names != null)
		{
			for (String name : names)
			{
				JSONObject siteDetails = json.getJSONObject(name);

				// Entries without a "type" key are skipped. A type or url that is not a string
				// throws ClassCastException.
				if (siteDetails.has("type"))
				{
					String type = (String) siteDetails.get("type");
					// Used when the entry has no "url" key.
					String url = "placeholder";

					if (siteDetails.has("url"))
					{
						url = (String) siteDetails.get("url");
					}

					RemoteDatasource src = new RemoteDatasource(name, type, url);

					getDatasourceCache().put(name, src);

				}
			}
		}

		return getDatasourceCache().values().toArray(
				new RemoteDatasource[datasourceCache.size()]);

	}

	/**
	 * Streams the contents of an input stream onto 
	 * a string builder
	 * @param is
	 * @return
	 * @throws IOException 
	 */
	private String streamToString(InputStream is) throws IOException
	{
		if (is != null)
		{
			StringBuilder sb = new StringBuilder();
			BufferedReader reader;

			try
			{
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Line endings are normalised to "\n". The stream is closed even if reading
					// fails.
					sb.append(line).append("\n");
				}
			}
			finally
			{
				is.close();
			}
			return sb.toString();
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Returns the remote datasource instance if found, else 
	 * throws a <code>ResourceNotFoundException</code>
	 * @param name
	 * @return
	 */
	public synchronized RemoteDatasource getResource(String name, boolean cached) throws HttpException,
	IOException,
	JSONException,
	ResourceNotFoundException
	{
		// When cached is true, the lookup can still trigger a fetch if the cache has expired or
		// was never filled.
		if(!cached)
		{
			list(cached);
		}
		RemoteDatasource rds = getDatasourceCache().get(name);
		
		if(rds == null)
		{
			throw new ResourceNotFoundException();
		}
		else
		{
			return rds;
		}
	}
	
	/**
	 * Retrieves a list of resource names	 
	 * @param cached If false then datasources are retrieved and 
	 * parsed from the remote frontend else the list is obtained
	 * from the local cache
	 * @return
	 * @throws HttpException
	 * @throws IOException
	 * @throws JSONException
	 */
	public synchronized String[] getResourceNames(boolean cached) throws HttpException,
	IOException,
	JSONException
	{
		if(!cached)
		{
			list(cached);
		}
		return getDatasourceCache().keySet().toArray(new String[datasourceCache.size()]);
	}

	/**
	 * Get the local types cache, refreshing it when it has expired.
	 * @return
	 * @throws JSONException 
	 * @throws IOException 
	 * @throws HttpException 
	 */
	protected Set<String> getTypesCache() throws HttpException, IOException, JSONException
	{
		// check to see if it's time to refresh the cache
		if ((System.currentTimeMillis() - refreshInterval) > typesCacheLastRefresh)
		{
			debug("Refreshing types cache");
			// The cache expires once more than refreshInterval has passed. With 30000 ms and a
			// refresh at t=100000, it is cleared when now exceeds 130000.
			clearTypesCache(true);
		}

		// cache not yet initialised, so read in from remote data source
		if (!typesCacheUsed)
		{
			debug("Types cache not yet populated, retrieving fresh set from " + webDavFrontendURL);
			// The timestamp is set before the fetch, so a failed fetch still counts as a refresh.
			typesCacheLastRefresh = System.currentTimeMillis();

			try
			{
				listTypes(false);
			}
			catch (HttpException e)
			{
				debug("Refresh unsuccessful");
				// Passing false leaves the emptied cache marked populated. Until the interval
				// elapses, callers get an empty set and no new fetch is made.
				clearTypesCache(false);
				throw e;
			}
			catch (IOException e)
			{
				debug("Refresh unsuccessful");
				clearTypesCache(false);
				throw e;
			}
			catch (JSONException e)
			{
				debug("Refresh unsuccessful");
				clearTypesCache(false);
				throw e;
			}
		}

		return typesCache;
	}

	/**
	 * Get the local datasource cache, refreshing it when it has expired.
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 * @throws HttpException
	 */
	protected Map<String, RemoteDatasource> getDatasourceCache() throws HttpException,
			IOException,
			JSONException
	{

		// check to see if it's time to refresh the cache
		if ((System.currentTimeMillis() - refreshInterval) > datasourceCacheLastRefresh)
		{
			debug("Refreshing data source cache");
			clearDatasourceCache(true);
		}

		// cache not yet initialised, so read in from remote data source
		if (!datasourceCacheUsed)
		{
			debug("Data source cache not yet populated, retrieving fresh set from " + webDavFrontendURL);
			
			datasourceCacheLastRefresh = System.currentTimeMillis();

			try
			{
				list(false);
			}
			catch (HttpException e)
			{
				debug("Refresh unsuccessful");
				// Passing true marks the cache as not populated, so the next access retries the
				// fetch.
				clearDatasourceCache(true);
				throw e;
			}
			catch (IOException e)
			{
				debug("Refresh unsuccessful");
				clearDatasourceCache(true);
				throw e;
			}
			catch (JSONException e)
			{
				debug("Refresh unsuccessful");
				clearDatasourceCache(true);
				throw e;
			}
		}

		return datasourceCache;
	}

	/**
	 * Clear the types cache. The argument indicates whether the
	 * cache is to be marked as not yet populated.
	 * @param initialise
	 */
	protected void clearTypesCache(boolean initialise)
	{
		debug("Clearing datasource types cache");
		typesCache.clear();
		// The "used" flag means populated. Passing true for initialise forces a fetch on the next
		// cache access.
		typesCacheUsed = !initialise;
	}

	/**
	 * Clear the datasource cache. The argument indicates whether the
	 * cache is to be marked as not yet populated.
	 * @param initialise
	 */
	protected void clearDatasourceCache(boolean initialise)
	{
		debug("Clearing datasource cache");
		datasourceCache.clear();
		datasourceCacheUsed = !initialise;
	}

	/**
	 * Utility
	 * @param msg
	 */
	protected void debug(String msg)
	{
		if (logger.isDebugEnabled())
			logger.debug(msg);
	}

	/**
	 * @return the refreshInterval
	 */
	public long getRefreshInterval()
	{
		return refreshInterval;
	}

	/**
	 * @param refreshIntervalInMilliseconds the refreshInterval to set
	 */
	public void setRefreshInterval(long refreshIntervalInMilliseconds)
	{
		// This applies to both caches. A value of 0 or below makes almost every cache access fetch
		// again.
		this.refreshInterval = refreshIntervalInMilliseconds;
	}

}
