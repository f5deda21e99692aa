package io.dcloud.feature.badge;

import android.content.Context;
import android.content.Intent;

/**
 * Asks the launcher to show a count on the app's icon.
 */
public class BadgeUtils {
    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Sends the count for the package and launcher class to the launcher. Returns false when no
     * launcher on the device takes badge counts.
     */
    public static boolean setCount(int count, Context context, String packageName, String className) {
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", packageName);
        intent.putExtra("badge_count_class_name", className);
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            return false;
        }
        context.sendBroadcast(intent);
        return true;
    }
}
