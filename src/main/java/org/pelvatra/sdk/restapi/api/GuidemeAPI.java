/*
 * Retrofit declarations of the HTTP endpoints: each method maps to one request and returns a Call
 * that runs it. Paths that begin with a slash resolve from the host root and replace any path in
 * the base URL. The two sign-in paths have no slash and resolve under the base URL's path. Methods
 * marked with @Url take a full address instead of a fixed path, so image download and the
 * coordinate endpoints can target any address.
 */
package org.pelvatra.sdk.restapi.api;

import okhttp3.MultipartBody;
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

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface GuidemeAPI {

    /**
     * No leading slash, so this path is appended to the base URL's path, unlike the /v3 paths
     * below.
     */
    @POST("v3/user/signin")
    Call<LogInResponse> getLogin(@Body LogInBody body);

    @POST("v3/user/keyservices/signin")
    Call<LogInResponse> getLoginByJWT(@Body LogInBody body);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null search_text or
     * tour_type is dropped from the URL; limit and offset are ints and are always sent.
     */
    @GET("/v3/tour/list")
    Call<TourListApiObject> getAllTourList(
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("organization_id") String organization_id,
            @Query("published_guides") String published_guides,
            @Query("search_text") String search_text,
            @Query("tour_type") String tour_type
    );


    @GET("/v3/tour")
    Call<TourApiResponse> getTourDetailInfo(
            @Query("tour_id") String tour_id
    );

    @POST("/v3/tour")
    Call<TourPostApiResponse> getPostTour(
            @Body TourPostBody bodyRequest
    );

    @POST("/v3/step")
    Call<StepPostApiResponse> getPostSteps(
            @Body StepPostBody bodyRequest
    );

    @GET("/v3/user/token")
    Call<TokenApiResponse> getAccessTokenApi();


    /**
     * The part name closes the name quote and adds a filename, so every upload's part header reads
     * name="image"; filename="myfile.jpg".
     */
    @Multipart
    @POST("/v3/file/image")
    Call<StepImageUploadApiResponse> postImageUploadTour(
            @Part("image\"; filename=\"myfile.jpg\" ") RequestBody body
    );


    @POST("/v3/tour/unlock")
    Call<TourUnlockApiResponse> getTourUnlock(
            @Body TourUnlockBody bodyRequest
    );

    @HTTP(method = "DELETE", path = "/v3/tour", hasBody = true)
    Call<TourDeleteApiResponse> deleteTour(@Body TourDeleteBody bodyRequest);

    @HTTP(method = "DELETE", path = "/v3/step", hasBody = true)
    Call<StepDeleteApiResponse> deleteStep(@Body StepDeleteBody bodyRequest);

    @POST("/v3/tour/publish")
    Call<TourPublishApiResponse> getTourPublish(
            @Body TourPublishBody bodyRequest
    );

    @PUT("/v3/tour")
    Call<TourEditApiResponse> getEditSearch(
            @Body TourEditBody bodyRequest
    );

    @GET
    Call<ResponseBody> getImage(@Url String url);

    @Multipart
    @POST
    Call<Object> getTemplateCoordinate(
            @Url String sourceUrl,
            @Part MultipartBody.Part sourceImage,
            @Part MultipartBody.Part templateImage
    );

    /**
     * Two overloads share this name; this one sends only stepId as a query parameter.
     */
    @Multipart
    @POST
    Call<CvObject> getCoordinateStepId(
            @Url String sourceUrl,
            @Part MultipartBody.Part sourceImage,
            @Query("stepId") String stepId
    );

    /**
     * Adds sourceToken as a second query parameter; a null token is left out of the URL, which
     * gives the same request as the shorter overload.
     */
    @Multipart
    @POST
    Call<CvObject> getCoordinateStepId(
            @Url String sourceUrl,
            @Part MultipartBody.Part sourceImage,
            @Query("stepId") String stepId,
            @Query("sourceToken") String sourceToken);





}
