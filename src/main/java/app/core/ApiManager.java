/*
 * Runs all connection work for API clients on one handler thread: public methods called from any
 * thread post numbered messages, and handleMessage turns each message into an action on the
 * ApiClientState kept for its ApiCall in clientStates. Each ApiClientState owns one built client
 * and queues requests until that client connects. Once a request's required features are present
 * it is dispatched. Otherwise it is failed with a Status on sign-out, canceled resolution or an
 * unavailable service. ClientConnection joins the sign-in callbacks with the client's binding
 * report before connecting with an account. getInstance creates one shared manager with its own
 * handler thread, and the static lock guards it together with the sign-in client and its pending
 * set. enqueueApiMethod and enqueueRemoteCall stamp each request with signOutCount, so for sign-in
 * clients a request queued before a sign-out is failed instead of run.
 */
package app.core;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.concurrent.GuardedBy;

/**
 * handleMessage runs on the looper given to the constructor, so every message below is processed
 * one at a time on that thread.
 */
public class ApiManager implements Handler.Callback {
    public final Context context;
    public final Handler handler;
    public final ApiAvailability availability;
    public final ClientBuilder clientBuilder;

    /**
     * Reads the singleton under lock; getInstance must have run first, as the check message
     * demands.
     */
    public static ApiManager requireInstance() {
        synchronized (lock) {
            Checks.checkNotNull(instance, "Must guarantee manager is non-null before using getInstance");
            return instance;
        }
    }

    /**
     * Milliseconds: 5000 (5 s) times resume attempts (message 9) and feature rechecks (message
     * 15); longDelay 120000 (2 min) times the give-up after suspension (message 11) and the end of
     * a feature wait (message 16).
     */
    public long shortDelay = 5000;
    public long longDelay = 120000;
    /**
     * Delay of the idle-disconnect check (message 12): 10000 ms (10 s) in the foreground, switched
     * to 300000 ms (5 min) by messages 1 and 6 when the app is not in the foreground.
     */
    public long reconnectDelay = 10000;
    /**
     * getAndIncrement hands out 1, 2, 3 and so on without repeats, even when called from several
     * threads.
     */
    public final AtomicInteger nextClientId = new AtomicInteger(1);
    /**
     * Bumped on each sign-out; case 4 compares it with the value stamped into a request when it
     * was queued.
     */
    public final AtomicInteger signOutCount = new AtomicInteger(0);

    /**
     * Concurrent map because getPendingIntent and ClientConnection read it from outside the
     * handler thread while handler messages add and remove entries.
     */
    public final Map<ApiCall<?>, ApiClientState<?>> clientStates =
            new ConcurrentHashMap<ApiCall<?>, ApiClientState<?>>(5, 0.75f, 1);
    @GuardedBy("lock")
    public SignInClient signInClient = null;
    /**
     * ApiCalls whose connection failures tryForwardToSignIn hands to signInClient instead of
     * resolving them here.
     */
    @GuardedBy("lock")
    public final Set<ApiCall<?>> signInPending = new ArraySet<>();
    /**
     * ApiCalls of sign-in clients, added by registerApi; message 10 removes their states from
     * clientStates and then empties this set.
     */
    public final Set<ApiCall<?>> pendingRemovals = new ArraySet<>();
    public static final Object lock = new Object();
    @GuardedBy("lock")
    public static ApiManager instance;

    /**
     * Message 6 is posted so that foreground detection is set up on the handler thread, after
     * construction has finished.
     */
    public ApiManager(Context context, Looper looper, ApiAvailability availability) {
        this.context = context;
        handler = new MainHandler(looper, this);
        this.availability = availability;
        clientBuilder = new ClientBuilder(availability);
        handler.sendMessage(handler.obtainMessage(6));
    }

    /**
     * Clears the state only when the given client is the current one, so the teardown of a
     * replaced client cannot wipe the set of its successor.
     */
    public final void invalidate(SignInClient signInClient) {
        synchronized (lock) {
            if (this.signInClient == signInClient) {
                this.signInClient = null;
                signInPending.clear();
            }
        }
    }
    /**
     * A new client starts from an empty set, while passing the same client again adds its ApiCalls
     * to those already there.
     */
    public final void setSignInClient(SignInClient signInClient) {
        synchronized (lock) {
            if (this.signInClient != signInClient) {
                this.signInClient = signInClient;
                signInPending.clear();
            }
            signInPending.addAll(signInClient.getRequiredScopes());
        }
    }

    /**
     * If availability cannot resolve the error, message 5 carries apiCallId in arg1 and fails the
     * pending requests of the state whose clientId matches.
     */
    public final void checkSelfResolve(ConnectionResult connectionResult, int apiCallId) {
        if (!tryResolveError(connectionResult, apiCallId)) {
            handler.sendMessage(handler.obtainMessage(5, apiCallId, 0, connectionResult));
        }
    }

    public final boolean tryResolveError(ConnectionResult connectionResult, int apiCallId) {
        return availability.tryResolveError(context, connectionResult, apiCallId);
    }

    public final int nextId() {
        return nextClientId.getAndIncrement();
    }

    public static ApiAvailability getAvailability(ApiManager instance) {
        return instance.availability;
    }

    public static ClientBuilder getClientBuilder(ApiManager instance) {
        return instance.clientBuilder;
    }

