/*
 * Runs one WebRTC audio or video call screen, from reading the launch intent to tearing the call
 * down. onCreate reads the call extras and wires the views, window flags and phone-state listener,
 * then startCall runs ConnectCallTask. That task creates a meeting when this side dials, or joins
 * an active one otherwise, over HTTPS, and decrypts the reply into SignallingClient2 settings and
 * the iceServers list. Back on the UI thread it builds the PeerConnectionFactory and local tracks
 * and connects signalling. The peer connection is created once SignallingClient2 reports an offer,
 * and remote offers, ICE candidates and participant events arrive through SignallingEvents and are
 * posted to the UI thread. hangUp releases media, renderers, signalling and the shared EGL
 * context, then returns to MainActivity; call timing and meeting state live in the
 * SignallingClient2 singleton.
 */
package in.nic.gimkerala.webrtc;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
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

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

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

import okhttp3.Request;
import app.core.SessionManager;
import okhttp3.RequestBody;
import androidx.core.app.ActivityCompat;
import app.core.EncryptedPayload;
import okhttp3.MediaType;
import com.google.gson.Gson;
import app.core.NotificationHelper;
import androidx.core.content.ContextCompat;
import app.core.OtpSecretHolder;
import app.core.PeerObserver;
import app.core.LoggingSdpObserver;
import okhttp3.Response;
import app.core.PreferenceStore;
import app.core.DefaultRequestOptions;
import okhttp3.OkHttpClient;
import app.core.UserSession;
import app.core.AppLogger;
import app.core.MessageStore2;
import app.core.BaseActivity;

import org.json.JSONArray;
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
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Acts as its own SignallingClient2.SignallingEvents listener, since ConnectCallTask passes this
 * activity to SignallingClient2.connect, and as the click listener for every control button bound
 * in bindViews.
 */
public class CallActivity extends BaseActivity implements View.OnClickListener, SignallingClient2.SignallingEvents {


    private PeerConnectionFactory peerConnectionFactory;
    private VideoCapturer videoCapturer;
    private VideoSource videoSource;
    /**
     * Whether the camera should be capturing. onCreate sets it from the intent's video flag,
     * initMediaAndFactory reads it to decide between startCapture and stopCapture, and the video
     * button flips it.
     */
    private boolean isVideoEnabled = true;
    private AudioSource audioSource;
    private AudioTrack  audioTrack;
    private VideoTrack   videoTrack;
    private SurfaceViewRenderer localVideoView;


    public BroadcastReceiver callEndReceiver;
    /**
     * Looping ringtone that ConnectCallTask starts for the dialling side. It is stopped when ICE
     * connects, on pause, on destroy and on hang-up, each time inside a try so a failed stop is
     * only logged.
     */
    MediaPlayer ringtonePlayer = null;
    /**
     * Static, so isActivityStarted can be asked without an instance; it is true only between
     * onStart and onStop of the most recently started instance.
     */
    private static boolean isStarted=false;

    SensorManager sensorManager;
    Sensor proximitySensor;
    SensorEventListener proximityListener;
    /**
     * Chooses the video branches in media setup, stream handling, lifecycle and teardown; onCreate
     * overwrites the intent's value before any of those run.
     */
    private boolean isVideoCall = false;


    /**
     * Lets other code check whether a call screen is currently visible, without holding a
     * reference to this activity.
     */
    public static boolean isActivityStarted() {
        return isStarted;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted=true;
    }
    @Override
    public void onStop() {
        super.onStop();
        isStarted =false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        /*Remove floating notification*/
        NotificationHelper.cancelCallNotification();
        CoordinatorLayout coordinateLayout =(CoordinatorLayout)findViewById(R.id.coordinate_layout);
        /*Set button Colors*/
        findViewById(R.id.button_call_switch_camera).setBackgroundResource(R.drawable.camera_2);
        findViewById(R.id.button_call_toggle_mic).setBackgroundResource(R.drawable.voice_2);
        findViewById(R.id.button_vid_call).setBackgroundResource(R.drawable.video_2);
        findViewById(R.id.button_vid_toggle_speaker).setBackgroundResource(R.drawable.speaker_2);



        // Call clock text, hidden at first and shown when ICE connects on a video call or when the
        // activity is restored with the reloading extra.
        callTimeView = (TextView) findViewById(R.id.cal_time_vid);


        bottomSheetLayout = (LinearLayout) findViewById(R.id.bottom_sheet_layout);
        // The bottom sheet holds the participant list. Tapping the arrow toggles between expanded
        // and collapsed, and dragging rotates the arrow through onSlide.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheetArrow = (ImageView) findViewById(R.id.bottom_sheet_arrow);
        bottomSheetArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback(){

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // slideOffset runs from 0 when collapsed to 1 when expanded, so the arrow turns
                // from 0 to 180 degrees. For example, a sheet halfway open gives 0.5 * 180 = 90
                // degrees.
                bottomSheetArrow.setRotation(slideOffset * 180);
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {

            }
        });

        final Intent intent = getIntent();


        // b_call_initiator defaults to true when the extra is missing. It picks createMeeting
        // (true) or joinActiveMeeting (false) in ConnectCallTask, sets the "Dialing..." or
        // "Connecting..." text, and decides who plays the ringtone.
        b_call_initiator = intent.getBooleanExtra("b_call_initiator", true);
        b_call_from = intent.getStringExtra("b_from");
        meetingId = intent.getStringExtra("b_call_meeingid");

        b_call_room = intent.getStringExtra("b_call_room");
        meetingPassword = intent.getStringExtra("b_call_password");
        intent.getStringExtra("b_call_signal_type");
        intent.getStringExtra("b_body");
        intent.getLongExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_TIME",0);

        isVideoCall = intent.getBooleanExtra("b_call_type_video", false);



        String altn = intent.getStringExtra("b_call_attributes");
        Map<String, String> attribs = new HashMap<>();
        if(altn!=null && !altn.isEmpty()){
            Gson serializer =  new Gson();
            attribs = serializer.fromJson(altn, Map.class);

        }

       // A "Y" value from the notification's deny action closes signalling and finishes the
       // activity. onCreate returns after finish().
       final String DENY_CALL  = intent.getStringExtra("CANCEL_CALL");
        if(DENY_CALL!=null && "Y".equalsIgnoreCase(DENY_CALL)){

            SignallingClient2.getInstance().close("From Notification");
            AppLogger.logError("Call Denied " + b_call_from, null);
            finish();
            return;

        }

        NotificationHelper.cancelCallNotification();
        // Must run before initEglViews and initMediaAndFactory, because both use localVideoView
        // and remoteVideoView, which are looked up here.
        bindViews();

