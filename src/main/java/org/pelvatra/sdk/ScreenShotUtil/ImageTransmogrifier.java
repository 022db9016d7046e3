package org.pelvatra.sdk.ScreenShotUtil;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.io.ByteArrayOutputStream;

import org.pelvatra.sdk.OverlayViewService;

/**
 * The surface that the screen capture draws into: each captured image becomes a PNG that goes to
 * OverlayViewService.processImage.
 */
public class ImageTransmogrifier implements ImageReader.OnImageAvailableListener {
    public final OverlayViewService svc;
    public final int width;
    public final int height;
    public final ImageReader imageReader;

    public ImageTransmogrifier(OverlayViewService svc) {
        this.svc = svc;
        Point size = new Point();
        svc.getWindowManager().getDefaultDisplay().getRealSize(size);
        width = size.x;
        height = size.y;
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this, svc.getHandler());
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        // A row may be longer than the image is wide: the bitmap takes whole rows, then the padding
        // on the right is cut off.
        int rowWidth = plane.getRowStride() / plane.getPixelStride();
        Bitmap rows = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
        rows.copyPixelsFromBuffer(plane.getBuffer());
        image.close();
        Bitmap screen = Bitmap.createBitmap(rows, 0, 0, width, height);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        svc.processImage(png.toByteArray());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Surface getSurface() {
        return imageReader.getSurface();
    }

    public void close() {
        imageReader.close();
    }
}
