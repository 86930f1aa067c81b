/*
 * A stand-in for the WebDAV frontend, for tries and tests; it is not the frontend itself.
 * JDK only. Start it with
 *   java stubs/WebDavFrontendStandIn.java PORT DATASOURCES_JSON [USER:PASSWORD]
 * Port 0 takes a free port; the first line printed names the URL it listens on (localhost).
 * GET answers with the datasource JSON file, read at each request. PROPPATCH keeps the properties
 * it is sent for the request's path, in memory; PROPFIND (Depth 0) sends them back.
 * With USER:PASSWORD, a request needs those Basic credentials or the session cookie that is
 * set on a request with good credentials.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebDavFrontendStandIn
{
	private static final String DAV = "DAV:";

	private final Path datasources;

	private final String credentials;

	private final Set<String> sessions = new HashSet<String>();

	/**
	 * path -> "{namespace}name" -> the property element kept for it
	 */
	private final Map<String, Map<String, Element>> properties = new HashMap<String, Map<String, Element>>();

	private final DocumentBuilder builder;

	private final Document store;

	public WebDavFrontendStandIn(Path datasources, String credentials) throws Exception
	{
		this.datasources = datasources;
		this.credentials = credentials;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		builder = factory.newDocumentBuilder();
		store = builder.newDocument();
	}

	public static void main(String[] args) throws Exception
	{
		WebDavFrontendStandIn standIn = new WebDavFrontendStandIn(Path.of(args[1]), args.length > 2 ? args[2] : null);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", standIn::handle);
		server.start();
		System.out.println("Listening on http://localhost:" + server.getAddress().getPort() + "/");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			if (!authorised(exchange))
			{
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"frontend\"");
				send(exchange, 401, "text/plain", "Unauthorized");
			}
			else if (exchange.getRequestMethod().equals("GET"))
			{
				send(exchange, 200, "application/json", Files.readString(datasources));
			}
			else if (exchange.getRequestMethod().equals("PROPPATCH"))
			{
				send(exchange, 207, "text/xml", multistatus(path, propPatch(path, read(exchange)), new ArrayList<Element>()));
			}
			else if (exchange.getRequestMethod().equals("PROPFIND"))
			{
				propFind(exchange, path, read(exchange));
			}
			else
			{
				send(exchange, 405, "text/plain", "Method Not Allowed");
			}
		}
		catch (Exception e)
		{
			send(exchange, 400, "text/plain", String.valueOf(e));
		}
	}

	private boolean authorised(HttpExchange exchange)
	{
		if (credentials == null)
			return true;
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String cookie : cookies.split(";\\s*"))
				if (sessions.contains(cookie))
					return true;
		String basic = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization")))
			return false;
		String session = "SESSION=" + UUID.randomUUID();
		sessions.add(session);
		exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
		return true;
	}

	/**
	 * Keeps each property under set/prop and returns them, emptied, for the reply.
	 */
	private List<Element> propPatch(String path, Document request) throws Exception
	{
		Map<String, Element> kept = properties.computeIfAbsent(path, p -> new LinkedHashMap<String, Element>());
		List<Element> names = new ArrayList<Element>();
		for (Element set : children(request.getDocumentElement(), DAV, "set"))
			for (Element prop : children(set, DAV, "prop"))
				for (Element property : children(prop, null, null))
				{
					Element copy = (Element) store.importNode(property, true);
					kept.put(key(copy), copy);
					names.add((Element) copy.cloneNode(false));
				}
		return names;
	}

	/**
	 * allprop (or an empty body) sends every property kept for the path; a prop list sends the
	 * ones found, then the missing ones in a 404 propstat.
	 */
	private void propFind(HttpExchange exchange, String path, Document request) throws Exception
	{
		Map<String, Element> kept = properties.getOrDefault(path, new LinkedHashMap<String, Element>());
		List<Element> found = new ArrayList<Element>();
		List<Element> missing = new ArrayList<Element>();
		List<Element> props = request == null ? new ArrayList<Element>() : children(request.getDocumentElement(), DAV, "prop");
		if (props.isEmpty())
			found.addAll(kept.values());
		else
			for (Element property : children(props.get(0), null, null))
				if (kept.containsKey(key(property)))
					found.add(kept.get(key(property)));
				else
					missing.add(property);
		send(exchange, 207, "text/xml", multistatus(path, found, missing));
	}

	private String multistatus(String href, List<Element> found, List<Element> missing)
	{
		Document reply = builder.newDocument();
		Element response = append(append(reply, "multistatus"), "response");
		append(response, "href").setTextContent(href);
		if (!found.isEmpty() || missing.isEmpty())
			propstat(response, found, "HTTP/1.1 200 OK");
		if (!missing.isEmpty())
			propstat(response, missing, "HTTP/1.1 404 Not Found");
		LSSerializer serializer = ((DOMImplementationLS) reply.getImplementation()).createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", false);
		return serializer.writeToString(reply);
	}

	private void propstat(Element response, List<Element> properties, String status)
	{
		Element propstat = append(response, "propstat");
		Element prop = append(propstat, "prop");
		for (Element property : properties)
			prop.appendChild(response.getOwnerDocument().importNode(property, true));
		append(propstat, "status").setTextContent(status);
	}

	private static Element append(Node parent, String name)
	{
		Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		return (Element) parent.appendChild(document.createElementNS(DAV, "D:" + name));
	}

	/**
	 * The child elements of parent with the namespace and name, or all of them for null.
	 */
	private static List<Element> children(Element parent, String namespace, String name)
	{
		List<Element> found = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || (namespace.equals(n.getNamespaceURI()) && name.equals(n.getLocalName()))))
				found.add((Element) n);
		return found;
	}

	private static String key(Element property)
	{
		return "{" + property.getNamespaceURI() + "}" + property.getLocalName();
	}

	private Document read(HttpExchange exchange) throws Exception
	{
		try (InputStream body = exchange.getRequestBody())
		{
			byte[] bytes = body.readAllBytes();
			return bytes.length == 0 ? null : builder.parse(new InputSource(new StringReader(new String(bytes, StandardCharsets.UTF_8))));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
