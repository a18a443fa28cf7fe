/*
 * Runs as a foreground service that starts from an intent carrying a JSON "params" extra and an
 * optional "data" extra. onStartCommand posts the ongoing notification, copies the session values
 * into PreferenceStore2 and then calls connect. connect opens one OkHttp web socket whose listener
 * sends an auth message on open and passes every text frame to handleMessage. The client, the
 * socket and its session id are static, so they are shared by every instance and outlive a
 * destroyed one. clearSession empties the same preference keys, so other code can end the session
 * without an instance.
 */
package in.nic.gimkerala._gimsweb;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.TimeUnit;

import app.core.AppInfo;
import app.core.AppLogger;
import app.core.PreferenceStore2;
import app.core.UserSession;
import in.nic.gimkerala.R;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Foreground service that holds the web session opened by a QR scan: it stores the session's
 * WEB_* values, keeps a socket to the session's app socket service, and ends the session when the
 * web side logs out.
 */
public class GimsWebService extends Service {

    /**
     * The channel id and notification id must stay fixed so each start replaces the same
     * notification rather than adding a new one.
     */
    public static final String CHANNEL_ID = "gims_web_session";
    public static final int NOTIFICATION_ID = 2701;

    /**
     * Static and shared: socketSessionId records which session webSocket belongs to, and connect
     * uses it to skip a second socket for the same session.
     */
    public static OkHttpClient httpClient;
    public static WebSocket webSocket;
    public static String socketSessionId;

