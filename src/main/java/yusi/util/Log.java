package yusi.util;

/**
 * android.util.Log that prints only while debug output is on.
 */
public class Log {
	private static boolean mDebug;

	public static void setDebug(boolean debug) {
		mDebug = debug;
	}

	public static void v(String tag, String msg) {
		if (mDebug) {
			android.util.Log.v(tag, msg);
		}
	}
}
