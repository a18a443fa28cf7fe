/*
 * Manages one client's binding to a remote service broker as a numbered state machine, with a
 * possible fallback to a local service. connect2 checks availability, and setState binds a
 * ServiceConnectionImpl through the supervisor. The bound broker posts a message that
 * ErrorNotifier and RetryConnectionListener turn into getRemoteService, and the broker's reply
 * comes back through InitCallback as a ServiceConnectNotifier that checks the binder and moves the
 * state to 4. Every hand-off goes through ClientHandler messages tagged with connectionSequence,
 * so bumping that counter in disconnect or a rebind makes earlier messages stale. connectState,
 * service and connection are guarded by stateLock, and serviceBroker by serviceBrokerLock.
 */
package app.core;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.zza;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.concurrent.GuardedBy;

public abstract class BaseServiceClient<T extends IInterface>
{
    /**
     * Shared zero-length array, returned by getRequiredFeatures by default and sent as do__10 in
     * every service request; since it is empty it can be shared.
     */
    public static final Feature[] emptyFeatures = new Feature[0];
    /**
     * The connection result from the latest connect attempt.
     */
    public ConnectionResult connectionResult;
    /**
     * Set once a local connection attempt has been given up; no further local attempts are made.
     */
    public boolean forcedDisconnect;
    public final Context context;
    public final ApiAvailability2 apiAvailability;
    /**
     * Created as a ClientHandler on the constructor's looper, so every connection message posted
     * below is handled on that looper's thread, in posting order.
     */
    public final Handler handler;
    public final int clientVersion;
    public final ConnectionFailedListener connectionFailedListener;
    public final ConnectionCallbacks connectionCallbacks;
    @GuardedBy("mServiceBrokerLock")
    public ServiceBroker serviceBroker;
    /**
     * The bound service interface; non-null only in the connected state (4).
     */
    @GuardedBy("mLock")
    public T service;
    /**
     * The state of connection: 1 disconnected, 2 remote connecting, 3 local connecting, 4 connected,
     * 5 disconnecting.
     */
    @GuardedBy("mLock")
    public int connectState = 1;
    public final String clientName;
    /**
     * Performs the bind and unbind calls in setState; each unbind passes the same identity fields,
     * connection and client name that were used to bind.
     */
    public final ConnectionSupervisor supervisor;
    /**
     * The connection progress callbacks of the latest connect attempt.
     */
    public ConnectionProgressListener progressListener;
    /**
     * Pending callback proxies; cleared on disconnect.
     */
    public final ArrayList<ListenerHolder<?>> listeners = new ArrayList<>();
    /**
     * Guards {@link #serviceBroker}.
     */
    public final Object serviceBrokerLock = new Object();
    /**
     * Guards connectState, service and connection; setState and compareAndSetState hold it while
     * changing state, and onStateChanged and onConnectedState run inside it.
     */
    public final Object stateLock = new Object();
    /**
     * Connection info delivered by the service broker, or null.
     */
    public volatile zza serviceInfo = null;
    /**
     * The service connection used for the current bind attempt.
     */
    @GuardedBy("mLock")
    public BaseServiceClient.ServiceConnectionImpl connection;
    /**
     * The service being bound to.
     */
    public ServiceIdentity currentConnection;
    /**
     * Incremented to invalidate messages from earlier connection attempts.
     */
    public AtomicInteger connectionSequence = new AtomicInteger(0);
    /**
     * Error code of the last failed connection.
     */
    public int lastFailedStatus;
    /**
     * Cause of the last suspension.
     */
    public int suspendCause;
    /**
     * Timestamp of the last successful connection.
     */
    public long lastConnectedTime;
    /**
     * Timestamp of the last suspension.
     */
    public long lastSuspendedTime;
    /**
     * Timestamp of the error received during the last connect.
     */
    public long lastFailedTime;

    /**
     * Convenience constructor that uses the shared ConnectionSupervisor and ApiAvailability2
     * instances; both callback objects pass through Checks.checkNotNull here, which the other
     * constructor does not apply to them.
     */
    public BaseServiceClient(Context context, Looper looper, int clientVersion,
                             ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener, String n)
    {
        this(context, looper, ConnectionSupervisor.getInstance(context), ApiAvailability2.getInstance(), clientVersion,
             Checks.checkNotNull(connectionCallbacks), Checks.checkNotNull(connectionFailedListener), n);
    }

    /**
     * Context, looper, supervisor and availability each go through Checks.checkNotNull with a
     * message; the callbacks and clientName are stored as given, so getClientName falls back to
     * the context's class name when clientName is null.
     */
    public BaseServiceClient(Context context, Looper looper, ConnectionSupervisor supervisor,
                             ApiAvailability2 apiAvailability, int clientVersion, ConnectionCallbacks connectionCallbacks,
                             ConnectionFailedListener connectionFailedListener, String clientName)
    {
        this.context = Checks.checkNotNull(context, "Context must not be null");
        Looper looper1 = Checks.checkNotNull(looper, "Looper must not be null");
        this.supervisor = Checks.checkNotNull(supervisor, "Supervisor must not be null");
        this.apiAvailability = Checks.checkNotNull(apiAvailability, "API availability must not be null");
        handler = new ClientHandler(looper);
        this.clientVersion = clientVersion;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
        this.clientName = clientName;
    }

    /**
     * Whether a local connection can be attempted: not given up yet, a descriptor and a start action are set,
     * and the descriptor names a loadable class.
     */
    public final boolean isServiceSupported()
    {
        // Set by forceDisconnect when a state 3 attempt fails; nothing in this class resets it, so
        // local fallback is tried at most once per client object.
        if (forcedDisconnect)
        {
            return false;
        }
        if (TextUtils.isEmpty(getServiceDescriptor()))
        {
            return false;
        }
        if (TextUtils.isEmpty(getStartServiceAction()))
        {
            return false;
        }
        // The descriptor must name a class that Class.forName can load, so a descriptor for a
        // class not bundled with the app yields false.
        try
        {
            Class.forName(getServiceDescriptor());
            return true;
        }
        catch (final ClassNotFoundException ex)
        {
            return false;
        }
    }

