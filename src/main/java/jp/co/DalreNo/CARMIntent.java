/*
 * Hosts an ad offer page full screen. onCreate reads launch parameters from the Intent and stops
 * early on a rooted device or incomplete input. Otherwise it starts a CARMApiCall that loads the
 * page into a CARMWebView, below an optional back button, while a spinner shows. The page can
 * request a native video through playVideoAd, which overlays a CARMVideoAdView and reports start
 * and end back to the page through JavaScript calls. Playback state and position are saved in
 * onSaveInstanceState and replayed by onCreate after recreation, and the back key walks web
 * history unless a video is showing.
 */
package jp.co.DalreNo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.CAReward_Common.CARCheck;

public class CARMIntent extends Activity implements View.OnClickListener {
	public static final String LOGTAG = "CARMIntent->";
	private CARMWebView mCARMWebView;
	private CARMVideoAdView mVideoAdView;
	private String get_url;
	private String get_m_id;
	private String get_m_owner_id;
	private String get_user_id;
	private String get_platform_id;
	private String get_api_key;
	private String get_app_key;
	private String get_loading_msg;
	private String get_timeout;
	private String get_dpid;
	private String get_deviceoutput;
	/**
	 * Static so that a new instance can cancel a call still running from an earlier instance
	 * before it starts its own.
	 */
	private static CARMApiCall apiCall = null;
	private ProgressDialog dialog = null;
	/**
	 * Stops playVideoAd from stacking a second overlay; it is set when a video starts and cleared
	 * only by the completion listener.
	 */
	private boolean isShowingVideo = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout linearLayout = new LinearLayout(this);

		linearLayout.setOrientation(LinearLayout.VERTICAL);
		mCARMWebView = new CARMWebView(this);

		Intent intent = getIntent();
		String btnValue = null;
		int bkColor = -1;
		int gravity = -1;
		boolean cancelable = false;
		// The content view is set before the rooted-device check, so an early return still leaves
		// an empty layout on screen.
		setContentView(linearLayout);
		CARCheck check = new CARCheck(getApplicationContext());
		// When isSuperUserCustomized reports true, nothing is loaded and the Activity stays open
		// with an empty layout.
		if (check.isSuperUserCustomized()) {
			Log.d(LOGTAG, "super user customized");
			return;
		}
		setInitPrm(intent);
		cancelable = intent.getBooleanExtra("cancelable", false);
		boolean showButton = intent.getBooleanExtra("show_button", false);
		if (showButton) {
			btnValue = intent.getStringExtra("button_string");
			// bk_color defaults to 0, which is fully transparent, and gravity defaults to LEFT.
			bkColor = intent.getIntExtra("bk_color", 0);
			gravity = intent.getIntExtra("button_gravity", Gravity.LEFT);

			if (btnValue == null || "".equals(btnValue)) {
				btnValue = "戻る";
			}
			linearLayout.addView(makeButtonArea(btnValue, bkColor, gravity));
		}
		// These overwrite whatever setInitPrm read from the Intent, so chkInput always sees
		// platform "3" and a timeout of "10000", which parses.
		get_platform_id = "3";
		get_timeout = "10000";
		if (!chkInput()) {
			return;
		}
		// Appends the flag with the right separator: "page?a=1" becomes "page?a=1&video_native=1"
		// and "page" becomes "page?video_native=1". The changed URL is written back into the
		// Intent, and that Intent is what CARMApiCall receives.
		if (get_url.indexOf("?") != -1) {
			get_url = get_url + "&";
		} else {
			get_url = get_url + "?";
		}
		get_url = get_url + "video_native=1";
		intent.putExtra("url", get_url);

		showLog();

