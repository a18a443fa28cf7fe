/*
 * Shows the incoming-call screen and ends in one of two ways: the user accepts, forwarding the
 * call data to a call screen, or the call is closed. It reads the caller, signal details, call
 * version and a JSON attribute string from the launching intent, then fills in the name, photo and
 * audio or video buttons. Accepting forwards the intent's call data to one of three call
 * activities picked by the version, and rejecting closes the signalling client for that version.
 * While the screen is open, a phone-state listener, a broadcast receiver for call signals and a
 * once-per-second timer can each send DISCONNECT to the caller and close it. onStart takes a wake
 * lock and starts vibrating, and onPause and onDestroy undo both.
 */
package in.nic.gimkerala.webrtc;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.core.AppLogger;
import com.bumptech.glide.load.model.GlideUrl;
import app.core.BaseActivity;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.bumptech.glide.request.BaseRequestOptions;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import android.text.TextUtils;
import app.core.UserSession;
import app.core.WakeLockHelper;

public class CallReceiveActivity extends BaseActivity {

    public MediaPlayer ringtonePlayer = null;
    /**
     * Starts from the intent extra, and a "Y" in the attributes can only switch it on. It picks
     * which button pair is shown and is forwarded when the call is accepted.
     */
    public boolean videoCall = false;
    /**
     * Obtained in onStart, and cancelled in onPause and onDestroy.
     */
    public Vibrator vibrator = null;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver callSignalReceiver;
    /**
     * Runs on the timer every second to enforce the ring timeout, and is cancelled in onDestroy.
     */
    public TimerTask timeoutTask;
    /**
     * Sender of the incoming call. Signals from any other sender are answered with DISCONNECT and
     * otherwise ignored.
     */
    public String caller="";
    /**
     * Taken from the "room" attribute and left empty when it is absent. It is sent in DISCONNECT
     * signals and compared with the room of each incoming signal.
     */
    public String room="";
    /**
     * A full wake lock created in onCreate, held from onStart and released on pause and destroy.
     */
    public PowerManager.WakeLock wakeLock;
    public Timer timer = new Timer();
    /**
     * Set just before the timeout task is scheduled, so the 30-second limit counts from the end of
     * onCreate.
     */
    public long callStartTime = 0;
    /**
     * Stays "V1" unless the intent's b_call_version is "V2" or "V3" in any case. It selects both
     * the signalling client and the call activity.
     */
    public String callVersion="V1";
    public TelephonyManager telephonyManager = null;
    /**
     * Kept in a field so onDestroy can unregister the same listener onCreate registered.
     */
    private PhoneStateListener phoneStateListener = null;


    /**
     * Rejects the call. V2 and V3 close the SignallingClient2 singleton. Any other version
     * initializes the legacy client with the caller, video flag and room, calls its onDisconnect
     * for the caller and then resets the singleton, in that order.
     */
    private void endCall(String b_from, View v) {
        // Use ternary operators to determine the call type and perform corresponding actions
        (callVersion.equalsIgnoreCase("V2") ||
                callVersion.equalsIgnoreCase("V3") ?
                        (Runnable) (() -> SignallingClient2.getInstance().close("Call recive activity")) :
                        (Runnable) (() -> { SignallingClient.getInstance().initialize(null, false, b_from, videoCall, room); SignallingClient.getInstance().onDisconnect(b_from); SignallingClient.resetInstance(); }))
                .run();

        // Finishing runs onPause and onDestroy, which stop the vibration, release the wake lock
        // and tear down the listeners.
        finish();
    }


