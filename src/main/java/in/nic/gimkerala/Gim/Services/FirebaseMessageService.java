/*
 * Handles Firebase push messages and token refreshes. Pushes titled sandes-call, sandes-mcu or
 * sandes-sfu are unwrapped through OtpSecretHolder and passed to
 * NotificationHelper.handleCallPush, and the method then returns. Every other message falls
 * through to a wake-up path, as does any call push whose handling throws. On Android O and later,
 * that path starts GimMessageService in the foreground when the app is not, and tells it to stop a
 * minute later. Finally, the two login flags decide between recording the push with
 * AnalyticsTracker and clearing unread notifications.
 */
package in.nic.gimkerala.Gim.Services;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.R;

import java.util.Map;

import app.core.AnalyticsTracker;
import app.core.NotificationHelper;
import app.core.OtpSecretHolder;
import app.core.PreferenceStore;
import app.core.AppLogger;
import app.core.PreferenceStore2;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessageService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage message) {

        super.onMessageReceived(message);
        try {
            message.getFrom();
            Map<String, String> pushData = message.getData();
            // Both fields come from the data payload; a missing title skips all call handling, and
            // a missing body reaches OtpSecretHolder as null.
            String bodyInfo = pushData.get("body");
            String titleInfo = pushData.get("title");
            if (titleInfo != null) {
                if (titleInfo.equalsIgnoreCase("sandes-call") || titleInfo.equalsIgnoreCase("sandes-mcu")) {
                    // The holder is built from the push body, a string resource and the stored
                    // MY_PRI_KEY preference, trimmed; only when isValid is true is its
                    // getDecryptedValue result parsed as JSON.
                    OtpSecretHolder otpSecretHolder = new OtpSecretHolder(bodyInfo,GIMApplication.getAppContext().getString(R.string.cpu_k), PreferenceStore.getString(GIMApplication.getAppContext(),"MY_PRI_KEY").trim());
                    if (otpSecretHolder.isValid()) {
                        try {
                            JSONObject nopayl = new JSONObject(otpSecretHolder.getDecryptedValue());
                            nopayl.toString();
                            String timeTaken = "Time"+(System.currentTimeMillis() - nopayl.getLong("ts"));
                            // The call and mcu titles share the "V2" tag; the sfu branch below
                            // passes "V3" instead.
                            NotificationHelper.handleCallPush(GIMApplication.getAppContext(), nopayl, "V2");
                        } catch (JSONException e) {
                            AppLogger.log(e.getMessage(),e);
                        }

                        AppLogger.log("sdfs",null);
                    }
                    // Call pushes return here whether or not the holder was valid, so they never
                    // start the message service or reach the login check below.
                    return;
                } else if (titleInfo.equalsIgnoreCase("sandes-sfu")) {
                    OtpSecretHolder otpSecretHolder = new OtpSecretHolder(bodyInfo,GIMApplication.getAppContext().getString(R.string.cpu_k), PreferenceStore.getString(GIMApplication.getAppContext(),"MY_PRI_KEY").trim());
                    if (otpSecretHolder.isValid()) {
                        try {
                            JSONObject nopayl = new JSONObject(otpSecretHolder.getDecryptedValue());
                            nopayl.toString();
                            String timeTaken = "Time"+(System.currentTimeMillis() - nopayl.getLong("ts"));
                            NotificationHelper.handleCallPush(GIMApplication.getAppContext(),nopayl,"V3");

                        } catch (JSONException e) {
                            AppLogger.log(e.getMessage(),e);
                        }

                        AppLogger.log("sdfs",null);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            // An exception thrown in a call branch lands here before its return, so that push goes
            // on into the service start like an ordinary message.
            AppLogger.log(e.getMessage(), e);
        }
        // From Android O, the service gets an explicit START and then a STOP one minute later.
        // START goes through startForegroundService, because the service calls startForeground on
        // every start. STOP goes through startService, since by then the service is already in the
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When the app is in the foreground no START is sent, yet the delayed STOP below is
            // still posted.
            if (!GIMApplication.isForeground()) {
                Intent serviceIntent = new Intent(getApplicationContext(), GimMessageService.class);
                serviceIntent.setAction("START");
                getApplicationContext().startForegroundService(serviceIntent);
            }
            // stop the message check service again after a minute
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent serviceIntent = new Intent(getApplicationContext(), GimMessageService.class);
                        serviceIntent.setAction("STOP");
                        // The catch keeps an exception from this main-thread callback from
                        // escaping; it is only logged.
                        getApplicationContext().startService(serviceIntent);
                    } catch (Exception e) {
                        AppLogger.log(e.getMessage(), e);
                    }
                }
            }, 60 * 1000);
        }
        AppLogger.log("FCM  " + message.getData(), null);
        // Both LOGGED_IN and LOGGED_IN_EJ must be true, and each defaults to false when unset;
        // otherwise unread notifications are cleared.
        if (PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext()) && PreferenceStore2.getBoolean("LOGGED_IN_EJ", false, getApplicationContext())) {
            AnalyticsTracker.track(getApplicationContext(), "FCM");
        } else {
            NotificationHelper.clearUnreadNotifications(GIMApplication.getAppContext());
        }
    }

    @Override
    public void onNewToken(String tocken) {
        super.onNewToken(tocken);
        // FCMTOKEN_UPDATE is reset to false on every new token, before the login check and
        // regardless of its outcome.
        PreferenceStore2.setBoolean("FCMTOKEN_UPDATE", false, getApplicationContext());
        if (PreferenceStore2.getBoolean("LOGGED_IN", false, GIMApplication.getAppContext()) && PreferenceStore2.getBoolean("LOGGED_IN_EJ", false, GIMApplication.getAppContext())) {
            AppLogger.log("FCM TOCKEN Renewed", null);
            // The token is saved and registered over the XMPP connection only when both login
            // flags are true; a token that arrives otherwise is not stored here.
            PreferenceStore.putString(getApplicationContext(), "FCMTOKEN", tocken);
            GIMXMPPConnection.getInstance(GIMApplication.getAppContext()).registerPushNotifications();
        }
    }
}
