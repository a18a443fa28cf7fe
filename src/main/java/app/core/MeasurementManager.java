/*
 * Takes events, user properties, conditional user properties, default event parameters and consent
 * updates from callers, validates and normalizes them, and then hands the work to tasks queued
 * through app.try__2() or to the service reached through app.JhwFA7sgYj(). Public entry points
 * such as logEvent and setUserProperty copy their input and queue it. dispatchEvent and
 * storeUserProperty do the work directly and require an initialized component and a thread other
 * than the main thread. Consent state is shared across callers and guarded by consentLock; each
 * accepted update is ranked by priority and stamped with a sequence number before its task is
 * queued. Flags read through app.extends__2().switch__2 with Constants keys turn whole branches on
 * or off. Worker-side results such as user properties and test flags are fetched by blocking on an
 * AtomicReference with a timeout.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.measurement.internal.case_;
import com.google.android.gms.measurement.internal.do_;
import com.google.android.gms.measurement.internal.else_;
import com.google.android.gms.measurement.internal.new_;
import com.google.android.gms.measurement.internal.try_;
import com.google.android.gms.measurement.internal.zzaq;
import com.google.android.gms.measurement.internal.zzas;
import com.google.android.gms.measurement.internal.zzkl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Extends BaseMeasurementComponent, whose assertInitialized and assertNotMainThread guard most of
 * the methods here that change state.
 */
public final class MeasurementManager extends BaseMeasurementComponent {

    /**
     * Listeners are notified after each dispatched event whose origin is not "am". The set is a
     * CopyOnWriteArraySet, so dispatchEvent iterates a snapshot while other threads register or
     * unregister. Its add and remove return false for duplicate or absent listeners.
     */
    public final Set<EventListener> eventListeners = new CopyOnWriteArraySet<>();
    /**
     * Set on the first dispatchEvent call, before the reflective TagManagerService lookup, so that
     * lookup is attempted once per instance even when it fails.
     */
    public boolean tagManagerInitialized;
    /**
     * Guards the consent settings and their priority.
     */
    public final Object consentLock = new Object();
    public final RuntimeHelper runtimeHelper;
    /**
     * True until onAppStart runs. updateScionState records an app launch only while this is true
     * and measurement is on. resetAnalyticsData sets it back when measurement was off at reset
     * time.
     */
    public boolean appLaunchPending = true;
    /**
     * At most one non-null interceptor can be set. When one is present, dispatchEvent hands
     * eligible events to it instead of sending them. logEventInternal and logInternalEvent use its
     * presence when choosing validation flags.
     */
    public EventInterceptor eventInterceptor;
    /**
     * Passed to the validator's finally__2 calls as the sink for error reports about invalid
     * names, invalid values and too many parameters.
     */
    public final EventCallback eventSender = new EventCallbackImpl(this);
    /**
     * The cached id for the app instance.
     */
    public final AtomicReference<String> appInstanceId = new AtomicReference<>();
    /**
     * Current consent state. Protected by consentLock.
     */
    public ConsentSettings consentSettings;
    /**
     * Unregistered by unregisterActivityCallbacks only when non-null.
     */
    public LifecycleCallbacks lifecycleCallbacks;
    /**
     * Priority of the current consent state. Protected by consentLock.
     */
    public int consentPriority;
    /**
     * Timestamp of the last stored consent settings.
     */
    public long consentTimestamp;
    /**
     * Source of the last stored consent settings.
     */
    public int consentSource;

    /**
     * Sequence number handed to queued consent tasks.
     */
    public final AtomicLong sequenceNumber = new AtomicLong(0);

    /**
     * Starts with empty consent settings, priority and source 100, and timestamp -1. Because of
     * the -1, any later storeConsentSettings call with a timestamp of 0 or more passes the
     * freshness test (0 > -1).
     */
    public MeasurementManager(try_ appMeasurement) {
        super(appMeasurement);
        this.consentSettings = new ConsentSettings(null, null);
        this.consentPriority = 100;
        this.consentTimestamp = -1L;
        this.consentSource = 100;
        this.runtimeHelper = new RuntimeHelper(appMeasurement);
    }

    /**
     * Static entry point that runs updateScionState on the given manager.
     */
    public static void runScionStateUpdate(MeasurementManager manager) {
        manager.updateScionState();
    }

    /**
     * Forwards with fromApi set to true, so setMeasurementEnabled also writes or clears the
     * measurement_enabled_from_api preference when the consent flag is on.
     */
    public static void applyMeasurementEnabledFromApi(MeasurementManager manager, Boolean enabled, boolean unusedFlag) {
        manager.setMeasurementEnabled(enabled, true);
    }

    /** Stores consent settings if they are newer or come from a source of at least equal precedence. */
    public static void storeConsentSettings(MeasurementManager manager, ConsentSettings proposedConsentSettings,
            int consentSource, long consentTimestamp, boolean consentChanged, boolean fetchAppInstanceId) {
        // The caller must be initialized and off the main thread, because the method writes
        // SharedPreferences and calls into the service.
        manager.assertInitialized();
        manager.assertNotMainThread();
        // Drops a proposal whose timestamp is not newer than the stored one while
        // ConsentSettings.isAtLeast(stored source, proposed source) holds. Example: with a stored
        // timestamp of 500, a proposal at 400 is dropped when that check passes, while a proposal
        // at 600 always continues.
        if (consentTimestamp <= manager.consentTimestamp
                && ConsentSettings.isAtLeast(manager.consentSource, consentSource)) {
            manager.app.for__3().return__2()
                    .logValue("Dropped out-of-date consent setting, proposed settings", proposedConsentSettings);
            return;
        }
        new_ dataTx = manager.app.finally__2();
        Sanity.verify();
        // Persisting needs both the consent flag and dataTx.native__2(consentSource) to pass. If
        // either fails, nothing is written and the lower-precedence message is logged instead.
        if (dataTx.do__4.extends__2().switch__2(null, Constants.CONSENT_ENABLED)) {
            dataTx.goto__2();
            if (dataTx.native__2(consentSource)) {
                // Settings and source go through one editor, so they are applied together. apply()
                // performs the write asynchronously.
                SharedPreferences.Editor editor = dataTx.throw__2().edit();
                editor.putString("consent_settings", proposedConsentSettings.serialize());
                editor.putInt("consent_source", consentSource);
                editor.apply();
                // The in-memory timestamp and source change only after the write, so the next
                // comparison above uses the accepted pair.
                manager.consentTimestamp = consentTimestamp;
                manager.consentSource = consentSource;
                manager.app.JhwFA7sgYj().transient__2(consentChanged);
                if (fetchAppInstanceId) {
                    manager.app.JhwFA7sgYj().dy7cciBBTB(new AtomicReference<>());
                }
                return;
            }
        }
        manager.app.for__3().return__2()
                .logValue("Lower precedence consent source ignored, proposed source", consentSource);
    }

    public final void logEvent(String origin, String name, Bundle params) {
        // Public path: name and parameter validation are both on, and the event is stamped with
        // the current time from app.new__4().if__3().
        logEventInternal(origin, name, params, /* validateName= */ true, /* validateParameters= */ true, app.new__4().if__3());
    }

    public final void logEventInternal(String origin, String name, Bundle params, boolean validateName, boolean validateParameters, long timestamp) {
        // A null origin defaults to "app" and null params to an empty Bundle, so later steps never
        // see null.
        if (origin == null) {
            origin = "app";
        }
        Bundle safeParams;
        if (params == null) {
            safeParams = new Bundle();
        } else {
            safeParams = params;
        }

        // Passes screen_view events to the screen tracker when enabled
        if (this.app.extends__2().switch__2(null, Constants.SCREEN_VIEW_ENABLED)
                && else_.volatile__2(name, "screen_view")) {
            this.app.MmEVU59Uiz().return__2(safeParams, timestamp);
            return;
        }

        // complexValidationEnabled is true when parameter validation is off, when no interceptor
        // is set, or when else_.strictfp__2(name) holds. Example: validateParameters true, an
        // interceptor set and an ordinary name give false. The dispatch argument is the inverse of
        // validateName.
        queueEvent(origin, name, timestamp, safeParams, validateParameters,
                /* complexValidationEnabled= */ !validateParameters || eventInterceptor == null ||
                        else_.strictfp__2(name),
                !validateName, null

        );
    }

