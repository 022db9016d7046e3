/*
 * Runs a step-by-step guided tour as a system overlay above another app, driven by mirrored screen
 * frames. onStartCommand reads a MediaProjection grant and a Tour, and after a one-second delay
 * startCapture mirrors the display into the surface of an ImageTransmogrifier. processImage
 * accepts PNG frames, and findImage waits until two consecutive frames share at least a quarter of
 * their pixels before it starts the current step. Message steps show a draggable card, image steps
 * load a remote screenshot, and inline steps upload the frame to a computer-vision endpoint;
 * drawView then highlights the returned box with a dimmed cut-out, a tooltip and a replaced
 * activity Window.Callback. The flags isProcessing, isViewDrawn and isTouchAble, shared across the
 * frame, network and UI threads, keep one step on screen at a time, while callNextStep and
 * callPreviousStep move stepIndex after a delay and stopService ends capture once the last step
 * has run.
 */
package org.pelvatra.sdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelvatra.sdk.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.pelvatra.sdk.ScreenShotUtil.ImageTransmogrifier;
import org.pelvatra.sdk.feature.constant.GuideMeConstant;
import org.pelvatra.sdk.restapi.api.GuidemeCloudImpl;
import org.pelvatra.sdk.restapi.model.CvObject;
import org.pelvatra.sdk.restapi.model.Detected;
import org.pelvatra.sdk.restapi.model.HighlightedArea;
import org.pelvatra.sdk.restapi.model.ShapeList;
import org.pelvatra.sdk.restapi.model.StepSetting;
import org.pelvatra.sdk.restapi.model.Tour;
import org.pelvatra.sdk.restapi.model.TourSteps;
import org.pelvatra.sdk.util.AppSessionManager;
import org.pelvatra.sdk.util.InterceptTouchFrameLayout;
import org.pelvatra.sdk.util.MGMediaPlayer;
import org.pelvatra.sdk.util.PelvaTraApplication;
import org.pelvatra.sdk.util.MyWindowCallBacks;
import org.pelvatra.sdk.util.SystemUtil;
import org.pelvatra.sdk.util.popuptooltip.Tooltip;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OverlayViewService extends Service {

    public static final String TAG = OverlayViewService.class.getSimpleName();
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy, so
     * getServiceObject returns null before creation and after teardown.
     */
    public static OverlayViewService mFramViewService = null;
    /**
     * Inflated overlay layout root; every WindowManager update in this class targets it, switching
     * between full-screen pass-through, full-screen blocking and card-sized params.
     */
    public View mFramView;
    public AppSessionManager appSessionManager;
    public WindowManager mWindowManager;
    /**
     * Last params built by any of the three param getters; each getter overwrites it, and the
     * message-card drag listener reads and moves its x and y.
     */
    public WindowManager.LayoutParams params;
    /**
     * Real display size in pixels, system bars included, read once in onCreate; every server
     * coordinate is rescaled into this space.
     */
    public int windowHeight;
    public int windowWidth;
    /**
     * Read in onStartCommand from the platform dimension; findImage crops this many rows off each
     * frame, and drawView subtracts it and adds it back when moving between frame and window
     * coordinates.
     */
    public int statusBarHeight = 0;
    public int navigationBarHeight = 0;
    /**
     * Static activity used for UI-thread posting, for its window callback and for its decor view;
     * stopService sets it to null.
     */
    public static Activity mActivity;
    /**
     * Zero-based index into mTourSteps of the step being shown or awaited; besides the resets in
     * onStartCommand and stopService, only the delayed runnables in callNextStep and
     * callPreviousStep change it.
     */
    public int stepIndex = 0;
    public ViewGroup mActivityViewGroup;
    public MediaProjectionManager mgr;
    public MediaProjection projection;
    public VirtualDisplay vdisplay;
    public ImageTransmogrifier it;
    public int resultCode;
    public Intent resultData;
    public Tour mTour;
    public Handler handler;
    /**
     * Background-priority looper for the delayed capture start and for the virtual display and
     * projection callbacks; onCreate starts it, and stopCapture and onDestroy quit it.
     */
    public final HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * True while a shown step waits for the user; processImage skips every frame while it is set,
     * and a delayed step change only happens if it is still true when the delay ends.
     */
    public boolean isTouchAble = false;
    public boolean isViewFound = false;
    /**
     * Set once a highlight is placed and cleared by callNextStep and callPreviousStep; while it is
     * true, findImage starts no new step.
     */
    public boolean isViewDrawn = false;
    public MyWindowCallBacks myWindowCallBacks = null;
    /**
     * Set while a step is being prepared or shown, so later frames don't start a second one; the
     * Next, Previous, request-error and finished-drawing paths clear it again.
     */
    public boolean isProcessing = false;
    public MediaPlayer mp = new MediaPlayer();
    public List<TourSteps> mTourSteps;
    /**
     * Cached size of mTourSteps and the upper bound for stepIndex; it stays 0 until onStartCommand
     * receives a tour with steps.
     */
    public int stepSize = 0;
    public GuidemeCloudImpl mCloud;
    public Window.Callback mCallback;
    /**
     * Width and height of the last decoded frame; imageWidth caps the tooltip text width.
     */
    public int imageWidth;
    public int imageHeight;
    public AppCompatImageView mImageOverlay;
    public MGMediaPlayer mMediaPlayer;
    /**
     * Previous status-bar-cropped frame, compared with the next one to decide whether the screen
     * has stopped changing.
     */
    public Bitmap mOldBitmap;
    public AppCompatImageView mIcExit;
    public ConstraintLayout mProgressBar;
    public ConstraintLayout mMessageStep,mImageStep;
    public AppCompatTextView mBtNext,mBtPrevious;
    public AppCompatTextView mTvMessage;
    public AppCompatTextView mStepCount,mtvImageStepCount;
    public AppCompatImageView mIcClose,mIcImageStepClose,mIcImageStepNext,mIcImageStepPrevious,mIvImageStep;
    public FrameLayout mRootContainer;
    public CardView mCancelBtn;
    public CardView mCVimageStep;
    public boolean isAppInBackground;
    public InterceptTouchFrameLayout frameLayout;
    public ProgressBar mImageStepProgressBar;
    /**
     * Values of TourSteps.step_type that findImage switches on; any other value is handled as a
     * message step.
     */
    public static final String MESSAGE_STEP = "message";
    public static final String IMAGE_STEP = "image";
    public static final String INLINE_STEP = "inline";

    /**
     * Intent extra keys read by onStartCommand; the first two carry the MediaProjection permission
     * result and the third a serialized Tour.
     */
    public static final String EXTRA_RESULT_CODE = "resultCode";

    public static final String EXTRA_RESULT_INTENT = "resultIntent";

    public static final String EXTRA_TOUR_INTENT = "tourApiResponse";

    public static boolean isActivityStopped = false;

    /**
     * Returns the running instance, or null when none has been created or the last one has been
     * destroyed.
     */
    public static OverlayViewService getServiceObject() {
        return mFramViewService;
    }

    /**
     * Full-screen overlay that lets all touches pass through to the app underneath. It also
     * replaces the shared params field.
     */
    private WindowManager.LayoutParams getEnableTouchBackgroundParam() {
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            // Before Android O, overlays use TYPE_PHONE with the same two flags, so touches still
            // pass through.
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        return params;
    }

    /**
     * Full-screen overlay that captures touches, so the app underneath can't be used while a
     * loading bar or an image step is visible. FLAG_NOT_TOUCH_MODAL lets touches outside the
     * window pass on, but a MATCH_PARENT window leaves no outside area. Before Android O the
     * window can also take focus, because FLAG_NOT_FOCUSABLE is only added on O and later.
     */
    final WindowManager.LayoutParams getDisableTouchBackgroundParam() {
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        }
        return params;
    }

    /**
     * Same flags as the full-screen variant but sized w by h, so only that area takes touches and
     * the rest of the screen reaches the app; showMessageStep uses it to shrink the window to the
     * message card.
     */
    private WindowManager.LayoutParams getDisableTouchBackgroundParam(int w, int h) {
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            params = new WindowManager.LayoutParams(w,
                    h,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            params = new WindowManager.LayoutParams(w,
                    h,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        }
        return params;
    }

    /**
     * Start-only service: binding returns null, and all input arrives through onStartCommand
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the overlay once per service instance: it resolves the child views, adds the root
     * container full screen with touch pass-through, and sizes the inner frame to the real
     * display. Capture doesn't begin here; it waits for onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mCloud = PelvaTraApplication.mCloud;
        appSessionManager = new AppSessionManager(this);
        mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The thread has to be started before its looper is requested; the Handler created next
        // posts to it.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        mMediaPlayer = MGMediaPlayer.getInstance(OverlayViewService.this);
        // Published before the views are built, so getServiceObject returns this instance as soon
        // as onCreate has begun.
        mFramViewService = this;
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mFramView = li.inflate(R.layout.overlay_layout, null);
        frameLayout = mFramView.findViewById(R.id.fram_layout);
        mIcExit = mFramView.findViewById(R.id.ic_step_exit);
        mImageOverlay = mFramView.findViewById(R.id.overlay_image);
        mProgressBar = mFramView.findViewById(R.id.progress_bar);
        mMessageStep = mFramView.findViewById(R.id.messageStep);
        mImageStep = mFramView.findViewById(R.id.imageStep);
        mIvImageStep = mFramView.findViewById(R.id.iv_imageStep);
        mTvMessage = mFramView.findViewById(R.id.tv_message);
        mBtNext = mFramView.findViewById(R.id.bt_done);
        mBtPrevious = mFramView.findViewById(R.id.bt_previous);
        mStepCount = mFramView.findViewById(R.id.tv_stepCount);
        mRootContainer = mFramView.findViewById(R.id.root_container);
        mIcClose = mFramView.findViewById(R.id.ic_close);
        mCancelBtn = mFramView.findViewById(R.id.cv_cancel);
        mIcImageStepClose = mFramView.findViewById(R.id.ivImageStepClose);
        mIcImageStepNext = mFramView.findViewById(R.id.ivImageStepNext);
        mIcImageStepPrevious = mFramView.findViewById(R.id.ivImageStepPrevious);
        mImageStepProgressBar = mFramView.findViewById(R.id.image_step_progress_bar);
        mtvImageStepCount=mFramView.findViewById(R.id.tv_ImageStepCount);
        mCVimageStep=mFramView.findViewById(R.id.cv_imageStep);
        params = getEnableTouchBackgroundParam();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The overlay starts as pass-through, so the app stays usable until a step blocks touches.
        mWindowManager.addView(mRootContainer, params);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        params.gravity = Gravity.CENTER;
        // getRealMetrics includes the status and navigation bars, so on a 1080 by 2160 panel
        // windowHeight is 2160 even when the app area is smaller.
        mWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        windowHeight = displayMetrics.heightPixels;
        windowWidth = displayMetrics.widthPixels;

        Log.e("windowHeight", windowHeight + "");
        Log.e("windowWidth", windowWidth + "");

        frameLayout.setElevation(100);
        // Sizes the frame to the full display, so drawView's frame-height ratio is normally 1 and
        // frame and window coordinates line up.
        FrameLayout.LayoutParams prams = new FrameLayout.LayoutParams(windowWidth, windowHeight);
        frameLayout.setLayoutParams(prams);
        // The cancel card ends the guide through stopSelf, which leads to onDestroy.
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
    }

    public boolean isTouchOnView() {
        return false;
    }

    /**
     * Tears down the overlay and then runs stopService, which stops capture if a projection is
     * still active, before quitting the thread and releasing mp.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFramView != null) {
            mWindowManager.removeView(mFramView);
        }
        mFramViewService = null;
        stopService();
        stopSelf();
        // Without a capture, stopService leaves the thread running.
        handlerThread.quit();
        mp.release();
    }

    /**
     * Ends the guide when the user removes the app's task from recents.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("ClearFromRecentService", "END");
        stopSelf();
    }

    /**
     * Resets the step position, reads the bar heights and starts capture only when the intent
     * carries both projection extras and a tour with at least one step. Any other intent,
     * including the null intent that START_STICKY can deliver on a restart, stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stepIndex = 0;
        isViewFound = false;

        // getIdentifier returns 0 when the platform has no such dimension, and the height then
        // keeps its previous value, 0 at first.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        int resourceId1 = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId1 > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId1);
        }

        // Init Tour Object here

        if (intent != null && intent.hasExtra(EXTRA_RESULT_CODE) && intent.hasExtra(EXTRA_RESULT_INTENT)) {
            // The default value only applies when the extra is absent, and hasExtra was already
            // checked above.
            resultCode = intent
                    .getIntExtra(EXTRA_RESULT_CODE,
                            1337);

            resultData = intent.getParcelableExtra(EXTRA_RESULT_INTENT);
            mTour = (Tour) intent.getSerializableExtra(EXTRA_TOUR_INTENT);
            if (mTour != null && mTour.steps != null && mTour.steps.size() > 0) {
                mTourSteps = mTour.steps;
                stepSize = mTourSteps.size();
                // mTourSteps and stepSize must be set before capture starts, since the frame
                // threads read both as soon as frames arrive.
                startCaptureScreen();
            } else
                stopSelf();

        } else {
            stopSelf();
        }

        return START_STICKY;
    }

    /**
     * Waits one second on the capture thread before creating the projection, so capture starts
     * after the delay and off the main thread.
     */
    public void startCaptureScreen() {
        Handler mHandler = new Handler(handlerThread.getLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCapture();
            }
        }, 1000);
    }

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Turns the stored permission result into a MediaProjection and mirrors the display at the
     * width, height and surface that the ImageTransmogrifier gives, with the device density;
     * display and projection callbacks run on handler.
     */
    private void startCapture() {
        projection = mgr.getMediaProjection(resultCode, resultData);
        it = new ImageTransmogrifier(this);

        // If the system stops the projection, the virtual display is released so it stops drawing
        // into the surface.
        MediaProjection.Callback callback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                vdisplay.release();
            }
        };

        vdisplay = projection.createVirtualDisplay("overlay-capture",
                it.getWidth(), it.getHeight(),
                getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                it.getSurface(), null, handler);
        projection.registerCallback(callback, handler);
    }

    // Decodes a captured screen frame and processes it on a worker thread

    public void processImage(final byte[] png) {
        // Each frame gets its own thread, so decoding and the pixel comparison stay off the
        // caller's thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Frames are dropped once every step has run or while a shown step waits for
                    // the user, and this check happens before decoding, so dropped frames cost no
                    // bitmap work.
                    if (stepIndex < stepSize && !isTouchAble) {
                        Log.e(getClass().getSimpleName(), "writing out screenshot");
                        Bitmap curScreenBmp = BitmapFactory.decodeByteArray(png, 0, png.length);
                        findImage(curScreenBmp);
                        Log.e(getClass().getSimpleName(), "writing out screenshot");
                    }
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Exception writing out screenshot", e);
                    // A step that failed to start must not keep later frames out.
                    isProcessing = false;
                }
            }
        }.start();
    }

    /**
     * Decides whether this frame starts the current step. The status bar rows are cut off first,
     * so a changing clock or notification icons don't count as screen changes. The cropped frame
     * is compared with the previous one, and a step starts only if they match, no step is in
     * progress or drawn, and SystemUtil.isAppInBackground(mActivity) returns true. For example,
     * with a 63-pixel status bar a 1080 by 2160 frame becomes 1080 by 2097.
     */
    private void findImage(Bitmap curScreenBmp) {
        imageHeight = curScreenBmp.getHeight();
        imageWidth = curScreenBmp.getWidth();
        Bitmap curScreenBmp1 = Bitmap.createBitmap(curScreenBmp, 0, statusBarHeight, curScreenBmp.getWidth(), curScreenBmp.getHeight() - statusBarHeight);
        // The first frame has no predecessor, so it is compared with itself, which matches at 100
        // percent.
        if (mOldBitmap == null)
            mOldBitmap = curScreenBmp1;
        boolean isImageMatched = compare(curScreenBmp1, mOldBitmap);
        if (isImageMatched && !isProcessing && !isViewDrawn && SystemUtil.isAppInBackground(mActivity)) {
            // Set before any step work, so frames decoded on other threads in the meantime don't
            // start the same step again.
            isProcessing = true;
            boolean isMessageStep = false, isImageStep = false, isInlineStep = false;
            String sourceToken = "";
            if (mTourSteps.get(stepIndex).step_type.equals(MESSAGE_STEP)) {
                isMessageStep = true;
            } else if (mTourSteps.get(stepIndex).step_type.equals(IMAGE_STEP)) {
                isImageStep = true;
            } else if (mTourSteps.get(stepIndex).step_type.equals(INLINE_STEP)) {
                isInlineStep = true;

                if (mTourSteps.size() > 0) {
                    TourSteps tourSteps = mTourSteps.get(stepIndex);
                    StepSetting stepSetting = new Gson().fromJson(tourSteps.step_settings, StepSetting.class);

                    // The token is only checked when the step has at least one shape and one
                    // highlighted area. If either list is empty or null, sourceToken stays "" and
                    // isImageStep stays false, so the frame still goes to getCoordinate with an
                    // empty token.
                    if (stepSetting.getShapeList() != null && stepSetting.getShapeList().size() > 0
                            && stepSetting.highlightedArea != null && stepSetting.highlightedArea.size() > 0) {
                        sourceToken = stepSetting.highlightedArea.get(0).sourceToken;
                        if (sourceToken == null || sourceToken.equals("")) {
                            isImageStep = true;
                        }
                    }
                }
            } else {
                isMessageStep = true;
            }
            // Every frame that starts a step is written to private storage before the step is
            // shown.
            saveImage(curScreenBmp);
            // An inline step whose highlighted area has no source token shows its image instead.
            if (isInlineStep && !isImageStep) {
                getCoordinate(convertRequestBody("sourceImage", curScreenBmp), mTourSteps.get(stepIndex).step_id, sourceToken);
            } else if (isMessageStep) {
                // Message steps start on the activity's UI thread after a further 500 ms, and
                // stepIndex is read when that delay ends, not when the frame was taken.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TourSteps tourSteps = mTourSteps.get(stepIndex);
                                showMessageStep(tourSteps);
                            }
                        }, 500);
                    }
                });
            } else {
                // Image steps go straight to showImageStep, which posts its own work to the UI
                // thread.
                showImageStep(mTourSteps.get(stepIndex));
            }

        }
        // Replaced whether or not the frames matched, so each frame is only compared with the one
        // just before it.
        mOldBitmap = curScreenBmp1;
    }

    /**
     * Counts pixels whose ARGB values are exactly equal at the same position and reports a match
     * when at least 25 percent are equal; frames of different sizes never match. For example, two
     * 1080 by 2097 frames have 2,264,760 pixels, so 566,190 identical pixels are enough. Each call
     * copies both frames into int arrays of that length.
     */
    public static boolean compare(Bitmap newimg, Bitmap oldimg) {
        if (newimg.getWidth() != oldimg.getWidth() || newimg.getHeight() != oldimg.getHeight())
            return false;

        int[] intNewPixels = new int[newimg.getWidth() * newimg.getHeight()];
        int[] intOldPixels = new int[oldimg.getWidth() * oldimg.getHeight()];

        newimg.getPixels(intNewPixels, 0, newimg.getWidth(), 0, 0, newimg.getWidth(), newimg.getHeight());
        oldimg.getPixels(intOldPixels, 0, oldimg.getWidth(), 0, 0, oldimg.getWidth(), oldimg.getHeight());
        Log.e("image new", intNewPixels.length + "");
        Log.e("image old", intOldPixels.length + "");
        float count = 0.0f;

        for (int i = 0; i < intNewPixels.length; i++) {
            if (intNewPixels[i] == intOldPixels[i]) {
                count += 1;
            }
        }
        // Float division gives the share: 600,000 equal pixels out of 2,264,760 is about 26.5
        // percent, which passes.
        float percentval = (count / intNewPixels.length) * 100.0f;
        Log.e("Feature matched", count + " ---  " + percentval);
        return percentval >= 25.0f;
    }

    // Function to convert Bitmap and label to the Part of retrofit
    private MultipartBody.Part convertRequestBody(String label, Bitmap curScreenBmp) {
        // The frame is PNG-encoded and sent as a multipart form part under the given field name,
        // with the file name screen.png.
        final RequestBody requestFile = RequestBody.create(
                MediaType.parse("image/*"), getByteArray(curScreenBmp));
        return MultipartBody.Part.createFormData(label, "screen.png", requestFile);
    }

    // Bitmap to byte array converter
    private byte[] getByteArray(Bitmap curScreenBmp) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the encoder ignores the quality value.
        curScreenBmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Writes a PNG copy of the full frame, status bar included, into the app's private "local"
     * directory under a millisecond-timestamp name, then asks the media scanner to index it. Write
     * errors are logged and don't stop the step.
     */
    public void saveImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight());
        // For PNG the quality 10 has no effect, and the output is lossless either way.
        bitmap.compress(Bitmap.CompressFormat.PNG, 10, baos);
        byte[] byteArray = baos.toByteArray();
        String fileName = System.currentTimeMillis() + ".png";
        File mydir = getDir("local", MODE_PRIVATE); //Creating an internal dir;
        File fileWithinMyDir = null;
        if (mydir.exists()) {
            fileWithinMyDir = new File(mydir, fileName); //Getting a file within the dir.
        }

        try (FileOutputStream fos = new FileOutputStream(fileWithinMyDir)) {
            fos.write(byteArray);
            fos.flush();
            fos.getFD().sync();
            MediaScannerConnection.scanFile(this, new String[]{fileWithinMyDir.getAbsolutePath()}, new String[]{"image/png"}, null);

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception writing out screenshot", e);
        }

    }

    /**
     * Closes the current step and schedules the move to the next. The highlight, the dim layer and
     * the frame children are removed at once, but the index only changes one second after an
     * ACTION_DOWN, and only if isTouchAble is still true. The runnable clears that flag first, so
     * a second queued runnable can't add another step. Example: with stepSize 3 and stepIndex 2,
     * the delayed run makes the index 3 and ends the guide through stopCapture and stopService.
     */
    final void callNextStep(MotionEvent motionEvent) {
        if (myWindowCallBacks != null) {
            // Tells the installed window callback that the current step is over; the callback
            // stays set on the activity window.
            myWindowCallBacks.setFinishGuide(true);
        }
        isViewDrawn = false;
        removeOpacityOverlay();
        frameLayout.removeAllViews();
        // Reached when the index has already passed the last step, so the guide ends at once
        // without waiting.
        if (stepIndex >= stepSize) {
            stopCapture();
            stopService();
        } else {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isTouchAble) {
                            isTouchAble = false;
                            stepIndex += 1;
                            if (stepIndex >= stepSize) {
                                stopCapture();
                                stopService();
                            }
                        }
                    }
                }, 1000l);
            }
        }
    }

    /**
     * Same teardown as callNextStep, but it steps back after two seconds. At index 0 the index
     * stays 0, yet isTouchAble is still cleared, so the first step is offered again on the next
     * settled frame.
     */
    final void callPreviousStep(MotionEvent motionEvent) {
        if (myWindowCallBacks != null) {
            myWindowCallBacks.setFinishGuide(true);
        }
        isViewDrawn = false;
        removeOpacityOverlay();
        frameLayout.removeAllViews();
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isTouchAble) {
                        isTouchAble = false;
                        if (stepIndex > 0) {
                            stepIndex -= 1;

                        }
                    }
                }
            }, 2000l);
        }

    }

    public interface matchTemplate {
        void onFatchNewImage(Bitmap bitmap);
    }

    /**
     * Receives touch events; userInteraction below is the instance that drawView hands to
     * MyWindowCallBacks.
     */
    public interface UserInteraction {
        void onUserInteraction(MotionEvent event);
    }

    /**
     * Every event it receives is forwarded to callNextStep on the activity's UI thread, so each
     * event it gets closes the highlighted step.
     */
    public UserInteraction userInteraction = new UserInteraction() {
        @Override
        public void onUserInteraction(final MotionEvent event) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("Touch", "Touched-----");
                    callNextStep(event);
                }
            });
        }
    };

    /**
     * Places the highlight for an inline step. The match box, already in window pixels, is moved
     * into frame coordinates for the pulsing marker, the dim cut-out and the tooltip. It is also
     * scaled into decor-view coordinates for MyWindowCallBacks, which is given the activity's old
     * Window.Callback and set in its place. The frame changes run on the UI thread, and at their
     * end isTouchAble is set, so further frames are ignored until the user moves on.
     */
    private void drawView(Point matchLoc, Point size) {
        removeOpacityOverlay();
        if (myWindowCallBacks != null) {
            myWindowCallBacks.setFinishGuide(true);
        }
        isViewDrawn = true;
        mActivityViewGroup = ((ViewGroup) mActivity.getWindow().getDecorView().getRootView());
        final ImageView exitView = getExitButton();

        // Defining values for Rectangle shape
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setStroke(10, Color.RED);
        gd.setColor(Color.TRANSPARENT);

        // Box in window pixels; only its width and height are used, to size the marker container.
        final Rect rectF = new Rect(matchLoc.x, matchLoc.y, matchLoc.x + size.x, matchLoc.y + size.y);

        // getNewX scales by windowWidth over its second argument, which here is windowWidth
        // itself, so newX equals matchLoc.x.
        final int newX = (int) getNewX(matchLoc.x, windowWidth);

        final LinearLayout view = new LinearLayout(mActivity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rectF.width(), rectF.height());
        // The activity's current callback is kept so that the wrapper built below can pass events
        // on to it.
        mCallback = mActivity.getWindow().getCallback();
        // These ratios are rounded to whole numbers. A 2160-wide decor view over a 1080 window
        // gives 2, and a decor view that a navigation bar leaves a little shorter gives 1.
        int widthMatch = Math.round((float) mActivityViewGroup.getWidth() / windowWidth);
        int heightMatch = Math.round((float) mActivityViewGroup.getHeight() / windowHeight);
        // frameLayout must already be laid out; a width or height of 0 gives no usable ratio.
        int fWidthMatch = Math.round((float) mActivityViewGroup.getWidth() / frameLayout.getWidth());
        int fHeightMatch = Math.round((float) mActivityViewGroup.getHeight() / frameLayout.getHeight());
        view.setLayoutParams(layoutParams);

        ImageView clickImage = new ImageView(getApplicationContext());
        FrameLayout.LayoutParams imagesize = new FrameLayout.LayoutParams(100,100);
        clickImage.setLayoutParams(imagesize);
        clickImage.setBackgroundResource(R.drawable.shadedbackground);
        // Pulses the 100 by 100 marker between normal size and 1.5 times that size, 300 ms each
        // way, repeating until the view is removed.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.5f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.5f);
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(clickImage, pvhX, pvhY);
        scaleDown.setDuration(300);
        scaleDown.setRepeatCount(ValueAnimator.INFINITE);
        scaleDown.setRepeatMode(ValueAnimator.REVERSE);
        scaleDown.start();
        view.addView(clickImage);
        // The step is kept as the view's tag so that showCustomTooltip can read its settings and
        // text.
        if (stepIndex <= stepSize) {
            view.setTag(mTourSteps.get(stepIndex));
        }
        view.setElevation(1000);
        view.setZ(1000);
        view.setX(newX);

        // Scales y by the window-to-frame height ratio, normally 1 because onCreate sized the
        // frame to windowHeight, then subtracts the status bar. Example: y 400 with a 63-pixel
        // status bar gives 337.
        final float newY = getNewframY(matchLoc.y, frameLayout.getHeight(), windowHeight) - statusBarHeight;
        view.setY(newY);

        // Converts back to decor-view space: x times widthMatch, and y times heightMatch plus the
        // status bar. Example: newX 200 and newY 337, with both ratios 1 and a 63-pixel bar, give
        // (200, 400).
        final Point drawPoint = new Point(newX * widthMatch, (int)newY * heightMatch + statusBarHeight);

        // Box size in decor-view pixels, scaled by the same rounded ratios as drawPoint.
        Point realPoint = new Point(size.x * widthMatch, size.y * heightMatch);

        myWindowCallBacks = new MyWindowCallBacks(mCallback, mActivity, drawPoint, realPoint, userInteraction, fWidthMatch, fHeightMatch, exitView);
        myWindowCallBacks.setFinishGuide(false);
        mActivity.getWindow().setCallback(myWindowCallBacks);
        float newHeight = getNewHeight(size.y, windowHeight, mActivityViewGroup.getHeight());

        view.setFocusable(true);

        ImageView imageView = new ImageView(getApplicationContext());
        view.addView(imageView);
        view.setGravity(Gravity.CENTER);
        view.setEnabled(true);
        view.setId(8);
        isViewFound = true;

        // When drawView already runs on the activity's UI thread, runOnUiThread runs this at once;
        // otherwise it is queued.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myWindowCallBacks.setFinishGuide(false);
                frameLayout.removeAllViews();
                frameLayout.addView(view);

                // The cut-out and the tooltip use frame coordinates: the converted top-left corner
                // plus the size in window pixels.
                final Rect overlayRect = new Rect(newX, (int) newY, newX + size.x, (int) newY + size.y);
                addOpacityOverlay(overlayRect);
                showCustomTooltip(view, overlayRect);
                // From here on, frames are skipped, and the next touch path can advance the step.
                isTouchAble = true;
                isProcessing = false;
                // Perform click action on view once tour starts
                view.callOnClick();
            }
        });
    }

    /**
     * Dims everything except the given rectangle by setting a new CutOutDrawable as the background
     * of the overlay image.
     */
    private void addOpacityOverlay(Rect rectF) {
        // The alpha set here controls how dark the CutOutDrawable mask appears.
        // removeOpacityOverlay sets it back to 0.
        mImageOverlay.setAlpha(.5f);
        mImageOverlay.setBackground(null);
        mImageOverlay.setBackground(new CutOutDrawable(getResources(), null, rectF));
    }

    /**
     * Hides the dim layer by making it fully transparent and dropping its drawable; drawView,
     * callNextStep, callPreviousStep and showMessageStep all call it when steps change.
     */
    private void removeOpacityOverlay() {
        mImageOverlay.setAlpha(0f);
        mImageOverlay.setBackground(null);
    }

    /**
     * BitmapDrawable built without a bitmap, whose draw paints solid black everywhere except the
     * rectangle; once the view's alpha is applied, this leaves a clear hole over the highlighted
     * target.
     */
    public class CutOutDrawable extends BitmapDrawable {
        public Path mSelection = new Path();
        public Rect rectF;

        public CutOutDrawable(Resources res, Bitmap bitmap, Rect rectF) {
            super(res, bitmap);
            this.rectF = rectF;
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.TRANSPARENT);

            Path path = new Path();

            RectF rectFShap = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
            Matrix scaleMatrix = new Matrix();
            path.addRect(rectFShap, Path.Direction.CCW);
            mSelection.addPath(path, scaleMatrix);

            // The fill colour is transparent, so this draw leaves no visible mark; the clip below
            // makes the hole.
            canvas.drawPath(mSelection, p);
            // Clipping with DIFFERENCE leaves the rectangle outside the clip, so drawColor fills
            // only its surroundings.
            canvas.clipPath(mSelection, Region.Op.DIFFERENCE);
            canvas.drawColor(Color.parseColor("#000000"));
        }
    }


    /**
     * Builds the step's text bubble and anchors it to the marker view inside frameLayout. The text
     * is the first shape's instruction text when it is non-empty, otherwise the step title, and
     * the step's audio starts at the same time.
     */
    private void showCustomTooltip(@NonNull View v, Rect rectF) {
        TextView textView = new TextView(mActivity);
        TourSteps tourSteps = (TourSteps) v.getTag();
        StepSetting stepSetting = new Gson().fromJson(tourSteps.step_settings, StepSetting.class);
        ShapeList shapeList = null;
        if (stepSetting.getShapeList() != null && stepSetting.getShapeList().size() > 0)
            shapeList = stepSetting.getShapeList().get(0);
        textView.setPadding(20, 20, 20, 20);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setStroke(4, Color.RED);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(20);
        textView.setBackground(gd);
        textView.setGravity(View.TEXT_ALIGNMENT_CENTER);
        RelativeLayout.LayoutParams RlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(RlayoutParams);
        textView.setGravity(Gravity.CENTER);
        // Keeps the bubble 50 pixels narrower than the captured frame: 1030 for a 1080-wide frame.
        textView.setMaxWidth(imageWidth - 50);
        textView.setTextColor(Color.BLACK);
        // Tooltip anchor position
        int position = 1;
        // The side code passed to Tooltip depends on pixel distances to the frame edges. It is 1
        // by default. When the target top is within 100 of the top, it is 3, or 2 if the bottom is
        // also within 100 of the frame bottom and the right edge is inside the frame, or 0 if
        // instead the left edge is past 100. Example: top 50 and bottom 2100 in a 2160-high frame,
        // with right 800 in a 1080-wide frame, give 2.
        if (rectF.top < 100) {
            position = 3;
            if (frameLayout.getHeight() - rectF.bottom < 100 && rectF.right < frameLayout.getWidth()) {
                position = 2;
            } else if (frameLayout.getHeight() - rectF.bottom < 100 && rectF.left > 100) {
                position = 0;
            }
        } else {
            position = 1;
        }

        if (shapeList != null && shapeList.getInstructionText() != null && !shapeList.getInstructionText().isEmpty())
            textView.setText(shapeList.getInstructionText());
        else
            textView.setText(tourSteps.step_title);

        playAudio(tourSteps);
        ViewGroup tooltip = (ViewGroup) new Tooltip.Builder(mActivity)
                .anchor(v, position)
                .content(textView)
                .into(frameLayout)
                .autoAdjust(true)
                .cancelable(false)
                .withTip(new Tooltip.Tip(35, 30, Color.RED))
                .show();
        tooltip.setTag(v.getTag());

    }

    /**
     * Stops any clip that is playing, then plays the step's audio address with the user's CDN
     * signature appended as plain text.
     */
    final void playAudio(final TourSteps tourSteps) {
        mMediaPlayer.stopMediaPlayer();
        mMediaPlayer.playAudio(tourSteps.step_audio + appSessionManager.getUser().cdnSignature);
    }

    /**
     * Proportional scale, oldp times cHeight over nHeight: 100 times 2160 over 1080 gives 200.
     */
    private float getNewHeight(float oldp, float cHeight, float nHeight) {
        return ((oldp * cHeight) / nHeight);
    }

    /**
     * Scales an x value by windowWidth over oldHeight; when oldHeight equals windowWidth it
     * returns oldp.
     */
    private float getNewX(float oldp, float oldHeight) {
        return ((oldp * windowWidth) / oldHeight);
    }

    /**
     * Scales oldp by nHeight over cHeight: 400 times 2160 over 2160 stays 400.
     */
    private float getNewframY(float oldp, float cHeight, float nHeight) {
        return ((oldp * nHeight) / cHeight);
    }

    /**
     * Same formula as getNewframY.
     */
    private float getNewPoints(float oldp, float cHeight, float nHeight) {
        return ((oldp * nHeight) / cHeight);
    }

    /**
     * Scales a y value by windowHeight over oldHeight.
     */
    private float getNewY(float oldp, float oldHeight) {
        return ((oldp * windowHeight) / oldHeight);
    }

    /**
     * Hides or shows the whole overlay without changing its window params, so the window keeps its
     * touch behaviour.
     */
    public void hideView() {
        if (mFramView != null) {
            mFramView.setVisibility(View.GONE);
        }
    }

    public void showView() {
        if (mFramView != null) {
            mFramView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends screen capture once; projection is set to null last, so a second call, such as the one
     * from onDestroy after stopService, does nothing.
     */
    private void stopCapture() {
        if (projection != null) {
            projection.stop();
            vdisplay.release();
            handlerThread.quit();
            it.close();
            projection = null;
        }
    }

    /**
     * Finishes the guide: it stops capture, asks the system to stop the service, drops the
     * activity, resets the index and shows a toast.
     */
    private void stopService() {
        stopCapture();
        stopSelf();
        mActivity = null;
        stepIndex = 0;
        isViewFound = false;
        Toast.makeText(getApplicationContext(), "Guide finish", Toast.LENGTH_SHORT).show();
        mMediaPlayer = null;
    }

    /**
     * Shows the spinner and makes the overlay block touches across the whole screen while the
     * coordinate request runs.
     */
    private void showLoadingBar() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
                mWindowManager.updateViewLayout(mFramView, getDisableTouchBackgroundParam());
            }
        });
    }

    /**
     * Shows the message card for a step on the UI thread, with a step counter, Next and Previous
     * buttons and a close icon.
     */
    private void showMessageStep(final TourSteps message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playAudio(message);
                // Button rules: the first step shows only Next, an index at or past stepSize shows
                // only Previous, and any other index shows both.
                if (stepSize > 0 && stepIndex == 0) {
                    mBtNext.setVisibility(View.VISIBLE);
                    mBtPrevious.setVisibility(View.GONE);
                } else if (stepSize > 0 && stepIndex > 0 && stepIndex >= stepSize) {
                    mBtNext.setVisibility(View.GONE);
                    mBtPrevious.setVisibility(View.VISIBLE);
                } else {
                    mBtNext.setVisibility(View.VISIBLE);
                    mBtPrevious.setVisibility(View.VISIBLE);
                }

                // The last step renames Next to Close: with stepSize 3, index 2 gives Close and
                // the counter reads 3/3.
                if (stepIndex + 1 >= stepSize) {
                    mBtNext.setText("Close");
                } else {
                    mBtNext.setText("Next");
                }
                mStepCount.setText((stepIndex + 1) + "/" + stepSize);

                // Stays true while the card is visible, so no frame starts another step; the Next
                // and Previous handlers clear it.
                isProcessing = true;
                mMessageStep.setVisibility(View.VISIBLE);
                mTvMessage.setText(message.step_title);
                // On ACTION_DOWN the card is hidden and the window goes back to pass-through, then
                // isTouchAble is set so that the delayed runnable in callNextStep moves on.
                // Returning false leaves the event to the button's own handling.
                mBtNext.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            disableMessageStep();
                            isProcessing = false;
                            isTouchAble = true;
                            mMediaPlayer.stopMediaPlayer();
                            callNextStep(motionEvent);
                        }
                        return false;
                    }
                });

                mBtPrevious.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            disableMessageStep();
                            isProcessing = false;
                            isTouchAble = true;
                            mMediaPlayer.stopMediaPlayer();
                            callPreviousStep(motionEvent);
                        }

                        return false;
                    }
                });

                // Close stops the audio and the service.
                mIcClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMediaPlayer.stopMediaPlayer();
                        stopSelf();
                    }
                });


                // Function on drag
                final ViewTreeObserver vto = mMessageStep.getViewTreeObserver();

                // Removing any opacity overlay of guide step
                removeOpacityOverlay();

                // Runs once after the card's next layout. The listener removes itself first, then
                // shrinks the overlay window to the card's measured size so the rest of the screen
                // reaches the app, and makes the card draggable.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            mMessageStep.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            mMessageStep.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        int finalWidth = mMessageStep.getMeasuredWidth();
                        int finalHeight = mMessageStep.getMeasuredHeight();
                        FrameLayout.LayoutParams prams = new FrameLayout.LayoutParams(finalWidth, finalHeight);
                        mFramView.setLayoutParams(prams);
                        // This call also replaces params, which the drag listener below moves.
                        mWindowManager.updateViewLayout(mFramView, getDisableTouchBackgroundParam(finalWidth, finalHeight));
                        mFramView.setOnTouchListener(new View.OnTouchListener() {
                            private int initialX;
                            private int initialY;
                            private float initialTouchX;
                            private float initialTouchY;

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    // Records the window position and the raw finger position at
                                    // the start of a drag.
                                    case MotionEvent.ACTION_DOWN:
                                        initialX = params.x;
                                        initialY = params.y;
                                        initialTouchX = event.getRawX();
                                        initialTouchY = event.getRawY();

                                        return true;
                                    case MotionEvent.ACTION_UP:
                                        int Xdiff = (int) (event.getRawX() - initialTouchX);
                                        int Ydiff = (int) (event.getRawY() - initialTouchY);

                                        if (Xdiff < 1) {
                                            Xdiff = Xdiff * -1;
                                        }
                                        if (Ydiff < 1) {
                                            Ydiff = Ydiff * -1;
                                        }
                                        return true;
                                    // Moves the window by the finger's travel since ACTION_DOWN: a
                                    // window at x 0 with the finger starting at 300 moves to 120
                                    // when the finger reaches 420.
                                    case MotionEvent.ACTION_MOVE:
                                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                        mWindowManager.updateViewLayout(mFramView, params);
                                        return true;
                                }
                                return false;
                            }
                        });
                    }
                });

            }
        });

    }
    /**
     * Hides the message card and restores full-screen pass-through params on the UI thread.
     */
    private void disableMessageStep() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMessageStep.setVisibility(View.GONE);
                mWindowManager.updateViewLayout(mFramView, getEnableTouchBackgroundParam());
            }
        });
    }

    /**
     * Hides the image card and restores full-screen pass-through params on the UI thread.
     */
    final void disableImageStep() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageStep.setVisibility(View.GONE);
                mWindowManager.updateViewLayout(mFramView, getEnableTouchBackgroundParam());
            }
        });
    }

    /**
     * These checks make a network callback that arrives after stopService cleared the activity
     * return without posting.
     */
    private void disableLoadingBar() {
        if (mActivity != null && mProgressBar != null && mWindowManager != null && mFramView != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    mWindowManager.updateViewLayout(mFramView, getEnableTouchBackgroundParam());
                }
            });
        }
    }

    /**
     * Shows the image step card on the UI thread, with the whole screen blocking touches. Its
     * controls stay hidden until Picasso finishes loading the step's screen image, whose address
     * has the CDN signature appended.
     */
    private void showImageStep(final TourSteps imageStep) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isProcessing = true;
                mImageStepProgressBar.setVisibility(View.VISIBLE);
                mImageStep.setVisibility(View.VISIBLE);
                mIcImageStepNext.setVisibility(View.GONE);
                mIcImageStepClose.setVisibility(View.GONE);
                mIcImageStepPrevious.setVisibility(View.GONE);
                mtvImageStepCount.setVisibility(View.GONE);
                mCVimageStep.setVisibility(View.GONE);
                mWindowManager.updateViewLayout(mFramView, getDisableTouchBackgroundParam());
                Picasso.with(mActivity).load(imageStep.screen_url + appSessionManager.getUser().cdnSignature).into(mIvImageStep, new Callback() {
                    @Override
                    public void onSuccess() {
                        playAudio(imageStep);
                        mImageStepProgressBar.setVisibility(View.GONE);
                        mIcImageStepNext.setVisibility(View.VISIBLE);
                        mIcImageStepClose.setVisibility(View.VISIBLE);
                        mIcImageStepPrevious.setVisibility(View.VISIBLE);
                        mtvImageStepCount.setVisibility(View.VISIBLE);
                        mCVimageStep.setVisibility(View.VISIBLE);
                        // Same button rules as the message card: the first step hides Previous,
                        // and an index at or past stepSize hides Next.
                        if (stepSize > 0 && stepIndex == 0) {
                            mIcImageStepNext.setVisibility(View.VISIBLE);
                            mIcImageStepPrevious.setVisibility(View.GONE);
                        } else if (stepSize > 0 && stepIndex > 0 && stepIndex >= stepSize) {
                            mIcImageStepNext.setVisibility(View.GONE);
                            mIcImageStepPrevious.setVisibility(View.VISIBLE);
                        } else {
                            mIcImageStepNext.setVisibility(View.VISIBLE);
                            mIcImageStepPrevious.setVisibility(View.VISIBLE);
                        }
                        mtvImageStepCount.setText((stepIndex+1)+"/"+stepSize);
                    }

                    @Override
                    public void onError() {
                        mImageStepProgressBar.setVisibility(View.GONE);
                        // Without the image the user can still go on or close the guide.
                        mIcImageStepNext.setVisibility(View.VISIBLE);
                        mIcImageStepClose.setVisibility(View.VISIBLE);
                    }
                });


                // Same handling as the message card's buttons: hide the card, restore
                // pass-through, stop the audio, and let callNextStep or callPreviousStep change
                // the index after its delay.
                mIcImageStepNext.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            disableImageStep();
                            isProcessing = false;
                            isTouchAble = true;
                            mMediaPlayer.stopMediaPlayer();
                            callNextStep(motionEvent);
                        }
                        return false;
                    }
                });

                mIcImageStepPrevious.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            disableImageStep();
                            isProcessing = false;
                            isTouchAble = true;
                            mMediaPlayer.stopMediaPlayer();
                            callPreviousStep(motionEvent);
                        }
                        return false;
                    }
                });

                mIcImageStepClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mMediaPlayer.stopMediaPlayer();
                        stopSelf();

                    }
                });
            }
        });
    }

    /**
     * Uploads the frame, the step id and the source token to the endpoint named by the system
     * property pelvatra.cv.url, or to the GuideMeConstant default when it is unset. The request
     * runs on a new thread, its result arrives on the main thread, and a blocking spinner shows
     * meanwhile. Nothing is sent when mCloud is null.
     */
    private void getCoordinate(MultipartBody.Part body, String stepId, String sourceToken) {
        if (mCloud != null) {
            isProcessing = true;
            showLoadingBar();
            mCloud.getCoordinateByStepId(System.getProperty("pelvatra.cv.url", GuideMeConstant.CVAPI_MATCHTEMPLATE_BYID), body, stepId, sourceToken).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<CvObject>() {
                @Override
                public void onSuccess(CvObject cvObject) {
                    // Results that arrive after onDestroy cleared the static instance are dropped.
                    if (mFramViewService != null) {
                        if(cvObject != null) {
                            String jsonObject = new Gson().toJson(cvObject);
                            Log.e("json", jsonObject);
                            parseJson(cvObject);
                        } else {
                            isProcessing = false;
                        }
                        disableLoadingBar();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    // A failed request frees the step, so the next settled frame retries it.
                    isProcessing = false;
                    Log.e("Error", "Error : " + error.getMessage());
                    disableLoadingBar();
                }
            });
        }
    }

    /**
     * Turns a detection result into a highlight. The box, its size and the server's screen size
     * are rescaled with integer arithmetic that multiplies before it divides. Example: x 300 on a
     * 720-wide capture with windowWidth 1080 gives 450, and a width of 120 gives 180. A zero width
     * or height falls back to the step's image after 200 ms.
     */
    private void parseJson(CvObject cvObject) {
        disableLoadingBar();

        // A null body, a true error flag or an answer without a detected match clears
        // isProcessing, so the next settled frame sends a new request.
        if (cvObject == null || Boolean.TRUE.equals(cvObject.getError())
                || cvObject.getData() == null || cvObject.getData().getDetected() == null) {
            isProcessing = false;
            return;
        }

        if (cvObject.getData() != null) {
            if (cvObject.getData().getDetected() != null) {
                Detected matchTemplate = cvObject.getData().getDetected();
                Point matchLoc = new Point(matchTemplate.getX().intValue(), matchTemplate.getY().intValue());
                Point size = new Point(matchTemplate.getW().intValue(), matchTemplate.getH().intValue());
                int screen_w = matchTemplate.getScreenW().intValue();
                int screen_h = matchTemplate.getScreenH().intValue();

                if (size.x > 0 && size.y > 0) {
                    // Set before drawing, so frames decoded while drawView runs start no new step.
                    isViewDrawn = true;

                    matchLoc.x = (matchLoc.x * windowWidth) / screen_w;
                    matchLoc.y = (matchLoc.y * windowHeight) / screen_h;

                    size.x = (size.x * windowWidth) / screen_w;
                    size.y = (size.y * windowHeight) / screen_h;

                    drawView(matchLoc, size);
                    isProcessing = false;
                } else {
                    // image step
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The window goes back to pass-through first; showImageStep then
                            // switches it to the blocking params.
                            mWindowManager.updateViewLayout(mFramView, getEnableTouchBackgroundParam());
                            TourSteps tourSteps = mTourSteps.get(stepIndex);
                            showImageStep(tourSteps);
                        }
                    }, 200);
                }
            }
        }
    }


    /**
     * Same scaling and drawing as parseJson, but from stored HighlightedArea values cast to int; a
     * zero-size area only frees the step instead of showing an image.
     */
    private void showStaticPoints(HighlightedArea matchTemplate) {
        disableLoadingBar();
        Point matchLoc = new Point((int) matchTemplate.mLeft, (int) matchTemplate.mTop);
        Point size = new Point((int) matchTemplate.mWidth, (int) matchTemplate.mHeight);
        int screen_w = (int) matchTemplate.mWindowWidth;
        int screen_h = (int) matchTemplate.mWindowHeight;

        if (size.x > 0 && size.y > 0) {
            isViewDrawn = true;

            matchLoc.x = (matchLoc.x * windowWidth) / screen_w;
            matchLoc.y = (matchLoc.y * windowHeight) / screen_h;

            size.x = (size.x * windowWidth) / screen_w;
            size.y = (size.y * windowHeight) / screen_h;

            drawView(matchLoc, size);
            isProcessing = false;
        } else {
            isProcessing = false;
        }


    }

    /**
     * The exit view handed to MyWindowCallBacks is the overlay's ic_step_exit image.
     */
    private ImageView getExitButton() {
        return mIcExit;
    }
}
