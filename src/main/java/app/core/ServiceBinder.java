/*
 * Gates service binding behind a package check through a lazily created singleton. bindService
 * sends each request to bindServiceInternal. If the intent names an explicit component whose
 * package PackageUtils reports as blocked, binding is refused. Otherwise Context.bindService runs
 * and its result is returned. unbindService passes straight to the context without any check.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.List;

/**
 * Internal binder validating bind requests.
 */
public class ServiceBinder {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    public static volatile ServiceBinder instance;
    public static final Object instanceLock = new Object();

    /**
     * All four lists below refer to one immutable empty list.
     */
    public final List<String> blockedPackages = Collections.emptyList();
    public final List<String> logicPackages = blockedPackages;
    public final List<String> servicePackages = logicPackages;
    public final List<String> allowedPackages = servicePackages;

    public static ServiceBinder getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two racing
        // threads from each creating one.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ServiceBinder();
                }
            }
        }
        return instance;
    }

    public boolean bindService(Context context, Intent service, ServiceConnection conn, int flags) {
        return bindServiceInternal(context, context.getClass().getName(), service, conn, flags);
    }

    @SuppressLint("UntrackedBindService")
    public void unbindService(Context context, ServiceConnection conn) {
        context.unbindService(conn);
    }

    public final boolean bindServiceInternal(Context context, String callingClassName, Intent service,
                                             ServiceConnection conn, int flags) {
        boolean blocked = false;
        ComponentName cn = service.getComponent();
        // Only explicit intents are checked. An intent with no component skips the block test and
        // is bound directly.
        if (cn != null && PackageUtils.isPackageBlocked(context, cn.getPackageName())) {
            blocked = true;
        }
        if (!blocked) {
            return context.bindService(service, conn, flags);
        } else {
            // A refused bind returns false, the same value Context.bindService gives for a failed
            // bind, and the ServiceConnection is never called.
            return false;
        }
    }
}
