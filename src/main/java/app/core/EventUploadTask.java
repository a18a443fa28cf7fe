/*
 * Runnable that prepares the service's worker and then passes an event, with its app metadata, to
 * one of two worker methods.
 */
package app.core;

import com.google.android.gms.measurement.internal.zzaa;
import com.google.android.gms.measurement.internal.zzp;

public final class EventUploadTask implements Runnable {
    public final MeasurementServiceImpl service;
    public final zzaa event;
    public final zzp appMetadata;

    public EventUploadTask(MeasurementServiceImpl service, zzaa event, zzp appMetadata) {
        this.service = service;
        this.event = event;
        this.appMetadata = appMetadata;
    }

    public final void run() {
        // prepare always runs before either processing call.
        MeasurementServiceImpl.getWorker(this.service).prepare();
        // A null result from do__5.class__2() picks processWithoutValue; anything else picks
        // processWithValue.
        if (this.event.do__5.class__2() == null) {
            MeasurementServiceImpl.getWorker(this.service).processWithoutValue(this.event, this.appMetadata);
        } else {
            MeasurementServiceImpl.getWorker(this.service).processWithValue(this.event, this.appMetadata);
        }
    }
}
