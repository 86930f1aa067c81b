/*
 * Tests DavClientWNGImpl against a WebDavFrontendStandIn process started once for the class, with
 * an empty datasource list since no test lists datasources. The server keeps properties in memory
 * per request path, so each test works on its own path and one shared client serves them all. The
 * tests cover writing metadata with an option, reading names, all metadata or one by name,
 * malformed input, plain PROPFIND and PROPPATCH, cookie and wrong-password logins, and the pool
 * and socket settings.
 */
package brinodex.clients.webdav;

import static brinodex.adapter.property.Constants.WNG_ADAPTER_NAMESPACE;
import static brinodex.adapter.property.Constants.WNG_ADAPTER_NAMESPACE_PREFIX;
import static brinodex.clients.StandIn.PASSWORD;
import static brinodex.clients.StandIn.USER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.xml.namespace.QName;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import brinodex.adapter.property.Constants.Option;
import brinodex.adapter.property.utils.IRODSMetadata;
import brinodex.clients.StandIn;
import brinodex.clients.util.DavUtils;
import brinodex.webdav.xmlbeans.MultistatusDocument.Multistatus.Response;
import brinodex.webdav.xmlbeans.PropertyupdateDocument;
import brinodex.webdav.xmlbeans.PropfindDocument;
import brinodex.webdav.xmlbeans.irods.MetadataDocument;
import brinodex.webdav.xmlbeans.irods.ValueUnitDocument.ValueUnit;

public class DavClientWNGImplTest
{
	private static StandIn standIn;

	private static DavClientWNGImpl dav;

	@BeforeClass
	public static void start() throws Exception
	{
		standIn = new StandIn("{}");
		dav = new DavClientWNGImpl(USER, PASSWORD);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		standIn.stop();
	}

	/**
	 * Builds a fresh metadatum named size with two value units, 42 MB and 3 with no unit, so each
	 * call gives an equal but separate object.
	 */
	private static IRODSMetadata size()
	{
		IRODSMetadata size = new IRODSMetadata("size");
		size.setValueUnit(IRODSMetadata.createValueUnit("42", "MB"));
		size.setValueUnit(IRODSMetadata.createValueUnit("3"));
		return size;
	}

	/**
	 * Joins the name with each value and unit into one string, so two IRODSMetadata can be
	 * compared by content.
	 */
	private static String describe(IRODSMetadata metadata)
	{
		String description = metadata.getName();
		for (ValueUnit vu : metadata.getValueUnits())
			description += " " + vu.getValue() + " " + vu.getUnit();
		return description;
	}

	/**
	 * A name in the adapter namespace without a prefix. QName equality ignores prefixes, so it
	 * matches names returned with any prefix.
	 */
	private static QName udm(String name)
	{
		return new QName(WNG_ADAPTER_NAMESPACE, name);
	}

	@Test
	public void metadataNamesListTheStoredMetadata() throws Exception
	{
		String uri = standIn.url + "names";
		dav.modifyUserDefinedMetadatum(uri, size().getMetadataDocument(), "size", Option.CREATE);
		dav.modifyUserDefinedMetadatum(uri, "<owner>alice</owner>", "owner", Option.UPDATE);
		// The server keeps a path's properties in the order first written, so size comes before
		// owner.
		assertArrayEquals(new QName[] {udm("size"), udm("owner")}, dav.getUserDefinedMetadataNames(uri));
	}

	@Test
	public void allMetadataReadBackUnwrapped() throws Exception
	{
		String uri = standIn.url + "all";
		dav.modifyUserDefinedMetadatum(uri, "<owner>alice</owner>", "owner", Option.REPLACE);
		XmlObject[] all = dav.getAllUserDefinedMetadata(uri);
		assertEquals(1, all.length);
		// The stored value comes back without the Option element that wraps it on the server.
		assertEquals("<owner>alice</owner>", all[0].xmlText());
	}

	@Test
	public void metadatumReadByNameWithOrWithoutNamespaceOrPrefixRebuildsTheIRODSMetadata() throws Exception
	{
		String uri = standIn.url + "one";
		dav.modifyUserDefinedMetadatum(uri, size().getMetadataDocument(), "size", Option.CREATE);
		// The bare name, the namespaced name and the namespaced name with prefix are each expected
		// to find the same metadatum.
		for (QName name : new QName[] {new QName("size"), udm("size"), new QName(WNG_ADAPTER_NAMESPACE, "size", WNG_ADAPTER_NAMESPACE_PREFIX)})
		{
			XmlObject read = dav.getUserDefinedMetadatum(uri, name);
			IRODSMetadata back = new IRODSMetadata(MetadataDocument.Factory.parse(read.getDomNode()));
			assertEquals(describe(size()), describe(back));
		}
		// A property in another namespace, written straight through PROPPATCH with its own Option
		// wrapper, is read by its full name and comes back as the inner element.
		dav.propPatch(uri, PropertyupdateDocument.Factory.parse("<D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop>"
				+ "<o:size xmlns:o=\"urn:other\"><Option method=\"CREATE\"><a/></Option></o:size></D:prop></D:set></D:propertyupdate>"));
		assertEquals("<a/>", dav.getUserDefinedMetadatum(uri, new QName("urn:other", "size")).xmlText());
	}

