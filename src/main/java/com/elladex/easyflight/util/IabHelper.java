/*
 * startSetup has to run and report success before the other calls can use the service: until
 * onServiceConnected stores mService, queries and consumption answer BILLING_UNAVAILABLE and a
 * purchase fails at once. queryInventoryAsync and consumeAsync copy mService when called, work on
 * a new thread and post their IabResult back through mMainHandler. The purchase flow instead keeps
 * mRequestCode and mPurchaseListener from launchPurchaseFlow until handleActivityResult, which
 * clears the listener so a flow reports once. Results carry either the service's own code or one
 * of the negative helper codes, and dispose unbinds and drops the service and any waiting
 * listener.
 */
package com.elladex.easyflight.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks version 3 of Google Play's in-app billing service for the app. startSetup binds to the
 * service; inventory queries and consumption run on a background thread and call their listener
 * on the main thread. A purchase, bought or owned, counts only when its signature verifies
 * against the base64-encoded public key given to the constructor.
 */
public class IabHelper
{
	private static final String TAG = "IabHelper";
	/**
	 * Passed as apiVersion on every service call.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Item type sent with every call; BillingService's isBillingSupported answers OK only for this
	 * type.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	// response codes of the billing service
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Used by handleActivityResult when the result has no data, or when it is not RESULT_OK yet
	 * its code says OK.
	 */
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	// the helper's own codes
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Because IabResult counts only code 0 as success, these negative codes always read as
	 * failures.
	 */
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;

	/**
	 * The application context is used for binding and the package name, so the helper does not
	 * hold on to the activity passed in.
	 */
	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Posts the results of the background threads back to the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;

	/**
	 * Null before onServiceConnected, after a disconnect and after dispose; every caller checks
	 * it, or its copy, for null.
	 */
	private IInAppBillingService mService;
	/**
	 * Non-null only while a bind is outstanding, which is what lets dispose unbind exactly once.
	 */
	private ServiceConnection mServiceConn;

	// the purchase flow waiting for its activity result
	private int mRequestCode;
	/**
	 * Non-null only while a purchase flow waits for its activity result.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		/**
		 * inv can be partly filled on failure: owned items checked before a failing signature are
		 * already in it.
		 */
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		/**
		 * info is non-null only when result is a success.
		 */
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Only the application context is kept; the given ctx itself is not.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	/** Binds to the billing service and checks that it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// Built before binding because the setup result is reported from its callback.
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// asInterface gives null for a null binder, and then response keeps its
				// BILLING_UNAVAILABLE default.
				mService = IInAppBillingService.Stub.asInterface(service);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (mService != null)
					{
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Reported whatever the code is; the listener checks isSuccess.
				finishSetup(listener, new IabResult(response, "Setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// mServiceConn stays set here so that dispose still unbinds.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The package makes the bind intent explicit, which Android requires for bindService.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			// With no bind made there is nothing to unbind, so dispose must not see this
			// connection.
			mServiceConn = null;
			finishSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	private void finishSetup(OnIabSetupFinishedListener listener, IabResult result)
	{
		logDebug(result.toString());
		listener.onIabSetupFinished(result);
	}

	/** Unbinds from the billing service. */
	public void dispose()
	{
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		// A result arriving after dispose then fails handleActivityResult's guard and is ignored.
		mPurchaseListener = null;
	}

