// Stands in for the Play billing helper's SkuDetails (com.alsanix.android.util.billing).
package com.alsanix.android.util.billing;

/**
 * A product's store listing: its SKU, title and formatted price.
 */
public class SkuDetails
{
	private final String mSku;
	private final String mTitle;
	private final String mPrice;

	public SkuDetails(String sku, String title, String price)
	{
		mSku = sku;
		mTitle = title;
		mPrice = price;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
