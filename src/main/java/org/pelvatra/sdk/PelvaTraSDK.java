package org.pelvatra.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.pelvatra.sdk.util.AppSessionManager;

public class PelvaTraSDK {

    /**
     * Starts the floating icon once a user is saved. Where the app may not draw over other apps
     * yet, the system screen that allows it is opened instead.
     */
    public static void launchPelvaTraIcon(Activity activity) {
        if (activity == null || new AppSessionManager(activity).getUser() == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        activity.startService(new Intent(activity, FloatingViewService.class));
    }
}
