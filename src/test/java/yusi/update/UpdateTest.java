/*
 * Drives the update flow end to end. UpdateManager.checkUpdate sends a service intent, and
 * runStartedService runs UpdateService with it. The service asks ApiServer for the release, then
 * shows dialogs, downloads the apk, posts progress and starts an install intent. ApiServer runs on
 * a loopback port and is reached through the JVM's http proxy properties, so release() must come
 * before any request that should succeed; tearDown stops the server and clears the proxy.
 * DataStore carries the check time and the last downloaded apk between steps, and Wait.until waits
 * out the asynchronous parts.
 */
package yusi.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import yusi.R;
import yusi.Wait;
import yusi.app.MainActivity;
import yusi.stubs.ApiServer;
import yusi.util.DataStore;
import yusi.util.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private ApiServer api;
	private byte[] apk;
	/**
	 * Kept across calls, so a second check reaches the same created service with a new
	 * startCommand.
	 */
	private ServiceController<UpdateService> service;

	/** A release on the stand-in: version 2 against the manifest's 1. */
	private void release(String version, String force, String name, boolean apkServed) throws Exception {
		// TemporaryFolder.newFile fails on a name that already exists, so release() can run only
		// once per test.
		File file = tmp.newFile("release.apk");
		// 1 << 20 = 1,048,576 bytes from a fixed seed, the same on every run; the cancel test
		// checks that the downloaded file stays shorter than this.
		apk = new byte[1 << 20];
		new Random(1).nextBytes(apk);
		if (apkServed) {
			Files.write(file.toPath(), apk);
		} else {
			// With the file gone, ApiServer answers 404 for the apk while the version check still
			// succeeds, so only the download fails.
			file.delete();
		}
		Properties release = new Properties();
		release.setProperty("version", version);
		release.setProperty("ver_force_version", force);
		release.setProperty("ver_name", name);
		release.setProperty("ver_desc", "修复了若干问题");
		release.setProperty("apk", file.getPath());
		// Port 0 takes a free port, and the app's requests reach it through the proxy properties.
		api = new ApiServer(0, release, tmp.newFolder("uploads"));
		proxyTo(api.getPort());
	}

	private static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@After
	public void tearDown() {
		if (api != null) {
			api.stop();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Runs the service with the last intent started, as the system does. */
	private void runStartedService() {
		Intent intent = null;
		// Drains every queued intent so that none is left for a later call; only the last one is
		// run.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			intent = next;
		}
		service = service == null ? Robolectric.buildService(UpdateService.class, intent).create()
				: service.withIntent(intent);
		// Calls onStartCommand with no flags and start id 1.
		service.startCommand(0, 1);
	}

	private MainActivity startApp() {
		// setup() takes the activity through create, start and resume; any service intent sent on
		// the way is then run.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		runStartedService();
		return activity;
	}

	private static <T extends Dialog> T waitForDialog(Class<T> type) {
		// Checks both type and showing, because the latest dialog may be another one, such as the
		// progress dialog, or may already be dismissed.
		Wait.until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return type.cast(ShadowDialog.getLatestDialog());
	}

	/** OK on the notice: the download dialog shows at once, and the download starts. */
	private static UpdateDownloadAlertDialog accept(UpdateNoticeAlertDialog notice) {
		notice.mOk.performClick();
		return (UpdateDownloadAlertDialog) ShadowDialog.getLatestDialog();
	}

	private Intent waitForInstall() {
		// Peeking does not consume the intent, so getNextStartedActivity can still return it.
		Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	private File downloaded() {
		// The name is Yusi_ plus ver_name plus .apk, so a release named 1.1 gives "Yusi_1.1.apk".
		return new File(StorageUtils.getSDPath(app, "download"), "Yusi_1.1.apk");
	}

	private void downloadedBefore() throws Exception {
		Files.write(downloaded().toPath(), apk);
		// Recording version 2 and the name makes the next check find the apk ready instead of
		// downloading it.
		DataStore.getInstance().saveUpdateApkInfo(2, "Yusi_1.1.apk");
	}

	private void setWifi(boolean wifi) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void userCheckShowsProgressThenTheNotice() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Opening and closing a ServerSocket leaves a free port with no listener, so the proxied
		// request is refused and the check fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			proxyTo(closed.getLocalPort());
		}
		// A user check shows its progress dialog before the service runs.
		UpdateManager.checkUpdate(activity, false);
		ProgressDialog failed = (ProgressDialog) ShadowDialog.getLatestDialog();
		runStartedService();
		Wait.until(() -> !failed.isShowing());
		// A failed request records no check time.
		assertEquals("", DataStore.getInstance().getUpdateCheckTime());

		release("2", "0", "1.1", true);
		UpdateManager.checkUpdate(activity, false);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		runStartedService();

		UpdateNoticeAlertDialog notice = waitForDialog(UpdateNoticeAlertDialog.class);
		assertFalse(progress.isShowing());
		// The message joins the new-version text, ver_name, the content label and ver_desc.
		assertEquals(app.getString(R.string.update_message_new_avaliable) + "1.1"
				+ app.getString(R.string.update_content) + "修复了若干问题", notice.mMessage.getText().toString());
		// The update is not forced (ver_force_version 0), so the notice can be cancelled.
		assertTrue(shadowOf(notice).isCancelable());
		assertNotEquals("", DataStore.getInstance().getUpdateCheckTime());
	}

	@Test
	public void passiveCheckShowsNothingAndRunsOnceButTheUserHearsOfNoUpdate() throws Exception {
		// Version 1 equals the installed one, so there is no update.
		release("1", "0", "1.0", true);
		MainActivity activity = startApp();
		Wait.until(() -> !DataStore.getInstance().getUpdateCheckTime().isEmpty());
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		// A passive check while the activity is saved starts nothing.
		UpdateManager.checkUpdate(activity, true);
		assertNull(shadowOf(app).getNextStartedService());

		UpdateManager.checkUpdate(activity, false);
		runStartedService();
		Wait.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.update_no_avaliable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passiveCheckWithoutActivityDownloadsOnlyOnWifi() throws Exception {
		release("2", "0", "1.1", true);
		setWifi(false);
		UpdateManager.checkUpdate(app, true);
		runStartedService();
		Wait.until(() -> !DataStore.getInstance().getUpdateCheckTime().isEmpty());
		// Gives a download time to write its file, if one had started on mobile data.
		Thread.sleep(300);
		Wait.until(() -> true);
		assertFalse(downloaded().exists());

		setWifi(true);
		// On wifi, the same passive check downloads and starts the install with no user step.
		UpdateManager.checkUpdate(app, true);
		runStartedService();
		assertEquals(Intent.ACTION_VIEW, waitForInstall().getAction());
		assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
	}

	/** Notes what the download dialog and the notification show once progress reaches 100. */
	public static class ProgressObserver {
		final List<String> shown = new ArrayList<>();

		/**
		 * Registered with priority -1, below EventBus's default of 0, so it sees each progress
		 * event after subscribers at the default priority.
		 */
		public void onEventMainThread(UpdateEvent.UpdateProgressEvent event) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (event.progress == 100 && dialog instanceof UpdateDownloadAlertDialog) {
				UpdateDownloadAlertDialog download = (UpdateDownloadAlertDialog) dialog;
				shown.add(download.mProgress.getProgress() + " " + download.mStatus.getText() + " "
						+ notifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS) + " "
						+ notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
			}
		}
	}

	@Test
	public void noticeOkDownloadsWithProgressThenInstalls() throws Exception {
		release("2", "0", "1.1", true);
		startApp();
		UpdateDownloadAlertDialog download = accept(waitForDialog(UpdateNoticeAlertDialog.class));
		assertEquals(View.VISIBLE, download.mCancel.getVisibility());
		ProgressObserver observer = new ProgressObserver();
		EventBus.getDefault().register(observer, -1);

		Intent install = waitForInstall();
		// At 100, the bar, the status text, the notification progress and the title all show 100.
		assertEquals("100 " + app.getString(R.string.update_status, 100) + " 100 正在下载更新 100%", observer.shown.get(0));
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + downloaded(), install.getData().toString());
		assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
		// A finished download records the version and name, so a later check can install without
		// downloading again.
		assertEquals(2, DataStore.getInstance().getUpdateLastVersion());
		assertEquals("Yusi_1.1.apk", DataStore.getInstance().getUpdateLastName());
		assertTrue(notifications().isEmpty());
		assertFalse(download.isShowing());
	}

	@Test
	public void backgroundClosesTheDialogAndTheDownloadGoesOn() throws Exception {
		release("2", "0", "1.1", true);
		startApp();
		UpdateDownloadAlertDialog download = accept(waitForDialog(UpdateNoticeAlertDialog.class));
		// Background only dismisses the dialog; the download still runs through to the install.
		download.mBackground.performClick();
		assertFalse(download.isShowing());
		waitForInstall();
		assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		release("2", "0", "1.1", true);
		startApp();
		accept(waitForDialog(UpdateNoticeAlertDialog.class)).mCancel.performClick();
		// After a second's wait there must be no install, no recorded name, and a file shorter
		// than the apk. File.length() gives 0 for a missing file, so having no file at all also
		// passes.
		Thread.sleep(1000);
		Wait.until(() -> true);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(DataStore.getInstance().getUpdateLastName());
		assertTrue(downloaded().length() < apk.length);
	}

	/** The notice accepted, the download fails and the dialog toasts so. */
	private void assertDownloadFails() {
		startApp();
		accept(waitForDialog(UpdateNoticeAlertDialog.class));
		Wait.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.update_download_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedDownloadToastsAndCancelsTheNotification() throws Exception {
		release("2", "0", "1.1", false);
		assertDownloadFails();
		assertTrue(notifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void fileNameLeavingTheDownloadFolderIsRefused() throws Exception {
		// The file name becomes Yusi_/../../escaped.apk, which from the download folder resolves
		// to escaped.apk in its parent; the download must fail and that file must not appear.
		release("2", "0", "/../../escaped", true);
		assertDownloadFails();
		assertFalse(new File(StorageUtils.getSDPath(app, "download").getParentFile(), "escaped.apk").exists());
	}

	@Test
	public void apkDownloadedBeforeIsInstalled() throws Exception {
		release("2", "0", "1.1", true);
		downloadedBefore();
		// A passive check without an activity installs the stored apk at once.
		UpdateManager.checkUpdate(app, true);
		runStartedService();
		assertEquals("file://" + downloaded(), waitForInstall().getData().toString());

		// The activity is built but not created, so it starts no check of its own; this user check
		// asks first, through an install dialog.
		UpdateManager.checkUpdate(Robolectric.buildActivity(MainActivity.class).get(), false);
		runStartedService();
		UpdateInstallAlertDialog dialog = waitForDialog(UpdateInstallAlertDialog.class);
		assertNull(shadowOf(app).getNextStartedActivity());
		dialog.mOk.performClick();
		assertEquals("file://" + downloaded(), waitForInstall().getData().toString());
	}

	@Test
	public void forcedUpdateCannotBeCancelled() throws Exception {
		// ver_force_version 1 marks the update as forced.
		release("2", "1", "1.1", true);
		MainActivity activity = startApp();
		UpdateNoticeAlertDialog notice = waitForDialog(UpdateNoticeAlertDialog.class);
		assertFalse(shadowOf(notice).isCancelable());
		UpdateDownloadAlertDialog download = accept(notice);
		assertFalse(shadowOf(download).isCancelable());
		// When forced, neither dialog can be cancelled, and the download dialog offers no cancel
		// or background button.
		assertEquals(View.GONE, download.mCancel.getVisibility());
		assertEquals(View.GONE, download.mBackground.getVisibility());
		waitForInstall();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelOnAForcedDialogFinishesThePassiveCheck() throws Exception {
		release("2", "1", "1.1", true);
		MainActivity activity = startApp();
		// Cancelling a forced notice finishes the activity, and so does cancelling the forced
		// install dialog below.
		waitForDialog(UpdateNoticeAlertDialog.class).mCancel.performClick();
		assertTrue(activity.isFinishing());

		downloadedBefore();
		activity = startApp();
		waitForDialog(UpdateInstallAlertDialog.class).mCancel.performClick();
		assertTrue(activity.isFinishing());
	}
}