	@Test
	public void optionTravelsInsideTheStoredValue() throws Exception
	{
		String uri = standIn.url + "option";
		// Even with REMOVE the call writes a property; the raw PROPFIND below finds the value
		// wrapped in an Option element that carries the method.
		dav.modifyUserDefinedMetadatum(uri, "<owner>bob</owner>", "owner", Option.REMOVE);
		PropfindDocument allprop = PropfindDocument.Factory.newInstance();
		allprop.addNewPropfind().addNewAllprop();
		// An allprop PROPFIND with Depth 0 returns every property kept for the path, in the first
		// propstat.
		XmlObject stored = DavUtils.getAnyElement(dav.propFind(uri, "0", allprop).getMultistatus()
				.getResponseArray(0).getPropstatArray(0).getProp(), udm("owner"));
		assertTrue(stored.xmlText().contains("<Option method=\"REMOVE\"><owner>bob</owner></Option>"));
	}

	@Test
	public void malformedStringThrowsAndNothingIsStored() throws Exception
	{
		String uri = standIn.url + "malformed";
		try
		{
			dav.modifyUserDefinedMetadatum(uri, "<owner>alice", "owner", Option.CREATE);
			fail();
		}
		catch (XmlException expected)
		{
		}
		// No property is expected at this path after the failed call, so the name list is empty.
		assertEquals(0, dav.getUserDefinedMetadataNames(uri).length);
	}

	@Test
	public void plainPropertiesAreWrittenAndRead() throws Exception
	{
		String uri = standIn.url + "plain";
		dav.propPatch(uri, PropertyupdateDocument.Factory.parse("<D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop>"
				+ "<c:colour xmlns:c=\"urn:test\">blue</c:colour></D:prop></D:set></D:propertyupdate>"));
		// Colour was written and shape was not, so the server puts shape in a second propstat with
		// 404, and the first propstat holds only colour.
		Response response = dav.propFind(uri, "0", PropfindDocument.Factory.parse("<D:propfind xmlns:D=\"DAV:\">"
				+ "<D:prop><c:colour xmlns:c=\"urn:test\"/><c:shape xmlns:c=\"urn:test\"/></D:prop></D:propfind>"))
				.getMultistatus().getResponseArray(0);
		XmlObject prop = response.getPropstatArray(0).getProp();
		assertEquals("blue", DavUtils.getAnyElement(prop, new QName("urn:test", "colour")).newCursor().getTextValue());
		assertNull(DavUtils.getAnyElement(prop, new QName("urn:test", "shape")));
	}

	@Test
	public void metadatumWithMoreThanOneValueIsRefused() throws Exception
	{
		String uri = standIn.url + "unwrapped";
		dav.propPatch(uri, PropertyupdateDocument.Factory.parse("<D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop>"
				+ "<UDM:note xmlns:UDM=\"User-Defined-Metadata\"><Option method=\"CREATE\"><a/><b/></Option></UDM:note>"
				+ "</D:prop></D:set></D:propertyupdate>"));
		try
		{
			dav.getAllUserDefinedMetadata(uri);
			fail();
		}
		catch (XmlException expected)
		{
		}
	}

	@Test
	public void cookieStoreOfALoggedInClientGetsThroughAndAWrongPasswordDoesNot() throws Exception
	{
		String uri = standIn.url + "cookie";
		DavClientWNGImpl loggedIn = new DavClientWNGImpl(USER, PASSWORD, 4, 2);
		// Writing with good credentials makes the server set a session cookie in this client's
		// store; the new client below uses only that store.
		loggedIn.modifyUserDefinedMetadatum(uri, "<a/>", "a", Option.CREATE);
		assertEquals(1, new DavClientWNGImpl(loggedIn.httpClient.getCookieStore()).getUserDefinedMetadataNames(uri).length);
		try
		{
			// A wrong password still gets 401 after the Basic challenge, and execute turns that
			// into HttpResponseException.
			new DavClientWNGImpl(USER, "wrong").getUserDefinedMetadataNames(uri);
			fail();
		}
		catch (HttpResponseException e)
		{
			assertEquals(401, e.getStatusCode());
		}
	}

	@Test
	public void poolLimitsAndTheCallersSocketFactoryAreUsed()
	{
		SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
		// The cast holds because HttpClientProvider builds a PoolingClientConnectionManager; 7 and
		// 3 are passed through to its limits.
		PoolingClientConnectionManager pool = (PoolingClientConnectionManager) new DavClientWNGImpl(USER, PASSWORD, 7, 3, factory)
				.httpClient.getConnectionManager();
		assertEquals(7, pool.getMaxTotal());
		assertEquals(3, pool.getDefaultMaxPerRoute());
		assertSame(factory, pool.getSchemeRegistry().getScheme("https").getSchemeSocketFactory());
	}
}