    /**
     * Accepts the call by closing this screen first and then starting the call screen for the
     * version, passing on everything this screen received.
     */
    private void acceptCall(boolean b_call_initiator, String b_from, String b_call_signal_type, String b_body, long b_message_time, String b_call_attributes, Intent in, View v) {
        finish();

        // "V2" maps to CallActivity, "V3" to CallActivitySfu, and everything else, including the
        // default "V1", to CallActivityXmpp.
        Intent intent =
                        callVersion.equalsIgnoreCase("V2") ?
                                new Intent(GIMApplication.getAppContext(), CallActivity.class):
                                callVersion.equalsIgnoreCase("V3") ?
                                        new Intent(GIMApplication.getAppContext(), CallActivitySfu.class):
                                        new Intent(GIMApplication.getAppContext(), CallActivityXmpp.class);

        AppLogger.logError("__SFU__TT: CallReceiveActivity: " + videoCall, null);

        // Extras are copied under the same keys they arrived with, so the call screen reads them
        // as this one did. The video flag sent is the resolved one, which the attributes may have
        // switched on.
        intent.putExtra("b_call_initiator", b_call_initiator);
        intent.putExtra("b_from", b_from);
        intent.putExtra("b_call_signal_type", b_call_signal_type);
        intent.putExtra("b_body", b_body);
        intent.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_TIME", b_message_time);
        intent.putExtra("b_call_type_video", videoCall);
        intent.putExtra("b_call_attributes", b_call_attributes);
        // Only the V2 and V3 screens get the meeting id, room and password, read straight from the
        // original launching intent.
        if(callVersion.equalsIgnoreCase("V2") || callVersion.equalsIgnoreCase("V3")){
            final String b_call_meeingid = in.getStringExtra("b_call_meeingid");
            final String b_call_room = in.getStringExtra("b_call_room");
            final String b_call_password = in.getStringExtra("b_call_password");
            intent.putExtra("b_call_meeingid", b_call_meeingid);
            intent.putExtra("b_call_password", b_call_password);
            intent.putExtra("b_call_room", b_call_room);
        }
        // NEW_TASK is needed because the activity is started from the application context, not
        // from this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);

    }

    /**
     * The static accessors below let the anonymous listener, receiver and timer read this
     * activity's current field values.
     */
    public static TelephonyManager getTelephonyManager(CallReceiveActivity callReceiveActivity){
        return callReceiveActivity.telephonyManager;
    }
    public static String getCaller(CallReceiveActivity callReceiveActivity) {
        return callReceiveActivity.caller;
    }

    public static String getRoom(CallReceiveActivity callReceiveActivity) {
        return callReceiveActivity.room;
    }