        // The mask equals the flag set, so exactly these four flags are turned on and no other
        // window flag changes. This lets an incoming call show over the lock screen and wake the
        // display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD       |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED           |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON             |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,

                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD             |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED           |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON             |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a proximity sensor; in that case no
        // proximity listener is built and the later null checks skip unregistering.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A cellular call that starts ringing or goes off-hook ends this call through hangUp,
        // after a toast explains why.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    Toast.makeText(getApplicationContext(), "Phone is Currently in A call", Toast.LENGTH_LONG).show();
                  hangUp("Phone is Currently in A call");
                }
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    Toast.makeText(getApplicationContext(), "Phone is Currently in A call", Toast.LENGTH_LONG).show();
                    hangUp("Phone is Currently in A call CALL_STATE_OFFHOOK");
                }

            }
        };
        // The listener is only registered with READ_PHONE_STATE granted; onResume repeats the same
        // permission check before registering again.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        if (proximitySensor != null) {
            // Darkens the screen while something covers the sensor.
            proximityListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(Sensor arg0, int arg1) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        // A reading of 0 means an object is near, so brightness drops to 0. Any
                        // other reading sets -1, which hands brightness control back to the
                        // system. FLAG_KEEP_SCREEN_ON is kept in both cases so the call screen
                        // does not time out.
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
            };
        }


        // Takes the intent's video flag before isVideoCall is overwritten, so the camera starts
        // only if the caller asked for video.
        isVideoEnabled= isVideoCall;
       isVideoCall = true;

        findViewById(R.id.activity_main).setVisibility(View.VISIBLE);
        callStatusView = (TextView)findViewById(R.id.call_status);
        callStatusView.setVisibility(View.VISIBLE);

        // The speaker starts as on, so the first speaker button press selects the earpiece.
        isSpeakerOn = true;
        callTimeView.setVisibility(View.GONE);
        // Tapping the remote video shows or hides the control overlay (the coordinator layout) so
        // the video can be seen uncovered.
        findViewById(R.id.remote_gl_surface_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(findViewById(R.id.coordinate_layout).getVisibility() == View.VISIBLE){
                    findViewById(R.id.coordinate_layout).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.coordinate_layout).setVisibility(View.VISIBLE);
                }
            }
        });

        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        participantList = (RecyclerView) findViewById(R.id.participant_list);
        participantList.setLayoutManager(layoutManager);
        participantAdapter = new ParticipantAdapter();
        participantList.setAdapter(participantAdapter);
        // Without all four permissions the call waits for onRequestPermissionsResult, which calls
        // startCall. The participant list is set up before this check.
        if (!hasPermissions()) {
            requestPermissions();
            return;
        } else {
            // Without the reloading extra this is a fresh call: the SignallingClient2 timestamp is
            // set as the dial start, which the per-second timer uses for the 60-second no-answer
            // check. With the extra, the views and media are rebuilt with isRestore true, which
            // skips the missing-EGL check and scheduleCallStart.
            if(!intent.hasExtra("reloading")){
                SignallingClient2.getInstance().setTimestamp(System.currentTimeMillis());
                callStatusView.setText( b_call_initiator ? "Dialing...":"Connecting...");
                startCall();
                // Only the answering side posts an ongoing-call notification here. Its bundle
                // carries the caller, the call type and the meeting id from SignallingClient2.
                if(!b_call_initiator){
                    Bundle notifBundle = new Bundle();
                    notifBundle.putString("b_from", b_call_from);

                    notifBundle.putBoolean("b_call_type_video", isVideoCall);
                    notifBundle.putString("room", SignallingClient2.getInstance().getMeetingId());
                    NotificationHelper.showOngoingCallNotification(CallActivity.this, b_call_from, notifBundle);
                }

            }else{
                callStatusView.setText("In Call");
                if(isVideoCall){
                    initEglViews();
                    callTimeView.setVisibility(View.VISIBLE);
                    remoteVideoView.setVisibility(View.VISIBLE);
                    updateLocalPreview(true);

                }
                initMediaAndFactory(true);
            }

        }
    }

    @Override
    public void onDestroy() {
        try {
            if (ringtonePlayer != null) {
                ringtonePlayer.stop();
            }
        }catch(Exception e){
            AppLogger.logError(e.getMessage(),e);
        }

        // Ends the call when the activity is destroyed, so signalling, media and the stored call
        // record are closed even if the screen goes away without the end button.
        if(isVideoCall){
            hangUp("1558");
        }


        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Outside picture-in-picture the local stream is removed while paused, so no media is
        // sent, and onResume adds it back. In picture-in-picture the stream stays attached so the
        // call continues in the small window. Below API 24 there is no picture-in-picture check,
        // so the stream is always removed.
        if (isVideoCall) {

                if (peerConnection != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (!isInPictureInPictureMode())
                            peerConnection.removeStream(localStream);
                    } else
                        peerConnection.removeStream(localStream);
                }
        }

        try{
            if(sensorManager!=null && proximityListener!=null)
                sensorManager.unregisterListener(proximityListener);
        }catch(Exception e) {
            AppLogger.logError(e.getMessage(),e);
        }
        // purge only drops cancelled tasks and leaves this Timer in place; onResume schedules a
        // fresh task on a new Timer.
        try{
            callTimer.purge();
            callTimerTask.cancel();
        }catch(Exception exe){
            AppLogger.logError(exe.getMessage(),exe);
        }

        // The listener registered in onCreate is removed here and registered again in
        // onResume.
        try{
            telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
        }catch(Exception exe){
            AppLogger.logError(exe.getMessage(),exe);
        }

        try{

            if (ringtonePlayer != null) {
                ringtonePlayer.stop();
            }
        }catch(Exception exe){
            AppLogger.logError(exe.getMessage(),exe);
        }


        // unregisterReceiver throws when the receiver was never registered; that exception is
        // caught and logged so the rest of onPause is not affected.
        try{
            this.unregisterReceiver(callEndReceiver);

        }catch(Exception exe){
            AppLogger.logError(exe.getMessage(),exe);
        }

    }

    @Override
    public void onResume() {
        super.onResume();


        if (peerConnection != null) {
            // Re-attaches the local stream that onPause removed.
            peerConnection.addStream(isVideoCall?localStream:null);
        }

        if (telephonyManager != null && phoneStateListener != null
                && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }


        // Runs once per second on the UI thread. It computes the elapsed time from the
        // SignallingClient2 timestamp, which is the dial start at first and is reset when ICE
        // connects.
        callTimerTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        long durationInMillis = System.currentTimeMillis() - SignallingClient2.getInstance().getTimestamp();
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(durationInMillis);
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationInMillis);

                        if (b_call_initiator && (seconds < 60 || isTimeoutDisabled)) {
                            long elapsedInSlot = seconds % 15;
                        }
                        // After more than 60 seconds with an empty participant list, the status
                        // shows that the other side could not be reached. The call is not ended
                        // here.
                        if(seconds>60 && SignallingClient2.getInstance().getParticipants().size()==0){
                            callStatusView.setText("Unable to contact other user");
                            showCallStatus("Unable to contact other user");
                        }

                        // The clock is only written once sfu is enabled, which happens when ICE
                        // connects. For example, 75 000 ms gives minutes 1 and seconds 75 % 60 =
                        // 15, shown as "01 : 15 ".
                        if(SignallingClient2.getInstance().isSfuEnabled()){
                            String dup1 = String.format("%02d : %02d ", minutes, seconds % 60);
                            callTimeView.setText(dup1);
                        }
                    }
                });

            }
        };
        callTimer = new Timer();
        // A delay of 0 and a period of 1000 ms make the first tick immediate and later ticks one
        // second apart.
        callTimer.schedule(callTimerTask, 0, 1000);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("RESTORING","TRUE");
        super.onSaveInstanceState(outState);



    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 399 returns a comma-separated list of contact ids in EXTRA_CONTACT_JID.
        // inviteParticipants runs on a new thread because its OkHttp execute call blocks.
        if(resultCode == RESULT_OK && requestCode == 399) {
            String numbers = data.getStringExtra("EXTRA_CONTACT_JID");

            if( numbers!=null && !numbers.isEmpty() ){

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        inviteParticipants(SignallingClient2.getInstance().getMeetingId(), SignallingClient2.getInstance().getPassword(), Arrays.asList(numbers.split(",")));
                    }
                }).start();

            }

        }
    }

    /**
     * Picture-in-picture hides the controls and status bar so only video shows. Leaving it sets
     * finishTaskOnExit, so a later finish() removes the whole task rather than only this activity.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            findViewById(R.id.coordinate_layout).setVisibility(View.GONE);
            findViewById(R.id.layout_status).setVisibility(View.GONE);
        } else {
            finishTaskOnExit=true;
            findViewById(R.id.coordinate_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_status).setVisibility(View.VISIBLE);
        }
    }
    private LinearLayout bottomSheetLayout;
    RecyclerView participantList;
    private BottomSheetBehavior bottomSheetBehavior;
    private ImageView bottomSheetArrow;

    private RecyclerView.LayoutManager layoutManager;

    private TextView callTimeView;
    private TextView callStatusView;

    private View view;
    private View switchCameraButton;
    private View toggleMicButton;

    /**
     * Routes audio between speaker and earpiece. It is created in initMediaAndFactory and stopped
     * and cleared in hangUp.
     */
    public  AppRTCAudioManager audioManager;


    /**
     * Created by createPeerConnection once an offer is reported, and disposed in hangUp. Callbacks
     * such as onIce and handleRemoteOffer use it directly, so they need it to exist.
     */
    PeerConnection peerConnection;
    MediaConstraints sdpConstraints;



    SurfaceViewRenderer remoteVideoView;


    /**
     * Holds the audio track and, for video calls, the video track. It is built in addLocalStream
     * and removed and re-added around pause and resume.
     */
    MediaStream localStream;



    private boolean b_call_initiator;
    private String b_call_from="";

    private String meetingPassword="";
    private String meetingId="";
    private String b_call_room="";



    MediaConstraints audioConstraints;


    /**
     * Filled by parseIceServers from the decrypted meeting details. onPostExecute treats an empty
     * list as a failed setup and finishes the activity.
     */
    private List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();

    private boolean isMicEnabled= true;

    private boolean isSpeakerOn=false;
    boolean isFrontCamera = true;
    private Timer callTimer = new Timer();
    private TimerTask callTimerTask;
    private boolean isTimeoutDisabled=false;


    private TelephonyManager telephonyManager=null;
    private PhoneStateListener phoneStateListener;
    /**
     * Created during construction on the main thread, so the runnables posted by
     * updateParticipants touch the adapter on the main thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Attaches the remote track to its renderer without mirroring, then shrinks the local preview
     * into the corner. Errors are logged and do not end the call.
     */
    private void showRemoteVideo(VideoTrack remoteVideoTrack) {
        try {
            remoteVideoView.setVisibility(View.VISIBLE);
            remoteVideoView.setMirror(false);
            remoteVideoTrack.addSink(remoteVideoView);

            updateLocalPreview(true);
        }catch(Exception exe){
            AppLogger.logError(exe.getMessage(),exe);
        }

    }

    /**
     * Sets the remote SDP offer and then creates an answer through doAnswer. If peerConnection is
     * still null, the resulting exception is caught by the generic handler and only logged.
     */
    public void handleRemoteOffer(JSONObject data){

        try {
            peerConnection.setRemoteDescription(new LoggingSdpObserver("localSetRemote"),
                    new SessionDescription(SessionDescription.Type.OFFER,
                            data.getString("sdp")));
            doAnswer();
            updateLocalPreview(true);
        } catch (JSONException e) {
            AppLogger.logError(e.getMessage(), e);
        }catch(Exception exe){
            AppLogger.logError(exe.getMessage(), exe);
        }
    }


    /**
     * Called from the signalling side, so the peer-connection work is posted to the UI thread.
     */
    @Override
    public void onOffer(final JSONObject data, boolean isGroup) {

        showCallStatus("Ringing..");
        runOnUiThread(() -> handleRemoteOffer(data));

    }

    @Override
    public void onAnswer(JSONObject data, boolean isGroup) {

    }

    /**
     * Upserts the participant before reading the name for the toast. If "name" is missing, the
     * list is still updated and the JSONException is swallowed.
     */
    private void onParticipantJoined2(JSONObject object){
        try {
            callStatusView.setText("In Call");

            participantAdapter.upsertContact(object);
            participantAdapter.notifyDataSetChanged();
            Toast.makeText(this, object.getString("name") + " joined", Toast.LENGTH_SHORT).show();

        } catch (JSONException e) {
        }
    }
    /**
     * Removes the participant and refreshes the list. As when joining, a missing "name" only skips
     * the toast.
     */
    private void onParticipantLeft2(JSONObject object){

        try {
            participantAdapter.removeContact(object);
            participantAdapter.notifyDataSetChanged();
            Toast.makeText(this, object.getString("name") + " left", Toast.LENGTH_SHORT).show();

        } catch (JSONException e) {
        }

    }
    @Override
    public void onParticipantLeft(JSONObject object) {
        runOnUiThread(() -> onParticipantLeft2(object));

    }

    @Override
    public void onParticipantJoined(JSONObject object) {
        runOnUiThread(() -> onParticipantJoined2(object));
    }
    /**
     * Hands the array to a new thread, which posts it back to the main thread 400 ms later through
     * mainHandler, where the adapter is updated.
     */
    @Override
    public void onParticipants(JSONArray participants) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateParticipants(participants);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    @Override
    public void onCustomEvent(JSONObject data, String eventType) {
    }
    public void updateParticipants(JSONArray participants){
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    participantAdapter.addContacts(participants);
                    participantAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                }

            }
        }, 400);
    }

    /**
     * Builds a remote candidate from the sdpMid, sdpMLineIndex and candidate fields. A missing
     * field is logged and that candidate is dropped.
     */
    @Override
    public void onIce(JSONObject data, boolean isGroup) {
        try {
            peerConnection.addIceCandidate(
                    new IceCandidate(data.getString("sdpMid"),
                            data.getInt("sdpMLineIndex"),
                            data.getString("candidate")));
        } catch (JSONException e) {
            AppLogger.logError(e.getMessage(), e);
        }
    }

    /**
     * As soon as signalling connects, this device reports that it is ready.
     */
    @Override
    public void onConnected() {
        SignallingClient2.getInstance().sendDeviceReady();
    }

    @Override
    public void onAlone(){
        runOnUiThread(() -> showParticipantsLeft());
    }


    private void showParticipantsLeft(){
        Toast.makeText(CallActivity.this, "All Participants Left", Toast.LENGTH_SHORT).show();
        callStatusView.setText("Participants left");
    }
    /**
     * Runs at most once per SignallingClient2 instance, because eventsHandled is set here. It
     * waits until an offer has been reported. The offer is created only if SignallingClient2 says
     * the call has started; otherwise the peer connection waits for the remote offer.
     */
    private void startAudioCallIfReady() {
        if (SignallingClient2.getInstance().eventsHandled || !SignallingClient2.getInstance().offerReceived)
            return;

        createPeerConnection();
        SignallingClient2.getInstance().eventsHandled = true;
        if(SignallingClient2.getInstance().started) {
            doCall();
        }


    }

    /**
     * Same as the audio path but also waits for videoTrack, so a call from scheduleCallStart
     * before initMediaAndFactory has built the track returns without marking events as handled.
     */
    private void startVideoCallIfReady() {
        if (SignallingClient2.getInstance().eventsHandled || videoTrack == null || !SignallingClient2.getInstance().offerReceived)
            return;

        createPeerConnection();
        SignallingClient2.getInstance().eventsHandled = true;
        if(SignallingClient2.getInstance().started) {
            doCall();
        }


    }
    /**
     * Below API 23 permissions are granted at install, so this returns true. From API 33 the
     * storage permission is not checked and counts as granted.
     */
    public boolean hasPermissions() {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
            int audioPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
            int phonePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            int readFileops = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

            permissionGranted = cameraPermission == PackageManager.PERMISSION_GRANTED && audioPermission == PackageManager.PERMISSION_GRANTED && phonePermission == PackageManager.PERMISSION_GRANTED && readFileops == PackageManager.PERMISSION_GRANTED;
        }
        return permissionGranted;
    }

    /**
     * Requests permissions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions() {
        // The array order (camera, audio, phone state, storage) matches the grantResults indexes
        // read in onRequestPermissionsResult under request code 477.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, 477);
        }
    }

    /**
     * The EGL context has to exist before ConnectCallTask finishes, because its onPostExecute
     * builds codec factories and renderers from it.
     */
    private void startCall() {
        initEglViews();
        new ConnectCallTask().execute(new String[]{b_call_initiator?"Y":"N",b_call_from});
    }

    private void endCallNoOne() {
        hangUp("No where");
    }


    /**
     * Set when picture-in-picture is left, so that finish() also removes the task from recents.
     */
    private boolean finishTaskOnExit = false;

    @Override
    public void finish() {

        if(finishTaskOnExit){
            finishAndRemoveTask();
        }else {
            super.finish();
        }
    }

    /**
     * Uses the full display size as the aspect ratio, so the small window matches the screen
     * shape. For example, 1080 by 1920 gives 1080/1920 = 0.5625.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void enterPipMode()
    {
        Display d = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        int width = p.x;
        int height = p.y;

        Rational ratio = new Rational(width, height);
        PictureInPictureParams.Builder pip_Builder = new PictureInPictureParams.Builder();
        pip_Builder.setAspectRatio(ratio).build();
        enterPictureInPictureMode(pip_Builder.build());
    }


    /**
     * super is not called, so Back never closes the call screen. From API 26 it shrinks the call
     * into picture-in-picture; below that it does nothing.
     */
    @Override
    public void onBackPressed() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPipMode();
        }
    }

    /**
     * Pressing Home or switching apps also moves an ongoing call into picture-in-picture from API
     * 26.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPipMode();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Index 0 is camera, 1 audio, 2 phone state and 3 storage, matching the array in
        // requestPermissions. Storage counts as granted from API 33. Any denial shows a toast and
        // finishes; otherwise the call starts.
        if (requestCode == 477&&grantResults.length > 0) {

            boolean cameraPermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean audioPermissionGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            boolean phonePermissionGranted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
            boolean readFileops = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || grantResults[3] == PackageManager.PERMISSION_GRANTED;

            if (!cameraPermissionGranted
                    || !audioPermissionGranted
                    || !phonePermissionGranted
                    || !readFileops
                    ) {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
                finish();
                return;
            }else{
                startCall();
            }


        }
    }


    /**
     * Front cameras are tried first and any other camera after. null means no camera could be
     * opened, and then the video source gets no frames.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d("CallActivity", "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d("CallActivity", "Creating front facing camera capturer.");
                final VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d("CallActivity", "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d("CallActivity", "Creating other camera capturer.");
                final VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }


    /**
     * One EGL context shared by both renderers, the codec factories and the capture thread. It is
     * created once in initEglViews and released in hangUp.
     */
    EglBase eglBase;

    /**
     * isFrontCamera is flipped when the switch is requested, not when it completes, because no
     * completion handler is passed; onClick picks the camera icon from it.
     */
    public void switchCamera2() {
        if (videoCapturer instanceof CameraVideoCapturer) {
            isFrontCamera = !isFrontCamera;
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
            cameraVideoCapturer.switchCamera(null); // Toggle between front and back cameras
        }
    }
    /**
     * Builds the invite URL from the stored turn-auth URL by replacing "/turn/access" with
     * "/bvc/meeting/participant". Each contact gets a signalling invitation, and its id is cut at
     * '@' for the guest list, so "abc@xyz" becomes "abc".
     */
    public void inviteParticipants(String callerId, String callerPwd, List<String> toCallerId) {
        try {
            String turnSrv = PreferenceStore.getString(GIMApplication.getInstance(), "turn-auth");
            String format = String.format(turnSrv);
            String url = format.replace("/turn/access", "/bvc/meeting/participant");

            List<String> callToList = new ArrayList<>();
            for(String c : toCallerId){
                SignallingClient2.getInstance().sendCallInvitationV2(isVideoCall?"video":"audio", c);
                String formm = c.split("@")[0];
                callToList.add(formm);
            }

            JSONObject jsonObject = new JSONObject();
            // The meeting password is encrypted with EncryptedPayload before it is put into the
            // request body.
            String pwd = EncryptedPayload.encrypt(GIMApplication.getInstance().getString(R.string.cpu_k), callerPwd);
            jsonObject.put("meetingID", callerId);
            jsonObject.put("id", b_call_room);
            jsonObject.put("password", pwd);
            jsonObject.put("call_type", "video");
            jsonObject.put("guests", new JSONArray(callToList));

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(mediaType, jsonObject.toString());
            // The client uses pinned certificates, 10 s connect and read timeouts and a 15 s write
            // timeout, and authenticates with the session's bearer token. execute blocks, so this
            // method must run off the main thread.
            Response response = (new OkHttpClient.Builder()).certificatePinner(DefaultRequestOptions.create())
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .build()
                    .newCall((new Request.Builder()).url(url)
                            .header("Authorization", "Bearer " + UserSession.getToken())
                            .header("Content-Type", "application/json")
                            .header("Accept", "application/json")
                            .post(requestBody)
                            .build())
                    .execute();

            // On success the body is parsed and its status read but nothing depends on it. On
            // failure an AUTH003 code triggers a token refresh, and the invitation is not retried.
            if (response.isSuccessful()) {

                String strData = response.body().string();
                JSONObject contObj = new JSONObject(strData);
                response.close();
                if (contObj.has("status")) {
                    contObj.getString("status");
                }
            } else {
                try {
                    String strData = response.body().string();
                    JSONObject contObj = new JSONObject(strData);
                    AppLogger.logError("API Call " + strData, null);
                    if (contObj.has("code")) {
                        String code = contObj.getString("code");
                        if (code.equalsIgnoreCase("AUTH003")) {
                            SessionManager.refreshTokenIfExpired(true);
                        }
                    }
                } catch (Exception ef) {
                    AppLogger.logError(ef.getMessage(), ef);
                }
            }
        } catch (JSONException e) {
            AppLogger.logError(e.getMessage(), e);
        }catch(IOException ex){
            AppLogger.logError("TURN CRED RETRIEVE: " + ex.getMessage(), ex);
        }

    }

    /**
     * Joins an existing meeting with the intent's meeting id and password. A "success" status with
     * a data object passes meeting_detail to handleMeetingDetails, which fills iceServers for
     * onPostExecute; any other outcome leaves iceServers empty.
     */
    public void joinActiveMeeting() {
        try {
            String turnSrv = PreferenceStore.getString(GIMApplication.getInstance(), "turn-auth");
            String format = String.format(turnSrv);
            String url = format.replace("/turn/access", "/bvc/meeting/join/active");


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("meetingID", meetingId);
            jsonObject.put("password", meetingPassword);

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(mediaType, jsonObject.toString());
            Response response = (new OkHttpClient.Builder()).certificatePinner(DefaultRequestOptions.create())
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .build()
                    .newCall((new Request.Builder()).url(url)
                            .header("Authorization", "Bearer " + UserSession.getToken())
                            .header("Content-Type", "application/json")
                            .header("Accept", "application/json")
                            .post(requestBody)
                            .build())
                    .execute();

            if (response.isSuccessful()) {

                String strData = response.body().string();
                JSONObject contObj = new JSONObject(strData);
                response.close();
                if (contObj.has("status")) {
                    String status = contObj.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        if(contObj.has("data")){
                            JSONObject newObj = contObj.getJSONObject("data");
                            String cred = newObj.getString("meeting_detail");
                            handleMeetingDetails(cred);
                        }

                    }
                }
            } else {
                try {
                    String strData = response.body().string();
                    JSONObject contObj = new JSONObject(strData);
                    AppLogger.logError("API Call " + strData, null);
                    if (contObj.has("code")) {
                        String code = contObj.getString("code");
                        if (code.equalsIgnoreCase("AUTH003")) {
                            SessionManager.refreshTokenIfExpired(true);
                        }
                    }
                } catch (Exception ef) {
                    AppLogger.logError(ef.getMessage(), ef);
                }
            }
        } catch (JSONException e) {
            AppLogger.logError(e.getMessage(), e);
        }catch(IOException ex){
            AppLogger.logError("TURN CRED RETRIEVE: " + ex.getMessage(), ex);
        }
    }
    /**
     * Creates a new meeting whose guests are the comma-separated ids in b_call_from, each cut at
     * '@'. Only after the meeting details have configured SignallingClient2 does it send
     * invitations and record an outgoing group call for each recipient.
     */
    public void createMeeting(){
        try {
            String turnSrv = PreferenceStore.getString(GIMApplication.getInstance(), "turn-auth");
            String format = String.format(turnSrv);
            String url = format.replace("/turn/access", "/bvc/meeting");

            List<String> callToList = new ArrayList<>();
            for(String c : b_call_from.split(",")){
                String form = c.split("@")[0];
                callToList.add(form);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("call_type", "video");
            jsonObject.put("title", UserSession.getDisplayName()+"'s meeting");
            jsonObject.put("guests", new JSONArray(callToList));

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(mediaType, jsonObject.toString());
            Response response = (new OkHttpClient.Builder()).certificatePinner(DefaultRequestOptions.create())
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .build()
                    .newCall((new Request.Builder()).url(url)
                            .header("Authorization", "Bearer " + UserSession.getToken())
                            .header("Content-Type", "application/json")
                            .header("Accept", "application/json")
                            .post(requestBody)
                            .build())
                    .execute();

            if (response.isSuccessful()) {

                String strData = response.body().string();
                JSONObject contObj = new JSONObject(strData);
                response.close();
                if (contObj.has("status")) {
                    String status = contObj.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        if(contObj.has("data")){
                            JSONObject newObj = contObj.getJSONObject("data");
                            String cred = newObj.getString("meeting_detail");
                            handleMeetingDetails(cred);

                            // "hh:mm a" uses a 12-hour clock with a marker, so 14:05 is stored as
                            // "02:05 PM" in the call-log text.
                            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("hh:mm a");
                            long call_time = System.currentTimeMillis();

                            MessageStore2 messageStore = new MessageStore2(GIMApplication.getInstance());
                            for(String t : b_call_from.split(",")) {
                                SignallingClient2.getInstance().sendCallInvitationV2(isVideoCall ? "video" : "audio", t);
                                messageStore.insertCallActivity(t,SignallingClient2.getInstance().getRoomId() ,"V","O", "A", "Outgoing Group Call @ "+ simpleDateFormat.format(new Date(call_time)), call_time,"Y");
                            }
                        }

                    }
                }
            } else {
                try {
                    String strData = response.body().string();
                    JSONObject contObj = new JSONObject(strData);
                    AppLogger.logError("API Call " + strData, null);
                    if (contObj.has("code")) {
                        String code = contObj.getString("code");
                        if (code.equalsIgnoreCase("AUTH003")) {
                            SessionManager.refreshTokenIfExpired(true);
                        }
                    }
                } catch (Exception ef) {
                    AppLogger.logError(ef.getMessage(), ef);
                }
            }
        } catch (JSONException e) {
            AppLogger.logError(e.getMessage(), e);
        }catch(IOException ex){
            AppLogger.logError("TURN CRED RETRIEVE: " + ex.getMessage(), ex);
        }
    }



    /**
     * Needs peerConnectionFactory, the audio track and, for video, videoTrack from
     * initMediaAndFactory, and peerConnection from createPeerConnection, which calls this last.
     * The strings "102", "101" and "100" are only stream and track labels.
     */
    private void addLocalStream(){
        localStream = peerConnectionFactory.createLocalMediaStream("102");
        localStream.addTrack(audioTrack);
        if (isVideoCall)
        {
            localStream.addTrack(videoTrack);
        }

        peerConnection.addStream(localStream);
    }
    /**
     * Order matters here. The audio manager and audio device module come first,
     * PeerConnectionFactory.initialize must run before the builder, and the codec factories need
     * eglBase from initEglViews. isRestore skips the missing-EGL hang-up and the final
     * scheduleCallStart.
     */
    public void initMediaAndFactory(boolean isRestore) {

        audioManager = AppRTCAudioManager.create(getApplicationContext(), isVideoCall);
        audioManager.start(new AppRTCAudioManager.AudioDeviceListener() {
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice device, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioDevicesChanged(device, availableAudioDevices);
            }
        });

        AudioDeviceModule adm = JavaAudioDeviceModule.builder(getApplicationContext())
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule();

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                        .setFieldTrials(null)
                        .setEnableInternalTracer(true)
                        .createInitializationOptions()
        );

        // On a fresh call without an EGL context the call is ended through hangUp, posted to the
        // UI thread.
        if(eglBase==null  && !isRestore){
            runOnUiThread(()->
                    CallActivity.this.endCallNoOne()
            );
        }


        PeerConnectionFactory.Builder factoryBuilder;

        // Codec name prefixes passed to the encoder factory as the first argument.
        List<String> hardwareEnabledVendors = Arrays.asList("OMX.rk", "OMX.IMG", "OMX.amlogic", "OMX.realtek", "OMX.MTK", "OMX.intel", "OMX.k3", "OMX.MARWELL", "OMX.allwinner", "OMX.qcom", "OMX.SEC");



        if(isVideoCall) {
            VideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                    hardwareEnabledVendors,
                    eglBase.getEglBaseContext(),
                    true,  // Enable Intel VP8 encoder
                    true   // Enable H.264 high profile
            );

            VideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

            // Create factory with updated encoder and decoder factories
             factoryBuilder  = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setAudioDeviceModule(adm)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory);


             // Logs every encoder and decoder codec the factories offer, to help diagnose codec
             // mismatches between devices.
             for (VideoCodecInfo sdccf1 : encoderFactory.getSupportedCodecs() ) {
                 AppLogger.log("SignallingClient - Encoder  " ,sdccf1.name, null );
             }

             for (VideoCodecInfo sdccf1 : decoderFactory.getSupportedCodecs() ) {
                 AppLogger.log("SignallingClient - Decoder  " ,sdccf1.name, null );
             }

        }else{
            factoryBuilder  = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setAudioDeviceModule(adm)
                    .setVideoEncoderFactory(null)
                    .setVideoDecoderFactory(null);

        }
        peerConnectionFactory = factoryBuilder.createPeerConnectionFactory();
        adm.release();


        audioConstraints = new MediaConstraints();
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        audioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);

        if(isVideoCall){
            // Camera1Enumerator(false) makes the capturer deliver frames as byte buffers rather
            // than textures. A null capturer leaves the track without frames, but the preview sink
            // is still attached.
            videoCapturer = createCameraCapturer(new Camera1Enumerator(false));
            MediaConstraints videoConstraints2 = new MediaConstraints();
            videoSource = peerConnectionFactory.createVideoSource(false);
            // When no capturer was found, videoSource exists but receives no frames.
            videoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);
            if (videoCapturer != null) {
                SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());

                // Captures at 320x240 and 7 frames per second when video is enabled. Otherwise
                // stopCapture runs on a capturer that was never started, and an interruption is
                // ignored.
                if(this.isVideoEnabled)
                    videoCapturer.startCapture(320, 240, 7);
                else{
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                    }
                }
            }

            localVideoView.setVisibility(View.VISIBLE);
            videoTrack.addSink(localVideoView);

            // The local preview is mirrored like a selfie view. The remote mirror set here is
            // turned off again in showRemoteVideo when the remote track arrives.
            localVideoView.setMirror(true);
            remoteVideoView.setMirror(true);
        }



        // Repeated calls are harmless because startAudioCallIfReady and startVideoCallIfReady
        // return once eventsHandled is set; onPostExecute also calls scheduleCallStart after this.
        if(SignallingClient2.getInstance().started && !isRestore) {
            scheduleCallStart();
        }
    }


    /**
     * Decrypts meeting_detail with the app key resource and the stored MY_PRI_KEY. It reads
     * meetingID, an optional password and id, then token and server to configure
     * SignallingClient2, and then the ICE servers. The intent's password is used when the
     * decrypted one is empty. A JSON error is swallowed, so fields parsed before it keep their
     * effect. The result is always "".
     */
    public String handleMeetingDetails(String data) {
        OtpSecretHolder enc = new OtpSecretHolder(data, GIMApplication.getInstance().getString(R.string.cpu_k), PreferenceStore.getString(GIMApplication.getInstance(), "MY_PRI_KEY").trim());
        if (enc.isValid()) {
            try {
                JSONObject cred = new JSONObject(enc.getDecryptedValue());

                String meetingID = cred.getString("meetingID");
                String password = "";
                if (cred.has("password")) {
                    password = cred.getString("password");
                }

                if(cred.has("id") && !cred.getString("id").isEmpty()){
                    b_call_room = cred.getString("id");
                }



                if(this.meetingPassword!=null && !this.meetingPassword.isEmpty() &&
                    (password==null || password.isEmpty())
                ){
                    password = this.meetingPassword;
                }
                String authToken = cred.getString("token");
                String serverUrl = cred.getString("server");

                SignallingClient2.getInstance().configure(serverUrl, b_call_room, meetingID, password, authToken, isVideoCall);


                JSONArray iceServersArray = cred.getJSONArray("iceServers");
                parseIceServers(iceServersArray);
                String user = cred.getString("role");
                String type = cred.getString("type");
                String parts = cred.getString("participantCount");
                String codecInfo = cred.getString("config");
                JSONObject codec = new JSONObject(codecInfo);

            } catch (JSONException ee) {

            }
            AppLogger.logError("ss", null);
        }

        return "";
    }
    /**
     * Posts to the UI thread so that both start paths touch the peer connection and views there,
     * whichever thread calls this.
     */
    public void scheduleCallStart(){
        if(isVideoCall){
            runOnUiThread(()->CallActivity.this.startVideoCallIfReady());

        }else{
            runOnUiThread(()->CallActivity.this.startAudioCallIfReady());
        }

    }

    /**
     * Each locally gathered candidate is sent straight to the signalling server.
     */
    public void onLocalIceCandidate(IceCandidate mIceCandidate){
        SignallingClient2.getInstance().sendLocalIce(mIceCandidate);
    }


    /**
     * The flag only flips when an audio track exists. The first press mutes, because isMicEnabled
     * starts true, and the returned value drives the mic icon in onClick.
     */
    public boolean toggleMic(){


        if (audioTrack != null) {
            isMicEnabled = !this.isMicEnabled;
            audioTrack.setEnabled(isMicEnabled);
        }
        return isMicEnabled;

    }

    /**
     * Flips isSpeakerOn and routes audio to the speakerphone or the earpiece. With no audio
     * manager the state stays the same, so the icon does not change.
     */
    public boolean toggleSpeaker() {
        if (audioManager != null) {
            isSpeakerOn = !isSpeakerOn;
            audioManager.selectAudioDevice(isSpeakerOn ? AppRTCAudioManager.AudioDevice.SPEAKER_PHONE
                    : AppRTCAudioManager.AudioDevice.EARPIECE);
        }
        return isSpeakerOn;
    }


    private void onAudioDevicesChanged(
            final AppRTCAudioManager.AudioDevice audioDevice, final java.util.Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
    }

    /**
     * The offer asks to receive audio always, and video only on video calls. A successful offer is
     * set as the local description.
     */
    public void doCall() {
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", isVideoCall ? "true" : "false"));
        peerConnection.createOffer(new LoggingSdpObserver("localCreateOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                CallActivity.this.peerConnection.setLocalDescription(new LoggingSdpObserver("localSetLocalDesc"), sessionDescription);
            }
        }, sdpConstraints);
    }

    /**
     * Uses the iceServers parsed from the meeting details. TCP candidates are off, all media is
     * bundled over one transport with RTCP multiplexing required, gathering continues after the
     * first candidates, and the certificate uses ECDSA keys.
     */
    private void createPeerConnection() {

        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);
        // TCP candidates are only useful when connecting to a server that supports
        // ICE-TCP.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // Use ECDSA encryption.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, new PeerObserver("localPeerCreation") {
            @Override
            public void onAddStream(MediaStream mediaStream) {
                super.onAddStream(mediaStream);
                CallActivity.this.handleRemoteStream(mediaStream);
            }



            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                CallActivity.this.onLocalIceCandidate(iceCandidate);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

                // On connection the timestamp is reset, so the clock counts talk time rather than
                // dial time, and sfu is enabled so the timer shows the clock. The ringtone is
                // stopped and the stored call record is marked "A" with the connect time.
                if(iceConnectionState == PeerConnection.IceConnectionState.CONNECTED || iceConnectionState == PeerConnection.IceConnectionState.COMPLETED ) {
                    showCallStatus("Connected.");
                    SignallingClient2.getInstance().setTimestamp(System.currentTimeMillis());
                    SignallingClient2.getInstance().setSfuEnabled(true);
                    try {
                        if (ringtonePlayer != null) {
                            ringtonePlayer.stop();
                        }
                    } catch (Exception e) {
                        AppLogger.logError(e.getMessage(), e);
                    }

                        MessageStore2 messageStore = new MessageStore2(GIMApplication.getInstance());
                        messageStore.updateCallStatus(b_call_from, SignallingClient2.getInstance().getRoomId(), "A", SignallingClient2.getInstance().getTimestamp());


                    runOnUiThread(() -> showInCall());
                }else if(iceConnectionState == PeerConnection.IceConnectionState.FAILED || iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED ){


                    runOnUiThread(() -> showDisconnected());
                }

            }

            private void showDisconnected(){

                callStatusView.setText("Disconnected");
            }
            private void showInCall(){
                callStatusView.setText("In Call");
                if(isVideoCall)
                    callTimeView.setVisibility(View.VISIBLE);

            }
        });
        // The local stream is attached last, after the connection exists, and before any offer or
        // answer is created.
        addLocalStream();
    }
    private void updateLocalPreview(boolean isFinish){
        runOnUiThread(() ->updateLocalPreviewLayout(isFinish));
    }
    /**
     * Scales by the physical horizontal dpi rather than the logical density. For example, an xdpi
     * of 320 gives 320 / 160 = 2, so 140 dp becomes 280 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
    /**
     * true shrinks the local preview to a 110 by 140 dp corner window with 24 px top and right
     * margins; false makes it fill its parent. setZOrderOnTop keeps the local surface drawn above
     * the remote one.
     */
    private  void updateLocalPreviewLayout(boolean isFinish){
        ViewGroup.LayoutParams layoutParams = localVideoView.getLayoutParams();
        if(isFinish){
            layoutParams.height = dpToPx(140);
            layoutParams.width = dpToPx(110);
            ((ViewGroup.MarginLayoutParams) localVideoView.getLayoutParams()).setMargins(0, 24, 24, 0);
        }else{
            layoutParams =new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        localVideoView.setLayoutParams(layoutParams);
        localVideoView.setZOrderOnTop(true);
    }
    /**
     * Entries without a username are added with their urls only; entries with one also need a
     * credential. urls is read as a single string. A malformed entry stops the loop but keeps the
     * servers added before it, and each call appends to the list.
     */
    private void parseIceServers(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject turnServer = (JSONObject) array.get(i);
                if (!turnServer.has("username")) {
                    iceServers.add(PeerConnection.
                            IceServer.
                            builder(turnServer.getString("urls")).
                            createIceServer());
                } else {
                    iceServers.add(PeerConnection.
                            IceServer.
                            builder(turnServer.getString("urls")).
                            setUsername(turnServer.getString("username")).
                            setPassword(turnServer.getString("credential")).
                            createIceServer());
                }
            }
        } catch (JSONException e) {
            AppLogger.logError("erro in ICE servers " + e.getMessage(), e);

        }

    }
    public void showCallStatus(String status){
    }

    /**
     * Sets the answer as the local description and sends it through SignallingClient2 straight
     * away, without waiting for the local description to be applied. A creation failure is only
     * logged.
     */
    private void doAnswer() {
        peerConnection.createAnswer(new LoggingSdpObserver("localCreateAns") {
            @Override
            public void onCreateFailure(String s) {
                super.onCreateFailure(s);
                AppLogger.log("SignallingClient - Answer create failed :- " ,s, null );
            }

            @Override
            public void onCreateSuccess(final SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                CallActivity.this.peerConnection.setLocalDescription(new LoggingSdpObserver("localSetLocal"), sessionDescription);
                SignallingClient2.getInstance().sendDefaultAnswer(sessionDescription);

            }
        }, new MediaConstraints());
    }


    /**
     * For video calls the first remote video track is sent to the UI thread for rendering. On
     * audio calls the audio track is only read, and no sink is attached.
     */
    public void handleRemoteStream(MediaStream mediaStream){
        if(isVideoCall) {
            VideoTrack videoTrack = mediaStream.videoTracks.get(0);
            runOnUiThread(() -> CallActivity.this.showRemoteVideo(videoTrack));
        }
        else
        {
            AudioTrack audioTrack = mediaStream.audioTracks.get(0);
        }


    }


    /**
     * Stops the timer and ringtone and closes signalling, then releases media in dependency order:
     * capturer and sources, the peer connection before its factory, the renderers before the EGL
     * context they use. It then updates the call record with a null status, clears the
     * SignallingClient2 singleton, cancels notification 1071 and returns to MainActivity. Every
     * step sits inside one try, so an exception skips all later steps and is only logged.
     */
    public void hangUp(String errorCause){
        try {
            try {
                callTimerTask.cancel();
            } catch (Exception e) {
            }

            try{
                if (ringtonePlayer != null) {
                    ringtonePlayer.stop();
                }
            }catch(Exception e) {
                AppLogger.logError(e.getMessage(),e);
            }


            SignallingClient2.getInstance().close("Hung up");

            if(audioManager!=null){
                audioManager.stop();
                audioManager = null;
            }
            if(audioSource!=null){
                audioSource.dispose();audioSource = null;
            }
            if(videoCapturer!=null){

                try {
                    videoCapturer.stopCapture();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }

            if(videoSource !=null){
                videoSource.dispose(); videoSource = null;
            }

            if(audioManager!=null){
                audioManager.stop();
                audioManager = null;
            }

            if(peerConnection!=null){
                peerConnection.dispose();peerConnection=null;
            }
            if(remoteVideoView !=null){
                remoteVideoView.release();remoteVideoView =null;

            }
            if(localVideoView !=null){
                localVideoView.release();localVideoView =null;
            }

            if(peerConnectionFactory!=null){
                peerConnectionFactory.dispose(); peerConnectionFactory =null;
            }


            eglBase.release();eglBase=null;

            MessageStore2 messageStore = new MessageStore2(GIMApplication.getInstance());
            messageStore.updateCallStatus(b_call_from, SignallingClient2.getInstance().getRoomId(), null, SignallingClient2.getInstance().getTimestamp());
            SignallingClient2.clearInstance();
            NotificationHelper.cancelNotification(getApplicationContext(), 1071);



            finish();

            // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and removes
            // activities stacked above it instead of adding a second copy.
            Intent goToHome = new Intent(this, MainActivity.class);
            goToHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goToHome);

        }catch(Exception exe){
            AppLogger.logError(exe.getMessage(),exe);
        }
    }


    /**
     * Creates the shared EGL context at most once. The renderers are initialised only for video
     * calls and placed as media overlays so the controls can draw on top.
     */
    private void initEglViews(){


        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        if(isVideoCall){
            localVideoView.init(eglBase.getEglBaseContext(), null);
            remoteVideoView.init(eglBase.getEglBaseContext(), null);
            localVideoView.setZOrderMediaOverlay(true);
            remoteVideoView.setZOrderMediaOverlay(true);
        }

    }


    /**
     * Every control is bound to this activity's onClick, which tells them apart by view id.
     */
    private void bindViews() {
        view = findViewById(R.id.linear_end_call);
        switchCameraButton = findViewById(R.id.linear_call_switch_camera);
        toggleMicButton = findViewById(R.id.linear_call_toggle_mic);
        localVideoView = (SurfaceViewRenderer)findViewById(R.id.local_gl_surface_view);
        remoteVideoView = (SurfaceViewRenderer)findViewById(R.id.remote_gl_surface_view);
        view.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        toggleMicButton.setOnClickListener(this);
        findViewById(R.id.linear_vid_call).setOnClickListener(this);
        findViewById(R.id.linear_vid_toggle_speaker).setOnClickListener(this);

    }

    ParticipantAdapter participantAdapter;
    @Override
    public void onClick(View view) {
        // Each button calls its toggle and then picks its icon from the new state. The end button
        // hangs up.
        switch (view.getId()) {
            case R.id.end_audio_call:
            case R.id.linear_end_call: hangUp("1345");   break;
            case R.id.linear_call_switch_camera:

                switchCamera2();
                if(isFrontCamera)
                {
                    findViewById(R.id.button_call_switch_camera).setBackgroundResource(R.drawable.camera_2);
                    findViewById(R.id.button_call_switch_camera_bg).setBackgroundResource(R.drawable.round_bg_particiapnt);
                }
                else {
                    findViewById(R.id.button_call_switch_camera).setBackgroundResource(R.drawable.camera_1);
                    findViewById(R.id.button_call_switch_camera_bg).setBackgroundResource(R.drawable.round_bg_particiapnt_white);
                }
                break;

            case R.id.linear_call_toggle_mic: toggleMic();
                if(isMicEnabled)
                {
                    findViewById(R.id.button_call_toggle_mic).setBackgroundResource(R.drawable.voice_2);
                    findViewById(R.id.button_call_toggle_mic_bg).setBackgroundResource(R.drawable.round_bg_particiapnt);
                }
                else
                {
                    findViewById(R.id.button_call_toggle_mic).setBackgroundResource(R.drawable.voice_1);
                    findViewById(R.id.button_call_toggle_mic_bg).setBackgroundResource(R.drawable.round_bg_particiapnt_white);
                }
                break;

            // Starts or stops the camera at 320x240 and 7 fps. If stopCapture is interrupted,
            // isVideoEnabled and the icon stay as they were.
            case R.id.linear_vid_call:
                try{
                    if (this.isVideoEnabled) {
                        videoCapturer.stopCapture();
                        this.isVideoEnabled=false;
                    } else {
                        videoCapturer.startCapture(320, 240, 7);
                        this.isVideoEnabled=true;
                    }
                    if(isVideoEnabled)
                    {
                        findViewById(R.id.button_vid_call).setBackgroundResource( R.drawable.video_2);
                        findViewById(R.id.button_vid_call_bg).setBackgroundResource(R.drawable.round_bg_particiapnt);
                    }
                    else
                    {
                        findViewById(R.id.button_vid_call).setBackgroundResource(R.drawable.video_1);
                        findViewById(R.id.button_vid_call_bg).setBackgroundResource(R.drawable.round_bg_particiapnt_white);
                    }
                } catch (InterruptedException e) {

                }
                break;
            case R.id.linear_vid_toggle_speaker: toggleSpeaker();
                if(isSpeakerOn)
                {
                    findViewById(R.id.button_vid_toggle_speaker).setBackgroundResource(R.drawable.speaker_2);
                }
                else
                {
                    findViewById(R.id.button_vid_toggle_speaker).setBackgroundResource(R.drawable.speaker_1);
                }
                break;



        }
    }



    /**
     * Does the blocking meeting request in doInBackground, then builds media and connects
     * signalling in onPostExecute on the UI thread. isVideo holds whether params[0] was "Y", which
     * startCall sets from b_call_initiator.
     */
    public class ConnectCallTask extends AsyncTask<String, String, String> {

        private boolean isVideo=true;
        @Override
        public String doInBackground(String... params) {
            // This is run in a background thread
            isVideo = params[0].equals("Y")?true:false;
            final String msgBody =  params[1];

            if(isVideo){
                createMeeting();
            }else{
                joinActiveMeeting();
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the UI thread.
            if(!iceServers.isEmpty()){
                initMediaAndFactory(false);
                scheduleCallStart();
                SignallingClient2.getInstance().connect(CallActivity.this, false);

                if(isVideo){
                    try {
                        // Plays a looping ringtone from a resource URI on the dialling side.
                        // MediaPlayer.create returns null when the resource cannot be opened, and
                        // the resulting exception is logged.
                        Uri ringingUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820548");
                        ringtonePlayer = MediaPlayer.create(getApplicationContext(), ringingUri );
                        ringtonePlayer.setLooping(true);
                        ringtonePlayer.start();
                    } catch (Exception exe) {
                        AppLogger.logError(exe.getMessage(),exe);
                    }
                }
            }else{
                // With no ICE servers the meeting request failed or returned none, so the call
                // screen closes.
                showCallStatus("Unable to connect to server");
                finish();
            }

        }
    }

}
