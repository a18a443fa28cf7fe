/*
 * Runs one audio or video call screen over WebRTC, with call signalling carried by the shared
 * SignallingClient instance, which reports back through the SignallingListener callbacks
 * implemented here. A first start fetches TURN credentials on a background task, builds the ICE
 * server list, starts signalling and then media (audio manager, PeerConnectionFactory, local audio
 * track and, for video, a camera track); a relaunch carrying the "reloading" extra only rebuilds
 * media. Once signalling reports the room joined and media is ready, a peer connection is created:
 * the room creator sends an offer, the other side answers the incoming offer, and ICE candidates
 * flow both ways. The fields these steps share (factory, eglBase, tracks, roomId and the
 * SignallingClient flags) are filled in that order and released together in endCall(), which
 * finishes the screen and returns to MainActivity. A one-second timer started in onResume() shows
 * elapsed time and ends calls that never connect.
 */
package in.nic.gimkerala.webrtc;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.bumptech.glide.load.model.GlideUrl;
import app.core.BaseActivity;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.core.DefaultRequestOptions;
import com.google.gson.Gson;
import com.bumptech.glide.request.RequestOptions;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import app.core.AppLogger;
import app.core.MessageStore2;
import app.core.NotificationHelper;
import com.bumptech.glide.request.BaseRequestOptions;
import app.core.PeerObserver;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import app.core.PreferenceStore;
import android.text.TextUtils;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import app.core.LoggingSdpObserver;
import app.core.SessionManager;
import app.core.UserSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Implements View.OnClickListener for the call buttons bound in bindViews() and SignallingListener
 * so the shared SignallingClient can drive offer, answer, candidate, busy and hang-up handling in
 * this activity.
 */
