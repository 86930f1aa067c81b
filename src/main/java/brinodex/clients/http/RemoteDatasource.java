package brinodex.clients.http;

/**
 * A datasource registered at the WebDAV frontend: its name, type and url.
 */
public class RemoteDatasource
{
	private String name;

	private String type;

	private String url;

	public RemoteDatasource(String name, String type, String url)
	{
		this.name = name;
		this.type = type;
		this.url = url;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public String getUrl()
	{
		return url;
	}
}