    /**
     * Posts message 6 tagged with the current sequence; the handler then passes through state 5,
     * calls onConnectionSuspended with reason and returns to state 1. getRemoteService calls this
     * with reason 1 when the broker has died.
     */
    public void sendSuspended(final int reason)
    {
        Handler handler = this.handler;
        Handler handler1 = this.handler;
        handler.sendMessage(handler1.obtainMessage(6, connectionSequence.get(), reason));
    }

    /**
     * Action used to bind the remote service in the default package, in state 2, and in state 3
     * when no start action is set.
     */
    public abstract String getServiceAction();

    /**
     * Scopes that RetryConnectionListener passes into getRemoteService; the default empty set
     * becomes a zero-length do__8 array.
     */
    public Set<Scope> getScopes()
    {
        return Collections.EMPTY_SET;
    }

    /**
     * Disconnects the client, invalidates any in-progress connect
     * jobs, sets {@link #connectState} to disconnected (1), and removes all
     * {@link ListenerHolder}s still remaining.
     */
    public void disconnect()
    {
        // Bumping the sequence first makes every message already queued for this attempt stale, so
        // ClientHandler finishes its callback holder instead of acting on it.
        connectionSequence.incrementAndGet();
        // Each holder's listener is nulled before the list is emptied, so a holder invoked later
        // calls onListenerRemoved instead of delivering.
        synchronized (listeners)
        {
            final int size = listeners.size();
            for (int i = 0; i < size; ++i)
            {
                listeners.get(i).clearListener();
            }
            listeners.clear();
        }
        synchronized (serviceBrokerLock)
        {
            serviceBroker = null;
        }
        // Moving to state 1 unbinds the current ServiceConnectionImpl, if there is one, through
        // the supervisor.
        setState(1, null);
    }

    /**
     * When true, a failed remote bind (message 4) is handled even outside a connecting state, and
     * ErrorNotifier turns a failure into forceDisconnect so the local service can be tried.
     */
    public boolean supportsResolution()
    {
        return false;
    }

