/*
 * Builds the HTTP stack used for the REST calls: it points the shared Retrofit wrapper at a base
 * URL and gives it an OkHttp client with 120-second timeouts and one application interceptor. That
 * interceptor replaces each request's headers with the static header builder, which the public
 * setters fill, so a token set once goes out on every later call from any thread. When an answer
 * is a 401 whose JSON "code" is "1007", the interceptor loads the stored user and calls
 * refreshToken() synchronously through the same client. It then saves the new tokens and sends the
 * request once more.
 */
package org.pelvatra.sdk.restapi.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.pelvatra.sdk.restapi.model.TokenApiResponse;
import org.pelvatra.sdk.restapi.model.User;
import org.pelvatra.sdk.util.AppSessionManager;
import org.pelvatra.sdk.util.commonUtil;

import retrofit2.Call;

/**
 * One instance is normally reached through getInstance. The header builder and context it works
 * with are static, so they are shared by every instance.
 */
public class GuidemeRestfulService {

    //RestAPI base url
    public static final String GUIDEME_API_BASE_URL = "https://api-v3.sdk-backend.example/";

    public static final String HEADER_APP_KEY = "AppKey";

    public static final String HEADER_ACCESS_TOKEN_KEY = "AccessToken";

    public static final String HEADER_APP_KEY_VALUE = "YOUR_APP_KEY";

    public static final String HEADER_REFRESH_TOKEN_KEY = "RefreshToken";

    public static final String HEADER_JWT_TOKEN_KEY = "Authorization";

    public static final String HEADER_CONTENT_TYPE_KEY = "Content-Type";

    public static final String HEADER_CONTENT_TYPE_MULTIPART_VALUE = "multipart/form-data";

    public static final String HEADER_CONTENT_TYPE_VALUE = "application/json";

    /**
     * Static and mutable, this builder is shared by all threads. Whatever it holds when the
     * interceptor runs becomes the complete header set of that request.
     */
    public static Headers.Builder sHeaderBuilder = new Headers.Builder();

    public GuidemeServices mGuidemeServices;

    public OkHttpClient mClient;

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance published
     * by another thread.
     */
    public static volatile GuidemeRestfulService sGuidemeRestfulService;

    public Interceptor mDefaultInterceptor;

    /**
     * This application context is read by the refresh path to load and save the user.
     */
    public static Context mContext;

    /**
     * Every call replaces the static mContext, even when the instance already exists. The token
     * refresh path reads the application context of whatever context was passed last.
     */
    public static GuidemeRestfulService getInstance(Context context) {

        mContext = context.getApplicationContext();

        // The second null check inside the lock stops two threads that both saw null from each
        // building an instance.
        if (sGuidemeRestfulService == null) {
            synchronized (GuidemeServices.class) {
                if (sGuidemeRestfulService == null) {
                    sGuidemeRestfulService = new GuidemeRestfulService(context);
                }
            }
        }
        return sGuidemeRestfulService;
    }

    /**
     * Calling this directly builds another client and reconfigures the shared GuidemeServices
     * singleton, since setEndpoint, setHttpClient and initRestAPI overwrite its fields.
     */
    public GuidemeRestfulService(Context context) {
        initRestfulService(context);
    }

    private void initRestfulService(Context context) {
        mContext = context.getApplicationContext();

        //create rest service
        mGuidemeServices = GuidemeServices.getInstance();

        //set api base url; the system property pelvatra.api.url points it at another backend
        mGuidemeServices.setEndpoint(System.getProperty("pelvatra.api.url", GUIDEME_API_BASE_URL));

        // initDefaultInterceptor must run before initHttpClient, which adds mDefaultInterceptor to
        // the builder and would otherwise get null.
        initDefaultInterceptor(context);
        initHttpClient(context);

        //set http client
        mGuidemeServices.setHttpClient(mClient);

        // The interceptor is already in mClient from initHttpClient, so this call only checks that
        // a client was set.
        mGuidemeServices.addInterceptor(mDefaultInterceptor);

        //initialize
        mGuidemeServices.initRestAPI();
    }

    private void initHttpClient(Context context) {

        // The client built here is replaced by the builder's client at the end of this method.
        mClient = new OkHttpClient();

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.addInterceptor(mDefaultInterceptor);

        okHttpBuilder.connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS);