    /**
     * Must run on the handler thread, because connect checks it; messages 4 and 7 call it there.
     * The state is created once per ApiCall. Sign-in clients are listed for removal on the next
     * sign-out, and connect returns at once when the client is already connected or connecting.
     */
    public final void registerApi(GoogleApi<?> api) {
        ApiCall<?> apiCall = api.getApiCall();
        ApiClientState clientState = clientStates.get(apiCall);
        if (clientState == null) {
            clientState = new ApiClientState(api);
            clientStates.put(apiCall, clientState);
        }
        if (clientState.requiresSignIn()) {
            pendingRemovals.add(apiCall);
        }
        clientState.connect();
    }

    /**
     * Returns null when the ApiCall is unknown or its state has no helper client, which is the
     * case for clients that need no sign-in. apiCallId becomes the request code, and
     * FLAG_UPDATE_CURRENT updates the extras of a matching existing PendingIntent.
     */
    public final PendingIntent getPendingIntent(ApiCall<?> apiCall, int apiCallId) {
        ApiClientState clientState = clientStates.get(apiCall);
        if (clientState == null) {
            return null;
        }
        Api.ApiClient client = clientState.getHelperClient();
        if (client == null) {
            return null;
        }
        return PendingIntent.getActivity(context, apiCallId, client.getIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The current signOutCount is captured here, on the caller's thread, before the message is
     * posted, so a sign-out that happens in between makes the stamp stale.
     */
    public final <O extends Api.ApiResponse> void enqueueApiMethod(GoogleApi<O> api, int requestType,
                                                                   com.google.android.gms.common.api.internal.do_<? extends ApiResult, Api.ApiClientCallbacks> request) {
        ApiMethodRequest apiRequest = new ApiMethodRequest(requestType, request);
        handler.sendMessage(handler.obtainMessage(4,
                new QueuedRequest(apiRequest, signOutCount.get(), api)));
    }

    public final <O extends Api.ApiResponse, ResultT> void enqueueRemoteCall(GoogleApi<O> api, int requestType,
                                                                             RemoteCall<Api.ApiClientCallbacks, ResultT> call, TaskCompletionSource<ResultT> tcs,
                                                                             ErrorHandler errorHandler) {
        RemoteCallRequest callRequest = new RemoteCallRequest(requestType, call, tcs, errorHandler);
        handler.sendMessage(handler.obtainMessage(4,
                new QueuedRequest(callRequest, signOutCount.get(), api)));
    }

    /**
     * The returned task is completed through AvailabilityRequest.setResult, either right away in
     * case 2 or later when the client connects or fails.
     */
    public final Task<Map<ApiCall<?>, String>> checkApis(Iterable<? extends ClientProvider<?>> clientProviders) {
        AvailabilityRequest request = new AvailabilityRequest(clientProviders);
        handler.sendMessage(handler.obtainMessage(2, request));
        return request.getTask();
    }

    /**
     * Message 3 clears each client's remembered error and starts a new connect.
     */
    public final void runClientChecks() {
        handler.sendMessage(handler.obtainMessage(3));
    }

    public static final Status signOutStatus =
            new Status(4, "Sign-out occurred while this API call was in progress.");

    /**
     * The counter is incremented before message 10 is posted, so any request stamped earlier and
     * handled later no longer matches in case 4.
     */
    public final void requestSignOut() {
        signOutCount.incrementAndGet();
        handler.sendMessage(handler.obtainMessage(10));
    }

    /**
     * Same as requestSignOut, but posted at the front of the queue so the removals run before
     * requests already waiting; does nothing before getInstance has created the manager.
     */
    public static void onSignOut() {
        synchronized (lock) {
            if (instance != null) {
                instance.signOutCount.incrementAndGet();
                instance.handler.sendMessageAtFrontOfQueue(instance.handler.obtainMessage(10));
            }
        }
    }

    public final void queueRegistration(GoogleApi<?> api) {
        handler.sendMessage(handler.obtainMessage(7, api));
    }

    /**
     * Creates the singleton once, on a new handler thread, and keeps the application context
     * instead of the caller's possibly short-lived context.
     */
    public static ApiManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                HandlerThread thread = new HandlerThread("GoogleApiHandler", 9);
                thread.start();
                instance = new ApiManager(context.getApplicationContext(), thread.getLooper(), ApiAvailability.getInstance());
            }
            return instance;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns true for every id handled below; for an unknown id it returns false, which lets
        // the Handler run its own handleMessage.
        switch (msg.what) {
            // obj is a Boolean: true sets 10 s and false sets 5 min. Every pending idle check is
            // dropped and rescheduled with the new delay, for example one message 12 per client
            // 300000 ms later after the app leaves the foreground.
            case 1:
                if (((Boolean) msg.obj).booleanValue()) {
                    reconnectDelay = 10000;
                } else {
                    reconnectDelay = 300000;
                }
                handler.removeMessages(12);
                for (ApiCall<?> apiCall : clientStates.keySet()) {
                    handler.sendMessageDelayed(handler.obtainMessage(12, apiCall), reconnectDelay);
                }
                break;
            // Each ApiCall gets an answer from current state: unknown gets ConnectionResult(13),
            // connected gets SUCCESS with the endpoint name, and a remembered error is reported as
            // is. Otherwise the request waits on the state and is answered by
            // notifyAvailabilityRequests after the connect.
            case 2:
                AvailabilityRequest availabilityReq = (AvailabilityRequest) msg.obj;
                for (ApiCall<?> apiCall : availabilityReq.getApis()) {
                    ApiClientState<?> apiClientState = clientStates.get(apiCall);
                    if (apiClientState == null) {
                        availabilityReq.setResult(apiCall, new ConnectionResult(13), null);
                        break;
                    } else if (apiClientState.isConnected()) {
                        availabilityReq.setResult(apiCall, ConnectionResult.SUCCESS,
                                apiClientState.getClient().getEndpointName());
                    } else {
                        if (apiClientState.getLastError() != null) {
                            availabilityReq.setResult(apiCall, apiClientState.getLastError(), null);
                        } else {
                            apiClientState.addAvailabilityRequest(availabilityReq);
                            apiClientState.connect();
                        }
                    }
                }
                break;
            // Gives every client a fresh attempt; the error is cleared first so a stale one is not
            // reported to availability checks while reconnecting.
            case 3:
                for (ApiClientState<?> apiClientState : clientStates.values()) {
                    apiClientState.clearLastError();
                    apiClientState.connect();
                }
                break;
            // Ids 4, 8 and 13 share one handler; a request for an unregistered API registers and
            // connects it first.
            case 4:
            case 8:
            case 13:
                QueuedRequest req = (QueuedRequest) msg.obj;
                ApiClientState<?> apiClientState = clientStates.get(req.api.getApiCall());
                if (apiClientState == null) {
                    registerApi(req.api);
                    apiClientState = clientStates.get(req.api.getApiCall());
                }
                // Only sign-in clients check the stamp. For example, a request stamped 0 handled
                // after one sign-out (count 1) gets signOutStatus, and unregisterAll fails the
                // rest of that client's queue.
                if (apiClientState.requiresSignIn() && signOutCount.get() != req.signOutCount) {
                    req.request.setStatusResult(signOutStatus);
                    apiClientState.unregisterAll();
                    break;
                }
                apiClientState.enqueueRequest(req.request);
                break;
            // Finds the state by linear search over clientId and fails its queued requests with
            // status 17, whose text joins the error string and the error message. With no match,
            // no request is touched.
            case 5:
                int apiCallId = msg.arg1;
                ConnectionResult connectionResult = (ConnectionResult) msg.obj;
                apiClientState = null;
                for (ApiClientState<?> curClientState : clientStates.values()) {
                    if (curClientState.getClientId() == apiCallId) {
                        apiClientState = curClientState;
                        break;
                    }
                }
                if (apiClientState != null) {
                    String errorString = availability.getErrorString(connectionResult.getErrorCode());
                    String errorMessage = connectionResult.getErrorMessage();
                    StringBuilder sb = new StringBuilder(
                                    69 + String.valueOf(errorString).length() + String.valueOf(errorMessage).length())
                            .append("Error resolution was canceled by the user, original error message: ")
                            .append(errorString)
                            .append(": ")
                            .append(errorMessage);
                    apiClientState.failPending(new Status(17, sb.toString()));

                } else {
                    new StringBuilder(76).append("Could not find API instance ").append(apiCallId)
                            .append(" while trying to fail enqueued calls.");
                    new Exception();
                }
                break;
            // Runs once after construction. If the app is not in the foreground at start, idle
            // checks begin at 5 min instead of 10 s.
            case 6:
                if (PlatformUtils.supportsForegroundDetection() &&
                        (context.getApplicationContext() instanceof Application)) {
                    ForegroundDetector.init((Application) context.getApplicationContext());
                    ForegroundDetector.getInstance().addListener(new ForegroundListener(this));

                    if (!ForegroundDetector.getInstance().isInForeground(true)) {
                        reconnectDelay = 300000;
                    }
                }
                break;
            case 7:
                registerApi((GoogleApi<?>) msg.obj);
                break;
            // Reconnects only while the state still has a retry scheduled; a connection made in
            // the meantime has already cleared that flag.
            case 9:
                if (clientStates.containsKey(msg.obj)) {
                    ((ApiClientState<?>) clientStates.get(msg.obj)).resumeIfPending();
                }
                break;
            // Each state listed in pendingRemovals leaves clientStates and fails or unregisters
            // all it holds. A later request for that API builds a new state.
            case 10:
                for (ApiCall<?> apiCall : pendingRemovals) {
                    clientStates.remove(apiCall).unregisterAll();
                }
                pendingRemovals.clear();
                break;
            // Sent longDelay after a suspension; fails the queue only if the client still has not
            // reconnected.
            case 11:
                if (clientStates.containsKey(msg.obj)) {
                    ((ApiClientState<?>) clientStates.get(msg.obj)).resumeSignInOrFail();
                }
                break;
            // Idle check that reschedules itself while the retry tracker still allows keeping the
            // connection.
            case 12:
                if (clientStates.containsKey(msg.obj)) {
                    ((ApiClientState<?>) clientStates.get(msg.obj)).disconnectIfIdle();
                }
                break;
            // Completes the task with true only if the client was disconnected now; no further
            // check is scheduled, and an unknown ApiCall gives false.
            case 14:
                ConnectionStatusRequest req_ = (ConnectionStatusRequest) msg.obj;
                ApiCall<?> apiCall = req_.getApiCall();
                if (clientStates.containsKey(apiCall)) {
                    req_.getTaskSource().setResult(Boolean.valueOf(((ApiClientState) clientStates.get(apiCall)).disconnectIfIdle(false)));
                    break;
                }
                req_.getTaskSource().setResult(Boolean.valueOf(false));
                break;
            // Message 15 rechecks a missing feature after shortDelay; message 16 ends the wait
            // after longDelay and fails the requests that need it.
            case 15:
                KeyFeaturePair keyFeaturePair = (KeyFeaturePair) msg.obj;
                if (clientStates.containsKey(KeyFeaturePair.getKey(keyFeaturePair))) {
                    ApiClientState.onFeatureCheckRetry(clientStates
                            .get(KeyFeaturePair.getKey(keyFeaturePair)), keyFeaturePair);
                }
                break;
            case 16:
                keyFeaturePair = (KeyFeaturePair) msg.obj;
                if (clientStates.containsKey(KeyFeaturePair.getKey(keyFeaturePair))) {
                    ApiClientState.handleFeatureRemoval(clientStates
                            .get(KeyFeaturePair.getKey(keyFeaturePair)), keyFeaturePair);
                }
                break;
            default:
                StringBuilder sb0 = new StringBuilder(31);
                sb0.append("Unknown message id: ").append(msg.what);
                return false;
        }
        return true;
    }

