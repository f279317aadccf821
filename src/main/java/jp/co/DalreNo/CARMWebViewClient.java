/*
 * Drives page loading inside the ad web view and shows a spinner dialog while each page loads.
 * Navigation to MYDOMAIN, and to UPMDOMAIN under point management, stays inside the view. Video
 * scheme URLs go to the activity, and other URLs are handed to an external app through
 * ACTION_VIEW. Detail page URLs store an ad id in a static field, and a later no-SDK install URL
 * whose scheme resolves to an installed app triggers notice_action with that id. notice_action
 * reconciles a UUID from SharedPreferences with one from the server before reporting the action.
 */
package jp.co.DalreNo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

/**
 * WebView内の処理のリスナーを設定
 * 
 */
public class CARMWebViewClient extends WebViewClient {
	
	/**
	 * Compared with equals against the parsed host, so only an exact host match counts and
	 * subdomains do not.
	 */
	private final static String MYDOMAIN = "car.ad-service.example";
	private final static String MYDOMAIN2 = "ad.ad-service.example";
	private final static String UPMDOMAIN = "upm.ad-service.example";
	
	private final static String VIDEO_AD_SCHEME = "carvideo://";
	
	private ProgressDialog mPdialog = null;
	private Activity mActivity = null;
	private String mLoadingMsg = "";
	private boolean mUsePoint = false;
	/**
	 * Removed from install URLs, and what remains is treated as a URL scheme by isInstalled.
	 */
	private final String NO_SDK_URL = "-nosdk";
	private static String cid = null;
	private final String DETAIL_PHP_NAME = "detail.php";
	private final String get_m_id;
	private final String get_m_owner_id;
	private final String get_user_id;
	private final String get_platform_id;
	private final String get_api_key;
	private final String get_app_key;
	private final String get_timeout;
	

	public CARMWebViewClient(Activity activity, String loading_msg,
			String get_m_id, String get_m_owner_id, String get_user_id, String get_platform_id,
			String get_api_key, String get_app_key, String get_timeout) {
		mActivity = activity;
		mLoadingMsg = loading_msg;
		this.get_m_id = get_m_id;
		this.get_m_owner_id = get_m_owner_id;
		this.get_user_id = get_user_id;
		this.get_platform_id = get_platform_id;
		this.get_api_key = get_api_key;
		this.get_app_key = get_app_key;
		this.get_timeout = get_timeout;
	}

	public void dismissDialog() {
		if (mPdialog != null) {
			try {
				mPdialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mPdialog = null;
		}
	}

	/**
	 * Dismissing first keeps at most one dialog from this client on screen when a new load starts
	 * before the previous one finished.
	 */
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// ページの読み込み中プログレスを表示する為の処理です。
		// プログレス表示有効化

		dismissDialog();
		mPdialog = new ProgressDialog(mActivity);
		mPdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mPdialog.setMessage(mLoadingMsg);
		mPdialog.show();
	}

	public void onPageFinished(WebView view, String url) {
		dismissDialog();
	}