    public final void setAutoUserProperty(String origin, String name, Object value, boolean unusedFlag) {
        // Sets the property with origin "auto", the internal-name check (validateInternal true)
        // and the current time from app.new__4().if__3().
        setUserProperty("auto", name, value, true, app.new__4().if__3());
    }

    /**
     * Validates the name and then the value. Failures are reported through eventSender with an
     * "_ev" parameter and stop the call. Accepted values are queued on the worker through
     * queueUserProperty.
     */
    public final void setUserProperty(String origin, String name, Object value, boolean validateInternal, long timestamp) {
        String resolvedOrigin;
        if (origin == null) {
            resolvedOrigin = "app";
        } else {
            resolvedOrigin = origin;
        }
        // The internal branch replaces this code with K5gndYci7o's result. In the public branch, 6
        // remains whenever trgUkXMArI or rPSHcdNANq fails.
        int errorCode = 6;
        if (validateInternal) {
            errorCode = app.volatile__2().K5gndYci7o(name);
        } else {
            else_ validator = app.volatile__2();
            // The public checks run in order: trgUkXMArI failing leaves 6, r97nwuuuFj rejecting
            // the name against UserPropertyNames.RESERVED gives 15, and only rPSHcdNANq passing
            // with 24 gives 0.
            if (validator.trgUkXMArI("user property", name)) {
                if (!validator.r97nwuuuFj("user property", UserPropertyNames.RESERVED, null, name)) {
                    errorCode = 15;
                } else {
                    validator.do__4.extends__2();
                    if (validator.rPSHcdNANq("user property", 24, name)) {
                        errorCode = 0;
                    }
                }
            }
        }
        // On a name error nothing is queued. The report carries the result of while__2(name, 24,
        // true) and the original length, which is 0 for a null name.
        if (errorCode != 0) {
            else_ validator = app.volatile__2();
            app.extends__2();
            String truncatedName = validator.while__2(name, 24, true);
            int nameLength = name != null ? name.length() : 0;
            app.volatile__2()
                    .finally__2(eventSender, null, errorCode, "_ev", truncatedName, nameLength,
                            app.extends__2().switch__2(null, Constants.LIMIT_PARAMS_FLAG));
            return;
        }
        if (value != null) {
            int valueError = app.volatile__2().throws__2(name, value);
            if (valueError != 0) {
                else_ validator = app.volatile__2();
                app.extends__2();
                String truncatedName = validator.while__2(name, 24, true);
                // Only String or CharSequence values report a length; other types report 0.
                // Example: "abcdef" reports 6 and a Long reports 0.
                int valueLength = value instanceof String || value instanceof CharSequence
                        ? String.valueOf(value).length() : 0;
                app.volatile__2()
                        .finally__2(eventSender, null, valueError, "_ev", truncatedName, valueLength,
                                app.extends__2().switch__2(null, Constants.LIMIT_PARAMS_FLAG));
                return;
            }
            // default__2 can return null; the property is then dropped without any error report.
            Object normalizedValue = app.volatile__2().default__2(name, value);
            if (normalizedValue != null) {
                queueUserProperty(resolvedOrigin, name, timestamp, normalizedValue);
            }
            return;
        }
        // A null value skips throws__2 and default__2 entirely and is queued as null.
        queueUserProperty(resolvedOrigin, name, timestamp, null);
    }