        mClient = okHttpBuilder.build();
    }

    private void initDefaultHeaderBuilder() {
        // Headers.Builder.set drops any earlier value for the name, so calling this on every
        // request still leaves exactly one AppKey header.
        sHeaderBuilder.set(HEADER_APP_KEY, HEADER_APP_KEY_VALUE);
    }

    private void initTestHeaderBuilder() {
        sHeaderBuilder.set("Apikey", "YOUR_API_KEY");
    }

    private void initDefaultInterceptor(final Context context) {
        // The method is synchronized and also locks on itself, so requests through this client
        // pass one at a time, network wait included. The nested refresh call runs on the same
        // thread and re-enters the lock, because Java monitors are reentrant.
        mDefaultInterceptor = new Interceptor() {
            @Override
            public synchronized Response intercept(Chain chain) throws IOException {

                Response response = null;

                synchronized (this) {
                    try {
                        Request original = chain.request();

                        initDefaultHeaderBuilder();
                        initTestHeaderBuilder();

                        if (sHeaderBuilder != null) {
                            Request.Builder requestBuilder = original.newBuilder();

                            Headers headers = sHeaderBuilder.build();
                            // Request.Builder.headers replaces the request's entire header set, so
                            // headers placed on the request itself are dropped in favour of the
                            // shared ones.
                            requestBuilder.headers(headers);

                            original = requestBuilder.build();
                        }

                        long t1 = System.nanoTime();
                        if (commonUtil.isLogEnabled)
                            String.format("Sending request %s on %s%n%s", original.url(), chain.connection(), original.headers());


                        if (commonUtil.isLogEnabled)
                            String.format("METHOD TYPE ==>> %s%n", original.method());

                        Headers headers = original.headers();
                        if (commonUtil.isLogEnabled)
                            String.format("REQUEST HEADERS ==>> %s%n", headers.size());
                        for (String name : headers.names()) {
                            if (commonUtil.isLogEnabled)
                                String.format("%s : %s%n", name, headers.get(name));
                        }

                        if (original.body() != null) {
                            if (commonUtil.isLogEnabled)
                                String.format("BODY: %s%n", original.body());
                        }

                        response = chain.proceed(original);

                        long t2 = System.nanoTime();
                        if (commonUtil.isLogEnabled)
                            String.format(Locale.US, "Received response for %s in %.1fms%n%s", response.request().url(), (t2 - t1) / 1e6d, response.headers());

                        if (commonUtil.isLogEnabled)
                            String.format(Locale.US, "Received response for %s in %.1fms%n%s", response.request().url(), (t2 - t1) / 1e6d, response.peekBody(2048));

                        headers = response.headers();
                        if (commonUtil.isLogEnabled)
                            String.format("RESPONSE HEADERS ==>> %s%n", headers.size());
                        for (String name : headers.names()) {
                            if (commonUtil.isLogEnabled)
                                String.format("%s : %s%n", name, headers.get(name));

                        }
                        if (commonUtil.isLogEnabled)
                            String.format("RESPONSE CODE ==>> %s%n", response.code());

                        if (response.body() != null) {
                            ResponseBody responseBody = response.body();

                            if (responseBody != null) {
                                // Only a 401 is examined; every other status goes back unchanged.
                                if (response.code() == 401) {
                                    // peekBody copies at most 2048 bytes and leaves the body
                                    // unread for the caller. A longer body is cut off, and the
                                    // parse error then ends in the catch below, which hands the
                                    // 401 on as it is.
                                    JSONObject json = new JSONObject(response.peekBody(2048).string());
                                    if (commonUtil.isLogEnabled)
                                        String.format("BODY: %s%n", json);
                                    if (json.has("code")) {
                                        // optString turns a non-string value into text, so a
                                        // numeric 1007 in the JSON also compares equal to "1007".
                                        String tokenStatus = json.optString("code");
                                        //access token expired: refresh it, store it and retry the request
                                        if (tokenStatus.equals("1007")) {
                                            // The session store is built from the static
                                            // application context, not the context captured when
                                            // the interceptor was made.
                                            AppSessionManager appSessionManager = new AppSessionManager(mContext);
                                            User user = appSessionManager.getUser();
                                            // The refresh token is put into the shared headers
                                            // first. The refresh request passes through this same
                                            // interceptor and so carries it.
                                            setHeaderRefreshTokenKey(user.refreshtoken);
                                            // execute() runs on this thread while it still holds
                                            // the interceptor's lock, and the refresh request is
                                            // itself intercepted.
                                            TokenApiResponse responseToken = refreshToken();
                                            Log.e("Message", "Token refresh response received");
                                            // refreshToken() returns null on an I/O failure or a
                                            // body-less response; then, as on a refused refresh,
                                            // the 401 goes back to the caller.
                                            if (responseToken != null && !responseToken.error) {
                                                // The new tokens are written both to the shared
                                                // headers, for later requests, and to the stored
                                                // user, for later sessions.
                                                setHeaderAccessTokenKey(responseToken.data.accesstoken);
                                                setHeaderRefreshTokenKey(responseToken.data.refreshtoken);
                                                user.accesstoken = responseToken.data.accesstoken;
                                                user.refreshtoken = responseToken.data.refreshtoken;
                                                appSessionManager.saveUser(user);
                                                // Both app keys are set again and the headers are
                                                // rebuilt from the updated builder onto the original
                                                // request, so the retry carries the new access
                                                // token.
                                                initTestHeaderBuilder();
                                                initDefaultHeaderBuilder();
                                                if (sHeaderBuilder != null) {
                                                    Request.Builder requestBuilder = original.newBuilder();
                                                    Headers headersNew = sHeaderBuilder.build();
                                                    requestBuilder.headers(headersNew);
                                                    original = requestBuilder.build();

                                                }
                                                // The first answer is closed to release its body
                                                // before the retry. The retry's answer is returned
                                                // without another 401 check, so a request triggers
                                                // at most one refresh.
                                                response.close();
                                                response = chain.proceed(original);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception ex) {
                        if (commonUtil.isLogEnabled)
                            Log.e("Error", "Exception caught ==>> " + ex.getMessage());
                        // An answer already received whose 401 body could not be read goes to
                        // the caller as it is. Any other failure reaches Retrofit callers as an
                        // IOException with its own cause, and an answer left open is closed.
                        if (response != null) {
                            if (!(ex instanceof IOException)) {
                                return response;
                            }
                            response.close();
                        }
                        throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
                    }
                }

                return response;
            }
        };
    }

    /**
     * Each setter uses set, which replaces an earlier value for that header name. The change
     * applies from the next request the interceptor handles, on any thread.
     */
    public void setHeaderAccessTokenKey(String accessTokenKey) {
        sHeaderBuilder.set(HEADER_ACCESS_TOKEN_KEY, accessTokenKey);
    }

    public void setHeaderRefreshTokenKey(String refreshTokenKey) {
        sHeaderBuilder.set(HEADER_REFRESH_TOKEN_KEY, refreshTokenKey);
    }

    public void setHeaderAPPLICATION_JSON() {
        sHeaderBuilder.set(HEADER_CONTENT_TYPE_KEY, HEADER_CONTENT_TYPE_VALUE);
    }

    public void setHeaderContentTypeMultipartValue() {
        sHeaderBuilder.set(HEADER_CONTENT_TYPE_KEY, HEADER_CONTENT_TYPE_MULTIPART_VALUE);
    }

    public void setJWTTOKEN(String tokenKey) {
        sHeaderBuilder.set(HEADER_JWT_TOKEN_KEY, tokenKey);
    }

    /**
     * Both the Authorization header and the Content-Type header are removed, whichever setter
     * filled the latter.
     */
    public void removeJWTTOKEN() {
        sHeaderBuilder.removeAll(HEADER_JWT_TOKEN_KEY);
        sHeaderBuilder.removeAll(HEADER_CONTENT_TYPE_KEY);
    }

    /**
     * Runs the token call synchronously on the calling thread through the shared client, so the
     * interceptor's headers, including the refresh token, are applied. Retrofit gives a null body
     * for an unsuccessful status, and an IOException is logged and also yields null. Any other
     * exception propagates.
     */
    public TokenApiResponse refreshToken() {
        Call<TokenApiResponse> call = null;
        try {
            call = GuidemeServices.getInstance().getGuidemeAPI().getAccessTokenApi();
            retrofit2.Response<TokenApiResponse> response = call.execute();
            return response.body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;


    }

    /**
     * This is the shared GuidemeServices singleton that initRestfulService configured.
     */
    public GuidemeServices getService() {
        return mGuidemeServices;
    }
}
