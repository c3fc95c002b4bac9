package yusi.util;

import android.content.Context;

/**
 * Application-wide configuration, set up once by AppApplication before anything else reads it.
 */
public class Config {
	private static Context mContext;

	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}
}
