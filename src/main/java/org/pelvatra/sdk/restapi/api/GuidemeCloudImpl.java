/*
 * Turns the SDK's callback-based service calls into rx Singles. A lazily created singleton builds
 * GuidemeRestfulService from a Context and keeps its GuidemeServices in static fields that all
 * instances share. Each implemented Cloud method wraps one service call in Single.create, so the
 * request is sent when the Single is subscribed and sent again on every later subscription. Login
 * calls also check the body's data and code before reporting success. The other calls accept any
 * successful HTTP status and emit the body as it is.
 */
package org.pelvatra.sdk.restapi.api;

import android.content.Context;
import android.util.Log;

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
import retrofit2.Callback;
import retrofit2.Response;

import rx.Single;
import rx.SingleSubscriber;

import timber.log.Timber;

/**
 * Each implemented method has the same shape: an OnSubscribe calls mGuidemeServices with a
 * Callback, and that Callback's onResponse or onFailure ends the Single.
 */
public class GuidemeCloudImpl implements Cloud {

    /**
     * Holds the Context given to the constructor; through getInstance this is the context from the
     * first call.
     */
    public Context mContext;
    /**
     * These fields are static, so every construction overwrites them for all instances; the
     * methods below read mGuidemeServices directly.
     */
    public static GuidemeRestfulService mGuidemeRestfulService;
    public static GuidemeServices mGuidemeServices;
    /**
     * volatile so that the unlocked check in getInstance sees a fully built instance created on
     * another thread.
     */
    public static volatile GuidemeCloudImpl sGuidemeCloudImpl;

    /**
     * Double-checked locking: only the first call builds the instance, and the context passed on
     * any later call is ignored.
     */
    public static GuidemeCloudImpl getInstance(Context context) {
        if (sGuidemeCloudImpl == null) {
            synchronized (GuidemeCloudImpl.class) {
                if (sGuidemeCloudImpl == null) {
                    sGuidemeCloudImpl = new GuidemeCloudImpl(context);
                    return sGuidemeCloudImpl;
                }
            }
        }
        return sGuidemeCloudImpl;
    }

    /**
     * The constructor is public, so calling new directly also replaces the static service fields
     * that the singleton uses.
     */
    public GuidemeCloudImpl(Context context) {
        this.mContext = context;
        mGuidemeRestfulService = GuidemeRestfulService.getInstance(context);
        mGuidemeServices = mGuidemeRestfulService.getService();
    }

    /**
     * Login User
     */
    @Override
    public Single<LogInResponse> loginUser(LogInBody body) {
        // Single.create delays the request until subscription, and each subscriber sends its own
        // login request.
        return Single.create(new Single.OnSubscribe<LogInResponse>() {
            @Override
            public void call(SingleSubscriber<? super LogInResponse> singleSubscriber) {
                try {
                    mGuidemeServices.loginUser(body,new Callback<LogInResponse>() {
                        @Override
                        public void onResponse(Call<LogInResponse> call, Response<LogInResponse> response) {
                            // isSuccessful is checked first, so body() is only read on 2xx
                            // responses. The body also needs non-null data and a non-zero code;
                            // any other answer is an error, with "status--reason" or "code--message".
                            if (response.isSuccessful() && response.body().data != null && response.body().code != 0) {
                                LogInResponse logIn = response.body();
                                // Codes 1000 and 1015 both end in success; callers must read
                                // logIn.code to tell them apart.
                                if (response.body().code == 1000) {
                                    // Success task
                                    singleSubscriber.onSuccess(logIn);
                                } else if (response.body().code == 1015) {
                                    singleSubscriber.onSuccess(logIn);
                                } else {
                                    // For example, code 1002 with message "Denied" produces the
                                    // error text "1002--Denied".
                                    singleSubscriber.onError(new Exception(logIn.code + "--" + logIn.message));
                                }
                            } else {
                                // Error task
                                Timber.e("Failed to get logInBody ==>> "
                                        + (response.body() != null ? response.body().message : response.message()));
                                // Also reached on a 2xx response whose data is null or whose code
                                // is 0, so the text can read "200--OK" as well as, e.g.,
                                // "401--Unauthorized".
                                singleSubscriber.onError(new Exception(response.code() + "--" + response.message()));
                            }
                        }

                        @Override
                        public void onFailure(Call<LogInResponse> call, Throwable t) {
                            Timber.e("logInBody API Response Failure ==>> " + t.getMessage());
                            // Transport failures pass the original Throwable through unchanged.
                            singleSubscriber.onError(t);
                        }
                    });
                } catch (Exception ex) {
                    Timber.e(ex.getMessage());
                    singleSubscriber.onError(ex);
                }
            }
        });
    }

