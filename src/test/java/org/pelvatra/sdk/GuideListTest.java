/*
 * Shows MGHomeDialogActivity's guide list against a BackendStandIn that serves the sample data
 * plus 22 generated tours. The first load gives 20 rows and reaching the end gives 24. Tests cover
 * row contents and the expandable action sheet, the mode dialog and the detail intent, and row
 * actions for different tour states. They also cover paging on scroll, search, clear and
 * pull-to-refresh with and without network, failing requests, and leaving before an inline tour
 * arrives. setUp waits until the first 20 rows are shown and the progress dialog is closed, so
 * every test starts from a loaded first page.
 */
package org.pelvatra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvatra.sdk.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.pelvatra.sdk.feature.details.activity.MGGuideDetailActivity;
import org.pelvatra.sdk.feature.guides.adapter.GuideAdapter;
import org.pelvatra.sdk.feature.guides.view.ViewAllGuides;
import org.pelvatra.sdk.feature.home.view.MGHomeDialogActivity;
import org.pelvatra.sdk.util.AppSessionManager;
import org.pelvatra.sdk.util.PelvaTraApplication;
import org.pelvatra.standin.BackendStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The guide list as MGHomeDialogActivity shows it, against 24 published mobile tours.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideListTest {
    /**
     * Holds the generated tours.json; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendStandIn standIn;
    private Application app;
    private ActivityController<MGHomeDialogActivity> controller;
    private MGHomeDialogActivity activity;
    private ViewAllGuides guides;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Gson gson = new Gson();
        JsonObject data = gson.fromJson(new String(Files.readAllBytes(SdkTestSupport.SAMPLE_DATA.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        JsonArray tours = data.getAsJsonArray("tours");
        // The copies are made from the second sample tour (index 1), each with a new id, title and
        // is_locked "0". For example, i = 22 gives tour 822, "Guide 822", which becomes the last
        // row.
        JsonObject template = tours.get(1).getAsJsonObject();
        for (int i = 1; i <= 22; i++) {
            JsonObject tour = template.deepCopy();
            tour.addProperty("tour_id", 800 + i);
            tour.addProperty("tour_title", "Guide " + (800 + i));
            tour.addProperty("is_locked", "0");
            tours.add(tour);
        }
        File dataFile = folder.newFile("tours.json");
        Files.write(dataFile.toPath(), gson.toJson(data).getBytes(StandardCharsets.UTF_8));
        // The standIn serves the enlarged file, not SAMPLE_DATA.
        standIn = SdkTestSupport.startStandIn(dataFile, 3600);
        app = RuntimeEnvironment.getApplication();
        new PelvaTraApplication.Builder(app, SdkTestSupport.ORG_KEY, SdkTestSupport.SECRET).build();
        SdkTestSupport.waitFor("the saved user", () -> new AppSessionManager(app).getUser() != null);

        controller = Robolectric.buildActivity(MGHomeDialogActivity.class).setup();
        activity = controller.get();
        guides = (ViewAllGuides) activity.getSupportFragmentManager().findFragmentByTag(ViewAllGuides.class.getName());
        list = activity.findViewById(R.id.content_recyclerView);
        // Only the first 20 rows load here; the other 4 come when the end of the list is reached.
        waitForRows(20);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private void waitForRows(int rows) throws InterruptedException {
        // Checks both the count and the closed progress dialog, so a test goes on only after the
        // request has finished, not while it is still showing progress.
        SdkTestSupport.waitFor(rows + " rows", () -> list.getAdapter().getItemCount() == rows && !guides.progressDialog.isShowing());
    }

    private View row(int position) {
        // A row exists as a view only once it is laid out. Scrolling to it and idling the main
        // looper lays it out before its holder is looked up, or findViewHolderForAdapterPosition
        // would return null.
        list.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.tour_title)).getText().toString();
    }

    @Test
    public void theListShowsTheToursAndOpensTheModeDialog() throws Exception {
        View first = row(0);
        assertEquals("Sign in to the app", title(0));
        // Drawables have no useful equality, so the icon is compared by the resource id it was
        // created from.
        assertEquals(R.drawable.ic_green_play_button,
                shadowOf(((ImageView) first.findViewById(R.id.image_un_publish_tour)).getDrawable()).getCreatedFromResId());
        View sheet = first.findViewById(R.id.expand_sheet_layout);
        // The action sheet starts collapsed and opens from the row's bottom-sheet text.
        assertEquals(View.GONE, sheet.getVisibility());
        first.findViewById(R.id.tour_open_bottom_sheet_text).performClick();
        assertEquals(View.VISIBLE, sheet.getVisibility());

        // A tap on the title opens the mode dialog; item 0, "Show me", starts the detail screen
        // with the tour id and title.
        first.findViewById(R.id.tour_title).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Show me", shadowOf(dialog).getItems()[0]);
        assertEquals("Inline mode", shadowOf(dialog).getItems()[1]);
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        shadowOf(dialog).clickOnItem(0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MGGuideDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(701, detail.getIntExtra("tour_id", 0));
        // The title arrives in the extra padded with two spaces on each side.
        assertEquals("  Sign in to the app  ", detail.getStringExtra("tour_title"));

        activity.findViewById(R.id.iv_back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowActionsFollowTheTourState() throws Exception {
        // 702: locked, published, one step
        View locked = row(1);
        TextView publish = locked.findViewById(R.id.tour_publish_text);
        // A locked tour offers unlock, and because it is published its publish action reads
        // "UnPublish" while delete stays hidden.
        assertEquals(View.VISIBLE, locked.findViewById(R.id.tour_unlock_text).getVisibility());
        assertEquals(View.VISIBLE, publish.getVisibility());
        assertEquals("UnPublish", publish.getText().toString());
        assertEquals(View.GONE, locked.findViewById(R.id.tour_delete_text).getVisibility());

        // Row 2 is replaced in place by a locked draft with is_published "0" and step_count "0",
        // and notifyItemChanged rebinds it.
        GuideAdapter adapter = guides.mGuideAdapter;
        org.pelvatra.sdk.restapi.model.TourListItem draft = new org.pelvatra.sdk.restapi.model.TourListItem();
        draft.tour_id = 1;
        draft.tour_title = "Draft";
        draft.is_locked = "1";
        draft.is_published = "0";
        draft.step_count = "0";
        adapter.mTourListItem.set(2, draft);
        adapter.notifyItemChanged(2);
        View row = row(2);
        // With these values the publish action is hidden but still reads "Publish", delete is
        // shown, and the play icon is the gray one.
        assertEquals(View.GONE, row.findViewById(R.id.tour_publish_text).getVisibility());
        assertEquals("Publish", ((TextView) row.findViewById(R.id.tour_publish_text)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tour_delete_text).getVisibility());
        assertEquals(R.drawable.ic_gray_play_button,
                shadowOf(((ImageView) row.findViewById(R.id.image_un_publish_tour)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theEndOfTheListLoadsTheNextPage() throws Exception {
        // Scrolling to the 20th row asks for the next page. The wait accepts either the progress
        // row at the end or the finished 24 rows, because the page may land before the first
        // check.
        list.scrollToPosition(19);
        SdkTestSupport.waitFor("the progress row", () -> list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == GuideAdapter.TYPE_PROGRESS
                || list.getAdapter().getItemCount() == 24);
        waitForRows(24);
        assertEquals("Guide 822", title(23));
        // mOffset equals the rows loaded so far: 20 + 4 = 24.
        assertEquals(24, guides.mOffset);
        // a short page: no further loading
        list.scrollToPosition(23);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Reaching the end of the short page adds no progress row and loads nothing more.
        assertEquals(24, list.getAdapter().getItemCount());
    }

    @Test
    public void searchClearAndRefresh() throws Exception {
        View cross = activity.findViewById(R.id.iv_cross_button);
        TextView search = activity.findViewById(R.id.edit_search);
        search.setText("settings");
        // The search action filters the list to the one tour matching "settings" and shows the
        // cross button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForRows(1);
        assertEquals("Change your settings", title(0));
        assertEquals(View.VISIBLE, cross.getVisibility());

        // Clearing empties the field, hides the cross and reloads the unfiltered first 20 rows.
        cross.performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, cross.getVisibility());
        waitForRows(20);

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reflection reads
        // it, so the test can call onRefresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        refresh.onRefresh();
        // A refresh empties the adapter at once, before the new page arrives.
        assertEquals(0, list.getAdapter().getItemCount());
        waitForRows(20);
        // the emptied list asks for no second page 0
        Thread.sleep(300);
        SdkTestSupport.run(50);
        waitForRows(20);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // With no active network, a refresh turns the spinner off at once and keeps the 20 rows
        // shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        swipe.setRefreshing(true);
        refresh.onRefresh();
        assertFalse(swipe.isRefreshing());
        assertEquals(20, list.getAdapter().getItemCount());
    }

    /**
     * A failed search closes the progress dialog but leaves the 20 loaded rows and the first title
     * as they were.
     */
    private void searchFails(String text) throws InterruptedException {
        TextView search = activity.findViewById(R.id.edit_search);
        search.setText(text);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SdkTestSupport.waitFor("the failed request", () -> !guides.progressDialog.isShowing());
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Sign in to the app", title(0));
    }

    @Test
    public void anErrorLeavesTheRows() throws Exception {
        // The standIn is stopped, so every request to it fails from here on.
        standIn.stop();
        // a page that fails takes its progress row away
        list.scrollToPosition(19);
        // After the failed page, mLoading is still set and the dialog is closed. The count is back
        // to 20 and row 19 is a tour again, not the progress row.
        SdkTestSupport.waitFor("the failed page", () -> guides.mGuideAdapter.mLoading && !guides.progressDialog.isShowing());
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(GuideAdapter.TYPE_ITEM, list.getAdapter().getItemViewType(19));
        searchFails("settings");
        // an answer without tours
        HttpServer backend = SdkTestSupport.answering(new String[]{"200", "{\"code\":1000,\"data\":{}}"});
        try {
            SdkTestSupport.useBackend(backend);
            searchFails("settings");
        } finally {
            backend.stop(0);
        }
    }

    @Test
    public void leavingBeforeTheTourArrivesStartsNothing() throws Exception {
        List<Throwable> crashes = SdkTestSupport.crashes();
        // Inline mode (item 1) for tour 701 sends a request, and the activity is destroyed before
        // the answer comes. The late answer must neither throw nor be kept in tourResponse.
        guides.showDialog(701, "tour");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        controller.pause().stop().destroy();
        Thread.sleep(500);
        SdkTestSupport.run(500);
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertNull(guides.tourResponse);
    }
}
