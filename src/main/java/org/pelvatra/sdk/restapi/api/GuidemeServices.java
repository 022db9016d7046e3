/*
 * Holds one Retrofit-built API object and wraps its endpoints, each wrapper enqueueing the call
 * with the caller's callback. It must be configured in order, first setEndpoint, then
 * setHttpClient, then initRestAPI. Until then mGuidemeAPI is null and every wrapper throws a
 * NullPointerException.
 */
package org.pelvatra.sdk.restapi.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.pelvatra.sdk.restapi.model.CvObject;
import org.pelvatra.sdk.restapi.model.LogInBody;
import org.pelvatra.sdk.restapi.model.LogInResponse;
import org.pelvatra.sdk.restapi.model.StepDeleteApiResponse;
import org.pelvatra.sdk.restapi.model.StepDeleteBody;
import org.pelvatra.sdk.restapi.model.StepImageUploadApiResponse;
import org.pelvatra.sdk.restapi.model.StepPostApiResponse;
import org.pelvatra.sdk.restapi.model.StepPostBody;
import org.pelvatra.sdk.restapi.model.TokenApiResponse;
import org.pelvatra.sdk.restapi.model.TourApiResponse;
import org.pelvatra.sdk.restapi.model.TourDeleteApiResponse;
import org.pelvatra.sdk.restapi.model.TourDeleteBody;
import org.pelvatra.sdk.restapi.model.TourEditApiResponse;
import org.pelvatra.sdk.restapi.model.TourEditBody;
import org.pelvatra.sdk.restapi.model.TourListApiObject;
import org.pelvatra.sdk.restapi.model.TourPostApiResponse;
import org.pelvatra.sdk.restapi.model.TourPostBody;
import org.pelvatra.sdk.restapi.model.TourPublishApiResponse;
import org.pelvatra.sdk.restapi.model.TourPublishBody;
import org.pelvatra.sdk.restapi.model.TourUnlockApiResponse;
import org.pelvatra.sdk.restapi.model.TourUnlockBody;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GuidemeServices {

    /**
     * This field is not volatile, so getInstance relies on the lock alone to publish it.
     */
    public static GuidemeServices sGuidemeServices;
    public String mApiBaseUrl;
    public OkHttpClient mClient;
    public GuidemeAPI mGuidemeAPI;
    /**
     * Lenient parsing lets Gson accept slightly malformed JSON, such as unquoted names, instead of
     * failing the call.
     */
    public Gson gson = new GsonBuilder()
            .setLenient()
            .create();

    public static GuidemeServices getInstance() {
        if (sGuidemeServices == null) {
            synchronized (GuidemeServices.class) {
                if (sGuidemeServices == null) {
                    sGuidemeServices = new GuidemeServices();
                }
            }
        }
        return sGuidemeServices;
    }

    public void setEndpoint(String apiBaseUrl) {
        this.mApiBaseUrl = apiBaseUrl;
    }

    /**
     * Retrofit requires a non-null base URL ending in "/"; the default constant does, and a URL
     * supplied through the system property must too. A later call builds a fresh API object from
     * the current endpoint and client.
     */
    public void initRestAPI() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(mApiBaseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(mClient)
                .build();

        mGuidemeAPI = retrofit.create(GuidemeAPI.class);
    }

    public void setHttpClient(OkHttpClient client) {
        mClient = client;
    }

    /**
     * This only logs an error when no client has been set; the interceptor itself is never
     * attached here.
     */
    public void addInterceptor(Interceptor interceptor) {
        if (mClient == null) {
            Log.e("Error", "Please initialize HTTP client first!");
        }
    }

    /**
     * enqueue runs the call in the background, and on Android Retrofit delivers the callback on
     * the main thread.
     */
    public void loginUser(LogInBody logInBody, Callback<LogInResponse> callBack) {
        mGuidemeAPI.getLogin(logInBody).enqueue(callBack);
    }

    public void getLoginByJWT(LogInBody logInBody, Callback<LogInResponse> callBack) {
        mGuidemeAPI.getLoginByJWT(logInBody).enqueue(callBack);
    }

    public void getAllTourList(int limitCount, int offsetCount, String orgId, String searchText, String tourType, Callback<TourListApiObject> callBack) {
        // The fixed value "1" always goes between orgId and searchText; callers cannot change it.
        mGuidemeAPI.getAllTourList(limitCount, offsetCount, orgId, "1", searchText, tourType).enqueue(callBack);
    }

    public void getTourDetailInfo(String tourId, Callback<TourApiResponse> callBack) {
        mGuidemeAPI.getTourDetailInfo(tourId).enqueue(callBack);
    }

    //Call image template matching API
    public void getTemplateCoordinate(String imgSrc, MultipartBody.Part srt_file, MultipartBody.Part template_file, Callback<Object> callBack) {
        mGuidemeAPI.getTemplateCoordinate(imgSrc, srt_file, template_file).enqueue(callBack);
    }

    //Call step coordinate API, with the session token only when one is given
    public void getCoordinateByStepId(String model_name, MultipartBody.Part image, String step_id, String sesionToken, Callback<CvObject> callBack) {
        // A null or empty token selects the overload without it. For example, "" sends only model
        // name, image and step id.
        if (sesionToken != null && !sesionToken.isEmpty()) {
            mGuidemeAPI.getCoordinateStepId(model_name, image, step_id, sesionToken).enqueue(callBack);
        } else {
            mGuidemeAPI.getCoordinateStepId(model_name, image, step_id).enqueue(callBack);
        }
    }

    public void getPostTourDetail(TourPostBody tourPostBody, Callback<TourPostApiResponse> callBack) {
        mGuidemeAPI.getPostTour(tourPostBody).enqueue(callBack);
    }

    public void getPostStepDetail(StepPostBody stepPostBody, Callback<StepPostApiResponse> callBack) {
        mGuidemeAPI.getPostSteps(stepPostBody).enqueue(callBack);
    }

    public void getAccessTokenApiInfo(Callback<TokenApiResponse> callBack) {
        mGuidemeAPI.getAccessTokenApi().enqueue(callBack);
    }

    /**
     * This synchronous variant blocks the calling thread and discards the result, so it must not
     * run on Android's main thread. An IOException is only logged.
     */
    public void getAccessTokenApiInfo() {
        try {
            mGuidemeAPI.getAccessTokenApi().execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is null until initRestAPI has run.
     */
    public GuidemeAPI getGuidemeAPI() {
        return mGuidemeAPI;
    }


    public void postImageUploadInfo(RequestBody image, Callback<StepImageUploadApiResponse> callBack) {
        mGuidemeAPI.postImageUploadTour(image).enqueue(callBack);
    }

    public void getTourUnlockDetail(TourUnlockBody tourUnlockBody, Callback<TourUnlockApiResponse> callBack) {
        mGuidemeAPI.getTourUnlock(tourUnlockBody).enqueue(callBack);
    }

    public void getDeleteTourDetail(TourDeleteBody tourDeleteBody, Callback<TourDeleteApiResponse> callBack) {
        mGuidemeAPI.deleteTour(tourDeleteBody).enqueue(callBack);
    }

    public void getDeleteStepDetail(StepDeleteBody stepDeleteBody, Callback<StepDeleteApiResponse> callBack) {
        mGuidemeAPI.deleteStep(stepDeleteBody).enqueue(callBack);
    }

    public void getTourPublishDetail(TourPublishBody tourPublishBody, Callback<TourPublishApiResponse> callBack) {
        mGuidemeAPI.getTourPublish(tourPublishBody).enqueue(callBack);
    }

    public void getTourEditDetail(TourEditBody tourEditBody, Callback<TourEditApiResponse> callBack) {
        mGuidemeAPI.getEditSearch(tourEditBody).enqueue(callBack);
    }

    /**
     * The image URL string is handed unchanged to the API method, and the raw body reaches the
     * callback.
     */
    public void getImage(String imageUrl, Callback<ResponseBody> callBack) {
        mGuidemeAPI.getImage(imageUrl).enqueue(callBack);
    }
}
