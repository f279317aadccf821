/*
 * Drives CARMIntent, the offer wall, from its Intent extras to the page. It covers the wall URL
 * built after the recommend call, how CARMWebViewClient routes links, the JavaScript interface the
 * page calls, uuid reconciliation between preferences and server, point spending through the host
 * callback, video ads, the back key and the lifecycle. open builds and sets up the activity, waits
 * for the web view to be attached when a loading dialog was shown, and answers the last loaded
 * URL, which is null when the activity refused to load.
 */
package jp.co.DalreNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import adnetwork.AdNetworkServer;
import com.example.content_sdk_test.Hosted;
import com.example.content_sdk_test.MainActivity;
import jp.co.CAReward_Common.CARCipher;
import jp.co.NorlaRa.CARController;

public class WallTest extends Hosted {
	private static final String APP_KEY = "APP_KEY_PLACEHOLDER";
	private static final String WALL = "http://media.example:8001/spg/sp/ad/_test/beeline_smurf/index.php";
	private final CARMCommon common = new CARMCommon();
	private ActivityController<CARMIntent> controller;
	private CARMIntent wall;
	private CARMWebView web;

	/**
	 * These are the extras a host passes; tests override or remove one of them to reach the
	 * refusal paths.
	 */
	private static Intent extras() {
		return new Intent().putExtra("m_id", "282").putExtra("m_owner_id", "51").putExtra("user_id", "CAR")
				.putExtra("platform_id", "0").putExtra("url", WALL).putExtra("api_key", "API_KEY_PLACEHOLDER_2")
				.putExtra("app_key", APP_KEY).putExtra("loading_msg", "Now Loading...").putExtra("timeout", "30000");
	}

	/** Opens CARMIntent with the extras and waits for the recommend call; answers the URL loaded. */
	private String open(Intent intent, Bundle state) throws Exception {
		controller = Robolectric.buildActivity(CARMIntent.class, intent.setClass(app, CARMIntent.class));
		// With saved state, setup(state) recreates the activity as it would be after a
		// configuration change.
		controller = state == null ? controller.setup() : controller.setup(state);
		wall = controller.get();
		web = ReflectionHelpers.getField(wall, "mCARMWebView");
		// A non-null dialog means loading went ahead, so the URL is read only after the wait for
		// the web view to get a parent ends.
		if (ReflectionHelpers.getField(wall, "dialog") != null) {
			waitFor(() -> web.getParent() != null);
		}
		return shadowOf(web).getLastLoadedUrl();
	}

	private CARMWebViewClient client() {
		return (CARMWebViewClient) shadowOf(web).getWebViewClient();
	}

	private CARMIntentInterface page() {
		return (CARMIntentInterface) shadowOf(web).getJavascriptInterface("CARMIntentInterface");
	}

	/** A uuid as CARMCommon keeps it: the cipher text of uuid + app key + date. */
	private static String uuid(String date) throws Exception {
		// URL decoding undoes getStrEncAES's last step and leaves Base64 cipher text like a stored
		// uuid, so the chosen date decides which uuid counts as earlier.
		return URLDecoder.decode(CARCipher.getStrEncAES(UUID.randomUUID() + APP_KEY + date), "UTF-8");
	}

