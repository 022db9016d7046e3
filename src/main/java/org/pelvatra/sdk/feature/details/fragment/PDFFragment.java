/*
 * Builds a scroll view that holds a vertical list of pages. When both a URL and
 * PelvaTraApplication.mCloud are set, it fetches the file on a new thread and handles the result
 * on the main thread. There it writes the bytes to guide.pdf in the cache directory, renders each
 * page to a bitmap at screen width, and adds one ImageView per page. Any failure is only logged,
 * and the list stays empty.
 */
package org.pelvatra.sdk.feature.details.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

import org.pelvatra.sdk.util.PelvaTraApplication;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Downloads the tour's PDF through the SDK's client and shows its pages one under the other; a
 * null URL leaves the tab empty.
 */
public class PDFFragment extends Fragment {

    /**
     * Static, so each createInstance call overwrites it for every PDFFragment.
     */
    public static String mPdfURL;
    public LinearLayout mPages;
    public File mPdfFile;

    public static PDFFragment createInstance(String pdfUrl) {
        PDFFragment pdfFragment = new PDFFragment();
        mPdfURL = pdfUrl;
        return pdfFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        mPages = new LinearLayout(getActivity());
        mPages.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mPages);
        // With no URL or no client, the empty scroll view is returned as it is.
        if (mPdfURL != null && PelvaTraApplication.mCloud != null) {
            PelvaTraApplication.mCloud.getImage(mPdfURL)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<ResponseBody>() {
                        @Override
                        public void onSuccess(ResponseBody body) {
                            try {
                                // The name is always the same, so each download overwrites the
                                // file from the one before.
                                mPdfFile = new File(getActivity().getCacheDir(), "guide.pdf");
                                FileOutputStream outputStream = new FileOutputStream(mPdfFile);
                                // bytes() reads the whole body into memory before writing it.
                                outputStream.write(body.bytes());
                                outputStream.close();
                                showPages(mPdfFile);
                            } catch (IOException | RuntimeException e) {
                                Log.e("Error", "Error : " + e.getMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            Log.e("Error", "Error : " + (error != null ? error.getMessage() : "pdf"));
                        }
                    });
        }
        return scrollView;
    }

    private void showPages(File pdfFile) throws IOException {
        PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
        int width = getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < renderer.getPageCount(); i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            // Keeps the page's aspect ratio at screen width: a 612 x 792 page at 1080 px wide
            // gives 1080 * 792 / 612 = 1397 px, because the multiply comes first and integer
            // division drops the .6.
            Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
            // A page draws only its own content, so the bitmap is filled with white first.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // PdfRenderer allows only one open page at a time, so each page is closed before the
            // next openPage.
            page.close();
            ImageView pageView = new ImageView(getActivity());
            pageView.setAdjustViewBounds(true);
            pageView.setImageBitmap(bitmap);
            mPages.addView(pageView);
        }
        renderer.close();
    }
}
