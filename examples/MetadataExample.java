/*
 * A short example of the library, run against the frontend (or the stand-in in stubs/):
 *   java -cp "target/classes:$(cat target/classpath)" examples/MetadataExample.java URL [USER PASSWORD]
 */
import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

import brinodex.adapter.property.Constants;
import brinodex.adapter.property.utils.IRODSMetadata;
import brinodex.clients.http.RemoteDatasource;
import brinodex.clients.http.RemoteDatasourceLister;
import brinodex.clients.http.ResourceNotFoundException;
import brinodex.clients.webdav.DavClientWNG;
import brinodex.clients.webdav.DavClientWNGImpl;
import brinodex.webdav.xmlbeans.irods.MetadataDocument;

public class MetadataExample
{
	public static void main(String[] args) throws Exception
	{
		String url = args[0];
		// User name and password are taken only when both are given. With just a URL and one more
		// argument, both stay null and the calls go out without credentials.
		String username = args.length > 2 ? args[1] : null;
		String password = args.length > 2 ? args[2] : null;

		RemoteDatasourceLister lister = new RemoteDatasourceLister(url, username, password);
		// The tests expect calls with true to keep serving an earlier reply until the lister's
		// refresh interval has passed.
		for (RemoteDatasource ds : lister.list(false))
			System.out.println("datasource " + ds.getName() + " (" + ds.getType() + ") at " + ds.getUrl());
		System.out.println("types: " + String.join(", ", lister.listTypes(true)));
		System.out.println("names: " + String.join(", ", lister.getResourceNames(true)));
		// Index 0 throws ArrayIndexOutOfBoundsException when the frontend lists no datasource.
		String first = lister.getResourceNames(true)[0];
		System.out.println("looked up " + first + ": " + lister.getResource(first, true).getUrl());
		try
		{
			// No datasource has this name, so the call takes the ResourceNotFoundException path.
			lister.getResource("no-such-datasource", true);
		}
		catch (ResourceNotFoundException e)
		{
			System.out.println("no-such-datasource: " + e);
		}

		DavClientWNG dav = username == null ? new DavClientWNGImpl() : new DavClientWNGImpl(username, password);
		// One trailing slash is dropped before the path is added, so a URL ending in x/ gives
		// x/data/a.txt rather than a double slash.
		String resource = url.replaceAll("/$", "") + "/data/a.txt";
		IRODSMetadata size = new IRODSMetadata("size");
		size.setValueUnit(IRODSMetadata.createValueUnit("42", "MB"));
		// The second value unit has no unit, so the metadatum holds two value units: 42 MB, and 3
		// alone.
		size.setValueUnit(IRODSMetadata.createValueUnit("3"));
		dav.modifyUserDefinedMetadatum(resource, size.getMetadataDocument(), "size", Constants.Option.CREATE);
		dav.modifyUserDefinedMetadatum(resource, "<owner>alice</owner>", "owner", Constants.Option.UPDATE);
		try
		{
			// The element is never closed, so the call throws XmlException; the tests expect
			// nothing to be stored for such a call.
			dav.modifyUserDefinedMetadatum(resource, "<owner>alice", "broken", Constants.Option.UPDATE);
		}
		catch (XmlException e)
		{
			System.out.println("malformed: " + e.getMessage());
		}

		for (QName name : dav.getUserDefinedMetadataNames(resource))
			System.out.println("metadatum name: " + name);
		for (XmlObject metadatum : dav.getAllUserDefinedMetadata(resource))
			System.out.println("metadatum: " + metadatum.xmlText());
		XmlObject plain = dav.getUserDefinedMetadatum(resource, new QName("size"));
		// The same metadatum is read by its bare name and by its name in the adapter namespace
		// with prefix; the tests expect both to give the same value.
		XmlObject namespaced = dav.getUserDefinedMetadatum(resource,
				new QName(Constants.WNG_ADAPTER_NAMESPACE, "size", Constants.WNG_ADAPTER_NAMESPACE_PREFIX));
		for (XmlObject read : new XmlObject[] {plain, namespaced})
		{
			// The returned element is parsed again as a MetadataDocument, so IRODSMetadata can
			// rebuild the name and value units from it.
			IRODSMetadata back = new IRODSMetadata(MetadataDocument.Factory.parse(read.getDomNode()));
			System.out.print("read back " + back.getName() + ":");
			for (int i = 0; i < back.getValueUnits().size(); i++)
				System.out.print(" " + back.getValueUnits().get(i).getValue() + " " + back.getValueUnits().get(i).getUnit());
			System.out.println();
		}
	}
}
