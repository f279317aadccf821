/*
 * Produces and stores two identifiers for the SDK. getUid returns a per-install UID, which is an
 * AES-encrypted string of a random UUID, the app key and a 14-digit yyyyMMddHHmmss install time.
 * It reconciles the caller's UID with the one kept in the NorlaRa preferences, keeps the one with
 * the older install time, and creates a new UID when neither exists. getAUid looks for an AUID in
 * this app's CAReward_AUid preferences, then in other installed packages' preferences, and creates
 * one if none is found. isValidUID and getInstallDate both slice the decrypted UID by the same
 * layout: 36 UUID characters, then the app key, then the date.
 */
package jp.co.NorlaRa;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.Time;
import android.util.Log;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.co.CAReward_Common.CARCipher;

import org.apache.http.impl.cookie.DateUtils;

public class CARAckCommon {

    public static final String LOGTAG = "CARewardAck->";    //ログ出力用TAG名
	
	// 送信モード
	public static final int MODE_APP_LAUNCH                  = 1; // 通常送信
	/**
	 * This and the next five modes (2 to 7) are routed by CARAnalytics to its analytics send. Mode
	 * 1 goes to the launch send, and 0 or any other value is ignored.
	 */
	public static final int MODE_ANALYTICS_START             = 2; // アプリ起動送信(初回アクセス)
	public static final int MODE_ANALYTICS_END               = 3; // アプリ終了(最終アクセス)
	public static final int MODE_ANALYTICS_EVENT             = 4; // 任意イベント
	public static final int MODE_ANALYTICS_COMPLETE_PAYMENT  = 5; // 課金完了
	public static final int MODE_ANALYTICS_COMPLETE_CONTBILL = 6; // 継続課金登録完了
	public static final int MODE_ANALYTICS_CANCEL_CONTBILL   = 7; // 継続課金解除
	
	// アナリクス送信関連
	public static final String ANALYTICS_SERVER_URL          = "https://stats.example/analytics.php?"; // アナリクス送信URL
	/**
	 * These are sent as the akind parameter. CARAnalytics drops a request whose akind is 0, so
	 * none of these may be 0.
	 */
	public static final int ANALYTICS_AKIND_ID_START         = 10;
	public static final int ANALYTICS_AKIND_ID_COMPLETE_PAYMENT  = 50;
	public static final int ANALYTICS_AKIND_ID_COMPLETE_CONTBILL = 60;
	public static final int ANALYTICS_AKIND_ID_CANCEL_CONTBILL   = 70;
	public static final int ANALYTICS_AKIND_ID_END           = 90;
	public static final int ANALYTICS_AKIND_ID_UNINSTALL     = 95;
	public static final String ANALYTICS_TERMINAL_TYPE          = "a"; // アナリクス送信用 ターミナルタイプ
	 
    /**
     * The preferences file and key that hold the encrypted UID, which getUid writes and both
     * getUid and _getUID read.
     */
    private static final String SPFNAME      = "NorlaRa";
    private static final String SPFTAG_UID   = "AckUId";
    /**
     * Only the HTTP Date header of this page is used, as the clock for a new UID's install time.
     */
    private static final String TIMEGETURL   = "https://clock.example/spg/time_check.html";
    public static final String  DPID         = "dpid";
    public static final int     PLATFORM     = 2; // ANDROID  2固定
    public static final String  DEVICEOUT    = "deviceout";
    
    
    // Auid共有関連
    private static final String SPF_AUID_NAME        = "CAReward_AUid";
    /**
     * The key inside the CAReward_AUid preferences file. The same file name is also opened in
     * other packages' contexts when searching for a shared AUID.
     */
    private static final String SPF_AUID_TAG_AUID    = "auid";

