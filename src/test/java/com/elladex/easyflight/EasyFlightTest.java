/*
 * Drives EasyFlight under Robolectric by calling its java methods the way Unity does and reading
 * the log lines tagged "Unity" as what Unity receives. unityMessages is the shared reader: it
 * idles the main looper so posted listeners run, and polls because billing answers come from
 * background threads. Billing tests register BillingService for the bind and ask for prices first,
 * so the helper is set up before a purchase, restore or consume. Tests that start no service see
 * billing fail. Activity results are handed back with ShadowActivity.receiveResult, in place of
 * the picker and purchase screens.
 */
package com.elladex.easyflight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * EasyFlight's calls, run as Unity makes them and read from what Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyFlightTest
{
	/**
	 * The message payload expected for prices: BillingService's nine catalogue prices in catalogue
	 * order, joined by a backtick and a space.
	 */
	private static final String PRICES = "$4.99` $0.99` $1.09` $1.19` $1.99` $0.89` $1.89` $1.49` $0.79";
	// a purchase of SKU_ITEMS[2] for player1, and a signature that is valid base64 but signs nothing
	private static final String PURCHASE_JSON = "{\"orderId\":\"1\",\"productId\":\"com.elladex.easyflight.a330_800\","
		+ "\"purchaseToken\":\"token1\",\"developerPayload\":\"player1\"}";
	/**
	 * Because it decodes, verifyPurchase gets as far as verify and returns false.
	 */
	private static final String SIGNATURE = "c2lnbmF0dXJl";

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper until Unity has received count messages or ten seconds have passed. */
	static List<String> unityMessages(int count) throws InterruptedException
	{
		// Ten seconds bound the wait, so a missing message fails an assertion instead of hanging.
		long deadline = System.currentTimeMillis() + 10000;
		List<String> messages = new ArrayList<String>();
		while (true)
		{
			// Runs tasks posted to the main looper, including the listeners that IabHelper posts
			// through mMainHandler.
			shadowOf(Looper.getMainLooper()).idle();
			// The whole log is reread on each pass, so the count includes messages from earlier in
			// the test; the device id test waits for 2.
			messages.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			{
				messages.add(item.msg);
			}
			// On timeout the shorter list is returned and the caller's assertEquals reports what
			// is missing.
			if (messages.size() >= count || System.currentTimeMillis() > deadline)
			{
				return messages;
			}
			// Leaves time for the billing threads to finish before the next look.
			Thread.sleep(10);
		}
	}

	private static EasyFlight start()
	{
		// setup takes the activity through create, start and resume, as a launch does.
		return Robolectric.buildActivity(EasyFlight.class).setup().get();
	}

	/** Registers the billing stand-in, starts EasyFlight and asks for prices, as the game does first. */
	private EasyFlight startWithBilling(BillingService billing) throws InterruptedException
	{
		// Registered under the Play Store package, so the helper's bind is answered with this
		// service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "BillingService"), billing);
		EasyFlight activity = start();
		activity.javaInAppInfo("player1");
		// Waiting for the prices ensures setup and the first inventory query have finished.
		assertEquals("StoreVC.unityInAppInfo: " + PRICES, unityMessages(1).get(0));
		// Clearing the log makes the callers' counts start at zero.
		ShadowLog.clear();
		return activity;
	}

	// start

	@Test
	@Config(qualifiers = "w2400dp-h1080dp")
	public void wideDisplayCentresPlayerAt18OnBlack()
	{
		ViewGroup content = start().findViewById(android.R.id.content);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams();
		// The qualifiers give a 2400 by 1080 screen at the default density; the height is kept and
		// the width is expected at 1080 × 1.8 = 1944.
		assertEquals(1944, params.width);
		assertEquals(1080, params.height);
		// The bars beside the narrowed player are expected to be black.
		assertEquals(Color.BLACK, ((ColorDrawable) content.getBackground()).getColor());
	}

	@Test
	public void narrowDisplayLeavesPlayerFillingTheScreen()
	{
		ViewGroup content = start().findViewById(android.R.id.content);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getChildAt(0).getLayoutParams().width);
		// With the default display nothing is narrowed and no background is set.
		assertEquals(null, content.getBackground());
	}

	@Test
	public void destroyDisposesBillingHelper() throws InterruptedException
	{
		ActivityController<EasyFlight> controller = Robolectric.buildActivity(EasyFlight.class).setup();
		controller.get().javaInAppInfo("player1");
		// Waiting for the setup answer makes sure the helper exists before destroy.
		unityMessages(1);
		controller.destroy();
		// One unbound connection means destroy disposed the helper's bind.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	// photo

	@Test
	public void pickedPhotoSendsItsPath() throws InterruptedException
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "runway.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri picture = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		String path;
		try (Cursor cursor = app.getContentResolver().query(picture, null, null, null, null))
		{
			cursor.moveToFirst();
			// The expected message is the DATA path that MediaStore gives for the inserted image.
			path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}

		EasyFlight activity = start();
		activity.javaOpenGallery();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		// The picker is expected under request code 1.
		assertEquals(1, picker.requestCode);
		// Handing back the image's URI is what the gallery would do.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(List.of("PhotoVC.unitySetPhoto: " + path), unityMessages(1));
	}

	@Test
	public void cancelledPhotoSendsNothing() throws InterruptedException
	{
		EasyFlight activity = start();
		activity.javaOpenGallery();
		shadowOf(Looper.getMainLooper()).idle();
		// A cancelled pick with null data is expected to send nothing.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of(), unityMessages(0));
	}

	// billing

	@Test
	public void inAppInfoFailsWithoutBillingService() throws InterruptedException
	{
		start().javaInAppInfo("player1");
		// Without a registered service the failure message carries an empty payload.
		assertEquals(List.of("StoreVC.unityInAppInfoFail: "), unityMessages(1));
	}

	@Test
	public void purchaseRestoreAndConsumeBeforePricesFail() throws InterruptedException
	{
		EasyFlight activity = start();
		activity.javaInAppPurchase(2);
		activity.javaRestorePurchases();
		// Before javaInAppInfo there is no helper, so each call fails, in call order; consume also
		// reports the restore failure.
		activity.javaConsumePurchases();
		assertEquals(List.of("StoreVC.unityInAppPurchaseFail: ", "StoreVC.unityRestorePurchasesFail: ",
			"StoreVC.unityRestorePurchasesFail: "), unityMessages(3));
	}

	@Test
	public void cancelledPurchaseFails() throws InterruptedException
	{
		EasyFlight activity = startWithBilling(new BillingService(app));
		activity.javaInAppPurchase(2);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		// 10001 is the request code the buy intent is expected under, which handleActivityResult
		// matches.
		assertEquals(10001, buy.requestCode);
		// Index 2 in the catalogue is a330_800; the sku extra is what BillingService puts in its
		// purchase screen intent.
		assertEquals("com.elladex.easyflight.a330_800", buy.intent.getStringExtra("sku"));
		// RESULT_CANCELED becomes USER_CANCELED in handleActivityResult.
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("StoreVC.unityInAppPurchaseFail: "), unityMessages(1));
	}

	@Test
	public void paidPurchaseWhoseSignatureDoesNotVerifyFails() throws InterruptedException
	{
		EasyFlight activity = startWithBilling(new BillingService(app));
		activity.javaInAppPurchase(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Code 0 with data and signature present, so only the signature check stops the purchase.
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
			.putExtra("INAPP_PURCHASE_DATA", PURCHASE_JSON).putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, paid);
		assertEquals(List.of("StoreVC.unityInAppPurchaseFail: "), unityMessages(1));
	}

	@Test
	public void restoreWithNothingOwnedSendsZero() throws InterruptedException
	{
		startWithBilling(new BillingService(app)).javaRestorePurchases();
		// Nothing is owned, so the restore count is 0.
		assertEquals(List.of("StoreVC.unityRestorePurchases: 0"), unityMessages(1));
	}

	@Test
	public void consumeOfAnOwnedItemWhoseSignatureDoesNotVerifyFailsItsQuery() throws InterruptedException
	{
		BillingService billing = new BillingService(app);
		EasyFlight activity = startWithBilling(billing);
		// Added after start, so the earlier price query still saw nothing owned.
		billing.addPurchase(PURCHASE_JSON, SIGNATURE);
		activity.javaConsumePurchases();
		// The query's signature check fails on this item, and the restore failure message is
		// expected.
		assertEquals(List.of("StoreVC.unityRestorePurchasesFail: "), unityMessages(1));
	}

	// device id

	@Test
	public void deviceIdStaysTheSameOnTheNextLaunch() throws InterruptedException
	{
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1b2a7e90d3f4a6");
		start().javaGetDeviceID();
		// The expected id is the name-based UUID of the ANDROID_ID's UTF-8 bytes.
		String first = "GameManager.SetDeviceID: " + UUID.nameUUIDFromBytes("5c1b2a7e90d3f4a6".getBytes(StandardCharsets.UTF_8));
		assertEquals(List.of(first), unityMessages(1));

		// A new ANDROID_ID on the next launch must not change the id already sent, so the same
		// message is expected twice.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0d9e8f7a6b5c4d3e");
		start().javaGetDeviceID();
		assertEquals(List.of(first, first), unityMessages(2));
	}

	@Test
	public void fixedAndroidIdFallsBackToTelephonyDeviceId() throws InterruptedException
	{
		// With this ANDROID_ID the test expects the id to come from the telephony device id
		// instead.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		start().javaGetDeviceID();
		UUID expected = UUID.nameUUIDFromBytes("356938035643809".getBytes(StandardCharsets.UTF_8));
		assertEquals(List.of("GameManager.SetDeviceID: " + expected), unityMessages(1));
	}

	// file directory

	@Test
	public void fileDirectoryIsTheFilesDir() throws InterruptedException
	{
		EasyFlight activity = start();
		activity.javaGetFileDirectory();
		// The path sent is the absolute path of getFilesDir.
		assertEquals(List.of("GameManager.SetFileDirectory: " + activity.getFilesDir().getAbsolutePath()), unityMessages(1));
	}

	// store link

	@Test
	public void storeLinkOpensMarket()
	{
		start().javaLinkPlayStore("com.elladex.easyflight");
		shadowOf(Looper.getMainLooper()).idle();
		// The market link is expected first, when nothing stops it.
		assertEquals("market://details?id=com.elladex.easyflight", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void storeLinkOpensWebPageWhenNothingHandlesMarket()
	{
		ComponentName browser = new ComponentName("org.example.browser", "Browser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
		// With checks on, starting an activity that nothing resolves fails, so the market link
		// cannot open and only the registered http browser can.
		shadowOf(app).checkActivities(true);

		start().javaLinkPlayStore("com.elladex.easyflight");
		shadowOf(Looper.getMainLooper()).idle();
		// The web page link is the one expected to start.
		assertEquals("http://play.google.com/store/apps/details?id=com.elladex.easyflight", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