    @Override
    public Single<LogInResponse> getLoginByJWT(LogInBody body) {
        // Differs from loginUser only in the service call and in the rejection branch below.
        return Single.create(new Single.OnSubscribe<LogInResponse>() {
            @Override
            public void call(SingleSubscriber<? super LogInResponse> singleSubscriber) {
                try {
                    // Same acceptance rules as loginUser: non-zero code with data, and 1000 or
                    // 1015 emitted as success; any other answer is an error.
                    mGuidemeServices.getLoginByJWT(body, new Callback<LogInResponse>() {
                        @Override
                        public void onResponse(Call<LogInResponse> call, Response<LogInResponse> response) {
                            if (response.isSuccessful() && response.body().data != null && response.body().code != 0) {
                                LogInResponse logIn = response.body();
                                if (response.body().code == 1000) {
                                    // Success task
                                    singleSubscriber.onSuccess(logIn);
                                } else if (response.body().code == 1015) {
                                    singleSubscriber.onSuccess(logIn);
                                } else {
                                    singleSubscriber.onError(new Exception(logIn.code + "--" + logIn.message));
                                }
                            } else {
                                // Error task
                                Log.e("PelvaTra", "OrganizationKey Or SecretKey  Invalid");
                                singleSubscriber.onError(new Exception("OrganizationKey Or SecretKey Invalid"));
                            }
                        }

                        @Override
                        public void onFailure(Call<LogInResponse> call, Throwable t) {
                            Timber.e("logInBody API Response Failure ==>> " + t.getMessage());
                            singleSubscriber.onError(t);
                        }
                    });
                } catch (Exception ex) {
                    Timber.e(ex.getMessage());
                    singleSubscriber.onError(ex);
                }
            }
        });
    }

    /**
     * Get Tour List
     */
    @Override
    public Single<TourListApiObject> getTourList(final int limit,final int offset,final String organizationId,final String searchText, final String tour_type) {

        // Any 2xx status emits the body without checking its fields; any other status gives an
        // error reading "code--message".
        return Single.create(new Single.OnSubscribe<TourListApiObject>() {
            @Override
            public void call(SingleSubscriber<? super TourListApiObject> singleSubscriber) {
                // Forwards the arguments in the order received: limit, offset, organizationId,
                // searchText, tour_type.
                mGuidemeServices.getAllTourList(limit, offset, organizationId, searchText, tour_type, new Callback<TourListApiObject>() {
                    @Override
                    public void onResponse(Call<TourListApiObject> call, Response<TourListApiObject> response) {
                        if (response.isSuccessful()) {
                            singleSubscriber.onSuccess(response.body());
                        } else {
                            Log.e("error", "Failed to getTourList Error code" + response.code());
                            singleSubscriber.onError(new Exception(response.code() + "--" + response.message()));
                        }
                    }

                    @Override
                    public void onFailure(Call<TourListApiObject> call, Throwable t) {
                        // Network and parsing failures arrive here and are passed on unchanged.
                        singleSubscriber.onError(t);
                    }
                });

            }
        });

    }

