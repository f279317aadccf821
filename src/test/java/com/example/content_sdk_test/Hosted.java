/*
 * Serves as the base class for Robolectric tests that need one fresh setup. Before each test it
 * makes sure the ad network server is running and cleared, takes the application, clears the
 * CARAdIdManager singleton and replaces the point-management parameters, because these statics
 * would otherwise carry over from one test to the next. waitFor drives the main looper as a
 * running app would, and install registers an app that answers a URL scheme.
 */
package com.example.content_sdk_test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import adnetwork.AdNetworkServer;
import jp.co.NorlaRa.CARAdIdManager;
import jp.co.NorlaRa.CARController;

/** Tests on Robolectric as the host, with the ad-network stand-in fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {
	protected Application app;

	@Before
	public void host() throws Exception {
		AdNetworkServer.start();
		AdNetworkServer.reset();
		app = RuntimeEnvironment.getApplication();
		// Statics that a host app sets once per process: each test starts with none.
		ReflectionHelpers.setStaticField(CARAdIdManager.class, "instance", null);
		CARController.upm_prms = new CARController.UserPointManageParams();
	}

	/** Runs the main looper, as the host would, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 1000 rounds with a 10 ms sleep give the condition about ten seconds before the test
		// fails; the looper is idled before each check so that posted callbacks run first.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Installs an app that opens the given URL scheme. */
	protected void install(String scheme) throws Exception {
		ComponentName activity = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(activity, filter);
	}
}
