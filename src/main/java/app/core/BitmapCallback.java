/*
 * Callback that receives either a Bitmap result or the exception that ended the attempt.
 */
package app.core;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onSuccess(Bitmap bitmap);
    void onError(Exception e);
}
