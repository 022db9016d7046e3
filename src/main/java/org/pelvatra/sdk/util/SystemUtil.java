package org.pelvatra.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.pelvatra.sdk.feature.details.activity.MGGuideDetailActivity;
import org.pelvatra.sdk.feature.home.view.MGHomeDialogActivity;

public class SystemUtil {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when a guide step may run over the activity: it exists and is a host app screen, not
     * one of the SDK's own (the same test PelvaTraApplication makes for the floating icon).
     */
    public static boolean isAppInBackground(Activity activity) {
        return activity != null && !(activity instanceof MGHomeDialogActivity) && !(activity instanceof MGGuideDetailActivity);
    }
}