	/**
	 * Queries the owned items and, when querySkuDetails is set, the details of moreSkus. The
	 * listener gets the result on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		// Taken on the caller's thread, so the worker uses the service as it was at call time even
		// if dispose runs meanwhile.
		final IInAppBillingService service = mService;
		// Remote billing calls block, so they run on a fresh thread for each query.
		new Thread(() -> {
			Inventory inventory = new Inventory();
			IabResult result = queryInventory(service, inventory, querySkuDetails, moreSkus);
			logDebug(result.toString());
			// Inventory is passed even on failure, and may be empty or partial.
			mMainHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
		}).start();
	}

	private IabResult queryInventory(IInAppBillingService service, Inventory inventory, boolean querySkuDetails, List<String> skus)
	{
		if (service == null)
		{
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected");
		}
		try
		{
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			// Bundle.getInt gives 0 for a missing key, so an answer without RESPONSE_CODE counts
			// as OK.
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return new IabResult(response, "Querying owned items");
			}
			// The two lists are paired by index: signature i signs purchase data i.
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < dataList.size(); i++)
			{
				// One unverifiable item fails the whole query; for example, an owned purchase with
				// a valid-base64 signature over nothing yields VERIFICATION_FAILED.
				if (!verifyPurchase(dataList.get(i), signatureList.get(i)))
				{
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item");
				}
				// Purchase parsing can throw JSONException, which becomes IABHELPER_BAD_RESPONSE
				// below.
				inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
			}

			if (querySkuDetails)
			{
				Bundle query = new Bundle();
				// Copied into a new ArrayList because putStringArrayList takes only that type.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
				response = details.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					return new IabResult(response, "Querying item details");
				}
				// SkuDetails can throw JSONException for a bad entry, ending the whole query as a
				// bad response.
				for (String json : details.getStringArrayList("DETAILS_LIST"))
				{
					inventory.addSkuDetails(new SkuDetails(json));
				}
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory");
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying the inventory");
		}
		catch (JSONException e)
		{
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON in the inventory: " + e.getMessage());
		}
	}

	/**
	 * Starts the service's buy intent for sku, with extraData as the developer payload. The
	 * outcome arrives in the activity's onActivityResult, which must hand it to
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// Stays the result when mService is null; each branch that does not launch replaces or
		// keeps it.
		IabResult failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected");
		try
		{
			if (mService != null)
			{
				Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
				int response = buy.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK)
				{
					PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
					// Stored before the intent starts, so handleActivityResult can match the
					// result as soon as it arrives.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					// requestCode comes back in onActivityResult, which is how
					// handleActivityResult recognises this flow.
					act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				failure = new IabResult(response, "Unable to buy " + sku);
			}
		}
		catch (RemoteException e)
		{
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase");
		}
		catch (IntentSender.SendIntentException e)
		{
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send the buy intent");
		}
		// Clears any listener left waiting by an earlier flow, since only one flow is tracked.
		mPurchaseListener = null;
		logDebug(failure.toString());
		// Failures reach the listener synchronously, on the caller's thread, with a null purchase.
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Hands a purchase flow's activity result to its listener. Returns false, and does nothing,
	 * for any request that is not the waiting purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// mRequestCode starts at 0, so the null listener check is what rejects results before any
		// flow begins.
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a repeat of the same result returns false.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// No data reads as ERROR (6); data without RESPONSE_CODE reads as OK.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Cancellation wins over any code in the data.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled");
		}
		else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK)
		{
			// For example, RESULT_OK with RESPONSE_CODE 7 reports 7, while a non-OK, non-cancel
			// result whose code reads 0 reports ERROR.
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response, "Purchase failed");
		}
		else
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// A missing data or signature extra fails the same way as a signature that does not
			// verify.
			if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature))
			{
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for the purchase");
			}
			else
			{
				try
				{
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON in the purchase: " + e.getMessage());
				}
			}
		}
		logDebug(result.toString());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes an owned purchase so the item can be bought again. The listener gets the result on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		// Copied for the same reason as in queryInventoryAsync.
		final IInAppBillingService service = mService;
		new Thread(() -> {
			int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
			try
			{
				if (service != null)
				{
					// The token comes from the purchase JSON's purchaseToken.
					response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				}
			}
			catch (RemoteException e)
			{
				response = IABHELPER_REMOTE_EXCEPTION;
			}
			// Any service code, such as one for an item that is not owned, passes through
			// unchanged.
			IabResult result = new IabResult(response, "Consuming " + purchase.getSku());
			logDebug(result.toString());
			mMainHandler.post(() -> listener.onConsumeFinished(purchase, result));
		}).start();
	}

	/** True when signature (base64) is a SHA1withRSA signature of signedData under the public key. */
	private boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			// The key is decoded and parsed on every call; bad base64 throws
			// IllegalArgumentException, caught below.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// getBytes uses the platform's default charset.
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			// a key or signature that is not valid base64 or not RSA verifies nothing
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg)
	{
		// Only enableDebugLogging turns this on; it is off by default.
		if (mDebugLog)
		{
			Log.d(TAG, msg);
		}
	}
}
