/*
 * Captures a MeasurementManager and a Boolean at construction and, when run, passes both to
 * MeasurementManager.applyMeasurementEnabled with true as the third argument, so the call can be
 * handed to any executor.
 */
package app.core;

public final class BooleanSetterRunnable implements Runnable {
    public final MeasurementManager measurementManager;
    public final Boolean measurementDisabled;

    public BooleanSetterRunnable(
            final MeasurementManager measurementManager,
            final Boolean measurementDisabled) {
        this.measurementManager = measurementManager;
        this.measurementDisabled = measurementDisabled;
    }

    @Override
    public final void run() {
        MeasurementManager.applyMeasurementEnabled(measurementManager, measurementDisabled, true);
    }
}
