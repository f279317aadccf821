/*
 * An IntentService that sends a launch notification GET to the ad server, at most nor times per
 * calendar day. It requires the appkey, cid and pid extras and reads the day and count from the
 * NorlaRa preferences. It then resolves the uid through CARAckCommon and fills the action URL with
 * the uid, the auid and the advertising id state from CARAdIdManager. After the request it stores
 * today's date and the raised count.
 */
package jp.co.NorlaRa;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CARAck extends IntentService {
	private static final String ACTION_URL = "https://adserver.example/ac/action.php?cid=%s&uid=%s&pid=%s&auid=%s&adid=%s&optout=%s&platform=%d&cpi=%s";
	private static final String SPFNAME = "NorlaRa";
	private static final String SPFTAG_DAY = "AckDay";
	private static final String SPFTAG_COUNT = "AckCount";

	public CARAck(String name) {
		super(name);
	}

	/** 起動通知 **/
	// appkey, cid, pid, nor, cpi, uid を含むIntentで1日nor回まで送信する
	@Override
	protected void onHandleIntent(Intent intent) {
		String appkey = intent.getStringExtra("appkey");
		String cid = intent.getStringExtra("cid");
		String pid = intent.getStringExtra("pid");
		if (!CARAckCommon.isSet(appkey) || !CARAckCommon.isSet(cid) || !CARAckCommon.isSet(pid)) {
			Log.d(CARAckCommon.LOGTAG, "appkey, cid or pid has not been entered.");
			return;
		}

		// 1日あたりの送信回数
		SharedPreferences spf = getSharedPreferences(SPFNAME, MODE_PRIVATE);
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// A stored day other than today resets the count, so a count of 3 left from yesterday
		// reads as 0 today.
		int count = today.equals(spf.getString(SPFTAG_DAY, "")) ? spf.getInt(SPFTAG_COUNT, 0) : 0;
		// A missing nor extra defaults to 0, so 0 >= 0 holds and nothing is sent without it.
		if (count >= intent.getIntExtra("nor", 0)) {
			Log.d(CARAckCommon.LOGTAG, "number of notifications reached today.");
			return;
		}

		CARAckCommon common = new CARAckCommon();
		String uid = common.getUid(this, intent.getStringExtra("uid"), appkey);
		// A null uid stops the send without counting it; LaunchTest shows getUid answering null
		// for a uid of another app key or one that does not decrypt.
		if (uid == null) {
			return;
		}
		String auid = common.getAUid(this);
		CARAdIdManager manager = CARAdIdManager.getInstance(this, null);
		try {
			CARAckGetHttp carAckGetHttp = new CARAckGetHttp();
			carAckGetHttp.setUrl(String.format(ACTION_URL, cid, URLEncoder.encode(uid, "UTF-8"), pid,
					URLEncoder.encode(auid, "UTF-8"), manager.getAdId(), manager.getLimitAdTrackingEnabled(),
					CARAckCommon.PLATFORM, intent.getStringExtra("cpi")));
			carAckGetHttp.setHttpConnection();
			carAckGetHttp.isResponseOk();

			SharedPreferences.Editor spfEditor = spf.edit();
			spfEditor.putString(SPFTAG_DAY, today);
			spfEditor.putInt(SPFTAG_COUNT, count + 1);
			spfEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
