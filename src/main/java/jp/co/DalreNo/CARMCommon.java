/*
 * Provides HTTP and hashing helpers for the reward flow. getHttpResult performs a GET and returns
 * the trimmed body, or "" on any failure; getAction, getAfid, setUuidHttp and getUuidHttp build
 * their URLs and go through it. getUuid joins a random UUID, the app key and a timestamp and
 * encrypts the result with CARCipher. That encrypted string can be kept on the server through
 * setUuidHttp or in shared preferences through setUuidSpf, and read back by getUuidHttp or
 * getUuidSpf, which decrypt it and split it on the same app key. Except for encodeSHA1, failures
 * come back as "", false or null instead of exceptions.
 */
package jp.co.DalreNo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.text.format.Time;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.co.CAReward_Common.CARCipher;

import org.apache.http.impl.cookie.DateUtils;

public class CARMCommon {
	public static final String LOGTAG = "CARMCommon->";
	private static final String SPFNAME = "DalreNo";
	private static final String SPFTAG_UUID = "CARMUid";
	private static final String TIME_GET_URL = "https://time.adserver.example/spg/time_check.html";
	/**
	 * String.format templates; only the values each caller explicitly encodes are URL-encoded
	 * before insertion.
	 */
	private static final String API_UID_GET_URL = "https://api.adnetwork.example/reward/newapi/api_uid/ApiUidGet.php?platform_id=%s&m_owner_id=%s&m_user_id=%s&os=%s";
	private static final String API_UID_PUT_URL = "https://api.adnetwork.example/reward/newapi/api_uid/ApiUidPut.php?platform_id=%s&m_owner_id=%s&m_user_id=%s&os=%s&uuid=%s&date=%s";
	private static final String API_UID_OS = "a";
	private static final String AFID_GET_URL = "https://api.adnetwork.example/reward/newapi/api6/ApiGetId2.php?user_id=%s&m_id=%s&c_id=%s&key=%s";
	private static final String ACTION_URL = "https://adserver.example/ac/action.php?cid=%s&af=%s&uid=%s&pid=1&v=730&nosdk";

