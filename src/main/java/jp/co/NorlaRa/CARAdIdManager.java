/*
 * Fetches the advertising ID and limit-ad-tracking flag through Idfa on a background thread and
 * holds them in a process-wide singleton. start must be called on the main thread. It launches a
 * CARAdIdThread, which writes status, flag and ID through the synchronized setters and then posts
 * listener.onSDKReady back to the main thread. Callers read getStatus, getAdId and
 * getLimitAdTrackingEnabled afterwards. Status stays GPS_ADVERTISING_RUNNING (0) until the thread
 * records a result, and it stays 0 if Idfa.execute returns false.
 */
package jp.co.NorlaRa;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import jp.co.cyberagent.adteck.Idfa;
import jp.co.cyberagent.adteck.SDK;

public class CARAdIdManager {
	// ステータス
	public static final int GPS_ADVERTISING_RUNNING       = 0;  // GPS広告ID実行中
	public static final int GPS_OK                        = 1;  // GPS広告ID取得済み 
	public static final int GPS_CALL_MAIN_THEREAD_ERR    = -1;  // GPS広告ID(例外)：メインスレッド以外からの実行
	public static final int GPS_NOT_INSTALLED_ERR        = -2;  // GPS広告ID無し：GooglePlayServicesアプリがインストールされていない
	public static final int GPS_OLD_VERSION_ERR           = -3; // GPS広告ID無し：GooglePlayServicesアプリが古いバージョン
	public static final int GPS_NOT_AVAILABLE_ERR         = -4; // GPS広告ID無し：GooglePlayServicesアプリが見つからない／現在利用できない
	public static final int GPS_UNEXCEPTED_ERR            = -5; // GPS広告ID(例外)：予期せぬエラー
	
	// シングルトン
	private static CARAdIdManager instance = null;
	
	// 内部データ
	private int status = GPS_ADVERTISING_RUNNING;
	private boolean isLimitAdTrackingEnabled = false;
	private String adId = "";

	// コンテキスト、コールバック
	private Context context;
	private SDK.Listener listener;

	protected synchronized void setAdId(String identifier) {
		this.adId = identifier;
	}
	
	public synchronized String getAdId(){
		// With limit ad tracking on, an empty string is returned even if an ID was stored earlier.
		if(isLimitAdTrackingEnabled){
			return "";
		}
		
		return this.adId;
	}
	
	protected synchronized void setStatus(int status) {
		this.status = status;
	}

	public synchronized int getStatus() {
		return this.status;
	}

	protected synchronized void setLimitAdTrackingEnabled(boolean isLimitAdTrackingEnabled){
		this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
	}
	
	/**
	 * The flag is returned as the string "1" or "0".
	 */
	public synchronized String getLimitAdTrackingEnabled(){
		// サーバ側がstringなのでstringで返却
		
		if(isLimitAdTrackingEnabled){
			return "1";
		}else{
			return "0";
		}
	}
	
	private CARAdIdManager(Context context, SDK.Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * The context and listener from the first call are kept. Later calls return that same instance
	 * and ignore their arguments.
	 */
	public synchronized static CARAdIdManager getInstance(Context context, SDK.Listener listener) {
		if (instance == null) {
			instance = new CARAdIdManager(context, listener);
		}
		return instance;
	}
	
	public synchronized boolean start() {
		
		// メインスレッド以外からコールは許可しない
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Off the main thread nothing is started and no onSDKReady callback will come. The
			// same holds for a null context or listener below.
			return false;
		}

		// 必要な情報が不足している場合、実行しない
		if (context == null) {
			return false;
		}
		if (listener == null) {
			return false;
		}

		// The thread's Handler field is initialised while its constructor runs here on the main
		// thread, which binds the final callback to the main looper.
		Runnable runner = new CARAdIdThread(this, listener);
		Thread thread = new Thread(runner);
		// Each call starts a new thread, so repeated calls fetch again and overwrite the stored
		// values.
		thread.start();
		
		return true;
	}
	
	private class CARAdIdThread implements Runnable {
		
		final Handler handler = new Handler();
		final SDK.Listener callback;

		private CARAdIdManager manager = null;

		public CARAdIdThread(CARAdIdManager manager, SDK.Listener listener) {
			callback = listener;
			this.manager = manager;
		}

		@Override
		public void run() {
			// Each catch maps one exception type to a negative status: IllegalStateException gives
			// -1, the repairable exception -2, IOException -3, the not-available exception -4, and
			// anything else -5.
			try {
				// When Idfa.execute returns false, the thread ends with status still 0. The
				// finally block still fires the callback.
				if (!Idfa.execute(manager.context)) {
					return;
				}
				
				// LimitAdTracking&Id取得
				
				setLimitAdTrackingEnabled(Idfa.isLimitAdTrackingEnabled(manager.context));
				// These two calls go to the enclosing instance, which is the same object passed in
				// as manager.
				setStatus(CARAdIdManager.GPS_OK);
				if (!manager.isLimitAdTrackingEnabled) {
					// The ID is stored only when tracking isn't limited. Otherwise adId keeps its
					// previous value, which getAdId hides anyway.
					manager.setAdId(Idfa.getId(manager.context));
				}
			} catch (IllegalStateException e) {
				// call function on main thread:Error
				manager.setStatus(CARAdIdManager.GPS_CALL_MAIN_THEREAD_ERR);
				Log.e(CARAckCommon.LOGTAG, String.valueOf(e.getLocalizedMessage()));
				return;
			} catch (GooglePlayServicesRepairableException e) {
				// Check AppVersion:GooglePlayServices:Error
				manager.setStatus(CARAdIdManager.GPS_NOT_INSTALLED_ERR);
				Log.e(CARAckCommon.LOGTAG, String.valueOf(e.getLocalizedMessage()));
				return;
			} catch (IOException e) {
				// Check Network Environment:Error
				manager.setStatus(CARAdIdManager.GPS_OLD_VERSION_ERR);
				Log.e(CARAckCommon.LOGTAG, String.valueOf(e.getLocalizedMessage()));
				return;
			} catch (GooglePlayServicesNotAvailableException e) {
				// GooglePlayServices not available:Error
				manager.setStatus(CARAdIdManager.GPS_NOT_AVAILABLE_ERR);
				Log.e(CARAckCommon.LOGTAG, String.valueOf(e.getLocalizedMessage()));
				return;
			} catch (Exception e) {
				// Unexpected Error
				manager.setStatus(CARAdIdManager.GPS_UNEXCEPTED_ERR);
				Log.e(CARAckCommon.LOGTAG, String.valueOf(e.getLocalizedMessage()));
				return;
			} finally {
				// コールバック
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread for every outcome, including the early returns
						// in the catch blocks.
						callback.onSDKReady();
					}
				});
			}
		}
	}
}
