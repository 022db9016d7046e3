/*
 * The Builder fills the fields, and show() adds the content as the only child and adds the tooltip
 * to the container at wrap-content size. Anchor, content and container must be set before show().
 * onMeasure adds the tip's length on the side it points from, and onLayout shifts the content off
 * that side. onLayout then calls placeBesideAnchor, which sets the tooltip's X and Y in the
 * container and rebuilds the tip path that dispatchDraw paints over the content.
 */
package org.pelvatra.sdk.util.popuptooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

/**
 * A bubble that holds a content view beside an anchor view, inside a container, with a tip that
 * points at the anchor. Positions: 0 left of the anchor, 1 above it, 2 right of it, 3 below it.
 */
public class Tooltip extends ViewGroup {
    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;

    public View mAnchor;
    /**
     * TOP is used when anchor() is never called.
     */
    public int mPosition = TOP;
    public View mContent;
    public ViewGroup mContainer;
    public boolean mAutoAdjust;
    public Tip mTip;
    public final Paint mTipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused between draws; placeBesideAnchor resets and rebuilds the path at each layout.
     */
    public final Path mTipPath = new Path();

    public Tooltip(Context context) {
        super(context);
        // Clears the will-not-draw flag that a ViewGroup has by default.
        setWillNotDraw(false);
    }

    /**
     * The tip's height is how far it sticks out of the bubble; with no tip, nothing is added.
     */
    public int tipLength() {
        return mTip != null ? mTip.height : 0;
    }

