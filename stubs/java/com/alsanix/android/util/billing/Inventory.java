// Stands in for the Play billing helper's Inventory (com.alsanix.android.util.billing).
package com.alsanix.android.util.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products' store listings and the purchases owned, each keyed by SKU.
 */
public class Inventory
{
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	public List<SkuDetails> getAllSkuDetails()
	{
		return new ArrayList<>(mSkuMap.values());
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<>(mPurchaseMap.values());
	}

	public void addSkuDetails(SkuDetails details)
	{
		mSkuMap.put(details.getSku(), details);
	}

	public void addPurchase(Purchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