    /**
     * Used by onConnectionFailed for error code 4, failing every queued request of that client.
     */
    public static final Status notSignedInStatus =
            new Status(4, "The user must be signed in to make this API call.");

    public static Status getNotSignedInStatus() {
        return notSignedInStatus;
    }

    /**
     * These static accessors give nested classes and helpers the manager's live fields; nothing is
     * copied.
     */
    public static long getShortDelay(ApiManager instance) {
        return instance.shortDelay;
    }

    public static long getLongDelay(ApiManager instance) {
        return instance.longDelay;
    }

    public static long getReconnectDelay(ApiManager instance) {
        return instance.reconnectDelay;
    }

    public static Context getContext(ApiManager instance) {
        return instance.context;
    }

    public static Handler getHandler(ApiManager instance) {
        return instance.handler;
    }

    public static Object getLock() {
        return lock;
    }

    public static SignInClient getSignInClient(ApiManager instance) {
        return instance.signInClient;
    }

    /**
     * Returns the live set guarded by lock; read it only while holding getLock, as
     * tryForwardToSignIn does.
     */
    public static Set getSignInPendingSet(ApiManager instance) {
        return instance.signInPending;
    }

    public static Map getClientStates(ApiManager instance) {
        return instance.clientStates;
    }

    /**
     * Identifies a wait for one feature on one API; it is both an entry in featureRequests and the
     * obj of messages 15 and 16.
     */
    public static final class KeyFeaturePair {

