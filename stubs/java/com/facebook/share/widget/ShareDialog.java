// Stand-in for the Facebook SDK's ShareDialog: hands each shown link to the web
// sharer in the browser; nothing is posted by this code.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

/**
 * Shows link content: opens the Facebook web sharer for the link and reports to the registered
 * callback whether it could be opened.
 */
public class ShareDialog
{
	private static final String SHARER_URL = "https://www.facebook.com/sharer/sharer.php";

	private final Activity mActivity;
	private FacebookCallback<Sharer.Result> mCallback;

	public ShareDialog(Activity activity)
	{
		mActivity = activity;
	}

	public static boolean canShow(Class<? extends ShareContent> contentType)
	{
		return ShareLinkContent.class.isAssignableFrom(contentType);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback)
	{
		mCallback = callback;
	}

	public void show(ShareContent content)
	{
		Uri link = ((ShareLinkContent) content).getContentUrl();
		Uri.Builder sharer = Uri.parse(SHARER_URL).buildUpon();
		if (link != null)
			sharer.appendQueryParameter("u", link.toString());
		try
		{
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, sharer.build()));
			// Success once the browser opens; the real dialog waits for the share.
			if (mCallback != null)
				mCallback.onSuccess(new Sharer.Result());
		}
		catch (ActivityNotFoundException e)
		{
			if (mCallback != null)
				mCallback.onError(new FacebookException("No browser to open the Facebook sharer"));
		}
	}
}
