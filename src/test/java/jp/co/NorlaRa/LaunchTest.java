package jp.co.NorlaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import adnetwork.AdNetworkServer;
import com.example.content_sdk_test.Hosted;
import com.example.content_sdk_test.MainActivity;
import jp.co.CAReward_Common.CARCipher;
import jp.co.cyberagent.adteck.Idfa;
import jp.co.cyberagent.adteck.SDK;

/**
 * Checks the launch-notification path and its helpers. A uid from a launch link travels through
 * CARController into the CARAnalytics service and on to the action URL, at most nor times a day.
 * CARAdIdManager reads the advertising id only on the main thread and hides it when tracking is
 * limited. CARAckCommon creates and keeps uids, prefers the one with the earlier install time and
 * refuses other app keys. Analytics events reach the server only with an auid.
 */
public class LaunchTest extends Hosted {
	private final CARAckCommon common = new CARAckCommon();

	/**
	 * A uid is the encrypted text of a random uuid, the app key and a 14-digit install time, so
	 * the time decides which uid is earlier.
	 */
	private static String uid(String appKey, String installDate) throws Exception {
		return CARCipher.getStrEncAES(UUID.randomUUID() + appKey + installDate);
	}

	@Test
	public void launchSendsActionAtMostNorTimesADay() throws Exception {
		String uid = uid("ack_appkey", "20200101000000");
		// The uid is encoded once more because getQueryParameter decodes the query, which hands
		// CARController the uid exactly as getStrEncAES answered it.
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("content-sdk-test://launch?uid=" + URLEncoder.encode(uid, "UTF-8")));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent[] service = new Intent[1];
		waitFor(() -> (service[0] = shadowOf(main.getApplication()).getNextStartedService()) != null);
		assertEquals(CARAnalytics.class.getName(), service[0].getComponent().getClassName());
		// The mode is the app-launch value 1, and the other values are those the host set on
		// CARController's statics before the launch.
		assertEquals("1/ack_appkey/cid/1/1/1/" + uid, service[0].getIntExtra("mode", 0) + "/" + service[0].getStringExtra("appkey")
				+ "/" + service[0].getStringExtra("cid") + "/" + service[0].getStringExtra("pid") + "/"
				+ service[0].getIntExtra("nor", 0) + "/" + service[0].getStringExtra("cpi") + "/" + service[0].getStringExtra("uid"));