        public final ApiCall<?> key;
        public final Feature feature;

        public KeyFeaturePair(ApiCall<?> apiCall, Feature feature) {
            this.key = apiCall;
            this.feature = feature;
        }

        public static ApiCall getKey(KeyFeaturePair instance) {
            return instance.key;
        }

        public static Feature getFeature(KeyFeaturePair instance) {
            return instance.feature;
        }

        /**
         * Two pairs are equal when both key and feature match, null-safely, which lets
         * featureRequests.indexOf and remove find a pair built anew.
         */
        @Override
        public final boolean equals(Object o) {
            if (o != null && (o instanceof KeyFeaturePair)) {
                KeyFeaturePair keyFeaturePair = (KeyFeaturePair) o;
                if (!ObjectUtils.equal(key, keyFeaturePair.key) || !ObjectUtils
                        .equal(feature, keyFeaturePair.feature)) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Hashes the same two fields that equals compares, so equal pairs hash alike.
         */
        @Override
        public final int hashCode() {
            return ObjectUtils.hash(key, feature);
        }

        @Override
        public final String toString() {
            return ObjectUtils.toStringHelper(this).add("key", key)
                    .add("feature", feature).toString();
        }

        /**
         * Ignores its third argument and delegates; tryFeatureCheck passes null.
         */
        public KeyFeaturePair(ApiCall apiCall, Feature feature, ForegroundListener emptyUnusedClass) {
            this(apiCall, feature);
        }
    }

    /**
     * Made for each connect attempt. It keeps the account and scopes from sign-in and whether the
     * service is bound, so the client connects with the account only once both have arrived, in
     * either order.
     */
    public final class ClientConnection implements SignInCallbacks, BaseClient.ConnectionReportCallbacks {
        public com.google.android.gms.common.internal.if_ accountAccessor = null;
        public Set<Scope> scopes = null;
        public boolean serviceBound = false;
        public final Api.ApiClient client;
        public final ApiCall<?> apiCall;

        public ClientConnection(Api.ApiClient client, ApiCall<?> apiCall) {
            this.client = client;
            this.apiCall = apiCall;
        }

        public static Api.ApiClient getClient(ClientConnection connection) {
            return connection.client;
        }

        public static void runConnectIfReady(ClientConnection connection) {
            connection.connectIfReady();
        }

        public static ApiCall getApiCall(ClientConnection connection) {
            return connection.apiCall;
        }

        public static boolean markServiceBound(ClientConnection connection, boolean bound) {
            connection.serviceBound = true;
            return true;
        }

        /**
         * Both values must be present; otherwise sign-in fails with ConnectionResult(4), which
         * onConnectionFailed answers by failing the queue with notSignedInStatus.
         */
        @Override
        public final void onAccountAvailable(com.google.android.gms.common.internal.if_ accountAccessor, Set<Scope> scopes) {
            if (accountAccessor != null && scopes != null) {
                this.accountAccessor = accountAccessor;
                this.scopes = scopes;
                connectIfReady();
                return;
            }
            new Exception();
            onSignInFailed(new ConnectionResult(4));
        }

        /**
         * Called both when the account arrives and through runConnectIfReady, so whichever of the
         * two events comes second triggers connectWithAccount.
         */
        public final void connectIfReady() {
            if (serviceBound) {
                com.google.android.gms.common.internal.if_ accountAccessor = this.accountAccessor;
                if (accountAccessor != null) {
                    client.connectWithAccount(accountAccessor, scopes);
                }
            }
        }

        /**
         * Looks the state up by apiCall and disconnects it; disconnectAndNotify checks the handler
         * thread, so this must be called on it.
         */
        @Override
        public final void onSignInFailed(ConnectionResult connectionResult) {
            ((ApiClientState) ApiManager.getClientStates(ApiManager.this).get(apiCall)).disconnectAndNotify(connectionResult);
        }

        /**
         * The binding result is posted so that it is handled on the handler thread, not on the
         * caller's.
         */
        @Override
        public final void onReportServiceBinding(ConnectionResult connectionResult) {
            ApiManager.getHandler(ApiManager.this).post(new ServiceBindingRunnable(this, connectionResult));
        }
    }

    /**
     * Per-API connection state. Its queues, timers and error are changed on the handler thread,
     * which the Checks calls in most methods enforce.
     */
    public final class ApiClientState<O extends Api.ApiResponse> implements ApiConnection.ConnectionFailedListener,
            ApiConnection.ConnectionCallbacks, ConnectionFailureListener {

        /**
         * True while waiting to reconnect after a suspension or error code 18, with message 9
         * pending; a suspension also leaves message 11 pending. While it is set, feature rechecks
         * neither connect nor flush.
         */
        public boolean retryScheduled;
        /**
         * Requests in arrival order, waiting for a connection or for a missing feature.
         */
        public final Queue<RemoteStatusMapper> pendingRequests;
        public final Set<AvailabilityRequest> pendingAvailability;
        /**
         * A non-empty map keeps disconnectIfIdle from disconnecting, and unregisterAll queues one
         * unregister request per key.
         */
        public final Map<ClientKeys.Key<?>, ClientRegistration> registrations;
        public final int clientId;
        public final ApiCall<O> apiCall;
        public final ClientHelper helperSession;
        public final Api.ApiClient client;
        public final Api.ApiClientCallbacks callbacks;
        /**
         * Pairs for features this client is still waiting for; messages 15 and 16 find them here.
         */
        public final List<KeyFeaturePair> featureRequests;
        public final RetryTracker retryTracker;

        /**
         * Set only when a failure arrives with no queued requests. Case 2 reports it, and
         * enqueueRequest replays it if it has a resolution.
         */
        public ConnectionResult lastError;

        /**
         * The client is built on the handler's looper with this state as its listener. Only
         * sign-in clients get a helper session; for the others helperSession stays null and
         * getHelperClient returns null.
         */
        public ApiClientState(GoogleApi<O> api) {
            pendingRequests = new LinkedList<>();
            pendingAvailability = new HashSet<>();
            registrations = new HashMap<>();
            featureRequests = new ArrayList<>();
            lastError = null;
            client = api.buildClient(getHandler(ApiManager.this).getLooper(), this);
            if (client instanceof ClientCallbackProvider) {
                callbacks = ((ClientCallbackProvider) client).getClientCallbacks();
            } else {
                callbacks = client;
            }
            apiCall = api.getApiCall();
            retryTracker = new RetryTracker();
            clientId = api.getClientId();
            if (client.requiresSignIn()) {
                helperSession = api.createClientHelper(getContext(ApiManager.this), getHandler(ApiManager.this));
            } else {
                helperSession = null;
            }
        }

        public static void onFeatureCheckRetry(ApiClientState state, KeyFeaturePair pair) {
            state.retryFeatureCheck(pair);
        }

        public static Api.ApiClient clientOf(ApiClientState state) {
            return state.client;
        }

        public static void handleFeatureRemoval(ApiClientState state, KeyFeaturePair pair) {
            state.removeFeatureCheck(pair);
        }

        public static void runResumeAfterConnect(ApiClientState state) {
            state.resumeAfterConnect();
        }

        public static boolean runDisconnectIfIdle(ApiClientState state, boolean scheduleNext) {
            return state.disconnectIfIdle(false);
        }

        public static void runSuspend(ApiClientState state) {
            state.suspend();
        }

        /**
         * Only SUCCESS carries the endpoint name. The set is cleared so each request is answered
         * once.
         */
        public final void notifyAvailabilityRequests(ConnectionResult connectionResult) {
            for (AvailabilityRequest pendingAvailabilityResponses : pendingAvailability) {
                pendingAvailabilityResponses.setResult(apiCall, connectionResult,
                        ObjectUtils.equal(connectionResult, ConnectionResult.SUCCESS) ?
                                client.getEndpointName() :
                                null);
            }
            pendingAvailability.clear();
        }

        public final void clearLastError() {
            Checks.checkOnHandlerThread(getHandler(ApiManager.this));
            lastError = null;
        }

        /**
         * Reschedules the next idle check while the retry tracker still allows keeping the
         * connection.
         */
        public final boolean disconnectIfIdle() {
            return disconnectIfIdle(true);
        }

        public final void resumeIfPending() {
            Checks.checkOnHandlerThread(getHandler(ApiManager.this));
            if (retryScheduled) {
                connect();
            }
        }

        /**
         * Every queued request receives the same status, then the queue is emptied.
         */
        public final void failPending(Status status) {
            Checks.checkOnHandlerThread(getHandler(ApiManager.this));
            for (Iterator iterator =
                 pendingRequests.iterator(); iterator.hasNext(); ) {
                RemoteStatusMapper remoteStatusMapper = (RemoteStatusMapper) iterator.next();
                remoteStatusMapper.setStatusResult(status);
            }
            pendingRequests.clear();
        }

        public final Map<ClientKeys.Key<?>, ClientRegistration> getRegistrations() {
            return registrations;
        }

        /**
         * No-op while connected or connecting. A nonzero availability status goes straight into
         * the failure path with that code, without contacting the client. For sign-in clients the
         * helper and the client share one ClientConnection, so the account and the binding report
         * meet there.
         */
        public final void connect() {
            Checks.checkOnHandlerThread(getHandler(ApiManager.this));
            if (client.isConnected() || client.isConnecting()) {
                return;
            }
            int serviceStatus = getClientBuilder(ApiManager.this).checkAvailability(getContext(ApiManager.this), client);
            if (serviceStatus != 0) {
                onConnectionFailed(new ConnectionResult(serviceStatus, null));
                return;
            }
            ClientConnection clientConnection = new ClientConnection(client, apiCall);
            if (client.requiresSignIn()) {
                helperSession.startHelper(clientConnection);
            }
            client.connect(clientConnection);
        }

        public final boolean isConnected() {
            return client.isConnected();
        }

        public final boolean requiresSignIn() {
            return client.requiresSignIn();
        }

        public final int getClientId() {
            return clientId;
        }

        /**
         * Loops over a copy so that removing from the queue cannot disturb the loop, and stops
         * once the client disconnects. For example, with [A, B waiting on a feature, C], A and C
         * are dispatched and removed while B stays queued.
         */
        public final void flushPendingRequests() {
            ArrayList arrayList1 = new ArrayList(pendingRequests);
            ArrayList arrayList = arrayList1;
            int i = 0;
            for (int j = arrayList.size(); i < j; i++) {
                RemoteStatusMapper remoteStatusMapper = (RemoteStatusMapper) arrayList.get(i);
                if (!client.isConnected()) {
                    break;
                }
                if (tryFeatureCheck(remoteStatusMapper)) {
                    pendingRequests.remove(remoteStatusMapper);
                }
            }
        }

        /**
         * Despite its name, this schedules the idle-disconnect check. Removing the earlier message
         * first keeps at most one per ApiCall.
         */
        public final void scheduleRetry() {
            handler.removeMessages(12, apiCall);
            handler.sendMessageDelayed(handler.obtainMessage(12, apiCall), reconnectDelay);
        }

        @Override
        public final void onConnectionFailed(ConnectionResult connectionResult) {
            Checks.checkOnHandlerThread(getHandler(ApiManager.this));
            if (helperSession != null) {
                helperSession.stopHelper();
            }
            // Cleared first so that lastError afterwards holds this result only when the
            // empty-queue branch stores it.
            clearLastError();
            getClientBuilder(ApiManager.this).clearPending();
            notifyAvailabilityRequests(connectionResult);

            // Order of handling: error code 4 fails the whole queue; an empty queue just remembers
            // the error. Otherwise the sign-in client or error resolution gets a chance. Code 18
            // waits shortDelay for message 9, and any other code fails the queue with status 17
            // naming the API.
            if (connectionResult.getErrorCode() == 4) {
                failPending(notSignedInStatus);
                return;
            } else if (pendingRequests.isEmpty()) {
                lastError = connectionResult;
                return;
            } else if (!tryForwardToSignIn(connectionResult)
                    && !tryResolveError(connectionResult, clientId)) {
                if (connectionResult.getErrorCode() == 18) {
                    retryScheduled = true;
                }
                if (retryScheduled) {
                    handler.sendMessageDelayed(Message.obtain(handler, 9, apiCall), shortDelay);
                    return;
                } else {
                    String apiName = apiCall.getName();
                    String connectionResultString = String.valueOf(connectionResult);
                    StringBuilder sb = new StringBuilder(63 + String.valueOf(apiName).length() + connectionResultString.length())
                            .append("API: ").append(apiName).append(" is not available on this device. ")
                            .append("Connection failed with: ").append(connectionResultString);
                    failPending(new Status(17, sb.toString()));
                    return;
                }
            }
        }

        /**
         * May be called on another thread; the work is moved onto the handler thread when needed.
         */
        @Override
        public void onConnected(Bundle bundle) {
            if (Looper.myLooper() == getHandler(ApiManager.this).getLooper()) {
                resumeAfterConnect();
            } else {
                getHandler(ApiManager.this).post(new ClientConnectedRunnable(this));
            }
        }

        /**
         * Returns the first required feature that is absent or older than required, or null when
         * none is needed or all are present. For example, with available {x: 2} and required x
         * version 3, x is returned.
         */
        public final Feature findMissingFeature(Feature[] requiredFeatures) {
            if (requiredFeatures != null && requiredFeatures.length != 0) {
                Feature[] availableFeatures = client.getAvailableFeatures();
                if (availableFeatures == null) {
                    availableFeatures = new Feature[0];

                }
                Map arrayMap = new ArrayMap<>(availableFeatures.length);
                for (Feature feature : availableFeatures) {
                    arrayMap.put(feature.getName(), Long.valueOf(feature.getVersion()));
                }

                for (Feature feature : requiredFeatures) {
                    if (!arrayMap.containsKey(feature.getName()) || ((Long) arrayMap
                            .get(feature.getName())).longValue() < feature.getVersion()) {
                        return feature;
                    }
                }
            }
            return null;
        }

        /**
         * Runs when the long timer fires. If still waiting, it stops both timers and fails the
         * queue with status 8, whose text depends on whether the availability status is 18, then
         * disconnects.
         */
        public final void resumeSignInOrFail() {
            Checks.checkOnHandlerThread(getHandler(ApiManager.this));
            if (retryScheduled) {
                cancelScheduledRetry();
                failPending(getAvailability(ApiManager.this).getAvailabilityStatus(getContext(ApiManager.this)) == 18
                        ? new Status(8,
                        "Connection timed out while waiting for Google Play services update to complete.")
                        : new Status(8, "API failed to connect while resuming due to an unknown error."));
                client.disconnect();
            }
        }

        /**
         * Moves the suspension onto the handler thread when called elsewhere.
         */
        @Override
        public void onConnectionSuspended(int i) {
            if (Looper.myLooper() == getHandler(ApiManager.this).getLooper()) {
                suspend();
            } else {
                getHandler(ApiManager.this).post(new ClientSuspendRunnable(this));
            }
        }

        /**
         * Starts two timers: message 9 tries to reconnect after shortDelay, and message 11 gives
         * up after longDelay. Suspended at t=0, the client retries at 5 s and fails its queue at
         * 120 s unless resumeAfterConnect cancels both first.
         */
        public final void suspend() {
            clearLastError();
            retryScheduled = true;
            retryTracker.reset();
            getHandler(ApiManager.this).sendMessageDelayed(Message.obtain(getHandler(ApiManager.this), 9, apiCall), ApiManager.getShortDelay(ApiManager.this));
            getHandler(ApiManager.this).sendMessageDelayed(Message.obtain(getHandler(ApiManager.this), 11, apiCall), ApiManager.getLongDelay(ApiManager.this));
            getClientBuilder(ApiManager.this).clearPending();
        }

        /**
         * Removes both timer messages for this ApiCall, so a later connection is not followed by a
         * retry or a failure.
         */
        public final void cancelScheduledRetry() {
            if (retryScheduled) {
                getHandler(ApiManager.this).removeMessages(11, apiCall);
                getHandler(ApiManager.this).removeMessages(9, apiCall);
                retryScheduled = false;
            }
        }

        /**
         * Availability checks are answered and the retry timers stopped before the queue is
         * flushed, and the idle check is scheduled last.
         */
        public final void resumeAfterConnect() {
            clearLastError();
            notifyAvailabilityRequests(ConnectionResult.SUCCESS);
            cancelScheduledRetry();
            Iterator<ClientRegistration> iterator = registrations.values().iterator();
            if (iterator.hasNext()) {
                ListenerRegistration<Api.ApiClientCallbacks, ?> listenerRegistration = iterator.next().listenerRegistration;
                throw null;
            }
            flushPendingRequests();
            scheduleRetry();
        }

        /**
         * Same failure handling as the one-argument overload, moved onto the handler thread when
         * needed; the other two arguments are not used.
         */
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult, Api<?> api, boolean settingsChanged) {
            if (Looper.myLooper() == getHandler(ApiManager.this).getLooper()) {
                onConnectionFailed(connectionResult);
            } else {
                getHandler(ApiManager.this).post(new ApiFailureRunnable(this, connectionResult));
            }
        }

        /**
         * Disconnects before the failure is handled, so the client is in a disconnected state
         * while its queue is processed.
         */
        public final void disconnectAndNotify(ConnectionResult connectionResult) {
            Checks.checkOnHandlerThread(getHandler(ApiManager.this));
            client.disconnect();
            onConnectionFailed(connectionResult);
        }

        /**
         * Under lock, the failure goes to the sign-in client only when one is set and this ApiCall
         * is in its pending set; true means it was handed over.
         */
        public final boolean tryForwardToSignIn(ConnectionResult connectionResult) {
            synchronized (ApiManager.getLock()) {
                if (ApiManager.getSignInClient(ApiManager.this) != null &&
                        ApiManager.getSignInPendingSet(ApiManager.this).contains(apiCall)) {
                    getSignInClient(ApiManager.this).reportFailure(connectionResult, clientId);
                    return true;
                }
                return false;
            }
        }

        /**
         * A pair already removed by message 16 is ignored. While a retry is pending nothing
         * happens, since that retry reconnects anyway; otherwise it reconnects or flushes again.
         */
        public final void retryFeatureCheck(KeyFeaturePair pair) {
            if (!featureRequests.contains(pair)) {
                return;
            }
            if (!retryScheduled) {
                if (!client.isConnected()) {
                    connect();
                    return;
                }
                flushPendingRequests();
            }
        }

        /**
         * When connected, a request that is dispatched or failed at once schedules the idle check,
         * and one waiting for a feature is queued. When disconnected, the request is queued first,
         * then a resolvable lastError is replayed so its resolution is offered again, or a connect
         * is started.
         */
        public final void enqueueRequest(RemoteStatusMapper request) {
            Checks.checkOnHandlerThread(getHandler(ApiManager.this));
            if (client.isConnected()) {
                if (tryFeatureCheck(request)) {
                    scheduleRetry();
                    return;
                }
                pendingRequests.add(request);
                return;
            }
            pendingRequests.add(request);
            if (this.lastError != null && this.lastError.hasResolution()) {
                onConnectionFailed(this.lastError);
            } else {
                connect();
            }
        }

        /**
         * Ends a feature wait: both timers for the pair are cancelled, and each queued request
         * needing that feature is failed with UnsupportedFeatureException. The matches are
         * collected first, so the queue is not changed while it is being walked.
         */
        public final void removeFeatureCheck(KeyFeaturePair pair) {
            if (featureRequests.remove(pair)) {
                handler.removeMessages(15, pair);
                handler.removeMessages(16, pair);
                Feature feature = KeyFeaturePair.getFeature(pair);
                ArrayList arrayList = new ArrayList(pendingRequests.size());
                Iterator<RemoteStatusMapper> iterator = pendingRequests.iterator();
                while (iterator.hasNext()) {
                    RemoteStatusMapper remoteStatusMapper = iterator.next();
                    if (!(remoteStatusMapper instanceof FeatureCheckedRequest)) {
                        continue;
                    }
                    FeatureCheckedRequest featureCheckedRequest = (FeatureCheckedRequest) remoteStatusMapper;
                    Feature[] requiredFeatures = featureCheckedRequest.getRequiredFeatures(this);
                    if (requiredFeatures != null && ArrayUtils.contains(requiredFeatures, feature)) {
                        arrayList.add(remoteStatusMapper);
                    }
                }
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    RemoteStatusMapper remoteStatusMapper = (RemoteStatusMapper) arrayList.get(i);
                    pendingRequests.remove(remoteStatusMapper);
                    remoteStatusMapper.handleError(new UnsupportedFeatureException(feature));
                }

            }
        }

