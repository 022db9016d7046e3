/*
 * Shows a paged list of tours in a RecyclerView, with a loading row at the end while the next page
 * is fetched. The constructor takes the RecyclerView's LinearLayoutManager and adds a scroll
 * listener that calls the load-more listener when the last visible row comes within two rows of
 * the end, then blocks further calls until setLoaded(true). addProgressItem, setTourListItem,
 * removeProgressItem and setLoaded together manage that trailing row and the loading flag. Each
 * tour row binds its title, publish, unlock, delete and edit actions to OnItemClickListener, with
 * visibility decided by the tour's lock, publish and step-count fields.
 */
package org.pelvatra.sdk.feature.guides.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvatra.sdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.pelvatra.sdk.feature.constant.GuideMeConstant;
import org.pelvatra.sdk.feature.details.adapter.OnLoadMoreListener;
import org.pelvatra.sdk.restapi.model.TourListItem;

public class GuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_ITEM = 1;
    public static final int TYPE_PROGRESS = 2;

    public Context mContext;
    public RecyclerView mRecyclerView;
    public OnItemClickListener mOnItemClickListener;
    public List<TourListItem> mTourListItem;
    public int mTotalItemCount;
    public int mLastVisibleItem;
    /**
     * True from the moment load-more fires until setLoaded(true); while true, further scrolls do
     * not request another page.
     */
    public boolean mLoading;
    /**
     * How many rows may still lie below the last visible one when a load is triggered.
     */
    public int mVisibleThreshold = 2;
    public LinearLayoutManager mLinearLayoutManager;
    public OnLoadMoreListener mOnLoadMoreListener;

    private void setScrollListener() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                mTotalItemCount = mLinearLayoutManager.getItemCount();
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
                // Example: with 20 rows and row 18 the last visible, 20 <= 18 + 2 triggers a load,
                // while at row 17 it waits. mLoading is set even without a listener, so no later
                // scroll triggers until setLoaded(true).
                if (!mLoading && mTotalItemCount <= (mLastVisibleItem + mVisibleThreshold)) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.loadMoreData();
                    }
                    mLoading = true;
                }
            }
        });
    }

    public GuideAdapter(Context context, RecyclerView recyclerView) {
        mContext = context;
        mTourListItem = new ArrayList<>();
        // The layout manager must be set on the RecyclerView before this adapter is built;
        // otherwise mLinearLayoutManager stays null, and the scroll listener reads it.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            this.mLinearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        }
        this.mRecyclerView = recyclerView;

        setScrollListener();
        notifyDataSetChanged();
    }

    private void configureTourListItemViewHolder(TourListItemViewHolder tourListItemViewHolder, int position) {
        TourListItem tourListItem = mTourListItem.get(position);
        String tourTitle = tourListItem.tour_title;

        // A recycled row shows no earlier tour's title, nor its open sheet.
        if (tourTitle != null) {
            tourListItemViewHolder.mTourTitle.setText(tourTitle.trim());
        } else {
            tourListItemViewHolder.mTourTitle.setText("");
        }
        tourListItemViewHolder.mBottomRelativeLayout.setVisibility(View.GONE);

        // Listeners are set again on every bind and capture this position's item, so a recycled
        // holder acts on the tour it currently shows. This click calls mOnItemClickListener
        // without a null check, so setOnItemClickListener must come first.
        tourListItemViewHolder.mTourTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onItemClicked(tourListItem.tour_id, tourListItem.tour_title);
            }
        });

        tourListItemViewHolder.mShowBottomSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout relativeLayout = tourListItemViewHolder.mBottomRelativeLayout;
                // Toggles the expanded sheet, which every bind above starts hidden.
                int visibility = relativeLayout.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE;
                relativeLayout.setVisibility(visibility);
            }
        });
        enabledDisabled(tourListItemViewHolder, tourListItem);
    }

    private void enabledDisabled(TourListItemViewHolder tourListItemViewHolder, TourListItem tourListItem) {
        // Both flags are strings compared with "1" ignoring case; any other value, such as "0",
        // counts as false, and neither may be null.
        boolean isTourUnlockedEnabled = tourListItem.is_locked.equalsIgnoreCase("1");
        boolean isPublished = tourListItem.is_published.equalsIgnoreCase("1");
        tourListItemViewHolder.mUnPublishImage.setImageResource(isPublished ?
                R.drawable.ic_green_play_button : R.drawable.ic_gray_play_button);
        tourListItemViewHolder.mTourUnlock.setVisibility(isTourUnlockedEnabled ? View.VISIBLE : View.GONE);
        // step_count is parsed as an integer, so it must hold a number. The publish action is
        // hidden only for a locked tour with fewer than one step: is_locked "1" with step_count
        // "0" hides it, while step_count "3" shows it.
        boolean isStepCount = Integer.valueOf(tourListItem.step_count) < 1;
       tourListItemViewHolder.mTourPublish.setVisibility(isTourUnlockedEnabled && isStepCount ? View.GONE : View.VISIBLE);
        // A published tour shows UnPublish and no delete action; an unpublished one shows Publish
        // and delete.
        tourListItemViewHolder.mTourPublish.setText(isPublished ? "UnPublish" : "Publish");
        tourListItemViewHolder.mTourDelete.setVisibility(isPublished ? View.GONE : View.VISIBLE);
        tourListItemViewHolder.mTourPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.tourPublish(tourListItem);
            }
        });

        tourListItemViewHolder.mTourUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null && tourListItem != null) {
                    mOnItemClickListener.tourUnlock(tourListItem);
                }
            }
        });

       tourListItemViewHolder.mTourDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id goes out as a string, the form deleteTourWithMsg takes back, together
                // with the raw is_published string.
                mOnItemClickListener.tourDelete(String.valueOf(tourListItem.tour_id), tourListItem.is_published);

            }
        });

        tourListItemViewHolder.mTourEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.tourEdit(tourListItem);

            }
        });

    }

    private void configureProgressViewHolder(ProgressViewHolder progressViewHolder) {
        progressViewHolder.mProgress.setIndeterminate(true);
    }

    private void sortList() {

        if (mTourListItem != null && mTourListItem.size() > 1) {
            Collections.sort(mTourListItem, (o1, o2) -> o1.tour_title.compareTo(o2.tour_title));
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        String tourListItemType = mTourListItem.get(position).type;
        // A null type does not equal PROGRESS, so it yields TYPE_ITEM.
        return GuideMeConstant.PROGRESS.equalsIgnoreCase(tourListItemType) ? TYPE_PROGRESS : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // getItemViewType returns only these two values, so viewHolder is assigned in both cases.
        switch (viewType) {
            case TYPE_ITEM:
                View v1 = inflater.inflate(R.layout.tour_list_data_item, parent, false);
                viewHolder = new TourListItemViewHolder(v1);
                break;
            case TYPE_PROGRESS:
                View v2 = inflater.inflate(R.layout.progress_bar_load_more_item, parent, false);
                viewHolder = new ProgressViewHolder(v2);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_ITEM:
                TourListItemViewHolder tourListItemViewHolder = (TourListItemViewHolder) holder;
                configureTourListItemViewHolder(tourListItemViewHolder, position);
                break;
            case TYPE_PROGRESS:
                ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
                configureProgressViewHolder(progressViewHolder);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mTourListItem != null ? mTourListItem.size() : 0;
    }


    public void addProgressItem() {
        TourListItem userItem = new TourListItem();
        userItem.type = GuideMeConstant.PROGRESS;
        mTourListItem.add(userItem);
        // Load-more fires from onScrolled, and RecyclerView does not accept structural
        // notifications inside a scroll callback, so posting defers the notification. The row is
        // already in the list, so getItemCount counts it before the notification runs.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyItemInserted(mTourListItem.size() - 1);
            }
        });
    }

    public void setLoaded(boolean isLoaded) {
        // Inverted: setLoaded(true) clears mLoading and re-arms the scroll trigger, while
        // setLoaded(false) blocks it.
        mLoading = !isLoaded;
    }

    /**
     * Appends to the current list instead of replacing it; a null page changes nothing.
     */
    public void setTourListItem(List<TourListItem> tourListItems) {
        if (tourListItems != null) {
            mTourListItem.addAll(tourListItems);
            notifyDataSetChanged();
        }
    }

    public void resetTourListItem() {
        mTourListItem.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the last row only when it is the progress row. Example: 11 rows with the spinner at
     * index 10; after removal the size is 10, which is the old index passed to notifyItemRemoved.
     */
    public void removeProgressItem() {
        if (mTourListItem != null && mTourListItem.size() > 0) {
            TourListItem progressView = this.mTourListItem.get(this.mTourListItem.size() - 1);
            if (progressView != null && GuideMeConstant.PROGRESS.equalsIgnoreCase(progressView.type)) {
                this.mTourListItem.remove(this.mTourListItem.size() - 1);
                notifyItemRemoved(this.mTourListItem.size());
            }
        }
    }

    public void setLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.mOnLoadMoreListener = onLoadMoreListener;
    }

    public void setTourCollection(List<TourListItem> tourListItem) {
        // Keeps the caller's list object itself, so later adds, removals and clears change that
        // list too; getItemCount treats a null list as empty.
        this.mTourListItem = tourListItem;
        notifyDataSetChanged();
    }

    public void deleteTourWithMsg(String tourId, String msg) {
        // tourId must parse as an int. Only the first matching tour is removed and the toast
        // shown; returning straight after the removal keeps the for-each from stepping on after
        // the list changed, which would throw ConcurrentModificationException.
        if (tourId != null) {
            int index = -1;
            for (TourListItem tourListItem : mTourListItem) {
                ++index;
                if (tourListItem.tour_id == Integer.parseInt(tourId)) {
                    mTourListItem.remove(index);
                    notifyDataSetChanged();
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    public void updateTourList(TourListItem tourListItem) {
        if (tourListItem != null) {
            int index = -1;
            // Replaces the first tour with the same tour_id in place, keeping the list size; an
            // unknown id changes nothing.
            for (TourListItem tour : mTourListItem) {
                ++index;
                if (tour.tour_id == tourListItem.tour_id) {
                    mTourListItem.set(index, tourListItem);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar mProgress;

        public ProgressViewHolder(View v) {
            super(v);
            mProgress = v.findViewById(R.id.progress_bar);
        }
    }

    public class TourListItemViewHolder extends RecyclerView.ViewHolder {

        public AppCompatTextView mTourTitle, mTourUnlock, mTourPublish,
                mTourDelete, mTourEdit, mShowBottomSheet;
        public LinearLayout mBottomRelativeLayout;
        public AppCompatImageView mUnPublishImage;


        public TourListItemViewHolder(View v) {
            super(v);
            mUnPublishImage = v.findViewById(R.id.image_un_publish_tour);
            mTourTitle = v.findViewById(R.id.tour_title);
            mTourUnlock = v.findViewById(R.id.tour_unlock_text);
            mTourDelete = v.findViewById(R.id.tour_delete_text);
            mTourPublish = v.findViewById(R.id.tour_publish_text);
            mShowBottomSheet = v.findViewById(R.id.tour_open_bottom_sheet_text);
            mBottomRelativeLayout = v.findViewById(R.id.expand_sheet_layout);
            mTourEdit = v.findViewById(R.id.tour_edit_text);
        }
    }

    /**
     * Receives row actions; the title, publish, delete and edit clicks call it without a null
     * check, so it must be set before rows are tapped.
     */
    public interface OnItemClickListener {

        void onItemClicked(int tourId, String tourTitle);

        void tourUnlock(TourListItem tourListItem);

        void tourDelete(String tourId, String isPublished);

        void tourPublish(TourListItem tourListItem);

        void tourEdit(TourListItem tourListItem);
    }
}
