/*
 * Drives a multi-API client connection through two steps under a shared lock. beginConnect resets
 * state, decides whether a separate sign-in is needed and submits a ServiceBindingTask, with
 * remainingConnections counting outstanding clients. onSignInComplete (step 0) resolves or skips
 * the account and calls continueConnecting, which moves to step 1 once the count reaches zero and
 * submits a RemoteServiceTask for clients that have not failed. Step-1 callbacks record results
 * and count down; at zero, finishConnecting reports success or fail reports the chosen recorded
 * failure. A callback arriving in the wrong step fails the whole connection.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ResolveAccountResponse;
import com.google.android.gms.signin.internal.zak;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;

import javax.annotation.concurrent.GuardedBy;

public final class SignInConnectionController implements ApiClientState {
    /**
     * Priority value and result of the failure chosen by recordResult; failedResult stays null
     * until an eligible failure is seen, and decrementRemaining uses it to choose between success
     * and fail.
     */
    public int failedPriority;
    public ConnectionResult failedResult;
    public com.google.android.gms.common.internal.if_ accountAccessor;
    public SignInClient signInClient;
    public boolean allSignInOptional;
    /**
     * Callbacks still awaited in the current step; beginConnect and continueConnecting set it to
     * the client count, and only decrementRemaining lowers it.
     */
    public int remainingConnections;
    /**
     * Set only by a successful onSignInComplete; together with needsSignIn it gates
     * continueConnecting.
     */
    public boolean resolvedAccount;
    public boolean needsSignIn;
    /**
     * saveDefaultAccount and accountResponseFlag come from the resolve-account response and feed
     * saveAccount in finishConnecting.
     */
    public boolean saveDefaultAccount;
    public boolean accountResponseFlag;
    /**
     * 0 while service bindings and sign-in run, 1 while remote services connect; checkStep
     * compares each callback against it.
     */
    public int currentStep = 0;
    /**
     * Filled from every onConnected bundle in step 1 and handed to the listener on success.
     */
    public final Bundle connectionHint = new Bundle();
    /**
     * Keys of APIs that need sign-in but were marked optional; skipSignIn records these as failed.
     */
    public final Set<Api.ClientKey> optionalSignInKeys = new HashSet<>();
    /**
     * Futures of submitted connection tasks, cancelled and cleared together by cancelPendingTasks.
     */
    public ArrayList<Future<?>> pendingTasks = new ArrayList<>();
    public final ConnectionManager connectionManager;
    public final ClientSettings obtainOneway;
    /**
     * Maps each requested API to its optional flag; beginConnect iterates it and expects a client
     * in connectionManager.clients for each key.
     */
    public final Map<Api<?>, Boolean> apiOptionalFlags;
    public final ApiAvailability apiAvailability;
    public final Api.ClientBuilder<? extends SignInClient, Options> signInClientBuilder;
    /**
     * Callers of the methods annotated GuardedBy are expected to hold this lock; those methods do
     * not acquire it themselves.
     */
    public final Lock lock;
    public final Context context;

    public SignInConnectionController(final ConnectionManager connectionManager, final ClientSettings obtainOneway, final Map<Api<?>, Boolean> apiOptionalFlags, final ApiAvailability apiAvailability, final Api.ClientBuilder<? extends SignInClient, Options> signInClientBuilder, final Lock lock, final Context context) {
        this.connectionManager = connectionManager;
        this.obtainOneway = obtainOneway;
        this.apiOptionalFlags = apiOptionalFlags;
        this.apiAvailability = apiAvailability;
        this.signInClientBuilder = signInClientBuilder;
        this.lock = lock;
        this.context = context;
    }

    /**
     * Static forwarders to instance state and methods, each taking the controller as its first
     * argument.
     */
    public static SignInClient getSignInClient(final SignInConnectionController controller) {
        return controller.signInClient;
    }

    public static void recordResultFor(final SignInConnectionController controller, final ConnectionResult connectionResult, final Api api, final boolean b) {
        controller.recordResult(connectionResult, api, b);
    }

    public static void completeSignInFor(final SignInConnectionController controller, final zak response) {
        controller.onSignInComplete(response);
    }

    public static boolean checkStepFor(final SignInConnectionController controller, final int i) {
        return controller.checkStep(0);
    }

    public static Set getRequiredScopesFor(final SignInConnectionController controller) {
        return controller.getRequiredScopes();
    }

    /**
     * Maps a step number to its label for diagnostics: 0 and 1 have names, and any other value is
     * UNKNOWN.
     */
    public static String stepName(final int i) {
        if (i == 0) {
            return "STEP_SERVICE_BINDINGS_AND_SIGN_IN";
        }
        if (i != 1) {
            return "UNKNOWN";
        }
        return "STEP_GETTING_REMOTE_SERVICE";
    }

    public static ConnectionManager getConnectionManager(final SignInConnectionController controller) {
        return controller.connectionManager;
    }

    public static void skipSignInFor(final SignInConnectionController controller) {
        controller.skipSignIn();
    }

    public static ApiAvailability getApiAvailability(final SignInConnectionController controller) {
        return controller.apiAvailability;
    }

    public static Context getContext(final SignInConnectionController controller) {
        return controller.context;
    }

    public static boolean isSignInNeeded(final SignInConnectionController controller) {
        return controller.needsSignIn;
    }

    public static void continueConnectingFor(final SignInConnectionController controller) {
        controller.continueConnecting();
    }

    public static boolean isIgnorableFailureFor(final SignInConnectionController controller, final ConnectionResult connectionResult) {
        return controller.isIgnorableFailure(connectionResult);
    }

    public static com.google.android.gms.common.internal.if_ getAccountAccessor(final SignInConnectionController controller) {
        return controller.accountAccessor;
    }

    public static Lock getLock(final SignInConnectionController controller) {
        return controller.lock;
    }

    public static void failFor(final SignInConnectionController controller, final ConnectionResult connectionResult) {
        controller.fail(connectionResult);
    }

    public static boolean decrementRemainingFor(final SignInConnectionController controller) {
        return controller.decrementRemaining();
    }

    public static ClientSettings getObtainOneway(final SignInConnectionController controller) {
        return controller.obtainOneway;
    }

    /**
     * Step-1 callback for a failed client: ignored after a step mismatch (checkStep has already
     * failed the connection), otherwise recorded and counted off, and the last callback triggers
     * finishConnecting when decrementRemaining returns true.
     */
    @Override
    @GuardedBy("mLock")
    public final void onFailure(final ConnectionResult connectionResult, final Api<?> api, final boolean b) {
        if (!this.checkStep(1)) {
            return;
        }
        this.recordResult(connectionResult, api, b);
        if (this.decrementRemaining()) {
            this.finishConnecting();
        }
    }

    /**
     * Does nothing in this state; connection work starts in beginConnect.
     */
    @Override
    public final void connect() {
    }

    // Returns true once every pending connection has reported without a recorded failure
    @GuardedBy("mLock")
    public final boolean decrementRemaining() {
        // Trace: with three clients the count goes 3, 2, 1, 0, and only the third call can return
        // true. A count below zero means more callbacks than clients and fails with
        // ConnectionResult code 8. At exactly zero a recorded failure copies its priority into the
        // manager's failurePriority and goes to fail, so false is returned and finishConnecting
        // does not run.
        final int remaining = this.remainingConnections - 1;
        this.remainingConnections = remaining;
        if (remaining > 0) {
            return false;
        }
        ConnectionResult connectionResult;
        if (remaining < 0) {
            this.connectionManager.apiClient.describeState();
            new Exception();
            connectionResult = new ConnectionResult(8, null);
        } else {
            connectionResult = this.failedResult;
            if (connectionResult == null) {
                return true;
            }
            this.connectionManager.failurePriority = this.failedPriority;
        }
        this.fail(connectionResult);
        return false;
    }

    /**
     * A suspension while connecting fails the whole attempt with code 8, whatever the cause value.
     */
    @Override
    @GuardedBy("mLock")
    public final void onSuspended(final int n) {
        this.fail(new ConnectionResult(8, null));
    }

    /**
     * API calls cannot be queued in this state; every call throws IllegalStateException.
     */
    @Override
    public final <A extends Api.ApiClientCallbacks, T extends com.google.android.gms.common.api.internal.do_<? extends ResultHandler, A>> T enqueue(final T t) {
        throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    /**
     * Proceeds only when all step-0 callbacks are counted off and, if sign-in is needed, the
     * account has resolved; calling it before both hold does nothing.
     */
    @GuardedBy("mLock")
    public final void continueConnecting() {
        if (this.remainingConnections != 0) {
            return;
        }
        if (!this.needsSignIn || this.resolvedAccount) {
            final ArrayList list = new ArrayList<>();
            // Step 1 starts with the count reset to every client, including ones that already
            // failed.
            this.currentStep = 1;
            this.remainingConnections = this.connectionManager.clients.size();
            for (final Api.ClientKey clientKey : this.connectionManager.clients.keySet()) {
                // Clients that failed earlier are counted off at once instead of being connected;
                // e.g. with 3 clients and 1 failed, the count drops to 2 and the task gets the
                // other 2. If every client failed, the count reaches 0 inside this loop.
                if (this.connectionManager.failedConnections.containsKey(clientKey)) {
                    if (this.decrementRemaining()) {
                        this.finishConnecting();
                    }
                    continue;
                }
                list.add((Api.ApiClient) this.connectionManager.clients.get(clientKey));
            }
            // No task is submitted when every client was already counted off in the loop.
            if (!list.isEmpty()) {
                this.pendingTasks.add(ConnectionWorkers.executor().submit(new RemoteServiceTask(this, list)));
            }
        }
    }

    /**
     * A sign-in failure can be skipped only when every API that needs sign-in was marked optional
     * and switch__2() returns false for the result.
     */
    @GuardedBy("mLock")
    public final boolean isIgnorableFailure(final ConnectionResult connectionResult) {
        return this.allSignInOptional && !connectionResult.switch__2();
    }

    /**
     * Step-0 entry point: clears failures and flags from any earlier attempt, builds a
     * ConnectionProgressCallback for each API client, and submits a ServiceBindingTask with the
     * count set to the client total.
     */
    @Override
    @GuardedBy("mLock")
    public final void beginConnect() {
        this.connectionManager.failedConnections.clear();
        this.needsSignIn = false;
        this.failedResult = null;
        this.currentStep = 0;
        this.allSignInOptional = true;
        this.resolvedAccount = false;
        this.saveDefaultAccount = false;
        final HashMap hashMap = new HashMap();
        int hasPriorityOne = 0;
        // allSignInOptional starts true and is cleared by the first sign-in-requiring API whose
        // optional flag is false; e.g. flags {A: true, B: false} with both needing sign-in leave
        // it false, so a sign-in failure is not ignorable.
        for (final Api<?> api : this.apiOptionalFlags.keySet()) {
            final Api.ApiClient apiClient = this.connectionManager.clients.get(api.getClientKey());
            // The bitwise OR keeps the flag at 1 once any API reports priority 1.
            hasPriorityOne |= api.getBaseProvider().getPriority() == 1 ? 1 : 0;
            final boolean booleanValue = this.apiOptionalFlags.get(api).booleanValue();
            if (apiClient.requiresSignIn()) {
                this.needsSignIn = true;
                if (booleanValue) {
                    this.optionalSignInKeys.add(api.getClientKey());
                }
                else {
                    this.allSignInOptional = false;
                }
            }
            hashMap.put(apiClient, new ConnectionProgressCallback(this, api, booleanValue));
        }
        // Any priority-1 API disables the separate sign-in step
        if (hasPriorityOne != 0) {
            this.needsSignIn = false;
        }
        if (this.needsSignIn) {
            // The session id comes from the identity hash of the manager's api client, and one
            // SignInCallbacks instance serves as both callback arguments of buildClient.
            this.obtainOneway.setClientSessionId(System.identityHashCode(this.connectionManager.apiClient));
            final SignInCallbacks callbacks = new SignInCallbacks(this, null);
            final Looper looper = this.connectionManager.apiClient.getLooper();
            this.signInClient = this.signInClientBuilder.buildClient(this.context, looper, this.obtainOneway, this.obtainOneway.getSignInOptions(), callbacks, callbacks);
        }
        this.remainingConnections = this.connectionManager.clients.size();
        this.pendingTasks.add(ConnectionWorkers.executor().submit(new ServiceBindingTask(this, hashMap)));
    }

    /**
     * Cancels tasks, releases the sign-in client, clearing a connected account, and ends
     * connecting with no error; it always returns true.
     */
    @Override
    @GuardedBy("mLock")
    public final boolean disconnect2() {
        this.cancelPendingTasks();
        this.releaseSignInClient(true);
        this.connectionManager.endConnecting(null);
        return true;
    }

    /**
     * Step-1 success callback: merges any connection hint into connectionHint, then counts the
     * client off.
     */
    @Override
    @GuardedBy("mLock")
    public final void onConnected(final Bundle bundle) {
        if (!this.checkStep(1)) {
            return;
        }
        if (bundle != null) {
            this.connectionHint.putAll(bundle);
        }
        if (this.decrementRemaining()) {
            this.finishConnecting();
        }
    }

    /**
     * Starts from a new HashSet copy of the base scopes, then adds the scopes of each optional API
     * whose client has not failed. The code-17 entries written by skipSignIn therefore leave those
     * scopes out.
     */
    public final Set<Scope> getRequiredScopes() {
        if (this.obtainOneway == null) {
            return Collections.emptySet();
        }
        final HashSet hashSet = new HashSet(this.obtainOneway.getBaseScopes());
        final Map optionalApiSettings = this.obtainOneway.getOptionalApiSettings();
        for (final Api api : (Set<Api>) optionalApiSettings.keySet()) {
            if (!this.connectionManager.failedConnections.containsKey(api.getClientKey())) {
                hashSet.addAll(((ClientSettings.ApiScopes) optionalApiSettings.get(api)).scopes);
            }
        }
        return hashSet;
    }

    /**
     * Ends the attempt: cancels tasks, releases the sign-in client (clearing a connected account
     * only when switch__2() is false), ends connecting with the result and notifies the listener
     * of the failure.
     */
    @GuardedBy("mLock")
    public final void fail(final ConnectionResult connectionResult) {
        this.cancelPendingTasks();
        this.releaseSignInClient(!connectionResult.switch__2());
        this.connectionManager.endConnecting(connectionResult);
        this.connectionManager.listener.notifyFailed(connectionResult);
    }

    // Keeps the failure with the lowest priority value, unless it cannot be resolved
    @GuardedBy("mLock")
    public final void recordResult(final ConnectionResult connectionResult, final Api<?> api, final boolean b) {
        // A result is eligible when b is false, when switch__2() is true, or when apiAvailability
        // has a resolution intent for its class__2() code. Only a strictly smaller priority
        // replaces a stored failure, so ties keep the earlier one; e.g. with priority 2 stored, a
        // new priority 1 replaces it and a new 2 does not.
        final int priority = api.getBaseProvider().getPriority();
        if ((!b || connectionResult.switch__2() || this.apiAvailability.getResolutionIntent(connectionResult.class__2()) != null)
                && (this.failedResult == null || priority < this.failedPriority)) {
            this.failedResult = connectionResult;
            this.failedPriority = priority;
        }
        // Every failure is stored by client key, eligible or not, so continueConnecting and
        // finishConnecting treat that client as failed.
        this.connectionManager.failedConnections.put(api.getClientKey(), connectionResult);
    }

    /**
     * b decides whether a connected sign-in client clears its account before disconnecting; the
     * client field is nulled only when the settings ask for it, but the account accessor is always
     * dropped.
     */
    @GuardedBy("mLock")
    public final void releaseSignInClient(final boolean b) {
        final Api.ApiClient apiClient = this.signInClient;
        if (apiClient != null) {
            if (apiClient.isConnected() && b) {
                this.signInClient.clearAccount();
            }
            this.signInClient.disconnect();
            if (this.obtainOneway.clearsSignInClient()) {
                this.signInClient = null;
            }
            this.accountAccessor = null;
        }
    }

    /**
     * Success path: marks the manager connected, submits a SignInCleanupTask, saves the account if
     * requested, then releases the sign-in client without clearing the account. saveAccount must
     * run before releaseSignInClient, which nulls accountAccessor.
     */
    @GuardedBy("mLock")
    public final void finishConnecting() {
        this.connectionManager.markConnected();
        ConnectionWorkers.executor().execute(new SignInCleanupTask(this));
        final SignInClient client = this.signInClient;
        if (client != null) {
            if (this.saveDefaultAccount) {
                client.saveAccount(this.accountAccessor, this.accountResponseFlag);
            }
            this.releaseSignInClient(false);
        }
        // Clients whose connection failed are disconnected before the listener hears of success.
        for (final Api.ClientKey clientKey : this.connectionManager.failedConnections.keySet()) {
            this.connectionManager.clients.get(clientKey).disconnect();
        }
        // An empty hint bundle is delivered as null.
        final Bundle bundle = this.connectionHint.isEmpty() ? null : this.connectionHint;
        this.connectionManager.listener.notifyConnected(bundle);
    }

    /**
     * Drops sign-in: clears the api client's sign-in scopes and records ConnectionResult code 17
     * for each optional sign-in key not already failed. continueConnecting then skips those
     * clients, and getRequiredScopes leaves out their scopes.
     */
    @GuardedBy("mLock")
    public final void skipSignIn() {
        this.needsSignIn = false;
        this.connectionManager.apiClient.signInScopes = Collections.emptySet();
        for (final Api.ClientKey clientKey : this.optionalSignInKeys) {
            if (!this.connectionManager.failedConnections.containsKey(clientKey)) {
                this.connectionManager.failedConnections.put(clientKey, new ConnectionResult(17, null));
            }
        }
    }

    /**
     * Returns true when the callback's step matches currentStep; on a mismatch it fails the
     * connection with code 8 and returns false, so callers must return at once.
     */
    @GuardedBy("mLock")
    public final boolean checkStep(final int i) {
        if (this.currentStep != i) {
            this.connectionManager.apiClient.describeState();
            final String value = String.valueOf(this);
            final StringBuilder sb2 = new StringBuilder(value.length() + 23);
            sb2.append("Unexpected callback in ");
            sb2.append(value);
            final int remaining = this.remainingConnections;
            final StringBuilder sb3 = new StringBuilder(33);
            sb3.append("mRemainingConnections=");
            sb3.append(remaining);
            final String currentStepName = stepName(this.currentStep);
            final String callbackStepName = stepName(i);
            final int length = String.valueOf(currentStepName).length();
            final int length2 = String.valueOf(callbackStepName).length();
            final StringBuilder sb4 = new StringBuilder(length + 70 + length2);
            sb4.append("GoogleApiClient connecting is in step ");
            sb4.append(currentStepName);
            sb4.append(" but received callback for step ");
            sb4.append(callbackStepName);
            new Exception();
            this.fail(new ConnectionResult(8, null));
            return false;
        }
        return true;
    }

    /**
     * Step-0 callback from the sign-in client. Success needs both the sign-in result and the
     * resolved account result to pass default__2(); the account data is then stored and
     * continueConnecting runs. A failed account result fails the connection, and a failed sign-in
     * is skipped when ignorable and fails the connection otherwise.
     */
    @GuardedBy("mLock")
    public final void onSignInComplete(final zak response) {
        if (!this.checkStep(0)) {
            return;
        }
        final ConnectionResult connectionResult = response.class__2();
        if (connectionResult.default__2()) {
            final ResolveAccountResponse resolveAccountResponse = response.final__2();
            final ConnectionResult accountResult = resolveAccountResponse.final__2();
            if (!accountResult.default__2()) {
                final String value = String.valueOf(accountResult);
                final StringBuilder sb = new StringBuilder(value.length() + 48);
                sb.append("Sign-in succeeded with resolve account failure: ");
                sb.append(value);
                new Exception();
                this.fail(accountResult);
                return;
            }
            this.resolvedAccount = true;
            this.accountAccessor = resolveAccountResponse.class__2();
            this.saveDefaultAccount = resolveAccountResponse.static__2();
            this.accountResponseFlag = resolveAccountResponse.switch__2();
            this.continueConnecting();
            return;
        }
        if (this.isIgnorableFailure(connectionResult)) {
            this.skipSignIn();
            this.continueConnecting();
            return;
        }
        this.fail(connectionResult);
    }

    /**
     * cancel(true) may interrupt tasks already running; the list is then cleared so the same
     * futures are not cancelled again.
     */
    public final void cancelPendingTasks() {
        final ArrayList pendingTasks = this.pendingTasks;
        for (int size = pendingTasks.size(), i = 0; i < size; ++i) {
            ((Future) pendingTasks.get(i)).cancel(true);
        }
        this.pendingTasks.clear();
    }
}
