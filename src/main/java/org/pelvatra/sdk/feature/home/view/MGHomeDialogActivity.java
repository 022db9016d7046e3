/*
 * Shows the guide list in a window sized from the display metrics, scaled by
 * GuideMeConstant.SCREEN_SIZE. onCreate removes the title, makes the window background
 * transparent, inflates the layout, applies the scaled size and then puts a ViewAllGuides fragment
 * into the container view. The two static helpers report the default display's size for any
 * Context; onCreate does not call them and reads the resource display metrics instead.
 */
package org.pelvatra.sdk.feature.home.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.pelvatra.sdk.R;

import org.pelvatra.sdk.feature.constant.GuideMeConstant;
import org.pelvatra.sdk.feature.guides.view.ViewAllGuides;

public class MGHomeDialogActivity extends AppCompatActivity {

    /**
     * Reads the default display's metrics through the window service and returns widthPixels, e.g.
     * 1080 on a 1080 x 1920 display.
     */
    public static int getWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Same lookup as getWidth, returning heightPixels instead.
     */
    public static int getHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Replaces whatever is in R.id.container and tags the fragment with className so it can be
     * found by tag; commit schedules the transaction rather than running it before this method
     * returns.
     */
    private void showFragment(Fragment targetFragment, String className) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, targetFragment, className);
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // A factor of 1.0 keeps the full display size; 0.9 would give 972 px on a 1080 px wide
        // screen.
        int width = (int) (displaymetrics.widthPixels * GuideMeConstant.SCREEN_SIZE);
        int height = (int) (displaymetrics.heightPixels * GuideMeConstant.SCREEN_SIZE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_home_dialog);
        // The size is applied after setContentView, using the scaled width and height computed
        // above.
        getWindow().setLayout(width, height);

        // Every onCreate, including one after recreation, puts a fresh ViewAllGuides into the
        // container.
        showFragment(new ViewAllGuides(), ViewAllGuides.class.getName());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runtime.gc only asks the JVM to collect and does not guarantee that a collection
        // happens.
        Runtime.getRuntime().gc();
    }
}
