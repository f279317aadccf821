/*
 * The start: Android would launch MainActivity; here Robolectric is the host. This launcher does the
 * host's part and no more: it starts the ad-network stand-in, launches MainActivity, lets its looper
 * run until the log is in and prints what the screen shows; it runs the service that the launch
 * started and prints what the stand-in received; it presses btnContent, opens the CARMIntent that
 * this started, lets the recommend call finish and prints the wall URL that the WebView loads. Not a
 * test: only the README's start command runs it.
 */
package com.example.content_sdk_test;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import adnetwork.AdNetworkServer;
import jp.co.DalreNo.CARMIntent;
import jp.co.NorlaRa.CARAnalytics;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		AdNetworkServer.start();
		// setup() takes the activity through create, start and resume before the form fields are
		// read.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		System.out.println("=== MainActivity ===");
		EditText[] fields = {main.edtPlatformId, main.edtOwnerId, main.edtMid, main.edtUserId, main.edtUrl,
				main.edtApiKey, main.edtAppKey, main.edtLoadingMsg, main.edtTimeout};
		for (EditText field : fields) {
			System.out.println(field.getHint() + ": " + field.getText());
		}
		System.out.println("[" + main.btnContent.getText() + "]");
		// The log is filled asynchronously, so the main looper is idled until text appears;
		// reading it at once could print an empty log.
		Hosted.waitFor(() -> main.textLog.length() > 0);
		System.out.println(main.textLog.getText());

		// The launch notification: the service that CARController started once the advertising id was read.
		Intent[] service = new Intent[1];
		Hosted.waitFor(() -> (service[0] = shadowOf(main.getApplication()).getNextStartedService()) != null);
		// Robolectric does not run started services on its own, so the service is built and its
		// intent handled here, which sends the request synchronously.
		Robolectric.buildIntentService(CARAnalytics.class, service[0]).handleIntent();
		System.out.println("=== launch notification: the stand-in received ===");
		System.out.println(AdNetworkServer.received("/ac/action.php"));

		// The offer wall, as btnContent opens it.
		main.btnContent.performClick();
		CARMIntent wall = Robolectric.buildActivity(CARMIntent.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// mCARMWebView is a private field of CARMIntent, so it is reached by reflection.
		WebView web = ReflectionHelpers.getField(wall, "mCARMWebView");
		// The wall URL is loaded only after the recommend call returns, so the looper is idled
		// until the WebView has loaded something.
		Hosted.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		System.out.println("=== CARMIntent: the wall URL ===");
		System.out.println(shadowOf(web).getLastLoadedUrl());
	}
}
