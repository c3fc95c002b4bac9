/*
 * Walks TaskManager.runApp through its routes as the package manager gains entries. It expects a
 * toast when the package is missing and nothing when the package has no ACTION_MAIN activity. Once
 * there is one, that activity starts, with the launcher category when its filter has it. The
 * one-argument form starts the activity registered for a URI.
 */
package yusi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
	private static final String GAME = "com.example.game";

	@Test
	public void launchRoutesInTurn() {
		Application app = RuntimeEnvironment.getApplication();
		// Calls to startActivity that resolve to no activity now throw instead of being recorded,
		// so only resolvable launches appear.
		shadowOf(app).checkActivities(true);
		ShadowPackageManager packages = shadowOf(app.getPackageManager());

		TaskManager.runApp(app, GAME);
		assertEquals("请先安装游戏", ShadowToast.getTextOfLatestToast());

		PackageInfo info = new PackageInfo();
		info.packageName = GAME;
		packages.installPackage(info);
		TaskManager.runApp(app, GAME); // no main activity: nothing starts
		ComponentName main = new ComponentName(GAME, GAME + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		packages.addIntentFilterForActivity(main, filter);
		TaskManager.runApp(app, GAME);
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		TaskManager.runApp(app, GAME);
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(main, launch.getComponent());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));

		Intent scheme = new Intent();
		scheme.setData(Uri.parse("clashofclans://homepage"));
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = packages.addActivityIfNotPresent(new ComponentName(GAME, GAME + ".Home"));
		// The one-argument runApp is expected to start the activity that resolves this URI.
		packages.addResolveInfoForIntent(scheme, handler);
		TaskManager.runApp(app);
		assertEquals(scheme.getData(), shadowOf(app).getNextStartedActivity().getData());
	}
}
