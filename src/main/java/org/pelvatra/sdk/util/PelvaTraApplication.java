/*
 * Starts the SDK for a host app. Builder checks the context, the INTERNET permission and the
 * organization key; the private constructor then registers activity lifecycle callbacks, creates
 * the cloud client and session store, and logs in. Login signs an HS256 JWT holding org_key and
 * sends it as a header. On success it saves the returned user, swaps the JWT header for the user's
 * access token and shows the floating icon. The lifecycle callbacks count started activities, so
 * the floating and overlay views are shown on resume and hidden once the last activity stops.
 */
package org.pelvatra.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.pelvatra.sdk.FloatingViewService;
import org.pelvatra.sdk.PelvaTraSDK;
import org.pelvatra.sdk.OverlayViewService;
import org.pelvatra.sdk.feature.details.activity.MGGuideDetailActivity;
import org.pelvatra.sdk.feature.home.view.MGHomeDialogActivity;
import org.pelvatra.sdk.restapi.api.GuidemeCloudImpl;
import org.pelvatra.sdk.restapi.model.LogInBody;
import org.pelvatra.sdk.restapi.model.LogInData;
import org.pelvatra.sdk.restapi.model.LogInResponse;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class PelvaTraApplication {
    /**
     * Static and public, so the client set by the latest constructor replaces any earlier one.
     */
    public static GuidemeCloudImpl mCloud;
    public LogInData mLogInData;
    public AppSessionManager appSessionManager;
    /**
     * Static copy of the logged-in user's CDN signature, set on each successful login.
     */
    public static String mCDNSignature;
    /**
     * Last activity created, used after login to launch the icon; it stays null until an activity
     * is created.
     */
    public Activity mActvity;
    /**
     * Started minus stopped activities; at 0 no activity is visible, and both overlay views are
     * hidden.
     */
    public int activityCount = 0;
    /**
     * Log-in requests sent again after the backend could not be reached.
     */
    public int loginRetries = 0;

    /**
     * mCloud and appSessionManager are assigned before createJWT because the login response
     * handler uses both.
     */
    private PelvaTraApplication(Application application, String org_key, String secret) {
        Application.ActivityLifecycleCallbacks activityLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                mActvity = activity;
                ViewGroup ActivityView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                View view = ActivityView.findViewById(8);
                if (view != null) {
                    ActivityView.removeView(view);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                OverlayViewService.mActivity = activity;
                OverlayViewService.isActivityStopped = false;

                activityCount++;
                // On every start while no floating service exists, the icon is launched again.
                if(FloatingViewService.getServiceObject() == null)
                {
                    PelvaTraSDK.launchPelvaTraIcon(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The floating view stays hidden on the home dialog and guide detail screens,
                // while the overlay view is shown on every resume once its service exists.
                if((application != null && FloatingViewService.getServiceObject() != null) && (!(activity instanceof MGHomeDialogActivity)) && (!(activity instanceof MGGuideDetailActivity))) {
                    FloatingViewService.getServiceObject().showView();
                }

                OverlayViewService.mActivity = activity;
                if(OverlayViewService.getServiceObject() != null) {
                    OverlayViewService.getServiceObject().showView();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                // Only the last stop hides the views. When the app switches from activity A to B,
                // B starts before A stops, so the count goes 1, 2, 1 and never reaches 0.
                if (activityCount == 0)
                {
                    if( FloatingViewService.getServiceObject() != null) {
                        FloatingViewService.getServiceObject().hideView();
                    }

                    if( OverlayViewService.getServiceObject() != null) {
                        OverlayViewService.getServiceObject().hideView();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.e("Activity","onActivityDestroyed");
            }
        };

        application.registerActivityLifecycleCallbacks(activityLifecycleCallback);

        mCloud = GuidemeCloudImpl.getInstance(application);
        appSessionManager = new AppSessionManager(application.getApplicationContext());

        createJWT(org_key, secret);
    }

    public static class Builder {
        public final Application application;
        public String tag;
        public String organizationKey;
        public String secretKey;

        /**
         * Throws IllegalArgumentException at the first failed check, in this order: null context,
         * missing INTERNET permission, null application context, empty organization key.
         */
        public Builder(Context context, String org_key, String secret) {
            organizationKey = org_key;
            secretKey = secret;
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            if (!commonUtil.hasPermission(context, Manifest.permission.INTERNET)) {
                throw new IllegalArgumentException("INTERNET permission is required.");
            }
            application = (Application) context.getApplicationContext();

            if (application == null) {
                throw new IllegalArgumentException("Application context must not be null.");
            }

            if (commonUtil.isNullOrEmpty(organizationKey)) {
                throw new IllegalArgumentException("organizationKey must not be null or empty.");
            }
        }

        /**
         * Each call builds a new instance, registers another set of lifecycle callbacks and logs
         * in again.
         */
        public PelvaTraApplication build() {
            return new PelvaTraApplication(application,organizationKey,secretKey);
        }

    }


    private void createJWT(String org_key, String secret) {
        //We will sign our JWT with our ApiKey secret
        byte[] data = secret.getBytes();
        String s = Base64.encodeToString(data, Base64.DEFAULT);

        // The payload holds only org_key; no issued-at or expiry claim is added.
        Map<String, Object> claims = new HashMap<String, Object>();
        claims.put("org_key",org_key);
        Map<String, Object> headerClaims = new HashMap<String, Object>();
        headerClaims.put("typ","JWT");
        //Let's set the JWT Claims
        JwtBuilder builder = Jwts.builder()
                .setHeader(headerClaims)
                .setClaims(claims)
                .signWith(SignatureAlgorithm.HS256, s);

        Timber.d("===========");
        //Builds the JWT and serializes it to a compact, URL-safe string
        String token =  builder.compact();
        Timber.d("===========");

        if(token != null && !token.isEmpty()) {
            getLoginUserAccessToken(token);
        }
    }

    private void getLoginUserAccessToken(final String token) {
        // The body carries an empty email and password; the organization's identity travels in the
        // token passed to setJWTTOKEN below.
        LogInBody logInBody = new LogInBody();
        logInBody.email_id = "";
        logInBody.password = "";
        logInBody.keep_login = "0";
        logInBody.token = "string";

        // Both headers are set on the shared static service before the request is made.
        GuidemeCloudImpl.mGuidemeRestfulService.setJWTTOKEN(token);
        GuidemeCloudImpl.mGuidemeRestfulService.setHeaderAPPLICATION_JSON();
        // The request runs on a new thread, and results come back on the main thread, where
        // onSuccess touches views and onError creates a main-looper Handler.
        mCloud.getLoginByJWT(logInBody).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<LogInResponse>() {

            @Override
            public void onSuccess(LogInResponse logInResponse) {
                // Stored even when data is null; the rest of the handler needs both data and user.
                mLogInData = logInResponse.data;
                if(mLogInData != null && mLogInData.user != null) {
                    mCDNSignature = mLogInData.user.cdnSignature;

                    appSessionManager.saveUser(mLogInData.user);

                    // The JWT header is removed and replaced by the user's access token.
                    GuidemeCloudImpl.mGuidemeRestfulService.removeJWTTOKEN();
                    GuidemeCloudImpl.mGuidemeRestfulService.setHeaderAccessTokenKey(mLogInData.user.accesstoken);

                    // Null when login finishes before any activity is created; in that case
                    // onActivityStarted launches the icon later.
                    if(mActvity != null) {
                        PelvaTraSDK.launchPelvaTraIcon(mActvity);
                        if(FloatingViewService.getServiceObject() != null && (!(mActvity instanceof MGHomeDialogActivity)) && (!(mActvity instanceof MGGuideDetailActivity))) {
                            FloatingViewService.getServiceObject().showView();
                        }
                    }

                }
            }

            @Override
            public void onError(Throwable error) {
                Log.e("Error","Error : " + error.getMessage());
                // A backend that could not be reached is asked again with the same token, 5
                // seconds later and at most 3 times; a refusal is final.
                if (error instanceof IOException && loginRetries++ < 3) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry sets both headers again and resubscribes with the same
                            // token, so a later success follows the same path.
                            getLoginUserAccessToken(token);
                        }
                    }, 5000);
                }
            }
        });
    }

}
