/*
 * Rebuilds a ConnectionResult from a SafeParcel-format parcel by reading field headers until the
 * object's end position. It dispatches on each field id (1 and 2 are ints, 3 a PendingIntent, 4 a
 * string) and skips unknown ids. Fields that are absent keep their defaults of 0 or null.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int headerEnd = SafeParcelReader.validateObjectHeader(parcel);
        PendingIntent pendingIntent = null;
        int i = 0;
        int i2 = 0;
        String str = null;
        while (parcel.dataPosition() < headerEnd) {
            int readFieldHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(readFieldHeader);
            if (fieldId == 1) {
                i = SafeParcelReader.readInt(parcel, readFieldHeader);
            } else if (fieldId == 2) {
                i2 = SafeParcelReader.readInt(parcel, readFieldHeader);
            } else if (fieldId == 3) {
                pendingIntent = SafeParcelReader.createParcelable(parcel, readFieldHeader, PendingIntent.CREATOR);
            } else if (fieldId != 4) {
                SafeParcelReader.skipUnknownField(parcel, readFieldHeader);
            } else {
                str = SafeParcelReader.createString(parcel, readFieldHeader);
            }
        }
        // Verifies that reading stopped exactly at the end position recorded in the object header.
        SafeParcelReader.ensureAtEnd(parcel, headerEnd);
        // Arguments follow the field ids in order: 1, 2, 3, 4.
        return new ConnectionResult(i, i2, pendingIntent, str);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns an array typed as ConnectionResult rather than Object, so it matches the objects
        // this creator builds.
        return new ConnectionResult[i];
    }
}
