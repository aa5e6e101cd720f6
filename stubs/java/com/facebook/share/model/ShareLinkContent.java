// Stand-in for the Facebook SDK's ShareLinkContent.
package com.facebook.share.model;

import android.net.Uri;

/**
 * A link to share; the web sharer takes only the link, so its title, description and image are not kept.
 */
public final class ShareLinkContent extends ShareContent
{
	private final Uri mContentUrl;

	private ShareLinkContent(Builder builder)
	{
		mContentUrl = builder.mContentUrl;
	}

	public Uri getContentUrl()
	{
		return mContentUrl;
	}

	/** Builds a {@link ShareLinkContent}. */
	public static final class Builder
	{
		private Uri mContentUrl;

		public Builder setContentTitle(String contentTitle)
		{
			return this;
		}

		public Builder setContentDescription(String contentDescription)
		{
			return this;
		}

		public Builder setContentUrl(Uri contentUrl)
		{
			mContentUrl = contentUrl;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl)
		{
			return this;
		}

		public ShareLinkContent build()
		{
			return new ShareLinkContent(this);
		}
	}
}
