package yusi.app;

import java.io.File;

/**
 * Robolectric runs this in place of AppApplication. A device always sets nativeLibraryDir, which
 * Fresco's SoLoader reads; Robolectric leaves it null.
 */
public class TestAppApplication extends AppApplication {

	@Override
	public void onCreate() {
		File libs = new File(getFilesDir(), "lib");
		libs.mkdirs();
		getApplicationInfo().nativeLibraryDir = libs.getPath();
		super.onCreate();
	}
}
