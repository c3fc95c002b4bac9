/*
 * Coordinates update checks. It starts UpdateService, remembers the calling activity through a
 * weak reference, shows a "checking" progress dialog for checks the user asked for, and later
 * opens the notice, download or install dialogs on that activity. One instance is created lazily
 * and shared by the service and the dialogs. The passive flag is static and is overwritten by each
 * check that runs.
 */
package yusi.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import yusi.R;

public class UpdateManager
{
	private static UpdateManager instance;
	private WeakReference<Activity> mActivityRef;
	private WeakReference<ProgressDialog> mProgressDialogRef;
	private static boolean mPassiveMode;

	static UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}
		return instance;
	}

	public static void checkUpdate(Context context, boolean passiveMode)
	{
		// A passive check is skipped while a remembered activity is still alive; a user-asked
		// check always runs.
		if (passiveMode
				&& UpdateManager.getInstance().mActivityRef != null
				&& UpdateManager.getInstance().mActivityRef.get() != null) {
			return;
		}

		Intent i = new Intent(context, UpdateService.class);
		i.putExtra("passive", passiveMode);
		context.startService(i);
		// Set after the service starts and read later by kill, so the most recent check decides
		// whether a cancelled forced update closes the activity.
		mPassiveMode = passiveMode;

		if (context instanceof Activity) {
			saveContext((Activity) context);
		}

		if (context instanceof Activity && !passiveMode) {
			getInstance().showProgressDialog(context);
		}
	}

	public static void saveContext(Activity context)
	{
		getInstance().mActivityRef = new WeakReference<Activity>(context);
		// Forgets the dialog tied to any earlier activity, so the next progress dialog is built
		// with the new context.
		getInstance().mProgressDialogRef = null;
	}

	private void showProgressDialog(Context context)
	{
		if (!(context instanceof Activity)) {
			return;
		}

		// Reuses a living dialog so repeated checks do not stack several "checking" dialogs.
		ProgressDialog dialog = mProgressDialogRef == null ? null : mProgressDialogRef.get();
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			mProgressDialogRef = new WeakReference<ProgressDialog>(dialog);
			dialog.setMessage(context.getString(R.string.update_checking));
		}
		dialog.show();
	}

	public static boolean needUpdate(Context context, int versionCode)
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int currentVersion = info.versionCode;

			// Update only for a strictly higher code: server 12 against installed 11 gives true,
			// and 11 against 11 gives false. A failed package lookup also gives false.
			if (versionCode > currentVersion) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	void dismissProgressDialog()
	{
		ProgressDialog dialog = mProgressDialogRef == null ? null : mProgressDialogRef.get();
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	boolean showDialogNotice(Bundle args)
	{
		// Each show method returns false when there is no live activity, so the caller knows no
		// dialog appeared.
		if (mActivityRef != null && mActivityRef.get() != null)
		{
			UpdateNoticeAlertDialog dialog = new UpdateNoticeAlertDialog(mActivityRef.get(), args);
			dialog.show();
			return true;
		}
		return false;
	}

	boolean showDialogDownload(Bundle args)
	{
		if (mActivityRef != null && mActivityRef.get() != null)
		{
			UpdateDownloadAlertDialog dialog = new UpdateDownloadAlertDialog(mActivityRef.get(), args);
			dialog.show();
			return true;
		}
		return false;
	}

	boolean showDialogInstall(Bundle args)
	{
		if (mActivityRef != null && mActivityRef.get() != null)
		{
			UpdateInstallAlertDialog dialog = new UpdateInstallAlertDialog(mActivityRef.get(), args);
			dialog.show();
			return true;
		}
		return false;
	}

	boolean kill()
	{
		// Only a passive check may finish the activity; clearing the reference then lets later
		// passive checks run again.
		if (mActivityRef != null && mActivityRef.get() != null && mPassiveMode)
		{
			mActivityRef.get().finish();
			mActivityRef = null;
			return true;
		}
		return false;
	}

}