    /**
     * CARewardより生成したユニークIDを取得し返却する。<br> 
     * 生成済みのユニークIDが取得できた場合はその値を返却する。<br> 
     * 生成済みでない場合は新規にユニークIDを作成し、ローカルストレージに登録し返却する。<br> 
     * 
     * @param context [in] コンテキスト<br> 
     * @param uid     [in] UID<br> 
     * @param appKey  [in] AppKey<br> 
     * @return String : 生成されたユニークID<br> 
     */
    public String getUid(Context context, String uid, String appKey){
    	// Used only when a new UID has to be created.
    	CARAckGetHttp carAckGetHttp = new CARAckGetHttp();
    	SharedPreferences spf = context.getSharedPreferences(SPFNAME,Context.MODE_PRIVATE);
        
        // ローカルストレージに保存されたUIDを取得
        String storageUid = spf.getString(SPFTAG_UID, "");
        
        // When both UIDs exist, each must decrypt and carry this appKey, otherwise null is
        // returned. Dates are fixed-width 14-digit strings, so string order equals time order, and
        // a negative compareTo means the stored UID is older and is kept.
        if(isSet(uid) && isSet(storageUid)){
        	Log.d(LOGTAG,"UID,LocalStorageUID has");
        	if(!isValidUID(uid,appKey)){
        		Log.d(LOGTAG,"Invalid Error UID");
        		return null;
        	}
        	
        	if(!isValidUID(storageUid,appKey)){
        		Log.d(LOGTAG,"Invalid Error LocalStorage UID");
        		return null;
        	}
        	
        	// 引数と保存内容から日付情報を取得
        	String installDate1 = getInstallDate(uid, appKey);
        	String installDate2 = getInstallDate(storageUid, appKey);
        	
        	//比較して値が小さい方を保存
        	if(0 > installDate2.compareTo(installDate1))
        		uid = storageUid;
        }else if(isSet(uid) && !isSet(storageUid)){
        	// Only the argument exists: it must validate, and it is then written to storage below.
        	Log.d(LOGTAG,"UID has");
        	if(!isValidUID(uid,appKey)){
        		Log.d(LOGTAG,"Invalid Error UID");
        		return null;
        	}
        }else if(!isSet(uid) && isSet(storageUid)){
        	// Only the stored UID exists: it is adopted after it validates.
        	Log.d(LOGTAG,"LocalStorageUID has");
        	if(!isValidUID(storageUid,appKey)){
        		Log.d(LOGTAG,"Invalid Error LocalStorage UID");
        		return null;
        	}
        	
        	 uid = storageUid;
        }
        
        // 引数のUIDを使う場合はローカルストレージに保存
        if(isSet(uid) && !uid.equals(storageUid)){
        	// Writes whenever the chosen UID differs from storage, so an argument UID replaces the
        	// stored one. Nothing is written when storage already holds it.
        	SharedPreferences.Editor spfEditor = spf.edit();
        	spfEditor.putString(SPFTAG_UID,uid);
        	spfEditor.commit();
        }
        
        // ユニークIDが生成されていない場合は新規で作成する（始めて起動）
        if(!isSet(uid)){
	        // Neither source gave a non-empty UID. The install time is built first, then UUID +
	        // appKey + time is encrypted.
	        String installDate = null;
        	
			try {

				// サーバから時間を取得
				Log.d(LOGTAG,"Create UID");
				carAckGetHttp.setUrl(TIMEGETURL);
				carAckGetHttp.setHttpConnection();
				// A non-200 status, a missing Date header or a response that was never set all
				// throw here and fall through to the device-clock path in the catch.
				carAckGetHttp.isResponseOk();
	        	String currentDate = carAckGetHttp.getHttpHeaderDate();
	        	String[] formats = { "EEE, dd MMM yyyy HH:mm:ss zzz" };
	        	
	        	//取得した日付フォーマットに変換
	        	Date date =  DateUtils.parseDate(currentDate,formats);
	        	// DateUtils.formatDate renders in GMT, so adding 9 hours to the parsed instant
	        	// yields Tokyo wall-clock digits in the same 14-character form.
	        	Calendar cal = Calendar.getInstance(Locale.JAPAN);
	        	cal.setTime(date);
	        	
	        	//時間を変更 GMT→JST
	        	cal.add(Calendar.HOUR, 9);
	        	
	        	//システムに合わせた形式に変換
	        	installDate = DateUtils.formatDate(cal.getTime(), "yyyyMMddHHmmss");
			} catch (Exception e) {
				e.printStackTrace();
				//取得出来なかった場合は、システム時間とする 
				Time time = new Time("Asia/Tokyo");
				time.setToNow();
				// Time.month is 0-based, hence the +1. The output keeps the same 14-digit Tokyo
				// format as the server path, so compareTo ordering stays consistent.
				installDate = String.format("%04d%02d%02d%02d%02d%02d", time.year,time.month+1,time.monthDay,time.hour,time.minute,time.second);
			}
	        
	        Log.d(LOGTAG,"installDate:" + installDate);
        	
    		// UUID.toString gives 36 characters, and isValidUID and getInstallDate depend on that
    		// fixed length when slicing the decrypted UID.
    		String uuid=UUID.randomUUID().toString();			//UUIDを取得
			try {
				uid = CARCipher.getStrEncAES(uuid+appKey+installDate); 	//暗号化
			} catch (Exception e) {
				e.printStackTrace();
				// If encryption fails, null is returned and nothing is stored.
				return null;
			}
			
	        //生成したUIDはローカルストレージに保存
        	SharedPreferences.Editor spfEditor = spf.edit();
        	spfEditor.putString(SPFTAG_UID,uid);
        	spfEditor.commit();
        }
		// Null only after a failed validation or encryption. Otherwise this is the UID now held in
		// storage.
		return uid;
    }
    /**
     * ローカルストレージからUIDを取得する<br>
     * 
     * 間違ったuidを渡す場合があるため、
     * こちらを使用する場合は<br>
     * 認証を行うこと<br>
     * @param context
     * @return
     */
    public String _getUID(Context context) {

    	// Returns the stored UID URL-decoded, an empty string when none is stored, or null if
    	// decoding throws. No appKey check is made here.
    	SharedPreferences spf = context.getSharedPreferences(SPFNAME,Context.MODE_PRIVATE);
        // ローカルストレージに保存されたUIDを取得
    	String uid = null;
    	try {
			uid = URLDecoder.decode(spf.getString(SPFTAG_UID, ""), "UTF-8");
		} catch (Exception e) {
			Log.d(LOGTAG, "_getUID:" + e.getMessage());
		}
        return uid;
    }
    

