/*
 * Stand-in for the advertising-id service's SDK, which is not rebuilt here: only the listener
 * interface that CARAdIdManager and CARController use.
 */
package jp.co.cyberagent.adteck;

public class SDK {
	public interface Listener {
		void onSDKReady();
	}
}
