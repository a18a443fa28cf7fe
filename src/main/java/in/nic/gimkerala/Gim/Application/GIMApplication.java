/*
 * Keeps a static reference to the application, counts started activities to tell whether the app
 * is visible, and holds shared upload and download state. Activity start and stop callbacks change
 * the counter under the class lock, which the static synchronized isAppVisible also holds. The
 * transfer maps are concurrent and keyed by stanza id; several field names point to the same map
 * object.
 */
package in.nic.gimkerala.Gim.Application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GIMApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate; getAppContext and the other static accessors only work after that.
     */
    private static GIMApplication instance;

    private static int startedActivities;

    /**
     * A weak reference, so the stored activity can still be destroyed and collected.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /** Upload and download state per stanza id; the adapters read what the tasks write. */
    public static final Map<String, String> transferStatus = new ConcurrentHashMap<>();
    /**
     * These names all refer to the one transferStatus map, so a write through any of them is seen
     * through all of them, and uploads and downloads share one set of keys.
     */
    public static final Map<String, String> uploadStatus = transferStatus;
    public static final Map<String, String> uploadStatusMap = transferStatus;
    public static final Map<String, String> downloadStatus = transferStatus;
    public static final Map<String, String> downloadStates = transferStatus;

    /** Set to true for a stanza id to cancel its running download. */
    public static final Map<String, Boolean> downloadCancelFlags = new ConcurrentHashMap<>();
    /**
     * Another name for downloadCancelFlags, sharing the same map.
     */
    public static final Map<String, Boolean> cancelFlags = downloadCancelFlags;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        synchronized (GIMApplication.class) {
            startedActivities = 0;
        }
        registerActivityLifecycleCallbacks(this);
    }

    public static GIMApplication getInstance() {
        return instance;
    }

    public static GIMApplication getAppInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Visible while at least one activity is started; for example A starts (1), B starts (2), A
     * stops (1), so the app stays visible while moving between screens.
     */
    public static synchronized boolean isAppVisible() {
        return startedActivities > 0;
    }

    public static boolean isForeground() {
        return isAppVisible();
    }

    /** True while an upload or a download is still running. */
    public static boolean keepServiceRunning() {
        // An empty map, or one holding only other states, gives false.
        for (String status : transferStatus.values()) {
            if ("UPLOADING".equals(status) || "DOWNLOADING".equals(status)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (GIMApplication.class) {
            startedActivities++;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (GIMApplication.class) {
            // The count never goes below zero, even when a stop arrives without a matching start.
            if (startedActivities > 0) {
                startedActivities--;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
