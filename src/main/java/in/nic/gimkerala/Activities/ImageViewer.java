/*
 * Shows one local image file full screen with pinch and double-tap zoom, plus buttons to open,
 * forward and share it. onCreate reads the "URL" extra as a file path and reads its EXIF
 * orientation. It decodes the file, rotates the bitmap when needed and adds a PinchDoubleTapZoom
 * view to the layout. The description text and app bar sit in static fields so the static
 * toggleControls and hideControls can act on them without an instance, once onCreate has set them.
 * Forward hands the "TO_FORWARD" data to ShareActivity, and share sends a file URI through the
 * system chooser.
 */
package in.nic.gimkerala.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import java.io.File;
import java.io.IOException;

import app.core.BaseActivity;
import app.core.PreferenceStore2;
import app.core.FileOpener;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;

/**
 * ImageViewer is an activity that shows an image full screen.
 */
public class ImageViewer extends BaseActivity {

    public Bundle extras;
    public Uri mediaUri;
    public File mediaFile = null;
    public String mediaUrl = null;
    public String forwardData = null;

    /**
     * Static so that the static control methods of this class can reach the views set in onCreate.
     */
    public static ImageView galleryButton;
    public static ImageView shareButton;
    public static ImageView forwardButton;

    public String mediaDescription = null;

    public static TextView descriptionText;
    public static AppBarLayout appBar;

    /**
     * Maps an EXIF orientation constant to clockwise degrees; normal, undefined and flipped
     * orientations all give 0. For example, ORIENTATION_ROTATE_270 gives 270.
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    public final int getRotation(Context context, Uri imageUri) {
        int rotation = 0;
        try {
            // The Uri's string form is used as the file path that ExifInterface opens.
            ExifInterface exif = new ExifInterface(String.valueOf(imageUri));
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            rotation = exifToDegrees(orientation);
        } catch (IOException e) {
            // Unreadable EXIF data leaves the image unrotated
        }
        return rotation;
    }

    /**
     * The read-grant flag lets the chosen app open the URI, and the chooser lets the user pick the
     * target app each time.
     */
    public final void shareImage(Uri mediaUri) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("image/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
        startActivity(Intent.createChooser(sharingIntent, "Share Image Using"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_viewer);

        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext()) ) {
            // User is not logged in
            Intent welcomeIntent = new Intent(getApplicationContext(), WelcomeActivity1.class);
            startActivity(welcomeIntent);
            finishAffinity(); // Close all activities and exit the app
        }

        // The built-in action bar is hidden because the layout supplies its own app_bar with back,
        // forward, gallery and share controls.
        this.getSupportActionBar().hide();
        descriptionText = findViewById(R.id.tv1);
        forwardButton = findViewById(R.id.forward);
        galleryButton = findViewById(R.id.gallery);
        shareButton = findViewById(R.id.share);

        TextView title = findViewById(R.id.texttool);

        RelativeLayout mainLayout = findViewById(R.id.relative);

        appBar = findViewById(R.id.app_bar);

        // Set fullscreen mode
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        extras = getIntent().getExtras();
        if (extras == null) {
            mediaUrl = null;
        } else {
            mediaUrl = extras.getString("URL");
            // The same "URL" string is used both as a Uri for EXIF reading and as a File path for
            // decoding and sharing.
            mediaUri = Uri.parse(mediaUrl);
            mediaFile = new File(mediaUrl);
            forwardData = extras.getString("TO_FORWARD");
            mediaDescription = extras.getString("MEDIA_DESC");
        }

        // The listeners and the image view are only set up when the file exists; otherwise the
        // screen keeps just the back button.
        if (mediaFile.exists()) {
            if (mediaDescription != null) {
                descriptionText.setText(mediaDescription);
            }

            galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(mediaUrl);
                    FileOpener.openFile(file);
                }
            });

            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwarding does nothing without "TO_FORWARD" data. NEW_TASK is added because
                    // the Intent is built from the application context.
                    if (forwardData != null) {
                        final Intent intent = new Intent(GIMApplication.getAppContext(), ShareActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("DATA_JSON_ARRAY", forwardData);
                        extras.putString("IS_FORWARD", "YES");
                        intent.putExtras(extras);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A file URI, as the chat's own share sends.
                    ChatUI.allowFileUriExposure();
                    shareImage(Uri.fromFile(mediaFile));
                }
            });

            // Rotation is read before decoding so the bitmap can be turned upright before it is
            // shown.
            int rotation = getRotation(this, mediaUri);
            Bitmap image = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
            PinchDoubleTapZoom imageView = new PinchDoubleTapZoom(this);
            imageView.setImageBitmap(image);
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotation);
                // The matrix turns the bitmap, so a 90 or 270 degree turn swaps its sides; for
                // example, 4000x3000 becomes 3000x4000. The source bitmap is recycled only after
                // the rotated copy replaces it in the view.
                imageView.setImageBitmap(Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true));
                image.recycle();
            }
            mainLayout.addView(imageView);
            // Caps zoom at four times the fitted size.
            imageView.setMaxZoom(4f);
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Both views follow descriptionText's state: if it is GONE both become visible, otherwise both
     * are hidden.
     */
    public static void toggleControls() {
        int visibility = (descriptionText.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
        descriptionText.setVisibility(visibility);
        appBar.setVisibility(visibility);
    }

    /**
     * Hides both controls regardless of their current state.
     */
    public static void hideControls() {
        descriptionText.setVisibility(View.GONE);
        appBar.setVisibility(View.GONE);
    }
}
