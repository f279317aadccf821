package com.example.content_sdk_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.Robolectric;

import adnetwork.AdNetworkServer;
import jp.co.DalreNo.CARMCommon;
import jp.co.DalreNo.CARMIntent;

/**
 * Checks MainActivity as the host app runs it: the prefilled form, the diagnostic log it writes
 * once the server answers, the root check at the head of that log, and the extras that the content
 * button passes to CARMIntent.
 */
public class MainActivityTest extends Hosted {
	private static final String APP_KEY = "APP_KEY_PLACEHOLDER";

	/**
	 * Waits until the log has any text, then returns all of it.
	 */
	private static String log(MainActivity main) throws Exception {
		waitFor(() -> main.textLog.length() > 0);
		return main.textLog.getText().toString();
	}

	private String startLog() throws Exception {
		return log(Robolectric.setupActivity(MainActivity.class));
	}

	@Test
	public void startShowsFormAndDiagnostics() throws Exception {
		// Holding the server's replies shows that the form is filled before any network answer
		// arrives, while the log is still empty.
		AdNetworkServer.hold();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// a slow server holds up the log, not the screen
		assertEquals("", main.textLog.getText().toString());
		AdNetworkServer.release();
		assertEquals("0/51/282/CAR/API_KEY_PLACEHOLDER_2/" + APP_KEY + "/30000",
				main.edtPlatformId.getText() + "/" + main.edtOwnerId.getText() + "/" + main.edtMid.getText() + "/"
				+ main.edtUserId.getText() + "/" + main.edtApiKey.getText() + "/" + main.edtAppKey.getText() + "/"
				+ main.edtTimeout.getText());
		String log = log(main);
		// Back-references tie the lines together: group 1 is the 36-character uuid and group 2 the
		// 14-digit date inside the decrypted new uuid, and the uuid and date lines must repeat
		// them exactly; no uuid is yet held by the server or stored, so both read null.
		assertTrue(log, log.matches("Root化:false\n--- サーバ日時 -----\n\\d{14}\n"
				+ "--- appテスト接続 -----\n<html><body>app test page</body></html>\n"
				+ "--- new uuid -----\nnew_uuid:\\S+\nnew_uuid_dec:(.{36})" + APP_KEY + "(\\d{14})\n"
				+ "new_uuid_uuid:\\1\nnew_uuid_date:\\2\n--- HTTP uuid -----\nhttp_uuid:null\n"
				+ "--- SharedPreferences uuid -----\nspf_uuid:null\n"
				+ "--- インストール済パッケージ -----\ncom.example.content_sdk_test\n"));
	}

	@Test
	public void logShowsUuidThatServerHolds() throws Exception {
		CARMCommon common = new CARMCommon();
		String[] uuid = common.getUuid(APP_KEY, 3000);
		// getUuid answers the cipher text, its plain text, the uuid and the date at indices 0 to
		// 3, and storing them on the server first makes the log show that uuid and its parts.
		common.setUuidHttp("51", "CAR", "0", uuid[0], uuid[3], 3000);
		assertTrue(startLog().contains("\nhttp_uuid:" + uuid[0] + "\nhttp_uuid_dec:" + uuid[1]
				+ "\nhttp_uuid_uuid:" + uuid[2] + "\nhttp_uuid_date:" + uuid[3] + "\n"));
	}

	@Test
	public void rootedDeviceIsLogged() throws Exception {
		PackageInfo superUser = new PackageInfo();
		superUser.packageName = "eu.chainfire.supersu";
		// Installing a single listed superuser package is enough for CARCheck to report root, even
		// though no su file exists.
		shadowOf(app.getPackageManager()).installPackage(superUser);
		assertTrue(startLog().startsWith("Root化:true\n"));
	}

	@Test
	public void contentButtonOpensWallWithFormValues() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.edtUserId.setText("USER2");
		main.btnContent.performClick();
		// The click only queues the Intent; the activity is not launched here, so only its
		// component and extras are checked.
		Intent wall = shadowOf(main).getNextStartedActivity();
		assertEquals(CARMIntent.class.getName(), wall.getComponent().getClassName());
		assertEquals("USER2/282/51/0/API_KEY_PLACEHOLDER_2/" + APP_KEY + "/Now Loading.../30000",
				wall.getStringExtra("user_id") + "/" + wall.getStringExtra("m_id") + "/" + wall.getStringExtra("m_owner_id")
				+ "/" + wall.getStringExtra("platform_id") + "/" + wall.getStringExtra("api_key") + "/"
				+ wall.getStringExtra("app_key") + "/" + wall.getStringExtra("loading_msg") + "/" + wall.getStringExtra("timeout"));
		assertEquals("http://media.example:8001/spg/sp/ad/_test/beeline_smurf/index.php", wall.getStringExtra("url"));
		assertTrue(wall.getBooleanExtra("show_button", false));
		assertEquals(Color.BLUE, wall.getIntExtra("bk_color", 0));
		assertEquals(5, wall.getIntExtra("button_gravity", 0));
	}
}
