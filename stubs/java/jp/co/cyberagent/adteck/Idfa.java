/*
 * Stand-in for the device's advertising-id service, which is not rebuilt here. It answers plainly:
 * the service is there, the id is a random UUID made once per process and tracking is not
 * limited. Only a test's own call sets limitAdTracking.
 */
package jp.co.cyberagent.adteck;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class Idfa {
	private static final String ID = UUID.randomUUID().toString();
	public static boolean limitAdTracking = false;

	public static boolean execute(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		return true;
	}

	public static boolean isLimitAdTrackingEnabled(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		return limitAdTracking;
	}

	public static String getId(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		return ID;
	}
}
