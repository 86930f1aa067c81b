/*
 * Shared names for the user-defined metadata WebDAV properties, plus the Option values that record
 * which change a client asks for.
 */
package brinodex.adapter.property;

/**
 * Common URI's, etc
 * 
 */
public interface Constants
{
	// Commonly used Namespaces
	static final String WNG_ADAPTER_NAMESPACE = "User-Defined-Metadata";
	static final String WNG_ADAPTER_NAMESPACE_PREFIX = "UDM";
	static final String WNG_PROP_OPTION_ELEMENT = "Option";
	static final String WNG_PROP_OPTION_ATTRIBUTE = "method";
	static final String WNG_PROP_DEFAULT_NAME = "wng-default";
	public enum Option {CREATE, REMOVE, UPDATE, REPLACE};
}
