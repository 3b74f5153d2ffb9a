package it.cloud.dami.custom.pulltorefresh;

import android.content.Context;

/**
 * The time of the last pull-down refresh, kept in the preferences.
 */
public class RefreshTime {
    public static void setRefreshTime(Context context, String time) {
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("refreshTime", time).commit();
    }

    public static String getRefreshTime(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("refreshTime", "");
    }
}
