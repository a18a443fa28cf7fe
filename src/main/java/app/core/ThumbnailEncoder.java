/*
 * Turns images into small JPEG previews held as strings: scaleDown fits a bitmap inside a square,
 * encodeImage compresses and encodes it, and encodeThumbnail chains the two at THUMB_SIZE. PDFs go
 * through renderPdfFirstPage, which draws page one at twice that size before the same chain
 * shrinks it. loadScaled subsamples while decoding, so large files are never decoded at full size.
 * Null input and failures end as an empty string or null, not as an exception.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Makes the small previews sent with media messages: a bitmap (or the first page of a PDF) scaled
 * down and written as Base64 (no line breaks) of a JPEG, which the receiving side decodes.
 */
public class ThumbnailEncoder {

    public static final int THUMB_SIZE = 96;
    public static final int JPEG_QUALITY = 60;

    public final Context context;

    public ThumbnailEncoder(Context context) {
        this.context = context;
    }

    /**
     * Keeps the aspect ratio and returns the same bitmap when it already fits. Example: 400x200
     * with maxSize 96 gives scale min(0.24, 0.48) = 0.24, so the result is 96x48; neither side
     * drops below 1.
     */
    public static Bitmap scaleDown(Bitmap bitmap, int maxSize) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= maxSize && h <= maxSize) {
            return bitmap;
        }
        float scale = Math.min((float) maxSize / w, (float) maxSize / h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    public static String encodeImage(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Null gives an empty string. encodeBitmap, pdfThumbnail and the PDF aliases all end here.
     */
    public static String encodeThumbnail(Bitmap bitmap) {
        return bitmap == null ? "" : encodeImage(scaleDown(bitmap, THUMB_SIZE));
    }

    public static String encodeBitmap(Bitmap bitmap) {
        return encodeThumbnail(bitmap);
    }

    public static Bitmap renderPdfFirstPage(File file) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            if (renderer.getPageCount() == 0) {
                return null;
            }
            try (PdfRenderer.Page page = renderer.openPage(0)) {
                // The page is drawn at up to twice THUMB_SIZE and shrunk later. Example: a 612x792
                // page gives scale min(0.314, 0.242) = 0.242, which makes a 148x192 bitmap.
                float scale = Math.min((float) THUMB_SIZE * 2 / page.getWidth(), (float) THUMB_SIZE * 2 / page.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                        Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                // A new bitmap is transparent and JPEG keeps no alpha, so the page is painted on
                // white.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return null;
        }
    }

    public static String pdfThumbnail(File file) {
        return encodeThumbnail(renderPdfFirstPage(file));
    }

    public static String encodePdfThumbnail(File file) {
        return pdfThumbnail(file);
    }

    public static String encodePdf(File file) {
        return pdfThumbnail(file);
    }

    /** Decodes the image at path, subsampled so that it is not much larger than width x height. */
    public Bitmap loadScaled(String path, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        // Doubles the sample while halving once more would still cover both targets. Example: a
        // 1000x800 image for 200x200 tries 500x400 and then 250x200, and stops at sample 4 because
        // 125 < 200; scaleDown then brings 250x200 down to 200x160.
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap == null ? null : scaleDown(bitmap, Math.max(width, height));
    }
}
