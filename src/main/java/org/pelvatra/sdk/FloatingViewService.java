/*
 * Adds a square icon of 56 dp to a window that floats over other apps when the service is created,
 * and removes it again in onDestroy. A static field holds the running instance, so other code can
 * show or hide the icon through getServiceObject. Tapping the icon hides it and starts
 * MGHomeDialogActivity in a new task.
 */
package org.pelvatra.sdk;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelvatra.sdk.R;

import org.pelvatra.sdk.feature.home.view.MGHomeDialogActivity;

/**
 * Floats the SDK's icon over the host app; a tap opens the guide list.
 */
public class FloatingViewService extends Service {
    /**
     * Set at the end of onCreate and cleared in onDestroy, so it is null before the service is
     * created and after it is destroyed; callers must check for null.
     */
    public static FloatingViewService sFloatingViewService = null;
    public WindowManager mWindowManager;
    public ImageView mFloatingView;

    public static FloatingViewService getServiceObject() {
        return sFloatingViewService;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Converts 56 dp to pixels: at density 2.0 the icon is 112 px square.
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        // TYPE_APPLICATION_OVERLAY from Android O on, TYPE_PHONE below it; FLAG_NOT_FOCUSABLE
        // leaves key input with the app beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // The icon sits two icon sizes below the top, e.g. 224 px at density 2.0.
        params.y = size * 2;

        mFloatingView = new ImageView(this);
        mFloatingView.setImageResource(R.drawable.ic_green_play_button);
        mFloatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden while the SDK's own screens are shown; resuming a host screen shows it.
                hideView();
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service,
                // not from an Activity.
                startActivity(new Intent(FloatingViewService.this, MGHomeDialogActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mFloatingView, params);
        // Set only after addView returns, so if adding the window throws, the static stays null.
        sFloatingViewService = this;
    }

    /**
     * mFloatingView is created in onCreate; showView and hideView must not be called before it.
     */
    public void showView() {
        mFloatingView.setVisibility(View.VISIBLE);
    }

    public void hideView() {
        mFloatingView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWindowManager.removeView(mFloatingView);
        sFloatingViewService = null;
    }
}
