/*
 * Checks a server for a newer app build and, when one exists, either reuses an APK downloaded
 * earlier, lets UpdateManager show a dialog, or downloads the APK on a background thread and opens
 * the package installer. onStartCommand reads the passive flag and sends the request, and onResult
 * then picks the path. The download thread and the dialogs talk back only through EventBus events,
 * which the onEventMainThread handlers turn into notification updates, a saved record and an
 * install. mStructUpdate, mFilename and mDownloadThread are shared across these steps, and
 * onResult must set mFilename before any download or install reads it.
 */
package yusi.update;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import yusi.R;
import yusi.struct.base.StructStatusBase;
import yusi.struct.impl.StructUpdate;
import yusi.util.CommonMethod;
import yusi.util.DataStore;
import yusi.util.Log;
import yusi.util.NetworkHelper;
import yusi.util.StorageUtils;

public class UpdateService extends Service implements StructStatusBase.OnResultListener{
    /**
     * showNotify, showFailure and clearNotify all use this tag and id pair, so they update and
     * cancel the same progress notification.
     */
    private static final String NotifyTag = "NotifyTagUpdate";
    private static final int NotifyId = 1;

    private static final String TAG = UpdateService.class.getName();

    /**
     * In passive mode the no-update toast is suppressed, and a download starts without a dialog
     * request only on Wi-Fi.
     */
    private boolean mPassiveMode = true;
    private StructUpdate mStructUpdate;
    /**
     * Kept so that UpdateCancelEvent can reach the running thread's cancel flag.
     */
    private downloadApkThread mDownloadThread;

