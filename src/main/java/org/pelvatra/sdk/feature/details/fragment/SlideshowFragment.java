/*
 * Shows a tour's steps as a pager of step images, with the current step's title and a
 * current/total step counter. The data arrive through static fields that createInstance sets
 * before returning a new fragment, and onCreateView reads them when the view is made. Every
 * instance therefore sees the steps and signature of the last call. Scrolling the pager updates
 * the title and counter from the page position.
 */
package org.pelvatra.sdk.feature.details.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvatra.sdk.R;

import java.util.List;

import org.pelvatra.sdk.feature.details.adapter.ViewPagerSlideShowImageAdapter;
import org.pelvatra.sdk.restapi.model.TourSteps;

public class SlideshowFragment extends Fragment {

    /**
     * Static and shared: a later createInstance call replaces the data for any instance whose view
     * is created afterwards.
     */
    public static List<TourSteps> mSteps;
    public static String mCDNSignature;
    public AppCompatTextView mTitleTV, mStepCurrentCount, mStepTotalCount;
    public static String mSlideShowURL;

    public SlideshowFragment() {

    }

    public static SlideshowFragment createInstance(List<TourSteps> steps, String cdnSignature) {
        mSteps = steps;
        mCDNSignature = cdnSignature;
        return new SlideshowFragment();
    }


    /**
     * Sets only the URL, so steps and signature keep whatever the last call of the other overload
     * left.
     */
    public static SlideshowFragment createInstance(String slideShowURL) {
        mSlideShowURL = slideShowURL;
        return new SlideshowFragment();
    }

    private void setImageToViewPager(int position) {

        if (mSteps != null && mSteps.size() > 0) {
            String mGetImageURL = mSteps.get(position).screen_url;
        }
    }

    /**
     * The title stays unchanged when the step has none. The counter shows position + 1, so page 0
     * reads "1" of N; without steps, title and counter keep the layout's text.
     */
    private void setTitle(int position) {
        if (mSteps != null && mSteps.size() > 0) {
            if (mSteps.get(position).step_title != null)
                mTitleTV.setText(mSteps.get(position).step_title);

            mStepCurrentCount.setText(String.valueOf(position + 1));
            mStepTotalCount.setText(String.valueOf(mSteps.size()));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_slideshow_sample, container, false);
        ViewPager mViewPager = view.findViewById(R.id.imageViewPager);

        mTitleTV = view.findViewById(R.id.step_title);
        RecyclerView mHorizontalSliderRV = view.findViewById(R.id.horizontal_recycler_view);
        mStepCurrentCount = view.findViewById(R.id.step_current_count);
        mStepTotalCount = view.findViewById(R.id.step_total_count);

        // The adapter receives the shared static list; a null list gives a pager with no pages.
        ViewPagerSlideShowImageAdapter viewPagerSlideShowImageadapter = new ViewPagerSlideShowImageAdapter(getActivity(), mSteps, mCDNSignature);


        mViewPager.setAdapter(viewPagerSlideShowImageadapter);
        // Fills title and counter for the first page, since no scroll event fires until the user
        // moves the pager.
        setTitle(0);
        setImageToViewPager(0);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // onPageScrolled reports the leftmost visible page. Swiping forward from page 2,
                // the title stays on step 3 until page 3 fully settles; swiping back, it switches
                // to page 1 as soon as that page starts to show.
                setTitle(position);
                setImageToViewPager(position);

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Lays the step strip out horizontally from left to right, not reversed.
        LinearLayoutManager horizontalLayoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        mHorizontalSliderRV.setLayoutManager(horizontalLayoutManager);

        return view;
    }
}
