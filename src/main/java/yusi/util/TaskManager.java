/*
 * Opens another app by trying three ways in turn, each tried only when the one before it throws.
 * The first is a custom URI scheme intent, the second is the package's launch intent, and the
 * third is the first activity the package manager lists for an ACTION_MAIN intent limited to that
 * package. A toast is shown when the package is not installed. Every intent carries
 * FLAG_ACTIVITY_NEW_TASK because the caller passes a plain Context, which need not be an activity.
 */
package yusi.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.List;

public class TaskManager {

    /**
     * Uses a fixed default package name.
     */
    public static void runApp(final Context activity) {
       runApp(activity, "com.supercell.clashofclans");

    }

    public static void runApp(final Context activity, String pkgName) {
        try {
            // This step ignores pkgName; if no installed activity handles the URI, startActivity
            // throws and control falls to the launch-intent step.
            String scheme = "clashofclans://homepage";
            Uri uri = Uri.parse(scheme);
            Intent startIntent = new Intent();
            startIntent.setData(uri);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(startIntent);
            Log.v("TaskManager", "start app from schema");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // getLaunchIntentForPackage returns null when the package has no launcher entry,
                // so addFlags then throws and the query step runs.
                Intent startIntent1 = activity.getPackageManager().getLaunchIntentForPackage(pkgName);
                startIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(startIntent1);
                Log.v("TaskManager", "start app from getLaunchIntentForPackage");
            } catch (Exception ce) {
                ce.printStackTrace();
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    // Throws NameNotFoundException when pkgName is not installed, which leads to
                    // the toast.
                    PackageInfo pinfo = packageManager.getPackageInfo(pkgName, 0);
                    Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                    resolveIntent.setPackage(pinfo.packageName);
                    List<ResolveInfo> apps = packageManager.queryIntentActivities(resolveIntent, 0);

                    // Takes only the first matching activity; with none, nothing starts.
                    ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
                    if (ri != null) {
                        String activityPkgName = ri.activityInfo.packageName;
                        String className = ri.activityInfo.name;
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        ComponentName cn = new ComponentName(activityPkgName, className);
                        intent.setComponent(cn);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        Log.v("TaskManager", "start app from query");
                    }
                } catch (PackageManager.NameNotFoundException noFoundE) {
                    Toast.makeText(activity, "请先安装游戏", Toast.LENGTH_SHORT).show();
                    noFoundE.printStackTrace();
                }
            }
        }
    }
}