    /**
     * Built in onResult as app_name_en + "_" + ver_name + ".apk". The download writes to this
     * name, and the Finish event installs it.
     */
    private String mFilename;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");
        // Pairs with the unregister in onDestroy, so the bus stops holding this service and
        // sending it events once it is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service, and then the current
        // mPassiveMode value is kept.
        if (intent != null)
            mPassiveMode = intent.getBooleanExtra("passive", true);
        Log.v(TAG, "onStartCommand, passive=" + mPassiveMode);
        checkUpdate();
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String failReason) {

        // The progress dialog is dismissed for every outcome, including a failed request.
        UpdateManager.getInstance().dismissProgressDialog();

        // The check time is stored as a 14-digit yyyyMMddHHmmss string whenever the request
        // reached a result, even a non-success one.
        if (result != StructStatusBase.StructResult.RequestFail) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String currentDate = format.format(Calendar.getInstance().getTime());
            DataStore.getInstance().setUpdateCheckTime(currentDate);
        }

        if (result == StructStatusBase.StructResult.Success) {
            if (mStructUpdate.getReturnData().data != null) {
                int currVersion = getVersionCode();
                mFilename = getString(R.string.app_name_en) +
                        "_" +
                        mStructUpdate.getReturnData().data.ver_name +
                        ".apk";
                // An update counts only when the server's version code is strictly greater. An
                // equal code falls through to the no-update toast.
                if (Integer.valueOf(mStructUpdate.getReturnData().data.version) > currVersion) {
                    // An APK left from an earlier download is preferred over showing the notice or
                    // downloading again.
                    String filename = checkLastUpdate();
                    if (filename != null) {
                        installLastApk(filename);
                    } else {
                        // showNoticeDialog reports whether UpdateManager displayed a notice. When
                        // it didn't, the download starts directly, but only on Wi-Fi or when the
                        // user started the check.
                        if (!showNoticeDialog()) {

                            if (NetworkHelper.checkWifi(this) || !mPassiveMode)
                                showDownloadDialog();
                        }
                    }
                    // The return skips the no-update toast below once a newer version has been
                    // handled.
                    return;
                }
            }
            if (!mPassiveMode)
                Toast.makeText(this, R.string.update_no_avaliable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns 0 when the package lookup fails, so any positive server version then looks newer.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns the stored APK name only if the stored version is at least the server version and
     * the file exists as a regular file in the download folder. Otherwise it returns null. For
     * example, stored 12 with server 13 gives null, and stored 13 with server 13 and the file
     * present gives the name. The do/while(false) acts as a block that can be exited with break.
     */
    private String checkLastUpdate() {
        String filename = null;
        int lastVersion = DataStore.getInstance().getUpdateLastVersion();
        filename = DataStore.getInstance().getUpdateLastName();
        int version = CommonMethod.toInt(mStructUpdate.getReturnData().data.version);
        do {
            if (version > lastVersion) {
                filename = null;
                break;
            }
            if (filename == null) {
                break;
            }
            File file = new File(StorageUtils.getSDPath(this, "download"), filename);
            if (!file.exists()) {
                filename = null;
                break;
            }
            if (!file.isFile()) {
                filename = null;
                break;
            }
        } while (false);
        return filename;
    }

    private void checkUpdate() {
        // A fresh StructUpdate is made on each check, and onResult later reads its return data
        // through this field.
        mStructUpdate = new StructUpdate();
        mStructUpdate.addOnResultListener(this);
        mStructUpdate.request();
    }

    private boolean showNoticeDialog() {
        // UpdateManager reads the bundle keys "force", "version_name" and "version_desc".
        Bundle bundle = new Bundle();
        bundle.putBoolean("force", isForceVersion());
        bundle.putString("version_name", mStructUpdate.getReturnData().data.ver_name);
        bundle.putString("version_desc", mStructUpdate.getReturnData().data.ver_desc);

        return UpdateManager.getInstance().showDialogNotice(bundle);
    }

    private void showDownloadDialog() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("force", isForceVersion());

        // The download starts right after the dialog request, whatever the dialog shows.
        UpdateManager.getInstance().showDialogDownload(bundle);
        downloadApk();
    }

    private void downloadApk() {
        mDownloadThread = new downloadApkThread();
        mDownloadThread.start();
    }

    private void saveApkInfo() {
        // Records the version and filename so that a later checkLastUpdate can find and reuse the
        // finished file.
        DataStore.getInstance().saveUpdateApkInfo(CommonMethod.toInt(mStructUpdate.getReturnData().data.version), mFilename);
    }

    private void installLastApk(String filename) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("force", isForceVersion());
        bundle.putString("version_name", mStructUpdate.getReturnData().data.ver_name);
        bundle.putString("version_desc", mStructUpdate.getReturnData().data.ver_desc);
        bundle.putString("file_name", filename);
        // If UpdateManager doesn't show the install dialog, installation goes ahead without
        // asking.
        if (!UpdateManager.getInstance().showDialogInstall(bundle))
            installApk(filename);
    }

    private void installApk(String filename) {
        File apkfile = new File(StorageUtils.getSDPath(this, "download"), filename);
        // Names that resolve outside the download folder are ignored, for example one containing
        // "../".
        if (!isInSavedFolder(apkfile))
            return;
        apkfile.getParentFile().mkdirs();
        if (apkfile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
            startActivity(intent);

            // For a forced update the app is killed once the installer has been launched.
            if (isForceVersion())
                UpdateManager.getInstance().kill();
        }
    }

    /**
     * The percent, from 0 to 100, appears in the title and in the bar. The notification is
     * ongoing, so the user can't dismiss it while the download runs.
     */
    private void showNotify(int progress) {
        Notification noti = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.update_title) + progress + "%")
                .setAutoCancel(false)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setProgress(100, progress, false)
                .setOngoing(true)
                .build();

        NotificationManagerCompat.from(this.getApplicationContext()).notify(NotifyTag, NotifyId, noti);
    }

    private void showFailure() {
        NotificationManagerCompat.from(this.getApplicationContext()).cancel(NotifyTag, NotifyId);
    }

    private void clearNotify() {
        try {
            NotificationManagerCompat.from(this.getApplicationContext()).cancel(NotifyTag, NotifyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The update is forced when ver_force_version is at least the installed version code. For
     * example, force 10 with current 10 is forced. Any exception, such as missing data or a
     * non-numeric value, yields false.
     */
    private boolean isForceVersion() {
        boolean isForceVersion = false;
        try {
            isForceVersion = Integer.valueOf(mStructUpdate.getReturnData().data.ver_force_version) >= getVersionCode();
        } catch (Exception e) {
        }
        return isForceVersion;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //event bus
    public void onEventMainThread(UpdateEvent.UpdateInstallLastEvent event) {
        installApk(event.fileName);
    }

    /**
     * Restarts the download flow when a UI component asks for it through the bus.
     */
    public void onEventMainThread(UpdateEvent.UpdateShowDownloadEvent event) {
        showDownloadDialog();
    }

    public void onEventMainThread(UpdateEvent.UpdateProgressEvent event) {

        // Finish clears the notification, saves the APK record and installs mFilename, in that
        // order. Fail only removes the notification.
        if (event.state == UpdateEvent.DownloadState.Downloading) {
            showNotify(event.progress);
        }
        else if (event.state == UpdateEvent.DownloadState.Finish) {
            clearNotify();
            saveApkInfo();
            installApk(mFilename);
        }
        else if (event.state == UpdateEvent.DownloadState.Fail) {
            showFailure();
        }
    }

    public void onEventMainThread(UpdateEvent.UpdateCancelEvent event) {
        // This only sets the volatile flag. The download loop sees it after its next read and then
        // deletes the partial file.
        if (mDownloadThread != null)
            mDownloadThread.cancelUpdate = true;
    }

    private File getSavedFolder() {
        return StorageUtils.getSDPath(this, "download");
    }

    /**
     * Compares canonical paths and adds a trailing separator to the base, so "/x/download2/a.apk"
     * doesn't match the base "/x/download". A null folder falls back to the working directory, and
     * an IOException counts as outside.
     */
    private boolean isInSavedFolder(File file) {
        try {
            File folder = getSavedFolder();
            String base = (folder != null ? folder : new File("").getAbsoluteFile()).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private class downloadApkThread extends Thread {
        /**
         * The last percent reported. It is compared against the new ratio so that events are
         * posted only on real advances.
         */
        private float progress;
        private volatile boolean cancelUpdate;

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(mStructUpdate.getReturnData().data.ver_path);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(20 * 1000);
                conn.setReadTimeout(20 * 1000);
                conn.connect();
                // This is -1 when the server sends no length. The ratio is then negative, so no
                // intermediate progress is posted before the final 100.
                int length = conn.getContentLength();
                is = conn.getInputStream();

                //save
                File apkFile = new File(getSavedFolder(), mFilename);
                // The same folder check as installApk, applied before anything is created or
                // deleted.
                if (!isInSavedFolder(apkFile))
                    throw new IOException("invalid file name: " + mFilename);
                if (apkFile.exists())
                    apkFile.delete();

                apkFile.createNewFile();

                fos = new FileOutputStream(apkFile);

                int count = 0;
                boolean finished = false;
                byte[] buf = new byte[1024];
                // Posts 0% first so that the notification appears before any bytes arrive.
                EventBus.getDefault().post(new UpdateEvent.UpdateProgressEvent((int) progress));

                do {
                    int numread = is.read(buf);
                    count += numread;
                    // Posts only when progress moves by more than one point. With a length of
                    // 1,000,000, ten reads give 10240 bytes, which is 1.024%, so 1 is posted.
                    if ((((float) count / length) * 100 - progress) > 1) {
                        progress = ((float) count / length) * 100;
                        Log.v(TAG, "progress:" + progress);
                        EventBus.getDefault().post(new UpdateEvent.UpdateProgressEvent((int) progress));
                    }
                    // read returns -1 at end of stream. The thread then posts 100 followed by
                    // Finish, which triggers installation on the main thread.
                    if (numread <= 0) {
                        //download finish
                        EventBus.getDefault().post(new UpdateEvent.UpdateProgressEvent(100));
                        EventBus.getDefault().post(new UpdateEvent.UpdateProgressEvent(UpdateEvent.DownloadState.Finish));
                        finished = true;
                        break;
                    }

                    fos.write(buf, 0, numread);
                } while (!cancelUpdate);

                // Reaching here unfinished means the loop ended because cancelUpdate was set.
                if (!finished) {
                    // Cancelled: drop the partial file; Fail clears the progress notification
                    // after the progress events already posted.
                    fos.close();
                    apkFile.delete();
                    EventBus.getDefault().post(new UpdateEvent.UpdateProgressEvent(UpdateEvent.DownloadState.Fail));
                }

            } catch (IOException e) {

                // Any network or file error reports Fail, so the progress notification is removed.
                EventBus.getDefault().post(new UpdateEvent.UpdateProgressEvent(UpdateEvent.DownloadState.Fail));
                e.printStackTrace();
            } finally {
                // fos may already be closed by the cancel path, and closing a FileOutputStream a
                // second time has no effect.
                try {
                    if (fos != null)
                        fos.close();
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null)
                    conn.disconnect();
            }
        }

    }
}
