/*
 * Encrypts and decrypts strings with AES in CBC mode under a fixed key and IV. getStrEncAES turns
 * cipher text into unwrapped Base64 and then URL-encodes it, and getStrDecAES undoes those same
 * steps in reverse order.
 */
package jp.co.CAReward_Common;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES暗号化・復号化
 * 暗号文はBase64(改行なし)にした後URLエンコードした文字列
 */
public class CARCipher {
	private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final byte[] KEY = "CARewardSdkKey16".getBytes();
	private static final byte[] IV = "CARewardSdkIv016".getBytes();
	private static final String CHARSET = "UTF-8";

	/** 暗号化 **/
	// str_value:平文 戻り値:暗号化・Base64・URLエンコード後の文字列
	public static String getStrEncAES(String str_value) throws Exception {
		byte[] enc = getCipher(Cipher.ENCRYPT_MODE).doFinal(str_value.getBytes(CHARSET));
		return URLEncoder.encode(Base64.encodeBytes(enc), CHARSET);
	}

	/** 復号化 **/
	// str_value:getStrEncAESの戻り値 戻り値:平文
	public static String getStrDecAES(String str_value) throws Exception {
		// URL decoding must come before Base64 decoding because encoding applied them the other
		// way round; text that is not valid Base64 or fails padding ends in an exception thrown to
		// the caller.
		byte[] enc = android.util.Base64.decode(URLDecoder.decode(str_value, CHARSET), android.util.Base64.NO_WRAP);
		return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(enc), CHARSET);
	}

	/**
	 * A new Cipher is built on every call, so the static methods share no cipher state between
	 * calls or threads.
	 */
	private static Cipher getCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}
}
