package yusi.util;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Tints the status bar of an activity whose status bar is translucent: a view in the tint colour
 * laid on the decor view, at the top and as high as the status bar.
 */
public class SystemBarTintManager {
	private final View mStatusBarTintView;
	private final SystemBarConfig mConfig;

	public SystemBarTintManager(Activity activity) {
		mConfig = new SystemBarConfig(activity);
		mStatusBarTintView = new View(activity);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Puts the tint view on the activity's decor view (show) or takes it off.
	 */
	public void setStatusBarView(Activity activity, boolean show) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		decor.removeView(mStatusBarTintView);
		if (show) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, mConfig.mStatusBarHeight, Gravity.TOP);
			decor.addView(mStatusBarTintView, params);
		}
	}

	public void setStatusBarTintColor(int color) {
		mStatusBarTintView.setBackgroundColor(color);
	}

	public SystemBarConfig getConfig() {
		return mConfig;
	}

	/**
	 * The heights of the system bars, and how far the content must keep clear of them while they
	 * are translucent.
	 */
	public static class SystemBarConfig {
		private final Window mWindow;
		private final int mStatusBarHeight;
		private final int mNavigationBarHeight;
		private final int mActionBarHeight;

		private SystemBarConfig(Activity activity) {
			mWindow = activity.getWindow();
			Resources res = activity.getResources();
			mStatusBarHeight = getInternalDimension(res, "status_bar_height");
			mNavigationBarHeight = getInternalDimension(res, "navigation_bar_height");
			TypedValue tv = new TypedValue();
			mActionBarHeight = activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
					? TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics()) : 0;
		}

		private static int getInternalDimension(Resources res, String name) {
			int id = res.getIdentifier(name, "dimen", "android");
			return id > 0 ? res.getDimensionPixelSize(id) : 0;
		}

		/**
		 * The status bar height while the status bar is translucent, plus the action bar height
		 * when asked.
		 */
		public int getPixelInsetTop(boolean withActionBar) {
			int top = hasFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) ? mStatusBarHeight : 0;
			return withActionBar ? top + mActionBarHeight : top;
		}

		/**
		 * The navigation bar height while it is translucent, else 0.
		 */
		public int getPixelInsetBottom() {
			return hasFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) ? mNavigationBarHeight : 0;
		}

		private boolean hasFlag(int flag) {
			return (mWindow.getAttributes().flags & flag) != 0;
		}
	}
}
