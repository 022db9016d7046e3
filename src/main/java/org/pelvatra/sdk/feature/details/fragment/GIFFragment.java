/*
 * Wraps the GIF URL in a small HTML page with a single full-width image and loads that page into a
 * WebView.
 */
package org.pelvatra.sdk.feature.details.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the tour's animated GIF; a null URL leaves the tab empty.
 */
public class GIFFragment extends Fragment {

    /**
     * Static, so every GIFFragment shares it: each createInstance call overwrites it, and views
     * created afterwards show the last URL set.
     */
    public static String mGifURL;

    public static GIFFragment createInstance(String gifUrl) {
        GIFFragment gifFragment = new GIFFragment();
        mGifURL = gifUrl;
        return gifFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        if (mGifURL != null) {
            // A WebView plays every frame of the animation.
            webView.loadDataWithBaseURL(null, "<html><body style=\"margin:0\"><img style=\"width:100%\" src=\""
                    + mGifURL + "\"/></body></html>", "text/html", "UTF-8", null);
        }
        return webView;
    }
}