    @Override
    public Single<ResponseBody> getImage(String urlText) {
        // The emitted ResponseBody is an OkHttp stream; the subscriber owns it and must read and
        // close it.
        return Single.create(new Single.OnSubscribe<ResponseBody>() {
            @Override
            public void call(SingleSubscriber<? super ResponseBody> singleSubscriber) {
                mGuidemeServices.getImage(urlText, new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Only the HTTP status is checked, and the body is emitted as it is.
                        if (response.isSuccessful()) {
                            singleSubscriber.onSuccess(response.body());
                        } else {
                            Log.e("error", "Failed to getImage Error code" + response.code());
                            singleSubscriber.onError(new Exception(response.code() + "--" + response.message()));
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        singleSubscriber.onError(t);
                    }
                });

            }
        });

    }

    /**
     * Get Tour Details Info
     */
    @Override
    public Single<TourApiResponse> getTourDetailInfo(final String tour_id) {
        // Uses the same mapping as getTourList: a 2xx emits the body, and any other status gives
        // an error such as "404--Not Found".
        return Single.create(new Single.OnSubscribe<TourApiResponse>() {
            @Override
            public void call(SingleSubscriber<? super TourApiResponse> singleSubscriber) {
                try {
                    mGuidemeServices.getTourDetailInfo(tour_id, new Callback<TourApiResponse>() {
                        @Override
                        public void onResponse(Call<TourApiResponse> call, Response<TourApiResponse> response) {
                            if (response.isSuccessful()) {
                                singleSubscriber.onSuccess(response.body());
                            } else {
                                singleSubscriber.onError(new Exception(response.code() + "--" + response.message()));
                            }
                        }

                        @Override
                        public void onFailure(Call<TourApiResponse> call, Throwable t) {
                            singleSubscriber.onError(t);
                        }
                    });
                } catch (Exception e) {

                }
            }
        });

    }

    @Override
    public Single<TourPostApiResponse> postTour(TourPostBody bodyRequest) {
        return null;
    }

    @Override
    public Single<StepPostApiResponse> postStep(StepPostBody bodyRequest) {
        return null;
    }

    @Override
    public Single<TokenApiResponse> getAccessTokenApi() {
        return null;
    }

    @Override
    public Single<StepImageUploadApiResponse> postStepImageUpload(RequestBody body) {
        return null;
    }

    @Override
    public Single<TourUnlockApiResponse> postTourUnlock(TourUnlockBody bodyRequest) {
        return null;
    }

    @Override
    public Single<TourDeleteApiResponse> postTourDelete(TourDeleteBody bodyRequest) {
        return null;
    }

    @Override
    public Single<StepDeleteApiResponse> postStepDelete(StepDeleteBody bodyRequest) {
        return null;
    }

    @Override
    public Single<TourPublishApiResponse> postTourPublish(TourPublishBody bodyRequest) {
        return null;
    }

    @Override
    public Single<TourEditApiResponse> getEditSearch(TourEditBody bodyRequest) {
        return null;
    }

    @Override
    public Single<Object> getTemplateCoordinate(String sourceUrl, MultipartBody.Part sourceImage, MultipartBody.Part templateImage) {
        // Both image parts are sent with sourceUrl, and the untyped body produced for Call<Object>
        // is emitted.
        return Single.create(new Single.OnSubscribe<Object>() {
            @Override
            public void call(SingleSubscriber<? super Object> singleSubscriber) {
                try {
                    mGuidemeServices.getTemplateCoordinate(sourceUrl, sourceImage, templateImage, new Callback<Object>() {
                        @Override
                        public void onResponse(Call<Object> call, Response<Object> response) {
                            if (response.isSuccessful()) {
                                singleSubscriber.onSuccess(response.body());
                            } else {
                                singleSubscriber.onError(new Exception(response.code() + "--" + response.message()));
                            }
                        }

                        @Override
                        public void onFailure(Call<Object> call, Throwable t) {
                            singleSubscriber.onError(t);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public Single<CvObject> getCoordinateByStepId(String url, MultipartBody.Part image, String stepId, String token) {
        // Forwards url, image, stepId and token to the service; a 2xx emits the CvObject body, and
        // any other status gives an error reading "code--message".
        return Single.create(new Single.OnSubscribe<CvObject>() {
            @Override
            public void call(SingleSubscriber<? super CvObject> singleSubscriber) {
                try {
                    mGuidemeServices.getCoordinateByStepId(url, image, stepId, token, new Callback<CvObject>() {
                        @Override
                        public void onResponse(Call<CvObject> call, Response<CvObject> response) {
                            if (response.isSuccessful()) {
                                singleSubscriber.onSuccess(response.body());
                            } else {
                                singleSubscriber.onError(new Exception(response.code() + "--" + response.message()));
                            }
                        }

                        @Override
                        public void onFailure(Call<CvObject> call, Throwable t) {
                            singleSubscriber.onError(t);
                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
