package com.elladex.easyflight.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the billing service lists them in JSON.
 */
public class SkuDetails
{
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.getString("price");
	}

	public String getSku()
	{
		return mSku;
	}

	/** The formatted price, with its currency, e.g. "$0.99". */
	public String getPrice()
	{
		return mPrice;
	}
}
