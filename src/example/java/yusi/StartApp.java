package yusi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import yusi.app.MainActivity;
import yusi.stubs.ApiServer;
import yusi.update.UpdateService;

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows:
 * {@code mvn -B -ntp test -Dtest=StartApp}. The host's part only: the API server stand-in on this
 * machine offers a release newer than the manifest's, the app's requests reach it through the JVM's
 * proxy setting, the launcher activity starts and the service it started runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File apk = File.createTempFile("release", ".apk");
		Files.write(apk.toPath(), new byte[64 * 1024]);
		int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		Properties release = new Properties();
		release.setProperty("version", String.valueOf(installed + 1));
		release.setProperty("ver_name", "1." + installed);
		release.setProperty("ver_force_version", "0");
		release.setProperty("ver_desc", "Faster start, fewer crashes.");
		release.setProperty("ver_channel", "360");
		release.setProperty("apk", apk.getPath());
		ApiServer api = new ApiServer(0, release, Files.createTempDirectory("uploads").toFile());
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(api.getPort()));

		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null && ShadowToast.getLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null) {
			System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.message)).getText());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		api.stop();
	}
}