	/** Httpのgetリンク実行 **/
    // http_url:実行URL, timeout:Connectタイムアウト(ms)
	// 戻り値:http_result 取得した結果
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public String getHttpResult(String http_url, int timeout) {
		// The full URL, including any user id, goes to the log.
		Log.d(LOGTAG, "getHttpResult(" + http_url + "," + String.valueOf(timeout) + ")");

		String http_result = "";
		HttpURLConnection http = null;
		InputStream in = null;

		try {
			// Relaxes StrictMode for the calling thread so network I/O there raises no violation,
			// even on the main thread; the relaxed policy stays on that thread afterwards.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			URL url = new URL(http_url);
			http = (HttpURLConnection)url.openConnection();

			// HTTP GETの実行
			http.setRequestMethod("GET");
			// The same value bounds both connecting and each read.
			http.setConnectTimeout(timeout);
			http.setReadTimeout(timeout);
			http.connect();

			// コネクションからInputStreamを取得する
			in = http.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1; the whole body is buffered in
			// memory.
			while ((len = in.read(b)) > 0) {
				out.write(b, 0, len);
			}
			in.close();

			http.disconnect();

			// 取得した文字列をStringに変換する
			String body = new String(out.toByteArray());
			http_result = body.trim();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Also covers the exception path, where the earlier close and disconnect were never
			// reached; errors while closing are ignored.
			try {
				if (http != null) {
					http.disconnect();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {}
		}

		return http_result;
	}

    /** サーバ時間取得 **/
	// timeout:getHttpDateのタイムアウト(ms)
	// 戻り値:http_date サーバ時間
	public String getHttpDate(int timeout) {
		// Reads only the response's Date header; the body is never read.
		Log.d(LOGTAG, "getHttpDate(" + String.valueOf(timeout) + ")");

		String http_date = "";
		HttpURLConnection http = null;

		try {
			URL url = new URL(TIME_GET_URL);
			http = (HttpURLConnection)url.openConnection();

			// HTTP GETの実行
			http.setRequestMethod("GET");
			http.setConnectTimeout(timeout);
			http.setReadTimeout(timeout);
			http.connect();

			// Dateを取得
			String currentDate = http.getHeaderField("Date");
			Log.d(LOGTAG, "currentDate:" + currentDate);

			// 日本時間に変換
			String[] buf = {"EEE, dd MMM yyyy HH:mm:ss zzz"};
			Date date = DateUtils.parseDate(currentDate,buf);
			Calendar jst = Calendar.getInstance(Locale.JAPAN);
			jst.setTime(date);
			// Adds nine hours to the instant before formatting, so a Date header of 08:12:31 GMT
			// produces a string ending in 171231. A missing or unparsable header throws inside the
			// try, and "" is returned.
			jst.add(Calendar.HOUR, 9);	// GMT→JST
			http_date = DateUtils.formatDate(jst.getTime(), "yyyyMMddHHmmss");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (http != null) {
					http.disconnect();
				}
			} catch (Exception e) {}
		}

		return http_date;
	}

    /** アクション通知用URL実行 **/
	// cid:広告素材ID, af:アフィリエイトID, uid:ユーザID, timeout:getActionのタイムアウト(ms)
    // 戻り値：bln_result true=成功/既に登録済み false=失敗
	public boolean getAction(String cid, String af, String uid, int timeout) {
		Log.d(LOGTAG, "getAction(" + cid + "," + af + "," + uid + "," +  String.valueOf(timeout) + ")");

		boolean bln_result = false;
		// Requires three non-null strings; if any is empty, no request is sent and the result is
		// false.
		if (cid.length() > 0 && af.length() > 0 && uid.length() > 0) {
			try {
				// Only uid is URL-encoded; cid and af are inserted as given.
				String http_url = String.format(ACTION_URL, cid, af, URLEncoder.encode(uid, "UTF-8"));
				String http_result = getHttpResult(http_url, timeout);
				Log.d(LOGTAG, "getAction:http_result[" + http_result + "]");

				// Any other body counts as failure, including "" from a network error.
				if (http_result.equals("OK")) {
					bln_result = true;
				} else if (http_result.equals("ERROR: action is registered")) {
					bln_result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bln_result;
	}

    /** AfIDの取得 **/
	// api_key:APIKEY, user_id:ユーザID, m_id:媒体ID, c_id:広告ID, timeout:getAfIdのタイムアウト(ms)
	// 戻り値:af_id Afid
	public String getAfid(String api_key, String user_id, String m_id, String c_id, int timeout) {
		Log.d(LOGTAG, "getAfid(***," + user_id + "," + m_id + "," + c_id + "," + String.valueOf(timeout) + ")");

		String af_id = "";
		// The key parameter is the SHA-512 hex of "api_key:user_id:m_id:c_id", so the api key
		// itself never appears in the URL.
		String hash_key = api_key + ":" + user_id + ":" + m_id + ":" + c_id;
		hash_key = getSha512Value(hash_key);

		String http_url = String.format(AFID_GET_URL, user_id, m_id, c_id, hash_key);
		String http_result = getHttpResult(http_url, timeout);

		try {
			// 文字列の整形
			http_result = http_result.replace("'", "");
			http_result = http_result.replace("(", "");
			http_result = http_result.replace(")", "");
			http_result = http_result.replace("{", "");
			http_result = http_result.replace("}", "");

			if (http_result.length() > 0) {
				String[] aryResult = http_result.split(":");
				if (aryResult != null && aryResult.length > 0) {
					if (aryResult.length == 2) {
						if (aryResult[0].trim().equals("id")) {
							af_id = aryResult[1].trim();
						}
					}
				}
			}
		} catch (Exception e) {
			af_id = "";
		}

		return af_id;
	}

    /** SHA-512実行 **/
	// str_value:ハッシュ前の値 戻り値:str_return ハッシュ後の値
	public String getSha512Value(String str_value) {
		String str_return = "";
		try {
			// Hashes the default-charset bytes. Bytes 0 to 15 get a leading zero, so 0x0a becomes
			// "0a"; negative bytes become two digits through & 0xff, for example -1 becomes "ff".
			// The result is 128 hex characters, or "" if hashing fails.
			byte[] bytes = str_value.getBytes();
			MessageDigest digest = MessageDigest.getInstance("sha512");
			bytes = digest.digest(bytes);
			StringBuilder buffer = new StringBuilder();
			for (byte b: bytes) {
				buffer.append((b >= 0) && (b < 16) ? "0": "");
				buffer.append(Integer.toHexString(b & 0xff));
			}
			str_return = buffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return str_return;
	}

	/** UUID生成 **/
	// app_key:AppKey, timeout(ms):getHttpDateのタイムアウト
	// 戻り値:uuid (uuid[0]=暗号化後にURLデコードした値, uuid[1]=暗号化前[uuid(app_key)getHttpDate], uuid[2]=uuid, uuid[3]=getHttpDate)
	public String[] getUuid(String app_key, int timeout) {
		Log.d(LOGTAG, "getUuid(" + app_key + "," + String.valueOf(timeout) + ")");

		String new_uuid = "";
		String[] uuid = new String[4];
		// Blocks for up to the timeout to get server time; an empty result switches to the device
		// clock.
		String installDate = getHttpDate(timeout);	//サーバ時間をUUIDの後ろに付加する
		if (installDate.length() <= 0) {
			//取得出来なかった場合は、端末時間(日本時間)とする
			Time time = new Time("Asia/Tokyo");
			time.setToNow();
			// Time.month is zero-based, hence +1; the 14-digit result matches the yyyyMMddHHmmss
			// format of getHttpDate.
			installDate = String.format("%04d%02d%02d%02d%02d%02d", time.year, time.month + 1, time.monthDay, time.hour, time.minute, time.second);
		}
		try{
			new_uuid = UUID.randomUUID().toString();
			// The plaintext is uuid + app_key + date, which is why the readers split on app_key.
			// The CARCipher output is URL-decoded here and re-encoded before decryption. Any
			// exception makes the whole result null, so callers must check for null.
			uuid[0] = URLDecoder.decode(CARCipher.getStrEncAES(new_uuid + app_key + installDate), "UTF-8");
			uuid[1] = new_uuid + app_key + installDate;
			uuid[2] = new_uuid;
			uuid[3] = installDate;
		} catch (Exception e) {
			uuid = null;
		}

		return uuid;
	}

	/** UUID書き込み(サーバ) **/
	// m_owner_id:オーナーID, m_user_id:ユーザID, uuid:暗号化されたUUID, date:日時
	// platform_id:プラットフォームID, timeout:setUuidHttpのタイムアウト(ms)
	public void setUuidHttp(String m_owner_id, String m_user_id, String platform_id, String uuid, String date, int timeout) {
		Log.d(LOGTAG, "setUuidHttp(" + m_owner_id + "," + m_user_id + "," + platform_id + "," + uuid + "," + date + "," + String.valueOf(timeout) + ")");

		String http_url = null;

		try {
			// If encoding fails, http_url stays null; getHttpResult then catches the URL error and
			// returns "". The response is not examined.
			http_url = String.format(API_UID_PUT_URL, platform_id, m_owner_id, m_user_id, API_UID_OS, URLEncoder.encode(uuid, "UTF-8"), date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		getHttpResult(http_url, timeout);
	}

	/** UUID読み込み(サーバ) **/
	// m_owner_id:オーナーID, m_user_id:ユーザID, platform_id:プラットフォームID, app_key:AppKey, timeout:getUuidHttpのタイムアウト(ms)
	// 戻り値:return_uuid (return_uuid[0]=サーバから取得した暗号化uuid, return_uuid[1]=暗号化解除, return_uuid[2]=uuid, return_uuid[3]=日時)
	public String[] getUuidHttp(String m_owner_id, String m_user_id, String platform_id, String app_key, int timeout) {
		Log.d(LOGTAG, "getUuidHttp(" + m_owner_id + "," + m_user_id + "," + platform_id + "," + app_key + "," + String.valueOf(timeout) + ")");

		String[] return_uuid = new String[4];

		String http_url = String.format(API_UID_GET_URL, platform_id, m_owner_id, m_user_id, API_UID_OS);
		String http_result = getHttpResult(http_url, timeout);

		try{
			if (http_result.length() > 0) {
				// 文字列の整形
				String[] aryResult = http_result.split(",");
				if (aryResult != null && aryResult.length > 0) {
					return_uuid[0] = aryResult[0];
				}

				if (return_uuid[0] == null || return_uuid[0].length() <= 0) {
					return_uuid = null;
				} else {
					// 暗号化UUIDの復号化・スプリット
					String dec_uuid = CARCipher.getStrDecAES(URLEncoder.encode(return_uuid[0], "UTF-8"));
					if (dec_uuid == null || dec_uuid.length() <= 0) {
						return_uuid = null;
					} else {
						return_uuid[1] = dec_uuid;
						// String.split treats app_key as a regular expression. For a decrypted "U"
						// + key + "D" it returns [U, D], filling slots 2 and 3. Fewer than two
						// parts make the whole result null.
						String[] aryDec_uuid = dec_uuid.split(app_key);
						if (aryDec_uuid != null && aryDec_uuid.length > 0) {
							return_uuid[2] = aryDec_uuid[0];
						} else {
							return_uuid = null;
						}
						if (aryDec_uuid != null && aryDec_uuid.length > 1) {
							return_uuid[3] = aryDec_uuid[1];
						} else {
							return_uuid = null;
						}
					}
				}
			} else {
				return_uuid = null;
			}
		} catch (Exception e) {
			return_uuid = null;
		}

		return return_uuid;
	}

	/** UUID書き込み(Spf) **/
	// context:getSharedPreferencesのContext, uuid:暗号化されたuuid
	public void setUuidSpf(Context context, String uuid) {
		Log.d(LOGTAG, "setUuidSpf(context, " + uuid + ")");

		try {
			// SharedPreferencesにuuidを保存
			SharedPreferences spf = context.getSharedPreferences(SPFNAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor spfEditor = spf.edit();
			spfEditor.putString(SPFTAG_UUID, uuid);
			spfEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** UUID読み込み(Spf) **/
	// context:getSharedPreferencesのContext, app_key:AppKey
	// 戻り値:return_uuid (return_uuid[0]=Spfから取得した暗号化uuid, return_uuid[1]=暗号化解除, return_uuid[2]=uuid, return_uuid[3]=日時)
	public String[] getUuidSpf(Context context, String app_key) {
		Log.d(LOGTAG, "getUuidSpf(context, " + app_key + ")");

		String[] return_uuid = new String[4];
		try {
			// SharedPreferencesからuuidを取得
			SharedPreferences spf = context.getSharedPreferences(SPFNAME, Context.MODE_PRIVATE);
			// The "" default for a missing entry makes the method return null rather than an empty
			// array.
			return_uuid[0] = spf.getString(SPFTAG_UUID, "");

			if (return_uuid[0] == null || return_uuid[0].length() <= 0) {
				return_uuid = null;
			} else {
				// 暗号化UUIDの復号化・スプリット
				String dec_uuid = CARCipher.getStrDecAES(URLEncoder.encode(return_uuid[0], "UTF-8"));
				if (dec_uuid == null || dec_uuid.length() <= 0) {
					return_uuid = null;
				} else {
					return_uuid[1] = dec_uuid;
					// Same split rule as getUuidHttp: the value before app_key is the UUID and the
					// value after it is the date, and both are required.
					String[] aryDec_uuid = dec_uuid.split(app_key);
					if (aryDec_uuid != null && aryDec_uuid.length > 0) {
						return_uuid[2] = aryDec_uuid[0];
					} else {
						return_uuid = null;
					}
					if (aryDec_uuid != null && aryDec_uuid.length > 1) {
						return_uuid[3] = aryDec_uuid[1];
					} else {
						return_uuid = null;
					}
				}
			}
		} catch (Exception e) {
			return_uuid = null;
		}

		return return_uuid;
	}
	/**
	*sha1 call
	*/
	public String encodeSHA1(String s) throws NoSuchAlgorithmException{
        // Returns 40 lowercase hex characters from the default-charset bytes of s. Unlike the
        // other helpers, it throws NoSuchAlgorithmException to the caller, which getCrypt catches.
        String result = "";
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(s.getBytes(), 0, s.getBytes().length);
        byte[] digest = md.digest();
        for (int h = 0; digest.length>h; h++) {
            result += String.format("%02x", digest[h]);
        }
        return result;
    }
}