		if (apiCall != null) {
			apiCall.cancel(true);
		}
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(get_loading_msg);
		dialog.setCancelable(cancelable);
		apiCall = new CARMApiCall(intent, this, linearLayout, mCARMWebView,
				dialog, savedInstanceState);
		dialog.show();
		apiCall.execute();
		// After recreation, a video that was playing when state was saved is replayed from its
		// saved URL and moved to its saved millisecond position. playVideoAd creates mVideoAdView,
		// so seekTo must come after it.
		if(savedInstanceState!=null){
			boolean videoPlaying = savedInstanceState.getBoolean("VIDEO_PLAYING");
			if(videoPlaying==true){
				String url = savedInstanceState.getString("VIDEO_URL");
				playVideoAd(url);
				mVideoAdView.seekTo(savedInstanceState.getInt("VIDEO_CURRENT_POSITION"));
			}
		}
	}

	/**
	 * Builds a horizontal strip holding one wrap-content button, whose click ends the Activity
	 * through onClick; gravity places the button inside the strip.
	 */
	private LinearLayout makeButtonArea(String btnValue, int bkColor, int gravity) {
		LinearLayout buttonArea = new LinearLayout(this);
		Button button = new Button(this);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonArea.setGravity(gravity);
		buttonArea.setBackgroundColor(bkColor);
		buttonArea.setOrientation(LinearLayout.HORIZONTAL);
		button.setText(btnValue);
		button.setLayoutParams(buttonParams);
		button.setOnClickListener(this);
		buttonArea.addView(button);
		return buttonArea;
	}

	public void setWebView(CARMWebView mCARMWebView) {
		this.mCARMWebView = mCARMWebView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// dialog is still null if onCreate returned early; the resulting exception is caught and
		// printed.
		mCARMWebView.dismissDialog();
		try {
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Reloads the page when the user comes back after onStop; if no web view exists, the
		// Activity finishes instead.
		if (mCARMWebView != null) {
			mCARMWebView.reload();
		} else {
			finish();
		}

	}

	@Override
	public void onDestroy() {
		if (mCARMWebView != null) {
			mCARMWebView.destroy();
		}
		super.onDestroy();
	}

	private void showLog() {
		Log.d(LOGTAG, "url:" + get_url);
		Log.d(LOGTAG, "m_id:" + get_m_id);
		Log.d(LOGTAG, "m_owner_id:" + get_m_owner_id);
		Log.d(LOGTAG, "user_id:" + get_user_id);
		// keys are not written out in clear text
		Log.d(LOGTAG, "api_key:" + (get_api_key == null ? null : "****"));
		Log.d(LOGTAG, "app_key:" + (get_app_key == null ? null : "****"));
		Log.d(LOGTAG, "loading_msg:" + get_loading_msg);
		Log.d(LOGTAG, "get_dpid:" + get_dpid);
		Log.d(LOGTAG, "get_deviceoutput:" + get_deviceoutput);
	}

	private void setInitPrm(Intent intent) {
		get_url = intent.getStringExtra("url");
		get_m_id = intent.getStringExtra("m_id");
		get_m_owner_id = intent.getStringExtra("m_owner_id");
		get_user_id = intent.getStringExtra("user_id");
		get_platform_id = intent.getStringExtra("platform_id");
		get_api_key = intent.getStringExtra("api_key");
		get_app_key = intent.getStringExtra("app_key");
		get_loading_msg = intent.getStringExtra("loading_msg");
		get_timeout = intent.getStringExtra("timeout");
		get_dpid = intent.getStringExtra("dpid");
		get_deviceoutput = intent.getStringExtra("deviceout");
	}

	/**
	 * Returns false at the first bad value and logs which one it was. url, m_id, m_owner_id,
	 * user_id, api_key and app_key must be non-null and non-empty, and timeout must parse as an
	 * int. platform_id and timeout get no null test because onCreate sets both before calling
	 * this.
	 */
	private boolean chkInput() {
		if (get_url == null || get_url.length() <= 0) {
			Log.d(LOGTAG, "url is null");
			return false;
		}
		if (get_m_id == null || get_m_id.length() <= 0) {
			Log.d(LOGTAG, "m_id is null");
			return false;
		}
		if (get_m_owner_id == null || get_m_owner_id.length() <= 0) {
			Log.d(LOGTAG, "m_owner_id is null");
			return false;
		}
		if (get_user_id == null || get_user_id.length() <= 0) {
			Log.d(LOGTAG, "user_id is null");
			return false;
		}
		if (get_platform_id.length() <= 0) {
			Log.d(LOGTAG, "platform_id is null");
			return false;
		}
		if (get_api_key == null || get_api_key.length() <= 0) {
			Log.d(LOGTAG, "api_key is null");
			return false;
		}
		if (get_app_key == null || get_app_key.length() <= 0) {
			Log.d(LOGTAG, "app_key is null");
			return false;
		}
		if (get_timeout.length() <= 0) {
			Log.d(LOGTAG, "timeout is null");
			return false;
		}
		try {
			Integer.parseInt(get_timeout);
		} catch (Exception e) {
			Log.d(LOGTAG, "timeout is invalid");
			return false;
		}
		return true;
	}

	public void onClick(View v) {
		finish();
	}
	/**
	 * Shows a spinner, lays a full-screen CARMVideoAdView over the existing layout and starts
	 * loading the URL; a call made while a video is showing is ignored. Once the video is
	 * prepared, the spinner closes and the page's moviePlay() runs. On completion the view is
	 * removed, movieFinished() runs and another video may start.
	 */
	public void playVideoAd(String url){
		if(isShowingVideo) return;
		
		isShowingVideo = true;
		try {
			dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(get_loading_msg);
			dialog.setCancelable(false);
			dialog.show();

			mVideoAdView = new CARMVideoAdView(this);
			this.addContentView(mVideoAdView,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT));
			mVideoAdView
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							dialog.dismiss();
							mCARMWebView.loadUrl("javascript:moviePlay()");
						}
					});
			mVideoAdView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							ViewGroup parent = (ViewGroup) mVideoAdView
									.getParent();
							parent.removeView(mVideoAdView);
							mCARMWebView.loadUrl("javascript:movieFinished()");
							isShowingVideo = false;
						}
					});
			mVideoAdView.setVideoUrlString(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Saves the web view history and, when a video view exists, its URL and current position.
	 * VIDEO_PLAYING is always written, and it is false when there is no video view.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mCARMWebView.saveState(outState);
		
		boolean videoPlaying = false;
		if(mVideoAdView!=null){
			videoPlaying = mVideoAdView.getVideoPlaying();
			outState.putString("VIDEO_URL", mVideoAdView.getVideoUrlString());
			outState.putInt("VIDEO_CURRENT_POSITION", mVideoAdView.getCurrentPosition());
		}
		outState.putBoolean("VIDEO_PLAYING", videoPlaying);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back pressed while a video is showing returns false without calling super, so the
		// default back handling is skipped. Otherwise back steps through web history before
		// falling through to the default.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isShowingVideo) {
				return false;
			}else if (mCARMWebView.canGoBack()) {
				mCARMWebView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
