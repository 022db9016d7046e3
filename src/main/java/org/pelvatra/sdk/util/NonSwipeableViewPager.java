/*
 * When paging is disabled, both touch handlers return false without calling ViewPager, so swipes
 * neither move the pager nor get intercepted from its children. setCurrentItem still changes the
 * page.
 */
package org.pelvatra.sdk.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes while paging is disabled; pages can still be set from code.
 */
public class NonSwipeableViewPager extends ViewPager {
    public boolean mPagingEnabled = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && means that when paging is off, ViewPager's handler is never run and the event is
        // not consumed.
        return mPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here lets the touch go on to the page's child views.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
