/*
 * Runs an audio or video call through a media server using two WebRTC peer connections: a
 * publisher that sends the local tracks and a subscriber that receives the remote participants'
 * tracks. onCreate reads the call extras and builds the screen with six participant tiles.
 * startFirstCall then has MeetingTask create or join the meeting over HTTPS, configure
 * SignallingClient2 and the ICE servers from the decrypted meeting detail, and connect. From then
 * on, signalling callbacks drive media setup, the offer and answer exchange, tile layout and, when
 * frame encryption is on, the exchange of wrapped frame keys between participants. endCall
 * releases everything and returns to MainActivity.
 */
package in.nic.gimkerala.webrtc;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Rational;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.core.AppInfo;
import app.core.AppLogger;
import com.bumptech.glide.load.model.GlideUrl;
import app.core.BaseActivity;
import app.core.CallController;
import app.core.CallFragment;
import app.core.MessageStore2;
import app.core.ConstraintSetBuilder;
import app.core.ContactLookup;
import app.core.DefaultRequestOptions;
import app.core.E2eeSession;
import app.core.EncryptedPayload;
import com.google.gson.Gson;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.model.LazyHeaders;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import app.core.IncomingSession;
import okhttp3.MediaType;
import app.core.NotificationHelper;
import com.bumptech.glide.request.BaseRequestOptions;
import app.core.OtpSecretHolder;
import app.core.PeerObserver;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import okhttp3.RequestBody;
import app.core.LoggingSdpObserver;
import app.core.SessionManager;
import app.core.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CryptoOptions;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Signalling events arrive through the SignallingClient2.SignallingEvents methods, and the
 * subscriber observer callbacks run on WebRTC threads, so most UI work below is posted back with
 * runOnUiThread; the public maps and lists are shared between those paths without locking.
 */
public class CallActivitySfu extends BaseActivity implements View.OnClickListener, SignallingClient2.SignallingEvents, View.OnLongClickListener {

    public TextView timeText;
    /**
     * finishTaskOnExit turns true when picture-in-picture ends, after which finish removes the
     * whole task; groupCall shows the fixed title "Group call" and skips parsing the caller
     * attributes.
     */
    public boolean finishTaskOnExit = false, groupCall;
    /**
     * Mirrors whether layout_top_ui is hidden; the fab click flips both together.
     */
    public boolean controlsHidden = false;
    /**
     * Participant list adapter; the size of its contacts collection is the count written into the
     * participant label.
     */
    public ParticipantAdapter sfuClient;
    /**
     * Free or used flag for each of the six tiles. findFreeTile returns the first free one in
     * HashMap iteration order, which is not the order the tiles were put in, so which free tile a
     * participant gets is not fixed.
     */
    public Map<LinearLayout, Boolean> tileOccupied = new HashMap<>();
    /**
     * Tag of the CallFragment placed in each used tile, so removeParticipantView can find that
     * fragment again.
     */
    public Map<LinearLayout, String> tileFragmentTags = new HashMap<>();
    /**
     * Maps a remote stream id to the tile showing it; showParticipantView fills it and
     * removeParticipantView clears it.
     */
    public Map<String, LinearLayout> participantTiles = new HashMap<>();
    /**
     * Tiles in layout order; layoutTiles places them by their index here, so removing one shifts
     * every later tile up a slot.
     */
    public ArrayList<LinearLayout> activeTiles = new ArrayList<>();
    /**
     * Static so the static inviteParticipants and getCallController can reach it; each onCreate
     * replaces it with a fresh controller.
     */
    public static CallController callController;
    public TelephonyManager telephonyManager = null;
    public PhoneStateListener phoneStateListener;
    /**
     * Frame keys as received in onCustomEvent, still wrapped for this user and keyed by the
     * sender's stream id; decryptSecKey unwraps them each time they are used.
     */
    public Map<String, String> participantSecKeys = new HashMap<>();
    /**
     * Remote receivers that arrived before their sender's frame key, split by track kind and keyed
     * by stream id; onCustomEvent shows them once the key comes.
     */
    public Map<String, PendingReceiver> pendingVideoReceivers = new HashMap<>(), pendingAudioReceivers = new HashMap<>();
    /**
     * User ids from the last participants list, passed to ContactLookup; publishSecKeys replaces
     * the whole list.
     */
    public ArrayList<String> participantIds = new ArrayList<>();
    /**
     * Peer id to a string array whose index 0 is read as the display name and index 1 as the user
     * id used for contact lookup and for skipping this user.
     */
    public Map<String, String[]> participantInfo = new HashMap<>();
    /**
     * handleParticipantJoined and publishSecKeys send this side's wrapped frame key only to peers
     * with no entry in participantPubKeys, and onAddTrack and onCustomEvent also fill that map, so
     * a peer cached there first is not sent a key by them. participantKeyOwners records whose user
     * id each key belongs to, and participantPhotos is replaced by the adapter's key map on each
     * join.
     */
    public Map<String, String> participantPubKeys = new HashMap<>(), participantKeyOwners = new HashMap<>(), participantPhotos = new HashMap<>();

    /**
     * Static room id, first taken from the intent and replaced by a non-empty "id" in the meeting
     * detail; the static inviteParticipants reads it.
     */
    public static String roomId = "";
    /**
     * The one view that visibleView currently shows, or null.
     */
    public View selectedView = null;

    /**
     * Builds the screen, reads the call extras and installs the phone-call and proximity
     * listeners. It then either asks for permissions and stops, or starts the call. A CANCEL_CALL
     * extra of "Y" ends everything before the listeners or media exist, and the "reloading" extra
     * skips the meeting request and only rebuilds local media.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_sfu);
        // Dismisses the incoming-call notification as soon as the screen is shown; it is cancelled
        // again after the cancel check below.
        NotificationHelper.cancelCallNotification();

        CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinate_layout);
        selfImageView = findViewById(R.id.img_view_self);
        // An empty or blank stored URL skips loading, leaving whatever the layout shows in
        // selfImageView.
        String profileUrl = PreferenceStore2.getString("GIM_PROFILE_PHOTO", "",
                GIMApplication.getInstance());

        callController = new CallController();

        if (!profileUrl.trim().isEmpty()) {
            // The image request carries the user's bearer token as an Authorization header, the
            // same credential the meeting requests below send.
            GlideUrl glideUrl = new GlideUrl(profileUrl, new LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer " + UserSession.getAccessToken())
                    .build());
            BaseRequestOptions<RequestOptions> options = new RequestOptions();
            options.placeholder(R.drawable.profile_ph);
            options.error(R.drawable.profile_ph);
            options.fallback(R.drawable.profile_ph);
            Glide.with(GIMApplication.getInstance()).load(glideUrl).into(selfImageView);
        }

        // Every control icon starts in its "on" drawable.
        findViewById(R.id.button_call_switch_camera).setBackgroundResource(R.drawable.camera_2);
        findViewById(R.id.button_call_toggle_mic).setBackgroundResource(R.drawable.voice_2);
        findViewById(R.id.button_vid_call).setBackgroundResource(R.drawable.video_2);
        findViewById(R.id.button_vid_toggle_speaker).setBackgroundResource(R.drawable.speaker_2);

        timeText = findViewById(R.id.text_view_time);
        participantCountText = findViewById(R.id.text_view_participant_count);

        bottomSheetLayout = findViewById(R.id.bottom_sheet_layout);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheetArrow = findViewById(R.id.bottom_sheet_arrow);

        this.callerImageView = findViewById(R.id.caller_image_view);
        this.callerNameText = findViewById(R.id.caller_text_view);
        this.callStatusText = findViewById(R.id.caller_status_text_view);

        ConstraintLayout rootContainer = findViewById(R.id.root_container);
        mainContainer = findViewById(R.id.sfu_main_container);

        callStatusText.setText("Connecting....");

        // The six tiles are built in code with generated ids because ConstraintSetBuilder
        // constrains views by id; none is in mainContainer until layoutTiles adds it.
        tileFirst = new LinearLayout(GIMApplication.getInstance());
        tileFirst.setId(View.generateViewId());

        tileSecond = new LinearLayout(GIMApplication.getInstance());
        tileSecond.setId(View.generateViewId());

        tileThird = new LinearLayout(GIMApplication.getInstance());
        tileThird.setId(View.generateViewId());

        tileFourth = new LinearLayout(GIMApplication.getInstance());
        tileFourth.setId(View.generateViewId());

        tileFifth = new LinearLayout(GIMApplication.getInstance());
        tileFifth.setId(View.generateViewId());

        tileSixth = new LinearLayout(GIMApplication.getInstance());
        tileSixth.setId(View.generateViewId());

        // Every tile starts free; showParticipantView marks one used and removeParticipantView
        // frees it again.
        tileOccupied.put(tileFirst, false);
        tileOccupied.put(tileSecond, false);
        tileOccupied.put(tileThird, false);
        tileOccupied.put(tileFourth, false);
        tileOccupied.put(tileFifth, false);
        tileOccupied.put(tileSixth, false);

        bottomSheetArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An expanded sheet ignores arrow taps; otherwise the controller toggles it from
                // its current position.
                if (callController.isExpanded())
                    return;
                callController.toggleSheet(fragmentHelper(),
                        callController.getSheetPosition());
            }
        });

        this.bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Rotates the arrow in step with the sheet: slideOffset 0 gives 0 degrees, 0.5
                // gives 90, and 1, fully expanded, gives 180.
                bottomSheetArrow.setRotation(slideOffset * 180);
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

            }
        });

        final Intent intent = getIntent();
        // A missing extra defaults to true, so this device then creates the meeting rather than
        // joining one.
        this.callInitiator = intent.getBooleanExtra("b_call_initiator", true);
        this.callerId = intent.getStringExtra("b_from");
        this.meetingId = intent.getStringExtra("b_call_meeingid");
        // The room id, meeting id and password from the intent feed joinMeeting;
        // parseMeetingDetail may later replace the room id and fill in an empty password.
        roomId = intent.getStringExtra("b_call_room");
        this.callPassword = intent.getStringExtra("b_call_password");

        String callSignalType = intent.getStringExtra("b_call_signal_type");
        String body = intent.getStringExtra("b_body");

        groupCall = intent.getBooleanExtra("b_call_type_group", false);

        final long messTime = intent.getLongExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_TIME", 0);

        // Decides between audio only and audio with camera for the whole call: media setup,
        // codecs, tiles and which ready check starts the connections.
        this.videoCall = intent.getBooleanExtra("b_call_type_video", false);

        if (!this.videoCall) {
            findViewById(R.id.call_type).setVisibility(View.VISIBLE);
        }

        if (groupCall) {
            callerNameText.setText("Group call");
        } else {
            // For a one-to-one call, the attributes extra is JSON that Gson reads into a map. Its
            // "name" sets the title and its "photo" is kept as callerPhotoUrl for the participant
            // tiles. A parse failure is logged and both keep their defaults.
            Map<String, Object> callerDetail = new HashMap<>();

            String callerAttrsJson = intent.getStringExtra("b_call_attributes");

            if (callerAttrsJson != null) {
                try {
                    if (!callerAttrsJson.isEmpty()) {
                        Gson serializer = new Gson();

                        callerDetail = serializer.fromJson(callerAttrsJson, Map.class);
                        if (callerDetail != null && callerDetail.get("name") != null) {
                            callerNameText.setText(callerDetail.get("name").toString());
                        }

                        if (callerDetail != null && callerDetail.get("photo") != null) {
                            callerPhotoUrl = callerDetail.get("photo").toString();
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logMessage("EEEE", e);
                }
            }
        }

        final String cancelCall = intent.getStringExtra("CANCEL_CALL");
        if (cancelCall != null) {
            // A CANCEL_CALL value of "Y", in any case, closes signalling and finishes before
            // media, listeners or the timer exist; any other value goes on with the call.
            if ("Y".equalsIgnoreCase(cancelCall)) {
                SignallingClient2.getInstance().close("From Notification");
                AppLogger.logMessage("Call Denied " + this.callerId, null);
                finish();
                return;
            }
        }

        NotificationHelper.cancelCallNotification();
        bindViews();

        // Mask and value are the same set, so all four flags are turned on: the call wakes the
        // screen, goes full screen and shows above the lock screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Ends this call, after a toast, whenever a cellular call rings or goes off-hook.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                final String inCallMessage = "Phone is Currently in A call";
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    Toast.makeText(getApplicationContext(), inCallMessage, Toast.LENGTH_LONG).show();
                    endCall(inCallMessage);
                }

                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    Toast.makeText(getApplicationContext(), inCallMessage, Toast.LENGTH_LONG).show();
                    endCall(inCallMessage + " CALL_STATE_OFFHOOK");
                }
            }
        };

        // Without READ_PHONE_STATE the listener is built but not registered; onResume repeats the
        // same check.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Devices without a proximity sensor get no listener, and onPause then skips unregistering
        // it.
        if (proximitySensor != null) {
            proximityListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        // A reading of 0 is taken as near and sets brightness 0 to darken the
                        // screen; any other value sets -1, which hands brightness back to the user
                        // setting. Both branches keep the screen-on flag.
                        if (event.values[0] == 0) {
                            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            params.screenBrightness = 0;
                        } else {
                            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            params.screenBrightness = -1;
                        }
                        getWindow().setAttributes(params);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
        }

        // Video calls start with the camera capturing and the loudspeaker selected; audio calls
        // start with the camera flag false and the speaker off.
        cameraCapturing = videoCall;
        if (cameraCapturing) {
            speakerOn = true;
        }

        // The adapter exists before media setup so the participant callbacks and count labels can
        // use it.
        sfuClient = new ParticipantAdapter();
        callController.attachAdapter(sfuClient, videoCall);

        // Without every permission, setup stops here. onRequestPermissionsResult restarts it
        // through startFirstCall.
        if (!hasAllPermissions()) {
            SignallingClient2.getInstance().setTimestamp(System.currentTimeMillis());
            requestPermissions();
            return;
        }

        // The "reloading" extra skips the meeting request: local video is set up again, and
        // initMedia runs with restore true, which skips the early-end check and
        // startCallWhenReady.
        if (!intent.hasExtra("reloading")) {
            startFirstCall();
        } else {
            if (videoCall) {
                initLocalVideo();
                setLocalVideoLayoutAsync(true);
            } else {
                resumeAudioOnly();
            }

            initMedia(true);
        }

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(CallActivitySfu.this,
                        LinearLayoutManager.VERTICAL, false);

    }

    /**
     * Whether the capturer is running; initMedia starts or stops capture by it and the video
     * button flips it.
     */
    public boolean cameraCapturing = true;
    /**
     * Created in initMedia and closed in endCall; toggleSpeaker changes nothing while it is null.
     */
    public AppRTCAudioManager audioManager;
    public boolean callInitiator;
    public boolean videoCall;
    public MediaConstraints audioConstraints;
    /**
     * Rebuilt empty on each createLocalOffer.
     */
    public MediaConstraints offerConstraints;
    /**
     * Filled by parseIceServers from the meeting detail; if it is still empty when MeetingTask
     * finishes, the call gives up.
     */
    public List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    /**
     * Partial offer objects from signalling, kept in arrival order and merged by buildRemoteSdp;
     * the first entry supplies the SDP head, so its position matters.
     */
    public List<JSONObject> remoteOffers = new ArrayList<>();
    /**
     * Built while the activity is constructed on the main thread, so runnables posted here, such
     * as the one in publishSecKeys, run on the main thread.
     */
    public Handler mainHandler = new Handler();

