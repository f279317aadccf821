/*
 * Reports whether the device looks rooted. It first looks for an su binary or superuser file at
 * fixed system paths, and only then asks the package manager whether any listed superuser manager
 * package is installed. The Context given to the constructor is used only for that package lookup.
 */
package jp.co.CAReward_Common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * 端末のRoot化チェック
 */
public class CARCheck {
	// suコマンドが置かれるAndroidのシステムパス
	private static final String[] SU_PATHS = {
		"/system/bin/su", "/system/xbin/su", "/system/sbin/su",
		"/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"
	};
	// スーパーユーザ管理アプリ
	private static final String[] SU_PACKAGES = {
		"eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser", "com.topjohnwu.magisk"
	};
	private Context mContext;

	public CARCheck(Context context) {
		mContext = context;
	}

	/** Root化チェック **/
	// 戻り値:true=Root化されている false=されていない
	public boolean isSuperUserCustomized() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		PackageManager pm = mContext.getPackageManager();
		for (String pkg : SU_PACKAGES) {
			try {
				// getPackageInfo throws NameNotFoundException for a package that is absent, so
				// reaching the return means the package is installed.
				pm.getPackageInfo(pkg, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// 未インストール
			}
		}
		return false;
	}
}