    public final void unregisterActivityCallbacks() {
        // Acts only when the application context is an Application and callbacks are stored;
        // otherwise the call has no effect.
        if (app.do__4().getApplicationContext() instanceof Application && lifecycleCallbacks != null) {
            ((Application) app.do__4().getApplicationContext())
                    .unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    public final String getCurrentScreenId() {
        // Returns the key field of the record from MmEVU59Uiz().switch__2(), or null when there is
        // no record.
        TaskRecord currentScreen = app.MmEVU59Uiz().switch__2();
        return currentScreen != null ? currentScreen.key : null;
    }

    public final String getCurrentScreenName() {
        // Same lookup as getCurrentScreenId, but returns the etag field.
        TaskRecord currentScreen = app.MmEVU59Uiz().switch__2();
        return currentScreen != null ? currentScreen.etag : null;
    }

    public final int getMaxUserPropertyNameLength(String key) {
        // Rejects an empty key through Preconditions3.checkNotEmpty, then returns 25 whatever the
        // key is.
        Preconditions3.checkNotEmpty(key);
        this.app.extends__2();
        return 25;
    }


    public final void setMeasurementEnabledOnWorker(Boolean enabled) {
        assertNotMainThread();
        // Hands the change to SetMeasurementEnabledTask through app.try__2().import__2 instead of
        // applying it on the calling thread.
        app.try__2().import__2(new SetMeasurementEnabledTask(this, enabled));
    }

    public final void setConditionalUserProperty(Bundle bundle) {
        // Uses the current time from app.new__4().if__3() as the creation timestamp.
        setConditionalUserPropertyInternal(bundle, app.new__4().if__3());
    }

    public final void setAppInstanceId(String appInstanceId) {
        this.appInstanceId.set(appInstanceId);
    }

    public final void clearConditionalUserProperty(String name, String expiredEventName, Bundle expiredEventParams) {
        // The creation time is read before checkNotEmpty(name) runs, and the request is built as a
        // Bundle that ClearConditionalUserPropertyTask receives.
        long creationTimestamp = app.new__4().if__3();
        Preconditions3.checkNotEmpty(name);
        Bundle conditionalUserProperty = new Bundle();
        conditionalUserProperty.putString("name", name);
        conditionalUserProperty.putLong("creation_timestamp", creationTimestamp);
        // Expired-event fields are added only when an event name is given. expiredEventParams is
        // stored as given, including null.
        if (expiredEventName != null) {
            conditionalUserProperty.putString("expired_event_name", expiredEventName);
            conditionalUserProperty.putBundle("expired_event_params", expiredEventParams);
        }
        app.try__2().import__2(new ClearConditionalUserPropertyTask(this, conditionalUserProperty));
    }

    /**
     * Records the flag through app.finally__2().while__2 and may persist the API choice. It then
     * refreshes state through updateScionState unless the early return below applies.
     */
    public final void setMeasurementEnabled(Boolean enabled, boolean fromApi) {
        assertInitialized();
        assertNotMainThread();
        app.for__3().static__2().logValue("Setting app measurement enabled (FE)", enabled);
        app.finally__2().while__2(enabled);

        Sanity.verify();
        if (app.extends__2()
                .switch__2(null, Constants.CONSENT_ENABLED)
                && fromApi) {
            new_ dioFlags = app.finally__2();
            Sanity.verify();
            if (dioFlags.do__4.extends__2().switch__2(null,
                    Constants.CONSENT_ENABLED)) {
                // Writes to Preferences.
                dioFlags.goto__2();
                SharedPreferences.Editor editor = dioFlags.throw__2().edit();
                // A null value removes measurement_enabled_from_api, so
                // updateMeasurementEnabledFromConsent later finds no stored API choice.
                if (enabled != null) {
                    editor.putBoolean("measurement_enabled_from_api", enabled);
                } else {
                    editor.remove("measurement_enabled_from_api");
                }
                editor.apply();
            }
        }

        Sanity.verify();
        // With the consent flag on and app.final__2() false, a true or null value returns without
        // calling updateScionState; only false continues. Example: final__2() false with enabled
        // true returns here, while enabled false refreshes state.
        if (app.extends__2()
                .switch__2(null, Constants.CONSENT_ENABLED)
                && !app.final__2()) {
            if (enabled == null || enabled.booleanValue()) {
                return;
            }
        }

        updateScionState();
    }

    /**
     * Merges the given values into the stored default event parameters and validates each one. It
     * then trims the result to the limit, stores it and passes it to JhwFA7sgYj().super__2.
     */
    public final void setDefaultEventParameters(Bundle bundle) {
        // A null bundle replaces the stored defaults with an empty Bundle and does not call
        // JhwFA7sgYj().
        if (bundle == null) {
            app.finally__2().do__14.if__3(new Bundle());
            return;
        }
        // Starts from the stored defaults, so keys absent from the argument keep their old values.
        // Example: stored {a:"1"} and argument {a:null, b:"x"} give {b:"x"} if JOA5w0bUKs accepts
        // "x".
        Bundle bundle2 = app.finally__2().do__14.do__4();
        for (String str : bundle.keySet()) {
            Object obj = bundle.get(str);
            // Only null, String, Long and Double are accepted. Any other type is logged as invalid
            // and never stored.
            if (obj == null
                    || (obj instanceof String)
                    || (obj instanceof Long)
                    || (obj instanceof Double)) {
                // Names for which else_.strictfp__2 holds are refused before the null check, so
                // they can be neither set nor cleared here.
                if (else_.strictfp__2(str)) {
                    app.for__3().public__2().logValue("Invalid default event parameter name. Name", str);
                } else if (obj == null) {
                    bundle2.remove(str);
                } else {
                    else_ validator = app.volatile__2();
                    app.extends__2();
                    // JOA5w0bUKs receives 100 and decides whether extends__2 stores the value. A
                    // refused value leaves any old entry in place.
                    if (validator.JOA5w0bUKs("param", str, 100, obj)) {
                        app.volatile__2().extends__2(bundle2, str, obj);
                    }
                }
            } else {
                // Error 27 is reported only when IJgKouoXfs(obj) holds, but the invalid type is
                // logged in every case.
                if (app.volatile__2().IJgKouoXfs(obj)) {
                    app.volatile__2()
                            .finally__2(
                                    eventSender,
                                    null,
                                    27,
                                    null,
                                    null,
                                    0,
                                    app.extends__2()
                                            .switch__2(
                                                    null, Constants.LIMIT_PARAMS_FLAG));
                }
                app.for__3().public__2().logValues("Invalid default event parameter type. Name, value", str, obj);
            }
        }
        app.volatile__2();
        // The limit comes from app.extends__2().const__2() and is checked after all merges, so old
        // and new keys count together.
        int maxAllowedEventParametersLimit =
                app.extends__2().const__2();
        if (bundle2.size() > maxAllowedEventParametersLimit) {
            // Keys are taken in sorted order, and every key after the first limit entries is
            // removed. Example: limit 2 with keys c, a, b keeps a and b and drops c.
            TreeSet<String> setBundle = new TreeSet<>(bundle2.keySet());
            int i2 = 0;
            for (String it : setBundle) {
                if (++i2 > maxAllowedEventParametersLimit) {
                    bundle2.remove(it);
                }
            }
            // Error 26 is reported once, however many keys were removed.
            app.volatile__2()
                    .finally__2(
                            eventSender,
                            null,
                            26,
                            null,
                            null,
                            0,
                            app.extends__2()
                                    .switch__2(null, Constants.LIMIT_PARAMS_FLAG));
            app.for__3().public__2().log("Too many default event parameters set. Discarding beyond event parameter limit");
        }
        // Saves the trimmed bundle, then passes the same object to JhwFA7sgYj().super__2.
        app.finally__2().do__14.if__3(bundle2);
        app.JhwFA7sgYj().super__2(bundle2);
    }

    public final void logInternalEvent(String origin, String name, long timestamp, Bundle params) {
        // Calls dispatchEvent directly, without queueing: default parameters on, public name
        // validation off. Sanitizing is requested when no interceptor is set or
        // else_.strictfp__2(name) holds.
        assertInitialized();

        dispatchEvent(
                origin,
                name,
                timestamp,
                params,
                /* addDefaultParams= */ true,
                /* sanitizeParams= */ eventInterceptor == null || else_.strictfp__2(name),
                false,
                null);
    }

    public final void resetAppInstanceId(long resetTimestamp) {
        // Clears the cached id first, so getAppInstanceId returns null until the id is set again,
        // then queues ResetAppInstanceIdTask with the timestamp.
        appInstanceId.set(null);
        app.try__2().import__2(new ResetAppInstanceIdTask(this, resetTimestamp));
    }

    /**
     * Pushes the stored ad-personalization value as the _npa user property. It then either
     * refreshes the service or, on the first enabled launch, records the app start.
     */
    public final void updateScionState() {
        assertInitialized();
        String currentPpaId = app.finally__2().if__4.get();
        // The stored string maps to _npa like this: "unset" gives null, "true" gives 1 and any
        // other value gives 0. A null string skips the property.
        if (currentPpaId != null) {
            storeUserProperty(
                    "app",
                    "_npa",
                    "unset".equals(currentPpaId) ? null : Long.valueOf("true".equals(currentPpaId) ? 1L : 0L),
                    app.new__4().if__3()
            );
        }
        // Recording a launch needs both app.catch__2() and appLaunchPending; otherwise only
        // JhwFA7sgYj().protected__2() is called.
        if (!app.catch__2() || !appLaunchPending) {
            app.for__3().static__2().log("Updating Scion state (FE)");
            app.JhwFA7sgYj().protected__2();
            return;
        }
        // Measurement is enabled for the first time, record the app launch.
        app.for__3().static__2().log("Recording app launch after enabling measurement for the first time (FE)");
        // onAppStart clears appLaunchPending, so this branch runs once until resetAnalyticsData
        // sets the flag back.
        onAppStart();
        Ticker.tick();
        if (app.extends__2()
                .switch__2(null, Constants.RESET_DATA_FLAG)) {
            app.private__2().activityResumeListener.start();
        }
        // AppLaunchTask is queued only after onAppStart has finished on this thread.
        app.try__2().import__2(new AppLaunchTask(this));
    }

    /**
     * Writes a user property straight to the service. allow_personalized_ads is rewritten to _npa,
     * and its value is also kept in app.finally__2().if__4, which updateScionState reads back.
     */
    public final void storeUserProperty(String origin, String name, Object value, long timestamp) {
        Object userProperty;
        String name0;
        Preconditions3.checkNotEmpty(origin);
        Preconditions3.checkNotEmpty(name);
        assertInitialized();
        assertNotMainThread();
        // For allow_personalized_ads, a non-empty string is lowercased: "false" becomes 1 and
        // stores "true", and any other string becomes 0 and stores "false". null stores "unset"
        // and clears _npa. Other values, including an empty string, keep the original name.
        // Example: "False" gives _npa = 1.
        if ("allow_personalized_ads".equals(name)) {
            if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                String stringValue = ((String) value).toLowerCase(Locale.ENGLISH);
                Long npaValue = "false".equals(stringValue) ? 1L : 0L;
                app.finally__2().if__4.set(
                        npaValue.longValue() == 1L ? "true" : "false");
                userProperty = npaValue;
                name0 = "_npa";
            } else if (value != null) {
                name0 = name;
                userProperty = value;
            } else {
                app.finally__2().if__4.set("unset");
                userProperty = value;
                name0 = "_npa";
            }
        } else {
            name0 = name;
            userProperty = value;
        }
        // Disabled measurement drops the property only after the mapping above, so if__4 is still
        // updated for allow_personalized_ads.
        if (!app.catch__2()) {
            app.for__3().switch__2().log("User property not set since app measurement is disabled");
            return;
        }
        // A false app.while__2() drops the property silently.
        if (!app.while__2()) {
            return;
        }
        // The zzkl carries name, timestamp, value and origin to JhwFA7sgYj().JhwFA7sgYj.
        zzkl userPropertyVar = new zzkl(name0, timestamp, userProperty, origin);
        app.JhwFA7sgYj().JhwFA7sgYj(userPropertyVar);
    }

    /**
     * Validates a copy of the caller's bundle and queues SetConditionalUserPropertyTask with it
     * when every check passes. Any failure logs and returns without queueing.
     */
    public final void setConditionalUserPropertyInternal(final Bundle conditionalUserProperty, long l) {
        Preconditions3.checkNotNull(conditionalUserProperty);

        final Bundle conditionalUserPropertyCopy;
        // Working on a copy keeps the app_id removal and the added fields out of the caller's
        // bundle.
        conditionalUserPropertyCopy = new Bundle(conditionalUserProperty);
        String s = "app_id";
        if (!TextUtils.isEmpty(conditionalUserPropertyCopy.getString(s))) {
            // A supplied app_id is logged and then removed, not rejected.
            app.for__3().import__2().log("Package name should be null when calling setConditionalUserProperty");
        }

        conditionalUserPropertyCopy.remove(s);

        Preconditions3.checkNotNull(conditionalUserPropertyCopy);

        // Each expected key is checked against a type and a default. The Long fields default to 0,
        // which the range checks below reject for time_to_live.
        BundleValidator.validate(conditionalUserPropertyCopy, s, String.class, null);

        BundleValidator.validate(conditionalUserPropertyCopy, "origin", String.class, null);

        BundleValidator.validate(conditionalUserPropertyCopy, "name", String.class, null);

        BundleValidator.validate(conditionalUserPropertyCopy, "value", Object.class, null);

        BundleValidator.validate(conditionalUserPropertyCopy, "trigger_event_name", String.class, null);

        BundleValidator.validate(conditionalUserPropertyCopy, "trigger_timeout", Long.class, 0L);

        BundleValidator.validate(conditionalUserPropertyCopy, "timed_out_event_name", String.class, null);

        BundleValidator.validate(conditionalUserPropertyCopy, "timed_out_event_params", Bundle.class, null);

        BundleValidator.validate(conditionalUserPropertyCopy, "triggered_event_name", String.class, null);

        BundleValidator.validate(conditionalUserPropertyCopy, "triggered_event_params", Bundle.class, null);

        BundleValidator.validate(conditionalUserPropertyCopy, "time_to_live", Long.class, 0L);

        BundleValidator.validate(conditionalUserPropertyCopy, "expired_event_name", String.class, null);

        BundleValidator.validate(conditionalUserPropertyCopy, "expired_event_params", Bundle.class, null);

        // name and origin must be non-empty, and value must be non-null, after the type checks.
        Preconditions3.checkNotEmpty(conditionalUserPropertyCopy.getString("name"));

        Preconditions3.checkNotEmpty(conditionalUserPropertyCopy.getString("origin"));

        Preconditions3.checkNotNull(conditionalUserPropertyCopy.get("value"));

        // Stamps the given timestamp, replacing any creation_timestamp the caller supplied.
        conditionalUserPropertyCopy.putLong("creation_timestamp", l);

        String string = conditionalUserPropertyCopy.getString("name");

        Object obj = conditionalUserPropertyCopy.get("value");

        // The name uses the same K5gndYci7o check as internal user properties and the value uses
        // throws__2. A non-zero code logs and stops.
        if (app.volatile__2().K5gndYci7o(string) != 0) {
            app.for__3().super__2().logValue("Invalid conditional user property name", app.interface__2().import__2(string));
            return;
        }

        if (app.volatile__2().throws__2(string, obj) != 0) {
            app.for__3().super__2().logValues("Invalid conditional user property value", app.interface__2().import__2(string), obj);
            return;
        }

        Object normalizedObj = app.volatile__2().default__2(string, obj);

        if (normalizedObj == null) {
            app.for__3().super__2().logValues("Unable to normalize conditional user property value", app.interface__2().import__2(string), obj);
            return;
        }
        // The normalized value is written back, so the queued bundle carries it instead of the raw
        // value.
        BundleValidator.normalize(conditionalUserPropertyCopy, normalizedObj);

        long timeout = conditionalUserPropertyCopy.getLong("trigger_timeout");
        // trigger_timeout is checked only when trigger_event_name is non-empty, and must then lie
        // between 1 and 15552000000 inclusive. Example: a trigger name with timeout 0 is rejected,
        // while no trigger name lets timeout 0 through.
        if (!TextUtils.isEmpty(conditionalUserPropertyCopy.getString("trigger_event_name"))) {
            app.extends__2();
            if (timeout > 15552000000L || timeout < 1L) {
                app.for__3().super__2().logValues("Invalid conditional user property timeout", app.interface__2().import__2(string), timeout);
                return;
            }
        }

        long timetToLive = conditionalUserPropertyCopy.getLong("time_to_live");
        app.extends__2();
        // time_to_live is always checked against the same range, so a bundle without it (0) is
        // logged and not queued.
        if (timetToLive > 15552000000L || timetToLive < 1L) {
            app.for__3().super__2().logValues("Invalid conditional user property time to live", app.interface__2().import__2(string), timetToLive);
        } else {
            app.try__2().import__2(new SetConditionalUserPropertyTask(this, conditionalUserPropertyCopy));
        }
    }


    /**
     * Blocks the caller until the worker fills the result or 5000 ms pass. It therefore returns an
     * empty list when called on the main thread or on the thread that app.try__2().super__2()
     * flags.
     */
    public final ArrayList<Bundle> getConditionalUserProperties(String origin, String s2) {
        if (app.try__2().super__2()) {
            app.for__3().super__2().log("Cannot get conditional user properties from analytics worker thread");
            return new ArrayList<>(0);
        }

        app.case__3();
        if (ThreadUtils2.isMainThread()) {
            app.for__3().super__2().log("Cannot get conditional user properties from main thread");
            return new ArrayList<>(0);
        }

        final AtomicReference<List<Bundle>> atomicReference = new AtomicReference<>();
        // native__2 receives the reference, the 5000 ms limit, a label and the task that fills the
        // reference.
        app.try__2()
                .native__2(
                        atomicReference,
                        5000L,
                        "get conditional user properties",
                        new GetConditionalUserPropertiesTask(this, atomicReference, null, origin, s2));
        List<Bundle> list = atomicReference.get();
        // A reference still null afterwards is treated as a timeout and gives an empty list, not
        // null.
        if (list == null) {
            app.for__3().super__2().logValue("Timed out waiting for get conditional user properties", null);
            return new ArrayList<>();
        }

        // The list passes through else_.lMYVCmh4N6 before it is returned.
        return else_.lMYVCmh4N6(list);
    }

    /**
     * Uses the same blocking pattern as getConditionalUserProperties and returns an empty map on a
     * refused thread or a timeout. z is the includeInternal value named in the timeout log.
     */
    public final Map<String, Object> getUserProperties(String origin, String s2, boolean z) {
        if (app.try__2().super__2()) {
            app.for__3().super__2().log("Cannot get user properties from analytics worker thread");
            return Collections.emptyMap();
        }

        app.case__3();
        if (ThreadUtils2.isMainThread()) {
            app.for__3().super__2().log("Cannot get user properties from main thread");
            return Collections.emptyMap();
        }

        final AtomicReference<List<zzkl>> atomicReference = new AtomicReference<>();
        app.try__2()
                .native__2(
                        atomicReference,
                        5000L,
                        "get user properties",
                        new GetUserPropertiesTask(this, atomicReference, null, origin, s2, z));
        List<zzkl> list = atomicReference.get();
        if (list == null) {
            app.for__3().super__2()
                    .logValue(
                            "Timed out waiting for handle get user properties, includeInternal", z);
            return Collections.emptyMap();
        }

        // Entries whose class__2() value is null are skipped. If two entries share a do__5 name,
        // the later one replaces the earlier.
        Map<String, Object> properties = new SmallMap<>(list.size());
        for (zzkl property : list) {
            Object value = property.class__2();
            if (value != null) {
                properties.put(property.do__5, value);
            }
        }
        return properties;
    }

    public final void registerEventListener(EventListener eventListener) {
        assertNotMainThread();
        Preconditions3.checkNotNull(eventListener);
        // Registering the same listener twice keeps one copy and logs, because
        // CopyOnWriteArraySet.add returns false for the duplicate.
        if (!eventListeners.add(eventListener)) {
            app.for__3().import__2().log("OnEventListener already registered");
        }
    }

    public final void unregisterEventListener(EventListener eventListener) {
        assertNotMainThread();
        Preconditions3.checkNotNull(eventListener);
        // Removing a listener that is not registered only logs.
        if (!eventListeners.remove(eventListener)) {
            app.for__3().import__2().log("OnEventListener had not been registered");
        }
    }

    public final void setEventInterceptor(EventInterceptor eventInterceptor) {
        assertInitialized();
        assertNotMainThread();

        EventInterceptor updatedInterceptor = this.eventInterceptor;
        // Passing null clears the interceptor, and passing the one already set is accepted. A
        // different non-null interceptor while one is set makes the checkState condition false.
        if (eventInterceptor != null && eventInterceptor != updatedInterceptor) {
            // Registering two interceptors is not allowed.
            Preconditions3.checkState(
                    updatedInterceptor == null, "EventInterceptor already set.");
        }
        // Register updated event interceptor.
        this.eventInterceptor = eventInterceptor;
    }

    public final void queueUserProperty(String origin, String name, long timestamp, Object value) {
        // Queues SetUserPropertyTask on the worker with the already validated and normalized
        // value.
        app.try__2().import__2(new SetUserPropertyTask(this, origin, name, value, timestamp));
    }

    public final String getAppInstanceId() {
        // Returns the cached id. It is null after resetAppInstanceId or a consent change until
        // setAppInstanceId stores a new one.
        return appInstanceId.get();
    }

    public final String getGoogleAppId() {
        // Prefers app.instanceof__2(). Only when that is null is the google_app_id resource read,
        // and null is returned if the lookup throws IllegalStateException.
        if (app.instanceof__2() == null) {
            try {
                return StringResources.getFromResources(app.do__4(), "google_app_id", app.foEr5bDgiH());
            } catch (IllegalStateException illegalStateException) {
                app.for__3().super__2().logValue("getGoogleAppId failed with exception", illegalStateException);
                return null;
            }
        }
        return app.instanceof__2();
    }

    /**
     * Runs the whole logging pipeline on the current thread: gating, one-time TagManagerService
     * setup, gclid capture, default parameter merge, name checks, interceptor hand-off, parameter
     * building, session and rollout handling, then sending the parcel and notifying listeners.
     * Every early return drops the event.
     */
    public final void dispatchEvent(String origin, String name, long timestamp, Bundle params, boolean addDefaultParams, boolean sanitizeParams, boolean validateName, String targetAppId) {

        Preconditions3.checkNotEmpty(origin);
        Preconditions3.checkNotNull(params);
        assertInitialized();
        assertNotMainThread();

        // When app.catch__2() is false the event is dropped before any other work.
        if (!app.catch__2()) {
            app.for__3().static__2().log("Event not sent since app measurement is disabled");
            return;
        }

        // A null safelist lets every name through; a non-null list drops any name it does not
        // contain.
        List<String> safelist = app.if__3().static__2();
        if (safelist != null && !safelist.contains(name)) {
            app.for__3().static__2().logValues("Dropping non-safelisted event. event name, origin", name, origin);
            return;
        }

        if (!tagManagerInitialized) {
            tagManagerInitialized = true;
            try {
                // When app.pLjx3Eq93t() is false, the class is loaded through the app context's
                // class loader; otherwise through Class.forName's default loader.
                Class<?> aClass = !app.pLjx3Eq93t()
                        ? Class.forName("com.google.android.gms.tagmanager.TagManagerService", true, app.do__4().getClassLoader())
                        : Class.forName("com.google.android.gms.tagmanager.TagManagerService");
                try {
                    // initialize is invoked reflectively as a static method with the app context.
                    // Any exception from it is logged and dispatch continues.
                    aClass.getDeclaredMethod("initialize", Context.class).invoke(null, app.do__4());
                } catch (Exception e) {
                    app.for__3().import__2().logValue("Failed to invoke Tag Manager's initialize() method", e);
                }
            } catch (ClassNotFoundException e) {
                app.for__3().return__2().log("Tag Manager is not found and thus will not be used");
            }
        }

        // With the gclid flag on, a _cmp event carrying gclid also stores that value as the
        // _lgclid user property with origin "auto".
        if (app.extends__2().switch__2(null, Constants.GCLID_ENABLED)
                && "_cmp".equals(name)
                && params.containsKey("gclid")) {
            app.case__3();
            storeUserProperty(
                    "auto",
                    "_lgclid",
                    params.getString("gclid"),
                    app.new__4().if__3());
        }

        app.case__3();
        // Stored default parameters are merged into params only when addDefaultParams is set and
        // else_.synchronized__2(name) holds.
        if (addDefaultParams && else_.synchronized__2(name)) {
            else_ validator = app.volatile__2();
            Bundle defaultParams = app.finally__2().do__14.do__4();
            validator.static__2(params, defaultParams);
        }

        // Public name checks apply when validateName is set, except for "_iap". They follow the
        // same order as the user property checks, with 40 in place of 24.
        if (validateName) {
            app.case__3();
            if (!"_iap".equals(name)) {
                else_ validator = app.volatile__2();
                boolean wellFormed = validator.trgUkXMArI("event", name);
                // The code stays 2 when trgUkXMArI or rPSHcdNANq fails, becomes 13 when r97nwuuuFj
                // rejects the name against EventNames.RESERVED and ALIASES, and becomes 0 only
                // when all three pass.
                int errorCode = 2;
                if (wellFormed) {
                    if (!validator.r97nwuuuFj("event", EventNames.RESERVED, EventNames.ALIASES, name)) {
                        errorCode = 13;
                    } else {
                        validator.do__4.extends__2();
                        if (validator.rPSHcdNANq("event", 40, name)) {
                            errorCode = 0;
                        }
                    }
                }
                // A rejected name is logged and reported with the while__2 result and the original
                // length, and the event is dropped.
                if (errorCode != 0) {
                    app.for__3().while__2().logValue("Invalid public event name. Event will not be logged (FE)", app.interface__2().throw__2(name));
                    else_ nameValidator = app.volatile__2();
                    app.extends__2();
                    String truncatedName = nameValidator.while__2(name, 40, true);
                    int nameLength = name != null ? name.length() : 0;
                    app.volatile__2()
                            .finally__2(
                                    this.eventSender,
                                    null,
                                    errorCode,
                                    "_ev",
                                    truncatedName,
                                    nameLength,
                                    app.extends__2()
                                            .switch__2(
                                                    null, Constants.LIMIT_PARAMS_FLAG));
                    return;
                }
            }
        }

        app.case__3();
        TaskRecord currentScreen =
                app.MmEVU59Uiz()
                        .native__2(false);
        // The screen record, if any, is marked dirty when params do not already carry _sc.
        if (currentScreen != null && !params.containsKey("_sc")) {
            currentScreen.dirty = true;
        }

        // The third argument is true only when both addDefaultParams and validateName are set.
        PrivacyPipeline.attachScreenInfo(currentScreen, params, addDefaultParams && validateName);

        // Events with origin "am" never go to the interceptor and never reach the listeners.
        boolean equals = "am".equals(origin);
        final boolean strictfp__2 = else_.strictfp__2(name);

        // Interception needs addDefaultParams, a set interceptor, a name for which strictfp__2 is
        // false and an origin other than "am". An intercepted event returns here and is neither
        // sent nor passed to listeners.
        if (addDefaultParams) {
            if (eventInterceptor != null && !strictfp__2) {
                if (!equals) {
                    app.for__3().static__2().logValues("Passing event to registered event handler (FE)", app.interface__2().throw__2(name), app.interface__2().native__2(params));
                    Preconditions3.checkNotNull(eventInterceptor);
                    eventInterceptor.interceptEvent(origin, name, params, timestamp);
                    return;
                }
            }
        }

        // A false app.while__2() drops the event silently.
        if (!app.while__2()) {
            return;
        }

        // dW0zNaOfwZ is a second name check that runs whatever validateName is. Its failures are
        // reported with targetAppId, where the public check passes null.
        int nameError = app.volatile__2().dW0zNaOfwZ(name);

        if (nameError != 0) {
            app.for__3().while__2().logValue("Invalid event name. Event will not be logged (FE)", app.interface__2().throw__2(name));
            else_ nameValidator = app.volatile__2();
            app.extends__2();
            String truncatedName = nameValidator.while__2(name, 40, true);
            int nameLength = name != null ? name.length() : 0;
            app.volatile__2()
                    .finally__2(
                            this.eventSender,
                            targetAppId,
                            nameError,
                            "_ev",
                            truncatedName,
                            nameLength,
                            app.extends__2()
                                    .switch__2(null, Constants.LIMIT_PARAMS_FLAG));
            return;
        }

        // _o, _sn, _sc and _si are handed to public__2 as the reserved parameters when it builds
        // eventParams.
        List reservedParams = ListBuilder.listOf(new String[]{"_o", "_sn", "_sc", "_si"});
        Bundle eventParams =
                app.volatile__2().public__2(targetAppId, name, params, reservedParams, validateName);
        Preconditions3.checkNotNull(eventParams);

        if (eventParams.containsKey("_sc") && eventParams.containsKey("_si")) {
            String screenName = eventParams.getString("_sn");
            String screenClass = eventParams.getString("_sc");
            long screenId = eventParams.getLong("_si");
            new TaskRecord(screenName, screenClass, screenId);
        }

        app.case__3();
        // For _ae with a current screen, the time since foregroundTimer.lastTime is attached and
        // lastTime moves to now. Example: lastTime 1000 and now 4500 attach 3500. A gap of zero or
        // less attaches nothing but still moves lastTime.
        if (app.MmEVU59Uiz().native__2(false) != null
                && "_ae".equals(name)) {
            ForegroundTimer foregroundTimer = app.private__2().foregroundTimer;
            long for__3 = foregroundTimer.app.app.new__4().for__3();
            long foregroundTime = for__3 - foregroundTimer.lastTime;
            foregroundTimer.lastTime = for__3;
            if (foregroundTime > 0L) {
                app.volatile__2().MmEVU59Uiz(eventParams, foregroundTime);
            }
        }

        FlagProvider.refresh();
        // With the rollout flag on, a _ssr event from any origin but "auto" has its _ffr value
        // trimmed, and a blank value becomes null. An _ae event instead gets the stored value
        // added as _ffr when that value is non-empty.
        if (app.extends__2()
                .switch__2(null, Constants.SESSION_ROLLOUT_ENABLED)) {
            if (!"auto".equals(origin) && "_ssr".equals(name)) {
                case_ rolloutValidator = app.volatile__2();
                String string = eventParams.getString("_ffr");
                if (TextChecks.isBlank(string)) {
                    string = null;
                } else if (string != null) {
                    string = string.trim();
                }
                // else_.volatile__2 compares the incoming value with the stored one. A match logs
                // and drops the event; otherwise the new value is stored before sending.
                if (else_.volatile__2(string, rolloutValidator.do__4.finally__2().for__6.do__4())) {
                    rolloutValidator.do__4.for__3().static__2().log("Not logging duplicate session_start_with_rollout event");
                    return;
                }
                rolloutValidator.do__4.finally__2().for__6.if__3(string);
            } else if ("_ae".equals(name)) {
                String firstRollout =
                        app.volatile__2()
                                .do__4
                                .finally__2()
                                .for__6
                                .do__4();
                if (!TextUtils.isEmpty(firstRollout)) {
                    eventParams.putString("_ffr", firstRollout);
                }
            }
        }

        ArrayList<Bundle> events = new ArrayList<>();
        events.add(eventParams);

        // When new__4 holds a positive value, switch__2(timestamp) holds and for__5 is true, the
        // session properties _sid, _sno and _se are cleared with null values before sending.
        if (app.finally__2().new__4.do__4() > 0L && app.finally__2().switch__2(timestamp) && app.finally__2().for__5.do__4()) {
            app.for__3().switch__2().log("Current session is expired, remove the session number, ID, and engagement time");
            storeUserProperty("auto", "_sid", null, app.new__4().if__3());
            storeUserProperty("auto", "_sno", null, app.new__4().if__3());
            storeUserProperty("auto", "_se", null, app.new__4().if__3());
        }

        // An extend_session value of 1 starts or extends a session through
        // extendSession(timestamp, true). Any other value, or no value (read as 0), does nothing.
        if (eventParams.getLong("extend_session", 0L) == 1L) {
            app.for__3().switch__2().log("EXTEND_SESSION param attached: initiate a new session or extend the current active session");
            app.private__2().activityResumeListener.extendSession(timestamp, true);
        }

        // Iterates a sorted copy of the keys, so values in eventParams can be replaced during the
        // loop.
        List<String> keys = new ArrayList<>(eventParams.keySet());
        Collections.sort(keys);
        int size = keys.size();

        // Converts nested bundle values into bundle arrays.
        for (int i2 = 0; i2 < size; i2++) {
            String key = keys.get(i2);
            if (key != null) {
                app.volatile__2();
                Object value = eventParams.get(key);
                Bundle[] bundles;
                // A single Bundle becomes a one-element array. Parcelable[] and ArrayList values
                // become Bundle[], which requires every element to be a Bundle; Arrays.copyOf and
                // toArray throw ArrayStoreException otherwise. Other values are left unchanged.
                if (value instanceof Bundle) {
                    bundles = new Bundle[]{(Bundle) value};
                } else if (value instanceof Parcelable[]) {
                    Parcelable[] parcelables = (Parcelable[]) value;
                    bundles = Arrays.copyOf(parcelables, parcelables.length, Bundle[].class);
                } else if (value instanceof ArrayList) {
                    ArrayList valueList = (ArrayList) value;
                    bundles = (Bundle[]) valueList.toArray(new Bundle[valueList.size()]);
                } else {
                    bundles = null;
                }
                if (bundles != null) {
                    eventParams.putParcelableArray(key, bundles);
                }
            }
        }

        // events holds only eventParams here, so it is sent under the event name; any later entry
        // would be sent as "_ep".
        for (int i = 0; i < events.size(); i++) {
            Bundle bundle3 = events.get(i);
            String str4 = i != 0 ? "_ep" : name;
            // _o is set to the origin on each bundle, replacing any value the caller supplied.
            bundle3.putString("_o", origin);
            // When sanitizeParams is set, the bundle is replaced by the result of protected__2
            // before the parcel is built.
            if (sanitizeParams) {
                bundle3 = app.volatile__2().protected__2(bundle3);
            }
            zzas eventParcel = new zzas(str4, new zzaq(bundle3), origin, timestamp);

            // The parcel goes to the service with targetAppId. Each listener then gets its own new
            // Bundle copy, and the listeners are walked over a snapshot of the set.
            app.JhwFA7sgYj().instanceof__2(eventParcel, targetAppId);
            if (!equals) {
                Iterator<EventListener> it = eventListeners.iterator();
                while (it.hasNext()) {
                    it.next().onEvent(origin, name, new Bundle(bundle3), timestamp);
                }
            }
        }

        app.case__3();
        // After an _ae event with a current screen is sent, the foreground timer records elapsed
        // time at the current app.new__4().for__3() value.
        if (app.MmEVU59Uiz().native__2(false) != null
                && "_ae".equals(name)) {
            SessionActivityTracker tracker =
                    app.private__2();
            long elapsedRealtime = app.new__4().for__3();
            tracker.foregroundTimer.recordElapsed(true, true, elapsedRealtime);
        }
    }

    /**
     * Copies the bundle and replaces each nested Bundle, whether a direct value or an element of a
     * Parcelable array or a List, with new Bundle(...) of it. It then queues LogEventTask with all
     * the arguments.
     */
    public final void queueEvent(String origin, String name, long timestamp, Bundle bundle, boolean validateEvent, boolean complexValidationEnabled, boolean dispatch, String selectedContact) {
        final Bundle eventToQueue = new Bundle(bundle);
        for (String name2 : eventToQueue.keySet()) {
            Object value = eventToQueue.get(name2);
            if (value instanceof Bundle) {
                eventToQueue.putBundle(name2, new Bundle((Bundle) value));
            } else {
                // Array and List elements are replaced in place inside the container taken from
                // the copied bundle.
                if (value instanceof Parcelable[]) {
                    Parcelable[] parcelableArr = (Parcelable[]) value;
                    for (int i2 = 0; i2 < parcelableArr.length; i2++) {
                        Parcelable parcelable = parcelableArr[i2];
                        if (parcelable instanceof Bundle) {
                            parcelableArr[i2] = new Bundle((Bundle) parcelable);
                        }
                    }
                } else {
                    if (value instanceof List) {
                        List list = (List) value;
                        for (int i = 0; i < list.size(); i++) {
                            Object value2 = list.get(i);
                            if (value2 instanceof Bundle) {
                                list.set(i, new Bundle((Bundle) value2));
                            }
                        }
                    }
                }
            }
        }

        app.try__2().import__2(new LogEventTask(this, origin, name, timestamp, eventToQueue, validateEvent, complexValidationEnabled, dispatch, selectedContact));
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

    public final Boolean getBooleanTestFlag() {
        // Each test flag getter blocks up to 15000 ms through native__2 and casts its return value
        // to the flag's type.
        AtomicReference<Object> atomicReference = new AtomicReference<>();
        return (Boolean)
                app.try__2()
                        .native__2(
                                atomicReference,
                                15000L,
                                "boolean test flag value",
                                new BooleanTestFlagTask(this, atomicReference));
    }

    public final Integer getIntegerTestFlag() {
        // Same pattern as getBooleanTestFlag, cast to Integer.
        AtomicReference<Object> atomicReference = new AtomicReference<>();
        return (Integer)
                app.try__2()
                        .native__2(
                                atomicReference,
                                15000L,
                                "int test flag value",
                                new IntTestFlagTask(this, atomicReference));
    }

    public final Long getLongTestFlag() {
        // Same pattern, cast to Long.
        AtomicReference<Object> atomicReference = new AtomicReference<>();
        return (Long)
                app.try__2()
                        .native__2(
                                atomicReference,
                                15000L,
                                "long test flag value",
                                new LongTestFlagTask(this, atomicReference));
    }

    public final Double getDoubleTestFlag() {
        // Same pattern, cast to Double.
        AtomicReference<Object> atomicReference = new AtomicReference<>();
        return (Double)
                app.try__2()
                        .native__2(
                                atomicReference,
                                15000L,
                                "double test flag value",
                                new DoubleTestFlagTask(this, atomicReference));
    }

    public final String getStringTestFlag() {
        // Same pattern, cast to String.
        AtomicReference<Object> atomicReference = new AtomicReference<>();
        return (String)
                app.try__2()
                        .native__2(
                                atomicReference,
                                15000L,
                                "String test flag value",
                                new StringTestFlagTask(this, atomicReference));
    }

    /**
     * Resets state in a fixed order: the foreground timer, then the dataTx fields, then the
     * optional JhwFA7sgYj().k5YJAF0ohY() call, then the resume listener restart. Last, it re-arms
     * launch recording if measurement was off.
     */
    public final void resetAnalyticsData(long timestamp, boolean populateLastEmulatorTimestamp) {
        assertInitialized();
        assertNotMainThread();
        app.for__3().static__2().log("Resetting analytics data (FE)");
        SessionActivityTracker cp = app.private__2();
        cp.assertInitialized();
        cp.foregroundTimer.reset();
        // Enabled state is read before anything is reset, so the last line can derive
        // appLaunchPending from it.
        boolean wasEnabled = app.catch__2();
        new_ dataTx = app.finally__2();
        dataTx.do__12.if__3(timestamp);
        // The stored rollout string that dispatchEvent uses for _ffr is cleared only when it is
        // non-empty.
        if (!TextUtils.isEmpty(dataTx.do__4.finally__2().for__6.do__4())) {
            dataTx.for__6.if__3(null);
        }

        Ticker.tick();

        // With the reset flag on, new__4 becomes 0, which fails the positive-value test in
        // dispatchEvent's session-expiry check.
        if (dataTx.do__4.extends__2()
                .switch__2(null, Constants.RESET_DATA_FLAG)) {
            dataTx.new__4.if__3(0L);
        }
        // return__2(!wasEnabled) runs only when extends__2().finally__2() is false.
        if (!dataTx.do__4.extends__2().finally__2()) {
            dataTx.return__2(!wasEnabled);
        }
        dataTx.new__6.if__3(null);
        dataTx.case__3.if__3(0L);
        // do__14 holds the default event parameters written by setDefaultEventParameters; null
        // clears them.
        dataTx.do__14.if__3(null);

        if (populateLastEmulatorTimestamp) {
            app.JhwFA7sgYj().k5YJAF0ohY();
        }

        Ticker.tick();

        if (app.extends__2()
                .switch__2(null, Constants.RESET_DATA_FLAG)) {
            app.private__2().activityResumeListener.start();
        }
        // If measurement was off at reset, the next enabled updateScionState records an app launch
        // again.
        appLaunchPending = !wasEnabled;
    }

    public final void updateMeasurementEnabledFromConsent(ConsentSettings consentSettings) {
        assertInitialized();

        // Measurement is wanted when both analytics and ads consent are granted, or when
        // JhwFA7sgYj().static__2() holds. Nothing happens unless this differs from app.final__2().
        boolean newMeasurementEnabledBasedOnManifest =
                (consentSettings.isAnalyticsGranted() && consentSettings.isAdsGranted())
                        || app.JhwFA7sgYj().static__2();

        if (newMeasurementEnabledBasedOnManifest != app.final__2()) {
            // The new value is stored through app.const__2 before deciding whether to apply it.
            app.const__2(newMeasurementEnabledBasedOnManifest);
            new_ dataTx = app.finally__2();
            Sanity.verify();
            Boolean storedMeasurementEnabledBasedOnManifest = null;
            // Reads the API choice saved by setMeasurementEnabled; with no entry the value stays
            // null.
            if (dataTx.do__4.extends__2().switch__2(null, Constants.CONSENT_ENABLED)) {
                dataTx.goto__2();
                if (dataTx.throw__2()
                        .contains("measurement_enabled_from_api")) {
                    storedMeasurementEnabledBasedOnManifest =
                            dataTx.throw__2()
                                    .getBoolean(
                                            "measurement_enabled_from_api",
                                            /* defaultValue= */ true);
                }
            }
            boolean updateMeasurementEnabledBasedOnManifest = true;
            // An explicit API disable wins over consent: a new true with a stored false skips
            // setMeasurementEnabled. A stored true or no entry lets it through, and a new false is
            // always applied.
            if (newMeasurementEnabledBasedOnManifest
                    && storedMeasurementEnabledBasedOnManifest != null
                    && !storedMeasurementEnabledBasedOnManifest.booleanValue()) {
                updateMeasurementEnabledBasedOnManifest = false;
            }
            if (updateMeasurementEnabledBasedOnManifest) {
                // fromApi false leaves the API preference untouched.
                setMeasurementEnabled(newMeasurementEnabledBasedOnManifest,
                        /* fromApi= */ false);
            }
        }
    }

    public final void onAppStart() {
        assertInitialized();
        assertNotMainThread();

        // Everything here runs only when app.while__2() is true: the optional deferred deep link
        // task, JhwFA7sgYj().r8V2qFtK0b(), clearing appLaunchPending, then OS version change
        // detection.
        if (app.while__2()) {
            // Attempt to log deferred deep link if applicable.
            if (app.extends__2()
                    .switch__2(null, Constants.DEEP_LINK_ENABLED)) {
                do_ config = app.extends__2();
                config.do__4.case__3();
                Boolean deferredDeepLinkEnabled =
                        config.default__2("google_analytics_deferred_deep_link_enabled");
                // The value must be present and true; null or false skips DeferredDeepLinkTask.
                if (deferredDeepLinkEnabled != null && deferredDeepLinkEnabled.booleanValue()) {
                    app.for__3().static__2().log("Deferred Deep Link feature enabled.");
                    app.try__2().import__2(new DeferredDeepLinkTask(this));
                }
            }

            this.app.JhwFA7sgYj().r8V2qFtK0b();

            appLaunchPending = false;

            // Check to see if we should call logEvent for the OS upgrade during init
            new_ dioFlags = app.finally__2();
            dioFlags.goto__2();
            // The previous version is read before the current one is written, so the comparison
            // below sees the old value.
            String persistedOsVersion = dioFlags.throw__2().getString("previous_os_version", null);
            dioFlags.do__4.k5YJAF0ohY().class__2();
            String currentOsVersion = Build.VERSION.RELEASE;
            // An empty current version never overwrites the stored one.
            if (!TextUtils.isEmpty(currentOsVersion)
                    && !currentOsVersion.equals(persistedOsVersion)) {
                SharedPreferences.Editor editor = dioFlags.throw__2().edit();
                editor.putString("previous_os_version", currentOsVersion);
                editor.apply();
            }

            // No event fires on the first run, when nothing is stored; after that, a change logs
            // _ou with _po set to the old version. Example: stored "13" and current "14" store
            // "14" and log _ou with _po "13".
            if (!TextUtils.isEmpty(persistedOsVersion)) {
                this.app.k5YJAF0ohY().class__2();
                if (!persistedOsVersion.equals(currentOsVersion)) {
                    Bundle osBundle = new Bundle();
                    osBundle.putString("_po", persistedOsVersion);
                    logEvent("auto", "_ou", osBundle);
                }
            }
        }
    }

    /**
     * Ignored entirely when the consent flag is off. An invalid bundle is logged but is still
     * converted through ConsentSettings.fromBundle and applied.
     */
    public final void onConfiguration(Bundle bundle, int consentPriority, long timestamp) {

        Sanity.verify();
        if (!app.extends__2()
                .switch__2(null, Constants.CONSENT_ENABLED)) {
            return;
        }

        assertNotMainThread();
        String invalidConsentSettingsError = ConsentSettings.validateBundle(bundle);
        if (invalidConsentSettingsError != null) {
            app.for__3().public__2()
                    .logValue("Ignoring invalid consent setting", invalidConsentSettingsError);
            app.for__3().public__2()
                    .log("Valid consent values are 'granted', 'denied'");
        }

        updateConsentSettings(ConsentSettings.fromBundle(bundle), consentPriority, timestamp);
    }

    /**
     * Accepts settings whose priority passes ConsentSettings.isAtLeast against the current
     * priority and merges them under consentLock. It then chooses which task to queue.
     */
    public final void updateConsentSettings(ConsentSettings proposedConsentSettings, int consentPriority, long setTimestamp) {
        ConsentSettings consentSettingsToApplyToDelegate = proposedConsentSettings;
        final boolean applyConsentToDelegate;
        boolean measurementEnabledByConsentSettings;
        boolean needsApplyConsentToDelegate = false;
        Sanity.verify();
        if (!app.extends__2()
                .switch__2(null, Constants.CONSENT_ENABLED)) {
            return;
        }

        assertNotMainThread();
        boolean priorityEnabled = app.extends__2()
                .switch__2(null, Constants.CONSENT_PRIORITY_ENABLED);
        // Empty settings are accepted only at the lowest priority.
        if (!(priorityEnabled && consentPriority == -10)
                && proposedConsentSettings.getAdStorageConsent() == null
                && proposedConsentSettings.getAnalyticsStorageConsent() == null) {
            app.for__3().public__2().log("Discarding empty consent settings");
            return;
        }
        // The comparison and the update share consentLock, so two concurrent calls cannot both
        // read the old priority and overwrite each other's merged result.
        synchronized (consentLock) {
            if (!ConsentSettings.isAtLeast(consentPriority, this.consentPriority)) {
                applyConsentToDelegate = false;
                measurementEnabledByConsentSettings = false;
            } else {
                applyConsentToDelegate = true;
                // Compared before merging: true when the proposal differs from the current
                // settings.
                needsApplyConsentToDelegate = proposedConsentSettings.isChangedFrom(consentSettings);

                // True only when the proposal grants analytics and the current settings do not,
                // for example going from denied to granted.
                measurementEnabledByConsentSettings = proposedConsentSettings.isAnalyticsGranted() && !consentSettings.isAnalyticsGranted();

                // The merged settings replace the current ones, and the new priority becomes the
                // bar for later calls.
                consentSettingsToApplyToDelegate = proposedConsentSettings.mergeWith(consentSettings);

                consentSettings = consentSettingsToApplyToDelegate;

                this.consentPriority = consentPriority;
            }
        }
        if (!applyConsentToDelegate) {
            app.for__3().return__2()
                    .logValue("Ignoring lower-priority consent settings, proposed settings", consentSettingsToApplyToDelegate);
            return;
        }
        // Set new sequenceNumber for current task.
        final long taskSequence;
        // The sequence number is taken outside the lock and only after acceptance, so rejected
        // proposals consume none.
        taskSequence = sequenceNumber.getAndIncrement();

        if (!needsApplyConsentToDelegate) {
            // Unchanged settings at priority 30 or -10 with the priority flag on go through
            // public__2 as LowPriorityConsentTask. Other unchanged settings go through import__2
            // as ConsentUpdateTask.
            if (app.extends__2()
                    .switch__2(null, Constants.CONSENT_PRIORITY_ENABLED)
                    && (consentPriority == 30 || consentPriority == -10)) {

                app.try__2().public__2(new LowPriorityConsentTask(this, consentSettingsToApplyToDelegate, consentPriority, taskSequence, measurementEnabledByConsentSettings));
                return;
            }
            app.try__2().import__2(new ConsentUpdateTask(this, consentSettingsToApplyToDelegate, consentPriority, taskSequence, measurementEnabledByConsentSettings));
        } else {
            // A change clears the cached app instance id before ConsentChangedTask is queued with
            // setTimestamp through public__2.
            this.appInstanceId.set(null);
            app.try__2().public__2(
                    new ConsentChangedTask(
                            this,
                            consentSettingsToApplyToDelegate,
                            setTimestamp,
                            consentPriority,
                            taskSequence,
                            measurementEnabledByConsentSettings));
        }
    }
}
