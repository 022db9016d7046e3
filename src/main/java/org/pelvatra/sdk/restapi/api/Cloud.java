/*
 * Declares the SDK's remote operations, each returning an rx Single that yields one response model
 * or an error. They cover login, tour listing and detail, tour and step creation, deletion,
 * unlocking, publishing and editing, image upload and download, and coordinate lookups from
 * images. GuidemeCloudImpl implements the interface by wrapping callback-style service calls.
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

import rx.Single;

public interface Cloud {
    Single<LogInResponse> loginUser(LogInBody body);
    /**
     * Takes the same body type as loginUser; the implementation accepts the same codes but reports
     * every rejection with one fixed key-error message.
     */
    Single<LogInResponse> getLoginByJWT(LogInBody body);
    /**
     * limit and offset page through the list; organization_id, search_text and tour_type narrow
     * it.
     */
    Single<TourListApiObject> getTourList(int limit, int offset, String organization_id, String search_text, String tour_type);
    Single<TourApiResponse> getTourDetailInfo(String tour_id);
    Single<TourPostApiResponse> postTour(TourPostBody bodyRequest);
    Single<StepPostApiResponse> postStep(StepPostBody bodyRequest);
    Single<StepImageUploadApiResponse> postStepImageUpload(RequestBody body);
    Single<TourUnlockApiResponse> postTourUnlock(TourUnlockBody bodyRequest);
    Single<TourDeleteApiResponse> postTourDelete(TourDeleteBody bodyRequest);
    Single<StepDeleteApiResponse> postStepDelete(StepDeleteBody bodyRequest);
    Single<TourPublishApiResponse> postTourPublish(TourPublishBody bodyRequest);
    Single<TokenApiResponse> getAccessTokenApi();
    Single<TourEditApiResponse> getEditSearch(TourEditBody bodyRequest);
    /**
     * The returned ResponseBody is an open stream that the caller must read and close.
     */
    Single<ResponseBody> getImage(String url);
    /**
     * The result is typed Object, so callers receive the untyped parsed body and must inspect its
     * shape themselves.
     */
    Single<Object> getTemplateCoordinate(String sourceUrl, MultipartBody.Part sourceImage, MultipartBody.Part templateImage);
    /**
     * Sends one image part for a step to the given url; token is passed through unchanged to the
     * service call.
     */
    Single<CvObject> getCoordinateByStepId(String url, MultipartBody.Part image, String stepId, String token);

}