    public boolean isVertical() {
        return mPosition == TOP || mPosition == BOTTOM;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: content 200 x 80 and tip height 10 measure 200 x 90 for TOP or BOTTOM, and 210
        // x 80 for LEFT or RIGHT.
        int tip = tipLength();
        measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mContent.getMeasuredWidth() + (isVertical() ? 0 : tip),
                mContent.getMeasuredHeight() + (isVertical() ? tip : 0));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The tip lies on the side facing the anchor, so for RIGHT it is on the left and the
        // content moves right by its length; for BOTTOM the content moves down. For LEFT and TOP
        // the tip comes after the content, and there is no shift.
        int dx = mPosition == RIGHT ? tipLength() : 0;
        int dy = mPosition == BOTTOM ? tipLength() : 0;
        mContent.layout(dx, dy, dx + mContent.getMeasuredWidth(), dy + mContent.getMeasuredHeight());
        // Runs at each layout, so the bubble follows the anchor whenever the tooltip is laid out
        // again.
        placeBesideAnchor();
    }

    /**
     * Moves the bubble beside the anchor, within the container when auto adjust is on, and aims
     * the tip at the anchor's centre.
     */
    public void placeBesideAnchor() {
        int[] anchorAt = new int[2];
        int[] containerAt = new int[2];
        mAnchor.getLocationInWindow(anchorAt);
        mContainer.getLocationInWindow(containerAt);
        // Both locations are in window coordinates, so the difference is the anchor's place in the
        // container, which is the frame that setX and setY use.
        float anchorX = anchorAt[0] - containerAt[0];
        float anchorY = anchorAt[1] - containerAt[1];
        // An anchor that is not laid out yet has size 0, so the size asked for in its layout
        // params is used instead.
        int anchorWidth = mAnchor.getWidth() > 0 ? mAnchor.getWidth() : mAnchor.getLayoutParams().width;
        int anchorHeight = mAnchor.getHeight() > 0 ? mAnchor.getHeight() : mAnchor.getLayoutParams().height;
        float centerX = anchorX + anchorWidth / 2f;
        float centerY = anchorY + anchorHeight / 2f;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        float x;
        float y;
        // Example for TOP: anchor at (100,300) with size 80 x 40 and bubble 200 x 90 give centerX
        // 140, x = 140 - 100 = 40, y = 300 - 90 = 210.
        if (mPosition == LEFT) {
            x = anchorX - width;
            y = centerY - height / 2f;
        } else if (mPosition == RIGHT) {
            x = anchorX + anchorWidth;
            y = centerY - height / 2f;
        } else if (mPosition == BOTTOM) {
            x = centerX - width / 2f;
            y = anchorY + anchorHeight;
        } else {
            x = centerX - width / 2f;
            y = anchorY - height;
        }
        if (mAutoAdjust) {
            // Clamps to 0..container size minus bubble size: in a 1080-wide container, x = 950
            // with width 200 becomes 880. A bubble wider than the container ends at 0.
            x = Math.max(0, Math.min(x, mContainer.getWidth() - width));
            y = Math.max(0, Math.min(y, mContainer.getHeight() - height));
        }
        setX(x);
        setY(y);

        mTipPath.reset();
        if (mTip != null) {
            int half = mTip.width / 2;
            int tip = mTip.height;
            if (isVertical()) {
                // The anchor's centre in bubble coordinates, kept at least half a tip base from
                // each end. In the TOP example, 140 - 40 = 100, so a 20-wide base spans 90..110;
                // after clamping moves the bubble, the tip still aims at the anchor.
                float along = Math.max(half, Math.min(centerX - x, width - half));
                // The base lies one tip length in from the edge that faces the anchor, and the
                // apex sits on that edge: for TOP the base is at height - tip and the apex at
                // height; for BOTTOM the base is at tip and the apex at 0.
                float base = mPosition == TOP ? height - tip : tip;
                mTipPath.moveTo(along - half, base);
                mTipPath.lineTo(along + half, base);
                mTipPath.lineTo(along, mPosition == TOP ? height : 0);
            } else {
                float along = Math.max(half, Math.min(centerY - y, height - half));
                float base = mPosition == LEFT ? width - tip : tip;
                mTipPath.moveTo(base, along - half);
                mTipPath.lineTo(base, along + half);
                mTipPath.lineTo(mPosition == LEFT ? width : 0, along);
            }
            mTipPath.close();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the tip lies on top of the content.
        super.dispatchDraw(canvas);
        if (mTip != null) {
            mTipPaint.setColor(mTip.color);
            canvas.drawPath(mTipPath, mTipPaint);
        }
    }

    /**
     * width is the base of the triangle, height its length out from the bubble, and color the ARGB
     * value it is painted with.
     */
    public static class Tip {
        public final int width;
        public final int height;
        public final int color;

        public Tip(int width, int height, int color) {
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    public static class Builder {
        public final Tooltip mTooltip;
        /**
         * Kept by the builder, not the tooltip; only show() reads it.
         */
        public boolean mCancelable;

        public Builder(Context context) {
            mTooltip = new Tooltip(context);
        }

        public Builder anchor(View anchor, int position) {
            mTooltip.mAnchor = anchor;
            mTooltip.mPosition = position;
            return this;
        }

        public Builder content(View content) {
            mTooltip.mContent = content;
            return this;
        }

        public Builder into(ViewGroup container) {
            mTooltip.mContainer = container;
            return this;
        }

        public Builder autoAdjust(boolean autoAdjust) {
            mTooltip.mAutoAdjust = autoAdjust;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder withTip(Tip tip) {
            mTooltip.mTip = tip;
            return this;
        }

        /**
         * Adds the bubble to the container; a cancelable one goes away when tapped.
         */
        public Tooltip show() {
            final Tooltip tooltip = mTooltip;
            // Becomes the only child; onMeasure and onLayout measure and place only mContent.
            tooltip.addView(tooltip.mContent);
            if (mCancelable) {
                tooltip.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the tooltip removes it from its container.
                        tooltip.mContainer.removeView(tooltip);
                    }
                });
            }
            // The tooltip's position comes from setX and setY in placeBesideAnchor, which runs
            // when the container lays it out.
            tooltip.mContainer.addView(tooltip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            return tooltip;
        }
    }
}
