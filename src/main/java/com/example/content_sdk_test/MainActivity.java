/*
 * Sets static measurement settings on CARController, reports the app launch, and fills a form of
 * edit fields with test values. A worker thread then runs a root check, a series of CARMCommon
 * network and UUID calls, and an installed-package listing. It gathers every result into one
 * string that is shown in textLog on the UI thread. The button copies the current field values
 * into an Intent that starts the CARMIntent activity. The edit fields are the only input that the
 * thread and the click handler share.
 */
package com.example.content_sdk_test;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import jp.co.NorlaRa.CARController;
import jp.co.CAReward_Common.CARCheck;
import jp.co.DalreNo.CARMCommon;
import jp.co.DalreNo.CARMIntent;

public class MainActivity extends Activity {

    /**
     * Form fields are bound in onCreate after setContentView and are null before then. Both the
     * worker thread and the click handler read their text.
     */
    public EditText edtPlatformId;
    public EditText edtOwnerId;
    public EditText edtMid;
    public EditText edtUserId;
    public EditText edtUrl;
    public EditText edtApiKey;
    public EditText edtAppKey;
    public EditText edtLoadingMsg;
    public EditText edtTimeout;
    public Button btnContent;
    public TextView textLog;
    
    /**
     * TargetApi only silences the lint check for the StrictMode call. The SDK_INT test below is
     * what keeps that call from running on older versions.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 起動時はキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_main);

        //****** リワードアプリ測定用のパラメータ ******//
        // ACKで使用するAppKey
        CARController.appkey = "ack_appkey";
        // アプリで使用するCID
        CARController.cid = "cid";
        // アプリで使用するPID
        CARController.pid = "1";

        CARController.mcwait = false; // 広告とアイコンを同時に取得するかどうか
        CARController.nor = 1; // 1日あたりの接続回数
        CARController.cpi = "1"; // 反応アプリ用の設定
        CARController.analytics = false; // Google Analytics 連携 (true/false)
        //**********************************************************//
        // アプリ起動通知
        CARController.notifyAppLaunch(getApplicationContext(), getIntent());

