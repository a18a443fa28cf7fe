/*
 * IInterface whose methods take or return Play services measurement classes (zzp, zzas, zzkl,
 * zzaa), a Bundle and strings. Five return lists of zzkl or zzaa, performEventForResult returns a
 * byte array, getAppInstanceId returns a String, and the rest return nothing. Implementations
 * decide the behavior; this type fixes only argument and return shapes.
 */
package app.core;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.measurement.internal.zzaa;
import com.google.android.gms.measurement.internal.zzas;
import com.google.android.gms.measurement.internal.zzkl;
import com.google.android.gms.measurement.internal.zzp;

import java.util.List;

public interface MeasurementService extends IInterface {
    void resetData(zzp n);

    List<zzaa> getConditionalUserProperties(String s, String s2, String s3);

    void logEvent(long value, String description, String origin, String s3);

    List<zzkl> getUserProperties(String s, String s2, boolean b, zzp name);

    void setConsent(Bundle bundle, zzp p2);

    String getAppInstanceId(zzp name);

    void initialize(zzp n);

    void logEventForApp(zzas name, zzp i);

    List<zzkl> getUserPropertiesByName(String description, String s, String s2, boolean b);

    void disconnect(zzp name);

    void logAppEvent(zzas description, String name, String s3);

    byte[] performEventForResult(zzas description, String value);

    List<zzkl> getUserPropertiesForApp(zzp name, boolean b);

    void setConditionalUserProperty(zzaa name);

    void setUserProperty(zzkl name, zzp value);

    void clearConditionalUserProperty(zzaa name, zzp i);

    List<zzaa> getConditionalUserPropertiesByName(String name, String s, zzp appInfo);

    void onAppForeground(zzp name);
}