    /**
     * Used by getServiceOrThrow; throws IllegalStateException in every state except 4.
     */
    public final void checkConnected()
    {
        if (!isConnected())
        {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }

    /**
     * Posts message 7 carrying an ErrorNotifier with statusCode, tagged with requestSequence so it
     * is dropped once a newer attempt has started; code 0 signals a bound broker and 16 a failed
     * bind.
     */
    public final void sendCallbackMessage(final int statusCode, final Bundle resolution, final int requestSequence)
    {
        final ErrorNotifier notifier = new ErrorNotifier(statusCode, null);
        handler.sendMessage(handler.obtainMessage(7, requestSequence, -1, notifier));
    }

    /**
     * Posts message 1 carrying a ServiceConnectNotifier; InitCallback tags it with the sequence
     * captured when getService was called.
     */
    public void sendOnServiceConnected(final int statusCode, final IBinder binder, final Bundle bundle, final int requestSequence)
    {
        final ServiceConnectNotifier notifier = new ServiceConnectNotifier(statusCode, binder, bundle);
        handler.sendMessage(handler.obtainMessage(1, requestSequence, -1, notifier));
    }

    /**
     * Minimum version passed to checkAvailability in connect2.
     */
    public int getMinApkVersion()
    {
        return ApiAvailability2.MIN_APK_VERSION;
    }

    /**
     * Runs from setState(4) while stateLock is held; overrides should keep this timestamp update,
     * which dump reports as lastConnectedTime.
     */
    public void onConnectedState(T service)
    {
        lastConnectedTime = System.currentTimeMillis();
    }

    /**
     * Hook called from setState under stateLock on every state change, before any bind or unbind
     * for the new state happens.
     */
    public void onStateChanged(int newState, T service) {}

    /**
     * Name passed to the supervisor on both bind and unbind; the two calls get the same value
     * because clientName is final.
     */
    public final String getClientName()
    {
        if (clientName == null)
        {
            return context.getClass().getName();
        }
        return clientName;
    }

    /**
     * Descriptor that the bound binder must report in ServiceConnectNotifier.checkResult;
     * isServiceSupported also loads it as a class name, and dump prints it.
     */
    public abstract String getServiceDescriptor();

    /**
     * Wraps the verified binder; returning null makes checkResult fail, so the attempt ends in
     * state 1 with code 8.
     */
    public abstract T createServiceInterface(IBinder service);

    /**
     * Account placed in the service request: used when requiresAccount is true, or when
     * usesDefaultAccount is true and this is non-null.
     */
    public Account getAccount()
    {
        return null;
    }

    public Feature[] getRequiredFeatures()
    {
        return emptyFeatures;
    }

    public Intent getSignInIntent()
    {
        throw new UnsupportedOperationException("Not a sign in API");
    }

    public boolean requiresAccount()
    {
        return false;
    }

    /**
     * Local service action; when it is non-null and the state is 3, setState binds it in the app's
     * own package instead of the default one.
     */
    public String getStartServiceAction()
    {
        return null;
    }

    public Bundle getExtraBundle()
    {
        return null;
    }

    /**
     * Package bound for remote connections, and in state 3 when no start action is set.
     */
    public String getDefaultServicePackage()
    {
        return "com.google.android.gms";
    }

    /**
     * Recorded after onConnectionSuspended while message 6 is handled; dump prints causes 1 and 2
     * by name and any other cause as a number.
     */
    public void setLastSuspendedCause(int causeOfDisconnect)
    {
        suspendCause = causeOfDisconnect;
        lastSuspendedTime = System.currentTimeMillis();
    }

    /**
     * Returns the package of the bound identity; throws RuntimeException when the client is not in
     * state 4 or no identity was set.
     */
    public String getConnectedPackageName()
    {
        if (isConnected())
        {
            final ServiceIdentity identity = currentConnection;
            if (identity != null)
            {
                return identity.getPackageName();
            }
        }
        throw new RuntimeException("Failed to connect when checking package");
    }

    /**
     * Returns the broker's binder, read under serviceBrokerLock, or null before a broker is bound
     * or after disconnect clears it.
     */
    public IBinder getServiceBinder()
    {
        synchronized (serviceBrokerLock)
        {
            final IInterface broker = serviceBroker;
            if (broker == null)
            {
                return null;
            }
            return broker.asBinder();
        }
    }

    /**
     * progressListener is replaced before posting, so handling message 3 reports to this listener;
     * the message carries errorCode as arg2 and the PendingIntent, if any, as obj, and it is
     * handled in any state as long as the sequence still matches.
     */
    public void requestConnectionProgress(final ConnectionProgressListener listener, final int errorCode, final PendingIntent resolvePendingIntent)
    {
        progressListener = Checks.checkNotNull(listener, "Connection progress callbacks cannot be null.");

        final Handler handler = this.handler;
        final int sequence = connectionSequence.get();
        final Message message = handler.obtainMessage(3, sequence, errorCode, resolvePendingIntent);

        handler.sendMessage(message);
    }

    /**
     * State and service are copied under stateLock and the broker under serviceBrokerLock, one
     * lock at a time, and all printing happens after both locks are released.
     */
    public void dump(final String prefix, final FileDescriptor fd, final PrintWriter writer, final String[] args)
    {
        int state;
        IInterface service;
        synchronized (stateLock)
        {
            state = connectState;
            service = this.service;
        }
        IInterface broker;
        synchronized (serviceBrokerLock)
        {
            broker = serviceBroker;
        }

        writer.append(prefix).append("mConnectState=");
        switch (state)
        {
            case 1:
                writer.print("DISCONNECTED");
                break;
            case 2:
                writer.print("REMOTE_CONNECTING");
                break;
            case 3:
                writer.print("LOCAL_CONNECTING");
                break;
            case 4:
                writer.print("CONNECTED");
                break;
            case 5:
                writer.print("DISCONNECTING");
                break;
            default:
                writer.print("UNKNOWN");
                break;
        }
        writer.append(" mService=");
        if (service == null)
        {
            writer.append("null");
        } else
        {
            writer.append(getServiceDescriptor()).append("@").append(Integer.toHexString(System.identityHashCode(
                    service.asBinder())));
        }
        writer.append(" mServiceBroker=");
        if (broker == null)
        {
            writer.println("null");
        } else
        {
            writer.append("IGmsServiceBroker@").println(Integer.toHexString(System.identityHashCode(broker.asBinder())));
        }
        // Each timestamp line prints only when its time is positive, that is, once the event has
        // happened; times print as raw milliseconds, then in the default time zone with this
        // pattern.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        if (lastConnectedTime > 0)
        {
            final PrintWriter append = writer.append(prefix).append("lastConnectedTime=");
            final long time = lastConnectedTime;
            final String format = dateFormat.format(new Date(lastConnectedTime));
            // Capacity 21 covers the longest long value (20 characters with sign) plus the space;
            // a 13-digit millisecond value followed by the 23-character date fits without growing
            // the buffer.
            append.println(new StringBuilder(21 + String.valueOf(format).length()).append(time).append(" ").append(
                    format).toString());
        }
        if (lastSuspendedTime > 0)
        {
            writer.append(prefix).append("lastSuspendedCause=");
            switch (suspendCause)
            {
                case 1:
                    writer.append("CAUSE_SERVICE_DISCONNECTED");
                    break;
                case 2:
                    writer.append("CAUSE_NETWORK_LOST");
                    break;
                default:
                    writer.append(String.valueOf(suspendCause));
                    break;
            }
            final PrintWriter append2 = writer.append(" lastSuspendedTime=");
            final long time2 = lastSuspendedTime;
            final String format2 = dateFormat.format(new Date(lastSuspendedTime));
            append2.println(new StringBuilder(21 + String.valueOf(format2).length()).append(time2).append(" ").append(
                    format2).toString());
        }
        if (lastFailedTime > 0)
        {
            // StatusCodes.getStatusCodeString renders lastFailedStatus as text; recordFailure sets
            // this status and lastFailedTime together.
            writer.append(prefix).append("lastFailedStatus=").append(
                    StatusCodes.getStatusCodeString(lastFailedStatus));
            final PrintWriter append3 = writer.append(" lastFailedTime=");
            final long time3 = lastFailedTime;
            final String format3 = dateFormat.format(new Date(lastFailedTime));
            append3.println(new StringBuilder(21 + String.valueOf(format3).length()).append(time3).append(" ").append(
                    format3).toString());
        }
    }

    public boolean isLocalOnly()
    {
        return false;
    }

    /**
     * When true, getRemoteService always sends an account, falling back to the placeholder
     * "<<default account>>" of type com.google, and attaches the callbacks binder.
     */
    public boolean usesDefaultAccount()
    {
        return false;
    }

    /**
     * Passed into the remote ServiceIdentity, and from there into the bind request as its secure
     * flag.
     */
    public boolean requiresSecureConnection()
    {
        return false;
    }

    /**
     * Called after each failure reported to progressListener or connectionFailedListener; dump
     * prints the fields set here.
     */
    public void recordFailure(ConnectionResult connectionResult)
    {
        lastFailedStatus = connectionResult.getErrorCode();
        lastFailedTime = System.currentTimeMillis();
    }

    public boolean isRetryAllowed()
    {
        return true;
    }

    /**
     * Runs the task synchronously on the caller's thread.
     */
    public void executeTask(final Task task)
    {
        task.run();
    }

    /**
     * Sends a GetServiceRequest to the bound broker; RetryConnectionListener calls this once the
     * broker binding succeeds. The reply arrives through InitCallback, tagged with the sequence
     * current at call time.
     */
    public void getRemoteService(final com.google.android.gms.common.internal.if_ callbacks, final Set<Scope> scopes)
    {
        final Bundle extraArgs = createGetServiceArgs();
        final GetServiceRequest getServiceRequest = new GetServiceRequest(clientVersion);
        getServiceRequest.do__5 = context.getPackageName();
        getServiceRequest.do__9 = extraArgs;
        // A null set leaves do__8 unset; an empty set gives a zero-length array.
        if (scopes != null)
        {
            getServiceRequest.do__8 = scopes.toArray(new Scope[scopes.size()]);
        }
        // usesDefaultAccount takes precedence over requiresAccount, and only its branch attaches
        // the callbacks binder as do__7.
        if (usesDefaultAccount())
        {
            Account account;
            if (getAccount() != null)
            {
                account = getAccount();
            } else
            {
                account = new Account("<<default account>>", "com.google");
            }
            getServiceRequest.do__6 = account;
            if (callbacks != null)
            {
                getServiceRequest.do__7 = callbacks.asBinder();
            }
        } else if (requiresAccount())
        {
            getServiceRequest.do__6 = getAccount();
        }
        getServiceRequest.do__10 = emptyFeatures;
        getServiceRequest.if__5 = getRequiredFeatures();
        // SecurityException extends RuntimeException, so its clause must come before the
        // RemoteException | RuntimeException clause for it to be rethrown rather than turned into
        // a failed connect.
        try
        {
            // The broker is checked and called under serviceBrokerLock, so disconnect and
            // onServiceDisconnected, which clear it under the same lock, cannot null it between
            // the check and the call; a null broker means nothing is sent.
            synchronized (serviceBrokerLock)
            {
                if (serviceBroker != null)
                {
                    serviceBroker.getService(new InitCallback(this, connectionSequence.get()), getServiceRequest);
                }
            }
        }
        catch (final DeadObjectException ex2)
        {
            // A dead broker is treated as a suspension with cause 1, which ends in state 1 through
            // message 6.
            sendSuspended(1);
        }
        catch (final SecurityException ex) { throw ex; }
        catch (final RemoteException | RuntimeException ex3)
        {
            // Other failures post message 1 with code 8 and a null binder, so
            // ServiceConnectNotifier takes its error branch: state 1, onConnectionFailed with code
            // 8, and recordFailure.
            sendOnServiceConnected(8, null, null, connectionSequence.get());
        }
    }

    /**
     * Checks availability of the services, then starts connecting.
     */
    public void connect2()
    {
        // A non-zero code means the services are unusable; the client stays in state 1 and the
        // code is posted as message 3 to a RetryConnectionListener, which forwards it to
        // connectionFailedListener.
        final int checkAvailability = apiAvailability.checkAvailability(context, getMinApkVersion());
        if (checkAvailability != 0)
        {
            setState(1, null);
            requestConnectionProgress(new RetryConnectionListener(), checkAvailability, null);
            return;
        }
        // Availability code 0: moves to state 2, which binds the remote broker.
        startConnection(new RetryConnectionListener());
    }

    /**
     * @param listener The progress callbacks that should be used to report the results of
     *                 this connection.
     */
    public void startConnection(final ConnectionProgressListener listener)
    {
        // The listener is stored before setState so that ErrorNotifier, which reports the bind
        // result through progressListener, finds it set.
        progressListener = Checks.checkNotNull(listener, "Connection progress callbacks cannot be null.");
        setState(2, null);
    }

    /**
     * Reports a failed connection; while connecting locally, local attempts are given up.
     */
    public final void forceDisconnect(final int resultCode)
    {
        // In state 3 the local attempt has failed, so message 5 reports the stored
        // connectionResult and forcedDisconnect blocks further local tries; in any other state
        // message 4 lets the handler try the local service. Either message carries 16 as arg2.
        final int messageWhat;
        if (isConnecting())
        {
            messageWhat = 5;
            forcedDisconnect = true;
        } else
        {
            messageWhat = 4;
        }
        handler.sendMessage(handler.obtainMessage(messageWhat, connectionSequence.get(), 16));
    }

    /**
     * True only in state 3, local connecting; isConnectingState also counts state 2.
     */
    public final boolean isConnecting()
    {
        synchronized (stateLock)
        {
            return connectState == 3;
        }
    }

    /**
     * @return true if a remote (2) or local (3) connection is in progress.
     */
    public boolean isConnectingState()
    {
        synchronized (stateLock)
        {
            return connectState == 2 || connectState == 3;
        }
    }

    /**
     * @return true if {@link #connectState} is connected (4).
     */
    public boolean isConnected()
    {
        synchronized (stateLock)
        {
            return connectState == 4;
        }
    }

    /**
     * Central transition: under stateLock it sets the state and service, then binds, unbinds or
     * records the connect time according to the new state. The check ties state 4 to a non-null
     * service and every other state to null.
     */
    public final void setState(final int newState, final T newService)
    {
        Checks.checkState((newState == 4) == (newService != null));
        synchronized (stateLock)
        {
            connectState = newState;
            service = newService;
            onStateChanged(newState, newService);
            switch (newState)
            {
                // Entering state 1 unbinds the current connection, if any, and drops it;
                // currentConnection is left as it was.
                case 1:
                    if (connection != null)
                    {
                        supervisor.unbind(
                                currentConnection.getPackageName(),
                                currentConnection.getServiceName(),
                                currentConnection.getBindFlags(),
                                connection, getClientName());
                        connection = null;
                    }
                    break;
                case 2:
                case 3:
                    // Re-entering a connecting state while a connection is still bound unbinds the
                    // old one and bumps the sequence, so the old ServiceConnectionImpl's callbacks
                    // and queued messages become stale.
                    if (connection != null && currentConnection != null)
                    {
                        final String packageName = currentConnection.getPackageName();
                        final String serviceName = currentConnection.getServiceName();
                        new StringBuilder(70 + String.valueOf(packageName).length() + String.valueOf(
                                serviceName).length()).append(
                                "Calling connect() while still connected, missing disconnect() for ").append(
                                packageName).append(" on ").append(serviceName);
                        supervisor.unbind(
                                currentConnection.getPackageName(),
                                currentConnection.getServiceName(),
                                currentConnection.getBindFlags(),
                                connection, getClientName());
                        connectionSequence.incrementAndGet();
                    }
                    // The new connection captures the current sequence, and its onServiceConnected
                    // and onServiceDisconnected tag their messages with it.
                    connection = new ServiceConnectionImpl(connectionSequence.get());
                    // connectState already holds newState here, so state 3 with a start action
                    // binds the app's own package; every other case binds getServiceAction in
                    // getDefaultServicePackage.
                    if (connectState == 3 && getStartServiceAction() != null)
                    {
                        currentConnection = new ServiceIdentity(getContext().getPackageName(),
                                                                getStartServiceAction(), true, 129, false);
                    } else
                    {
                        currentConnection = new ServiceIdentity(getDefaultServicePackage(),
                                                                getServiceAction(), false, 129,
                                                                requiresSecureConnection());
                    }
                    final ConnectionSupervisor supervisor = this.supervisor;
                    final String packageName2 = currentConnection.getPackageName();
                    final String serviceName2 = currentConnection.getServiceName();
                    final int bindFlags = currentConnection.getBindFlags();
                    final ServiceConnectionImpl connection = this.connection;
                    final String clientName = getClientName();
                    final boolean secure = currentConnection.isSecure();
                    // A false return from bind is posted as message 7 with code 16; ErrorNotifier
                    // then sets state 1 and either retries locally through forceDisconnect or
                    // reports code 16 to progressListener.
                    if (!supervisor.bind(new ConnectionSupervisor.ConnectionRequest(
                            packageName2, serviceName2, bindFlags, secure), connection,
                                         clientName))
                    {
                        final String packageName3 = currentConnection.getPackageName();
                        final String serviceName3 = currentConnection.getServiceName();
                        new StringBuilder(34 + String.valueOf(packageName3).length() + String.valueOf(
                                serviceName3).length()).append(
                                "unable to connect to service: ").append(packageName3).append(" on ").append(
                                serviceName3);
                        sendCallbackMessage(16, null, connectionSequence.get());
                    }
                    break;
                // Connected: the service is already stored, so onConnectedState only records the
                // time.
                case 4:
                    onConnectedState(newService);
                    break;
            }
        }
    }

    public final Context getContext()
    {
        return context;
    }

    /**
     * Bundle placed in each service request as do__9; a new empty bundle by default.
     */
    public Bundle createGetServiceArgs()
    {
        return new Bundle();
    }

    /**
     * Written by InitCallback; the volatile field lets getAvailableFeatures read it from another
     * thread without a lock.
     */
    public final void storeServiceInfo(zza serviceInfo1)
    {
        serviceInfo = serviceInfo1;
    }

    /**
     * State 5 (disconnecting) throws DeadObjectException, so callers see the remote as dead; any
     * state other than 4 then fails checkConnected.
     */
    public final T getServiceOrThrow() throws DeadObjectException
    {
        synchronized (stateLock)
        {
            if (connectState == 5)
            {
                throw new DeadObjectException();
            }
            checkConnected();
            Checks.checkState(service != null, "Client is connected but service is null");
            return service;
        }
    }

    /**
     * Features reported by the broker in its connection info, or null before any info has arrived.
     */
    public final Feature[] getAvailableFeatures()
    {
        final zza serviceInfo = this.serviceInfo;
        if (serviceInfo == null)
        {
            return null;
        }
        return serviceInfo.do__5;
    }

    /**
     * The check and the set happen under one hold of stateLock, so no other transition can run
     * between them; setState acquires the same monitor again, which Java's reentrant monitors
     * allow.
     */
    public final boolean compareAndSetState(final int expect, final int update, final T service)
    {
        synchronized (stateLock)
        {
            if (connectState != expect)
            {
                return false;
            }
            setState(update, service);
            return true;
        }
    }

    public interface ConnectionCallbacks
    {
        /**
         * Called when the client is connected to the service.
         *
         * @param connectionHint The bundle from {@link BaseServiceClient#getExtraBundle()}, may be null.
         */
        void onConnected2(Bundle connectionHint);

        /**
         * Called when the connection is suspended.
         *
         * @param cause The reason of connection suspension.
         */
        void onConnectionSuspended(int cause);
    }

    public interface ConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    /**
     * Receives the outcome of one connect attempt: success once the broker is bound, or the
     * failure that ended the attempt.
     */
    public interface ConnectionProgressListener
    {
        void onConnectionProgress(ConnectionResult connectionResult);
    }

    /**
     * Handles connection messages on the client's looper and drops messages from stale connection attempts.
     */
    public final class ClientHandler extends LooperHandler
    {
        public ClientHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Ends a callback message without delivering it: onListenerRemoved runs, then the listener
         * is cleared and the holder removed from listeners. Messages 1, 2 and 7 carry a
         * ListenerHolder in obj.
         */
        public void finishCallback(Message message)
        {
            final ListenerHolder listenerHolder = (ListenerHolder) message.obj;
            listenerHolder.onListenerRemoved();
            listenerHolder.unregister();
        }

        public static boolean isCallbackMessage(Message paramMessage)
        {
            switch (paramMessage.what)
            {
                case 2:
                case 1:
                case 7:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public final void handleMessage(final Message message)
        {
            // arg1 holds the sequence the message was posted under; a mismatch means disconnect or
            // a rebind has happened since, so the message is only finished if it carries a
            // callback holder.
            if (connectionSequence.get() != message.arg1)
            {
                if (isCallbackMessage(message))
                {
                    finishCallback(message);
                }
            } else
            {
                // Binding results (1, 7), local failure (5) and, unless resolution is supported,
                // remote failure (4) are ignored outside states 2 and 3.
                if ((message.what == 1 || message.what == 7 || (message.what == 4 && !supportsResolution()) || message.what == 5) && !isConnectingState())
                {
                    if (message.obj != null)
                    {
                        finishCallback(message);
                    }
                    return;
                }
                // Remote bind failed: the code is kept in connectionResult, then the client either
                // moves to state 3, which binds the local service, or reports the failure. For
                // example, a null binder in state 2 calls forceDisconnect, which posts message 4
                // with 16, and the client enters state 3 when isServiceSupported.
                if (message.what == 4)
                {
                    BaseServiceClient.this.connectionResult = new ConnectionResult(message.arg2);
                    if (isServiceSupported() && !forcedDisconnect)
                    {
                        setState(3, null);
                        return;
                    }
                    ConnectionResult connectionResult;
                    if (BaseServiceClient.this.connectionResult != null)
                    {
                        connectionResult = BaseServiceClient.this.connectionResult;
                    } else
                    {
                        connectionResult = new ConnectionResult(8);
                    }
                    BaseServiceClient.this.progressListener.onConnectionProgress(connectionResult);
                    BaseServiceClient.this.recordFailure(connectionResult);
                    return;
                }
                // Local bind failed: reports the code kept from the remote failure, or 8 if none
                // was kept.
                if (message.what == 5)
                {
                    ConnectionResult connectionResult;
                    if (BaseServiceClient.this.connectionResult != null)
                    {
                        connectionResult = BaseServiceClient.this.connectionResult;
                    } else
                    {
                        connectionResult = new ConnectionResult(8);
                    }
                    BaseServiceClient.this.progressListener.onConnectionProgress(connectionResult);
                    BaseServiceClient.this.recordFailure(connectionResult);
                    return;
                }
                PendingIntent pendingIntent = null;
                // Result posted by requestConnectionProgress: arg2 is the error code and obj an
                // optional PendingIntent.
                if (message.what == 3)
                {
                    if (message.obj instanceof PendingIntent)
                    {
                        pendingIntent = (PendingIntent) message.obj;
                    }
                    final ConnectionResult connectionResult = new ConnectionResult(message.arg2, pendingIntent);
                    BaseServiceClient.this.progressListener.onConnectionProgress(connectionResult);
                    BaseServiceClient.this.recordFailure(connectionResult);
                    return;
                }
                // Suspension passes through state 5, so getServiceOrThrow throws
                // DeadObjectException while the callbacks run; compareAndSetState then returns to
                // 1 only if nothing changed the state meanwhile, such as a reconnect started
                // inside onConnectionSuspended.
                if (message.what == 6)
                {
                    setState(5, null);
                    if (BaseServiceClient.this.connectionCallbacks != null)
                    {
                        BaseServiceClient.this.connectionCallbacks.onConnectionSuspended(message.arg2);
                    }
                    BaseServiceClient.this.setLastSuspendedCause(message.arg2);
                    compareAndSetState(5, 1, null);
                    return;
                }
                // Message 2 is delivered only while connected; otherwise its holder is finished.
                if (message.what == 2 && !isConnected())
                {
                    finishCallback(message);
                    return;
                }
                // Messages 1 and 7, and 2 when connected, deliver their holder's callback.
                if (isCallbackMessage(message))
                {
                    ((ListenerHolder) message.obj).invoke();
                    return;
                }
                final int what = message.what;
                new StringBuilder(45).append("Don't know how to handle message: ").append(what);
                new Exception();
            }
        }
    }

    /**
     * Turns a status code into a state change: 0 runs checkResult, 10 throws, and any other code
     * ends the attempt and reports a ConnectionResult. The holder's listener value is true; once
     * it is cleared, invoke calls the empty onListenerRemoved and nothing is delivered.
     */
    public abstract class ResultNotifier extends ListenerHolder<Boolean>
    {
        public final int errorCode;
        public final Bundle extras;

        public ResultNotifier(final int errorCode, final Bundle extras)
        {
            super(true);
            this.errorCode = errorCode;
            this.extras = extras;
        }

        public abstract void onResultReceived(ConnectionResult connectionResult);

        public abstract boolean checkResult();

        @Override
        public final void onListenerRemoved()
        {

        }

        /**
         * Every non-success path sets state 1 before reporting, which also unbinds.
         */
        @Override
        public final void deliverCallback(final Boolean b)
        {
            PendingIntent pendingIntent = null;
            if (b == null)
            {
                setState(1, null);
                return;
            }
            switch (errorCode)
            {
                default:
                    setState(1, null);
                    if (extras != null)
                    {
                        // A resolution PendingIntent is read from extras under the key
                        // pendingIntent when extras is present; for example, code 4 with no extras
                        // reports ConnectionResult(4, null).
                        pendingIntent = extras.getParcelable("pendingIntent");
                    }
                    onResultReceived(new ConnectionResult(errorCode, pendingIntent));
                    break;
                // Code 10 sets state 1 and then throws an IllegalStateException on the handler
                // thread naming the class, service action and descriptor.
                case 10:
                    setState(1, null);
                    throw new IllegalStateException(String.format(
                            "A fatal developer error has occurred. Class name: %s. Start service action: %s. Service" +
                                    " Descriptor: %s. ",
                            new Object[]{ getClass().getSimpleName(), getServiceAction(), getServiceDescriptor() }));
                // Success: checkResult does the subclass-specific step, and a false result ends
                // the attempt with code 8.
                case 0:
                    if (!checkResult())
                    {
                        setState(1, null);
                        onResultReceived(new ConnectionResult(8, null));
                    }
                    break;
            }
        }
    }

    /**
     * Wraps one listener for a single delivery through ClientHandler; clearListener can be called
     * from disconnect on another thread, so listener and delivered are read and written under the
     * holder's monitor.
     */
    public abstract class ListenerHolder<TListener>
    {
        public TListener listener;
        public boolean delivered = false;

        public ListenerHolder(final TListener listener)
        {
            this.listener = listener;
            delivered = false;
        }

        public abstract void deliverCallback(final TListener listener);

        public abstract void onListenerRemoved();

        public final void clearListener()
        {
            synchronized (this)
            {
                listener = null;
            }
        }

        /**
         * Clears the listener, then removes this holder from the client's listeners under that
         * list's lock; removing a holder that is not in the list changes nothing.
         */
        public final void unregister()
        {
            clearListener();
            synchronized (listeners)
            {
                listeners.remove(this);
            }
        }

        /**
         * Reads the listener once under the lock, then delivers outside it so the callback does
         * not hold up clearListener. A cleared listener leads to onListenerRemoved instead; an
         * exception from delivery also calls onListenerRemoved and propagates without marking the
         * holder delivered or unregistering it.
         */
        public final void invoke()
        {
            TListener val;
            synchronized (this)
            {
                val = listener;
                if (delivered)
                {
                    final String stringValue = String.valueOf(this);
                    new StringBuilder(47 + stringValue.length()).append("Callback proxy ").append(
                            stringValue).append(" being reused. This is not safe.");
                }
            }
            if (val != null)
            {
                try
                {
                    deliverCallback(val);
                }
                catch (final RuntimeException ex)
                {
                    onListenerRemoved();
                    throw ex;
                }
            } else
            {
                onListenerRemoved();
            }
            synchronized (this)
            {
                delivered = true;
            }
            unregister();
        }
    }

    /**
     * Default progress listener used by {@link #connect2()}; on success it requests the remote service.
     */
    public class RetryConnectionListener implements ConnectionProgressListener
    {
        @Override
        public void onConnectionProgress(ConnectionResult connectionResult)
        {
            // Failures are forwarded unchanged to connectionFailedListener when one is set.
            if (connectionResult.isSuccess())
            {
                getRemoteService(null, getScopes());
            } else if (connectionFailedListener != null)
            {
                connectionFailedListener.onConnectionFailed(connectionResult);
            }
        }
    }

    public interface Task
    {
        void run();
    }

    /**
     * Delivers the result of binding to the service broker.
     */
    public final class ErrorNotifier extends ResultNotifier
    {
        public ErrorNotifier(final int n, final Bundle extras)
        {
            super(n, null);
        }

        /**
         * Reached after deliverCallback has already set state 1. A client that supports resolution
         * and has a local service reposts through forceDisconnect(16), which the handler turns
         * into a state 3 local bind; otherwise the failure goes to progressListener.
         */
        @Override
        public final void onResultReceived(final ConnectionResult connectionResult)
        {
            if (supportsResolution() && isServiceSupported())
            {
                forceDisconnect(16);
                return;
            }
            progressListener.onConnectionProgress(connectionResult);
            recordFailure(connectionResult);
        }

        /**
         * Broker bound: reports success, which with RetryConnectionListener starts
         * getRemoteService.
         */
        @Override
        public final boolean checkResult()
        {
            progressListener.onConnectionProgress(ConnectionResult.RESULT_SUCCESS);
            return true;
        }
    }

    /**
     * Callback passed to the service broker with each service request.
     */
    public static final class InitCallback extends CallbackStubs.ServiceCallbackStub
    {
        /** Client reference, to be set to null when finished. */
        public BaseServiceClient client;
        /** Hold on to the calling connection's sequence number. */
        public final int clientId;

        public InitCallback(final BaseServiceClient client, final int clientId)
        {
            super();
            this.client = client;
            this.clientId = clientId;
        }

        /**
         * Stores the broker's connection info on the client, then delivers its do__4 bundle
         * through onPostInitComplete.
         */
        @Override
        public final void onPostInitCompleteWithConnectionInfo(final int n, final IBinder binder, final zza zza)
        {
            Checks.checkNotNull(this.client,
                                "onPostInitCompleteWithConnectionInfo can be called only once per call to"
                                        + "getRemoteService");
            Checks.checkNotNull(zza);
            BaseServiceClient.setServiceInfo(this.client, zza);
            this.onPostInitComplete(n, binder, zza.do__4);
        }

        @Override
        public final void onPostInitFailed(final int n, final Bundle bundle)
        {
            new Exception();
        }

        /**
         * Forwards the status and binder to the client's handler as message 1 under the captured
         * clientId, then drops the client reference so that a second call fails the check.
         */
        @Override
        public final void onPostInitComplete(final int n, final IBinder binder, final Bundle bundle)
        {
            Checks.checkNotNull(this.client, "onPostInitComplete can be called only once per call to getRemoteService");
            this.client.sendOnServiceConnected(n, binder, bundle, this.clientId);
            this.client = null;
        }
    }

    /**
     * Delivers the service broker's reply to a service request.
     */
    public final class ServiceConnectNotifier extends ResultNotifier
    {
        /**
         * Binder returned by the broker; it can be null with failure codes, and those codes never
         * reach checkResult.
         */
        public final IBinder binder;

        public ServiceConnectNotifier(final int n, final IBinder binder, final Bundle bundle)
        {
            super(n, bundle);
            this.binder = binder;
        }

        @Override
        public final void onResultReceived(final ConnectionResult connectionResult)
        {
            if (connectionFailedListener != null)
            {
                connectionFailedListener.onConnectionFailed(connectionResult);
            }
            recordFailure(connectionResult);
        }

        /**
         * Checks the binder's descriptor and moves from a connecting state to the connected state.
         */
        @Override
        public final boolean checkResult()
        {
        try
        {
            final String interfaceDescriptor = binder.getInterfaceDescriptor();
            // A binder whose descriptor differs from getServiceDescriptor is refused, and the
            // attempt ends with code 8.
            if (!getServiceDescriptor().equals(interfaceDescriptor))
            {
                final String serviceDescriptor = getServiceDescriptor();
                new StringBuilder(34 + String.valueOf(serviceDescriptor).length() + String.valueOf(
                        interfaceDescriptor).length()).append("service descriptor mismatch: ").append(
                        serviceDescriptor).append(" vs. ").append(interfaceDescriptor);
                return false;
            }
            final IInterface serviceInterface = createServiceInterface(binder);
            if (serviceInterface != null)
            {
                // Succeeds only from state 2 or 3; if the attempt was abandoned meanwhile, both
                // calls fail and checkResult returns false.
                if (BaseServiceClient.compareAndSetStateFor(BaseServiceClient.this, 2, 4, serviceInterface) || BaseServiceClient.compareAndSetStateFor(BaseServiceClient.this, 3, 4, serviceInterface))
                {
                    // Clears the remote failure kept by message 4, so a later local failure cannot
                    // report it.
                    BaseServiceClient.setConnectionResult(BaseServiceClient.this, null);
                    final Bundle bundle = BaseServiceClient.this.getExtraBundle();
                    if (connectionCallbacks != null)
                    {
                        connectionCallbacks.onConnected2(bundle);
                    }
                    return true;
                }
            }
        }
        catch (final RemoteException ex)
        {
            return false;
        }
            return false;
        }
    }

    /**
     * Moves the client to the given state through setState with no service.
     */
    public static void forceState(BaseServiceClient baseServiceClient, int state, IInterface service)
    {
        baseServiceClient.setState(state, null);
    }

    public static boolean isForcedDisconnect(BaseServiceClient baseServiceClient)
    {
        return baseServiceClient.forcedDisconnect;
    }

    public static ConnectionFailedListener getConnectionFailedListener(BaseServiceClient baseServiceClient)
    {
        return baseServiceClient.connectionFailedListener;
    }

    public static ConnectionCallbacks getConnectionCallbacks(BaseServiceClient baseServiceClient)
    {
        return baseServiceClient.connectionCallbacks;
    }

    /**
     * Goes through forceDisconnect with code 16, so the handler chooses between local fallback and
     * reporting the failure.
     */
    public static void abortConnection(BaseServiceClient baseServiceClient, int errorCode)
    {
        baseServiceClient.forceDisconnect(16);
    }

    public static ArrayList getListeners(BaseServiceClient baseServiceClient)
    {
        return baseServiceClient.listeners;
    }

    public static boolean compareAndSetStateFor(BaseServiceClient baseServiceClient, int i, int i2, IInterface iInterface)
    {
        return baseServiceClient.compareAndSetState(i, i2, iInterface);
    }

    public static ServiceBroker setServiceBroker(BaseServiceClient baseServiceClient, ServiceBroker serviceBroker1)
    {
        baseServiceClient.serviceBroker = serviceBroker1;
        return serviceBroker1;
    }

    public static Object getServiceBrokerLock(BaseServiceClient baseServiceClient)
    {
        return baseServiceClient.serviceBrokerLock;
    }

    public static ConnectionResult getConnectionResult(BaseServiceClient baseServiceClient)
    {
        return baseServiceClient.connectionResult;
    }

    public static ConnectionResult setConnectionResult(BaseServiceClient baseServiceClient, ConnectionResult connectionResult)
    {
        baseServiceClient.connectionResult = connectionResult;
        return connectionResult;
    }

    public static boolean isServiceSupportedOf(BaseServiceClient baseServiceClient)
    {
        return baseServiceClient.isServiceSupported();
    }

    public static void setServiceInfo(BaseServiceClient baseServiceClient, zza zza)
    {
        baseServiceClient.storeServiceInfo(zza);
    }

    /**
     * Receives the platform's bind callbacks for one bind attempt; its connectionId ties every
     * message it posts to that attempt.
     */
    public final class ServiceConnectionImpl implements ServiceConnection
    {
        /**
         * The counter of the connection when it is created.
         */
        public final int connectionId;

        public ServiceConnectionImpl(int connectionId)
        {
            this.connectionId = connectionId;
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // A null binder counts as a failed bind and is reported through forceDisconnect(16).
            if (service == null)
            {
                forceDisconnect(16);
                return;
            }
            synchronized (serviceBrokerLock)
            {
                ServiceBroker obj;

                // In the same process, queryLocalInterface can return the broker object itself,
                // which is used directly; otherwise calls go through a ServiceBrokerProxy over the
                // binder.
                IInterface queryLocalInterface = service.queryLocalInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
                if (queryLocalInterface != null && (queryLocalInterface instanceof ServiceBroker))
                {
                    obj = (ServiceBroker) queryLocalInterface;
                } else
                {
                    obj = new ServiceBrokerProxy(service);
                }
                serviceBroker = obj;
            }
            // Message 7 with code 0 makes ErrorNotifier report success, which starts
            // getRemoteService; a stale connectionId makes the handler drop the message.
            sendCallbackMessage(0, null, connectionId);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Clearing the broker first means getRemoteService sends nothing to the dead broker;
            // message 6 with cause 1 then suspends the client.
            synchronized (serviceBrokerLock)
            {
                serviceBroker = null;
            }
            Handler handler = BaseServiceClient.this.handler;
            handler.sendMessage(handler.obtainMessage(6, connectionId, 1));
        }
    }
}
