/*
 * Checks MasterService's redirect limit with no server at all. updateServerUrl is called directly,
 * and windowStartMillis is moved back to stand for elapsed time.
 */
package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MasterServiceRedirectTest {

	@Test
	public void redirectIsFollowedOnlyThreeTimesInFifteenMinutes() {
		MasterService service = new MasterService();
		assertTrue(service.updateServerUrl("ws://127.0.0.1:1"));
		// the window is 15 minutes: redirects one minute apart stay in it
		service.windowStartMillis -= 60 * 1000L;
		assertTrue(service.updateServerUrl("ws://127.0.0.1:2"));
		service.windowStartMillis -= 60 * 1000L;
		assertTrue(service.updateServerUrl("ws://127.0.0.1:3"));
		service.windowStartMillis -= 60 * 1000L;
		// The fourth redirect inside the window is refused, and serverUrl keeps the third address.
		assertFalse(service.updateServerUrl("ws://127.0.0.1:4"));
		assertEquals("ws://127.0.0.1:3", service.serverUrl);
	}
}
