/*
 * Builds a participant tile entirely in code. The tile is a dark-grey FrameLayout with an optional
 * parsed colour or Glide-loaded photo, then a WebRTC video surface, then the name label pinned to
 * the bottom start. The name, photo and video flag travel in the arguments Bundle. The EGL base
 * and video track live only in fields set by newInstance. The renderer made in onCreateView is
 * detached from the track and released by releaseRenderer, which both stop and onDestroyView
 * reach.
 */
package app.core;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * One participant tile of a meeting call: the participant's video when a track is given,
 * otherwise the name over the photo. The second argument is a photo URL, or a colour such as
 * "#060547" that fills the tile.
 */
public class CallFragment extends Fragment {

    public static final String ARG_NAME = "name";
    public static final String ARG_PHOTO = "photo";
    public static final String ARG_VIDEO = "video";

    /**
     * Set only by newInstance and never put in the arguments, so a fragment the system recreates
     * from its Bundle has neither the EGL base nor the track, and shows no video.
     */
    private EglBase eglBase;
    private VideoTrack videoTrack;
    /**
     * Non-null only from the moment onCreateView adds video until releaseRenderer nulls it; that
     * null check makes a second release a no-op.
     */
    private SurfaceViewRenderer renderer;

    /**
     * isVideo alone is not enough: onCreateView adds a renderer only when a track is passed as
     * well.
     */
    public static CallFragment newInstance(String name, String photo, EglBase eglBase,
                                           VideoTrack videoTrack, boolean isVideo) {
        CallFragment fragment = new CallFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_PHOTO, photo);
        args.putBoolean(ARG_VIDEO, isVideo);
        fragment.setArguments(args);
        fragment.eglBase = eglBase;
        fragment.videoTrack = videoTrack;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty Bundle stands in when no arguments were set, so a fragment not made by
        // newInstance still builds a tile with an empty name, no photo and no video.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String name = args.getString(ARG_NAME, "");
        String photo = args.getString(ARG_PHOTO, "");
        boolean isVideo = args.getBoolean(ARG_VIDEO, false);

        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The default background, kept when the photo value is empty or blank or a colour string
        // fails to parse.
        root.setBackgroundColor(Color.DKGRAY);

        // A leading '#' selects the colour branch. Color.parseColor accepts #RRGGBB or #AARRGGBB
        // and throws IllegalArgumentException for anything else, which is logged and leaves the
        // grey.
        if (photo != null && photo.startsWith("#")) {
            try {
                root.setBackgroundColor(Color.parseColor(photo));
            } catch (IllegalArgumentException e) {
                AppLogger.log("CallFragment: bad colour " + photo, e);
            }
        } else if (photo != null && !photo.trim().isEmpty()) {
            ImageView photoView = new ImageView(inflater.getContext());
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(photoView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            try {
                // UserSession.authHeadersFor adds the bearer token only when the photo URL's host
                // equals the profile-sync endpoint's host; any other host gets default headers.
                GlideUrl url = new GlideUrl(photo, UserSession.authHeadersFor(photo));
                // Glide.with(this) binds the request to this fragment's lifecycle, so the load
                // stops with the fragment.
                Glide.with(this).load(url).into(photoView);
            } catch (Exception e) {
                AppLogger.log("CallFragment: photo " + e.getMessage(), e);
            }
        }

        // Added after the photo, so the video surface covers it; the name label added last stays
        // above both.
        if (isVideo && videoTrack != null) {
            renderer = new SurfaceViewRenderer(inflater.getContext());
            if (eglBase != null) {
                renderer.init(eglBase.getEglBaseContext(), null);
            }
            renderer.setMirror(false);
            root.addView(renderer, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // From here the track pushes frames into the renderer until releaseRenderer removes
            // the sink.
            videoTrack.addSink(renderer);
        }

        TextView nameView = new TextView(inflater.getContext());
        nameView.setText(name);
        nameView.setTextColor(Color.WHITE);
        nameView.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        nameView.setPadding(16, 8, 16, 8);
        root.addView(nameView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
        return root;
    }

    /** Detaches the video from this tile and frees its renderer. */
    public void stop() {
        releaseRenderer();
        videoTrack = null;
    }

    private void releaseRenderer() {
        // The sink is removed only while both the track and the renderer are still held. stop
        // clears the track after this, so a later onDestroyView finds no renderer and does
        // nothing.
        if (videoTrack != null && renderer != null) {
            try {
                videoTrack.removeSink(renderer);
            } catch (Exception e) {
                AppLogger.log("CallFragment: removeSink " + e.getMessage(), e);
            }
        }
        if (renderer != null) {
            // Frees the renderer's resources; nulling the field keeps calls from both stop and
            // onDestroyView from releasing twice.
            renderer.release();
            renderer = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Frees the video surface each time the view is torn down but keeps the track field, so a
        // re-created view attaches a fresh renderer to the same track.
        releaseRenderer();
        super.onDestroyView();
    }
}
