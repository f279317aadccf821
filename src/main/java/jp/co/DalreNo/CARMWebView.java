/*
 * Wraps a WebView that, after init, holds a CARMWebViewClient built from the caller's ids and
 * keys, has JavaScript and zoom on and caching off, and loads the base URL. init returns early and
 * leaves the view unconfigured when CARCheck reports a super user customization. It also returns
 * early when point management is requested but CARController holds no one-time key. dismissDialog
 * forwards to the client, so it does nothing until init has built one.
 */
package jp.co.DalreNo;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import jp.co.NorlaRa.CARController;
import jp.co.CAReward_Common.CARCheck;

public class CARMWebView extends WebView {
	
	private final static String version = "7.3.0";
	private static final String LOGTAG = "CarmWebView->";
	
	private CARMWebViewClient mCarmWebViewClient = null;
	

	public CARMWebView(Context context) {
		super(context);
	}

	public CARMWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void init(Activity mActivity, String baseurl, String loading_msg,
			String get_m_id, String get_m_owner_id, String get_user_id, String get_platform_id,
			String get_api_key, String get_app_key, String get_timeout, boolean use_point_manage) {

		Log.d(LOGTAG, "CARWebView:Ver " + version);
		
		CARCheck check = new CARCheck(mActivity.getApplicationContext());
		if (check.isSuperUserCustomized()) {
			Log.d(LOGTAG, "super user customized");
			return;
		}
		// The one-time key is read from static state in CARController, so it must be set before
		// init is called with point management on.
		if (use_point_manage && CARController.upm_prms._onetime_key == null) {
			Log.d(LOGTAG, "nothing onetime key... ");
			return;
		}
		mCarmWebViewClient = new CARMWebViewClient(mActivity, loading_msg, get_m_id,
				get_m_owner_id, get_user_id, get_platform_id, get_api_key, get_app_key, get_timeout);
		if (use_point_manage) mCarmWebViewClient.usePointManage();
		setWebViewClient(mCarmWebViewClient);

		setWebChromeClient(new WebChromeClient());
		getSettings().setBuiltInZoomControls(true);
		getSettings().setSupportZoom(true);

		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		
		// With point management, the plain chrome client set above is replaced by one whose alert
		// handler calls the default, because the last setWebChromeClient call wins.
		if (use_point_manage) {
			setWebChromeClient(new WebChromeClient() {
			      public boolean onJsAlert(
			          WebView view, String url, String message, JsResult result) {
			        
			        return super.onJsAlert(view, url, message, result);
			      }
			    });
		}

		// LOAD_NO_CACHE skips the cache and loads from the network, so each page reflects the
		// server's current state.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		this.loadUrl(baseurl);
	}
	
	public void dismissDialog() {
		if (mCarmWebViewClient != null) {
			try {
				mCarmWebViewClient.dismissDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