    /**
     * Runs the blocking meeting request off the main thread, then connects signalling. A first
     * parameter of "Y" picks create and anything else picks join.
     */
    public class MeetingTask extends AsyncTask<String, String, String> {
        public boolean createMode = true;

        @Override
        public String doInBackground(String... params) {
            createMode = params[0].equals("Y");
            String signalType = params[1];

            if (createMode) {
                createMeeting();
            } else {
                joinMeeting();
            }

            // Signalling connects even when the request failed; the empty ICE server check in
            // onPostExecute then closes the screen.
            SignallingClient2.getInstance().connect(CallActivitySfu.this, true);

            return "";
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the main thread after the connect call. No parsed ICE servers means the
            // meeting detail was missing or unreadable, so the call is abandoned.
            if (iceServers.isEmpty()) {
                showStatus("Unable to connect to server");
                finish();
            }
        }
    }

    /**
     * Math.random lies in [0, 1), so the result lies in [min, max); for 0 and 9999999 the largest
     * value is 9999998. Used here for fragment tags.
     */
    public final int randomInt(int min, int max) {
        return (int) ((Math.random() * (max - min)) + min);
    }

    /**
     * Lays out activeTiles in mainContainer by count. One tile is tied to the whole parent. Two
     * tiles are both tied to the top, tile 0 to the left and tile 1 to the right, each at ratio
     * 0.5. An odd count above two puts tile 0 alone first and pairs the rest, and an even count
     * above two uses pairs only. Every branch tries addView for each tile; a tile already in the
     * container throws IllegalStateException, which is logged and skipped, so a relayout only adds
     * new tiles.
     */
    public final void layoutTiles() {
        ConstraintSetBuilder cons = new ConstraintSetBuilder(R.id.sfu_main_container);
        int tileCount = activeTiles.size();

        if (tileCount == 1) {
            LinearLayout layout = activeTiles.get(0);
            if (layout != null) {
                try {
                    mainContainer.addView(layout);
                } catch (Exception e) {
                    AppLogger.logMessage("SFU_V2: ", e);
                }
                cons.connectToParent(layout.getId());
            }
        } else if (tileCount == 2) {
            cons.connectBelow(getTileId(0), getTileId(1));
            cons.connectLeftToParent(getTileId(0), R.id.sfu_main_container);
            cons.connectRightToParent(getTileId(1), R.id.sfu_main_container);
            cons.connectTopToParent(getTileId(0), R.id.sfu_main_container);
            cons.connectTopToParent(getTileId(1), R.id.sfu_main_container);
            cons.setRatio(getTileId(0), 0.5f);
            cons.setRatio(getTileId(1), 0.5f);

            for (int i = 0; i < tileCount; i++) {
                try {
                    mainContainer.addView(activeTiles.get(i));
                } catch (Exception e) {
                    AppLogger.logMessage("SFU_V2: ", e);
                }
            }
        } else if (tileCount > 2 && tileCount % 2 == 1) {
            // Rows are tile 0 alone plus one row per pair: five tiles give 5 / 2 = 2 pairs, plus
            // 1, which is 3 rows and a ratio of 1/3.
            float ratio = 1f / ((tileCount / 2) + 1);
            cons.connectLeftToParent(getTileId(0), R.id.sfu_main_container);
            cons.connectTopToParent(getTileId(0), R.id.sfu_main_container);

            cons.setRatio(getTileId(0), ratio);

            // Pairs start at index 1: the first pair, 1 and 2, hangs below tile 0, and each later
            // pair hangs below the pair two indexes before it. For five tiles, 3 goes below 1 and
            // 4 below 2.
            for (int i = 1; i < tileCount; i += 2) {
                if (i == 1) {
                    cons.connectBelow(getTileId(0), getTileId(i));
                    cons.connectBelow(getTileId(0), getTileId(i + 1));
                } else {
                    cons.connectBelow(getTileId(i - 2), getTileId(i));
                    cons.connectBelow(getTileId(i - 1), getTileId(i + 1));
                }

                cons.connectSideBySide(getTileId(i), getTileId(i + 1));
                cons.setRatio(getTileId(i), ratio);
                cons.setRatio(getTileId(i + 1), ratio);
            }

            // The last pair is pinned to the right edge; with an odd count above two, indexes
            // tileCount-2 and tileCount-1 always form a pair.
            cons.connectRightToParent(getTileId(tileCount - 2), R.id.sfu_main_container);
            cons.connectRightToParent(getTileId(tileCount - 1), R.id.sfu_main_container);

            for (int i = 0; i < tileCount; i++) {
                try {
                    mainContainer.addView(activeTiles.get(i));
                } catch (Exception e) {
                    AppLogger.logMessage("SFU_V2: ", e);
                }
            }
        } else if (tileCount > 2) {
            // Integer division gives the row count for an even number of tiles: four tiles give 5
            // / 2 = 2 rows and ratio 0.5, and six give 7 / 2 = 3 rows and ratio 1/3.
            float ratio = 1f / ((tileCount + 1) / 2);
            cons.connectLeftToParent(getTileId(0), R.id.sfu_main_container);
            cons.setRatio(getTileId(0), ratio);

            cons.connectLeftToParent(getTileId(1), R.id.sfu_main_container);
            cons.setRatio(getTileId(1), ratio);

            cons.connectSideBySide(getTileId(0), getTileId(1));

            // Pairs 2 and 3, then 4 and 5, hang under the pair two indexes earlier; an even count
            // keeps i+1 inside the list.
            for (int i = 2; i < tileCount; i += 2) {
                if (i == 2) {
                    cons.connectBelow(getTileId(0), getTileId(i));
                    cons.setRatio(getTileId(0), ratio);
                    cons.connectBelow(getTileId(1), getTileId(i + 1));
                    cons.setRatio(getTileId(1), ratio);
                } else {
                    cons.connectBelow(getTileId(i - 2), getTileId(i));
                    cons.setRatio(getTileId(i - 2), ratio);
                    cons.connectBelow(getTileId(i - 1), getTileId(i + 1));
                    cons.setRatio(getTileId(i - 1), ratio);
                }

                cons.connectSideBySide(getTileId(i), getTileId(i + 1));
            }

            cons.connectRightToParent(getTileId(tileCount - 2), R.id.sfu_main_container);
            cons.connectRightToParent(getTileId(tileCount - 1), R.id.sfu_main_container);

            for (int i = 0; i < tileCount; i++) {
                try {
                    mainContainer.addView(activeTiles.get(i));
                } catch (Exception e) {
                    AppLogger.logMessage("SFU_V2: ", e);
                }
            }
        }

        // The constraints are applied in one step after the views are added, since they refer to
        // the tiles by id.
        cons.applyTo(mainContainer, true);
    }

    /**
     * index must be below activeTiles.size(); layoutTiles only passes indexes inside its count.
     */
    public final int getTileId(int index) {
        return activeTiles.get(index).getId();
    }

    /**
     * Cancels the timer tick and closes signalling. It then releases audio, the camera, both peer
     * connections, the local renderer, the factory and the EGL context, writes the call status,
     * drops the signalling instance and returns to MainActivity. Each released field is set to
     * null, so a later call, such as onDestroy after a hang-up, skips what is already gone.
     */
    public final void endCall(String reason) {
        try {
            // durationTask is null until the first onResume; the resulting exception is swallowed
            // so teardown goes on.
            durationTask.cancel();
        } catch (Exception e) {
        }

        try {
            SignallingClient2.getInstance().close("Hung up");

            if (audioManager != null) {
                audioManager.close();
                audioManager = null;
            }

            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }

            if (videoCapturer != null) {
                try {
                    // An InterruptedException here is rethrown as a RuntimeException, which the
                    // outer catch logs; the rest of the teardown, finish and the return to
                    // MainActivity are then skipped.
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
                audioManager.close();
                audioManager = null;
            }

            // Peer connections, the renderer and the sources are released before the factory and
            // the EGL context they were made from.
            if (publisherConnection != null) {
                publisherConnection.dispose();
                publisherConnection = null;
            }

            if (subscriberConnection != null) {
                subscriberConnection.dispose();
                subscriberConnection = null;
            }

            if (localVideoView != null) {
                localVideoView.release();
                localVideoView = null;
            }

            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }

            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }

            // The call record gets a null status, using the room id and timestamp still held by
            // the signalling instance, so this step has to run before clearInstance.
            MessageStore2 chatStore = new MessageStore2(GIMApplication.getInstance());

            chatStore.updateCallStatus(callerId,
                    SignallingClient2.getInstance().getRoomId(), null,
                    SignallingClient2.getInstance().getTimestamp());

            // The next call gets a fresh signalling instance.
            SignallingClient2.clearInstance();
            NotificationHelper.cancelNotification(getApplicationContext(), 1071);

            finish();

