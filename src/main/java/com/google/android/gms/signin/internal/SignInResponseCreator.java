/*
 * Rebuilds a zai from a SafeParcel-encoded Parcel. The object header gives the end position, and
 * fields are read by id until then. Field 1 is read as the int version code, field 2 as a nested
 * zat, and any other id is skipped. Fields absent from the parcel stay 0 and null.
 */
package com.google.android.gms.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;
import com.google.android.gms.signin.internal.zai;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator<zai> {

  @Override
  public final zai createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int versionCode = 0;
    zat resolveAccountRequest = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId == 1) {
        versionCode = SafeParcelReader.readInt(parcel, header);
      } else if (fieldId != 2) {
        SafeParcelReader.skipUnknownField(parcel, header);
      } else {
        resolveAccountRequest = SafeParcelReader.createParcelable(parcel, header, zat.CREATOR);
      }
    }
    // Checks that reading stopped exactly at the object's end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new zai(versionCode, resolveAccountRequest);
  }

  @Override
  public final zai[] newArray(int size) {
    return new zai[size];
  }
}
