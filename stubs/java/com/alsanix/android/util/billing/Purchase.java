// Stands in for the Play billing helper's Purchase (com.alsanix.android.util.billing).
package com.alsanix.android.util.billing;

/**
 * An owned product.
 */
public class Purchase
{
	private final String mSku;

	public Purchase(String sku)
	{
		mSku = sku;
	}

	public String getSku()
	{
		return mSku;
	}
}
