/*
 * Plays a local video file full screen with ExoPlayer, using custom back, delete, forward and
 * fullscreen controls found inside the player view. onCreate stores the intent extras, and
 * initPlayer reads the path, forward payload and description from them. The player is created and
 * released in onStart and onStop on API 24 and later, and in onResume and onPause below that.
 * releasePlayer saves the play-when-ready flag, position and window index, so the next initPlayer
 * resumes from the same point.
 */
package in.nic.gimkerala.Activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import java.io.File;

import app.core.BaseActivity;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import app.core.DeviceInfo;
import app.core.FileOpener;
import com.google.android.exoplayer2.ExoPlayer;
import androidx.core.content.ContextCompat;
import app.core.PreferenceStore2;
import com.google.android.exoplayer2.MediaItem;

public class VideoViewer extends BaseActivity {

    public PlayerView playerView;
    public ExoPlayer player;
    /**
     * These three fields carry playback state from releasePlayer to the next initPlayer. On the
     * first start, playback begins at window 0, position 0, with autoplay on.
     */
    public boolean playWhenReady = true;
    public int currentWindow = 0;
    public long playbackPosition = 0;
    public ImageView fullscreenIcon;
    public TextView descriptionView;
    public ImageView backButton;
    public ImageView galleryButton, forwardButton;
    public boolean isFullscreen = false;
    public Bundle extras;
    public String filePath = null;
    public File file = null;
    public String forwardData = null;
    public String mediaDescription = null;

    /**
     * Called by the fullscreen toggle after it sets the decor view flags. It then applies
     * hideSystemUi's flags to the player view as well.
     */
    public static void enterFullscreen(VideoViewer context) {
        context.hideSystemUi();
    }

    @SuppressLint("InlinedApi")
    public final void hideSystemUi() {
        // Hides the status bar and dims the system bar icons while the player view is shown.
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    public final void initPlayer() {


        // URL is the local path of the video. TO_FORWARD is a payload handed on unchanged to
        // ShareActivity. MEDIA_DESC is an optional caption.
        if (extras == null) {
            filePath = null;

        } else {
            filePath = extras.getString("URL");
            file = new File(filePath);
            forwardData = extras.getString("TO_FORWARD");
            mediaDescription = extras.getString("MEDIA_DESC");

        }

        // When the file does not exist, no controls are wired and no player is built, so player
        // stays null.
        if (file.exists()) {


            descriptionView = playerView.findViewById(R.id.video_description);
            // A fixed text is shown first and is replaced only when MEDIA_DESC was supplied.
            descriptionView.setText("Demo description for video view");

            if (mediaDescription != null) {
                descriptionView.setText(mediaDescription);
            }

            backButton = playerView.findViewById(R.id.back);
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    finish();
                }
            });

            forwardButton = playerView.findViewById(R.id.forward);
            galleryButton = playerView.findViewById(R.id.gallery);
            // The gallery button deletes the video file at filePath through FileOpener and then
            // closes the viewer.
            galleryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    FileOpener.deleteFile(new File(filePath));
                    finish();
                }
            });

            forwardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Forwarding only acts when a TO_FORWARD payload was passed. The payload is
                    // sent as DATA_JSON_ARRAY with IS_FORWARD set to "YES", and the viewer closes
                    // after ShareActivity starts.
                    if (forwardData != null) {

                        Intent sintent = new Intent(GIMApplication.getAppContext(), ShareActivity.class);
                        Bundle bundle = new Bundle();

                        bundle.putString("DATA_JSON_ARRAY", forwardData);
                        bundle.putString("IS_FORWARD", "YES");
                        sintent.putExtras(bundle);
                        sintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(sintent);
                        finish();
                    }
                }
            });


            fullscreenIcon = playerView.findViewById(R.id.exo_fullscreen_icon);
            fullscreenIcon.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    // isFullscreen tracks the current mode. Leaving fullscreen keeps the status
                    // bar hidden with dimmed bars and returns to portrait. Entering it uses sticky
                    // immersive mode with hidden navigation, hides the action bar and forces
                    // landscape. Both branches set the same ic_fullscreen icon.
                    if (isFullscreen) {
                        fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(VideoViewer.this, R.drawable.ic_fullscreen));

                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        isFullscreen = false;
                    } else {
                        fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(VideoViewer.this, R.drawable.ic_fullscreen));

                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);

                        enterFullscreen(VideoViewer.this);

                        if (getSupportBar() != null) {
                            getSupportBar().hide();
                        }

                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                        isFullscreen = true;
                    }
                }
            });


            // Set the ExoPlayer attributes
            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            MediaSource mediaSource = buildMediaSource(Uri.fromFile(file));
            player.setPlayWhenReady(playWhenReady);
            // Seeks to the window and position saved by releasePlayer, which are 0 and 0 on the
            // first start. The two false arguments to prepare keep that seek position instead of
            // resetting it.
            player.seekTo(currentWindow, playbackPosition);
            player.prepare(mediaSource, false, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);


        // A logged-out user is sent to WelcomeActivity1, and the activities of this task are
        // finished.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(), WelcomeActivity1.class);
            startActivity(intent);
            finishAffinity();
        }


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportBar().hide();

        playerView = findViewById(R.id.video_view);
        extras = getIntent().getExtras();
        // Besides fullscreen, these flags let the viewer appear over the lock screen, dismiss the
        // keyguard and turn the screen on. Passing the same value as mask changes only these bits.
        // FLAG_KEEP_SCREEN_ON below stops the screen from timing out during playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStart() {
        super.onStart();
        // From API 24 an activity can be visible while paused in multi-window mode, so the player
        // lives from onStart to onStop. Below API 24 it lives from onResume to onPause.
        if (DeviceInfo.sdkInt >= 24) {
            initPlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On API 24 and later this runs initPlayer only when onStart left player null, as happens
        // when the file did not exist.
        if (DeviceInfo.sdkInt < 24 || player == null) {
            initPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DeviceInfo.sdkInt < 24) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DeviceInfo.sdkInt >= 24) {
            releasePlayer();
        }
    }

    /**
     * Position, window and play-when-ready are read before release so the next initPlayer can
     * restore them. Setting player to null is what onResume checks to decide whether a new player
     * is needed.
     */
    public final void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getContentPosition();
            currentWindow = player.getCurrentWindowIndex();
            player.release();
            player = null;
        }
    }

    /**
     * Wraps the file URI in a progressive (non-adaptive) media source. DefaultDataSourceFactory
     * reads file URIs directly, and the "exoplayer-client" user agent only matters for network
     * sources.
     */
    public final MediaSource buildMediaSource(Uri uri) {

        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(this, "exoplayer-client");
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }
}
