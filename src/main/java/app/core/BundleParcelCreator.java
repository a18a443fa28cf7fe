/*
 * Rebuilds a zzaq from a parcel laid out as header-delimited fields. It reads field headers until
 * the end position, keeps field 2 as a Bundle and skips every other field. The result wraps that
 * bundle, which stays null when field 2 is absent.
 */
package app.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.measurement.internal.zzaq;

/**
 * Safe parcelable creator for {@link zzaq}.
 */

public final class BundleParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.beginHeader(parcel);
        Bundle bundle = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            // Case 2 is the last branch, so it ends the switch without a break. If field 2 appears
            // twice, the later value wins.
            switch (ParcelReader.getFieldId(header)) {
                default: {
                    ParcelReader.skipField(parcel, header);
                    continue;
                }
                case 2: {
                    bundle = ParcelReader.readBundle(parcel, header);
                }
            }
        }
        // Checks that reading stopped exactly at the end position found by beginHeader.
        ParcelReader.finishHeader(parcel, end);
        return new zzaq(bundle);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzaq[size];
    }
}
