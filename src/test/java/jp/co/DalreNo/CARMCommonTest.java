package jp.co.DalreNo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.example.content_sdk_test.Hosted;

public class CARMCommonTest extends Hosted {
	@Test
	public void storedUuidReadsBackOnlyWhenItDecrypts() {
		CARMCommon common = new CARMCommon();
		String[] uuid = common.getUuid("KEY", 3000);
		common.setUuidSpf(app, uuid[0]);
		assertArrayEquals(uuid, common.getUuidSpf(app, "KEY"));

		common.setUuidSpf(app, "bm90IGEgY2lwaGVyIHRleHQ=");
		assertNull(common.getUuidSpf(app, "KEY"));
	}
}