		// Handling the same Intent twice sends only once, because nor is 1 and the first send
		// stored today's count.
		Robolectric.buildIntentService(CARAnalytics.class, service[0]).handleIntent();
		Robolectric.buildIntentService(CARAnalytics.class, service[0]).handleIntent();
		List<Map<String, String>> actions = AdNetworkServer.received("/ac/action.php");
		assertEquals(1, actions.size());
		assertEquals(uid, actions.get(0).get("uid"));
		assertEquals(common.getAUid(app), actions.get(0).get("auid"));
		// platform arrives as 2, and optout as 0, the flag the manager reports when tracking is
		// not limited.
		assertEquals("cid/1/2/1/0", actions.get(0).get("cid") + "/" + actions.get(0).get("pid") + "/"
				+ actions.get(0).get("platform") + "/" + actions.get(0).get("cpi") + "/" + actions.get(0).get("optout"));
	}

	@Test
	public void launchWithoutAppKeySendsNothing() throws Exception {
		Intent service = new Intent(app, CARAnalytics.class).putExtra("mode", CARAckCommon.MODE_APP_LAUNCH)
				.putExtra("cid", "cid").putExtra("pid", "1").putExtra("nor", 1);
		Robolectric.buildIntentService(CARAnalytics.class, service).handleIntent();
		assertTrue(AdNetworkServer.received("/ac/action.php").isEmpty());
	}

	@Test
	public void adIdIsReadOnlyFromMainThread() throws Exception {
		boolean[] ready = new boolean[1];
		CARAdIdManager manager = CARAdIdManager.getInstance(app, () -> ready[0] = true);
		// start() answers false off the main thread and true on it, where the listener is called
		// once the id has been read.
		FutureTask<Boolean> offMain = new FutureTask<>(manager::start);
		new Thread(offMain).start();
		assertFalse(offMain.get());

		assertTrue(manager.start());
		waitFor(() -> ready[0]);
		assertEquals(CARAdIdManager.GPS_OK, manager.getStatus());
		// With tracking allowed, the manager passes on the id that Idfa returns and reports 0.
		assertEquals(Idfa.getId(app), manager.getAdId());
		assertEquals("0", manager.getLimitAdTrackingEnabled());
	}

	@Test
	public void limitedTrackingHidesAdId() throws Exception {
		boolean[] ready = new boolean[1];
		CARAdIdManager manager = CARAdIdManager.getInstance(app, () -> ready[0] = true);
		// The flag is set after getInstance but before start, and reset in finally so later tests
		// see tracking allowed; limited tracking yields an empty id and 1.
		Idfa.limitAdTracking = true;
		try {
			manager.start();
			waitFor(() -> ready[0]);
		} finally {
			Idfa.limitAdTracking = false;
		}
		assertEquals("", manager.getAdId());
		assertEquals("1", manager.getLimitAdTrackingEnabled());
	}

	@Test
	public void uidIsCreatedStoredAndKept() {
		// Without an incoming uid, a new one is created and stored under AckUId in the NorlaRa
		// preferences, and later calls answer the same uid.
		String uid = common.getUid(app, null, "KEY");
		assertNotNull(uid);
		assertEquals(uid, common.getUid(app, null, "KEY"));
		assertEquals(uid, app.getSharedPreferences("NorlaRa", Context.MODE_PRIVATE).getString("AckUId", null));
	}

	@Test
	public void uidWithEarlierInstallDateWins() throws Exception {
		common.getUid(app, null, "KEY");
		String earlier = uid("KEY", "20200101000000");
		// An incoming uid with an earlier install time than the stored one replaces it; one with a
		// later time loses, and the stored uid is answered.
		assertEquals(earlier, common.getUid(app, earlier, "KEY"));
		// the earlier uid is the one stored now
		assertEquals(earlier, common.getUid(app, null, "KEY"));
		assertEquals(earlier, common.getUid(app, uid("KEY", "29991231235959"), "KEY"));
	}

	@Test
	public void uidOfAnotherAppKeyIsRefused() throws Exception {
		// A uid made for another app key, or text that does not decrypt, answers null.
		assertNull(common.getUid(app, uid("OTHER", "20200101000000"), "KEY"));
		assertNull(common.getUid(app, "not a uid", "KEY"));
	}

	@Test
	public void auidIsCreatedOnceAndKept() {
		// as in a host app that targets a current platform, where world-readable files are refused
		app.getApplicationInfo().targetSdkVersion = 34;
		// The auid has 36 characters, the length of a uuid string, and is kept in the
		// CAReward_AUid preferences.
		String auid = common.getAUid(app);
		assertEquals(36, auid.length());
		assertEquals(auid, common.getAUid(app));
		assertEquals(auid, app.getSharedPreferences("CAReward_AUid", Context.MODE_PRIVATE).getString("auid", null));
	}

	@Test
	public void analyticsEventReachesServerOnlyWithAuid() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("item", "a b");
		Intent event = new Intent(app, CARAnalytics.class).putExtra("mode", CARAckCommon.MODE_ANALYTICS_COMPLETE_PAYMENT)
				.putExtra("cid", "c1").putExtra("uid", "u1").putExtra("stime", "20260101").putExtra("auid", "x/y")
				.putExtra("akind", CARAckCommon.ANALYTICS_AKIND_ID_COMPLETE_PAYMENT).putExtra("snumber", 3).putExtra("params", params);
		Robolectric.buildIntentService(CARAnalytics.class, event).handleIntent();
		Map<String, String> got = AdNetworkServer.received("/analytics.php").get(0);
		// tid arrives as the uid followed by stime, and each entry of the params map arrives as
		// its own decoded parameter; local_time must be 17 digits.
		assertEquals("c1/u120260101/u1/x/y/50/3/a/a b", got.get("cid") + "/" + got.get("tid") + "/" + got.get("uid") + "/"
				+ got.get("auid") + "/" + got.get("akind") + "/" + got.get("snumber") + "/" + got.get("terminal_type") + "/" + got.get("item"));
		assertTrue(got.get("local_time").matches("\\d{17}"));

		// Without the auid extra the service sends nothing, so the count stays at one.
		event.removeExtra("auid");
		Robolectric.buildIntentService(CARAnalytics.class, event).handleIntent();
		assertEquals(1, AdNetworkServer.received("/analytics.php").size());
	}
}
