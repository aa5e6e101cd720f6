// Stand-in for the Facebook SDK's Sharer.
package com.facebook.share;

/**
 * Something that shares content to Facebook.
 */
public interface Sharer
{
	/** The result of a share. */
	class Result
	{
	}
}