	@Test
	public void wallFromContentButtonMarksInstalledAppsAndCloses() throws Exception {
		install("exampleapp2");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.btnContent.performClick();
		// crypt is the lowercase hex SHA-1 of the user id followed by the API key; %040x keeps
		// leading zeros so it is always 40 digits.
		String crypt = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("CARAPI_KEY_PLACEHOLDER_2".getBytes())));
		// target_exist marks each recommended cid by whether its app is installed; only the app
		// installed above is present, giving 0,1,0.
		assertEquals(WALL + "?video_native=1&user_id=CAR&dpid=&do=&pt=2&crypt=" + crypt
				+ "&target_cid=7001,7002,7003&target_exist=0,1,0&v=730", open(shadowOf(main).getNextStartedActivity(), null));
		assertTrue(page() != null);

		// The web view's parent holds the button area as its first child, and the close button is
		// that area's first child.
		ViewGroup buttonArea = (ViewGroup) ((ViewGroup) web.getParent()).getChildAt(0);
		buttonArea.getChildAt(0).performClick();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void wallLoadsNothingForEmptyExtraOrRootedDevice() throws Exception {
		// An empty user id and a missing url each stop loading, as does an installed root package,
		// so no URL is ever loaded.
		assertNull(open(extras().putExtra("user_id", ""), null));
		Intent noUrl = extras();
		noUrl.removeExtra("url");
		assertNull(open(noUrl, null));

		PackageInfo superUser = new PackageInfo();
		superUser.packageName = "com.topjohnwu.magisk";
		shadowOf(app.getPackageManager()).installPackage(superUser);
		assertNull(open(extras(), null));
	}

	@Test
	public void recommendErrorLoadsWallWithoutTargets() throws Exception {
		// A wrong API key makes the recommend call fail; the wall still loads, only without
		// target_cid and target_exist.
		String url = open(extras().putExtra("api_key", "WRONG"), null);
		assertTrue(url, url.matches(".*&pt=2&crypt=\\p{XDigit}{40}&v=730"));
		// nor does a wrong API key get an af id, so the page's notice reports nothing
		assertEquals("", page().notice_action("7001"));
		assertTrue(AdNetworkServer.received("/ac/action.php").isEmpty());
	}

	@Test
	public void linksRouteByHostAndSpinnerFollowsPage() throws Exception {
		open(extras(), null);
		// Links on the car host stay in the web view whether or not they carry an ad parameter,
		// while the upm host opens outside as an ACTION_VIEW Intent until usePointManage turns
		// that routing off.
		assertFalse(client().shouldOverrideUrlLoading(web, "http://car.ad-service.example/detail.php?ad=7001"));
		assertFalse(client().shouldOverrideUrlLoading(web, "http://car.ad-service.example/detail.php"));
		assertTrue(client().shouldOverrideUrlLoading(web, "http://upm.ad-service.example/item"));
		Intent external = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://upm.ad-service.example/item", external.getAction() + " " + external.getDataString());
		client().usePointManage();
		assertFalse(client().shouldOverrideUrlLoading(web, "http://upm.ad-service.example/item"));

		// onPageStarted shows a progress dialog and onPageFinished hides the same dialog.
		client().onPageStarted(web, "http://car.ad-service.example/", null);
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		client().onPageFinished(web, "http://car.ad-service.example/");
		assertFalse(spinner.isShowing());
	}

	@Test
	public void nosdkLinkOfInstalledAppReportsActionWithNewUuid() throws Exception {
		install("exampleapp2");
		open(extras(), null);
		// The detail link with ad=7002 supplies the cid that the later action reports.
		client().shouldOverrideUrlLoading(web, "http://car.ad-service.example/detail.php?ad=7002&x=1");
		// A scheme ending in -nosdk is kept in the app: the suffix is dropped to open the
		// installed app, and an action is sent to the server.
		assertTrue(client().shouldOverrideUrlLoading(web, "exampleapp2-nosdk://"));
		assertEquals("exampleapp2://", shadowOf(wall).getNextStartedActivity().getDataString());

		Map<String, String> action = AdNetworkServer.received("/ac/action.php").get(0);
		assertEquals("7002", action.get("cid"));
		// The action's uid matches both the stored uuid and the one the server holds, so the new
		// uuid was written to both sides.
		assertEquals(common.getAfid("API_KEY_PLACEHOLDER_2", "CAR", "282", "7002", 3000), action.get("af"));
		assertEquals(common.getUuidSpf(wall, APP_KEY)[0], action.get("uid"));
		assertEquals(common.getUuidHttp("51", "CAR", "3", APP_KEY, 3000)[0], action.get("uid"));
		// Every request the wall made, whatever its path, must have gone over https.
		for (Map<String, String> request : AdNetworkServer.received("")) {
			assertEquals(request.get("path"), "https", request.get("transport"));
		}
	}

	@Test
	public void noticeActionKeepsEarlierUuidOnBothSides() throws Exception {
		open(extras(), null);
		// Only the date inside the cipher text differs, so it alone decides which uuid is earlier.
		String early = uuid("20200101000000");
		String late = uuid("20250101000000");
		common.setUuidSpf(wall, late);
		common.setUuidHttp("51", "CAR", "3", early, "20200101000000", 3000);
		// notice_action keeps the earlier of the stored and server uuids and copies it to the
		// other side. First the server's wins over the stored one, then a still earlier stored one
		// replaces the server's, and each action reports the winner.
		assertEquals("1", page().notice_action("7001"));
		assertEquals(early, common.getUuidSpf(wall, APP_KEY)[0]);

		String earlier = uuid("20190101000000");
		common.setUuidSpf(wall, earlier);
		assertEquals("1", page().notice_action("7002"));
		assertEquals(earlier, common.getUuidHttp("51", "CAR", "3", APP_KEY, 3000)[0]);
		List<Map<String, String>> actions = AdNetworkServer.received("/ac/action.php");
		assertEquals(early + " " + earlier, actions.get(0).get("uid") + " " + actions.get(1).get("uid"));

	}

	@Test
	public void pageChecksSchemesReadsUidAndShowsToast() throws Exception {
		install("exampleapp1");
		open(extras(), null);
		// check_url_scheme takes the scheme as URL-decoded cipher text: an installed scheme
		// answers 1, a missing one 0, and plain text answers 0 even for the installed scheme.
		assertEquals("1", page().check_url_scheme(URLDecoder.decode(CARCipher.getStrEncAES("exampleapp1"), "UTF-8")));
		assertEquals("0", page().check_url_scheme(URLDecoder.decode(CARCipher.getStrEncAES("exampleapp3"), "UTF-8")));
		assertEquals("0", page().check_url_scheme("exampleapp1"));

		// get_nosdk_uid answers the stored uuid URL-encoded, and a second call gives the same
		// value, so no new uuid is made once one is stored.
		String uid = page().get_nosdk_uid();
		assertEquals(URLEncoder.encode(common.getUuidSpf(wall, APP_KEY)[0], "UTF-8"), uid);
		assertEquals(uid, page().get_nosdk_uid());

		page().showToast("reward");
		assertEquals("reward", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void spendItemReportsResultToCallback() throws Exception {
		List<Integer> results = new ArrayList<Integer>();
		// The one-element array lets the callback's answer change mid-test; -1 refuses the spend.
		boolean[] refuse = new boolean[1];
		CARController.upm_prms._usePointManage = 1;
		CARController.upm_prms._onetime_key = "OTK";
		CARController.upm_prms._callback = new CARController.IUserPointBehaviour() {
			public int onPrepareSpend(String scheme) {
				return refuse[0] ? -1 : 0;
			}

			public void onSpendResult(int result) {
				results.add(result);
			}
		};
		// With point management on, the one-time key is appended to the wall URL as gaid.
		assertTrue(open(extras(), null).endsWith("&v=730&gaid=OTK"));
		page().spendItem("OTK", "item", "trx1");
		waitFor(() -> results.size() == 1);
		// Spending the same transaction again reports -1 although the callback still accepts, so
		// the results read 0 then -1.
		page().spendItem("OTK", "item", "trx1");
		waitFor(() -> results.size() == 2);
		assertEquals("[0, -1]", results.toString());
		Map<String, String> commit = AdNetworkServer.received("/OTK/trx1/commit_transaction/").get(0);
		// The item arrives Base64-encoded as the scheme parameter, and over https.
		assertEquals("aXRlbQ== https", commit.get("scheme") + " " + commit.get("transport"));

		refuse[0] = true;
		page().spendItem("OTK", "item", "trx2");
		// waitFor(() -> true) idles the looper once, so any commit would have been posted by now;
		// a refused prepare sends none.
		waitFor(() -> true);
		assertTrue(AdNetworkServer.received("/trx2/commit_transaction/").isEmpty());
	}

	@Test
	public void spendItemWithoutCallbackShowsErrorOnPage() throws Exception {
		// Without a callback the spend still commits, and the repeated transaction's error reaches
		// the page as a carupmMessage javascript URL.
		String wallUrl = open(extras(), null);
		page().spendItem("OTK", "item", "trx1");
		waitFor(() -> AdNetworkServer.received("/commit_transaction/").size() == 1);
		page().spendItem("OTK", "item", "trx1");
		waitFor(() -> !wallUrl.equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals("javascript:carupmMessage('ERROR :item')", shadowOf(web).getLastLoadedUrl());
		assertEquals(2, AdNetworkServer.received("/commit_transaction/").size());
	}

	@Test
	public void pointManagementWithoutOnetimeKeyLoadsNothing() throws Exception {
		CARController.upm_prms._usePointManage = 1;
		// Point management turned on without a one-time key refuses to load the wall.
		assertNull(open(extras(), null));
	}

	@Test
	public void videoAdPlaysHoldsBackKeyAndSurvivesRecreation() throws Exception {
		open(extras(), null);
		// The app takes over a carvideo link and plays the same host and path over http.
		assertTrue(client().shouldOverrideUrlLoading(web, "carvideo://media.example/ad.mp4"));
		CARMVideoAdView video = ReflectionHelpers.getField(wall, "mVideoAdView");
		VideoView player = (VideoView) video.getChildAt(0);
		assertEquals("http://media.example/ad.mp4", shadowOf(player).getVideoURIString());
		shadowOf(player).getOnPreparedListener().onPrepared(null);
		assertEquals("javascript:moviePlay()", shadowOf(web).getLastLoadedUrl());
		// During playback onKeyDown answers false and the web view does not go back.
		assertFalse(wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, shadowOf(web).getGoBackInvocations());

		Bundle state = new Bundle();
		// Saved state carries the video URL, so the recreated activity plays the same video; on
		// completion the player view is removed and the page is told.
		controller.saveInstanceState(state);
		open(extras(), state);
		video = ReflectionHelpers.getField(wall, "mVideoAdView");
		player = (VideoView) video.getChildAt(0);
		assertEquals("http://media.example/ad.mp4", shadowOf(player).getVideoURIString());
		shadowOf(player).getOnCompletionListener().onCompletion(null);
		assertNull(video.getParent());
		assertEquals("javascript:movieFinished()", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void backKeyWalksHistoryPauseClosesSpinnerRestartReloads() throws Exception {
		String wallUrl = open(extras(), null);
		// Two history entries give the web view somewhere to go back to, so the back key goes back
		// once and answers true.
		shadowOf(web).pushEntryToHistory(wallUrl);
		shadowOf(web).pushEntryToHistory("http://car.ad-service.example/detail.php?ad=7001");
		assertTrue(wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		client().onPageStarted(web, wallUrl, null);
		// Pausing dismisses the spinner that onPageStarted showed, and restarting after stop
		// reloads the page once.
		controller.pause();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		controller.stop().restart();
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}
}
