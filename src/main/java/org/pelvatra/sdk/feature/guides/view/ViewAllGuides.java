/*
 * Shows the tours of the signed-in user's organization as a paged list with search,
 * pull-to-refresh and load-more, all driven by getTourListFromAPI. Each request is built from the
 * shared fields mLimit, mOffset, searchText and mOrganizationId. Each success either resets the
 * adapter or appends to it, then advances mOffset by the adapter's item count. Tapping a tour
 * offers two modes: open the detail activity, or fetch the tour's steps, ask for screen-capture
 * permission and hand the tour to OverlayViewService. Every request joins mSubscriptions, which
 * onDestroy cancels, and shows the one shared progressDialog, which the result handlers dismiss.
 */
package org.pelvatra.sdk.feature.guides.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatra.sdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.pelvatra.sdk.OverlayViewService;
import org.pelvatra.sdk.feature.constant.GuideMeConstant;
import org.pelvatra.sdk.feature.details.activity.MGGuideDetailActivity;
import org.pelvatra.sdk.feature.details.adapter.OnLoadMoreListener;
import org.pelvatra.sdk.feature.details.adapter.WrapContentLinearLayoutManager;
import org.pelvatra.sdk.feature.guides.adapter.GuideAdapter;
import org.pelvatra.sdk.restapi.api.GuidemeCloudImpl;
import org.pelvatra.sdk.restapi.model.Tour;
import org.pelvatra.sdk.restapi.model.TourApiResponse;
import org.pelvatra.sdk.restapi.model.TourListApiObject;
import org.pelvatra.sdk.restapi.model.TourListItem;
import org.pelvatra.sdk.util.AppSessionManager;
import org.pelvatra.sdk.util.PelvaTraApplication;
import org.pelvatra.sdk.util.SystemUtil;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ViewAllGuides extends Fragment {

    public SwipeRefreshLayout mSwipeRefreshLayout;
    public RecyclerView mRecyclerView;
    public AppCompatImageView mCrossButton;
    public AppCompatEditText mEtSearch;
    /**
     * The query used for every page request. It is kept between requests so that refresh and
     * load-more reuse the last submitted query, not whatever is currently typed.
     */
    public String searchText = "";

    /**
     * Page size sent as the limit. It is also the threshold that decides whether a returned page
     * counts as full.
     */
    public int mLimit = 20;
    public GuideAdapter mGuideAdapter;
    /**
     * Position of the next page. At 0 a successful answer replaces the list; above 0 it is
     * appended after the load-more progress row is removed.
     */
    public int mOffset = 0;

    public AppSessionManager appSessionManager;
    /**
     * Filled from the session user in setUpUI and sent with every list request.
     */
    public String mOrganizationId = "";
    /**
     * Holds only the most recent page, replaced on each successful list answer.
     */
    public List<TourListItem> mTourListItem;
    public List<TourListItem> mSubTourListItem;
    public Context mContext;
    public GuidemeCloudImpl mCloud;
    public ProgressDialog progressDialog;
    public int successCount = 0;
    /**
     * Set by a successful detail fetch and passed to OverlayViewService once screen capture is
     * granted.
     */
    public Tour tourResponse;
    /**
     * Number of image downloads started but not yet written to disk; the capture request waits for
     * it to reach zero.
     */
    public int requestCount = 0;
    /**
     * The requests in flight, cancelled when the fragment is destroyed so that no answer reaches a
     * fragment that has left its activity.
     */
    public CompositeSubscription mSubscriptions = new CompositeSubscription();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.guide_list, container, false);

        FragmentActivity activity = getActivity();
        // mContext must be set before initProgressDialog and setUpUI, which both build objects
        // from it.
        mContext = activity;
        appSessionManager = new AppSessionManager(activity);
        mCloud = PelvaTraApplication.mCloud;
        // The dialog is shown here, so it already covers the first page load started below.
        initProgressDialog();
        setUpUI(rootView);
        // The first page is fetched with the initial query before the search listener is attached.
        getTourListFromAPI(searchText);

        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; returning false for other
                // actions leaves their default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        return rootView;

    }

    private void setUpUI(View rootView) {

        // Must run after appSessionManager is created in onCreateView; every later list request
        // sends this organization id.
        mOrganizationId = appSessionManager.getUser().organizationId;

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeToRefresh);
        mRecyclerView = rootView.findViewById(R.id.content_recyclerView);

        AppCompatImageView mIvBack = rootView.findViewById(R.id.iv_back_button);
        mCrossButton = rootView.findViewById(R.id.iv_cross_button);
        mEtSearch = rootView.findViewById(R.id.edit_search);

        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });


        // Clears the stored query as well as the field, then reloads from offset 0, so the next
        // list is unfiltered by the old text; the cross stays hidden until the next search.
        mCrossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEtSearch.getText().toString().isEmpty();
                searchText = "";
                mEtSearch.setText("");
                mEtSearch.requestFocus();
                mCrossButton.setVisibility(View.GONE);
                pullToRefreshItems();

            }
        });

        // Typing alone triggers nothing; searches run only from the keyboard's search action.
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        // Called last because the adapter and refresh listener use the views found above.
        setUpAdapter();
    }

    /**
     * The query is stored even when offline, but the offset is reset and a request sent only with
     * a network. Offline, the next refresh or load-more therefore uses the new text.
     */
    private void performSearch() {
        searchText = mEtSearch.getText().toString();
        if (SystemUtil.isNetworkAvailable(mContext)) {
            // Offset 0 makes the success handler reset the list instead of appending to it.
            mOffset = 0;
            getTourListFromAPI(searchText);
            mCrossButton.setVisibility(View.VISIBLE);
        }
    }

    private void setUpAdapter() {
        OnLoadMoreListener onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public void loadMoreData() {

                if (mGuideAdapter != null) {
                    mGuideAdapter.addProgressItem();
                }
                //Load more data for reyclerview
                getTourListFromAPI(searchText);
            }
        };
        WrapContentLinearLayoutManager mWrapContentLinearLayoutManager =
                new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mWrapContentLinearLayoutManager);
        mGuideAdapter = new GuideAdapter(mContext, mRecyclerView);
        mGuideAdapter.setLoadMoreListener(onLoadMoreListener);
        // set adapter data
        mGuideAdapter.setTourCollection(new ArrayList<TourListItem>());
        mGuideAdapter.setOnItemClickListener(displayTourListAdapterOnItemClickListner);
        mRecyclerView.setAdapter(mGuideAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Offline, the refresh spinner is just stopped and the list stays as it is.
                if (!SystemUtil.isNetworkAvailable(mContext)) {

                    OnItemLoadCompleted();

                } else {
                    pullToRefreshItems();
                }

            }
        });

    }

    /**
     * One dialog is shared by all requests: each request calls show() again and its handlers
     * dismiss it.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progressDialog.setMessage("Preparing...");
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.show();
    }


    /**
     * Starts over from the first page with the stored query, clearing the shown items before the
     * request.
     */
    private void pullToRefreshItems() {
        mOffset = 0;
        if (mGuideAdapter != null) {
            // A refresh is a load in progress: the emptied list must not ask for a page as well.
            mGuideAdapter.setLoaded(false);
            mGuideAdapter.resetTourListItem();
        }
        getTourListFromAPI(searchText);
    }


    /**
     * Only item clicks are handled here; the other adapter callbacks do nothing in this screen.
     */
    public GuideAdapter.OnItemClickListener displayTourListAdapterOnItemClickListner
            = new GuideAdapter.OnItemClickListener() {
        @Override
        public void onItemClicked(int tourId, String tourTitle) {

            showDialog(tourId,tourTitle);
        }

        @Override
        public void tourPublish(TourListItem tourListItem) {

        }

        @Override
        public void tourUnlock(TourListItem tourListItem) {

        }

        @Override
        public void tourDelete(String tourId, String isPublished) {

        }

        @Override
        public void tourEdit(TourListItem tourListItem) {

        }
    };

    private void getTourListFromAPI(String name) {
        if (mCloud != null) {
            progressDialog.show();
            // The request runs on a new thread and its result is delivered on the main thread, so
            // the handlers can touch views and the adapter.
            mSubscriptions.add(mCloud.getTourList(mLimit, mOffset, mOrganizationId, name, GuideMeConstant.TOUR_TYPE_MOBILE)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<TourListApiObject>() {
                        @Override
                        public void onSuccess(TourListApiObject tourListApiObject) {
                            if (tourListApiObject != null && tourListApiObject.data != null && tourListApiObject.data.tours != null) {

                                if (mGuideAdapter != null) {
                                    mTourListItem = tourListApiObject.data.tours;
                                    int count = tourListApiObject.data.tours.size();
                                    // A positive offset means this answer is a load-more page, so
                                    // its progress row is removed and the tours are appended.
                                    if (mOffset > 0) {
                                        mGuideAdapter.removeProgressItem();
                                    } else {
                                        mGuideAdapter.resetTourListItem();
                                    }
                                    mGuideAdapter.setTourListItem(tourListApiObject.data.tours);
                                    // Passes whether a full page came back: with mLimit 20, 20
                                    // tours gives true and 7 tours gives false.
                                    mGuideAdapter.setLoaded(tourListApiObject.data.tours.size() >= mLimit);
                                    // The next request starts after what is shown: if the adapter
                                    // now holds 20 items, the next load asks from offset 20.
                                    mOffset = mGuideAdapter.getItemCount();

                                    OnItemLoadCompleted();
                                    progressDialog.dismiss();
                                }
                            } else {
                                // An answer without tours fails like an error.
                                onError(new IllegalStateException("No tours in the answer"));
                            }

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // On failure the list keeps its current items; the spinner, the dialog
                            // and a load-more's progress row are cleared.
                            Log.e("Error", "Error : " + throwable.getMessage());
                            if (mGuideAdapter != null) {
                                mGuideAdapter.removeProgressItem();
                            }
                            OnItemLoadCompleted();
                            progressDialog.dismiss();
                        }
                    }));
        }
    }

    private void OnItemLoadCompleted() {
        // Stops the spinner only if a pull-to-refresh started it; for other loads this does
        // nothing.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void requestForScreenShot(){
        // The permission intent comes from the system projection service; the user's answer
        // arrives in onActivityResult with the same request code.
        MediaProjectionManager mMediaProjectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // request code for the screen capture permission, handled in onActivityResult
        startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), 59706);
    }

    private void getTourDetailInfoFromAPI(int id) {
        // The dialog is not shown over an activity that is already finishing.
        if (!getActivity().isFinishing()) {
            progressDialog.show();
        }
        if (mCloud != null) {

            mSubscriptions.add(mCloud.getTourDetailInfo(String.valueOf(id))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<TourApiResponse>() {
                        @Override
                        public void onSuccess(TourApiResponse tourApiResponse) {
                            // Succeeds only for a tour with at least one step; a tour with an
                            // empty step list gets the "No data found" toast instead.
                            if (tourApiResponse != null && tourApiResponse.data != null && tourApiResponse.data.tour != null
                                    && tourApiResponse.data.tour.steps.size() > 0) {

                                tourResponse = tourApiResponse.data.tour;
                                progressDialog.dismiss();
                                // The tour is stored first because onActivityResult passes
                                // tourResponse to the overlay service once permission is granted.
                                requestForScreenShot();


                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), "No data found" ,Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            progressDialog.dismiss();
                            Log.e("Error", "Error : " + throwable.getMessage());

                            Toast.makeText(getActivity(), "Something went Wrong Please try again later!", Toast.LENGTH_LONG).show();
                        }
                    }));
        }
    }

    /**
     * Downloads an image into the app's files directory and requests the
     * screen capture once all pending downloads are written.
     */
    private void getRetrofitImage(final String imageName, String stepUrl, int stepsSize) {
        if (mCloud != null) {

            // The count is raised before the download is subscribed. With three downloads it goes
            // 3, 2, 1, 0 as each file is written, and capture is requested on the last write.
            requestCount = requestCount + 1;

            mSubscriptions.add(mCloud.getImage(stepUrl)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<ResponseBody>() {
                        @Override
                        public void onSuccess(ResponseBody response) {
                            try {

                                // The file goes under imageName in the app's private files
                                // directory; FileOutputStream replaces any existing file of that
                                // name.
                                File destinationFile = new File(mContext.getFilesDir() + File.separator + imageName);

                                boolean iswrite = writeResponseBodyToDisk(response, destinationFile);

                                if (iswrite) {
                                    requestCount = requestCount - 1;
                                    // A download whose write fails never lowers the count, so
                                    // later downloads cannot bring it to zero.
                                    if (requestCount <=0 ){
                                        progressDialog.dismiss();
                                        requestForScreenShot();
                                    }
                                }

                                String imgs = "Response came from server" + response.string();


                            } catch (Exception e) {
                                progressDialog.dismiss();
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(Throwable throwable) {

                            progressDialog.dismiss();

                        }
                    }));


        }
    }

    /**
     * Copies the body in 4096-byte chunks until read returns -1, then flushes and returns true. An
     * IOException while copying returns false from the inner catch, and one thrown while closing
     * is caught by the outer try, which also returns false.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, File file) {
        try {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);
                }

                outputStream.flush();

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Each stream is closed only if it was opened, since opening the file can fail
                // after the input stream exists.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    public void showDialog(final int tourId, final String tourTitle) {
        // Item order matters: index 0 is the show-me mode and index 1 the inline mode, matching
        // the cases in the switch below.
        final CharSequence[] dialogList = {getResources().getString(R.string.showMe), getResources().getString(R.string.inlineMode)};
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(getActivity());
        builderDialog.create();
        builderDialog.setTitle(getResources().getString(R.string.select_mode));
        builderDialog.setItems(dialogList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Show-me mode opens the detail activity with the tour's id and title as
                        // extras.
                        Intent intent = new Intent(getActivity(), MGGuideDetailActivity.class);
                        intent.putExtra("tour_id", tourId);
                        intent.putExtra("tour_title", tourTitle);
                        startActivity(intent);
                        break;
                    case 1:
                        // Inline mode fetches the tour's steps, which leads on to the
                        // screen-capture request.
                        getTourDetailInfoFromAPI(tourId);
                        break;

                    default:

                        break;
                }

            }
        });
        // Cancel only closes the dialog.
        builderDialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builderDialog.show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every request still in flight; a CompositeSubscription that has been
        // unsubscribed also unsubscribes anything added to it later.
        mSubscriptions.unsubscribe();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the screen-capture request code is handled here; all others go to the superclass.
        if (requestCode == 59706) {

            if (resultCode == Activity.RESULT_OK) {

                // The overlay service receives the permission's result code and data together with
                // the stored tour, then the host activity closes. A denied permission does
                // nothing.
                Intent mServiceIntent = new Intent(getActivity(), OverlayViewService.class)
                        .putExtra(OverlayViewService.EXTRA_RESULT_CODE, resultCode).
                                putExtra(OverlayViewService.EXTRA_RESULT_INTENT, data).
                                putExtra(OverlayViewService.EXTRA_TOUR_INTENT, tourResponse);
                getActivity().startService(mServiceIntent);
                getActivity().finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