            // CLEAR_TOP closes any activities above an existing MainActivity in the task instead
            // of stacking another copy on top of them.
            Intent dashboardIntent = new Intent(this, MainActivity.class);
            dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dashboardIntent);
        } catch (Exception e) {
            AppLogger.logMessage(e.getMessage(), e);
        }
    }

    public AudioSource audioSource;

    /**
     * Builds the audio manager, the WebRTC factory, the local audio track and, for video calls,
     * the camera track. restore true is the reloading path: it skips the check that ends a call
     * with no EGL context and does not start the peer connections. onConnected calls this with
     * false after startCallTask has already created the EGL context through initLocalVideo.
     */
    public void initMedia(boolean restore) {
        this.audioManager = AppRTCAudioManager.create(getApplicationContext(), videoCall);

        // Audio device changes are forwarded to onAudioDeviceUpdated.
        audioManager.setAudioDeviceListener(new AppRTCAudioManager.AudioDeviceListener() {
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice,
                                             Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioDeviceUpdated(selectedAudioDevice, availableAudioDevices);
            }
        });

        // The audio module asks for the device's hardware echo canceller and noise suppressor.
        AudioDeviceModule adm = JavaAudioDeviceModule.builder(getApplicationContext())
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule();

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // Global WebRTC setup, which has to run before any factory is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                .setFieldTrials(null)
                .setEnableInternalTracer(false)
                .createInitializationOptions());

        // With no EGL context outside the restore path, the call is ended on the UI thread, while
        // the rest of this method still runs in the meantime.
        if (eglBase == null && !restore) {
            runOnUiThread(this::endCallUnconnected);
        }

        List<String> seachString = Arrays.asList("OMX.rk", "OMX.IMG", "OMX.amlogic", "OMX.realtek",
                "OMX.MTK", "OMX.intel", "OMX.k3", "OMX.MARWELL", "OMX.allwinner", "OMX.qcom", "OMX.SEC");

        DefaultVideoEncoderFactory defaultVideoEncoderFactory;

        if (videoCall) {
            // The two true flags turn on the factory's optional VP8 and H.264 High Profile encoder
            // support; encoder and decoder share the EGL context that the renderers use.
            defaultVideoEncoderFactory =
                    new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);

            DefaultVideoDecoderFactory defaultVideoDecoderFactory =
                    new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

            // The factory is kept across initMedia calls, so a restore reuses it and only the
            // tracks are rebuilt.
            if (peerConnectionFactory == null) {
                peerConnectionFactory = PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setAudioDeviceModule(adm)
                        .setVideoEncoderFactory(defaultVideoEncoderFactory)
                        .setVideoDecoderFactory(defaultVideoDecoderFactory)
                        .createPeerConnectionFactory();
                String factoryLog = "__PFC__: 1 Peer factory created!!";
                AppLogger.logMessage(factoryLog, null);
            }
        } else {
            if (peerConnectionFactory == null) {
                // Audio calls build the factory without video codec factories.
                peerConnectionFactory = PeerConnectionFactory.builder()
                        .setOptions(options)
                        .setAudioDeviceModule(adm)
                        .setVideoEncoderFactory(null)
                        .setVideoDecoderFactory(null)
                        .createPeerConnectionFactory();
                String factoryLog = "__PFC__: 2 Peer factory created!!";
                AppLogger.logMessage(factoryLog, null);
            }
        }

        // The factory holds its own reference to the audio module, so the local reference is
        // released once the factory exists.
        adm.release();

        audioConstraints = new MediaConstraints();
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        // Ids "101" and "100" label the local audio and video tracks; addLocalTracks relies on
        // audio being added to the publisher first.
        audioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);

        if (videoCall) {
            // Camera1 with captureToTexture false. createCameraCapturer prefers a front camera and
            // returns null when none opens; capture then never runs, but the track and the preview
            // are still set up.
            videoCapturer = createCameraCapturer(new Camera1Enumerator(false));

            MediaConstraints videoConstraints = new MediaConstraints();
            // false marks the source as a camera rather than a screencast.
            videoSource = peerConnectionFactory.createVideoSource(false);

            localVideoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);

            if (videoCapturer != null) {
                // Capture runs on a thread named CaptureThread that shares the EGL context, and
                // feeds frames into the video source's observer.
                SurfaceTextureHelper surfaceTextureHelper =
                        SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());

                videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());
                // 320x240 at 7 frames a second, the same values the video button uses when it
                // restarts capture.
                if (cameraCapturing) videoCapturer.startCapture(320, 240, 7);
                else {
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // The local preview is shown and mirrored; the mirroring stays on after switchCamera
            // too.
            this.localVideoView.setVisibility(View.VISIBLE);
            localVideoTrack.addSink(this.localVideoView);
            localVideoView.setMirror(true);
        }

        // Only the normal path goes on to the peer connections, and startCallWhenReady still waits
        // for the signalling offer flag.
        if (!restore) {
            startCallWhenReady();
        }
    }

    public SurfaceViewRenderer localVideoView;
    public VideoSource videoSource;
    public VideoCapturer videoCapturer;
    public VideoTrack localVideoTrack;
    public AudioTrack audioTrack;

    /**
     * Request code 477 and this array order are what onRequestPermissionsResult reads back by
     * index: 0 camera, 1 microphone, 2 phone state, 3 storage. Below Android 6 nothing is asked,
     * and hasAllPermissions already returns true there.
     */
    public void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 477);
        }
    }

    /**
     * Receives another participant's frame key, wrapped for this user in the "sk" field, with key
     * being that participant's stream id. If a receiver from that stream is parked, the sender's
     * public key comes from the cache, the recorded key owner or the user id stored in the parked
     * receiver. The key is then unwrapped and the parked receivers are shown. The wrapped key is
     * stored either way, so later tracks from the same stream find it in onAddTrack.
     */
    @Override
    public void onCustomEvent(JSONObject obj, String key) {
        try {
            String rcvdKey = (String) obj.get("sk");

            PendingReceiver pendingVideo = pendingVideoReceivers.get(key);
            PendingReceiver pendingAudio = pendingAudioReceivers.get(key);

            if (pendingVideo != null || pendingAudio != null) {
                String pubKey = participantPubKeys.get(key);
                if (pubKey == null) {
                    String keyOwner = participantKeyOwners.get(key);
                    if (keyOwner == null && pendingVideo != null) {
                        // The parked receiver's secKey field holds the participant's user id,
                        // because onAddTrack builds it with phoneNumber there, so it works as the
                        // lookup id.
                        keyOwner = pendingVideo.getSecKey();
                    }

                    if (keyOwner == null) {
                        keyOwner = pendingAudio.getSecKey();
                    }

                    ArrayList<String> owners = new ArrayList<>();
                    owners.add(keyOwner);

                    Map<String, GimContact> contacts = ContactLookup.lookup(owners);

                    try {
                        // A failed lookup leaves pubKey null; decryptSecKey then returns an empty
                        // string, and showPendingReceiver logs the empty key without showing
                        // anything.
                        pubKey = contacts.get(keyOwner).getPubKey();
                        participantPubKeys.put(key, contacts.get(keyOwner).getPubKey());
                    } catch (Exception e) {
                        AppLogger.logMessage("__SFU__: Key sync failed! " + e.getMessage(), e);
                    }
                }

                // One unwrapped key serves both the video and the audio receiver of this stream;
                // mode 0 matches the mode buildSecKeyForSend wraps with.
                String secKey = decryptSecKey(0, pubKey, rcvdKey);
                if (pendingVideo != null) {
                    showPendingReceiver(pendingVideo, key, secKey);
                }

                if (pendingAudio != null) {
                    showPendingReceiver(pendingAudio, key, secKey);
                }
            }

            participantSecKeys.put(key, rcvdKey);
            AppLogger.logMessage("__SFU__:- initSecKey recvd name" + key, null);
        } catch (Exception e) {
            AppLogger.logMessage("TSFUE: Exception" + e.getMessage(), e);
        }
    }

    /**
     * Unwraps the meeting detail with a resource key and this user's private key, then configures
     * SignallingClient2 and the ICE servers from its JSON. When OtpSecretHolder reports the detail
     * as invalid, nothing changes. Returns an empty string in every case.
     */
    public String parseMeetingDetail(String detail) {
        OtpSecretHolder otpSecretParser = new OtpSecretHolder(detail, GIMApplication.getInstance().getString(R.string.cpu_k), PreferenceStore.getString(GIMApplication.getInstance(), "MY_PRI_KEY").trim());

        if (otpSecretParser.isValid()) {
            try {
                JSONObject jsonObj = new JSONObject(otpSecretParser.getDecryptedValue());
                final String meetingID = jsonObj.getString("meetingID");

                // "password" is optional in the detail; an empty one is replaced by callPassword
                // from the intent when that is set.
                String pass = jsonObj.has("password") ? jsonObj.getString("password") : "";

                // Only a non-empty "id" overrides the room id taken from the intent.
                if (jsonObj.has("id")) {
                    if (!jsonObj.getString("id").isEmpty()) {
                        roomId = jsonObj.getString("id");
                    }
                }

                if (callPassword != null
                        && !callPassword.isEmpty() &&
                        (pass == null || pass.isEmpty())) {
                    pass = callPassword;
                }

                // meetingID, token and server are required: a missing one throws before configure,
                // leaving signalling unconfigured and iceServers empty, which makes MeetingTask
                // close the screen.
                final String token = jsonObj.getString("token");
                final String server = jsonObj.getString("server");

                SignallingClient2.getInstance().configure(server, roomId, meetingID, pass,
                        token, videoCall);

                parseIceServers(jsonObj.getJSONArray("iceServers"));

                // These later reads throw JSONException when a field is absent, and the exception
                // is swallowed; configure and parseIceServers have already run, so their setup
                // stays in place.
                String role = jsonObj.getString("role");
                String type = jsonObj.getString("type");
                String participantCount = jsonObj.getString("participantCount");

                JSONObject config = new JSONObject(jsonObj.getString("config"));
            } catch (JSONException e) {
            }

            AppLogger.logMessage("ss", null);
        }

        return "";
    }

    /** A first start of the call: the meeting task and, for the callee, the ongoing-call notification. */
    private void startFirstCall() {
        // Marks the call start for the duration timer; the subscriber's ICE connect later resets
        // it, so the shown time counts from connection.
        SignallingClient2.getInstance().setTimestamp(System.currentTimeMillis());
        startCallTask();

        // Only the callee shows the ongoing-call notification; its bundle carries the caller, the
        // call type and the meeting id the signalling instance holds at this moment.
        if (!this.callInitiator) {
            final Bundle notificationBundle = new Bundle();
            notificationBundle.putString("b_from", this.callerId);
            notificationBundle.putBoolean("b_call_type_video", videoCall);
            notificationBundle.putString("room", SignallingClient2.getInstance().getMeetingId());
            NotificationHelper.showOngoingCallNotification(this,
                    this.callerId, notificationBundle);
        }
    }

    /**
     * initLocalVideo runs first so eglBase exists before initMedia needs it; the meeting task then
     * runs in the background.
     */
    public final void startCallTask() {
        initLocalVideo();
        MeetingTask meetingTask = new MeetingTask();
        // Initiators create the meeting with "Y"; callees join it.
        String[] params = new String[]{callInitiator ? "Y" : "N", callerId};
        meetingTask.execute(params);
    }

    /**
     * isProd picks the publisher connection for candidates about sent media and the subscriber for
     * received media. A malformed candidate is logged, since only JSONException is caught.
     */
    @Override
    public void onIce(JSONObject jsonObject, boolean isProd) {
        try {

            PeerConnection peerConnection = isProd ? this.publisherConnection : this.subscriberConnection;
            IceCandidate iceCandidate =
                    new IceCandidate(jsonObject.getString("sdpMid"),
                            jsonObject.getInt("sdpMLineIndex"),
                            jsonObject.getString("candidate"));

            peerConnection.addIceCandidate(iceCandidate);
        } catch (JSONException e) {
            AppLogger.logMessage(e.getMessage(), e);
        }
    }

    @Override
    public void onConnected() {
        // Media setup waits until signalling is connected, and runs on the UI thread because it
        // touches views.
        runOnUiThread(this::retryMediaInit);
    }

    private void retryMediaInit() {
        initMedia(false);
    }

    public PeerConnection publisherConnection;
    public PeerConnection subscriberConnection;
    public PeerConnectionFactory peerConnectionFactory;
    public EglBase eglBase;

    @Override
    public void onParticipants(JSONArray data) {
        // The thread only calls publishSecKeys, which posts its real work to mainHandler 400 ms
        // later; an exception while posting is dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    publishSecKeys(data);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    @Override
    public void onParticipantJoined(final JSONObject data) {
        // Joined events are handled on the UI thread, where their Toast and adapter refresh run.
        runOnUiThread(() -> handleParticipantJoined(data));
    }

    /**
     * Storage permission only counts below Android 13, matching the check in
     * onRequestPermissionsResult. Before Android 6 there are no runtime permissions, so the answer
     * is true.
     */
    public boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                            ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        } else
            return true;
    }

    /**
     * Results from the contact picker: request code 399 invites people to a video call and 401 to
     * an audio call. The comma-separated ids are split and sent from a new thread, because
     * inviteParticipants makes a blocking HTTP call. An empty or missing id list does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 399) {// sfu
            final String contactsJid = data.getStringExtra("EXTRA_CONTACT_JID");
            if (contactsJid == null || contactsJid.isEmpty())
                return;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    inviteParticipants(SignallingClient2.getInstance().getMeetingId(),
                            SignallingClient2.getInstance().getPassword(),
                            Arrays.asList(contactsJid.split(",")), true);
                }
            });
            t.start();
        } else if (resultCode == RESULT_OK && requestCode == 401) {// sfu audio
            final String contactsJid = data.getStringExtra("EXTRA_CONTACT_JID");
            if (contactsJid == null || contactsJid.isEmpty())
                return;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    inviteParticipants(SignallingClient2.getInstance().getMeetingId(),
                            SignallingClient2.getInstance().getPassword(),
                            Arrays.asList(contactsJid.split(",")), false);
                }
            });
            t.start();
        }
    }

    public boolean backPressedOnce = false;

    /**
     * Back never closes the call: on Android 8 and later it enters picture-in-picture, and
     * super.onBackPressed is not called.
     */
    @Override
    public void onBackPressed() {
        if (!backPressedOnce) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                enterPip();
            }
        } else {
            backPressedOnce = false;
        }
    }

    /**
     * Picture-in-picture hides the full controls layout. Returning from it shows them again and
     * sets finishTaskOnExit, so a later finish removes the task from recents as well.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        if (isInPictureInPictureMode) {
            findViewById(R.id.coordinate_layout).setVisibility(View.GONE);
        } else {
            finishTaskOnExit = true;
            findViewById(R.id.coordinate_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes the control taps: each toggle calls its helper and then swaps the icon and its
     * background to match the new state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_end_call:
            case R.id.end_audio_call: {
                endCall("1345");
            }
            break;

            case R.id.fab: {
                if (!controlsHidden) {
                    findViewById(R.id.layout_top_ui).setVisibility(View.GONE);
                    controlsHidden = true;
                } else {
                    findViewById(R.id.layout_top_ui).setVisibility(View.VISIBLE);
                    controlsHidden = false;
                }
            }
            break;

            case R.id.linear_call_switch_camera: {
                if (!this.videoCall) {
                    return;
                }

                // frontCamera flips as soon as the switch is requested, without waiting for it to
                // finish, and the icon follows that flag. Audio calls ignore the tap.
                switchCamera();
                if (frontCamera) {
                    findViewById(R.id.button_call_switch_camera).setBackgroundResource(R.drawable.camera_2);
                    findViewById(R.id.button_call_switch_camera_bg).setBackgroundResource(R.drawable.round_bg_particiapnt);
                } else {
                    findViewById(R.id.button_call_switch_camera).setBackgroundResource(R.drawable.camera_1);
                    findViewById(R.id.button_call_switch_camera_bg).setBackgroundResource(R.drawable.round_bg_particiapnt_white);
                }
            }
            break;

            case R.id.linear_call_toggle_mic: {
                boolean enabled = toggleMic();
                if (enabled) {
                    findViewById(R.id.button_call_toggle_mic).setBackgroundResource(R.drawable.voice_2);
                    findViewById(R.id.button_call_toggle_mic_bg).setBackgroundResource(R.drawable.round_bg_particiapnt);
                } else {
                    findViewById(R.id.button_call_toggle_mic).setBackgroundResource(R.drawable.voice_1);
                    findViewById(R.id.button_call_toggle_mic_bg).setBackgroundResource(R.drawable.round_bg_particiapnt_white);
                }
            }
            break;

            case R.id.linear_vid_call: {
                if (!this.videoCall) {
                    return;
                }
                // If stopCapture is interrupted, the InterruptedException skips both the flag flip
                // and the icon change, so the state stays as it was.
                try {
                    if (cameraCapturing) {
                        videoCapturer.stopCapture();
                        cameraCapturing = false;
                    } else {
                        videoCapturer.startCapture(320, 240, 7);
                        cameraCapturing = true;
                    }

                    if (cameraCapturing) {
                        findViewById(R.id.button_vid_call).setBackgroundResource(R.drawable.video_2);
                        findViewById(R.id.button_vid_call_bg).setBackgroundResource(R.drawable.round_bg_particiapnt);
                    } else {
                        findViewById(R.id.button_vid_call).setBackgroundResource(R.drawable.video_1);
                        findViewById(R.id.button_vid_call_bg).setBackgroundResource(R.drawable.round_bg_particiapnt_white);
                    }
                } catch (InterruptedException e) {
                }
            }
            break;

            case R.id.linear_vid_toggle_speaker: {
                boolean speakerChecked = toggleSpeaker();

                if (speakerChecked) {
                    findViewById(R.id.button_vid_toggle_speaker).setBackgroundResource(R.drawable.speaker_2);
                } else {
                    findViewById(R.id.button_vid_toggle_speaker).setBackgroundResource(R.drawable.speaker_1);
                }
            }
            break;
        }
    }

    /**
     * Without an audio track the flag is not flipped and its current value, true at start, is
     * returned, so the mic icon stays "on".
     */
    public boolean toggleMic() {
        if (audioTrack != null) {
            audioEnabled = !audioEnabled;
            audioTrack.setEnabled(audioEnabled);
        }
        return audioEnabled;
    }

    /**
     * Switches between loudspeaker and earpiece; with no audio manager nothing changes and the
     * current flag is returned.
     */
    public boolean toggleSpeaker() {
        if (audioManager != null) {
            speakerOn = !speakerOn;
            audioManager.selectAudioDevice(speakerOn ?
                    AppRTCAudioManager.AudioDevice.SPEAKER_PHONE : AppRTCAudioManager.AudioDevice.EARPIECE);
        }
        return speakerOn;
    }

    /**
     * A null capturer, or one that is not a CameraVideoCapturer, leaves both the camera and
     * frontCamera unchanged; the null argument means no completion callback.
     */
    public final void switchCamera() {
        if (videoCapturer instanceof CameraVideoCapturer) {
            frontCamera = !frontCamera;
            ((CameraVideoCapturer) videoCapturer).switchCamera(null);
        }
    }

    public ImageView bottomSheetArrow;

    /**
     * Filled from the intent in onCreate; callerId may hold several comma-separated ids, which
     * createMeeting splits into guests.
     */
    public String callPassword = "", meetingId = "", callerId = "";
    /**
     * frontCamera matches the front preference of createCameraCapturer; onCreate sets speakerOn to
     * true for video calls.
     */
    public boolean frontCamera = true, speakerOn = false;

    public Sensor proximitySensor;
    public SensorManager sensorManager;
    public SensorEventListener proximityListener;
    public String callerPhotoUrl;
    public BottomSheetBehavior bottomSheetBehavior;
    public LinearLayout bottomSheetLayout;
    public ConstraintLayout mainContainer;

    public ImageView callerImageView;
    public TextView callerNameText;
    public TextView callStatusText;
    /**
     * Mic state flipped by toggleMic; it only changes while an audio track exists.
     */
    public boolean audioEnabled = true;

    /**
     * Replaced with a new Timer on each onResume; durationTask is the task scheduled on it.
     */
    public Timer callTimer = new Timer();
    public TimerTask durationTask;
    /**
     * Only read in the timer tick, together with callInitiator.
     */
    public boolean reachedLimit = false;

    /**
     * Six tiles cap how many remote participants can be shown at once; a receiver that finds none
     * free gets no view.
     */
    public LinearLayout tileFirst, tileSecond, tileThird, tileFourth, tileFifth, tileSixth;
    public TextView participantCountText;
    public View endCallButton;
    public FloatingActionButton fabButton;
    public View switchCameraView;
    public View micToggleView;
    public ImageView selfImageView;

    /**
     * Caches the control views and registers this activity as their click listener; localVideoView
     * has to be bound here before initLocalVideo or initMedia use it.
     */
    public final void bindViews() {
        this.endCallButton = findViewById(R.id.linear_end_call);

        findViewById(R.id.layout_top_ui).setVisibility(View.VISIBLE);
        this.fabButton = (FloatingActionButton) findViewById(R.id.fab);

        // The starting label; the tile and leave handlers later rewrite it from the adapter's
        // count.
        participantCountText.setText("1 Participant");

        this.switchCameraView = findViewById(R.id.linear_call_switch_camera);
        this.micToggleView = findViewById(R.id.linear_call_toggle_mic);
        this.localVideoView = findViewById(R.id.local_surface_view);

        endCallButton.setOnClickListener(this);
        fabButton.setOnClickListener(this);
        switchCameraView.setOnClickListener(this);
        micToggleView.setOnClickListener(this);

        findViewById(R.id.linear_vid_call).setOnClickListener(this);
        findViewById(R.id.linear_vid_toggle_speaker).setOnClickListener(this);
    }

    /**
     * Runs at most once per signalling instance: it waits for the server offer flag, and
     * eventsHandled stops a second run. The order matters: the connections are built with the
     * local tracks added, the flag is set, the publisher offer goes out, and the server is told
     * the device is ready.
     */
    private void startAudioCallWhenReady() {
        if (!SignallingClient2.getInstance().eventsHandled && SignallingClient2.getInstance().offerReceived) {
            createPeerConnections();
            SignallingClient2.getInstance().eventsHandled = true;
            createLocalOffer();
            SignallingClient2.getInstance().sendDeviceReady();
        }
    }

    public final void onAudioDeviceUpdated(AppRTCAudioManager.AudioDevice selectedDevice, Set<AppRTCAudioManager.AudioDevice> availableDevices) {
    }

    /**
     * Picks the audio or video ready check and runs it on the UI thread.
     */
    public void startCallWhenReady() {
        Runnable startRunnable;
        if (videoCall) {
            startRunnable = this::startVideoCallWhenReady;
        } else {
            startRunnable = this::startAudioCallWhenReady;
        }
        runOnUiThread(startRunnable);
    }

    /**
     * Like the audio check, but it also waits for the local video track, which addLocalTracks adds
     * to the publisher.
     */
    private void startVideoCallWhenReady() {
        if (!SignallingClient2.getInstance().eventsHandled) {
            if (localVideoTrack != null) {
                if (SignallingClient2.getInstance().offerReceived) {
                    createPeerConnections();
                    SignallingClient2.getInstance().eventsHandled = true;
                    createLocalOffer();
                    SignallingClient2.getInstance().sendDeviceReady();
                }
            }
        }
    }

    /**
     * A remote receiver parked until its sender's frame key arrives. As built in onAddTrack,
     * peerId holds the display name and secKey holds the sender's user id, not a key;
     * showPendingReceiver and onCustomEvent read the fields that way.
     */
    public class PendingReceiver {
        public String peerId, secKey;
        public RtpReceiver receiver;
        public MediaStream[] streams;

        public PendingReceiver(RtpReceiver rcv, MediaStream[] strm, String peerId, String secKey) {
            this.setReceiver(rcv);
            this.setStreams(strm);
            this.setPeerId(peerId);
            this.setSecKey(secKey);
        }

        public void setReceiver(RtpReceiver receiver) {
            this.receiver = receiver;
        }

        public RtpReceiver getReceiver() {
            return this.receiver;
        }

        public void setPeerId(String peerId) {
            this.peerId = peerId;
        }

        public void setStreams(MediaStream[] streams) {
            this.streams = streams;
        }

        public MediaStream[] getStreams() {
            return this.streams;
        }

        public String getPeerId() {
            return this.peerId;
        }

        public void setSecKey(String secKey) {
            this.secKey = secKey;
        }

        public String getSecKey() {
            return this.secKey;
        }
    }

    /**
     * Builds the publisher and subscriber connections from one configuration: no TCP candidates,
     * one bundled transport, RTCP muxing required, ECDSA certificates and Unified Plan. Publisher
     * ICE candidates are sent marked as producer and subscriber ones as consumer.
     */
    public final void createPeerConnections() {
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);

        rtcConfig.suspendBelowMinBitrate = false;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        // Any resource value other than exactly "Yes" leaves frame encryption off here, in
        // addLocalTracks and in onAddTrack.
        boolean e2eeEnabled = GIMApplication.getInstance().getString(R.string.SFU_E2EE_ENABLED).equals("Yes");

        // With encryption on, the AES-128 SHA1-32 SRTP cipher is allowed and frame encryption is
        // required; GCM suites and encrypted header extensions stay off either way.
        rtcConfig.cryptoOptions = CryptoOptions
                .builder()
                .setEnableAes128Sha1_32CryptoCipher(e2eeEnabled)
                .setEnableEncryptedRtpHeaderExtensions(false)
                .setEnableGcmCryptoSuites(false)
                .setRequireFrameEncryption(e2eeEnabled)
                .createCryptoOptions();

        this.publisherConnection =
                peerConnectionFactory.createPeerConnection(rtcConfig,
                        new PeerObserver("localPeerCreation") {
                            @Override
                            public void onAddStream(MediaStream mediaStream) {
                                super.onAddStream(mediaStream);
                            }

                            @Override
                            public void onIceCandidate(IceCandidate iceCandidate) {
                                super.onIceCandidate(iceCandidate);
                                // true marks the candidate as the publisher's, matching the isProd
                                // flag that onIce receives back.
                                sendIceCandidate(iceCandidate, true);
                            }

                            @Override
                            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                                super.onIceConnectionChange(iceConnectionState);
                                AppLogger.logTagged("SignallingClient ICECONNECTIONSTATE PRODUCER -",
                                        iceConnectionState.toString(), null);
                            }
                        });

        // Local tracks are added right after the publisher exists and before any offer, so the
        // offer from createLocalOffer includes them.
        addLocalTracks();

        this.subscriberConnection =
                peerConnectionFactory
                        .createPeerConnection(rtcConfig, new PeerObserver("localPeerCreation") {

                            // The four show helpers differ only in the video flag they pass on;
                            // each updates the count label and places a tile, and all are run on
                            // the UI thread through runOnUiThread.
                            private void showAudioTileEncrypted(int iStreamCount, RtpReceiver rtpReceiver,
                                                                String peerId, MediaStream[] mediaStreams) {
                                participantCountText.setText(iStreamCount + " Participants");
                                showParticipantView(rtpReceiver, peerId, mediaStreams[0].getId(), false);
                            }

                            private void showAudioTileUnencrypted(int iStreamCount, RtpReceiver rtpReceiver,
                                                                  String peerId, MediaStream[] mediaStreams) {
                                participantCountText.setText(iStreamCount + " Participants");
                                showParticipantView(rtpReceiver, peerId, mediaStreams[0].getId(), false);
                            }

                            private void showVideoTileEncrypted(int iStreamCount, RtpReceiver rtpReceiver,
                                                                String peerId, MediaStream[] mediaStreams) {
                                participantCountText.setText(iStreamCount + " Participants");
                                showParticipantView(rtpReceiver, peerId, mediaStreams[0].getId(), true);
                            }

                            private void showVideoTileUnencrypted(int iStreamCount, RtpReceiver rtpReceiver,
                                                                  String peerId, MediaStream[] mediaStreams) {
                                AppLogger.logMessage("TSFUE:- VideoCALL iStreamCount(after):" + iStreamCount, null);

                                participantCountText.setText(iStreamCount + " Participants");
                                showParticipantView(rtpReceiver, peerId, mediaStreams[0].getId(), true);
                            }

                            private void checkVideoCall() {
                                if (videoCall) {
                                }
                            }

                            // Streams with the id "probator" are skipped here and in onAddTrack.
                            @Override
                            public void onAddStream(MediaStream mediaStream) {
                                super.onAddStream(mediaStream);

                                if (mediaStream.getId().equalsIgnoreCase("probator")) {
                                    return;
                                }

                                handleRemoteStream(mediaStream);
                            }

                            // Handles each remote track on the subscriber. It gathers the stream's
                            // name, user id, public key (cached, or looked up and cached), photo
                            // and wrapped frame key, all keyed by the id of mediaStreams[0]. With
                            // encryption on and no key yet, the receiver is parked for
                            // onCustomEvent. Otherwise decryption gets its key, a tile is shown on
                            // the UI thread, and subscribeConsumer is called for the stream and
                            // track kind.
                            @Override
                            public void onAddTrack(final RtpReceiver rtpReceiver, final MediaStream[] mediaStreams) {
                                super.onAddTrack(rtpReceiver, mediaStreams);

                                if (mediaStreams[0].getId().equalsIgnoreCase("probator")) {
                                    return;
                                }

                                AppLogger.logMessage("__TSFUE__ RTP Recv ID 1:" + rtpReceiver.id(), null);

                                // Fallback name when participantInfo has no entry for the stream;
                                // that lookup failure is swallowed.
                                String peerName = "Sandes user";

                                try {
                                    peerName = participantInfo.get(mediaStreams[0].getId())[0];
                                } catch (Exception e) {
                                }

                                String phoneNumber = "";

                                try {
                                    phoneNumber = participantInfo.get(mediaStreams[0].getId())[1];
                                } catch (Exception e) {
                                    AppLogger.logMessage("Error: " + e.getMessage(), e);
                                }

                                // A failed or missing contact lookup is logged, and the track goes
                                // on without a cached public key.
                                String pubKey = "";

                                try {
                                    pubKey = participantPubKeys.get(mediaStreams[0].getId());
                                    if (pubKey == null || pubKey.isEmpty()) {
                                        ArrayList<String> lookupIds = new ArrayList<>();
                                        lookupIds.add(phoneNumber);

                                        Map<String, GimContact> contactsData = ContactLookup.lookup(lookupIds);

                                        GimContact gimContact = contactsData.get(phoneNumber);
                                        pubKey = gimContact.getPubKey();
                                        participantPubKeys.put(mediaStreams[0].getId(), contactsData.get(phoneNumber).getPubKey());
                                    }
                                } catch (Exception e) {
                                    AppLogger.logMessage("Error 2: " + e.getMessage(), e);
                                }

                                String userProfileImgUrl = "";

                                try {
                                    userProfileImgUrl = participantPhotos.get(mediaStreams[0].getId());
                                } catch (Exception e) {
                                    AppLogger.logMessage("Photo fetch failed", null);
                                }

                                AppLogger.logMessage("__SFU__:- decrypt: " + peerName, null);

                                final String secKey = participantSecKeys.get(mediaStreams[0].getId());

                                try {
                                    // The count comes from the adapter's contacts, not from the
                                    // tiles, so it can differ from the number of views on screen.
                                    final int iStreamCount = (int) sfuClient.contacts.stream().count();
                                    final String tilePeerName = peerName;

                                    if (GIMApplication.getInstance().getString(R.string.SFU_E2EE_ENABLED).equals("Yes")) {
                                        // No key yet: the receiver is parked by kind under the
                                        // stream id, and the method returns with no tile and no
                                        // subscribeConsumer; onCustomEvent finishes the job when
                                        // the key arrives.
                                        if (secKey == null) {
                                            AppLogger.logMessage("__TSFUE__:- Key not received from:" + peerName + " track: " + rtpReceiver.track().kind(), null);
                                            if (rtpReceiver.track().kind().equalsIgnoreCase("video")) {
                                                PendingReceiver pendingRcv = new PendingReceiver(rtpReceiver,
                                                        mediaStreams, peerName, phoneNumber);
                                                pendingVideoReceivers.put(mediaStreams[0].getId(), pendingRcv);
                                            } else {
                                                PendingReceiver pendingRcv = new PendingReceiver(rtpReceiver,
                                                        mediaStreams, peerName, phoneNumber);
                                                pendingAudioReceivers.put(mediaStreams[0].getId(), pendingRcv);
                                            }

                                            return;
                                        }

                                        // The wrapped key is unwrapped with the sender's public
                                        // key and decoded with Base64 flag 2 (NO_WRAP) before it
                                        // is handed to the receiver.
                                        rtpReceiver.enableE2EE(10, Base64.decode(decryptSecKey(0, pubKey, secKey), 2));

                                        // Video tracks get a tile; audio tracks get one only in
                                        // audio calls, so a video call's tiles come from video
                                        // tracks alone.
                                        if (rtpReceiver.track().kind().equalsIgnoreCase("video")) {
                                            runOnUiThread(() -> showVideoTileEncrypted(iStreamCount, rtpReceiver,
                                                    tilePeerName, mediaStreams));
                                        } else if (!videoCall) {
                                            runOnUiThread(() -> showAudioTileEncrypted(iStreamCount, rtpReceiver,
                                                    tilePeerName, mediaStreams));
                                        }

                                        SignallingClient2.getInstance().subscribeConsumer(mediaStreams[0].getId(), rtpReceiver.track().kind());
                                    } else {
                                        if (rtpReceiver.track().kind().equalsIgnoreCase("video")) {
                                            runOnUiThread(() -> showVideoTileUnencrypted(iStreamCount, rtpReceiver,
                                                    tilePeerName, mediaStreams));
                                        } else if (!videoCall) {
                                            runOnUiThread(() -> showAudioTileUnencrypted(iStreamCount, rtpReceiver,
                                                    tilePeerName, mediaStreams));
                                        }

                                        SignallingClient2.getInstance().subscribeConsumer(mediaStreams[0].getId(), rtpReceiver.track().kind());
                                    }
                                } catch (Exception e) {
                                    AppLogger.logMessage("TSFUE:- Excp:  " + e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onIceCandidate(IceCandidate iceCandidate) {
                                super.onIceCandidate(iceCandidate);
                                sendIceCandidate(iceCandidate, false);
                            }

                            @Override
                            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

                                // Connected or completed on the subscriber marks the call as live.
                                // The timestamp restarts the duration count, setSfuEnabled(true)
                                // is what the timer's isSfuEnabled check waits for, and the call
                                // record gets status "A".
                                if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED || iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
                                    AppLogger.logTagged("SignallingClient ICECONNECTIONSTATE CONSUMER -", iceConnectionState.toString(), null);
                                    showStatus("Connected.");
                                    SignallingClient2.getInstance().setTimestamp(System.currentTimeMillis());
                                    SignallingClient2.getInstance().setSfuEnabled(true);

                                    MessageStore2 chatStore = new MessageStore2(GIMApplication.getInstance());

                                    chatStore.updateCallStatus(callerId,
                                            SignallingClient2.getInstance().getRoomId(), "A",
                                            SignallingClient2.getInstance().getTimestamp());

                                    runOnUiThread(() -> checkVideoCall());

                                } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED || iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                                    // Failed or disconnected runs onCallFailed on the UI thread;
                                    // the call is not ended from here.
                                    runOnUiThread(() -> onCallFailed());
                                    new StringBuilder().append("Hungup 1043").append(iceConnectionState);
                                }
                            }

                            public static void onCallFailed() {

                            }

                            @Override
                            public void onTrack(RtpTransceiver rtpTransceiver) {
                                super.onTrack(rtpTransceiver);
                                AppLogger.logTagged("SignallingClient  onTrack ", rtpTransceiver.getReceiver().track().kind(), null);
                            }
                        });
    }

    /**
     * Audio is added before video, so sender 0 is audio and sender 1 is video, which the indexes
     * below rely on. With encryption on, both use the raw frame key from SignallingClient2, the
     * key other participants receive wrapped.
     */
    public final void addLocalTracks() {
        publisherConnection.addTrack(audioTrack);
        if (videoCall) {
            publisherConnection.addTrack(localVideoTrack);
        }

        if (GIMApplication.getInstance().getString(R.string.SFU_E2EE_ENABLED).equals("Yes")) {
            publisherConnection.getSenders().get(0)
                    .enableE2EE(10, SignallingClient2.getInstance().getSfuKey());
            if (videoCall) {
                publisherConnection.getSenders().get(1)
                        .enableE2EE(10, SignallingClient2.getInstance().getSfuKey());
            }
        }
    }

    public static void onRemoteVideoReady() {
    }

    /**
     * Show helpers for parked receivers, posted to the UI thread by showPendingReceiver.
     */
    private void showPendingVideo(int streamCount, RtpReceiver receiver, PendingReceiver pending, MediaStream[] streams) {
        participantCountText.setText(streamCount + " Participants");
        showParticipantView(receiver, pending.getPeerId(), streams[0].getId(), true);
    }

    private void showPendingAudio(int streamCount, RtpReceiver receiver, PendingReceiver pending, MediaStream[] streams) {
        participantCountText.setText(streamCount + " Participants");
        showParticipantView(receiver, pending.getPeerId(), streams[0].getId(), false);
    }

    /**
     * Finishes a parked receiver once its key is known. An empty decryptedKey, from a failed
     * unwrap, is only logged and the entry stays in its pending map. Otherwise decryption gets the
     * key, a tile is shown by kind, and subscribeConsumer is called. Any exception is logged.
     */
    public final void showPendingReceiver(PendingReceiver pending, String msgKey, String decryptedKey) {
        try {
            RtpReceiver receiver = pending.getReceiver();
            MediaStream[] streams = pending.getStreams();

            AppLogger.logMessage("__TSFUE__ RTP Recv 3 ID:" + receiver.id(), null);
            String secKey = pending.getSecKey();

            int streamCount = (int) sfuClient.contacts.stream().count();

            // The same rule as onAddTrack applies: audio receivers only get a tile in audio calls.
            if (!decryptedKey.isEmpty()) {
                receiver.enableE2EE(10, Base64.decode(decryptedKey, 2));
                if (receiver.track().kind().equalsIgnoreCase("video")) {
                    runOnUiThread(() -> showPendingVideo(streamCount, receiver, pending, streams));
                } else if (!videoCall) {
                    String videoPhoto = participantPhotos.get(streams[0].getId());

                    runOnUiThread(() -> showPendingAudio(streamCount, receiver, pending, streams));
                }

                SignallingClient2.getInstance().subscribeConsumer(pending.getStreams()[0].getId(), pending.getReceiver().track().kind());

            } else {
                AppLogger.logMessage("__SFU__: #2361 : VC Key empty", null);
            }

        } catch (Exception e) {
            AppLogger.logMessage("__SFU__: #2377: " + e.getMessage(), e);
        }
    }

    /**
     * Unwraps a frame key with this user's private key and the sender's public key. It returns the
     * token on success and an empty string on failure or on any exception, such as a null key, so
     * callers check for empty.
     */
    public final String decryptSecKey(int mode, String pubKey, String encryptedKey) {
        try {
            IncomingSession session = new IncomingSession(encryptedKey.trim(), pubKey.trim(), "",
                    PreferenceStore.getString(GIMApplication.getInstance(), "MY_PRI_KEY").trim(), mode,
                    "", AppInfo.getInfo(GIMApplication.getInstance()), "", "", 'R', false);
            return session.isSuccess() ? session.getToken() : "";
        } catch (Exception e) {
            AppLogger.logMessage("", null);
            return "";
        }
    }

    @Override
    public void onUserLeaveHint() {
        // Leaving the app with Home also drops the call into picture-in-picture on Android 8 and
        // later, the same as back.
        super.onUserLeaveHint();
        // Check if the device supports Picture-in-Picture
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Enter Picture-in-Picture mode
            enterPip();
        }
    }

    @Override
    public void onAlone() {
        // Posted to the UI thread because it shows a Toast and finishes the activity.
        runOnUiThread(this::onAllParticipantsLeft);
    }

    private void onAllParticipantsLeft() {
        Toast.makeText(this, "All Participants Left", Toast.LENGTH_SHORT).show();

        // Ends the call first and clears the peer maps afterwards; endCall only requests finish,
        // so the clears still run.
        endCall("2365");

        participantPubKeys.clear();
        participantInfo.clear();
        participantIds.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Registers the phone listener again, with the same permission check as onCreate, and starts a
     * new once-a-second duration tick at once; onPause cancels it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (telephonyManager != null && phoneStateListener != null
                && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        durationTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Elapsed time from the signalling timestamp, which is set when the call
                        // starts and reset when the subscriber connects. For 125000 ms, seconds is
                        // 125 and minutes is 2, shown as "02 : 05 ".
                        long runningMilliSecs = System.currentTimeMillis() - SignallingClient2.getInstance().getTimestamp();

                        long seconds = TimeUnit.MILLISECONDS.toSeconds(runningMilliSecs);
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(runningMilliSecs);

                        if (callInitiator) {
                            if (seconds < 60 || reachedLimit) {
                                long remainingSeconds = seconds % 15;
                            }
                        }

                        // More than 60 seconds after the timestamp with no participants ends the
                        // call as unconnected.
                        if (seconds > 60) {
                            long participantCount = SignallingClient2.getInstance().getParticipants().size();

                            if (participantCount == 0) {
                                showStatus("Unable to contact other user");
                                endCallUnconnected();
                            }
                        }

                        // The clock only shows once the subscriber has connected and set the SFU
                        // flag.
                        if (SignallingClient2.getInstance().isSfuEnabled()) {
                            String str = String.format("%02d : %02d ",
                                    minutes,
                                    seconds % 60);
                            timeText.setText(str);
                        }
                    }
                });
            }
        };

        callTimer = new Timer();
        callTimer.schedule(durationTask, 0, 1000);
    }

    /**
     * Undoes what onResume started: the proximity listener, the duration task and the phone
     * listener. Each step is guarded on its own so one failure does not skip the rest.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (sensorManager != null && proximityListener != null) {
                sensorManager.unregisterListener(proximityListener);
            }
        } catch (Exception e) {
            AppLogger.logMessage(e.getMessage(), e);
        }

        try {
            // purge drops cancelled tasks from the timer's queue; cancel stops the current tick
            // task.
            callTimer.purge();
            durationTask.cancel();
        } catch (Exception e) {
            AppLogger.logMessage(e.getMessage(), e);
        }

        try {
            // Unregisters the call state listener; onResume registers it again.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            AppLogger.logMessage(e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs again on destroy; fields already nulled by an earlier endCall are skipped.
        endCall(videoCall ? "1558" : "3181");
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds the RESTORING marker before the framework saves the rest of the state.
        outState.putString("RESTORING", "TRUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        if (finishTaskOnExit) {
            finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    public final void resumeAudioOnly() {
    }

    public final void endCallUnconnected() {
        endCall("No where");
    }

    /**
     * Only a video stream in a video call triggers onRemoteVideoReady on the UI thread; tiles come
     * from onAddTrack instead.
     */
    public final void handleRemoteStream(MediaStream stream) {
        if (videoCall && stream.videoTracks.size() > 0) {
            VideoTrack videoTrack = stream.videoTracks.get(0);

            runOnUiThread(() -> onRemoteVideoReady());
        }
    }

    /**
     * Waits one second on the UI thread, then stores the offer. Producer offers are only stored. A
     * consumer offer replaces a stored entry with the same callID and kind, compared ignoring
     * case, or is appended. Then every stored offer, producer ones included, is merged into one
     * SDP and set on the subscriber, and the answer is set locally and sent with isProducer false.
     */
    private void handleRemoteOffer(boolean isProducer, JSONObject payload) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isProducer) {
                    remoteOffers.add(payload);
                    return;
                }

                boolean replaced = false;
                for (int idx = 0; idx < remoteOffers.size(); idx++) {
                    JSONObject offer = remoteOffers.get(idx);
                    // Stored entries without callID or kind never match and are kept as they are.
                    if (offer.has("callID") && offer.has("kind")) {
                        try {
                            if (offer.getString("callID").equalsIgnoreCase(payload.getString("callID"))
                                    && offer.getString("kind").equalsIgnoreCase(payload.getString("kind"))) {
                                remoteOffers.set(idx, payload);
                                replaced = true;
                                break;
                            }
                        } catch (JSONException e) {
                        }
                    }
                }

                if (!replaced) {
                    remoteOffers.add(payload);
                }

                String sdpStr = buildRemoteSdp();
                PeerConnection peerConnection = subscriberConnection;
                if (peerConnection != null) {
                    peerConnection.setRemoteDescription(new LoggingSdpObserver("localSetRemote"),
                            new SessionDescription(SessionDescription.Type.OFFER, sdpStr));
                    subscriberConnection.createAnswer(new LoggingSdpObserver("localCreateAns") {
                        @Override
                        public void onCreateFailure(String error) {
                            super.onCreateFailure(error);
                            AppLogger.logTagged("SignallingClient - Answer create failed :- ", error, null);
                        }

                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            super.onCreateSuccess(sessionDescription);
                            subscriberConnection.setLocalDescription(
                                    new LoggingSdpObserver("localSetLocal"), sessionDescription);
                            SignallingClient2.getInstance().sendRoleAnswer(sessionDescription, false);
                        }
                    }, new MediaConstraints());
                }
            }
        }, 1000);
    }

    /**
     * The publisher's offer becomes its local description and is sent as producer; the server's
     * answer comes back through onAnswer.
     */
    public final void createLocalOffer() {
        offerConstraints = new MediaConstraints();

        publisherConnection.createOffer(new LoggingSdpObserver("localCreateOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                publisherConnection.setLocalDescription(
                        new LoggingSdpObserver("localSetLocalDesc"), sessionDescription);
                SignallingClient2.getInstance().sendRoleOffer(sessionDescription, true);
            }
        }, offerConstraints);
    }

    @Override
    public synchronized void onOffer(final JSONObject jsonObject, boolean isProducer) {
        // The offer is handed to the UI thread, where handleRemoteOffer delays it a further
        // second.
        showStatus("Ringing..");
        runOnUiThread(() -> handleRemoteOffer(isProducer, jsonObject));
    }

    @Override
    public void onAnswer(JSONObject jsonObject, boolean isProducer) {
        // Only producer answers are applied, to the publisher, with the type read from the JSON.
        // Video calls then reset the local preview margins.
        showStatus("Ringing..");
        try {
            if (isProducer) {
                publisherConnection.setRemoteDescription(
                        new LoggingSdpObserver("localSetRemote"),
                        new SessionDescription(SessionDescription.Type.fromCanonicalForm(
                                jsonObject.getString("type").toLowerCase()),
                                jsonObject.getString("sdp")));
            }

            if (videoCall) {
                setLocalVideoLayoutAsync(true);
            }

        } catch (JSONException exp) {
            AppLogger.logMessage(exp.getMessage(), exp);
        }
    }

    @Override
    public void onParticipantLeft(final JSONObject payload) {
        // Leave events are handled on the UI thread because they touch the adapter, labels and
        // Toasts.
        runOnUiThread(() -> onParticipantLeftInternal(payload));
    }

    /**
     * Removes the contact, updates the count label and the participant's tile, if any. Fewer than 2
     * participants gives a singular label, so 1 shows "1 Participant".
     */
    private void onParticipantLeftInternal(final JSONObject payload) {
        try {
            sfuClient.removeContact(payload);
            sfuClient.notifyDataSetChanged();

            long size = sfuClient.contacts.stream().count();
            int iStreamCount = (int) size;

            if (iStreamCount < 2) {
                participantCountText.setText(iStreamCount + " Participant");
            } else {
                participantCountText.setText(iStreamCount + " Participants");
            }

            // A missing callID or name throws JSONException, which is logged; the adapter and
            // label updates above have already happened by then.
            String id = payload.getString("callID");

            if (participantTiles.containsKey(id)) {
                removeParticipantView(id);
            }
            participantInfo.remove(id);

            Toast.makeText(this, payload.getString("name") + " left", Toast.LENGTH_SHORT).show();
        } catch (JSONException cde) {
            AppLogger.logMessage("TSFUE:- cd is null: " + cde.getMessage(), cde);
        }
    }

    /**
     * Stops and removes the tile's fragment. Then, on the UI thread, it takes the tile out of the
     * container and the bookkeeping maps, marks it free and lays out the rest. Callers check
     * participantTiles first, since an unknown id gives a null tile.
     */
    public final void removeParticipantView(final String callId) {
        LinearLayout tile = participantTiles.get(callId);
        String fragTag = tileFragmentTags.get(tile);
        CallFragment fragment =
                (CallFragment) fragmentHelper().findFragmentByTag(fragTag);

        if (fragment != null) {
            fragment.stop();
            fragmentHelper().beginTransaction().remove(fragment).commit();
            AppLogger.logMessage("__SFUv3__ remove view id:" + tile.getId() + " frag Tag: " + fragTag, null);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainContainer.removeView(tile);
                activeTiles.remove(tile);
                participantTiles.remove(callId);
                tileOccupied.put(tile, false);

                layoutTiles();
            }
        });
    }

    /**
     * Returns null when all six tiles are used; the catch only guards the iteration.
     */
    public final LinearLayout findFreeTile() {
        try {
            for (Map.Entry<LinearLayout, Boolean> entry : tileOccupied.entrySet()) {
                boolean occupied = entry.getValue();

                if (!occupied) {
                    return entry.getKey();
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Places a remote participant in the first free tile: a CallFragment with the shared EGL
     * context and the receiver's video track for video, or with neither for audio. The tile is
     * recorded as active, used, tagged and tied to streamId, and then the grid is laid out again.
     * With no free tile nothing is shown, though the caller image and status text are still
     * hidden.
     */
    public final void showParticipantView(RtpReceiver receiver, String peerName, String streamId, boolean isVideo) {
        callerImageView.setVisibility(View.GONE);
        callStatusText.setVisibility(View.GONE);
        LinearLayout tile = findFreeTile();
        if (tile != null) {
            try {
                Runnable relayout;
                if (isVideo) {
                    callerNameText.setVisibility(View.GONE);
                    // Tags are "fragment_" followed by a random number below 9999999;
                    // removeParticipantView uses them to find the fragment again.
                    String fragTag = "fragment_" + randomInt(0, 9999999);
                    AppLogger.logMessage("__TSFUE__ RTP Recv id == SET:" + receiver.id(), null);
                    VideoTrack track = (VideoTrack) receiver.track();
                    fragmentHelper().beginTransaction().add(tile.getId(),
                            CallFragment.newInstance(peerName, callerPhotoUrl, eglBase, track, isVideo), fragTag)
                            .commit();
                    activeTiles.add(tile);
                    tileOccupied.put(tile, true);
                    tileFragmentTags.put(tile, fragTag);
                    participantTiles.put(streamId, tile);
                    relayout = new Runnable() {
                        @Override
                        public void run() {
                            layoutTiles();
                        }
                    };
                } else {
                    String fragTag = "fragment_" + randomInt(0, 9999999);
                    fragmentHelper().beginTransaction().add(tile.getId(),
                            CallFragment.newInstance(peerName, callerPhotoUrl, null, null, isVideo), fragTag)
                            .commit();
                    activeTiles.add(tile);
                    tileOccupied.put(tile, true);
                    tileFragmentTags.put(tile, fragTag);
                    participantTiles.put(streamId, tile);
                    AppLogger.logMessage("__TSFUE__ add view id:" + tile.getId() + ", frag Tag: " + fragTag, null);
                    relayout = new Runnable() {
                        @Override
                        public void run() {
                            layoutTiles();
                        }
                    };
                }
                runOnUiThread(relayout);
            } catch (Exception e) {
                AppLogger.logMessage("FFFff", e);
            }
        }
    }

    /**
     * Wraps a frame key for one peer with this user's private key and the peer's public key,
     * passing the user and domain parts of the peer's jid. For "u@d" those are "u" and "d"; a jid
     * without "@" gives two empty parts. Returns an empty string on any exception.
     */
    public final String buildSecKeyForSend(String pubKey, String jid, String keyPayload, int mode) {
        try {
            String userPart;
            String domainPart;

            if (jid.contains("@")) {
                userPart = jid.split("@")[0];
                domainPart = jid.split("@")[1];
            } else {
                userPart = "";
                domainPart = "";
            }

            AppLogger.logMessage("SFU Key track (send)", null);
            E2eeSession session = new E2eeSession(PreferenceStore.getString(
                    GIMApplication.getInstance(), "MY_PRI_KEY").trim(),
                    pubKey, mode, keyPayload,
                    AppInfo.getInfo(GIMApplication.getInstance()),
                    userPart, domainPart, 'S', true, false);

            return session.getToken();
        } catch (Exception e) {
            AppLogger.logMessage("getSecKeySFU failed" + e.getMessage(), e);
            return "";
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Indexes follow the order in requestPermissions. An empty result, as when the request is
        // interrupted, does nothing and leaves the screen waiting. If all are granted,
        // startFirstCall starts the call; any denial shows a Toast and closes the screen.
        if (requestCode == 477) {
            if (grantResults.length > 0) {
                boolean camPerm = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean micPerm = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean phnStateScwPerm =
                        grantResults[2] == PackageManager.PERMISSION_GRANTED;
                boolean storagePerm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                        grantResults[3] == PackageManager.PERMISSION_GRANTED;

                if (camPerm && micPerm && phnStateScwPerm && storagePerm) {
                    startFirstCall();
                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    /**
     * Does nothing; the status texts passed in are not displayed.
     */
    public void showStatus(String status) {
    }

    /**
     * Merges the stored offers into one SDP. The "mid" values of all entries are joined with
     * spaces and appended to the first entry's trimmed "offer" with a CRLF, and the other entries'
     * offers follow unchanged. For offers {mid "0", offer "H"} and {mid "1", offer "M"}, the
     * result is "H 0 1\r\nM". The list must not be empty; handleRemoteOffer always adds an entry
     * before calling this.
     */
    public final String buildRemoteSdp() {
        String idsSdp = "";
        String header = "";

        for (int idx = 0; idx < remoteOffers.size(); idx++) {
            if (remoteOffers.get(idx).has("mid")) {
                try {
                    idsSdp = idsSdp
                            + remoteOffers.get(idx).getString("mid")
                            + " ";
                } catch (JSONException e) {
                }
            }
        }

        // trim drops the trailing space after the last id.
        idsSdp = idsSdp.trim();

        try {
            header = remoteOffers.get(0).getString("offer").trim();
            header = header + " " + idsSdp + "\r\n";
            for (int offIdx = 1; offIdx < remoteOffers.size(); offIdx++) {
                header = header + remoteOffers.get(offIdx).getString("offer");
            }
        } catch (JSONException e) {
        }

        return header;
    }

    public void sendIceCandidate(IceCandidate candidate, boolean isProducer) {
        SignallingClient2.getInstance().sendIceCandidate(candidate, isProducer);
    }

    public final void setLocalVideoLayoutAsync(final boolean twoCall) {
        runOnUiThread(() -> setLocalVideoLayout(twoCall));
    }

    /**
     * twoCall true keeps the current params and zeroes their margins, so the renderer's params
     * must be MarginLayoutParams; false swaps in FrameLayout params that fill the parent. The
     * preview is then drawn above other surfaces.
     */
    private void setLocalVideoLayout(final boolean twoCall) {
        ViewGroup.LayoutParams layoutParams = localVideoView.getLayoutParams();
        if (twoCall) {
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) (localVideoView.getLayoutParams()
            );

            margin.setMargins(0, 0, 0, 0);
        } else {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        localVideoView.setLayoutParams(layoutParams);
        localVideoView.setZOrderOnTop(true);
    }

    /**
     * Adds a joined participant to the adapter, merges its info into participantInfo and replaces
     * participantPhotos. Each peer other than this user whose contact is found and who has no
     * cached public key gets that key cached, and this side's frame key is wrapped for them and
     * sent 1.8 s later. This runs on the UI thread, so the delayed send is posted there too.
     */
    private void handleParticipantJoined(final JSONObject data) {
        try {
            ParticipantData pdata = sfuClient.addParticipant(data);

            Map<String, String[]> infoMap = pdata.getInfoMap();
            ArrayList<String> idList = pdata.getIdList();
            participantPhotos = ParticipantData.getKeyMapFrom(pdata);

            AppLogger.logMessage("TSFUE:- emit 2:" + idList.toString(), null);

            if (infoMap != null) {
                Map<String, GimContact> map = ContactLookup.lookup(idList);

                for (String peerId : infoMap.keySet()) {
                    String[] info = infoMap.get(peerId);
                    participantInfo.put(peerId, info);

                    // Entries with no user id, and this user's own entry, get no key.
                    if (info[1] == null || info[1].equals(UserSession.getUserId())) {
                        continue;
                    }

                    // A peer missing from the contact lookup is skipped.
                    if (map.get(info[1]) == null) {
                        continue;
                    }

                    String pubKey = map.get(info[1]).getPubKey();

                    // Only a peer with no cached public key is sent a key; a later join with the
                    // same peer id sends nothing new.
                    if (participantPubKeys.get(peerId) == null) {
                        participantPubKeys.put(peerId, pubKey);
                        AppLogger.logMessage("TSFUE:- emit 2 KeyMAP: " + info[1] + " : " + peerId, null);

                        GimContact contact = map.get(info[1]);
                        // The raw frame key is encoded with Base64 flag 2 (NO_WRAP) before
                        // wrapping; publishSecKeys takes getSfuKeyBase64 from the signalling
                        // client instead.
                        final String secKey = buildSecKeyForSend(pubKey, contact.getJid(), Base64.encodeToString(SignallingClient2.getInstance().getSfuKey(), 2), 0);

                        AppLogger.logMessage("TSFUE:- emit 2: " + info[1], null);

                        participantKeyOwners.put(peerId, info[1]);

                        Handler keyHandler = new Handler();
                        keyHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SignallingClient2.getInstance().sendE2eeKey(peerId, secKey);
                            }
                        }, 1800);
                    }
                }
            }

            sfuClient.notifyDataSetChanged();

            Toast.makeText(CallActivitySfu.this, data.getString("name") + " joined", Toast.LENGTH_SHORT).show();

        } catch (JSONException e) {
        }
    }

    /**
     * Handles the initial participants list 400 ms later on the main thread. It replaces
     * participantIds and participantInfo with the parsed list and looks up their contacts. Each
     * other peer without a cached public key gets it cached and this side's wrapped frame key sent
     * 1.5 s later. The key is wrapped for every other peer whose contact is found, but sent only
     * to new ones, and exceptions are logged.
     */
    public void publishSecKeys(JSONArray data) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ParticipantData pData = sfuClient.parseParticipants(data);
                    Map<String, String[]> infoMap = pData.getInfoMap();
                    participantIds = pData.getIdList();

                    if (infoMap != null) {
                        participantInfo = infoMap;
                        Map<String, GimContact> map = ContactLookup.lookup(participantIds);
                        AppLogger.logMessage("__SFU__:- emit 1:" + participantIds.toString(), null);

                        for (String peerId : participantInfo.keySet()) {
                            String[] info = participantInfo.get(peerId);

                            if (info[1] == null || info[1].equals(UserSession.getUserId())) {
                                continue;
                            }
                            if (map.get(info[1]) == null) {
                                continue;
                            }

                            String pubKey = map.get(info[1]).getPubKey();

                            String secKey = buildSecKeyForSend(pubKey, map.get(info[1]).getJid(), SignallingClient2.getInstance().getSfuKeyBase64(), 0);

                            if (participantPubKeys.get(peerId) == null) {
                                participantPubKeys.put(peerId, pubKey);
                                participantKeyOwners.put(peerId, info[1]);

                                Handler keyHandler = new Handler();

                                keyHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SignallingClient2.getInstance().sendE2eeKey(peerId, secKey);
                                    }
                                }, 1500);
                            }
                        }
                    }

                    sfuClient.notifyDataSetChanged();
                } catch (Exception e) {
                    AppLogger.logMessage("Exception in key publishing:" + e.getMessage(), e);
                }
            }
        }, 400);
    }

    /**
     * Keeps at most one of the views passed in visible: the same view again hides it, and a
     * different view hides the old one and shows the new one.
     */
    public void visibleView(View v) {
        if (selectedView != null) {
            if (v.getId() == selectedView.getId()) {
                selectedView.setVisibility(View.GONE);
                selectedView = null;
            } else {
                selectedView.setVisibility(View.GONE);
                v.setVisibility(View.VISIBLE);
                selectedView = v;
            }
        } else {
            v.setVisibility(View.VISIBLE);
            selectedView = v;
        }
    }

    /**
     * Blocking HTTPS request, run from MeetingTask, that creates a meeting with the callee ids as
     * guests. On a "success" status with data, the meeting detail is parsed, and each callee gets
     * an invitation over signalling and an outgoing-call record. A non-2xx response shows its body
     * as a Toast and asks for a token refresh on code AUTH003; IO and JSON errors are logged.
     */
    public void createMeeting() {
        Response response;
        try {
            String baseUrl = PreferenceStore.getString(GIMApplication.getInstance(),
                    "turn-auth");
            // String.format with no arguments returns the text unchanged unless it contains a %
            // specifier.
            String url = String.format(baseUrl);

            // The meeting endpoint shares the host and prefix of the stored turn-auth URL, with
            // /turn/access replaced by the meeting path.
            String meetingUrl = url.replace("/turn/access", "/bvcalpha/meeting");

            List<String> domains = new ArrayList<>();

            // Guests are the parts before "@": callerId "a@x,b@y" gives ["a", "b"].
            for (String user : callerId.split(",")) {
                user = user.split("@")[0];
                domains.add(user);
            }

            JSONObject requestJson = new JSONObject();
            requestJson.put("call_type", "video");
            requestJson.put("title", UserSession.getUserName() + "'s meeting");
            requestJson.put("guests", new JSONArray(domains));

            MediaType json = MediaType.parse("application/json; charset=utf-8");

            RequestBody body = RequestBody.create(json,
                    requestJson.toString());

            // Certificate pinning from DefaultRequestOptions, 10 s connect and read timeouts and a
            // 15 s write timeout; joinMeeting and inviteParticipants build the same client.
            OkHttpClient client = new OkHttpClient.Builder()
                    .certificatePinner(DefaultRequestOptions.create())
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(meetingUrl)
                    .header("Authorization", "Bearer " + UserSession.getAccessToken())
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .post(body)
                    .build();

            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                JSONObject responseJson = new JSONObject(responseBody);

                response.close();

                if (responseJson.has("status")) {
                    String status = responseJson.getString("status");

                    if (status.equalsIgnoreCase("success")) {
                        if (responseJson.has("data")) {
                            JSONObject dataJson = responseJson.getJSONObject("data");

                            String meetingDetail = dataJson.getString("meeting_detail");

                            parseMeetingDetail(meetingDetail);

                            // 12-hour clock with AM/PM: 14:05 is written "02:05 PM".
                            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

                            long atime = System.currentTimeMillis();

                            MessageStore2 db = new MessageStore2(GIMApplication.getInstance());

                            for (String user : callerId.split(",")) {
                                String callType = videoCall ? "video" : "audio";
                                SignallingClient2.getInstance().sendCallInvitationV3(callType, user);

                                db.insertCallActivity(user, SignallingClient2.getInstance()
                                                .getRoomId(), "V", "O", "A",
                                        "Outgoing Group Call @ " + sdf.format(new Date(atime)), atime,
                                        "Y");
                            }

                        }
                    }
                }

                // A 2xx response returns here whatever its status field says; only non-2xx
                // responses reach the error handling below.
                return;
            }
        } catch (IOException exp) {
            AppLogger.logMessage("TURN CRED RETRIEVE: " + exp.getMessage(), exp);
            return;
        } catch (JSONException exp) {
            AppLogger.logMessage(exp.getMessage(), exp);
            return;
        }

        try {
            String errorBody = response.body().string();
            JSONObject errorJson = new JSONObject(errorBody);

            AppLogger.logMessage("API Call " + errorBody, null);
            runOnUiThread(() -> Toast.makeText(this, errorBody, Toast.LENGTH_SHORT).show());

            if (errorJson.has("code")) {
                String code = errorJson.getString("code");
                if (code.equalsIgnoreCase("AUTH003")) {
                    // The token is refreshed for the next request; this one is not retried.
                    SessionManager.refreshTokenIfExpired(true);
                }
            }
        } catch (Exception exp) {
            AppLogger.logMessage(exp.getMessage(), exp);
        }
    }

    /**
     * Joins an existing meeting with the meeting id and password from the intent. A success
     * response has its meeting detail parsed as in createMeeting, and errors are handled the same
     * way.
     */
    public void joinMeeting() {
        Response response;
        try {
            String baseUrl = PreferenceStore.getString(GIMApplication.getInstance(),
                    "turn-auth");
            String url = String.format(baseUrl);

            String joinUrl = url.replace("/turn/access", "/bvcalpha/meeting/join/active");

            JSONObject requestJson = new JSONObject();

            requestJson.put("meetingID", meetingId);
            requestJson.put("password", callPassword);

            MediaType json = MediaType.parse("application/json; charset=utf-8");

            RequestBody body = RequestBody.create(json,
                    requestJson.toString());

            OkHttpClient client = new OkHttpClient.Builder()
                    .certificatePinner(DefaultRequestOptions.create())
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(joinUrl)
                    .header("Authorization", "Bearer " + UserSession.getAccessToken())
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .post(body)
                    .build();

            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                JSONObject responseJson = new JSONObject(responseBody);

                response.close();

                if (responseJson.has("status")) {
                    String status = responseJson.getString("status");

                    if (status.equalsIgnoreCase("success")) {
                        if (responseJson.has("data")) {
                            JSONObject dataJson = responseJson.getJSONObject("data");
                            parseMeetingDetail(dataJson.getString("meeting_detail"));
                        }
                    }
                }
                return;
            }
        } catch (IOException exp) {
            AppLogger.logMessage("TURN CRED RETRIEVE: " + exp.getMessage(), exp);
            return;
        } catch (JSONException exp) {
            AppLogger.logMessage(exp.getMessage(), exp);
            return;
        }

        try {
            String errorBody = response.body().string();
            JSONObject errorJson = new JSONObject(errorBody);

            AppLogger.logMessage("API Call " + errorBody, null);
            runOnUiThread(() -> Toast.makeText(this, errorBody, Toast.LENGTH_SHORT).show());

            if (errorJson.has("code")) {
                String code = errorJson.getString("code");
                if (code.equalsIgnoreCase("AUTH003")) {
                    SessionManager.refreshTokenIfExpired(true);
                }
            }
        } catch (Exception exp) {
            AppLogger.logMessage(exp.getMessage(), exp);
        }
    }

    /**
     * Appends one ICE server per entry: entries without "username" are used with their urls alone,
     * while the others also need "credential" and use the secure TLS certificate policy. A
     * JSONException stops the loop and keeps the servers added before the bad entry.
     */
    public final void parseIceServers(JSONArray jsonArray) {
        try {
            PeerConnection.TlsCertPolicy tlsCertPolicy = PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE;
            int i = 0;
            while (i < jsonArray.length()) {
                JSONObject jsonObject_ice = (JSONObject) jsonArray.get(i);
                if (!jsonObject_ice.has("username")) {

                    PeerConnection.IceServer peerIceServer = PeerConnection.IceServer.builder(jsonObject_ice.getString("urls")).createIceServer();

                    iceServers.add(peerIceServer);
                } else {
                    PeerConnection.IceServer peerIceServer =
                            PeerConnection.IceServer
                                    .builder(jsonObject_ice.getString("urls"))
                                    .setUsername(jsonObject_ice.getString("username"))
                                    .setPassword(jsonObject_ice.getString("credential"))
                                    .setTlsCertPolicy(tlsCertPolicy)
                                    .createIceServer();
                    iceServers.add(peerIceServer);
                }
                i++;
            }

        } catch (JSONException jsonException) {
            AppLogger.logMessage("erro in ICE servers " + jsonException.getMessage(), jsonException);
        }
    }

    /**
     * Creates the EGL context once and keeps it for the renderer, codec factories, capture helper
     * and remote fragments. Only video calls initialise the local renderer, which is drawn as a
     * media overlay above other surfaces.
     */
    public final void initLocalVideo() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }

        if (videoCall) {
            localVideoView.init(eglBase.getEglBaseContext(), null);
            localVideoView.setZOrderMediaOverlay(true);
        }
    }

    /**
     * Tries front cameras first and then the others, returning the first capturer that is created,
     * or null when no camera opens.
     */
    public final VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        final String tag = "CallActivitySfu";

        Logging.d(tag, "Looking for front facing cameras.");
        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(tag, "Creating front facing camera capturer.");
                CameraVideoCapturer capturer = enumerator.createCapturer(deviceName, null);

                if (capturer != null) {
                    return capturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(tag, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(tag, "Creating other camera capturer.");
                CameraVideoCapturer capturer = enumerator.createCapturer(deviceName, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        return null;
    }

    /**
     * Enters picture-in-picture with the display's own aspect ratio: a 1080x2400 display gives
     * 1080/2400, about 0.45. The platform only accepts ratios between 1:2.39 and 2.39:1.
     */
    public void enterPip() {
        // Get the current display metrics
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int x = size.x, y = size.y;
        // Determine the aspect ratio of the device
        Rational aspectRatio = new Rational(x, y);

        // Create the PIP parameters with the correct aspect ratio
        PictureInPictureParams.Builder pictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
        pictureInPictureParamsBuilder.setAspectRatio(aspectRatio).build();

        enterPictureInPictureMode(pictureInPictureParamsBuilder.build());
    }

    /**
     * Null until the first onCreate.
     */
    public static CallController getCallController() {
        return callController;
    }

    /**
     * Invites more people into the running meeting. It first calls joinMeeting on the controller
     * and sends each guest an invitation over signalling. It then posts the guests' user parts,
     * the meeting id, the static room id and the decrypted password to the participant endpoint.
     * The call blocks, so callers run it on a worker thread; a non-2xx response is logged and
     * triggers a token refresh on AUTH003.
     */
    public static void inviteParticipants(final String meetingId, String meetingPassword, List<String> guestIds, boolean video) {
        callController.joinMeeting();
        Response response;
        try {

            String baseUrl = PreferenceStore.getString(GIMApplication.getInstance(),
                    "turn-auth");
            String url = String.format(baseUrl);

            String participantUrl = url.replace("/turn/access", "/bvcalpha/meeting/participant");

            List<String> usernames = new ArrayList<>();

            for (String contact : guestIds) {
                // Invitations go out before the HTTP request, so guests are invited over
                // signalling even if the request later fails.
                SignallingClient2.getInstance().sendCallInvitationV3(video ? "video" : "audio", contact);
                usernames.add(contact.split("@")[0]);
            }

            JSONObject requestJson = new JSONObject();

            // The stored meeting password is decrypted with the resource key before it is sent.
            String password = EncryptedPayload.decrypt(GIMApplication.getInstance().getString(R.string.cpu_k), meetingPassword);

            requestJson.put("meetingID", meetingId);
            requestJson.put("id", roomId);
            requestJson.put("password", password);
            requestJson.put("call_type", "video");
            requestJson.put("guests", new JSONArray(usernames));

            MediaType json = MediaType.parse("application/json; charset=utf-8");

            RequestBody body = RequestBody.create(json,
                    requestJson.toString());

            OkHttpClient client = new OkHttpClient.Builder()
                    .certificatePinner(DefaultRequestOptions.create())
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(participantUrl)
                    .header("Authorization", "Bearer " + UserSession.getAccessToken())
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .post(body)
                    .build();

            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                JSONObject responseJson = new JSONObject(responseBody);

                response.close();

                if (responseJson.has("status")) {
                    responseJson.getString("status").equalsIgnoreCase("success");
                }
                return;
            }
        } catch (IOException exp) {
            AppLogger.logMessage("TURN CRED RETRIEVE: " + exp.getMessage(), exp);
            return;
        } catch (JSONException exp) {
            AppLogger.logMessage(exp.getMessage(), exp);
            return;
        }

        try {
            String errorBody = response.body().string();
            JSONObject errorJson = new JSONObject(errorBody);

            AppLogger.logMessage("API Call " + errorBody, null);

            if (errorJson.has("code")) {
                String code = errorJson.getString("code");
                if (code.equalsIgnoreCase("AUTH003")) {
                    SessionManager.refreshTokenIfExpired(true);
                }
            }
        } catch (Exception exp) {
            AppLogger.logMessage(exp.getMessage(), exp);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Result of the adapter's participant parsing: infoMap holds peer id to the [name, user id]
     * array, idList holds the user ids for contact lookup, and keyMap is what
     * handleParticipantJoined stores as participantPhotos. The two-argument constructor leaves
     * keyMap null.
     */
    public static class ParticipantData {
        public Map<String, String[]> infoMap;
        public ArrayList<String> idList;
        public Map<String, String> keyMap;

        public ParticipantData(Map<String, String[]> info,
                               ArrayList<String> ids) {
            this.infoMap = info;
            this.idList = ids;
        }

        public ParticipantData(Map<String, String[]> info,
                               ArrayList<String> ids, Map<String, String> keyMap) {
            this.infoMap = info;
            this.idList = ids;
            this.keyMap = keyMap;
        }

        public final Map<String, String> getKeyMap() {
            return this.keyMap;
        }

        /**
         * Returns the same map as getKeyMap as a raw Map, so it can be assigned to
         * participantPhotos; it is null for data built without a key map.
         */
        public static Map getKeyMapFrom(ParticipantData data) {
            return data.getKeyMap();
        }

        public ArrayList<String> getIdList() {
            return idList;
        }

        public Map<String, String[]> getInfoMap() {
            return infoMap;
        }
    }
}
