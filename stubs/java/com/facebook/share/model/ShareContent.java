// Stand-in for the Facebook SDK's ShareContent.
package com.facebook.share.model;

/**
 * Content that can be shared to Facebook.
 */
public abstract class ShareContent
{
}