    private void showToast(String message) {
        Toast.makeText(CallReceiveActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The broadcast receiver calls this so the toast is shown on the main thread.
     */
    public void showToastOnUiThread(String message) {
        runOnUiThread(() -> showToast(message));
    }

    /**
     * Returns true below Android M, where permissions are granted at install. Because && binds
     * tighter than ||, that first check covers the whole chain. Otherwise camera, microphone and
     * phone state must all be granted, and external storage is required only below Android 13.
     */
    public boolean hasPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) &&
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)&&
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    /**
     * Asks for all four permissions under request code 477, which onRequestPermissionsResult
     * matches. The answer arrives asynchronously, so onCreate carries on without waiting. It does
     * nothing below Android M.
     */
    public void requestPermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(CallReceiveActivity.this,
                    new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    477);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_receive);

        Map<String,Object> myMap = new HashMap<>();// Creating an empty HashMap
        // The lock is only created here. onStart acquires it, so it is held again each time the
        // screen returns to the foreground.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
        PowerManager.FULL_WAKE_LOCK, "GIMCALL:Wakelock");
        Intent in = getIntent();

        boolean b_call_initiator = in.getBooleanExtra("b_call_initiator", false);
        final String b_from = in.getStringExtra("b_from");
        caller = b_from;

        final String b_call_signal_type = in.getStringExtra("b_call_signal_type");
        final String b_body = in.getStringExtra("b_body");
        final long b_message_time = in.getLongExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_TIME", 0);
        videoCall = in.getBooleanExtra("b_call_type_video", false);
        final String b_cancel_call = in.getStringExtra("CANCEL_CALL");
        final String b_call_attributes = in.getStringExtra("b_call_attributes");

        // A missing extra or any other value leaves callVersion at "V1".
        if(in.hasExtra("b_call_version") && in.getStringExtra("b_call_version").equalsIgnoreCase("V2")){
            callVersion = "V2";
        }else if(in.hasExtra("b_call_version") && in.getStringExtra("b_call_version").equalsIgnoreCase("V3")) {
            callVersion = "V3";
        }

        // The attributes are a JSON object read by Gson into a Map. For example,
        // {"b_call_type_video":"Y","name":"X","room":"r1"} turns on video, shows "X" and sets room
        // to "r1". Absent keys leave the layout defaults and the empty room.
        if(b_call_attributes !=null && !b_call_attributes.isEmpty()) {
            Map<String, Object> attributeMap = new Gson().fromJson(b_call_attributes, Map.class);
            if (attributeMap != null) {
                // String.valueOf turns a missing key into "null", which does not match, so the
                // earlier extra decides the call type.
                if("Y".equalsIgnoreCase(String.valueOf(attributeMap.get("b_call_type_video")))) {
                    videoCall = true;
                }
                if (attributeMap.containsKey("name")) {
                    TextView nameTextView =
                            (TextView) findViewById(R.id.txt_name);
                    nameTextView.setText(attributeMap.get("name").toString());
                }
                // The photo URL is loaded with the session's auth headers for that URL,
                // center-cropped with rounded corners, into img_photo.
                if (attributeMap.containsKey("photo") && attributeMap.get("photo") != null) {
                    String uri = attributeMap.get("photo").toString();
                    GlideUrl authenticatedUrl =
                            new GlideUrl(uri, UserSession.authHeadersFor(uri));
                    BaseRequestOptions<RequestOptions> options = new RequestOptions();
                    options.placeholder(R.drawable.user);
                    options.error(R.drawable.user);
                    options.fallback(R.drawable.user);
                    Glide.with(GIMApplication.getAppContext())
                            .load(authenticatedUrl)
                            .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
                            .into(
                                    (ImageView) findViewById(R.id.img_photo));


                }
                if(attributeMap.containsKey("room")){
                    room = attributeMap.get("room").toString();
                }
            }

        }

        // Runs before the listeners are set up. If the user denies anything,
        // onRequestPermissionsResult closes the screen.
        if(!hasPermissions()) {
            requestPermissions();
        }

        // Each button and its parent container are toggled together, so only the video pair or
        // only the audio pair is visible, and the label matches.
        if(videoCall) {
            findViewById(R.id.img_connect_call_vid).setVisibility(View.VISIBLE);
            findViewById(R.id.img_end_call_vid).setVisibility(View.VISIBLE);
            findViewById(R.id.img_connect_call_aud).setVisibility(View.GONE);
            findViewById(R.id.img_end_call_aud).setVisibility(View.GONE);
            ((View)findViewById(R.id.img_end_call_vid).getParent()).setVisibility(View.VISIBLE);
            ((View)findViewById(R.id.img_connect_call_vid).getParent()).setVisibility(View.VISIBLE);
            ((View)findViewById(R.id.img_connect_call_aud).getParent()).setVisibility(View.GONE);
            ((View)findViewById(R.id.img_end_call_aud).getParent()).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.call_type_text)).setText("Video Call");
        }
        else {
            findViewById(R.id.img_connect_call_vid).setVisibility(View.GONE);
            findViewById(R.id.img_end_call_vid).setVisibility(View.GONE);
            findViewById(R.id.img_connect_call_aud).setVisibility(View.VISIBLE);
            findViewById(R.id.img_end_call_aud).setVisibility(View.VISIBLE);
            ((View)findViewById(R.id.img_end_call_vid).getParent()).setVisibility(View.GONE);
            ((View)findViewById(R.id.img_connect_call_vid).getParent()).setVisibility(View.GONE);
            ((View)findViewById(R.id.img_connect_call_aud).getParent()).setVisibility(View.VISIBLE);
            ((View)findViewById(R.id.img_end_call_aud).getParent()).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.call_type_text)).setText("Audio Call");
        }
        // Both handlers capture the extras read above, so they act on the call this screen was
        // launched for.
        findViewById(R.id.end_call).setOnClickListener(
                v ->
                        endCall(b_from,v)
        );
        findViewById(R.id.connect_call).setOnClickListener(
                v ->
                        acceptCall(b_call_initiator, b_from, b_call_signal_type, b_body, b_message_time, b_call_attributes, in, v)
        );


        // Lets the screen appear over the lock screen, dismiss the keyguard and turn the display
        // on for the incoming call.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing or off-hook state means the phone has its own call. The listener then tells
        // the caller DISCONNECT for this room and closes the screen, and both states take the same
        // path.
        PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                if(state==TelephonyManager.CALL_STATE_RINGING){
                    Toast.makeText(getApplicationContext(), "Phone is Currently in A call", Toast.LENGTH_LONG).show();
                    Map<String,String> params = new HashMap<>();
                    params.put("type", "DISCONNECT");
                    params.put("room",CallReceiveActivity.getRoom(CallReceiveActivity.this));
                    GIMXMPPConnection.getInstance(GIMApplication.getAppContext()).sendCallSignal(b_from, params,"");
                    CallReceiveActivity.this.finish();
                }

                if(state==TelephonyManager.CALL_STATE_OFFHOOK){

                    Toast.makeText(getApplicationContext(), "Phone is Currently in A call", Toast.LENGTH_LONG).show();
                    Map<String,String> params = new HashMap<>();
                    params.put("type", "DISCONNECT");
                    params.put("room",CallReceiveActivity.getRoom(CallReceiveActivity.this));
                    GIMXMPPConnection.getInstance(GIMApplication.getAppContext()).sendCallSignal(b_from, params,"");
                    CallReceiveActivity.this.finish();
                }
            }
        };
        phoneStateListener = listener;
        // Registered now only if phone-state access is already granted. The timer tick repeats
        // this registration every second, so a grant given later still takes effect.
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
            telephonyManager.listen(listener,PhoneStateListener.LISTEN_CALL_STATE);
        }


        // Handles in-app call-signal broadcasts that arrive while this screen is open.
        callSignalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Extract data included in the Intent
                    String action = intent.getAction();

                    if (action != null && action.equals("in.nic.gimkerala.CALL_SIGNAL")) {
                        final String b_call_signal_type = intent.getStringExtra("b_call_signal_type");

                        final String b_room = intent.getStringExtra("b_call_room");
                        final String b_body = intent.getStringExtra("b_body");
                        final long b_message_time = intent.getLongExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_TIME", 0);
                        final String b_from = intent.getStringExtra("b_from");

                        // TextUtils.equals treats two nulls as equal. A signal from a different
                        // sender gets DISCONNECT and is dropped. A signal from the caller with a
                        // different room gets BUSY for that room but is still checked below.
                        if(!TextUtils.equals(b_from, getCaller(CallReceiveActivity.this))) {
                            Map<String,String> params = new HashMap<>();
                            params.put("type", "DISCONNECT");
                            params.put("room", CallReceiveActivity.getRoom(CallReceiveActivity.this));
                            GIMXMPPConnection.getInstance(GIMApplication.getAppContext()).sendCallSignal(b_from, params, "");
                            return;
                        }else if(!TextUtils.equals(b_room, getRoom(CallReceiveActivity.this))) {
                            Map<String,String> params = new HashMap<>();
                            params.put("type", "BUSY");
                            params.put("room",b_room);
                            GIMXMPPConnection.getInstance(GIMApplication.getAppContext()).sendCallSignal(b_from, params, "");
                        }

                        // A DISCONNECT from the caller closes this screen and brings MainActivity
                        // back, with CLEAR_TOP removing activities above it.
                        if ("DISCONNECT".equalsIgnoreCase(b_call_signal_type)) {
                            showToastOnUiThread("Hung up");
                            finish();
                            Intent in1 = new Intent(getApplicationContext(), MainActivity.class);
                            in1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(in1);

                        }
                    }
                }catch (Exception e){
                    AppLogger.logError(e.getMessage(), e);
                }

            }
        };

        // Senders must hold the app's permission. From Android 13 the receiver is also not
        // exported, so other apps cannot deliver to it.
        IntentFilter retvalIntent = new IntentFilter("in.nic.gimkerala.CALL_SIGNAL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(callSignalReceiver, retvalIntent, "in.nic.gimkerala.GIMPERMISSION", null, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(callSignalReceiver, retvalIntent, "in.nic.gimkerala.GIMPERMISSION", null);

        callStartTime = System.currentTimeMillis();
        // The first run is immediate, then one runs every 1000 ms. Work is moved to the main
        // thread because Timer runs on its own thread.
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
                            getTelephonyManager(CallReceiveActivity.this).listen(listener,PhoneStateListener.LISTEN_CALL_STATE);
                        }
                        long currentTime = System.currentTimeMillis();
                        long elapsedTime = currentTime - callStartTime;
                        long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime);
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime);
                        // toSeconds truncates, so 30999 ms gives 30 and nothing happens, while
                        // 31000 ms gives 31. The unanswered call is dropped on about the 32nd
                        // tick.
                        if(seconds > 30){
                            Map<String,String> params = new HashMap<>();
                            params.put("type", "DISCONNECT");
                            params.put("room", CallReceiveActivity.getRoom(CallReceiveActivity.this));
                            GIMXMPPConnection.getInstance(GIMApplication.getAppContext()).sendCallSignal(b_from, params, "");
                            // Finishing leads to onDestroy, which cancels this task so it stops
                            // repeating.
                            CallReceiveActivity.this.finish();
                        }
                    }
                });
            }
        };

        // Schedule the TimerTask to run every second (1000 milliseconds)
        timer.schedule(timeoutTask, 0, 1000);
    }


    /**
     * Each teardown step has its own try block, so one failure does not skip the rest: the timer
     * task, phone listener, vibration, wake lock and receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            timeoutTask.cancel();
        }catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
        try {
            if (null != telephonyManager && null != phoneStateListener) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
        try {
            if (null != ringtonePlayer) {
                ringtonePlayer.stop();
            }
        }catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
        try {
            if (null != vibrator) {
                vibrator.cancel();
            }
        }catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
        try {
            WakeLockHelper.releaseWakeLock(wakeLock);
        }catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
        try {
            unregisterReceiver(callSignalReceiver);
        }catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
    }

    /**
     * Stops the vibration and releases the wake lock when the screen leaves the foreground. The
     * receiver, listener and timer keep running until onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (null != ringtonePlayer) {
                ringtonePlayer.stop();
            }
        }catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
        try {
            if (null != vibrator) {
                vibrator.cancel();
            }
        }catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
        try {
            WakeLockHelper.releaseWakeLock(wakeLock);
        }catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }

    }

    /**
     * Results follow the order requested: camera, microphone, phone state, storage. The storage
     * result is ignored from Android 13. Any denial closes the signalling client and the screen.
     * An empty result, as from a cancelled dialog, leaves the screen open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 477) {
            if (grantResults.length > 0) {
                boolean cameraPermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean audioPermissionGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean readPhoneStatePermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                boolean readExternalStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || grantResults[3] == PackageManager.PERMISSION_GRANTED;

                if (!cameraPermissionGranted || !audioPermissionGranted
                        || !readPhoneStatePermission|| !readExternalStoragePermission) {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();

                    // V2 and V3 close SignallingClient2, while V1 calls the legacy client's
                    // onDisconnect for the caller.
                    if(!callVersion.equalsIgnoreCase("V1"))
                        SignallingClient2.getInstance().close("Permission check");
                    else
                        SignallingClient.getInstance().onDisconnect(caller);
                    finish();
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Runs each time the screen becomes visible, so the wake lock and vibration restart after
     * onPause stopped them.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            WakeLockHelper.acquireWakeLock(wakeLock);
        }catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }

        try {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
        try {
            // The pattern waits 100 ms, then alternates 1000 ms on and 1000 ms off. Repeat index 0
            // loops the whole pattern until cancel is called in onPause or onDestroy.
            long[] pattern = {100, 1000, 1000, 1000, 1000, 1000};
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        }catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }

    }

}
