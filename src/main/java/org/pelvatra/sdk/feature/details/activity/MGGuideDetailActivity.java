/*
 * Shows one tour's detail screen in a window sized from the display and given a transparent
 * background, with a toolbar acting as the action bar. The launching intent's "tour_id" and
 * "tour_title" extras choose the tour and set the title. A GuideDetailFragment, built from the
 * shared cloud client and CDN signature in PelvaTraApplication, then goes into R.id.container. The
 * up arrow finishes the activity, and hideShowActionBar toggles the bar.
 */
package org.pelvatra.sdk.feature.details.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;

import com.pelvatra.sdk.R;

import org.pelvatra.sdk.feature.constant.GuideMeConstant;
import org.pelvatra.sdk.feature.details.fragment.GuideDetailFragment;
import org.pelvatra.sdk.feature.guides.view.ViewAllGuides;
import org.pelvatra.sdk.util.PelvaTraApplication;

public class MGGuideDetailActivity extends AppCompatActivity {
    public ActionBar actionBar;
    public Toolbar mToolbar;

    /**
     * Static, so any Context can ask for the default display's width in pixels without an instance
     * of this activity.
     */
    public static int getWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * replace removes whatever fragment already sits in R.id.container, and commit only schedules
     * the change, so the fragment attaches after onCreate returns.
     */
    private void showFragment(Fragment targetFragment, String tag) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, targetFragment, tag);
        fragmentTransaction.commit();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a 1080x1920 display with a multiplier of 1.0 the window becomes 1080x1920; the int
        // cast drops any fraction a smaller multiplier would produce.
        final int width = (int) (getResources().getDisplayMetrics().widthPixels * GuideMeConstant.SCREEN_SIZE);
        final int height = (int) (getResources().getDisplayMetrics().heightPixels * GuideMeConstant.SCREEN_SIZE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_guide_detail);
        getWindow().setLayout(width, height);
        mToolbar = findViewById(R.id.toolbar);
        // getSupportActionBar returns the toolbar only once it has been set here, and the calls
        // that follow need that non-null bar.
        setSupportActionBar(mToolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back_arrow);

        Intent intent = getIntent();

        // Without a "tour_id" extra no fragment is added and the container stays empty; a missing
        // title sets a null title.
        if (intent != null && intent.hasExtra("tour_id")) {
            int tour_id = intent.getIntExtra("tour_id", 0);
            String tour_title = intent.getStringExtra("tour_title");
            actionBar.setTitle(tour_title);
            // The fragment is tagged with the ViewAllGuides class name, so a lookup by tag must
            // use that name.
            showFragment(new GuideDetailFragment(PelvaTraApplication.mCloud, PelvaTraApplication.mCDNSignature, tour_id), ViewAllGuides.class.getName());

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a hint to the runtime to collect garbage once the screen is gone; it does not force
        // a collection.
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow set up in onCreate, so tapping it closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;


        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs onCreate to have run first, because actionBar stays null until then.
     */
    public void hideShowActionBar()
    {
        if (actionBar.isShowing())
            actionBar.hide();
        else
            actionBar.show();
    }
}
