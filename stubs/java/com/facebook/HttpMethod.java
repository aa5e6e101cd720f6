// Stand-in for the Facebook SDK's HttpMethod.
package com.facebook;

/**
 * The HTTP method of a Graph request.
 */
public enum HttpMethod
{
	GET, POST, DELETE
}
