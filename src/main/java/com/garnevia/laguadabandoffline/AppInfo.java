/*
 * Looks up a human-readable title for one of the app's screens through PackageManager, and falls
 * back to the application's own label.
 */
package com.garnevia.laguadabandoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo {
    private AppInfo() {
    }

    /**
     * The label of the activity at index in R.array.activity_000_classes; the app's label for an
     * index outside the array.
     */
    static String getActivityTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        // Falls back to the app label both for an index outside the array and for a class name the
        // package does not declare; index 0 with name "X" looks up the component "<package>.X".
        if ((index >= 0) && (index < classNames.length)) {
            try {
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classNames[index]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
