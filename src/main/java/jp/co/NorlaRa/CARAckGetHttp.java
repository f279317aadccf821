/*
 * Wraps Apache HttpClient for a single GET. setUrl must be called first, and setHttpConnection
 * then executes the request and keeps the response in mResponse. isResponseOk, getHttpHeaderDate
 * and getContent all read that stored response. Each connection builds its own DefaultHttpClient,
 * so requests share only this instance's two fields.
 */
package jp.co.NorlaRa;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CARAckGetHttp {
	protected String mUrl;
	protected HttpResponse mResponse;

	private static final boolean isDebug = false;

	private static final String LOGTAG = "CARAckGetHttp->";
	
	/**
	  * 接続先URLのセット
	  * @param [in] url:Get先URL
	  */	
	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * タイムアウト3000msで接続する
	 * @throws Exception       ログ出力用
	 */		
	public void setHttpConnection() throws Exception{
		// The 3000 ms timeout applies both to connecting and to waiting for data.
		setHttpConnection(3000);
	}
	/**
	 * @param [in]  timeout    タイムアウト
	 * @throws Exception       ログ出力用
	 */	
	public void setHttpConnection(int timeout) throws Exception {		
		try{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);
			HttpGet httpGet = new HttpGet(mUrl);
			mResponse = httpClient.execute(httpGet);
		} catch (SSLPeerUnverifiedException e) {
			// An SSL peer verification failure is swallowed, and mResponse keeps its earlier
			// value, null on a fresh instance. A following isResponseOk or getHttpHeaderDate then
			// throws instead.
			Log.d(LOGTAG,"mResponse:"+mResponse);
			return;
		} catch (Exception e) {
			Log.d(LOGTAG,makeLogMsg("CONNECT ERROR"));
			throw e;
		}
	}
	/**
	 * レスポンスのステータスチェック
	 * @throws Exception       ログ出力用
	 */	
	public void isResponseOk() throws Exception {
		// HTTPステータスコード取得
		int statusCode = mResponse.getStatusLine().getStatusCode();
		// HTTP通信に失敗
		if(statusCode != 200){
			Log.d(LOGTAG,makeLogMsg("RESPONSE IS NOT OK"));
			// Any status other than exactly 200, including other 2xx codes, is treated as failure.
			throw new Exception("status code:" + statusCode);
		}
	}

	/**
	 * ヘッダ日時情報取得
	 * @return ヘッダ日時情報 
	 * @throws Exception       ログ出力用
	 */	
	public String getHttpHeaderDate() throws Exception{
		// Only the first Date header is used, and its raw string is returned for the caller to
		// parse.
		Header date = mResponse.getFirstHeader("Date");
		if (date == null) {
			Log.d(LOGTAG,makeLogMsg("NO EXIST HEADER:DATE"));
			throw new Exception("HttpHeader:Date is Null");
		}
		return date.getValue();
	}

	/**
	 * HTTP GET URLコンテント取得
	 * @return コンテント文字列 
	 * @throws Exception       ログ出力用
	 */	
	public String getContent() throws Exception{
		
		String retVal = null;
		ByteArrayOutputStream bos = null;
		
		try {
			bos = new ByteArrayOutputStream();
			mResponse.getEntity().writeTo(bos);
			// The bytes are converted with the platform default charset.
			retVal = bos.toString();
		} catch (Exception e) {
			Log.d(LOGTAG,makeLogMsg("HTTP　GET　CONTENT　ERROR"));
			throw e;
		}finally{
			if(bos != null){
				try {
					bos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}	
			}	
		}
		
		return retVal;
		
	}
	/**
	 * makeLogMsg ログメッセージ作成
	 * @param msg     実行されているメソッド・エラー名
	 * @return logStr ログ出力メッセージ
	 */	
	private String makeLogMsg(String msg) {
		return "msg:" + msg;
	}
}
