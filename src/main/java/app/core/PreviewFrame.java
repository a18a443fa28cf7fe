/*
 * Holds one camera preview frame with its rotation, crop and mirroring settings, and turns it into
 * a ZXing luminance source or a rotated Bitmap. The crop rectangle must be set before
 * getOutputRect or mapPoint, since both read it; mapPoint maps points found in the cropped, scaled
 * output back to frame pixels.
 */
package app.core;

import com.google.zxing.ResultPoint;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.journeyapps.barcodescanner.RawImageData;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class PreviewFrame {
    public int sampleScale = 1;
    public RawImageData image;
    public int rotation;
    public Rect cropRect;
    public boolean mirrored;
    public int format;

    public PreviewFrame(byte[] data, int width, int height, int format, int rotation) {
        this.image = new RawImageData(data, width, height);
        this.rotation = rotation;
        this.format = format;
        // Only width*height bytes are required; for example, 640x480 needs at least 307200.
        if (width * height > data.length) {
            throw new IllegalArgumentException(
                "Image data does not match the resolution. " + width + "x" + height + " > " + data.length);
        }
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public PlanarYUVLuminanceSource getOutputRect() {
        // Rotation runs before cropping, so cropRect is read in rotated coordinates; the result is
        // wrapped whole, unflipped.
        RawImageData transformed = image.rotateCameraPreview(rotation).cropAndScale(cropRect, sampleScale);
        return new PlanarYUVLuminanceSource(
            transformed.getData(),
            transformed.getWidth(), transformed.getHeight(),
            0, 0,
            transformed.getWidth(), transformed.getHeight(),
            false
        );
    }

    public ResultPoint mapPoint(ResultPoint point) {
        float x = point.getX();
        float y = point.getY();
        // With sampleScale 2 and crop at (100, 50), point (10, 20) becomes (120, 90); mirrored at
        // width 640, x becomes 520.
        x = x * sampleScale + cropRect.left;
        y = y * sampleScale + cropRect.top;
        if (mirrored) {
            x = image.getWidth() - x;
        }
        return new ResultPoint(x, y);
    }

    public boolean isSwapped() {
        // True for 90 and 270, where width and height trade places.
        return rotation % 180 != 0;
    }

    public Bitmap toBitmap(Rect wantedRegion, int sampleSize) {
        Rect region;
        if (wantedRegion == null) {
            region = new Rect(0, 0, image.getWidth(), image.getHeight());
        } else {
            // The region arrives in rotated coordinates, so its x and y edges are swapped to
            // address the unrotated YUV data.
            if (isSwapped()) {
                // If we pass the bounds for the rotated preview frame, we
                // need to create a new rectangle.
                region = new Rect(wantedRegion.top, wantedRegion.left, wantedRegion.bottom,
                    wantedRegion.right);
            } else {
                region = wantedRegion;
            }
        }
        YuvImage yuvImage = new YuvImage(image.getData(), format, image.getWidth(), image.getHeight(),
            null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the region is compressed, at quality 90; an inSampleSize of 2 then halves each
        // side.
        yuvImage.compressToJpeg(region, 90, out);
        byte[] imageData = out.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(
                bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, false);
        }
        return bitmap;
    }
}
