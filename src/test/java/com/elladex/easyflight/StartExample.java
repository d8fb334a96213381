package com.elladex.easyflight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.provider.Settings;

import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, as the README runs it: Robolectric hosts EasyFlight on a device with an ANDROID_ID and
 * the billing stand-in, the calls Unity makes at start are made, and what Unity receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start() throws InterruptedException
	{
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1b2a7e90d3f4a6");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "BillingService"), new BillingService(app));
		EasyFlight activity = Robolectric.buildActivity(EasyFlight.class).setup().get();

		activity.javaGetFileDirectory();
		activity.javaGetDeviceID();
		activity.javaInAppInfo("player1");
		for (String message : EasyFlightTest.unityMessages(3))
		{
			System.out.println("Unity receives " + message);
		}
	}
}
