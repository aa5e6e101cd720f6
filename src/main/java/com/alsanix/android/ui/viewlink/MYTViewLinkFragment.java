/*
 * Hosts a web view that loads the link supplied by the host activity, which must implement
 * FragmentListener. On first creation the page comes from getLink. After recreation, the web
 * view's saved history and page are restored from the instance state instead, so the link is not
 * reloaded. The host's colour choice picks the tour palette or the app palette; when one is
 * returned, it tints the background and the two menu icons. The host can drive back navigation
 * through canGoBack and then goBack.
 */
package com.alsanix.android.ui.viewlink;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

/**
 * Shows the host's link in a web view; links followed inside it stay in the view, and the menu
 * opens the page in the browser or closes the screen.
 */
public class MYTViewLinkFragment extends Fragment
{
	private static final int MENU_OPEN_IN_BROWSER = 1;
	private static final int MENU_CLOSE = 2;

	/**
	 * Callbacks the host activity provides.
	 */
	public interface FragmentListener
	{
		String getLink();

		boolean getUseTourColors();

		void onClosePressed();
	}

	private FragmentListener mFragmentListener;
	private WebView mWebView;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast throws ClassCastException if the activity does not implement FragmentListener.
		// Every later callback relies on this field being set here, before onCreateView.
		mFragmentListener = (FragmentListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the browser and close items never
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.viewlink_fragment, container, false);
		mWebView = (WebView) view.findViewById(R.id.webview);
		// Setting a plain WebViewClient makes followed links load in this view instead of being
		// handed to another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// savedInstanceState is non-null only after recreation, when onSaveInstanceState has
		// already written the web view's state into it.
		if (savedInstanceState == null)
		{
			mWebView.loadUrl(mFragmentListener.getLink());
		}
		else
		{
			mWebView.restoreState(savedInstanceState);
		}
		MYTColorPalette colorPalette = getColorPalette();
		if (colorPalette != null)
		{
			view.setBackgroundColor(colorPalette.getBackgroundColor());
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The web view is null until onCreateView has run, so saving can happen without it.
		if (mWebView != null)
		{
			mWebView.saveState(outState);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		MYTColorPalette colorPalette = getColorPalette();
		MenuItem browser = menu.add(Menu.NONE, MENU_OPEN_IN_BROWSER, Menu.NONE, R.string.open_in_browser);
		MenuItem close = menu.add(Menu.NONE, MENU_CLOSE, Menu.NONE, R.string.close);
		if (colorPalette != null)
		{
			browser.setIcon(colorPalette.getOpenInBrowserMenuIcon());
			close.setIcon(colorPalette.getCloseMenuIcon());
		}
		browser.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		close.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_OPEN_IN_BROWSER:
				// Prefers the page currently shown, which differs from the original link after
				// in-view navigation. Falls back to the listener's link when nothing has loaded
				// yet.
				MYTUtil.openUrlInBrowser(mWebView.getUrl() != null ? mWebView.getUrl() : mFragmentListener.getLink());
				return true;
			case MENU_CLOSE:
				mFragmentListener.onClosePressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean canGoBack()
	{
		// Returns false before onCreateView has created the web view. goBack has no such check, so
		// call it only after this returns true.
		return mWebView != null && mWebView.canGoBack();
	}

	public void goBack()
	{
		mWebView.goBack();
	}

	private MYTColorPalette getColorPalette()
	{
		// getUseTourColors picks the tour palette (requested with false) over the app-wide one.
		// Callers treat a null result as no palette and keep default colours and no icons.
		return mFragmentListener.getUseTourColors() ? MYTApplication.getApplicationModel().getTourColorPalette(false)
				: MYTApplication.getApplicationModel().getColorPalette();
	}
}
