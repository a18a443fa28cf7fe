/*
 * Abstract connection client for a set of APIs, with a Builder that gathers APIs, options, scopes,
 * listeners and a looper, then assembles an ApiClientImpl. Callers chain addApi, listener and
 * handler calls and finish with build. For each API, build makes a per-API client through that
 * API's client builder, enforces the sign-in rules, and adds the result to a shared static set.
 * Several concrete instance methods here throw UnsupportedOperationException unless a subclass
 * overrides them.
 */
package app.core;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

@Deprecated
public abstract class ApiClient {
    @GuardedBy("sAllClients")
    public static final Set<ApiClient> allClients;

    static {
        // Backed by a WeakHashMap, so being in this set does not keep a client alive. The set is
        // not synchronized itself, which is why build locks it around add.
        allClients = Collections.newSetFromMap(new WeakHashMap());
    }

    public ApiClient() {
        super();
    }

    public <A extends Api.ApiClientCallbacks, T extends com.google.android.gms.common.api.internal.do_<? extends CallResult, A>> T
            execute(T call) {
        throw new UnsupportedOperationException();
    }

    public abstract ConnectionResult blockingConnect();

    public abstract void connect();

    public abstract void disconnect();

    public abstract void dump(String prefix, FileDescriptor fd,
            PrintWriter writer, String[] args);

    public abstract void onStop();

    public abstract boolean isConnected();

    public abstract void registerConnectionCallbacks(
            ConnectionCallbacks callbacks);

    public abstract void unregisterConnectionCallbacks(
            ConnectionCallbacks callbacks);

    /**
     * The lock covers only the read of the field. The caller receives the shared set itself and
     * must lock it while iterating.
     */
    public static Set<ApiClient> getAllClients() {
        Set<ApiClient> clients = ApiClient.allClients;
        synchronized(clients) {
            return clients;
        }
    }

    /**
     * Returns the same set as getAllClients but takes no lock.
     */
    public static Set getClients() {
        return allClients;
    }

    public boolean hasFeature(Action action) {
        throw new UnsupportedOperationException();
    }

    public Context getContext() {
        throw new UnsupportedOperationException();
    }

    public Looper getLooper() {
        throw new UnsupportedOperationException();
    }

    public void stopAutoManage(int id) {
        throw new UnsupportedOperationException();
    }

    public void reconnect() {
        throw new UnsupportedOperationException();
    }

    public abstract ResultHandle<Status> clearAccount();

    @Deprecated
    public interface ConnectionFailedListener extends ResultCallback {
    }

    @Deprecated
    public interface ConnectionCallbacks extends BaseConnectionCallbacks {
    }

    @Deprecated
    public static final class Builder {
        public final Context context;
        public Account account;
        public final Set<Scope> requiredScopes;
        public final Set<Scope> impliedScopes;
        public final Map<Api<?>, ClientSettings.OptionalApiSettings> apiClientSettings;
        public int popupGravity;
        public View popupView;
        public String packageName;
        public String clientClassName;
        public final Map<Api<?>, Api.ApiOptions> apiOptions;
        public final ArrayList<ConnectionFailedListener> failedListeners;
        public final ArrayList<ConnectionCallbacks> connectedListeners;
        public int autoManageId;
        public ConnectionCallbacks connectionCallbacks;
        public Looper looper;
        public ApiAvailability availability;
        public Api.ClientBuilder<? extends SignInClient, Options> clientBuilder;
        public LifecycleHost lifecycle;

        /**
         * An autoManageId of -1 means no lifecycle registration, since build registers only when
         * the id is zero or more. The looper defaults to the context's main looper until
         * setHandler replaces it.
         */
        public Builder(Context context) {
            super();
            this.requiredScopes = new HashSet();
            this.impliedScopes = new HashSet();
            this.apiClientSettings = new CompactMap();
            this.apiOptions = new CompactMap();
            this.autoManageId = -1;
            this.availability = ApiAvailability.getInstance();
            this.clientBuilder = SignInApis.CLIENT_BUILDER;
            this.failedListeners = new ArrayList();
            this.connectedListeners = new ArrayList();
            this.context = context;
            this.looper = context.getMainLooper();
            this.packageName = context.getPackageName();
            this.clientClassName = context.getClass().getName();
        }

        /**
         * Uses Options.DEFAULT unless the sign-in API was added with its own options, in which
         * case that stored object is used, even if it is null.
         */
        public final ClientSettings buildClientSettings() {
            Options options = Options.DEFAULT;
            Map optionsMap = this.apiOptions;
            Api<Options> signInApi = SignInApis.API;
            if(optionsMap.containsKey(signInApi)) {
                options = (Options)(this.apiOptions.get(signInApi));
            }

            return new ClientSettings(this.account, this.requiredScopes, this.apiClientSettings, this.popupGravity, this.popupView, this.packageName, this.clientClassName, options, false);
        }

        /**
         * Options are stored as null. Implied scopes go into both scope sets, so the sets stay
         * equal unless a scope is added to requiredScopes elsewhere. build checks that equality
         * when a sign-in API is present.
         */
        public final Builder addApi(Api<Object> api) {
            Preconditions3.checkNotNull(api, "Api must not be null");
            // Adding the same API twice overwrites its options entry and re-adds its scopes, which
            // the sets ignore as duplicates.
            this.apiOptions.put(api, null);
            List<Scope> scopes = api.getScopeProvider().getImpliedScopes(null);
            this.impliedScopes.addAll(scopes);
            this.requiredScopes.addAll(scopes);
            return this;
        }

