package com.mivorio.dev695794.app748930;

import android.content.Context;

/** The app's own name, as the share texts use it. */
public class AppInfoHelper {

    /** The string resource of the app's name. */
    public static int getAppNameId(Context context) {
        int id = context.getApplicationInfo().labelRes;
        return id != 0 ? id : R.string.app_name;
    }

    /** The app's name from the given string resource, or from the app's label when that is -1. */
    public static String getAppName(Context context, int nameId) {
        return context.getString(nameId != -1 ? nameId : getAppNameId(context));
    }
}