	/**
	 * Detail and install URLs only record an id or report an action and then fall through, so an
	 * install URL is still routed by the rules below. Returning false lets the WebView load the
	 * URL itself, and true means this method has handled it.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent intent;

		// cid is static and keeps the last detail page's id. It is null until a detail.php URL
		// has been seen, and after one without an ad id.
		if(url.indexOf(DETAIL_PHP_NAME) != -1) { //詳細情報URL
			cid = getCid(url);
			Log.d("CARMIntent->", "CID:"+cid);
		}
		
		if (url.indexOf(NO_SDK_URL)!=-1) {   //インストールURL
			url = url.replaceAll(NO_SDK_URL, "");
			Log.d("CARMIntent->", url);
			if(isInstalled(url, view.getContext())) { //インストール済みチェック
				notice_action(cid);
			}
		}
		if (url.startsWith(VIDEO_AD_SCHEME)) {
			// The hosting activity must implement CARMIntent. Otherwise the cast throws, the
			// exception is caught, and the URL is still consumed.
			try {
				((CARMIntent)mActivity).playVideoAd(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		if (MYDOMAIN.equals(Uri.parse(url).getHost())) {
			return false;
		}
		// Without point management, UPMDOMAIN hosts fall to the else branch and open externally
		// like any other URL.
		if (mUsePoint && UPMDOMAIN.equals(Uri.parse(url).getHost())) {
			return false;
		} else {
			// Any open spinner is closed because this URL leaves the view.
			dismissDialog();
			// その他のURLは外部ブラウザーで処理します。
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				mActivity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	public void usePointManage() {
		mUsePoint = true;
	}
	
	 public boolean isInstalled(String url_scheme, Context context){
		 PackageManager pm = context.getPackageManager();
		 Intent intent = new Intent(Intent.ACTION_VIEW);
		 Uri uri = Uri.parse(url_scheme+"://");
		 intent.setData(uri);
		 List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		 
		 if(activities.size() > 0) { 
			 Log.d("CARMIntent->", "isInstalled:true");
			 return true;
		 }else{
			 Log.d("CARMIntent->", "isInstalled:false");
			 return false;
		 }
	 }

	 private String getCid(String url) {
	 	String tmp;
	 	// This takes the text after the first "ad=" up to the next "&", so "detail.php?ad=12&x=1"
	 	// gives "12". A URL without an ad id gives null.
	 	String[] ary = url.split("ad=");
	 	if (ary.length < 2) return null;
	 	tmp=ary[1];
	 	tmp=tmp.split("&")[0];
	 	return tmp;
	 }
	 
	 /**
	  * Returns "1" only when getAction reports success, otherwise an empty string, including when
	  * no af_id comes back or no UUID is settled. Integer.parseInt on a non-numeric timeout throws
	  * NumberFormatException out of this method.
	  */
	 public String notice_action(String c_id) {
		 String notice_status="";
		 String[] uuid = null;
		 String[] spf_uuid = null;
		 String[] http_uuid = null;
		 CARMCommon mcomm = new CARMCommon();
		 String af_id;
		 long spf_date = 0;
		 long http_date = 0;
		 Log.d("CARMIntent->", "user_id:" + get_user_id);
		 Log.d("CARMIntent->", "mid:" + get_m_id);
		 Log.d("CARMIntent->", "cid:" + c_id);
		 Log.d("CARMIntent->", "timeout:" + get_timeout);
		 
		 af_id = mcomm.getAfid(get_api_key, get_user_id, get_m_id, c_id, Integer.parseInt(get_timeout));
		 if (af_id.trim().length() <=0) return notice_status;
		 
		 spf_uuid = mcomm.getUuidSpf(mActivity, get_app_key); //SharedPreferenceからUUIDを読み出し
		 http_uuid = mcomm.getUuidHttp(get_m_owner_id, get_user_id, get_platform_id, get_app_key, Integer.parseInt(get_timeout));

		 if(spf_uuid == null && http_uuid == null){ //UUIDが取得出来ていなければ生成
			 uuid = mcomm.getUuid(get_app_key, Integer.parseInt(get_timeout));
			 mcomm.setUuidSpf(mActivity, uuid[0]); //SharedPreferenceにUUIDを保存
			 //Noticeサーバへ作成したUUIDを送信
			 mcomm.setUuidHttp(get_m_owner_id, get_user_id, get_platform_id, uuid[0], uuid[3], Integer.parseInt(get_timeout));
		 }else{

			 // When both sources have four or more fields and their UUIDs differ, the values at
			 // index 3 are compared as longs and the smaller one wins. For example, http 100
			 // against spf 200 keeps the HTTP UUID and writes it to preferences, while a tie or a
			 // smaller spf value keeps the preference UUID and sends it to the server.
			 if(http_uuid != null && http_uuid.length > 3 && spf_uuid != null && spf_uuid.length > 3){
				 if(!http_uuid[0].equals(spf_uuid[0])){
					 http_date = Long.parseLong(http_uuid[3]);
					 spf_date = Long.parseLong(spf_uuid[3]);
					 if(http_date < spf_date){
						 mcomm.setUuidSpf(mActivity, http_uuid[0]);
						 uuid = new String[4];
						 uuid[0] = http_uuid[0];
						 uuid[1] = http_uuid[1];
						 uuid[2] = http_uuid[2];
						 uuid[3] = http_uuid[3];
					 }else{
						 mcomm.setUuidHttp(get_m_owner_id, get_user_id, get_platform_id,spf_uuid[0], spf_uuid[3], Integer.parseInt(get_timeout));
						 uuid = new String[4];
						 uuid[0] = spf_uuid[0];
						 uuid[1] = spf_uuid[1];
						 uuid[2] = spf_uuid[2];
						 uuid[3] = spf_uuid[3];
					 }
				 }else{
					 uuid = new String[4];
					 uuid[0] = http_uuid[0];
					 uuid[1] = http_uuid[1];
					 uuid[2] = http_uuid[2];
					 uuid[3] = http_uuid[3];
				 }
			 }else if(http_uuid != null && http_uuid.length > 3){
				 mcomm.setUuidSpf(mActivity, http_uuid[0]);
				 uuid = new String[4];
				 uuid[0] = http_uuid[0];
				 uuid[1] = http_uuid[1];
				 uuid[2] = http_uuid[2];
				 uuid[3] = http_uuid[3];
			 }else if(spf_uuid != null && spf_uuid.length > 3){
				 mcomm.setUuidHttp(get_m_owner_id, get_user_id, get_platform_id,spf_uuid[0], spf_uuid[3], Integer.parseInt(get_timeout));
				 uuid = new String[4];
				 uuid[0] = spf_uuid[0];
				 uuid[1] = spf_uuid[1];
				 uuid[2] = spf_uuid[2];
				 uuid[3] = spf_uuid[3];
			 }
		 }

		 // uuid stays null when a source is non-null but shorter than four fields and the other
		 // source is unusable, since no branch above matches that case.
		 if(uuid == null)return notice_status;
		 
		 if(mcomm.getAction(c_id, af_id, uuid[0], Integer.parseInt(get_timeout))) notice_status="1";
	 return notice_status;
	 }
	
}
