/*
 * Checks that DataStore keeps its values in shared preferences: what the singleton writes, a
 * second DataStore on the same files reads and clears. It also checks the daily play limit, the
 * reauth rule, the one-time guide and the cycling alarm index.
 */
package yusi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DataStore store = DataStore.getInstance();

	@Test
	public void valuesSurviveANewDataStoreOnTheSameFiles() {
		assertEquals(Collections.emptyList(), store.getCurrentNotifyIds());
		store.putLoginType(DataStore.LOGIN_BY_WEIXIN);
		store.putUserSessionId("s1");
		store.setCurrentNotifyIds(Arrays.asList(3, 1, 2));

		DataStore again = new DataStore(app);
		assertEquals(DataStore.LOGIN_BY_WEIXIN, again.getLoginType());
		assertEquals(Arrays.asList(3, 1, 2), again.getCurrentNotifyIds());

		// Clearing the session through the second instance also sets the login type back to 0 for
		// the singleton.
		again.clearUserSessionId();
		assertEquals(null, store.getUserSessionId());
		assertEquals(0, store.getLoginType());
	}

	@Test
	public void threeFreePlaysADayThenLogin() {
		for (int i = 0; i < 3; i++) {
			assertFalse(store.needPopLogin());
			store.addPlayTimes();
		}
		assertTrue(store.needPopLogin());

		// A different value under "date" in the "config" file counts as a new day, so the play
		// count starts over.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("date", 20000101).apply();
		assertFalse(store.needPopLogin());
		store.addPlayTimes();
		assertFalse(store.needPopLogin());
	}

	@Test
	public void reauthIsNeededWhenExpiredOrIncomplete() {
		assertTrue(store.needReauth());
		// needReauth is false only with a token, a positive expiry and an open id.
		store.putWeixinInfo("token", 7200, "open");
		assertFalse(store.needReauth());
		store.putWeixinInfo("token", 0, "open");
		assertTrue(store.needReauth());
		store.putWeixinInfo("token", 7200, null);
		assertTrue(store.needReauth());
		store.putWeixinInfo(null, 7200, "open");
		assertTrue(store.needReauth());
	}

	@Test
	public void guideShowsOnceAndAlarmIndexCycles() {
		assertTrue(store.needGuide());
		store.setHasGuide();
		assertFalse(store.needGuide());

		int[] indices = new int[4];
		for (int i = 0; i < 4; i++) {
			// With 3 alarms the index runs 0, 1, 2 and then wraps back to 0.
			indices[i] = store.getLastAlarmIndex(3);
		}
		assertEquals("[0, 1, 2, 0]", Arrays.toString(indices));
	}
}