public class CallActivityXmpp extends BaseActivity
        implements View.OnClickListener, SignallingClient.SignallingListener {
    /**
     * Looping ringback tone that only the caller plays; it is stopped on ICE connect, remote
     * hang-up, pause, destroy and endCall().
     */
    public MediaPlayer ringtonePlayer = null;
    /**
     * Filled by buildIceServers() and handed to the RTCConfiguration in createPeerConnection(), so
     * credentials must be fetched before any peer connection exists; entries are appended, never
     * cleared.
     */
    public List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();

    private static final String TAG = "CallActivity";

    /**
     * Fixed ids for the local audio track, video track and media stream created in
     * initializeMedia() and addLocalStreams().
     */
    private static final String AUDIO_TRACK_ID = "101";
    private static final String VIDEO_TRACK_ID = "100";
    private static final String LOCAL_MEDIA_STREAM_ID = "102";
    /**
     * Capture format requested from the camera in initializeMedia(): 640x480 at 15 frames per
     * second.
     */
    private static final int MAX_VIDEO_WIDTH = 640;
    private static final int MAX_VIDEO_HEIGHT = 480;
    private static final int MAX_FRAMERATE = 15;

    public VideoTrack localVideoTrack;
    public AudioTrack localAudioTrack;
    public VideoCapturer videoCapturer;
    public SurfaceViewRenderer localVideoView;
    public SurfaceViewRenderer remoteVideoView;
    public PeerConnectionFactory peerConnectionFactory;

    public ImageView endCallButton;
    public ImageView switchCameraButton;
    public ImageView micToggleButton;
    public ImageView speakerToggleButton;
    /**
     * Set from the "b_call_type_video" boolean extra and forced true when the call attributes
     * carry "Y" for that key; it chooses the layout, renderers, codecs and whether a camera track
     * exists.
     */
    public boolean isVideoCall = false;
    public MediaStream localMediaStream;
    public PeerConnection peerConnection;
    public EglBase eglBase;
    public AudioSource audioSource;
    public boolean isInitiator;
    public VideoSource videoSource;
    public boolean audioEnabled = true;
    public boolean speakerOn = false;
    /**
     * Replaced in onResume() together with callTimerTask, because a cancelled TimerTask cannot be
     * scheduled again.
     */
    public Timer callTimer = new Timer();
    public TextView videoCallTimer;
    public TextView audioCallTimer;
    public TimerTask callTimerTask;
    /**
     * Set by onJoinRoom(); the timer task reads it to stop ending the caller's call at the
     * 60-second mark.
     */
    public boolean isConnecting = false;

    /**
     * Random UUID for the caller, taken from the "room" attribute for the callee; used for
     * signalling, the notification bundle and call-status records.
     */
    public String roomId = "";
    public String remoteUser = "";
    public TelephonyManager telephonyManager = null;
    public PhoneStateListener phoneStateListener;

    /**
     * Filled by requestTurnCredentials() on the background task; an empty turnUsername afterwards
     * is what onPostExecute() treats as a failed fetch.
     */
    public String turnUsername = "";
    public String turnPassword = "";
    public String turnServers = "";
    /**
     * Becomes true at the end of initializeMedia(); onJoinedRoom() and onRoomCreated() only
     * announce "got user media" once it is set, so whichever of media and room arrives last
     * triggers the announcement.
     */
    public boolean mediaReady;
    public SensorManager sensorManager;
    public SensorEventListener proximityListener;
    public Sensor proximitySensor;

    public TextView statusText;

    /**
     * Created per call in initializeMedia() and stopped and nulled in endCall(); toggleSpeaker()
     * does nothing while it is null.
     */
    public AppRTCAudioManager audioManager;
    public MediaConstraints audioConstraints;
    public MediaConstraints sdpConstraints;

    /**
     * Created and registered in onResume() and unregistered in onPause(), so call signals are only
     * routed while this screen is in front.
     */
    public BroadcastReceiver callSignalReceiver;

    /**
     * Reads the call parameters from the launching intent, fills name and photo, prepares the
     * lock-screen window, phone-state and proximity handling, picks the audio or video layout and
     * then either starts a new call, resumes a reloaded one or asks for permissions first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_xmpp);
        NotificationHelper.cancelCallNotification();
        videoCallTimer = findViewById(R.id.cal_time_vid);
        audioCallTimer = findViewById(R.id.cal_time_aud);

        Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.zoom_out);
        // orbit the call dots
        startOrbitAnimation(findViewById(R.id.call_dot), 282, 3000);
        startOrbitAnimation(findViewById(R.id.call_dot0), 225, 3000);
        startOrbitAnimation(findViewById(R.id.call_dot1), 190, 3000);
        findViewById(R.id.cardx).startAnimation(slide_up);
        // "b_call_initiator" says whether this side placed the call and "b_from" names the other
        // party; both are used by every later signalling call.
        Intent intent = getIntent();
        isInitiator = intent.getBooleanExtra("b_call_initiator", false);
        remoteUser = intent.getStringExtra("b_from");
        intent.getStringExtra("b_call_signal_type");
        intent.getStringExtra("b_body");
        intent.getLongExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_TIME", 0);

        isVideoCall = intent.getBooleanExtra("b_call_type_video", false);

        // "b_call_attributes" is a JSON object string; when it is absent or empty the map stays an
        // empty HashMap, so the lookups below find nothing.
        String callAttrib = intent.getStringExtra("b_call_attributes");
        Map<String, Object> map = new HashMap<String, Object>();

        if (callAttrib != null && !callAttrib.isEmpty()) {
            Gson gson = new Gson();
            // Gson decodes into a raw map, so values are read through toString(); fromJson returns
            // null for the JSON literal null, hence the null check below.
            map = gson.fromJson(callAttrib, Map.class);
        }
        if (map != null) {
            // Only the string "Y" (any case) switches a call to video here; any other value leaves
            // the boolean extra in charge.
            if (map.get("b_call_type_video") != null) {
                if ("Y".equalsIgnoreCase(map.get("b_call_type_video").toString()))
                    this.isVideoCall = true;
            }
            //set Name
            if (map.containsKey("name"))
                ((TextView) findViewById(R.id.txt_name)).setText(map.get("name").toString());
            //Set Photo
            if (map.containsKey("photo") && map.get("photo") != null && !map.get("photo").toString().isEmpty()) {
                String photo_url = map.get("photo").toString();
                // GlideUrl attaches the session's auth headers for this photo URL so the image
                // request is authorised.
                GlideUrl glideUrl = new GlideUrl(photo_url, UserSession.authHeadersFor(photo_url));
                BaseRequestOptions<RequestOptions> options = new RequestOptions();
                options.placeholder(R.drawable.user);
                options.error(R.drawable.user);
                options.fallback(R.drawable.user);
                // Loaded with the application context, so the request is not bound to this
                // activity's lifecycle; the image is centre-cropped and given 20-px rounded
                // corners.
                Glide
                        .with(GIMApplication.getAppContext())
                        .load(glideUrl)
                        .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
                        .into(((ImageView) findViewById(R.id.img_photo)));
            }
        }

        // A "CANCEL_CALL" value of "Y" turns this launch into a rejection: the other side is told
        // through onDisconnect() and nothing else is set up.
        String cancelCall = intent.getStringExtra("CANCEL_CALL");
        // finish() does not return from onCreate(), so set-up stops here for a cancelled call.
        if (cancelCall != null && ("Y".equalsIgnoreCase(cancelCall))) {
            SignallingClient.getInstance().onDisconnect(remoteUser);
            AppLogger.error("Call Denied " + remoteUser, null);
            finish();
            return;
        }
        NotificationHelper.cancelCallNotification();
        bindViews();
        // setFlags() with the same value as mask turns all four bits on, letting the call screen
        // show above the lock screen, dismiss the keyguard, go full screen and wake the display.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                ,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Keeps the display on for the whole call; the proximity handler below only changes
        // brightness.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        //proximity sensor
        this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // TelephonyManager is kept for onResume() and onPause(), which attach and detach
        // phoneStateListener.
        telephonyManager = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE));

        //end our call when a phone call rings or is in progress
        phoneStateListener = new PhoneStateListener() {

                                    @Override
                                    public void onCallStateChanged(int state, String incomingNumber) {
                                        // Both a ringing and an off-hook cellular call end this
                                        // call, since the microphone and audio route cannot be
                                        // shared.
                                        if (state == TelephonyManager.CALL_STATE_RINGING) {
                                            Toast.makeText(getApplicationContext(), "Phone is Currently in A call",
                                                    Toast.LENGTH_LONG).show();
                                            endCall();
                                        }

                                        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                            Toast.makeText(getApplicationContext(), "Phone is Currently in A call",
                                                    Toast.LENGTH_LONG).show();
                                            endCall();
                                        }
                                    }
                                };
        // The listener is only attached here when READ_PHONE_STATE is granted; onResume() attaches
        // it again inside a try block.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // No listener is created on devices without a proximity sensor, and onPause() checks for
        // that null.
        if (this.proximitySensor != null) {
            proximityListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        // A reading of 0 is treated as near: brightness 0 blacks the screen out;
                        // -1 hands brightness back to the system setting.
                        if (event.values[0] == 0) {
                            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            params.screenBrightness = 0;
                        } else {
                            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            params.screenBrightness = -1.0f;
                        }
                        getWindow().setAttributes(params);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
        }
        // statusText is pointed at whichever status label is visible, so every later setText lands
        // in the active layout.
        TextView stTxt = null;
        // Audio calls show the audio_call layout with the call_status_call label; video calls show
        // activity_main with call_status; both timers stay hidden until the call connects.
        if (!isVideoCall) {

            findViewById(R.id.activity_main).setVisibility(View.GONE);
            findViewById(R.id.audio_call).setVisibility(View.VISIBLE);
            findViewById(R.id.call_status).setVisibility(View.GONE);

            stTxt = findViewById(R.id.call_status_call);

        } else {
            findViewById(R.id.activity_main).setVisibility(View.VISIBLE);
            findViewById(R.id.audio_call).setVisibility(View.GONE);
            findViewById(R.id.call_status_call).setVisibility(View.GONE);

            stTxt = findViewById(R.id.call_status);

        }
        statusText = stTxt;
        stTxt.setVisibility(View.VISIBLE);
        audioCallTimer.setVisibility(View.GONE);
        videoCallTimer.setVisibility(View.GONE);

        // Without every permission, setup waits for onRequestPermissionsResult(), which repeats
        // the same two branches.
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            // The "reloading" extra marks a relaunch of a call already in progress: no new room or
            // signalling is started, the screen goes straight to In Call and media is rebuilt with
            // reloading set.
            if (!intent.hasExtra("reloading")) {
                startFirstCall(map);
            } else {

                statusText.setText("In Call");
                if (isVideoCall) {
                    initRenderers();
                    videoCallTimer.setVisibility(View.VISIBLE);

                    remoteVideoView.setVisibility(View.VISIBLE);
                    postLocalVideoResize(true);

                } else {
                    audioCallTimer.setVisibility(View.VISIBLE);
                }

                // With reloading true, initializeMedia() neither checks eglBase nor calls
                // onMediaReady(), so no new offer or peer connection is made from here.
                initializeMedia(true);

            }
        }

    }

    /**
     * Starts an OrbitAnimation that circles the view at the given radius in pixels, one full turn
     * per duration.
     */
    public final void startOrbitAnimation(View view, int radius, int duration) {
        Animation orbitAnimation = new OrbitAnimation(view, radius);
        orbitAnimation.setDuration(duration); // Animation duration in milliseconds
        // 1000 repeats add to the first run, so with 3000 ms per turn the dots keep circling for
        // 1001 turns, about 50 minutes.
        orbitAnimation.setRepeatCount(1000);
        view.startAnimation(orbitAnimation);
    }

    // This custom Animation class handles the orbit motion
    public class OrbitAnimation extends Animation {
        /**
         * centerX and centerY come from initialize(); currentX and currentY hold the last computed
         * point, and deltaX and deltaY the last step, reused when interpolatedTime is exactly 0.
         */
        public float centerX;  // Center X coordinate of the orbit
        public float centerY;  // Center Y coordinate of the orbit
        public float radius;  // Radius of the orbit
        public View animatedView;  // The view that will be animated

        public float currentX;
        public float currentY;
        public float deltaX;
        public float deltaY;

        public OrbitAnimation(View view, float radius) {
            this.animatedView = view;
            this.radius = radius;
        }

        /**
         * Moves the view by the step from the previous orbit point to the new one, not by the
         * offset from the centre, because the matrix is rebuilt on every frame.
         */
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // At the start of each repeat the previous step is applied again instead of computing
            // a point for angle 90°.
            if (interpolatedTime == 0) {
                t.getMatrix().setTranslate(deltaX, deltaY);

                return;
            }

            // The angle starts at 90° and sweeps one full turn per cycle; interpolatedTime 0.25
            // gives (90 + 90) % 360 = 180°, the point one radius left of the centre.
            float angle = (float) Math.toRadians((interpolatedTime * 360 + 90) % 360); // Interpolated angle for circular motion
            // Calculate new X and Y coordinates based on the angle and radius

            float x = (float) (centerX + radius * Math.cos(angle));
            float y = (float) (centerY + radius * Math.sin(angle));

            // The step is previous minus new: from the centre to the 90° point with radius 282
            // gives x = centerX and y = centerY + 282, so tx = 0 and ty = -282.
            float tx = this.currentX - x;
            float ty = this.currentY - y;
            this.currentX = x;
            this.currentY = y;
            this.deltaX = tx;
            this.deltaY = ty;
            t.getMatrix().setTranslate(tx, ty);
        }

        /**
         * Sets the orbit centre to the middle of the view in its parent and starts the walk there;
         * width / 2 is integer division, so a 25-px-wide view centres 12 px in.
         */
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            // Center of the animated view
            this.centerX = animatedView.getLeft() + width / 2;
            this.centerY = animatedView.getTop() + height / 2;
            this.currentX = this.centerX;
            this.currentY = this.centerY;
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }


    /**
     * Creates the audio call's peer connection once both signalling and media are ready;
     * callActive on the shared client keeps a second call from creating another.
     */
    private void startCallIfReady() {
        // Already active means a peer connection exists, so repeated onMediaReady() calls stop
        // here.
        if (SignallingClient.getInstance().callActive) return;


        // Until the room is joined there is nowhere to send an offer or answer, so the call waits
        // for a later onMediaReady().
        if (!SignallingClient.getInstance().joined) return;

        createPeerConnection();


        // callActive is set before any offer is sent, so an onMediaReady() triggered by the offer
        // path cannot rebuild the connection.
        SignallingClient.getInstance().callActive = true;
        // Only the side that created the room offers; the other side answers from
        // handleRemoteOffer().
        if (SignallingClient.getInstance().roomCreated) {
            createOffer();
        }
    }


    /**
     * Same as startCallIfReady() but also waits for the local camera track, which
     * addLocalStreams() adds to the stream.
     */
    private void startVideoCallIfReady() {
        if (SignallingClient.getInstance().callActive) return;


        if (this.localVideoTrack == null) return;

        if (!SignallingClient.getInstance().joined) return;

        createPeerConnection();


        SignallingClient.getInstance().callActive = true;
        if (SignallingClient.getInstance().roomCreated) {
            createOffer();
        }
    }


    /**
     * Applies the remote offer and replies with an answer; runs on the UI thread from onOffer().
     */
    private void handleRemoteOffer(JSONObject offerObject) {
        // On the answering side the peer connection may not exist yet; since this already runs on
        // the UI thread, runOnUiThread inside onMediaReady() runs startCallIfReady() at once, so
        // peerConnection is set before the next line.
        if (!SignallingClient.getInstance().roomCreated && !SignallingClient.getInstance().callActive) {
            onMediaReady();
        }

        try {

            this.peerConnection.setRemoteDescription(new LoggingSdpObserver("localSetRemote"),
                    new SessionDescription(SessionDescription.Type.OFFER, offerObject.getString("sdp")));
            // createAnswer() needs the remote offer applied first; the answer is sent from its
            // success callback.
            createAnswer();
            if (this.isVideoCall) {
                this.postLocalVideoResize(true);
            }
        } catch (JSONException e) {
            AppLogger.error(e.getMessage(), e);
        } catch (Exception ex) {
            AppLogger.error(ex.getMessage(), ex);
        }
    }


    @Override
    public void onRinging() {
        statusText.setText("Ringing..");
    }


    /**
     * Offers arrive from the signalling side and are moved onto the UI thread so the peer
     * connection is only built and used there.
     */
    @Override
    public void onOffer(JSONObject offerObject) {
        this.setStatus("Ringing..");
        runOnUiThread(() -> {
            handleRemoteOffer(offerObject);
        });
    }


    /**
     * Completes the caller's negotiation with the answer; the JSON "type" is lower-cased for
     * fromCanonicalForm, e.g. "ANSWER" becomes "answer" and Type.ANSWER.
     */
    @Override
    public void onAnswer(JSONObject answerObject) {
        this.setStatus("Ringing..");
        try {
            this.peerConnection.setRemoteDescription(new LoggingSdpObserver("localSetRemote"),
                    new SessionDescription(SessionDescription.Type.fromCanonicalForm(answerObject.getString("type").toLowerCase()), answerObject.getString("sdp")));
            if (this.isVideoCall) {
                this.postLocalVideoResize(true);
            }

        } catch (JSONException e) {
            AppLogger.error(e.getMessage(), e);
        }


    }


    /**
     * Shows "User Busy" and then ends the call; the two posts run on the UI thread in order, so
     * the text is set before endCall() finishes the screen.
     */
    @Override
    public void onBusy(String calldisconnectData) {
        this.setStatus("Remote Peer is busy");

        runOnUiThread(() -> {

            showUserBusy();
        });

        runOnUiThread(() -> {

            endCall();
        });

    }


    private void showUserBusy() {
        statusText.setText("User Busy");
    }


    private void showCallHungUp() {
        statusText.setText("Call hungup");
    }


    /**
     * Posts the local preview resize to the UI thread so it can be called from WebRTC callbacks.
     */
    public final void postLocalVideoResize(boolean small) {
        this.runOnUiThread(() -> {
            resizeLocalVideo(small);
        });
    }

    /**
     * Shows the remote renderer and attaches the remote video track to it, then shrinks the local
     * preview to its corner size.
     */
    private void showRemoteVideo(VideoTrack vtrack1) {
        try {
            remoteVideoView.setVisibility(View.VISIBLE);
            vtrack1.addSink(remoteVideoView);
            postLocalVideoResize(true);
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
        }
    }

    /**
     * Converts dp to pixels with the display's horizontal dpi over the 160-dpi baseline; at an
     * xdpi of 320, 100 dp becomes 200 px.
     */
    public int dpToPx(int dp) {
        float px = dp * (this.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Small makes the local preview 100x100 dp; otherwise it gets new FrameLayout params filling
     * the parent.
     */
    private void resizeLocalVideo(boolean small) {

        ViewGroup.LayoutParams params = localVideoView.getLayoutParams();
        if (small) {
            params.height = this.dpToPx(100);
            params.width = this.dpToPx(100);
        } else {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        localVideoView.setLayoutParams(params);
        // Z-order on top keeps the local preview surface above the remote video surface.
        localVideoView.setZOrderOnTop(true);
    }


    /**
     * Enters picture-in-picture with the full screen's aspect ratio, e.g. a 1080x2340 screen gives
     * 1080/2340; the PiP API exists from Android 8.0, hence the callers' version checks.
     */
    public void enterPipMode() {
        Display mDefaultDisplay = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        mDefaultDisplay.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        Rational ratio = new Rational(screenWidth, screenHeight);

        PictureInPictureParams.Builder mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
        mPictureInPictureParamsBuilder.setAspectRatio(ratio).build();

        enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());

    }

    /**
     * Back does not leave the call: on Android 8.0 and later it shrinks the screen to
     * picture-in-picture, and on older versions it does nothing.
     */
    @Override
    public void onBackPressed() {
       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            this.enterPipMode();
        }
    }

    /**
     * Leaving with Home or a similar action also moves the call into picture-in-picture where
     * supported.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            this.enterPipMode();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            // Hide the call controls while in picture-in-picture mode.
            findViewById(R.id.buttons_call_container).setVisibility(View.GONE);

        } else {
            findViewById(R.id.buttons_call_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background setup of a first call: parameters are "Y" or "N" for the initiator flag and the
     * remote user; the TURN request runs off the UI thread and the rest of setup runs on it in
     * onPostExecute().
     */
    public class CallSetupTask extends AsyncTask<String, String, String> {
        public String remoteUser;

        public boolean initiator = true;

        @Override
        public String doInBackground(String... urls1) {
            // Any value other than "Y" makes this side the callee.
            if (urls1[0].equals("Y")) {
                initiator = true;
            } else {
                initiator = false;
            }
            remoteUser = urls1[1];

            requestTurnCredentials();
            return "";
        }

        /**
         * Runs on the UI thread after the credential fetch; the order is signalling set-up, then
         * media, then the callee's room notice, then the caller's ringback tone.
         */
        @Override
        public void onPostExecute(String vv) {
            // An empty turnUsername means the fetch failed or did not return status "success" with
            // data, so the screen closes instead of calling without relays.
            if (!turnUsername.isEmpty()) {
                buildIceServers();

                // The shared client is set up before initializeMedia(), which reads its
                // roomCreated flag.
                SignallingClient.getInstance().initialize(CallActivityXmpp.this, initiator, remoteUser, isVideoCall,roomId);
                initializeMedia(false);
                // The callee joins a room the caller already created, so it reports the room as
                // created itself.
                if (!initiator) {
                    SignallingClient.getInstance().notifyRoomCreated();
                }


                if (initiator) {


                    try {

                        // The ringback tone is a raw resource addressed by an android.resource URI
                        // and loops until the call connects or ends.
                        Uri notification = Uri
                                .parse("android.resource://"
                                        + getApplicationContext().getPackageName()
                                        + "/" + R.raw.blackberry);
                        ringtonePlayer = MediaPlayer.create(getApplicationContext(), notification);
                        ringtonePlayer.setLooping(true);
                        ringtonePlayer.start();


                    } catch (Exception e) {
                        AppLogger.error(e.getMessage(), e);
                    }
                }

            } else {


                setStatus("Unable to connect to server");
                finish();

            }

        }
    }


    /**
     * Adds three ICE servers per comma-separated host, all with the same credentials: STUN, TURN
     * over UDP and TURN over TCP; "h1:3478,h2:3478" yields six entries.
     */
    public final void buildIceServers() {
        String servers[] = turnServers.split(",");
        for (String turnServerx : servers) {
            PeerConnection.IceServer stunServer1 = PeerConnection.IceServer.builder(
                    "stun:" + turnServerx)
                    .setUsername(turnUsername)
                    .setPassword(turnPassword)
                    .createIceServer();
            iceServers.add(stunServer1);

            PeerConnection.IceServer turnServer2 = PeerConnection.IceServer.builder("turn:" + turnServerx + "?transport=udp")
                    .setUsername(turnUsername)
                    .setPassword(turnPassword)
                    .createIceServer();
            iceServers.add(turnServer2);

            PeerConnection.IceServer turnServer1 = PeerConnection.IceServer.builder(
                    "turn:" + turnServerx + "?transport=tcp")
                    .setUsername(turnUsername)
                    .setPassword(turnPassword)
                    .createIceServer();
            iceServers.add(turnServer1);
        }
    }

    /**
     * Fetches TURN credentials from the URL stored under "turn-auth" with the session's bearer
     * token; runs on the setup task's background thread and fills turnUsername, turnPassword and
     * turnServers only on a successful reply.
     */
    public final void requestTurnCredentials() {
        Response response;
        try {
            String relative_url = PreferenceStore.getString(GIMApplication.getAppContext(), "turn-auth");

            String url = String.format(relative_url);

            // Requests are certificate-pinned with the pinner from DefaultRequestOptions.create()
            // and time out after 10 s to connect or read and 15 s to write.
            OkHttpClient client = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();


            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + UserSession.getToken())
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .get()
                    .build();


            // A blocking call, which is why this method only runs from doInBackground().
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {

                String resData = response.body().string();

                JSONObject jObj = new JSONObject(resData);
                // The body has already been read into resData, so closing the response here loses
                // nothing.
                response.close();

                // The credentials are only taken when "status" is "success" and "data" is present;
                // otherwise the fields stay empty and the caller treats the fetch as failed.
                if (jObj.has("status") && jObj.getString("status").equalsIgnoreCase("success")) {
                    if (jObj.has("data")) {
                        JSONObject data = jObj.getJSONObject("data");


                        // The TURN username is the expiry and session_id joined by a colon; the
                        // password and server list come straight from the reply.
                        CallActivityXmpp.this.turnUsername = data.getString("expiry") + ":" + data.getString("session_id");
                        CallActivityXmpp.this.turnPassword = data.getString("password");
                        CallActivityXmpp.this.turnServers = data.getString("turn_service");
                    }

                }
                // Any 2xx reply ends here, whether or not credentials were found; only a non-2xx
                // reply reaches the error handling below.
                return;
            }

        } catch (IOException e) {

            // Network and JSON failures leave the credentials empty, which onPostExecute() turns
            // into "Unable to connect to server".
            AppLogger.error("TURN CRED RETRIEVE: " + e.getMessage(), e);
            return;

        } catch (JSONException e) {
            AppLogger.error(e.getMessage(), e);
            return;
        }

        // Request failed: log the error body and flag an expired session
        try {
            // The error body is parsed as JSON to look for an error code; anything unparseable is
            // only logged.
            String errorData = response.body().string();

            JSONObject jObj = new JSONObject(errorData);
            AppLogger.error("API Call " + errorData, null);

            if (jObj.has("code") && jObj.getString("code").equalsIgnoreCase("AUTH003")) {
                //session has expired
                SessionManager.refreshTokenIfExpired(true);
            }
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
        }
    }

    /**
     * Builds the audio manager, PeerConnectionFactory and local tracks; a first start (reloading
     * false) also calls onMediaReady() when the room already exists, while a reload only rebuilds
     * media.
     */
    public void initializeMedia(boolean reloading) {

        // The audio manager picks the output device for the call type and reports device changes
        // to onAudioDeviceChanged().
        this.audioManager = AppRTCAudioManager.create(getApplicationContext(), this.isVideoCall);

        audioManager.start(new AppRTCAudioManager.AudioDeviceListener() {
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice,
                                             Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                CallActivityXmpp.this.onAudioDeviceChanged(selectedAudioDevice, availableAudioDevices);
            }
        });

        // The audio module uses the device's hardware echo canceller and noise suppressor.
        AudioDeviceModule adm = JavaAudioDeviceModule.builder(getApplicationContext()).setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true).createAudioDeviceModule();
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                        .setFieldTrials(null)
                        .setEnableInternalTracer(true)

                        .createInitializationOptions();
        // PeerConnectionFactory.initialize() must run before the factory is built below.
        PeerConnectionFactory.initialize(initializationOptions);

        // On a first start eglBase is expected from initRenderers(), which startCallSignaling()
        // runs before the setup task; if it is still null the call is ended.
        if (null == this.eglBase && !reloading) {
            runOnUiThread(() -> {
                endCall();
            });

        }

        List<String> vpxAccelerateCodecList = Arrays.asList(
                "OMX.rk",
                "OMX.IMG",
                "OMX.amlogic",
                "OMX.realtek",
                "OMX.MTK",
                "OMX.intel",
                "OMX.k3",
                "OMX.MARWELL",
                "OMX.allwinner",
                "OMX.qcom",
                "OMX.SEC");

        PeerConnectionFactory.Builder builder = null;
        // Video calls need encoder and decoder factories sharing the renderers' EGL context; audio
        // calls build the factory with the audio module only.
        if (isVideoCall) {
            // The two flags enable the Intel VP8 hardware encoder and H.264 High Profile.
            DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
            DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
            builder = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setAudioDeviceModule(adm)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory);

        } else {
            builder = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setAudioDeviceModule(adm);
        }
        peerConnectionFactory = builder.createPeerConnectionFactory();

        // The factory was given the audio module at build time, so this reference is released
        // right after.
        adm.release();

        this.audioConstraints = new MediaConstraints();

        // Audio constraints are empty, so the source uses the library defaults.
        this.audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        this.localAudioTrack = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);


        if (this.isVideoCall)
        {
            // The Camera1 enumerator with false captures to byte buffers rather than textures; the
            // front camera is preferred.
            this.videoCapturer = createCameraCapturer(new Camera1Enumerator(false));
            MediaConstraints videoConstraints = new MediaConstraints();
            // false marks the source as camera video, not a screencast.
            videoSource = peerConnectionFactory.createVideoSource(false);

            this.localVideoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
            // With no usable camera the video track exists but gets no frames, since capture never
            // starts.
            if (videoCapturer != null) {

                videoCapturer.initialize(
                        SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext()),
                        getApplicationContext(),
                        videoSource.getCapturerObserver());


                videoCapturer.startCapture(MAX_VIDEO_WIDTH, MAX_VIDEO_HEIGHT, MAX_FRAMERATE);
            }

            this.localVideoView.setVisibility(View.VISIBLE);
            localVideoTrack.addSink(this.localVideoView);
            // Both the local preview and the remote view are mirrored.
            this.localVideoView.setMirror(true);
            this.remoteVideoView.setMirror(true);



        }


        // mediaReady lets onJoinedRoom() and onRoomCreated() announce "got user media" when the
        // room is ready after media.
        this.mediaReady = true;
        if (SignallingClient.getInstance().roomCreated && !reloading) {
            onMediaReady();

        }

    }

    /**
     * Creates the shared EglBase once and, for video calls, binds both renderers to it;
     * initializeMedia() uses the same context for codecs and capture.
     */
    public final void initRenderers() {
        if (null == eglBase)
            this.eglBase = EglBase.create();
        if (this.isVideoCall) {
            localVideoView.init(eglBase.getEglBaseContext(), null);
            remoteVideoView.init(eglBase.getEglBaseContext(), null);
            // Media-overlay z-order keeps the video surfaces above the window's own content.
            localVideoView.setZOrderMediaOverlay(true);
            remoteVideoView.setZOrderMediaOverlay(true);
        }
    }


    /**
     * Bundles the local audio track (and video track for video calls) into one stream and adds it
     * to the peer connection; peerConnection must already be set.
     */
    public final void addLocalStreams() {
        this.localMediaStream = this.peerConnectionFactory.createLocalMediaStream(LOCAL_MEDIA_STREAM_ID);
        this.localMediaStream.addTrack(this.localAudioTrack);
        if (this.isVideoCall)
            this.localMediaStream.addTrack(this.localVideoTrack);
        this.peerConnection.addStream(this.localMediaStream);
    }

    /**
     * Builds the peer connection from the collected ICE servers and wires its callbacks back into
     * this activity, then adds the local stream.
     */
    public final void createPeerConnection() {
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(CallActivityXmpp.this.iceServers);
        // TCP candidates are only useful when connecting to a server that supports
        // ICE-TCP.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // All media shares one transport (max bundle) and RTCP must share the RTP port, so only
        // one candidate pair is needed.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // Continual gathering keeps collecting candidates after setup, so a network change can
        // still produce new ones.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // Use ECDSA encryption.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

        // The observer's callbacks run off the UI thread, so any view change inside them is posted
        // with runOnUiThread.
        this.peerConnection = CallActivityXmpp.this.peerConnectionFactory.createPeerConnection(rtcConfig,
                new PeerObserver("localPeerCreation") {
                    // Switches the status to In Call and shows the timer for the call type.
                    private void showInCall() {
                        statusText.setText("In Call");
                        (isVideoCall ? videoCallTimer : audioCallTimer).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAddStream(MediaStream mediaStream) {
                        super.onAddStream(mediaStream);

                        CallActivityXmpp.this.processRemoteStream(mediaStream);
                    }

                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        super.onIceCandidate(iceCandidate);

                        CallActivityXmpp.this.onLocalIceCandidate(iceCandidate);
                    }

                    // Only CONNECTED changes call state; FAILED and DISCONNECTED only report a
                    // status and leave ending the call to the timer or a hang-up.
                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                        if (newState == PeerConnection.IceConnectionState.CONNECTED) {

                            setStatus("Connected.");
                            // Resetting the shared client's start time on connect makes the timer
                            // count talk time from here instead of from dialling.
                            SignallingClient.getInstance().setTimeout(System.currentTimeMillis());

                            // The timer task reads isInitiator() on the shared client: once true
                            // it stops the 80-second cut-off and starts showing elapsed time.
                            SignallingClient.getInstance().setInitiator(true);
                            try {
                                if (ringtonePlayer != null)
                                    ringtonePlayer.stop();
                            } catch (Exception e) {
                                AppLogger.error(e.getMessage(), e);
                            }


                            // Records the call as "A" in MessageStore2 with the connect time for
                            // this room and remote user.
                            new MessageStore2(GIMApplication.getAppContext()).updateCallStatus(remoteUser, roomId, "A", SignallingClient.getInstance().getTimeout());
                            runOnUiThread(() -> {
                                showInCall();
                            });
                        } else if (newState == PeerConnection.IceConnectionState.FAILED ||
                                newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                            setStatus("CONNECTION ." + newState);
                        }

                    }

                });
        // The stream is added after peerConnection is assigned, since addLocalStreams() uses the
        // field.
        addLocalStreams();
    }

    /**
     * Creates the answer; on success it is set as the local description and sent through the
     * shared client, in that order.
     */
    public final void createAnswer() {

        CallActivityXmpp.this.peerConnection.createAnswer(new LoggingSdpObserver("localCreateAns") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);

                CallActivityXmpp.this.peerConnection
                        .setLocalDescription(new LoggingSdpObserver("localSetLocal"), sessionDescription);
                SignallingClient.getInstance().sendSessionDescription(sessionDescription);
            }
        }, new MediaConstraints());
    }

    /**
     * Creates the caller's offer; it always asks to receive audio and asks for video only on video
     * calls, and on success sets and sends the offer.
     */
    public final void createOffer() {

        this.sdpConstraints = new MediaConstraints();
        this.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        this.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", isVideoCall ? "true" : "false"));

        CallActivityXmpp.this.peerConnection.createOffer(new LoggingSdpObserver("localCreateOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                CallActivityXmpp.this.peerConnection
                        .setLocalDescription(new LoggingSdpObserver("localSetLocalDesc"), sessionDescription);
                SignallingClient.getInstance().sendSessionDescription(sessionDescription);
            }
        }, sdpConstraints);
    }

    /**
     * Asks for camera, microphone, phone state and storage in that order;
     * onRequestPermissionsResult() reads the results by those positions under request code 477.
     */
    public void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(CallActivityXmpp.this, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE"}, 477);


        }
    }

    /**
     * Returns true only when camera, microphone and phone state are all granted, plus storage
     * below Android 13; runtime permissions start at Android 6.0, so older versions always pass.
     */
    public boolean checkPermissions() {
        boolean haspermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int camerapermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.CAMERA);
            int audiopermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.RECORD_AUDIO);
            int phonestatepermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_PHONE_STATE);
            // From Android 13 storage is not checked and counts as granted.
            int storagepermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            haspermission = (camerapermission == PackageManager.PERMISSION_GRANTED
                    && audiopermission == PackageManager.PERMISSION_GRANTED
                    && phonestatepermission == PackageManager.PERMISSION_GRANTED
                    && storagepermission == PackageManager.PERMISSION_GRANTED);
            return haspermission;

        } else {

            return true;
        }


    }

    /**
     * Handles the answer to requestPermissions(); with every permission granted it runs the same
     * set-up as onCreate(), otherwise it tells the other side and closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 477 && grantResults.length > 0) {
            // Indexes 0 to 3 follow the order of the array passed in requestPermissions().
            boolean cameraPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            boolean audioPermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
            boolean phoneStatePermission = (grantResults[2] == PackageManager.PERMISSION_GRANTED);
            // Android 13 and later skip the storage result.
            boolean storagePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || (grantResults[3] == PackageManager.PERMISSION_GRANTED);

            if (cameraPermission && audioPermission && phoneStatePermission && storagePermission) {
                // Views are bound again so the buttons have listeners before the call starts.
                bindViews();

                // Once permissions are granted, a first start runs the same signalling set-up as
                // onCreate(); a relaunch of an ongoing call starts media in reloading mode.
                if (!getIntent().hasExtra("reloading")) {
                    startFirstCall(new Gson().fromJson(getIntent().getStringExtra("b_call_attributes"), Map.class));
                    return;
                }
                statusText.setText("In Call");
                if (isVideoCall) {
                    initRenderers();
                    videoCallTimer.setVisibility(View.VISIBLE);

                    remoteVideoView.setVisibility(View.VISIBLE);
                    postLocalVideoResize(true);


                } else {
                    audioCallTimer.setVisibility(View.VISIBLE);

                }

                initializeMedia(true);


            } else {
                // A denial ends the call on both sides through onDisconnect() before the screen
                // closes.
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
                SignallingClient.getInstance().onDisconnect(remoteUser);
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("RESTORING", "TRUE");
        super.onSaveInstanceState(outState);

    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Joining the room only announces "got user media" once media is ready; otherwise the
     * announcement waits until media is ready.
     */
    @Override
    public void onJoinedRoom() {
        setStatus("Ringing.. ");
        if (mediaReady)
            SignallingClient.getInstance().sendCallMessage("got user media");
    }

    @Override
    public void onJoinRoom() {
        // isConnecting keeps the timer from ending the caller's call at 60 seconds once a join has
        // begun.
        this.isConnecting = true;
        setStatus("Connecting...");
    }

    /**
     * The other side hung up: the tone stops, "Call hungup" shows, the call ends on the UI thread
     * and the call record is updated with no status code.
     */
    @Override
    public void onRemoteDisconnect(String remoteid) {
        setStatus("Remote Peer hungup");
        //stop audio
        try {
            if (ringtonePlayer != null) ringtonePlayer.stop();
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
        }

        // The two posts run in order, so the text is set before endCall() finishes the screen.
        runOnUiThread(this::showCallHungUp);

        runOnUiThread(() -> {
            endCall();
        });

        new MessageStore2(GIMApplication.getAppContext()).updateCallStatus(remoteUser, roomId, null, SignallingClient.getInstance().getTimeout());
    }

    /**
     * Called once media and room are both ready; the video path also waits for the local camera
     * track.
     */
    @Override
    public void onMediaReady() {
        if (isVideoCall) {
            runOnUiThread(this::startVideoCallIfReady);
        } else
            runOnUiThread(this::startCallIfReady);
    }

    public void setStatus(String status) {

    }


    /**
     * A first start of the call: the signalling set-up and, for the callee, the ongoing-call
     * notification.
     */
    private void startFirstCall(Map<String, Object> attributes) {
        // The shared client's start time is the base for the 60- and 80-second cut-offs in the
        // timer task.
        SignallingClient.getInstance().setTimeout(System.currentTimeMillis());

        if (isInitiator) {
            statusText.setText("Dialing...");
            // The caller names a fresh room with a random UUID; the callee must find the caller's
            // room under "room" in the call attributes.
            roomId = UUID.randomUUID().toString();
        } else {
            statusText.setText("Connecting...");
            roomId = attributes.get("room").toString();
        }
        startCallSignaling();
        // Only the callee shows the ongoing-call notification, carrying remote user, call type and
        // room in its bundle.
        if (!isInitiator) {
            Bundle dataBundle = new Bundle();
            dataBundle.putString("b_from", remoteUser);
            dataBundle.putBoolean("b_call_type_video", isVideoCall);
            dataBundle.putString("room", roomId);

            NotificationHelper.showOngoingCallNotification(this, remoteUser, dataBundle);
        }
    }

    /**
     * Renderers are created first so eglBase exists before the setup task's onPostExecute() builds
     * media.
     */
    public final void startCallSignaling() {
        initRenderers();
        new CallSetupTask().

                execute(isInitiator ? "Y" : "N", this.remoteUser);


    }

    /**
     * Starts the per-second timer, routes call signals to the shared client and re-attaches the
     * phone listener and the local video stream that onPause() removed.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
        }

        // Adds back the local stream that onPause() took off a video call outside
        // picture-in-picture.
        if (null != peerConnection && CallActivityXmpp.this.isVideoCall) {
            peerConnection.addStream(localMediaStream);
        }
        callTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Elapsed time since the shared client's start time; e.g. 125,400 ms gives
                        // vv = 125 and min = 2.
                        long elapsed = System.currentTimeMillis() - SignallingClient.getInstance().getTimeout();
                        long vv = TimeUnit.MILLISECONDS.toSeconds(elapsed);
                        long min = TimeUnit.MILLISECONDS.toMinutes(elapsed);
                        // The caller gives up after 60 seconds unless a room join has begun.
                        if (isInitiator) {
                            if (vv >= 60l && !isConnecting) {

                                statusText.setText("Unable to connect");

                                endCall();
                            }
                        }

                        // Applies while the shared client's isInitiator() is false, i.e. before
                        // ICE connects: after more than 80 seconds the call ends.
                        if (vv > 80l && !SignallingClient.getInstance().isInitiator()) {
                            statusText.setText("Unable to connect");

                            endCall();

                        }

                        // The clock only runs after ICE connects; minutes are not wrapped, so 3725
                        // s shows "62 : 05 ".
                        if (SignallingClient.getInstance().isInitiator()) {
                            String x = String.format("%02d : %02d ",
                                    min,
                                    vv % 60
                            );

                            audioCallTimer.setText(x);
                            videoCallTimer.setText(x);
                        }
                    }
                });
            }

        };

        callTimer = new Timer();
        // First run at once, then every 1000 ms on the timer's own thread; the body is posted to
        // the UI thread because it touches views.
        callTimer.schedule(callTimerTask, 0, 1000);
        // Passes each call-signal broadcast to the shared client and ends the call on a DISCONNECT
        // signal.
        callSignalReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();

                    String room = intent.getStringExtra("b_call_room");
                    String remoteUser = intent.getStringExtra("b_from");
                    String signalType = intent.getStringExtra("b_call_signal_type");
                    String msgBody = intent.getStringExtra("b_body");

                    // Signals with the call-signal action go to the shared client with the room,
                    // sender, type and body taken from the intent.
                    if (action != null && action.equals("in.nic.gimkerala.CALL_SIGNAL")) {
                        intent.getLongExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_TIME", 0);
                        SignallingClient.getInstance().handleMessage(remoteUser, room, signalType, msgBody);
                    } else {
                        //HANDLE BUSY
                        if (!TextUtils.equals(CallActivityXmpp.this.roomId, room)) {
                            Map<String, Object> packet = new HashMap<>();
                            packet.put("type", "BUSY");
                            packet.put("room", CallActivityXmpp.this.roomId);

                            SignallingClient.getInstance().handleMessage(remoteUser, CallActivityXmpp.this.roomId, signalType, msgBody);

                        }
                    }
                    // DISCONNECT is checked after routing, whichever branch ran, and ends the call
                    // on the UI thread.
                    if ("DISCONNECT".equalsIgnoreCase(signalType)) {
                        setStatus("Hung up");

                        runOnUiThread(() -> {
                            endCall();
                        });

                    }
                } catch (Exception e) {
                    AppLogger.error(e.getMessage(), e);
                }

            }
        };
        IntentFilter filter = new IntentFilter("in.nic.gimkerala.CALL_SIGNAL");

        // The receiver only accepts broadcasts from senders holding the app's permission; on
        // Android 13 and later it is also registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(callSignalReceiver, filter, "in.nic.gimkerala.GIMPERMISSION", null, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(callSignalReceiver, filter, "in.nic.gimkerala.GIMPERMISSION", null);
    }

    /**
     * Undoes what onResume() set up: the local video stream (unless in picture-in-picture), the
     * sensor listener, the timer task, the phone listener, the ringback tone and the signal
     * receiver.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (null != peerConnection && isVideoCall) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // In picture-in-picture the window stays visible, so the local stream stays on the
                // connection; the check needs Android 7.0.
                if (!isInPictureInPictureMode())
                    peerConnection.removeStream(localMediaStream);
            } else {
                peerConnection.removeStream(localMediaStream);
            }
        }

        try {
            if (sensorManager != null && proximityListener != null) {
                this.sensorManager.unregisterListener(proximityListener);
            }
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
        }
        // Cancelling the task stops the clock; a new task and Timer are made on the next resume.
        try {
            this.callTimer.purge();
            this.callTimerTask.cancel();
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
        }
        try {
            // Detaches the listener registered in onCreate(); onResume() registers it again.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
        }
        try {
            if (ringtonePlayer != null) ringtonePlayer.stop();
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
        }

        // The receiver may not be registered if onResume() failed, so the error is only logged.
        try {
            unregisterReceiver(callSignalReceiver);
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
        }
    }

    /**
     * Stops the ringback tone and, for video calls, releases everything through endCall() before
     * the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        try {
            if (ringtonePlayer != null) ringtonePlayer.stop();
        } catch (Exception e) {
            AppLogger.error(e.getMessage(), e);
        }
        if (this.isVideoCall) {


            endCall();

        }
        super.onDestroy();
    }

    /**
     * Flips the local audio track on or off and returns the new state; without a track the state
     * is returned unchanged.
     */
    public boolean toggleMicrophone() {


        if (this.localAudioTrack != null) {
            this.audioEnabled = !this.audioEnabled;
            this.localAudioTrack.setEnabled(this.audioEnabled);
        }
        return this.audioEnabled;
    }

    /**
     * Flips between speakerphone and earpiece through the audio manager and returns the new state;
     * with no manager nothing changes.
     */
    public boolean toggleSpeaker() {
        if (audioManager != null) {
            this.speakerOn = !this.speakerOn;

            this.audioManager.selectAudioDevice(this.speakerOn ? AppRTCAudioManager.AudioDevice.SPEAKER_PHONE : AppRTCAudioManager.AudioDevice.EARPIECE);
        }
        return this.speakerOn;
    }

    /**
     * Switches between cameras when the capturer supports it; the null handler means no completion
     * callback.
     */
    public final void switchCamera3() {
        if (this.videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) this.videoCapturer).switchCamera(null);
        }

    }

    /**
     * Returns a capturer for the first front camera that opens, else for the first other camera
     * that opens, else null, in which case no capture is started.
     */
    public final VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

