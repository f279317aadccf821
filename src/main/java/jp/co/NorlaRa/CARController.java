/*
 * Holds the static launch-notification settings that the host app sets, together with the
 * point-management parameters and their callback interface. notifyAppLaunch keeps the uid query
 * parameter of the launching Intent's data and then starts CARAdIdManager. Once the listener
 * reports ready, it starts CARAnalytics in app-launch mode with the static values as they are at
 * that moment, so fields set after the call but before readiness are still sent.
 */
package jp.co.NorlaRa;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.cyberagent.adteck.SDK;

public class CARController {
	// アプリで設定する起動通知パラメータ
	public static String appkey;
	public static String cid;
	public static String pid;
	public static String cpi;
	public static boolean mcwait;
	public static boolean analytics;
	public static int nor;

	// ポイント管理パラメータ(ホストアプリが設定)
	public static UserPointManageParams upm_prms = new UserPointManageParams();

	// 起動したIntentのuid
	private static String launchUid;

	public static class UserPointManageParams {
		public int _usePointManage = 0; // 0=使用しない
		public String _onetime_key;
		public IUserPointBehaviour _callback;
	}

	public interface IUserPointBehaviour {
		int onPrepareSpend(String scheme);
		void onSpendResult(int result);
	}

	/** アプリ起動通知 **/
	// 広告IDの取得後、CARAnalyticsサービスで起動通知を送信する
	public static void notifyAppLaunch(final Context context, Intent intent) {
		Uri data = (intent == null) ? null : intent.getData();
		// A null Intent, null data or missing uid parameter all leave launchUid null, which then
		// travels as a null uid extra.
		launchUid = (data == null) ? null : data.getQueryParameter("uid");
		CARAdIdManager.getInstance(context, new SDK.Listener() {
			@Override
			public void onSDKReady() {
				Intent service = new Intent(context, CARAnalytics.class);
				service.putExtra("mode", CARAckCommon.MODE_APP_LAUNCH);
				service.putExtra("appkey", appkey);
				service.putExtra("cid", cid);
				service.putExtra("pid", pid);
				service.putExtra("nor", nor);
				service.putExtra("cpi", cpi);
				service.putExtra("uid", launchUid);
				context.startService(service);
			}
		}).start();
	}
}