        public final <O extends Api.ApiOptions.Optional> Builder addApi(Api<O> api, O options) {
            Preconditions3.checkNotNull(api, "Api must not be null");
            Preconditions3.checkNotNull(options, "Null options are not permitted for this Api");
            this.apiOptions.put(api, options);
            List<Scope> scopes = api.getScopeProvider().getImpliedScopes(options);
            this.impliedScopes.addAll(scopes);
            this.requiredScopes.addAll(scopes);
            return this;
        }

        public final Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            Preconditions3.checkNotNull(callbacks, "Listener must not be null");
            this.connectedListeners.add(callbacks);
            return this;
        }

        public final Builder addConnectionFailedListener(ConnectionFailedListener listener) {
            Preconditions3.checkNotNull(listener, "Listener must not be null");
            this.failedListeners.add(listener);
            return this;
        }

        /**
         * Throws if no API was added.
         */
        public final ApiClient build() {
            Preconditions3.checkArgument(!this.apiOptions.isEmpty(), "must call addApi() to add at least one API");
            ClientSettings settings = this.buildClientSettings();
            Api signInApi = null;
            Map optionalSettings = settings.getOptionalApiSettings();
            Map optionalFlags = new CompactMap();
            Map clients = new CompactMap();
            ArrayList<ApiConnectionCallbacks> callbacksList = new ArrayList<>();
            Iterator<Api<?>> iterator = this.apiOptions.keySet().iterator();
            int priorityOptionsSet = 0;
            while(iterator.hasNext()) {
                Api<?> api = iterator.next();
                Object options = this.apiOptions.get(api);
                boolean optional;
                // An API counts as optional when the client settings hold optional settings for
                // it. The flag goes both into optionalFlags and into that API's callbacks.
                if(optionalSettings.get(api) != null) {
                    optional = true;
                }
                else {
                    optional = false;
                }

                optionalFlags.put(api, Boolean.valueOf(optional));
                ApiConnectionCallbacks callbacks = new ApiConnectionCallbacks(api, optional);
                callbacksList.add(callbacks);
                Api.ClientBuilder<?, ?> apiClientBuilder = api.getClientBuilder();
                // The same callbacks object is passed for both the connection and the failure
                // listener slots.
                Api.Client client = ((Api.ClientBuilder) apiClientBuilder).buildClient(this.context, this.looper, settings, options, callbacks, callbacks);
                clients.put(api.getClientKey(), client);
                // This is reassigned every time a priority-1 builder appears, so the last such API
                // in key order decides. For example, a first one with options and a second with
                // null options leaves 0.
                if(apiClientBuilder.getPriority() == 1) {
                    if(options != null) {
                        priorityOptionsSet = 1;
                    }
                    else {
                        priorityOptionsSet = 0;
                    }
                }

                if(!client.providesSignIn()) {
                    continue;
                }

                // Only one API may provide sign-in.
                if(signInApi != null) {
                    String apiName = api.getName();
                    String otherName = signInApi.getName();
                    // The capacity is only a size hint: 21 is the length of " cannot be used with
                    // ". String.valueOf turns a null name into "null" instead of throwing.
                    StringBuilder message = new StringBuilder(String.valueOf(apiName).length() + 21 + String.valueOf(otherName).length());
                    message.append(apiName);
                    message.append(" cannot be used with ");
                    message.append(otherName);
                    throw new IllegalStateException(message.toString());
                }

                // Holds the first sign-in provider seen, so any second one reaches the throw
                // above.
                signInApi = api;
            }

            if(signInApi != null) {
                // Rejected when the last priority-1 API carried options. The capacity hint of 82
                // is the combined length of the two fixed pieces of the message.
                if(priorityOptionsSet != 0) {
                    String apiName = signInApi.getName();
                    StringBuilder message = new StringBuilder(String.valueOf(apiName).length() + 82);
                    message.append("With using ");
                    message.append(apiName);
                    message.append(", GamesOptions can only be specified within GoogleSignInOptions.Builder");
                    throw new IllegalStateException(message.toString());
                }

                // With a sign-in API, the account must not be set on the Builder. The scopes check
                // also fails if anything made requiredScopes differ from the scopes collected by
                // addApi.
                Preconditions3.checkState(this.account == null, "Must not set an account in GoogleApiClient.Builder when using %s. Set account in GoogleSignInOptions.Builder instead", signInApi.getName());
                boolean scopesMatch = this.requiredScopes.equals(this.impliedScopes);
                String signInName = signInApi.getName();
                Preconditions3.checkState(scopesMatch, "Must not set scopes in GoogleApiClient.Builder when using %s. Set account in GoogleSignInOptions.Builder instead.", signInName);
            }

            int signInMode = ApiClientImpl.computeSignInMode(clients.values(), true);
            ApiClientImpl apiClient = new ApiClientImpl(this.context, new ReentrantLock(), this.looper, settings, this.availability, this.clientBuilder, optionalFlags, this.failedListeners, this.connectedListeners, clients, this.autoManageId, signInMode, callbacksList, false);
            Set clientSet = ApiClient.getClients();
            // Locks the shared weak set because WeakHashMap-backed sets are not thread-safe.
            synchronized(clientSet) {
                ApiClient.getClients().add(apiClient);
            }

            if(this.autoManageId >= 0) {
                // Registration uses the single connectionCallbacks field, not the
                // connectedListeners list, and depends on lifecycle having been set.
                AutoManageHelper.forLifecycle(this.lifecycle).register(this.autoManageId, apiClient, this.connectionCallbacks);
            }

            return apiClient;
        }

        /**
         * Only the handler's looper is kept. The handler object itself is discarded.
         */
        public final Builder setHandler(Handler handler) {
            Preconditions3.checkNotNull(handler, "Handler must not be null");
            this.looper = handler.getLooper();
            return this;
        }
    }
}
