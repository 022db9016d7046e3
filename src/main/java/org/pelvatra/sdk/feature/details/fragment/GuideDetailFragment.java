/*
 * Shows a tour's media in four fixed tabs: video, slideshow, GIF and PDF. The constructor stores
 * the cloud client and CDN signature and starts the tour request at once, before the fragment has
 * a view. onCreateView builds the tab layout, pager and adapter, and the answer, delivered on the
 * main thread, fills the tabs only if those views already exist. Every media URL is the server
 * path with the signature appended, and onDestroy cancels the request.
 */
package org.pelvatra.sdk.feature.details.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvatra.sdk.R;

import org.pelvatra.sdk.feature.details.adapter.GuideDetailTabAdapter;
import org.pelvatra.sdk.restapi.api.GuidemeCloudImpl;
import org.pelvatra.sdk.restapi.model.TourApiResponse;
import org.pelvatra.sdk.util.NonSwipeableViewPager;

import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@SuppressLint("ValidFragment")
public class GuideDetailFragment extends Fragment {

    public TabLayout mTabLayout;

    /**
     * With a null client no request is made, so the pager never gets an adapter and no tabs
     * appear.
     */
    public GuidemeCloudImpl mCloud;

    public NonSwipeableViewPager mViewPager;

    public GuideDetailTabAdapter adapter;

    /**
     * Appended to every media path before it is handed to a tab fragment.
     */
    public String mCDNSignature;

    /**
     * The tour request, cancelled when the fragment is destroyed so that no answer reaches a
     * fragment that has left its activity.
     */
    public Subscription mSubscription;

    /**
     * setupTabIcons gives icon i to tab i, so this order must match the order addFragment is
     * called in: video, slideshow, GIF, PDF.
     */
    public int[] tabIcons = {
            R.drawable.ic_video_ic,
            R.drawable.ic_slideshow_ic,
            R.drawable.ic_gif_ic,
            R.drawable.ic_pdf

    };


    @SuppressLint("ValidFragment")
    public GuideDetailFragment(GuidemeCloudImpl guidemeCloud, String cdnSignature, int tour_id) {
        mCloud = guidemeCloud;
        mCDNSignature = cdnSignature;
        getTourDetailInfoFromAPI(tour_id);
    }

