package brinodex.clients.http;

/**
 * Thrown when no datasource of the requested name is registered at the frontend.
 */
public class ResourceNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException()
	{
		super();
	}
}
