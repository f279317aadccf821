package jp.co.DalreNo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import adnetwork.AdNetworkServer;
import com.example.content_sdk_test.Hosted;

/**
 * Checks that a uuid stored in preferences reads back as the same array only when it decrypts. It
 * also checks this for a uuid made while the server time request runs past its 200 timeout.
 */
public class CARMCommonTest extends Hosted {
	@Test
	public void storedUuidReadsBackOnlyWhenItDecrypts() {
		CARMCommon common = new CARMCommon();
		String[] uuid = common.getUuid("KEY", 3000);
		common.setUuidSpf(app, uuid[0]);
		assertArrayEquals(uuid, common.getUuidSpf(app, "KEY"));

		common.setUuidSpf(app, "bm90IGEgY2lwaGVyIHRleHQ=");
		assertNull(common.getUuidSpf(app, "KEY"));

		// the server's time does not come in time: the uuid takes the device's
		AdNetworkServer.hold();
		uuid = common.getUuid("KEY", 200);
		AdNetworkServer.release();
		common.setUuidSpf(app, uuid[0]);
		assertArrayEquals(uuid, common.getUuidSpf(app, "KEY"));
	}
}
