package com.belnenex.client.util;

import com.belnenex.client.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

	@Test
	public void ipDecodeRefusesOctetsOver255() throws Exception {
		Host.wifi(true);
		// 255 is the largest octet still accepted; 256 fails in the first half here and in the
		// second half below.
		assertEquals("127.0.12.255", CommonUtils.ipDecode(Host.app(), "012255"));
		assertNull(CommonUtils.ipDecode(Host.app(), "256001"));
		assertNull(CommonUtils.ipDecode(Host.app(), "001256"));
	}
}
