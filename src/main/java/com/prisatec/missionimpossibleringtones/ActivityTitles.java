package com.prisatec.missionimpossibleringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The titles of the app's screens, by their index in activity_000_classes. */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The screen's label from the manifest, or the app's name for an unknown index. */
    static String getTitle(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((activityIndex >= 0) && (activityIndex < classNames.length)) {
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[activityIndex]);
                return context.getPackageManager().getActivityInfo(component, 0).loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