    /**
     * 共有AUIDを取得する<br>
     * 
     * 共有される可能性のあるAUIDを保持しているパッケージから取得する<br>
     * １．アプリのパッケージからAUIDを取得し、存在すれば、その値を使う<br> 
     * ２．端末内の他のパッケージからAUIDを取得し、存在すれば、その値を使う<br> 
     * ３．どこからも取得できない場合は、新規生成<br> 
     * ４．自パッケージのSharedPreferenceにもAUIDを保存<br> 
     * 
     * @param context [in] コンテキスト<br> 
     * @return AUid : 共有AUid<br> 
     */
	public String getAUid(Context context) {
		//自分のパッケージ名からAUidを取得
		String auid = getAUidByPackage(context, context.getPackageName());
		
		//取得できた場合は返す
		if(!auid.equals("")) return auid;

		//取得できない場合は、端末内のパッケージを総当たり 
		auid = getAUidByApp(context);
		// A brand-new UUID is used only when no package on the device yields an AUID.
		if(auid.equals("")) auid = createAUid();
		
		//以後利用するため自分のパッケージのSharedPref.に書き込んでおく
		setAUidToSpf(context,auid);
		
		// Reached only when the AUID did not come from this app's own preferences. It is written
		// there first, so the next call returns on the first lookup.
		return auid;

	}
	/**
	 * 指定したパッケージからAUidを取得する<br> 
	 * 
	 * @param context     [in] コンテキスト<br> 
	 * @param packageName [in] packageName<br> 
	 * @return String : 取得出来たAUid
	 */
	private String getAUidByPackage(Context context,String packageName){
		// Returns an empty string both when the package context can't be created and when the key
		// is absent. Callers therefore test for empty, never null.
		Context pkgContext;
		//自分自身のパッケージの場合はそのまま、他のパッケージの場合は、そのパッケージに新しくコンテキストを作成
		if(packageName.equals(context.getPackageName())){
			pkgContext = context;
		}else{
			try {
				pkgContext = context.createPackageContext(packageName,Context.CONTEXT_IGNORE_SECURITY);
			} catch (Exception e) {
				return "";
				
			}
		}
		//AUidが格納されているSharedPreferenceを取得（無ければ新規）
		SharedPreferences spf = pkgContext.getSharedPreferences(SPF_AUID_NAME, Context.MODE_PRIVATE);
		// ローカルストレージに保存されたUIDを取得
		return spf.getString(SPF_AUID_TAG_AUID, "");
	}
	/**
	 * 手持ちのアプリをくまなく渡り歩いて、AUidを見つける<br> 
	 * 
	 * @param context [in] コンテキスト<br> 
	 * @return AUid : 取得出来たAUid
	 */
	private String getAUidByApp(Context context){
		// Packages are scanned in the order getInstalledApplications returns them, and the scan
		// stops at the first non-empty AUID.
		PackageManager pm = context.getPackageManager();
		String retAuid;
	
		//インストール済のアプリ一覧を取得しすべて回す
		List<ApplicationInfo> list = pm.getInstalledApplications(0);
		for(ApplicationInfo ai : list){
			//一覧からパッケージ名を取得しそのパッケージからAUidを取得
			retAuid = getAUidByPackage(context,ai.packageName);
			//取得できた場合は返す
			if(!retAuid.equals("")) return retAuid;
			
		}
		return "";
	}
	/**
	 * UUIDを作って、AUidを発行する<br> 
	 * 
	 * @return AUid : 発行されたAUid
	 */
	private String createAUid(){
		return UUID.randomUUID().toString();			//UUIDを取得
	}
	/**
	 * 指定のAUidを自分のパッケージのSharedPreferenceに書き込む<br>
	 * 
	 * @param context [in] コンテキスト<br> 
	 * @param auid    [in] AUid<br> 
	 */
	private void setAUidToSpf(Context context,String auid){
		// commit writes synchronously before the method returns.
		SharedPreferences spf = context.getSharedPreferences(SPF_AUID_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor spfEditor = spf.edit();
        spfEditor.putString(SPF_AUID_TAG_AUID,auid);
        spfEditor.commit();
	}
    /**
     * UIDの正当性を確認する<br> 
     * @param uid [in] UID<br> 
     * @param appKey  [in] AppKey<br> 
     * @return boolean :<br> 
     * true：正常なUID<br> 
     * false：不正なUID<br> 
     */
	private boolean isValidUID(String uid,String appKey){
		// A UID is valid when it decrypts and the characters from 36 up to 36+appKey.length equal
		// appKey. For example, an 8-character appKey is compared with characters 36 to 43. A
		// decrypted string that is too short makes substring throw, which also counts as invalid.
		try {
			// UIDの内容を展開
			String dec = CARCipher.getStrDecAES(uid);
			// 展開したUIDからappKeyを取得
			String key = dec.substring(36,appKey.length()+36);
			// 指定のappKeyと一致するか比較
			if(!key.equals(appKey)){
				// appKey不一致
				return false;
			}
		} catch (Exception e) {
			// 復号化失敗
			return false;
		}
    	
		return true;
	}
    /**
     * UIDから日付情報を取得する<br> 
     * @param uid [in] UID<br> 
     * @param appKey  [in] AppKey<br> 
     * @return String<br> 
     */
	private String getInstallDate(String uid,String appKey){
		// Everything after the 36 UUID characters and the appKey is the install date. An empty
		// string is returned if decryption or slicing throws.
		String installDate = "";
		try {
			String dec = CARCipher.getStrDecAES(uid);
			installDate = dec.substring(appKey.length()+36,dec.length());
		} catch (Exception e) {
			// 復号化失敗
		}
		
		return installDate;
	}

	/**
	 * True only for a non-null, non-empty string; a string of spaces counts as set.
	 */
	public static boolean isSet(String val) {
		try {
			if(val == null) return false;
			if(val.length() <= 0) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
