/*
 * Marker type binding TypeMarker to zzck; it declares no members.
 */
package app.core;

import com.google.android.gms.internal.measurement.zzck;

public final class MeasurementConverter implements TypeMarker<zzck> {
}
