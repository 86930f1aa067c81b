/*
 * Tests RemoteDatasourceLister against one WebDavFrontendStandIn process shared by the whole
 * class, whose GET reply is the JSON below, read again at each request. A new lister is made
 * before each test, so caches start empty. A test that rewrites the datasource file puts the
 * original back, since the later tests count on its entries. The tests cover listing, types,
 * lookup by name, caching with a refresh interval, cookie logins and the https socket factory.
 */
package brinodex.clients.http;

import static brinodex.clients.StandIn.PASSWORD;
import static brinodex.clients.StandIn.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import brinodex.clients.StandIn;

public class RemoteDatasourceListerTest
{
	/**
	 * Four entries: two typed irods ones with URLs, one typed webdav one with no url, and one with
	 * a url but no type. The tests expect the typeless entry to be left out everywhere.
	 */
	private static final String JSON = "{\"archive\": {\"type\": \"irods\", \"url\": \"irods://a\"},"
			+ " \"scratch\": {\"type\": \"irods\", \"url\": \"irods://s\"},"
			+ " \"catalogue\": {\"type\": \"webdav\"}, \"untyped\": {\"url\": \"http://u\"}}";

	private static StandIn standIn;

	private RemoteDatasourceLister lister;

	@BeforeClass
	public static void start() throws Exception
	{
		standIn = new StandIn(JSON);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		standIn.stop();
	}

	@Before
	public void newLister()
	{
		lister = new RemoteDatasourceLister(standIn.url, USER, PASSWORD);
	}

	private static List<String> sorted(String[] values)
	{
		// Sorts in place and wraps the array, so comparisons do not depend on the order the lister
		// returns.
		Arrays.sort(values);
		return Arrays.asList(values);
	}

	@Test
	public void listSkipsEntriesWithoutTypeAndGivesPlaceholderForMissingUrl() throws Exception
	{
		Map<String, String> found = new HashMap<String, String>();
		for (RemoteDatasource ds : lister.list(false))
			found.put(ds.getName(), ds.getType() + " " + ds.getUrl());
		// The entry with no url is expected to get the placeholder url, and the entry with no type
		// to be missing.
		assertEquals(Map.of("archive", "irods irods://a", "scratch", "irods irods://s",
				"catalogue", "webdav placeholder"), found);
	}

	@Test
	public void listTypesGivesEachTypeOnce() throws Exception
	{
		assertEquals(List.of("irods", "webdav"), sorted(lister.listTypes(false)));
		assertEquals(List.of("irods", "webdav"), sorted(lister.listTypes(true)));
	}

	@Test
	public void getResourceFindsByNameAndThrowsForAnUnknownName() throws Exception
	{
		assertEquals("irods://a", lister.getResource("archive", false).getUrl());
		assertEquals("webdav", lister.getResource("catalogue", true).getType());
		try
		{
			// An entry the lister skips for having no type counts as unknown.
			lister.getResource("untyped", true);
			fail();
		}
		catch (ResourceNotFoundException expected)
		{
		}
	}

	@Test
	public void getResourceNamesListsTheNames() throws Exception
	{
		assertEquals(List.of("archive", "catalogue", "scratch"), sorted(lister.getResourceNames(false)));
		assertEquals(List.of("archive", "catalogue", "scratch"), sorted(lister.getResourceNames(true)));
	}

	@Test
	public void cachesServeUntilTheRefreshIntervalHasPassed() throws Exception
	{
		lister.setHttpTimeout(5000);
		// The interval is set before the first calls, so the replies cached by them last 60
		// seconds.
		lister.setRefreshInterval(60000);
		assertEquals(3, lister.list(false).length);
		assertEquals(2, lister.listTypes(true).length);
		Files.writeString(standIn.datasources, "{\"only\": {\"type\": \"webdav\"}}");
		try
		{
			// The file now holds one entry, but the cached replies are expected to keep giving
			// three datasources and two types.
			assertEquals(3, lister.list(true).length);
			assertEquals(2, lister.listTypes(true).length);
			lister.setRefreshInterval(1000);
			// After the interval is cut to 1 second and the test sleeps 1.1 seconds, the cache is
			// stale and the next calls read the new file.
			Thread.sleep(1100);
			assertEquals(List.of("only"), sorted(lister.getResourceNames(true)));
			assertEquals(List.of("webdav"), sorted(lister.listTypes(true)));
		}
		finally
		{
			Files.writeString(standIn.datasources, JSON);
		}
	}

	@Test
	public void cookieStoreOfALoggedInClientGetsThrough() throws Exception
	{
		try
		{
			// With an empty cookie store the server answers 401 with the text Unauthorized, and
			// the test expects the lister to end in a JSONException.
			new RemoteDatasourceLister(standIn.url, new BasicCookieStore()).list(false);
			fail();
		}
		catch (JSONException turnedAway)
		{
		}
		DefaultHttpClient loggedIn = HttpClientProvider.getHttpClient(USER, PASSWORD);
		// The client answers the server's Basic challenge, and the server then sets a session
		// cookie, which lands in the client's cookie store; consuming the body frees the
		// connection.
		EntityUtils.consume(loggedIn.execute(new HttpGet(standIn.url)).getEntity());
		assertEquals(3, new RemoteDatasourceLister(standIn.url, loggedIn.getCookieStore()).list(false).length);
	}

	@Test
	public void httpsUsesTheCallersSocketFactory()
	{
		SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
		// Only the scheme registry is checked, so no https connection is made. The credentials
		// form and the cookie form must both register the given factory for https.
		for (RemoteDatasourceLister https : new RemoteDatasourceLister[] {
				new RemoteDatasourceLister(standIn.url, USER, PASSWORD, factory),
				new RemoteDatasourceLister(standIn.url, new BasicCookieStore(), factory)})
			assertSame(factory, https.httpClient.getConnectionManager().getSchemeRegistry()
					.getScheme("https").getSchemeSocketFactory());
	}
}
