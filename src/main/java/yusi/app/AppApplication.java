/*
 * Sets up process-wide services when the app starts: crash reporting, config, the shared data
 * store, logging, image loading and the default network-failure message. It also keeps a weak
 * reference so static code can reach the application instance.
 */
package yusi.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.mcxiaoke.packer.helper.PackerNg;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.ref.WeakReference;

import yusi.R;
import yusi.struct.base.StructStatusBase;
import yusi.util.Config;
import yusi.util.DataStore;
import yusi.util.ImageHelper;
import yusi.util.Log;
import yusi.util.NetworkHelper;

public class AppApplication extends MultiDexApplication {

	static WeakReference<AppApplication> applicationContext;

	public static Application getApplication() {
		// Returns null until onCreate has run, because the reference is only set there.
		return applicationContext == null ? null : applicationContext.get();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the initializers below run, so getApplication is non-null from here on.
		applicationContext = new WeakReference<AppApplication>(this);
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		Config.init(this);
		initDataStore();
		Log.setDebug(false);
		ImageHelper.initImageLoader(this);
		initPhone();
		Fresco.initialize(this);
	}

	private void initPhone() {
		StructStatusBase.setRequestFailReason( getString(R.string.error_network) );
	}

	private void initDataStore() {
		DataStore.init(this);
		// The MAC string is computed only when the store holds none, so a saved value is kept.
		// Version and channel are rewritten on every start.
		if (DataStore.getInstance().getMacString() == null) {
			DataStore.getInstance().setMacString(NetworkHelper.getLocalMacAddressFromIp());
		}

		DataStore.getInstance().setVersionCode(getVersionCode());
		DataStore.getInstance().setChannelString(PackerNg.getMarket(this, "360"));
	}
	private int getVersionCode() {
		// Stays 0 if the package lookup fails.
		int version = 0;
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
