/*
 * Opens MGGuideDetailActivity with tour id and title extras against a BackendStandIn and checks
 * its four-tab detail fragment: the video player's source and controls, the slideshow's pages and
 * step counter, the GIF WebView's markup, the downloaded PDF, and finishing on Up. Other tests
 * cover a tour without video, which opens on the slideshow while the other tabs stay empty, and a
 * failing tour request, which shows a toast. They also cover a success answer with no tour data,
 * and leaving the screen before the answer arrives. setUp builds PelvaTraApplication and waits for
 * the saved user before it reads the CDN signature, which url() appends to every expected file
 * address.
 */
package org.pelvatra.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.pelvatra.sdk.R;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvatra.sdk.feature.details.activity.MGGuideDetailActivity;
import org.pelvatra.sdk.feature.details.fragment.GIFFragment;
import org.pelvatra.sdk.feature.details.fragment.GuideDetailFragment;
import org.pelvatra.sdk.feature.details.fragment.PDFFragment;
import org.pelvatra.sdk.feature.details.fragment.SlideshowFragment;
import org.pelvatra.sdk.feature.details.fragment.VideoFragment;
import org.pelvatra.sdk.feature.guides.view.ViewAllGuides;
import org.pelvatra.sdk.util.AppSessionManager;
import org.pelvatra.sdk.util.PelvaTraApplication;
import org.pelvatra.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * "Show me" opens MGGuideDetailActivity, which shows the tour's video, slideshow, GIF and PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideDetailTest {
    private BackendStandIn standIn;
    private Application app;
    /**
     * Read only after the saved user appears, since the expected CDN addresses need it.
     */
    private String signature;

    @Before
    public void setUp() throws Exception {
        standIn = SdkTestSupport.startStandIn(SdkTestSupport.SAMPLE_DATA, 3600);
        app = RuntimeEnvironment.getApplication();
        // Building the application configuration reaches the standIn. The wait below polls until
        // AppSessionManager holds a user, and only then are the signature and screens used.
        new PelvaTraApplication.Builder(app, SdkTestSupport.ORG_KEY, SdkTestSupport.SECRET).build();
        SdkTestSupport.waitFor("the saved user", () -> new AppSessionManager(app).getUser() != null);
        signature = PelvaTraApplication.mCDNSignature;
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Returns the controller before any lifecycle step, so a test can drive create, start and
     * resume by hand; open() runs the full setup instead.
     */
    private ActivityController<MGGuideDetailActivity> build(int tourId) {
        Intent intent = new Intent(app, MGGuideDetailActivity.class).putExtra("tour_id", tourId).putExtra("tour_title", "Sign in to the app");
        return Robolectric.buildActivity(MGGuideDetailActivity.class, intent);
    }

    private MGGuideDetailActivity open(int tourId) {
        return build(tourId).setup().get();
    }

    private GuideDetailFragment detail(MGGuideDetailActivity activity) throws InterruptedException {
        // The detail fragment is registered under ViewAllGuides' class name, not under its own.
        GuideDetailFragment fragment = (GuideDetailFragment) activity.getSupportFragmentManager().findFragmentByTag(ViewAllGuides.class.getName());
        // The tabs are only added once the tour answer arrives, so every caller blocks until all
        // four exist.
        SdkTestSupport.waitFor("the tabs", () -> fragment.mTabLayout.getTabCount() == 4);
        return fragment;
    }

    private String url(String file) {
        // For example, "guide.mp4" gives baseUrl + "cdn/guide.mp4" + signature.
        return standIn.baseUrl() + "cdn/" + file + signature;
    }

    @Test
    public void showMeShowsTheTourInFourTabs() throws Exception {
        MGGuideDetailActivity activity = open(701);
        assertEquals("Sign in to the app", activity.getSupportActionBar().getTitle());
        GuideDetailFragment detail = detail(activity);
        String[] titles = new String[4];
        for (int i = 0; i < 4; i++) {
            titles[i] = detail.mTabLayout.getTabAt(i).getText().toString();
            assertNotNull(detail.mTabLayout.getTabAt(i).getIcon());
        }
        assertArrayEquals(new String[]{"Video", "Slideshow", "GIF", "PDF"}, titles);
        // The pager does not consume a touch-down, so the tabs cannot be swiped between.
        assertFalse(detail.mViewPager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        VideoFragment video = (VideoFragment) detail.adapter.getItem(0);
        // The player streams the signed CDN address and is set to play as soon as it is ready.
        assertEquals(url("guide.mp4"), video.player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(video.player.getPlayWhenReady());
        assertEquals(View.GONE, video.getView().findViewById(R.id.exo_prev).getVisibility());
        assertEquals(View.GONE, video.getView().findViewById(R.id.exo_next).getVisibility());
        // The listener is called directly instead of running real playback: buffering shows the
        // spinner and ready hides it.
        video.onPlayerStateChanged(true, Player.STATE_BUFFERING);
        assertEquals(View.VISIBLE, video.spinnerVideoDetails.getVisibility());
        video.onPlayerStateChanged(true, Player.STATE_READY);
        assertEquals(View.GONE, video.spinnerVideoDetails.getVisibility());
        // The controller's starting state is not fixed, so the test records the action bar's state
        // and then checks that toggling the controller flips it.
        boolean shown = activity.getSupportActionBar().isShowing();
        if (video.videoFullScreenPlayer.isControllerVisible()) {
            video.videoFullScreenPlayer.hideController();
        } else {
            video.videoFullScreenPlayer.showController();
        }
        assertEquals(!shown, activity.getSupportActionBar().isShowing());
        // a new view of the page shows the same player
        video.getFragmentManager().beginTransaction().detach(video).commitNow();
        video.getFragmentManager().beginTransaction().attach(video).commitNow();
        // After the view is rebuilt, the fragment hands its existing player to the new player view
        // rather than making another one.
        assertSame(video.player, video.videoFullScreenPlayer.getPlayer());

        SlideshowFragment slideshow = (SlideshowFragment) detail.adapter.getItem(1);
        ViewPager pages = slideshow.getView().findViewById(R.id.imageViewPager);
        // Tour 701 has three slideshow pages. The counters start at 1, so the first page reads 1
        // of 3 and the last reads 3.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals("Welcome! This guide shows how to sign in.", slideshow.mTitleTV.getText().toString());
        assertEquals("1", slideshow.mStepCurrentCount.getText().toString());
        assertEquals("3", slideshow.mStepTotalCount.getText().toString());
        // Jumping to the last page without animation updates the title and the counter at once.
        pages.setCurrentItem(2, false);
        assertEquals("Sign in", slideshow.mTitleTV.getText().toString());
        assertEquals("3", slideshow.mStepCurrentCount.getText().toString());

        WebView gif = (WebView) detail.adapter.getItem(2).getView();
        // The GIF is loaded as HTML data that embeds the signed address, so the check looks inside
        // the last data load.
        assertTrue(shadowOf(gif).getLastLoadDataWithBaseURL().data.contains(url("guide.gif")));

        PDFFragment pdf = (PDFFragment) detail.adapter.getItem(3);
        // The PDF is downloaded in the background, so the test waits until its file has bytes and
        // then compares it with guide.pdf byte for byte.
        SdkTestSupport.waitFor("the PDF", () -> pdf.mPdfFile != null && pdf.mPdfFile.length() > 0);
        assertArrayEquals(Files.readAllBytes(SdkTestSupport.FILES.toPath().resolve("guide.pdf")), Files.readAllBytes(pdf.mPdfFile.toPath()));

        MenuItem home = new RoboMenuItem(android.R.id.home);
        // Up (android.R.id.home) is handled and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTourWithoutVideoOpensOnTheSlideshowOnly() throws Exception {
        // Tour 702 has no video: the pager starts on tab 1, the video has no media item, the GIF
        // view loads nothing and the PDF has no pages.
        GuideDetailFragment detail = detail(open(702));
        assertEquals(1, detail.mViewPager.getCurrentItem());
        assertNull(((VideoFragment) detail.adapter.getItem(0)).player.getCurrentMediaItem());
        assertEquals("Open the settings", ((SlideshowFragment) detail.adapter.getItem(1)).mTitleTV.getText().toString());
        assertNull(shadowOf((WebView) detail.adapter.getItem(2).getView()).getLastLoadDataWithBaseURL());
        assertEquals(0, ((PDFFragment) detail.adapter.getItem(3)).mPages.getChildCount());
        // The first tab's view inside the tab strip; a tap on it must leave the pager on the
        // slideshow.
        View tab = ((LinearLayout) detail.mTabLayout.getChildAt(0)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(1, detail.mViewPager.getCurrentItem());
    }

    @Test
    public void aFailedRequestShowsTheToast() throws Exception {
        // Tour 999 brings a failure, which the screen reports with the generic toast.
        open(999);
        SdkTestSupport.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went Wrong Please try again later!", ShadowToast.getTextOfLatestToast());
        // a file asked for without the CDN signature fails with its status
        List<Object> answers = new ArrayList<>();
        // getImage is called directly with no signature, and the error's message joins the status
        // code and reason as "403--Forbidden".
        PelvaTraApplication.mCloud.getImage(standIn.baseUrl() + "cdn/guide.pdf").subscribe(answers::add, answers::add);
        SdkTestSupport.waitFor("the refusal", () -> !answers.isEmpty());
        assertEquals("403--Forbidden", ((Exception) answers.get(0)).getMessage());
    }

    @Test
    public void aTourAnswerWithoutTheTourOpensAnEmptySlideshow() throws Exception {
        // A server that answers 200 with code 1000 and an empty data object. The screen still
        // builds its tabs, opens on the slideshow and shows no pages.
        HttpServer backend = SdkTestSupport.answering(new String[]{"200", "{\"code\":1000,\"data\":{}}"});
        try {
            SdkTestSupport.useBackend(backend);
            GuideDetailFragment detail = detail(open(701));
            assertEquals(1, detail.mViewPager.getCurrentItem());
            SlideshowFragment slideshow = (SlideshowFragment) detail.adapter.getItem(1);
            assertEquals(0, ((ViewPager) slideshow.getView().findViewById(R.id.imageViewPager)).getAdapter().getCount());
        } finally {
            // Stopped in finally, so the server goes away even when an assertion fails.
            backend.stop(0);
        }
    }

    @Test
    public void leavingBeforeTheTourArrivesBuildsNothing() throws Exception {
        // Expected to stay empty: the late tour answer must not throw while the looper runs below.
        List<Throwable> crashes = SdkTestSupport.crashes();
        // shown without running the main looper, so the answer comes after the screen is gone
        ActivityController<MGGuideDetailActivity> controller = build(701).create().start().resume();
        GuideDetailFragment detail = (GuideDetailFragment) controller.get().getSupportFragmentManager().findFragmentByTag(ViewAllGuides.class.getName());
        assertNotNull(detail.getView());
        // The screen is torn down while the request is still out. The sleep lets the answer
        // arrive, and SdkTestSupport.run then lets its callback execute.
        controller.pause().stop().destroy();
        Thread.sleep(500);
        SdkTestSupport.run(500);
        assertEquals(new ArrayList<Throwable>(), crashes);
        // No tabs are added to the adapter of a destroyed screen.
        assertEquals(0, detail.adapter.getCount());
    }
}
