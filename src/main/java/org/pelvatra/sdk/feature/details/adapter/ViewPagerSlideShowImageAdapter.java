/*
 * Pages through tour steps as full-size images. Each page is a new ImageView that Picasso fills
 * from the step's screen_url with the CDN signature appended, showing the placeholder drawable
 * until the image arrives. The ImageView itself is the page key, so isViewFromObject compares by
 * identity and destroyItem removes that same view.
 */
package org.pelvatra.sdk.feature.details.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvatra.sdk.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.pelvatra.sdk.restapi.model.TourSteps;

public class ViewPagerSlideShowImageAdapter extends PagerAdapter {

    public Context mContext;
    public List<TourSteps> mSteps;
    public String mCDNSignature;

    public ViewPagerSlideShowImageAdapter(Context context, List<TourSteps> mSteps, String cdnSignature) {
        this.mContext = context;
        this.mSteps = mSteps;
        this.mCDNSignature = cdnSignature;
    }

    @Override
    public int getCount() {
        // A null step list gives zero pages rather than an exception.
        return mSteps != null ? mSteps.size() : 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);

        // With no signature no image is requested and the page stays blank; with url "a.png" and
        // signature "?s" the request goes to "a.png?s".
        if (mSteps != null && mSteps.size() > 0 && mCDNSignature != null) {
            String mGetImageURL = mSteps.get(position).screen_url + mCDNSignature;
            Picasso.with(mContext).load(mGetImageURL).placeholder(R.drawable.broken_video_image).into(imageView);
        }

        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the ImageView returned by instantiateItem for this position.
        container.removeView((ImageView) object);
    }


    public void setSelectData(TourSteps mTourSteps) {

    }
}
