/*
 * Checks what the application sets up when it starts under Robolectric. The test application drops
 * the DataStore singleton before each start, so the MAC kept in the second test must come from
 * what DataStore stored, not from the old instance.
 */
package yusi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yusi.util.DataStore;
import yusi.util.ImageHelper;
import yusi.util.NetworkHelper;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationTest {

	@Test
	public void startSetsUpTheApp() {
		DataStore store = DataStore.getInstance();
		assertEquals(1, store.getVersionCode());
		assertEquals("360", store.getChannelString());
		// Compared with a fresh read rather than a fixed string, since the MAC depends on the
		// machine running the test; both sides are null on a machine with no such interface.
		assertEquals(NetworkHelper.getLocalMacAddressFromIp(), store.getMacString());
		assertNotEquals(0, ImageHelper.getScreenWidth());
		assertTrue(Fresco.hasBeenInitialized());
	}

	@Test
	public void aStoredMacIsKeptAtTheNextStart() {
		DataStore.getInstance().setMacString("02:00:00:00:00:01");
		// Runs the start again in the same process, as a next launch would.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals("02:00:00:00:00:01", DataStore.getInstance().getMacString());
	}
}