    private void getTourDetailInfoFromAPI(int tour_id) {


        if (mCloud != null) {

            // The request runs on a new background thread while onSuccess and onError run on the
            // main thread, where touching views is allowed; the subscription is kept so onDestroy
            // can cancel it.
            mSubscription = mCloud.getTourDetailInfo(String.valueOf(tour_id))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<TourApiResponse>() {

                        @Override
                        public void onSuccess(TourApiResponse tourApiResponse) {

                            // Fallback when there is no first media file with a video. All four
                            // tabs are still built, but only the slideshow gets data, if the
                            // answer holds a tour. Both branches need the views that
                            // onCreateView makes; an answer that comes before them builds no tabs.
                            if (adapter == null) {
                                return;
                            }
                            // Any missing level takes the fallback branch. An empty media_files
                            // list fails the size test, and a first media file with a null video
                            // also falls back even when it carries a GIF or PDF.
                            if (tourApiResponse == null || (tourApiResponse.data == null) || (tourApiResponse.data.tour == null) || (tourApiResponse.data.tour.media_files == null) || tourApiResponse.data.tour.media_files.size() <= 0 || (tourApiResponse.data.tour.media_files.get(0).video == null)) {

                                adapter.clearList();

                                mTabLayout.setVisibility(View.VISIBLE);
                                mViewPager.setVisibility(View.VISIBLE);

                                // Video, GIF and PDF get null, while the slideshow gets the steps;
                                // its ternary guards again because this branch is also reached
                                // with a null response.
                                adapter.addFragment(getString(R.string.video),VideoFragment.createInstance(null));
                                adapter.addFragment(getString(R.string.slidshow), SlideshowFragment.createInstance(tourApiResponse == null || tourApiResponse.data == null || tourApiResponse.data.tour == null ? null : tourApiResponse.data.tour.steps, mCDNSignature));
                                adapter.addFragment(getString(R.string.gif),GIFFragment.createInstance(null));
                                adapter.addFragment(getString(R.string.pdf),PDFFragment.createInstance(null));
                                mViewPager.setAdapter(adapter);
                                mTabLayout.setupWithViewPager(mViewPager);
                                setupTabIcons();
                                // Opens on the slideshow, index 1, because it is the only tab that
                                // received data in this branch.
                                mViewPager.setCurrentItem(1);
                                // The TabLayout's first child is the strip holding one view per
                                // tab. Each tab gets the unselected colour and a listener that
                                // consumes every touch, so taps never switch tabs and the user
                                // stays on the slideshow.
                                LinearLayout tabs = (LinearLayout) mTabLayout.getChildAt(0);

                                for (int i = 0; i < tabs.getChildCount(); i++) {
                                    ViewCompat.setBackground(tabs.getChildAt(i), AppCompatResources.getDrawable(tabs.getContext(), R.color.tab_indicator_unselected));

                                    View child = tabs.getChildAt(i);
                                    child.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            return true; //Consume Touch event.
                                        }
                                    });
                                }
                            } else {

                                // Here the outer test guarantees a non-null tour, at least one
                                // media file, and a non-null video on the first one.
                                String videoUrl;

                                String slideShowUrl;

                                mTabLayout.setVisibility(View.VISIBLE);
                                mViewPager.setVisibility(View.VISIBLE);

                                if (adapter != null) {
                                    adapter.clearList();

                                    if (tourApiResponse.data.tour.media_files.get(0).video != null)
                                        videoUrl = tourApiResponse.data.tour.media_files.get(0).video + mCDNSignature;
                                    else
                                        videoUrl = null;
                                    adapter.addFragment(getString(R.string.video), VideoFragment.createInstance(videoUrl));

                                    if (tourApiResponse.data.tour.steps != null && !tourApiResponse.data.tour.steps.isEmpty() && tourApiResponse.data.tour.steps.get(0).screen_url != null)
                                        slideShowUrl = tourApiResponse.data.tour.steps.get(0).screen_url + mCDNSignature;
                                    else
                                        slideShowUrl = null;
                                    adapter.addFragment(getString(R.string.slidshow), SlideshowFragment.createInstance(tourApiResponse.data.tour.steps, mCDNSignature));

                                    String gifyUrl;
                                    // A null gify path hands null to GIFFragment; otherwise a path
                                    // "g.gif" with signature "?s" becomes "g.gif?s", and the PDF
                                    // path is built the same way.
                                    if (tourApiResponse.data.tour.media_files.get(0).gify != null)
                                        gifyUrl = tourApiResponse.data.tour.media_files.get(0).gify + mCDNSignature;
                                    else
                                        gifyUrl = null;
                                    adapter.addFragment(getString(R.string.gif), GIFFragment.createInstance(gifyUrl));

                                    String pdfUrl;

                                    if (tourApiResponse.data.tour.media_files.get(0).pdf != null)
                                        pdfUrl = tourApiResponse.data.tour.media_files.get(0).pdf + mCDNSignature;
                                    else
                                        pdfUrl = null;
                                    adapter.addFragment(getString(R.string.pdf), PDFFragment.createInstance(pdfUrl));

                                    // The adapter is set again after its lists are refilled, and
                                    // setupWithViewPager rebuilds the tabs from the page titles.
                                    // That is why the icons can only be set afterwards.
                                    mViewPager.setAdapter(adapter);
                                    mTabLayout.setupWithViewPager(mViewPager);
                                    setupTabIcons();
                                }
                            }
                        }


                        @Override
                        public void onError(Throwable e) {

                            // On failure no tabs are built; the error is logged and a long toast
                            // is shown.
                            Log.e("Error", "Error : " + e.getMessage());
                            Toast.makeText(getActivity(), "Something went Wrong Please try again later!", Toast.LENGTH_LONG).show();


                        }
                    });
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.dialog_sample, container, false);

        mTabLayout = rootview.findViewById(R.id.tab_layout);
        mViewPager = rootview.findViewById(R.id.masterViewPager);

        mTabLayout.setVisibility(View.VISIBLE);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mViewPager.setVisibility(View.VISIBLE);
        // The child fragment manager makes the four tab fragments belong to this fragment rather
        // than to the activity.
        adapter = new GuideDetailTabAdapter(getChildFragmentManager());
        mViewPager.setPagingEnabled(false);
        // A limit of 3 keeps the three other pages alive beside the current one, so none of the
        // four tab fragments is destroyed when the selected tab changes.
        mViewPager.setOffscreenPageLimit(3);

        return rootview;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when no request was started because the client was null.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * Must run after setupWithViewPager has created four tabs; with fewer tabs getTabAt returns
     * null and the call throws.
     */
    private void setupTabIcons() {
        mTabLayout.getTabAt(0).setIcon(tabIcons[0]);
        mTabLayout.getTabAt(1).setIcon(tabIcons[1]);
        mTabLayout.getTabAt(2).setIcon(tabIcons[2]);
        mTabLayout.getTabAt(3).setIcon(tabIcons[3]);
    }
}
