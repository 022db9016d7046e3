/*
 * Every Window.Callback method forwards unchanged to the wrapped callback, except
 * dispatchTouchEvent, which first checks whether a touch down falls inside a target rectangle.
 * That rectangle is worked out again at each touch down from mDrawPoint and mRealPoint, scaled by
 * mWidthMatch and mHeightMatch, so changing those fields moves the target. onUserInteraction runs
 * before the wrapped callback sees the event, and setFinishGuide(true) stops the check without
 * stopping the forwarding.
 */
package org.pelvatra.sdk.util;

import android.app.Activity;
import android.graphics.Point;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import org.pelvatra.sdk.OverlayViewService;

/**
 * Wraps an activity's window callback while a guide step outlines an element: a touch down inside
 * the element tells the guide, and every event still reaches the activity.
 */
public class MyWindowCallBacks implements Window.Callback {
    /**
     * Receives every call; it must not be null, since no method checks it.
     */
    public Window.Callback mCallback;
    public Activity mActivity;
    /**
     * Top-left corner of the target before scaling; mRealPoint is its size before scaling.
     */
    public Point mDrawPoint;
    public Point mRealPoint;
    public OverlayViewService.UserInteraction mUserInteraction;
    /**
     * Scale factors for x and y. Example: draw point (100,200), real point (50,30) and both
     * factors 2 give a target of x 200..300 and y 400..460.
     */
    public int mWidthMatch;
    public int mHeightMatch;
    public ImageView mExitView;
    /**
     * Once true, touches are no longer reported, but they still reach the activity.
     */
    public boolean finishGuide = false;

    public MyWindowCallBacks(Window.Callback callback, Activity activity, Point drawPoint, Point realPoint,
                             OverlayViewService.UserInteraction userInteraction, int widthMatch, int heightMatch, ImageView exitView) {
        mCallback = callback;
        mActivity = activity;
        mDrawPoint = drawPoint;
        mRealPoint = realPoint;
        mUserInteraction = userInteraction;
        mWidthMatch = widthMatch;
        mHeightMatch = heightMatch;
        mExitView = exitView;
    }

    public void setFinishGuide(boolean finishGuide) {
        this.finishGuide = finishGuide;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN counts, so a drag is reported once at most; a second finger's
        // pointer-down has a different action value and is ignored.
        if (!finishGuide && event.getAction() == MotionEvent.ACTION_DOWN) {
            int left = mDrawPoint.x * mWidthMatch;
            int top = mDrawPoint.y * mHeightMatch;
            // Raw coordinates are screen pixels, so the target must be given in screen pixels too.
            float x = event.getRawX();
            float y = event.getRawY();
            // The edges count as inside; with the example above, a touch at (250,420) is reported.
            if (x >= left && x <= left + mRealPoint.x * mWidthMatch && y >= top && y <= top + mRealPoint.y * mHeightMatch) {
                mUserInteraction.onUserInteraction(event);
            }
        }
        // Forwarded whether or not the touch was inside, and the wrapped callback's result is
        // returned.
        return mCallback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // This method and every one below pass their arguments to the wrapped callback and return
        // its result.
        return mCallback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return mCallback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return mCallback.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mCallback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return mCallback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return mCallback.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return mCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return mCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return mCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return mCallback.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        mCallback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        mCallback.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mCallback.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        mCallback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        mCallback.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        mCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return mCallback.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return mCallback.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return mCallback.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return mCallback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        mCallback.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        mCallback.onActionModeFinished(mode);
    }
}
