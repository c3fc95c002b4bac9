package yusi.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

	/**
	 * The app's folder of that name on external storage, where other apps such as the installer
	 * can read it. Null while external storage is not available.
	 */
	public static File getSDPath(Context context, String name) {
		return context.getExternalFilesDir(name);
	}

	/**
	 * The named cache folder, created if needed: on external storage when preferExternal is set
	 * and it is mounted, else in the internal cache.
	 */
	public static File getCacheDirectory(Context context, String name, boolean preferExternal) {
		File cache = null;
		if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cache = context.getExternalCacheDir();
		}
		if (cache == null) {
			cache = context.getCacheDir();
		}
		File dir = new File(cache, name);
		dir.mkdirs();
		return dir;
	}
}