		// メインスレッドでの通信を許可する
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// The CARMCommon calls below run on a thread of their own, so that a slow server does not
			// hold up the screen.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build() );
		}

        // findViewById finds these views only because setContentView ran first. Moving these lines
        // above it would leave every field null.
        edtPlatformId = (EditText)findViewById(R.id.edtPlatformId);
        edtOwnerId = (EditText)findViewById(R.id.edtOwnerId);
        edtMid = (EditText)findViewById(R.id.edtMid);
        edtUserId = (EditText)findViewById(R.id.edtUserId);
        edtUrl = (EditText)findViewById(R.id.edtUrl);
        edtApiKey = (EditText)findViewById(R.id.edtApiKey);
        edtAppKey = (EditText)findViewById(R.id.edtAppKey);
        edtLoadingMsg = (EditText)findViewById(R.id.edtLoadingMsg);
        edtTimeout = (EditText)findViewById(R.id.edtTimeout);
        btnContent = (Button)findViewById(R.id.btnContent);
        textLog = (TextView)findViewById(R.id.textLog);
        
        // テストデータ
        edtPlatformId.setText("0");

        // Several fields are set more than once, and only the last value sticks. The form starts
        // with owner id 51, mid 282, user id CAR and the port-8001 URL.
        edtOwnerId.setText("10");
        edtOwnerId.setText("328");
        edtMid.setText("1805");
        edtUserId.setText("CAR20130118001");
        edtApiKey.setText("API_KEY_PLACEHOLDER_1");
        edtUrl.setText("http://media.example/spg/sp/328/1805/index.php");

        edtOwnerId.setText("51");
        edtMid.setText("282");
        edtUserId.setText("CAR");
        edtApiKey.setText("API_KEY_PLACEHOLDER_2");
        edtUrl.setText("http://app.example/apl/android/ameba/index.php");

        edtUrl.setText("http://media.example:8001/spg/sp/ad/_test/beeline_smurf/index.php");

        edtAppKey.setText("APP_KEY_PLACEHOLDER");
        edtLoadingMsg.setText("Now Loading...");
        edtTimeout.setText("30000");

        // The thread starts right after the fields are filled, so it works on the test values
        // above, not on later edits.
        new Thread(new Runnable() {
            @Override
            public void run() {
        // LOG collects each section under a dashed heading, in the order the calls run, and is
        // shown only once at the end.
        String LOG = "";
        
        // *** Root化チェック ***
        CARCheck carCheck = new CARCheck(MainActivity.this.getApplicationContext());
        if(carCheck.isSuperUserCustomized()){
        	LOG += "Root化:" + "true" + "\n"; 
        }else{
        	LOG += "Root化:" + "false" + "\n";
        }
        
    	final CARMCommon mcomm = new CARMCommon();
        
    	// *** サーバ日時取得 ***
		LOG += "--- サーバ日時 -----" + "\n"; 
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, which would
        // end the thread before anything is shown. The prefilled 30000 keeps startup clear of
        // that. The same value goes to every call here that takes a timeout.
        int int_timeout = Integer.parseInt(edtTimeout.getText().toString());
    	String http_date = mcomm.getHttpDate(int_timeout);
    	LOG += http_date + "\n"; 
        
    	// *** 接続テスト ***
		LOG += "--- appテスト接続 -----" + "\n"; 
    	String http_result = mcomm.getHttpResult("http://app.example:8001/apl/android/ameba_test/aaa.html", int_timeout);
    	LOG += http_result + "\n"; 
        
    	// *** get UUID key ***
		LOG += "--- new uuid -----" + "\n"; 
        // Each UUID lookup returns up to four strings, and every index is checked against length
        // before use. A two-element result logs only new_uuid and new_uuid_dec, and a null result
        // logs a single null line.
        String[] new_uuid = mcomm.getUuid(edtAppKey.getText().toString(), int_timeout);
        if (new_uuid != null && new_uuid.length > 0) LOG += "new_uuid:" + new_uuid[0] + "\n";
        if (new_uuid != null && new_uuid.length > 1) LOG += "new_uuid_dec:" + new_uuid[1] + "\n";
        if (new_uuid != null && new_uuid.length > 2) LOG += "new_uuid_uuid:" + new_uuid[2] + "\n";
        if (new_uuid != null && new_uuid.length > 3) LOG += "new_uuid_date:" + new_uuid[3] + "\n";
        if (new_uuid == null) LOG += "new_uuid:null" + "\n"; 

		LOG += "--- HTTP uuid -----" + "\n"; 
        // Takes owner id, user id, platform id and app key in that order, plus the shared timeout.
        String[] http_uuid = mcomm.getUuidHttp(edtOwnerId.getText().toString(), edtUserId.getText().toString(), edtPlatformId.getText().toString(), edtAppKey.getText().toString(), int_timeout);
        if (http_uuid != null && http_uuid.length > 0) LOG += "http_uuid:" + http_uuid[0] + "\n";
        if (http_uuid != null && http_uuid.length > 1) LOG += "http_uuid_dec:" + http_uuid[1] + "\n";
        if (http_uuid != null && http_uuid.length > 2) LOG += "http_uuid_uuid:" + http_uuid[2] + "\n";
        if (http_uuid != null && http_uuid.length > 3) LOG += "http_uuid_date:" + http_uuid[3] + "\n";
        if (http_uuid == null) LOG += "http_uuid:null" + "\n"; 
    	
		LOG += "--- SharedPreferences uuid -----" + "\n"; 
        // Unlike the two lookups above, this one takes the application context and the app key but
        // no timeout.
        String[] spf_uuid = mcomm.getUuidSpf(MainActivity.this.getApplicationContext(), edtAppKey.getText().toString());
        if (spf_uuid != null && spf_uuid.length > 0) LOG += "spf_uuid:" + spf_uuid[0] + "\n";
        if (spf_uuid != null && spf_uuid.length > 1) LOG += "spf_uuid_dec:" + spf_uuid[1] + "\n";
        if (spf_uuid != null && spf_uuid.length > 2) LOG += "spf_uuid_uuid:" + spf_uuid[2] + "\n";
        if (spf_uuid != null && spf_uuid.length > 3) LOG += "spf_uuid_date:" + spf_uuid[3] + "\n";
        if (spf_uuid == null) LOG += "spf_uuid:null" + "\n"; 
        
        // *** インストール済アプリ取得 ***
		LOG += "--- インストール済パッケージ -----" + "\n"; 
	    final PackageManager pm = MainActivity.this.getPackageManager();
	    // GET_META_DATA asks for meta-data in each ApplicationInfo, though only packageName is
	    // logged. The list is copied to an array and logged one package per line, in list order.
	    final List<ApplicationInfo> alist = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	    ApplicationInfo[] apps =  alist.toArray(new ApplicationInfo[0]);
	    for (int i = 0; i < apps.length; ++i) {
			// ログ出力
	        LOG += apps[i].packageName + "\n"; 
	    }
        
        // LOG is reassigned throughout, so the anonymous Runnable below cannot capture it. This
        // final copy is what that Runnable reads.
        final String log = LOG;
        // Views may only be changed on the UI thread, so the finished text is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textLog.setText(log);
            }
        });
            }
        }).start();
 
        
        btnContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                // Values are read at click time, so edits made in the form reach CARMIntent. Every
                // field is passed as a String, timeout included, while show_button is a boolean.
                Intent intent = new Intent(MainActivity.this, CARMIntent.class);
                intent.putExtra("m_id", edtMid.getText().toString());
                intent.putExtra("m_owner_id", edtOwnerId.getText().toString());
                intent.putExtra("user_id", edtUserId.getText().toString());
                intent.putExtra("platform_id", edtPlatformId.getText().toString());
                intent.putExtra("url", edtUrl.getText().toString());
                intent.putExtra("api_key", edtApiKey.getText().toString());
                intent.putExtra("app_key", edtAppKey.getText().toString());
                intent.putExtra("loading_msg", edtLoadingMsg.getText().toString());
                intent.putExtra("timeout", edtTimeout.getText().toString());
                intent.putExtra("show_button", true);
                intent.putExtra("button_string", "もどるボタン");
                

                // bk_color and button_gravity are int extras taken from the Color and Gravity
                // constants.
                intent.putExtra("bk_color", Color.BLUE);
                intent.putExtra("button_gravity", Gravity.RIGHT);
                
                startActivity(intent);
            }
        });
    }
}
