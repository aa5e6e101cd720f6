// Stands in for the Play billing helper (com.alsanix.android.util.billing.IabHelper): there is no
// Play Store here, so billing is unavailable and nothing is owned. Only a test's own call to
// setTestStore gives it products and purchases.
package com.alsanix.android.util.billing;

import android.app.Activity;
import android.content.Intent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Answers setup and inventory queries on the main thread. Without a test store every answer is
 * {@link #BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE}; with one, queries answer from it.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static volatile Inventory sTestStore;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/** Receives the result of {@link #startSetup}. */
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	/** Receives the result of an inventory query. */
	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/** The key only verifies purchase signatures, and no real purchase reaches this stand-in. */
	public IabHelper(Context context, String base64PublicKey)
	{
	}

	/** For tests only: the store's products and the user's purchases, or null for no billing. */
	public static void setTestStore(Inventory store)
	{
		sTestStore = store;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		final IabResult result = sTestStore == null ? unavailable() : new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onIabSetupFinished(result);
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		final Inventory store = sTestStore;
		final Inventory inv = store == null ? null : new Inventory();
		if (store != null)
		{
			for (Purchase purchase : store.getAllPurchases())
			{
				inv.addPurchase(purchase);
				if (querySkuDetails && store.getSkuDetails(purchase.getSku()) != null)
					inv.addSkuDetails(store.getSkuDetails(purchase.getSku()));
			}
			if (querySkuDetails && moreSkus != null)
			{
				for (String sku : moreSkus)
				{
					if (store.getSkuDetails(sku) != null)
						inv.addSkuDetails(store.getSkuDetails(sku));
				}
			}
		}
		final IabResult result = inv == null ? unavailable() : new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** No store screen can be shown: the purchase fails as billing unavailable, and nothing is bought. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener)
	{
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onIabPurchaseFinished(unavailable(), null);
			}
		});
	}

	/** No purchase screen is ever started, so no result is ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	/** Nothing is bound, so there is nothing to release. */
	public void dispose()
	{
	}

	private static IabResult unavailable()
	{
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
	}
}
