package yusi.app;

import android.app.Activity;
import android.os.Bundle;

import yusi.update.UpdateManager;

/**
 * The launcher activity: starts the passive update check.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UpdateManager.checkUpdate(this, true);
	}
}