    /**
     * Built lazily and only once under the class lock; a 30 second ping keeps the socket checked
     * while idle, and a read timeout of 0 turns the read timeout off so a quiet socket is not
     * dropped.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .pingInterval(30, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .build();
        }
        return httpClient;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent != null && intent.getStringExtra("inputExtra") != null
                ? intent.getStringExtra("inputExtra") : "You are logged into the web version of GIM Kerala.";
        // Runs before any return, so every start, including one with a null intent, shows the
        // notification first.
        startForeground(NOTIFICATION_ID, buildNotification(text));
        if (intent == null) {
            return START_NOT_STICKY;
        }
        try {
            // A missing or malformed "params" extra throws here, and the catch logs it and stops
            // the service.
            JSONObject params = new JSONObject(intent.getStringExtra("params"));
            String data = intent.getStringExtra("data");
            Context ctx = getApplicationContext();
            // Keys absent from params are stored as empty strings, which clears any value left by
            // an earlier session.
            PreferenceStore2.putString("WEB_SESSION_ID", params.optString("WEB_SESSION_ID", ""), ctx);
            PreferenceStore2.putString("WEB_SESSION_SECRET", params.optString("WEB_SESSION_SECRET", ""), ctx);
            PreferenceStore2.putString("WEB_SESSION_QR_SECRET", params.optString("WEB_SESSION_QR_SECRET", ""), ctx);
            PreferenceStore2.putString("WEB_SESSION_COOKIE", params.optString("WEB_SESSION_COOKIE", ""), ctx);
            PreferenceStore2.putString("WEB_LOGOUT_URL", params.optString("WEB_LOGOUT_URL", ""), ctx);
            PreferenceStore2.putString("WEB_WS_URL", params.optString("WEB_WS_URL", ""), ctx);
            // Milliseconds since the epoch at the moment this session was stored.
            PreferenceStore2.putString("WEB_SESSION_TIME", String.valueOf(System.currentTimeMillis()), ctx);
            // Called only after the preferences are written, so they already hold this session
            // when the socket opens.
            connect(params, data);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    public android.app.Notification buildNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "GIM Kerala Web", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, WebRunningActivity.class);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("GIM Kerala Web")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_tab_active_chat)
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
    }

    /**
     * Opens the socket to the session's app socket service and introduces this device with the
     * session id, its secret and the decrypted QR text.
     */
    public void connect(JSONObject params, String data) {
        String url = params.optString("WEB_WS_URL", "");
        // Without a socket URL there is nothing to hold, so the service stops itself.
        if (url.isEmpty()) {
            stopSelf();
            return;
        }
        final String sid = params.optString("WEB_SESSION_ID", "");
        // A live socket for the same session id is kept as is, so starting twice for one session
        // does not reconnect.
        if (webSocket != null && sid.equals(socketSessionId)) {
            return;
        }
        if (webSocket != null) {
            // 1000 is the normal-closure code; the old socket is closed and dropped before the new
            // one is made.
            webSocket.close(1000, "reconnect");
            webSocket = null;
        }
        socketSessionId = sid;
        Request.Builder builder = new Request.Builder().url(url);
        String cookie = params.optString("WEB_SESSION_COOKIE", "");
        if (!cookie.isEmpty()) {
            builder.addHeader("Cookie", cookie);
        }
        final String secret = params.optString("WEB_SESSION_SECRET", "");
        // OkHttp calls these listener methods on its own threads, not the main thread.
        webSocket = getHttpClient().newWebSocket(builder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                try {
                    // The auth message carries the session id, its secret, the QR data (empty if
                    // none), the user's JID and the device id.
                    JSONObject hello = new JSONObject();
                    hello.put("type", "auth");
                    hello.put("wsid", sid);
                    hello.put("auth_secret", secret);
                    hello.put("data", data == null ? "" : data);
                    hello.put("jid", UserSession.getJid());
                    hello.put("device_id", AppInfo.getDeviceId(getApplicationContext()));
                    socket.send(hello.toString());
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                handleMessage(socket, text);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                AppLogger.log("WEB socket failure " + t.getMessage(), t);
                // The identity check lets a failure on an older, replaced socket leave the current
                // one alone; nothing here reopens the socket, and only a later start calls connect
                // again.
                if (socket == webSocket) {
                    webSocket = null;
                }
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                if (socket == webSocket) {
                    webSocket = null;
                }
            }
        });
    }

    /**
     * Parses one frame as JSON and acts on its "type"; unknown types are ignored, and bad JSON is
     * only logged.
     */
    public void handleMessage(WebSocket socket, String text) {
        Context ctx = getApplicationContext();
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type", "");
            if (type.equals("ready")) {
                JSONObject data = message.optJSONObject("data");
                // The logout token is read from a nested "data" object when there is one,
                // otherwise from the top level.
                String token = data != null ? data.optString("logout_token", "") : message.optString("logout_token", "");
                PreferenceStore2.putString("WEB_LOGOUT_TOKEN", token, ctx);
                // "ready" sets WEB_READY to false and WEB_WS_AVAILABLE to true.
                PreferenceStore2.putBoolean("WEB_READY", false, ctx);
                PreferenceStore2.putBoolean("WEB_WS_AVAILABLE", true, ctx);
            } else if (type.equals("ping")) {
                // Answers a server "ping" with a fixed pong frame.
                socket.send("{\"type\":\"pong\"}");
            } else if (type.equals("logout") || type.equals("error")) {
                // On "logout" or "error" the stored session is wiped, the socket is closed with
                // the type as its reason, and the service stops.
                clearSession(ctx);
                socket.close(1000, type);
                stopSelf();
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }

    /**
     * Empties every key onStartCommand and handleMessage write and sets both flags to false.
     */
    public static void clearSession(Context ctx) {
        PreferenceStore2.putBoolean("WEB_WS_AVAILABLE", false, ctx);
        PreferenceStore2.putBoolean("WEB_READY", false, ctx);
        PreferenceStore2.putString("WEB_SESSION_ID", "", ctx);
        PreferenceStore2.putString("WEB_SESSION_SECRET", "", ctx);
        PreferenceStore2.putString("WEB_SESSION_QR_SECRET", "", ctx);
        PreferenceStore2.putString("WEB_SESSION_COOKIE", "", ctx);
        PreferenceStore2.putString("WEB_SESSION_TIME", "", ctx);
        PreferenceStore2.putString("WEB_LOGOUT_URL", "", ctx);
        PreferenceStore2.putString("WEB_WS_URL", "", ctx);
        PreferenceStore2.putString("WEB_LOGOUT_TOKEN", "", ctx);
    }

    @Override
    public void onDestroy() {
        // Closing and nulling the static socket here means the next connect always opens a fresh
        // one.
        if (webSocket != null) {
            webSocket.close(1000, "stopped");
            webSocket = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is driven only by start intents.
        return null;
    }
}