        /**
         * Fails the queue with signOutStatus, then queues an unregister request for each
         * registration. The keys are copied to an array first, so queuing cannot disturb the loop.
         * Availability checks get code 4, and a connected client disconnects with a callback.
         */
        public final void unregisterAll() {
            Checks.checkOnHandlerThread(getHandler(ApiManager.this));
            failPending(signOutStatus);
            retryTracker.clearRetries();
            for (ClientKeys.Key key : registrations.keySet().toArray(new ClientKeys.Key[registrations.size()])) {
                enqueueRequest(new UnregisterRequest(key, new TaskCompletionSource<>()));
            }

            notifyAvailabilityRequests(new ConnectionResult(4));
            if (client.isConnected()) {
                client.disconnect(new ClientDisconnectCallback(this));
            }
        }

        /**
         * Returns false when already disconnected or when registrations exist. While the retry
         * tracker allows it, the connection is kept and, if the flag is set, the next check is
         * scheduled; otherwise it disconnects and returns true.
         */
        public final boolean disconnectIfIdle(boolean b) {
            Checks.checkOnHandlerThread(getHandler(ApiManager.this));
            if (!client.isConnected() || this.registrations.size() != 0) {
                return false;
            } else if (retryTracker.isRetryAllowed()) {
                if (b) {
                    scheduleRetry();
                }
                return false;
            } else {
                client.disconnect();
                return true;
            }
        }