// First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

// Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Same as onJoinedRoom(): the room is ready, so "got user media" is sent if media already is.
     */
    @Override
    public void onRoomCreated() {
        setStatus("Ringing. ");
        if (mediaReady) SignallingClient.getInstance().sendCallMessage("got user media");


    }

    /**
     * Adds a remote candidate from JSON: "id" is the media id, "label" the m-line index and
     * "candidate" the SDP line.
     */
    @Override
    public void onIceCandidate2(JSONObject candidate) {
        try {
            this.peerConnection.addIceCandidate(new IceCandidate(
                    candidate.getString("id"),
                    candidate.getInt("label"),
                    candidate.getString("candidate")
            ));
        } catch (JSONException e) {
            AppLogger.error(e.getMessage(), e);
        }

    }


    /**
     * Called from the peer observer for each locally gathered candidate and sends it through the
     * shared client.
     */
    public void onLocalIceCandidate(IceCandidate candidate) {
        //--- We have got ice candidate. We can transmit it over to signaling channel
        SignallingClient.getInstance().sendIceCandidate(candidate);

    }

    /**
     * Mic and speaker buttons show their state by alpha (1.0 on, 0.3 off); both end-call buttons
     * share endCall().
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_call_toggle_mic:
                boolean enabled = toggleMicrophone();
                micToggleButton.setAlpha(enabled ? 1.0f : 0.3f);
                break;
            case R.id.button_call_switch_camera:
                switchCamera3();
                break;
            case R.id.button_call_toggle_speaker:
                System.out.println("SPEAKER TOGGLING");
                enabled = toggleSpeaker();
                speakerToggleButton.setAlpha(enabled ? 1.0f : 0.3f);
                break;
            case R.id.end_call:
            case R.id.end_audio_call:
                endCall();
                break;
        }
    }

    /**
     * Looks up the call buttons and renderers and makes this activity their click listener; called
     * from onCreate() and again after permissions are granted.
     */
    public final void bindViews() {

        endCallButton = findViewById(R.id.end_call);
        switchCameraButton = findViewById(R.id.button_call_switch_camera);
        micToggleButton = findViewById(R.id.button_call_toggle_mic);
        speakerToggleButton = findViewById(R.id.button_call_toggle_speaker);
        localVideoView = findViewById(R.id.local_gl_surface_view);
        remoteVideoView = findViewById(R.id.remote_gl_surface_view);


        endCallButton.setOnClickListener(CallActivityXmpp.this);
        switchCameraButton.setOnClickListener(CallActivityXmpp.this);
        micToggleButton.setOnClickListener(CallActivityXmpp.this);
        speakerToggleButton.setOnClickListener(CallActivityXmpp.this);
        // The audio layout has its own end button, routed to the same handler.
        findViewById(R.id.end_audio_call).setOnClickListener(this);

    }


    public final void onAudioDeviceChanged(
            AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {

    }


    /**
     * Video calls render the stream's first video track; audio calls take the first audio track
     * and attach nothing.
     */
    public final void processRemoteStream(MediaStream mediaStream) {
        if (isVideoCall) {
            VideoTrack vtrack1 = mediaStream.videoTracks.get(0);
            runOnUiThread(() -> {

                showRemoteVideo(vtrack1);
            });
        } else {
            AudioTrack atrack1 = mediaStream.audioTracks.get(0);
        }
    }


    /**
     * Tears the call down and leaves the screen: stops timer and tone, leaves the room, releases
     * media, connection, renderers, factory and EGL context, records the call, resets the shared
     * client, clears the notification, finishes and opens MainActivity.
     */
    public final void endCall() {
        try {
            this.callTimerTask.cancel();
        } catch (Exception e) {
            // the timer task may not have been created yet
        }
        try {
            if (ringtonePlayer != null) ringtonePlayer.stop();
        } catch (Exception e) {
            try {
                AppLogger.error(e.getMessage(), e);
            } catch (Exception e2) {
                AppLogger.error(e2.getMessage(), e2);
                return;
            }
        }
        try {

            // Leaving the room is the first teardown step, before any media is released.
            SignallingClient.getInstance().leaveRoom();

            if (audioManager != null) {
                audioManager.stop();
                audioManager = null;
            }
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            // Capture is stopped before the capturer is disposed, and both before the video source
            // they feed.
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }


            if (audioManager != null) {
                audioManager.stop();
                audioManager = null;
            }

            // The call dots are set orbiting again while the screen closes.
            Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.zoom_out);
            startOrbitAnimation(findViewById(R.id.call_dot), 282, 3000);
            startOrbitAnimation(findViewById(R.id.call_dot0), 225, 3000);
            startOrbitAnimation(findViewById(R.id.call_dot1), 190, 3000);
            findViewById(R.id.cardx).startAnimation(slide_up);

            // Each released object's field is nulled, so its null check skips it if endCall() runs
            // again.
            if (this.peerConnection != null) {
                this.peerConnection.dispose();
                this.peerConnection = null;
            }
            if (remoteVideoView != null) {
                remoteVideoView.release();
                remoteVideoView = null;
            }
            if (localVideoView != null) {
                localVideoView.release();
                localVideoView = null;
            }


            // The factory is disposed after the connection and renderers that came from it.
            if (this.peerConnectionFactory != null) {
                this.peerConnectionFactory.dispose();
                this.peerConnectionFactory = null;
            }
            // The EGL context goes last, after the renderers and capture that used it.
            eglBase.release();
            eglBase = null;

            // Records the finished call with no status code and the shared client's start time.
            new MessageStore2(GIMApplication.getAppContext()).updateCallStatus(remoteUser, roomId, null, SignallingClient.getInstance().getTimeout());
            // The shared client is reset so the next call starts with fresh flags such as
            // callActive and joined.
            SignallingClient.resetInstance();
            NotificationHelper.cancelNotification(this.getApplicationContext(), 1071);
            finish();
            // CLEAR_TOP brings back the existing MainActivity instead of stacking a new one on top
            // of it.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception ex) {
            AppLogger.error(ex.getMessage(), ex);
        }
    }
}
