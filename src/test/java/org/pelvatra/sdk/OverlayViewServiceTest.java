/*
 * Drives OverlayViewService through inline-mode runs of tour 701. setUp grants the overlay
 * permission, sets up HostActivity, waits for the CDN signature and registers the step audio with
 * ShadowMediaPlayer. startFromTheList picks the tour from the guide list, answers the capture
 * request, builds the service from the intent it started and brings the host back to the front.
 * Each step is then reached by feeding PNG frames to processImage until the step's view shows, and
 * inline steps are tapped through the host window's callback. Other tests cover a taller real
 * screen, going back, CV failures and fallbacks, a missing screenshot, a tour without steps, frame
 * comparison and the template-coordinate call.
 */
package org.pelvatra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelvatra.example.HostActivity;
import org.pelvatra.sdk.feature.guides.view.ViewAllGuides;
import org.pelvatra.sdk.feature.home.view.MGHomeDialogActivity;
import org.pelvatra.sdk.util.MGMediaPlayer;
import org.pelvatra.sdk.util.MyWindowCallBacks;
import org.pelvatra.sdk.util.PelvaTraApplication;
import org.pelvatra.sdk.util.popuptooltip.Tooltip;
import org.pelvatra.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * "Inline mode" runs a tour over the host app through OverlayViewService. Robolectric has no
 * screen capture, so the test hands the service PNG frames in the capture's place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayViewServiceTest {
    private BackendStandIn standIn;
    private Application app;
    private ActivityController<HostActivity> host;
    /**
     * Set by startFromTheList; its destroy() is what removes the overlay from the window manager.
     */
    private ServiceController<OverlayViewService> controller;
    private OverlayViewService service;

    @Before
    public void setUp() throws Exception {
        standIn = SdkTestSupport.startStandIn(SdkTestSupport.SAMPLE_DATA, 3600);
        app = RuntimeEnvironment.getApplication();
        // Granted before the host is set up, so the icon and overlay windows may be added.
        ShadowSettings.setCanDrawOverlays(true);
        host = Robolectric.buildActivity(HostActivity.class).setup();
        // The CDN signature is set once the host's log-in has finished, and the audio address
        // below needs it.
        SdkTestSupport.waitFor("the log-in", () -> PelvaTraApplication.mCDNSignature != null);
        // MediaInfo(1000, 0) gives the signed step audio a 1000 ms duration and no preparation
        // delay, so MGMediaPlayer can prepare and play it under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(standIn.baseUrl() + "cdn/step_audio.wav" + PelvaTraApplication.mCDNSignature),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Picks the tour in the guide list as a user does, and starts the service as Android would. */
    private void startFromTheList(int tourId) throws Exception {
        ActivityController<MGHomeDialogActivity> list = Robolectric.buildActivity(MGHomeDialogActivity.class).setup();
        ViewAllGuides guides = (ViewAllGuides) list.get().getSupportFragmentManager().findFragmentByTag(ViewAllGuides.class.getName());
        // The list has to finish loading before its dialog is used.
        SdkTestSupport.waitFor("the list", () -> !guides.progressDialog.isShowing());
        guides.showDialog(tourId, "tour");
        // Item 1, "Inline mode", ends in a request for a result. The test answers it with
        // RESULT_OK and an empty intent in place of a granted screen capture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SdkTestSupport.waitFor("the capture request", () -> shadowOf(list.get()).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        shadowOf(list.get()).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // The list closes once the capture request is answered.
        assertTrue(list.get().isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        // FloatingViewService starts may be recorded too, so they are skipped until the overlay
        // service's start is reached.
        while (started.getComponent().getClassName().equals(FloatingViewService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(OverlayViewService.class.getName(), started.getComponent().getClassName());
        list.pause().stop().destroy();
        // Robolectric does not run services on its own, so the recorded intent goes through
        // onCreate and onStartCommand here.
        controller = Robolectric.buildService(OverlayViewService.class, started).create().startCommand(0, 1);
        service = controller.get();
        // The host comes back to the front, as it would once the list closes.
        host.restart().start().resume();
    }

    private static byte[] frame(String file) throws Exception {
        return Files.readAllBytes(new File(SdkTestSupport.FILES, file).toPath());
    }

    /** Hands the service the frame now and then, as a settled screen gives it, until the step shows. */
    private void showFrame(String file, BooleanSupplier shown) throws Exception {
        byte[] png = frame(file);
        long end = System.currentTimeMillis() + 30000;
        // A frame is sent at most every 700 ms while the looper runs in 50 ms slices, for up to 30
        // s. The assertion names the file whose step never showed.
        for (long next = 0; !shown.getAsBoolean() && System.currentTimeMillis() < end; SdkTestSupport.run(50)) {
            if (System.currentTimeMillis() >= next) {
                service.processImage(png);
                next = System.currentTimeMillis() + 700;
            }
        }
        assertTrue(file, shown.getAsBoolean());
    }

    private static BooleanSupplier visible(View view) {
        return () -> view.getVisibility() == View.VISIBLE;
    }

    /** The image step's card, once its screenshot has loaded. */
    private BooleanSupplier imageShown() {
        return () -> service.mImageStep.getVisibility() == View.VISIBLE && service.mImageStepProgressBar.getVisibility() == View.GONE;
    }

    private static void touch(View view) {
        // A single ACTION_DOWN is enough for the step buttons these tests use.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static boolean touchScreen(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The touch goes through the host window's callback, which the inline step replaces with
        // MyWindowCallBacks, so the service sees taps meant for the host.
        return activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void inlineModeRunsTheTourToTheEnd() throws Exception {
        startFromTheList(701);
        WindowManager windowManager = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(service.mRootContainer));

        // message step
        showFrame("welcome_screen.png", visible(service.mMessageStep));
        assertEquals("Welcome! This guide shows how to sign in.", service.mTvMessage.getText().toString());
        // The message step shows the first of three steps with "Next" and no way back.
        assertEquals("1/3", service.mStepCount.getText().toString());
        assertEquals("Next", service.mBtNext.getText().toString());
        assertEquals(View.GONE, service.mBtPrevious.getVisibility());
        SdkTestSupport.run(100);
        // After a short run, the step's registered audio is playing.
        assertTrue(MGMediaPlayer.mediaPlayer.isPlaying());
        touch(service.mBtNext);
        // 1200 ms lets the step change finish before stepIndex is read.
        SdkTestSupport.run(1200);
        assertEquals(1, service.stepIndex);
        assertEquals(View.GONE, service.mMessageStep.getVisibility());

        // image step
        showFrame("settings_screen.png", imageShown());
        assertEquals("2/3", service.mtvImageStepCount.getText().toString());
        // The image step has loaded its screenshot and offers a way back.
        assertNotNull(service.mIvImageStep.getDrawable());
        assertEquals(View.VISIBLE, service.mIcImageStepPrevious.getVisibility());
        touch(service.mIcImageStepNext);
        SdkTestSupport.run(1200);
        assertEquals(2, service.stepIndex);

        // inline step: the sign-in button of login_screen.png (100,400 160x48 of 360x640) on a 320x470 screen
        showFrame("login_screen.png", () -> service.isTouchAble);
        View element = service.frameLayout.getChildAt(0);
        // x scales by screen width over frame width: 100 * 320 / 360 = 88, and the right edge is
        // 88 + 160 * 320 / 360 = 88 + 142 = 230.
        assertEquals(100 * 320 / 360, (int) element.getX());
        assertEquals(100 * 320 / 360 + 160 * 320 / 360, (int) element.getX() + element.getLayoutParams().width);
        // Child 1 of frameLayout is the tooltip with the step's text, anchored to the element view
        // at child 0.
        Tooltip tooltip = (Tooltip) service.frameLayout.getChildAt(1);
        assertEquals("Tap Sign in to continue", ((TextView) tooltip.mContent).getText().toString());
        assertSame(element, tooltip.mAnchor);
        assertTrue(host.get().getWindow().getCallback() instanceof MyWindowCallBacks);

        // The element's vertical middle, scaled by screen height: (400 + 24) * 470 / 640 =
        // 311.375.
        float y = (400 + 24) * 470 / 640f;
        // A tap at (5, 5) falls outside the element, so the step stays at index 2.
        touchScreen(host.get(), 5, 5);
        SdkTestSupport.run(1200);
        assertEquals(2, service.stepIndex);
        // x = 180 * 320 / 360 = 160 lies inside 88..230, so this tap ends the tour with the "Guide
        // finish" toast and the service stops itself.
        touchScreen(host.get(), 180 * 320 / 360f, y);
        SdkTestSupport.run(1200);
        assertEquals("Guide finish", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service removes its root container from the window manager.
        controller.destroy();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(service.mRootContainer));
    }

    @Test
    public void aNavigationBarLeavesTheElementWhereItIs() throws Exception {
        // the real screen is 50 px taller than the app's window
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(520);
        startFromTheList(701);
        // Setting stepIndex straight to 2 skips the first two steps.
        service.stepIndex = 2;
        showFrame("login_screen.png", () -> service.isTouchAble);
        touchScreen(host.get(), 180 * 320 / 360f, (400 + 24) * 520 / 640f);
        SdkTestSupport.run(1200);
        assertEquals("Guide finish", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goingBackAndClosing() throws Exception {
        startFromTheList(701);
        showFrame("welcome_screen.png", visible(service.mMessageStep));
        touch(service.mBtNext);
        SdkTestSupport.run(1200);
        showFrame("settings_screen.png", imageShown());
        // "Previous" on step 1 goes back in two moves: stepIndex reads 1 after 1200 ms and 0 after
        // another 1000 ms.
        touch(service.mIcImageStepPrevious);
        SdkTestSupport.run(1200);
        assertEquals(1, service.stepIndex);
        SdkTestSupport.run(1000);
        assertEquals(0, service.stepIndex);
        showFrame("welcome_screen.png", visible(service.mMessageStep));
        // The close icon on the message step stops the service.
        service.mIcClose.performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anInlineStepFallsBackToItsImage() throws Exception {
        startFromTheList(701);
        service.stepIndex = 2;
        // a CV error: the next settled frame asks again
        System.setProperty("pelvatra.cv.url", standIn.baseUrl() + "api/none");
        service.processImage(frame("login_screen.png"));
        // After the error, processing and the spinner are both off, so a later frame can be taken
        // again.
        SdkTestSupport.waitFor("the CV error", () -> !service.isProcessing && service.mProgressBar.getVisibility() == View.GONE
                && ShadowLog.getLogsForTag("Error").stream().anyMatch(log -> log.msg.contains("404")));
        // a CV answer without a match: the same
        HttpServer cv = SdkTestSupport.answering(new String[]{"200", "{\"error\":false}"});
        try {
            // Points the CV address at the server that answers {"error":false}, which carries no
            // match.
            System.setProperty("pelvatra.cv.url", "http://127.0.0.1:" + cv.getAddress().getPort() + "/cv");
            service.processImage(frame("login_screen.png"));
            SdkTestSupport.waitFor("the answer without a match", () -> !service.isProcessing
                    && ShadowLog.getLogsForTag("json").stream().anyMatch(log -> log.msg.equals("{\"error\":false}")));
        } finally {
            cv.stop(0);
        }
        // Restores the standIn's CV address for the rest of the test.
        System.setProperty("pelvatra.cv.url", standIn.cvUrl());
        // no sign-in button on this screen: size 0, so the step's screenshot shows instead
        showFrame("welcome_screen.png", imageShown());
        // Step 3 of 3 now shows as an image step and cannot be touched; the cancel button stops
        // the service.
        assertEquals("3/3", service.mtvImageStepCount.getText().toString());
        assertFalse(service.isTouchAble);
        service.mCancelBtn.performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anInlineStepWithoutShapesIsFoundByItsId() throws Exception {
        startFromTheList(701);
        service.stepIndex = 2;
        // With empty step settings, the element is still found, and the tooltip shows "Sign in".
        service.mTourSteps.get(2).step_settings = "{}";
        showFrame("login_screen.png", () -> service.isTouchAble);
        assertEquals("Sign in", ((TextView) ((Tooltip) service.frameLayout.getChildAt(1)).mContent).getText().toString());
    }

    @Test
    public void anImageStepWhoseScreenshotFailsCanStillBeClosed() throws Exception {
        startFromTheList(701);
        service.stepIndex = 1;
        // A screenshot address the CDN does not serve. The card still finishes loading and shows
        // both close and next.
        service.mTourSteps.get(1).screen_url = standIn.baseUrl() + "cdn/missing.png";
        showFrame("settings_screen.png", () -> imageShown().getAsBoolean() && service.mIcImageStepClose.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, service.mIcImageStepNext.getVisibility());
        service.mIcImageStepClose.performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aTourWithoutStepsIsNotStarted() throws Exception {
        ActivityController<MGHomeDialogActivity> list = Robolectric.buildActivity(MGHomeDialogActivity.class).setup();
        ViewAllGuides guides = (ViewAllGuides) list.get().getSupportFragmentManager().findFragmentByTag(ViewAllGuides.class.getName());
        // Tour 703 has no steps: inline mode shows "No data found" and requests no screen capture.
        guides.showDialog(703, "Draft: invite a friend");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SdkTestSupport.waitFor("the toast", () -> "No data found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(list.get()).getNextStartedActivityForResult());
    }

    @Test
    public void framesMatchWhenAQuarterOfThePixelsAreEqual() {
        Bitmap frame = BitmapFactory.decodeFile(new File(SdkTestSupport.FILES, "login_screen.png").getPath());
        Bitmap other = BitmapFactory.decodeFile(new File(SdkTestSupport.FILES, "settings_screen.png").getPath());
        // An exact copy matches and an all-black frame does not. The 360x600 crop of the 360x640
        // frame fails because the sizes differ. The settings and login screens, though different,
        // pass.
        assertTrue(OverlayViewService.compare(frame, frame.copy(Bitmap.Config.ARGB_8888, false)));
        Bitmap changed = frame.copy(Bitmap.Config.ARGB_8888, true);
        changed.eraseColor(0xFF000000);
        assertFalse(OverlayViewService.compare(changed, frame));
        assertFalse(OverlayViewService.compare(Bitmap.createBitmap(frame, 0, 0, 360, 600), frame));
        assertTrue(OverlayViewService.compare(other, frame));
    }

    @Test
    public void getTemplateCoordinateFindsATemplateCutFromTheScreenshot() throws Exception {
        byte[] screen = frame("login_screen.png");
        // Cuts the sign-in button at (100, 400), 160x48, out of the screenshot and sends the two
        // images as multipart "source" and "template". The answer's data.detected reports that
        // spot, that size and the screen width of 360.
        Bitmap button = Bitmap.createBitmap(BitmapFactory.decodeByteArray(screen, 0, screen.length), 100, 400, 160, 48);
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        button.compress(Bitmap.CompressFormat.PNG, 100, template);
        List<Object> answers = new ArrayList<>();
        PelvaTraApplication.mCloud.getTemplateCoordinate(standIn.templateUrl(),
                MultipartBody.Part.createFormData("source", "screen.png", RequestBody.create(MediaType.parse("image/png"), screen)),
                MultipartBody.Part.createFormData("template", "template.png", RequestBody.create(MediaType.parse("image/png"), template.toByteArray())))
                .subscribe(answers::add, answers::add);
        SdkTestSupport.waitFor("the CV answer", () -> !answers.isEmpty());
        Map<?, ?> detected = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) answers.get(0)).get("data")).get("detected");
        assertEquals(100.0, detected.get("x"));
        assertEquals(400.0, detected.get("y"));
        assertEquals(160.0, detected.get("w"));
        assertEquals(360.0, detected.get("screen_w"));
    }
}
