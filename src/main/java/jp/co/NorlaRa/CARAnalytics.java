/*
 * Dispatches incoming intents by their "mode" extra. Mode 1 goes to the CARAck superclass handler,
 * modes 2 to 7 go to onHandleAnalyticsEvent, and anything else is dropped. The analytics path
 * requires cid, uid, auid, stime, akind and snumber, builds a GET URL from them plus any params
 * map, and fires it through CARAckGetHttp without reading the response.
 */
package jp.co.NorlaRa;

import android.content.Intent;
import android.util.Log;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class CARAnalytics extends CARAck {
    
	public CARAnalytics() {
		super("CARAnalytics");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// 送信モード取得
		int mode = intent.getIntExtra("mode", 0);
		
		// 送信モード別振り分け
        switch (mode) {
        case CARAckCommon.MODE_APP_LAUNCH: // 起動
        	super.onHandleIntent(intent);
        	break;
        case CARAckCommon.MODE_ANALYTICS_START:
        case CARAckCommon.MODE_ANALYTICS_END:
        case CARAckCommon.MODE_ANALYTICS_EVENT:
        case CARAckCommon.MODE_ANALYTICS_COMPLETE_PAYMENT:
        case CARAckCommon.MODE_ANALYTICS_COMPLETE_CONTBILL:
        case CARAckCommon.MODE_ANALYTICS_CANCEL_CONTBILL:
        	this.onHandleAnalyticsEvent(intent);
        	break;
        // 0 is the getIntExtra default, meaning the intent had no mode extra.
        case 0:
		default:
			break;
        }
		return;
	}
	
    /**
     * Analytics送信処理
     * @param [in]  intent  送信情報(以下のExtraを含む)<br>
     *   cid     App共通ID<br>
     *   uid     端末ユニークID<br>
     *   stime   端末内時間<br>
     *   auid    属性ユニークID<br>
     *   akind   アプリアクションのID<br>
     *   snumber クライアント設定のID<br>
     *   params  アクション情報<br>
     */
    private void onHandleAnalyticsEvent(Intent intent){
        Log.d(CARAckCommon.LOGTAG,"onHandleAnalyticsEvent Start");

    	String cid      = intent.getStringExtra("cid");
    	String uid      = intent.getStringExtra("uid");
    	String stime    = intent.getStringExtra("stime");
    	String auid     = intent.getStringExtra("auid");
    	int akind       = intent.getIntExtra("akind", 0);
    	int snumber     = intent.getIntExtra("snumber", 0);
    	// If present, params must be a HashMap. Any other serialized type throws
    	// ClassCastException here, outside the try block.
    	HashMap<String,String> params = (HashMap<String,String>)intent.getSerializableExtra("params");
    	
        // CCID
        if(cid == null || !(cid.length() > 0)){
            Log.d(CARAckCommon.LOGTAG,"cid has not been entered.");
            return;
        }
        // UID
        if(uid == null || !(uid.length() > 0)){
            Log.d(CARAckCommon.LOGTAG,"uid has not been entered.");
            return;
        }
        // AUID
        if(auid == null || !(auid.length() > 0)){
            Log.d(CARAckCommon.LOGTAG,"auid has not been entered.");
            return;
        }
        // STIME
        if(stime == null || !(stime.length() > 0)){
            Log.d(CARAckCommon.LOGTAG,"stime has not been entered.");
            return;
        }
        // AKIND
        if(akind == 0){
            // akind and snumber both default to 0 when absent, so 0 is treated as missing and the
            // send is abandoned.
            Log.d(CARAckCommon.LOGTAG,"akind has not been entered.");
            return;
        }
        // SNUMBER
        if(snumber == 0){
            Log.d(CARAckCommon.LOGTAG,"snumber has not been entered.");
            return;
        }
        
        try {
            // Only auid and the param values are URL-encoded; cid, uid, stime and the param keys
            // go in raw. tid is uid and stime joined with no separator, so uid "U1" with stime
            // "123" gives tid=U1123. local_time is 17 digits including milliseconds, in the
            // device's default time zone.
            String url = CARAckCommon.ANALYTICS_SERVER_URL +       // 送信先URL
                         "cid="              + cid +               // CCID
                         "&tid="             + uid + stime +       // TID
                         "&uid="             + uid +               // UID
                         "&auid="            + URLEncoder.encode(auid, "utf-8") + // AUID
                         "&akind="           + akind +             // AKIND
                         "&snumber="         + snumber +           // SNUMBER
                         "&terminal_type="   + CARAckCommon.ANALYTICS_TERMINAL_TYPE + // TERMINAL_TYPE
                         "&local_time="      + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()); // LOCALTIME
            
            // パラメータがあれば追加
            if(params != null){
	            // HashMap iteration order is unspecified, so the extra parameters may appear in
	            // any order. A null value makes URLEncoder.encode throw, which skips the send.
	            Iterator<String> it = params.keySet().iterator();
	            while(it.hasNext()){
	                String key = it.next();
	                url += "&" + key + "=" + URLEncoder.encode(params.get(key), "utf-8");
	            }
            }
            
            // 送信実行
            CARAckGetHttp carAckGetHttp = new CARAckGetHttp();
            carAckGetHttp.setUrl(url);
            // Executing the GET is the whole send. The response status and body are never checked,
            // and any failure is only printed.
            carAckGetHttp.setHttpConnection();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return;
    }
}
