/*
 * Runs WebDavFrontendStandIn in its own java process on a free port. The process requires Basic
 * credentials and reads a temporary datasource file holding the given JSON; stop ends the process
 * and deletes the file.
 */
package brinodex.clients;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts stubs/WebDavFrontendStandIn.java on a free port, asking for USER and PASSWORD, with a
 * datasource file that the test writes.
 */
public class StandIn
{
	public static final String USER = "alice";

	public static final String PASSWORD = "secret";

	public final Path datasources;

	public final String url;

	private final Process process;

	public StandIn(String json) throws Exception
	{
		datasources = Files.createTempFile("datasources", ".json");
		Files.writeString(datasources, json);
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		process = new ProcessBuilder(java, "stubs/WebDavFrontendStandIn.java", "0", datasources.toString(),
				USER + ":" + PASSWORD).redirectErrorStream(true).start();
		// The child's first output line is the listening message, so stripping its prefix leaves
		// the URL, which ends in a slash; tests append a path to it.
		url = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().replace("Listening on ", "");
	}

	public void stop() throws Exception
	{
		process.destroy();
		Files.delete(datasources);
	}
}
