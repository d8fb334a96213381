/*
 * Stand-in for Google Play's billing service, which these machines lack. The example and tests
 * register it with Robolectric for the bind intent. It supports in-app items, sells the catalogue
 * below, owns nothing until a test's own call adds a purchase, and its buy intent points at Google
 * Play's purchase screen, which is absent here: the purchase's outcome is whatever result Android
 * hands the calling activity, unpaid unless a test delivers a paid one.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class BillingService extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** The catalogue: product id, then its price. */
	private static final String[][] CATALOGUE = {
		{"com.elladex.easyflight.fullversion", "$4.99"},
		{"com.elladex.easyflight.a320neo", "$0.99"},
		{"com.elladex.easyflight.a330_800", "$1.09"},
		{"com.elladex.easyflight.a340_200", "$1.19"},
		{"com.elladex.easyflight.a380_800", "$1.99"},
		{"com.elladex.easyflight.b737_7", "$0.89"},
		{"com.elladex.easyflight.b747_8i", "$1.89"},
		{"com.elladex.easyflight.b787_9", "$1.49"},
		{"com.elladex.easyflight.cs100", "$0.79"}
	};

	private final Context context;
	private final ArrayList<String> ownedData = new ArrayList<String>();
	private final ArrayList<String> ownedSignatures = new ArrayList<String>();

	public BillingService(Context context)
	{
		this.context = context;
	}

	/** Makes the item described by purchaseData (purchase JSON) owned, with the given signature. */
	public synchronized void addPurchase(String purchaseData, String signature)
	{
		ownedData.add(purchaseData);
		ownedSignatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> details = new ArrayList<String>();
		for (String[] item : CATALOGUE)
		{
			if (wanted != null && wanted.contains(item[0]))
			{
				details.add(new JSONObject(Map.of("productId", item[0], "type", "inapp", "price", item[1])).toString());
			}
		}
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		for (String[] item : CATALOGUE)
		{
			if (item[0].equals(sku))
			{
				Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
					.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
				Bundle answer = answer(RESULT_OK);
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				return answer;
			}
		}
		return answer(RESULT_ITEM_UNAVAILABLE);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (int i = 0; i < ownedData.size(); i++)
		{
			try
			{
				if (new JSONObject(ownedData.get(i)).optString("purchaseToken").equals(purchaseToken))
				{
					ownedData.remove(i);
					ownedSignatures.remove(i);
					return RESULT_OK;
				}
			}
			catch (JSONException e)
			{
				// an item whose data is not JSON has no token to match
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle answer(int responseCode)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
