/*
 * Final class that binds TypeMarker to zzeg and declares no members.
 */
package app.core;

import com.google.android.gms.internal.measurement.zzeg;

public final class MeasurementEventType implements TypeMarker<zzeg> {

}
