/*
 * Defers a callback to the measurement service: when run, it takes the service's do__4 field,
 * calls strictfp__2() on it and passes the stored callback to static__2 on what that returns.
 */
package app.core;

import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

public final class MeasurementTask implements Runnable {
    public final AppMeasurementDynamiteService service;
    public final MeasurementCallback task;

    public MeasurementTask(AppMeasurementDynamiteService appMeasurementDynamiteService, MeasurementCallback callback) {
        this.service = appMeasurementDynamiteService;
        this.task = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.service.do__4.strictfp__2().static__2(this.task);
    }
}
