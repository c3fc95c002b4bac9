/*
 * Colors the status bar of one activity on KitKat and later by making the status bar translucent
 * and having a lazily created SystemBarTintManager draw a tinted view behind it. It then pads the
 * first child of the content view so that the layout starts below the bar. hideStatusBar turns the
 * translucency off and removes the top padding, but it only touches the tint manager if
 * setStatusBarColor has already created it. Both methods do nothing once the activity is gone.
 */
package yusi.util;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class StatusBarUtils {
    /**
     * Weak, so this helper does not keep a finished activity from being collected; each method
     * checks get() before using it.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Created on the first setStatusBarColor call and reused by later calls and by hideStatusBar.
     */
    private SystemBarTintManager mTintManager;

    public StatusBarUtils(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    public void setStatusBarColor(int bar_color) {
        if (mActivity.get() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ViewGroup) mActivity.get().findViewById(android.R.id.content))
                    .getChildAt(0).setFitsSystemWindows(true);
            Window win = mActivity.get().getWindow();
            win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (mTintManager == null) {
                mTintManager = new SystemBarTintManager(mActivity.get());
            }
            mTintManager.setStatusBarTintEnabled(true);
            mTintManager.setStatusBarView(mActivity.get(), true);
            mTintManager.setStatusBarTintColor(bar_color);
            ((ViewGroup) mActivity.get().findViewById(android.R.id.content))
                    .getChildAt(0).setPadding(0,
                    mTintManager.getConfig().getPixelInsetTop(false), 0,
                    mTintManager.getConfig().getPixelInsetBottom());
        }
    }

    public void hideStatusBar() {
        if (mActivity.get() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ViewGroup) mActivity.get().findViewById(android.R.id.content))
                    .getChildAt(0).setFitsSystemWindows(true);
            Window win = mActivity.get().getWindow();
            // Clears only FLAG_TRANSLUCENT_STATUS, because a value of 0 under that mask leaves the
            // other window flags unchanged.
            win.setFlags(0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (mTintManager != null) {
                mTintManager.setStatusBarTintEnabled(false);
                mTintManager.setStatusBarView(mActivity.get(), false);
                ((ViewGroup) mActivity.get().findViewById(android.R.id.content))
                        .getChildAt(0).setPadding(0,
                        0, 0,
                        mTintManager.getConfig().getPixelInsetBottom());
            }
        }
    }
}
