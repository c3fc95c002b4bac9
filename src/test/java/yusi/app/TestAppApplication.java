package yusi.app;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Robolectric runs this in place of AppApplication. A device always sets nativeLibraryDir, which
 * Fresco's SoLoader reads; Robolectric leaves it null. A device also starts each application in a
 * new process, while Robolectric keeps static state from test to test: the app's singletons are
 * dropped first.
 */
public class TestAppApplication extends AppApplication {

	@Override
	public void onCreate() {
		File libs = new File(getFilesDir(), "lib");
		libs.mkdirs();
		getApplicationInfo().nativeLibraryDir = libs.getPath();
		clearStatic("yusi.util.DataStore", "mDataStore");
		clearStatic("yusi.update.UpdateManager", "instance");
		clearStatic("de.greenrobot.event.EventBus", "defaultInstance");
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		super.onCreate();
	}

	private static void clearStatic(String className, String fieldName) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
