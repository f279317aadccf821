/*
 * Links the offer page to the device: it checks whether an app is installed for an encrypted URL
 * scheme, resolves a device identifier, reports an action, shows toasts and commits item spends.
 * The identifier is kept both in local preferences and on a server through CARMCommon, and
 * notice_action and get_nosdk_uid reconcile or create it so both stores hold the same value.
 * spendItem runs its work on mJsHandler's thread, sends a commit request in the background and
 * reports the result to the page or to the IUserPointBehaviour callback. The timeout string must
 * parse as an int for the network methods.
 */
package jp.co.DalreNo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import jp.co.NorlaRa.CARController;
import jp.co.CAReward_Common.Base64;
import jp.co.CAReward_Common.CARCipher;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class CARMIntentInterface {
	private Context mContext;
	private String get_api_key;
	private String get_user_id;
	private String get_m_id;
	private String get_timeout;
	private String get_app_key;
	private String get_m_owner_id;
	private String get_platform_id;
	/**
	 * Created along with the object, so it posts to the Looper of the constructing thread, which
	 * therefore needs a Looper.
	 */
	private Handler mJsHandler = new Handler();
	private CARController.IUserPointBehaviour mCallback;
	private WebView mParentView;
	public CARMIntentInterface(Context c,
								String api_key,
								String user_id,
								String m_id,	
								String timeout,
								String app_key,
								String m_owner_id,
								String platform_id,
								CARController.IUserPointBehaviour callback,
								WebView parentView){
		mContext = c;
		get_api_key = api_key;
		get_user_id = user_id;
		get_m_id = m_id;
		get_timeout = timeout;
		get_app_key = app_key;
		get_m_owner_id = m_owner_id;
		get_platform_id = platform_id;
		mCallback = callback;
		mParentView = parentView;
	}
	public boolean isInstalled(String urlScheme) {
		PackageManager pm = mContext.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(urlScheme+"://");
		intent.setData(uri);
		List<ResolveInfo> info = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (info.size() > 0) {
			Log.d(CARMIntent.LOGTAG, "isInstalled:true");
			return true;
		} else {
			Log.d(CARMIntent.LOGTAG, "isInstalled:false");
			return false;
		}
	}
	/**
	 * The scheme arrives encrypted and is URL-encoded as UTF-8 before CARCipher decrypts it. The
	 * result is "1" only when decryption gives a non-empty scheme and a matching app exists. A
	 * failure, an empty result or no matching app gives "0".
	 */
	public String check_url_scheme(String url_scheme){
		String dec_url_scheme = "";
		try {
			dec_url_scheme = CARCipher.getStrDecAES(URLEncoder.encode(url_scheme ,"UTF-8"));
			if(dec_url_scheme==null || dec_url_scheme.length()<=0){
				return "0";
			}
		} catch (Exception e) {
			return "0";
		}
		if(isInstalled(dec_url_scheme)){
			return "1";
		}else{
			return "0";
		}
	}
	/**
	 * Returns "1" when the action for c_id is recorded and "" otherwise. It first needs a
	 * non-blank af_id from getAfid, then settles the identifier, then calls getAction with that
	 * identifier.
	 */
	public String notice_action(String c_id){
		String notice_status = "";
		CARMCommon mcomm = new CARMCommon();
		String af_id = mcomm.getAfid(get_api_key,get_user_id,get_m_id,c_id,Integer.parseInt(get_timeout));
		if(af_id.trim().length()<=0){
			return notice_status;
		}
		/* uuid取得確認 start */
		String[] uuid = null;
		String[] spf_uuid = mcomm.getUuidSpf(mContext, get_app_key);
		String[] http_uuid = mcomm.getUuidHttp(get_m_owner_id,get_user_id,get_platform_id,get_app_key,Integer.parseInt(get_timeout));
		// Neither store has an identifier, so a fresh one is fetched and written to both, using
		// element 0 as the id and element 3 as its companion value.
		if(spf_uuid==null && http_uuid==null){	
			uuid = mcomm.getUuid(get_app_key,Integer.parseInt(get_timeout));
			mcomm.setUuidSpf(mContext, uuid[0]);
			mcomm.setUuidHttp(get_m_owner_id,get_user_id,get_platform_id,uuid[0],uuid[3],Integer.parseInt(get_timeout));	
		}else if(http_uuid!=null && http_uuid.length>3 && spf_uuid!=null && spf_uuid.length>3){
			if(!http_uuid[0].equals(spf_uuid[0])){
				if(Long.parseLong(http_uuid[3])<Long.parseLong(spf_uuid[3])){
					mcomm.setUuidSpf(mContext, http_uuid[0]);
					uuid = new String[4];
					uuid[0] = http_uuid[0];uuid[1] = http_uuid[1];uuid[2] = http_uuid[2];uuid[3] = http_uuid[3];		
				}else{
					mcomm.setUuidHttp(get_m_owner_id,get_user_id,get_platform_id,spf_uuid[0],spf_uuid[3],Integer.parseInt(get_timeout));
					uuid = new String[4];
					uuid[0] = spf_uuid[0];uuid[1] = spf_uuid[1];uuid[2] = spf_uuid[2];uuid[3] = spf_uuid[3];
				}
			}else{
				uuid = new String[4];
				uuid[0] = http_uuid[0];uuid[1] = http_uuid[1];uuid[2] = http_uuid[2];uuid[3] = http_uuid[3];
			}
		}else if(http_uuid!=null && http_uuid.length>3){
			mcomm.setUuidSpf(mContext, http_uuid[0]);
			uuid = new String[4];
			uuid[0] = http_uuid[0];uuid[1] = http_uuid[1];uuid[2] = http_uuid[2];uuid[3] = http_uuid[3];
		}else if(spf_uuid!=null && spf_uuid.length>3){
			mcomm.setUuidHttp(get_m_owner_id,get_user_id,get_platform_id,spf_uuid[0],spf_uuid[3],Integer.parseInt(get_timeout));
			uuid = new String[4];
			uuid[0] = spf_uuid[0];uuid[1] = spf_uuid[1];uuid[2] = spf_uuid[2];uuid[3] = spf_uuid[3];
		}
		/* uuid取得確認 end */
		if(uuid==null){
			return notice_status;
		}
		if(mcomm.getAction(c_id,af_id,uuid[0],Integer.parseInt(get_timeout))){
			notice_status = "1";	
		}
		return notice_status;
	}
	/**
	 * Returns the URL-encoded local id. When none is stored, it fetches a new one and stores it
	 * first. Any exception along the way gives "".
	 */
	public String get_nosdk_uid(){
		String nosdk_uuid = "";
		CARMCommon mcomm = new CARMCommon();
		Log.d(CARMIntent.LOGTAG,"get_nosdk_uid");
		try{
			String[] spf_uuid = mcomm.getUuidSpf(mContext, get_app_key);
			if(spf_uuid!=null && spf_uuid.length>0){
				nosdk_uuid = URLEncoder.encode(spf_uuid[0] ,"UTF-8");
			}else{
				String[] uuid = mcomm.getUuid(get_app_key,Integer.parseInt(get_timeout));
				mcomm.setUuidSpf(mContext, uuid[0]);
				if(uuid!=null && uuid.length>0){
					nosdk_uuid = URLEncoder.encode(uuid[0] ,"UTF-8");
				}
			}
		}catch(Exception e){
			nosdk_uuid = "";
		}
		return nosdk_uuid;
	}
	public void showToast(String toast){
		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	}
	private static String escapeJsString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == ' ') {
				sb.append(ch);
			} else {
				sb.append(String.format("\\u%04x", (int) ch));
			}
		}
		return sb.toString();
	}
	/**
	 * Called from page JavaScript, with the work posted to mJsHandler. The item scheme is
	 * Base64-encoded, then URL-encoded into the query string. A GET with 5-second connect and read
	 * timeouts then commits the transaction named by onetimeKey and trxid.
	 */
	@JavascriptInterface
	public void spendItem(final String onetimeKey, final String scheme, final String trxid){
	    Log.d("upm", onetimeKey.toString()+":"+scheme.toString()+":"+trxid.toString());

	    // Without a callback, success is only logged, and any other reply shows an error in the
	    // page through carupmMessage with the escaped scheme.
	    if(mCallback == null){
	        mJsHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                String encodedItemName = "";
	                try {
	                    encodedItemName = Base64.encodeBytes(scheme.getBytes());
	                    encodedItemName = URLEncoder.encode(encodedItemName, "UTF-8");
	                } catch (UnsupportedEncodingException e) {}

	                AsyncTask<String, Void, String> httpReqTask = new AsyncTask<String, Void, String>() {
	                    @Override
	                    protected String doInBackground(String... url) {
	                        String responseBody = "";
	                        DefaultHttpClient httpClient = new DefaultHttpClient();
	                        HttpParams params = httpClient.getParams();
	                        HttpConnectionParams.setConnectionTimeout(params, 5000);
	                        HttpConnectionParams.setSoTimeout(params, 5000);
	                        HttpGet getReq = new HttpGet(url[0]);
	                        try {
	                            HttpResponse response = httpClient.execute(getReq);
	                            responseBody = EntityUtils.toString(response.getEntity());
	                        } catch (ClientProtocolException e) {
	                            e.printStackTrace();
	                        } catch (IOException e) {
	                            e.printStackTrace();
	                        }
	                        return responseBody;
	                    }
	                    @Override
	                    protected void onPostExecute(String result) {
	                        // Quotes are stripped so that a quoted "OK" body also counts as
	                        // success. A failed request returns "" and is therefore treated as an
	                        // error.
	                        result = result.replace("\"", "");
	                        if(result.equals("OK")) {
	                            Log.d("debug", "gived item [" + scheme + "]");
	                         } else {
	                            Log.d("debug", "gived item [" + scheme + "]");
	                            mParentView.loadUrl("javascript:carupmMessage('ERROR :" + escapeJsString(scheme) + "')");
	                        }
	                    }
	                };

	                // 結果をAPIサーバーに送信
	                String wapiUrl = "https://upm.example/upm/" + onetimeKey + "/" + trxid + "/commit_transaction/" + "?scheme=" + encodedItemName;
	                // AsyncTask runs doInBackground off the main thread and onPostExecute back on
	                // it, which is why the result handling can call loadUrl on the web view.
	                httpReqTask.execute(wapiUrl);
	            }
	        });
	    }
	    else{
	        // With a callback, a nonzero result from onPrepareSpend stops the spend before any
	        // request is sent. Otherwise the callback receives 0 on an OK reply and -1 on anything
	        // else.
	        mJsHandler.post(new Runnable() {
	            @Override
	            public void run() {

	            if(mCallback.onPrepareSpend(scheme) != 0){
	                return;
	            }

	            String encodedItemName = "";
	            try {
	                encodedItemName = Base64.encodeBytes(scheme.getBytes());
	                encodedItemName = URLEncoder.encode(encodedItemName, "UTF-8");
	            } catch (UnsupportedEncodingException e) {}

	            AsyncTask<String, Void, String> httpReqTask = new AsyncTask<String, Void, String>() {
	                @Override
	                protected String doInBackground(String... url) {
	                    String responseBody = "";
	                    DefaultHttpClient httpClient = new DefaultHttpClient();
	                    HttpParams params = httpClient.getParams();
	                    HttpConnectionParams.setConnectionTimeout(params, 5000);
	                    HttpConnectionParams.setSoTimeout(params, 5000);
	                    HttpGet getReq = new HttpGet(url[0]);
	                    try {
	                        HttpResponse response = httpClient.execute(getReq);
	                        responseBody = EntityUtils.toString(response.getEntity());
	                    } catch (ClientProtocolException e) {
	                        e.printStackTrace();
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                    return responseBody;
	                }
	                @Override
	                protected void onPostExecute(String result) {
	                    result = result.replace("\"", "");
	                    if(result.equals("OK")) {
	                        Log.d("debug", "gived item [" + scheme + "]");
	                         // ユーザポイント処理
	                         mCallback.onSpendResult(0);
	                     } else {
	                        Log.d("debug", "gived item [" + scheme + "]");
	                         // ユーザポイント処理
	                         mCallback.onSpendResult(-1);
	                     }
	                }
	            };
	            // 結果をAPIサーバーに送信
	            String wapiUrl = "https://upm.example/upm/" + onetimeKey + "/" + trxid + "/commit_transaction/" + "?scheme=" + encodedItemName;
	            httpReqTask.execute(wapiUrl);
	            }
	        });
	    }
	}
}