        /**
         * Returns true when the request was dispatched or failed. A missing feature either waits for the
         * feature, rechecked at shortDelay and dropped at longDelay, or fails at once.
         */
        public final boolean tryFeatureCheck(RemoteStatusMapper request) {
            if (!(request instanceof FeatureCheckedRequest)) {
                dispatchRequest(request);
                return true;
            } else {
                FeatureCheckedRequest featureRequest = (FeatureCheckedRequest) request;
                // Despite its name, availableFeature holds the first feature the client lacks;
                // null means every required feature is present.
                Feature availableFeature = findMissingFeature(featureRequest.getRequiredFeatures(this));
                if (availableFeature == null) {
                    dispatchRequest(request);
                    return true;
                }
                if (featureRequest.shouldCheckFeatures(this)) {
                    KeyFeaturePair keyFeaturePair = new KeyFeaturePair(apiCall, availableFeature, null);
                    // Handler.removeMessages matches obj by identity, so the stored pair, not the
                    // new one, is used to cancel and repost the recheck.
                    int i = featureRequests.indexOf(keyFeaturePair);
                    if (i >= 0) {
                        KeyFeaturePair existingPair = (KeyFeaturePair) featureRequests.get(i);
                        handler.removeMessages(15, existingPair);
                        handler.sendMessageDelayed(Message.obtain(handler, 15, existingPair), shortDelay);
                    } else {
                        // First wait for this feature: the recheck and the expiry are scheduled.
                        // Code 2 then goes to the sign-in client, or to error resolution when
                        // there is none.
                        featureRequests.add(keyFeaturePair);
                        handler.sendMessageDelayed(Message.obtain(handler, 15, keyFeaturePair), shortDelay);
                        handler.sendMessageDelayed(Message.obtain(handler, 16, keyFeaturePair), longDelay);
                        ConnectionResult connectionResult = new ConnectionResult(2, null);
                        if (!tryForwardToSignIn(connectionResult))
                        {
                            tryResolveError(connectionResult, clientId);
                        }
                    }
                    return false;
                }
                // The request does not wait for features, so it fails at once; true tells callers
                // to drop it from the queue.
                featureRequest.handleError(new UnsupportedFeatureException(availableFeature));
                return true;
            }
        }

        /**
         * sendCallback runs before the remote dispatch. A DeadObjectException is handled as a
         * suspension with cause 1, which starts the reconnect timers, followed by a disconnect.
         */
        public final void dispatchRequest(RemoteStatusMapper request) {
            request.sendCallback(retryTracker, requiresSignIn());
            try {
                request.dispatchCallback(this);
            } catch (DeadObjectException e) {
                onConnectionSuspended(1);
                client.disconnect();
            }
        }

        public final Api.ApiClient getClient() {
            return client;
        }

        public final HelperClient getHelperClient() {
            if (helperSession == null) {
                return null;
            }
            return helperSession.getHelperClient();
        }

        /**
         * Handler-thread only, like the other readers of this state.
         */
        public final ConnectionResult getLastError() {
            Checks.checkOnHandlerThread(getHandler(ApiManager.this));
            return lastError;
        }

        /**
         * The request is answered and dropped by the next notifyAvailabilityRequests.
         */
        public final void addAvailabilityRequest(AvailabilityRequest request) {
            Checks.checkOnHandlerThread(getHandler(ApiManager.this));
            pendingAvailability.add(request);
        }
    }

}
