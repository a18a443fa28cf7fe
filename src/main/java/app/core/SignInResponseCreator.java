package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.signin.internal.zai;

public final class SignInResponseCreator implements Parcelable.Creator<zai> {

  @Override
  public final zai createFromParcel(Parcel parcel) {
    int end = ParcelReader.validateObjectHeader(parcel);
    // A field missing from the parcel keeps its default of 0 or null.
    int versionCode = 0;
    ResolveAccountRequest resolveAccountRequest = null;
    // Reads fields until the object's end. Field 1 is the version code and field 2 the request.
    // Unknown fields are skipped, so extra fields do not break reading.
    while (parcel.dataPosition() < end) {
      int header = ParcelReader.readHeader(parcel);
      int fieldId = ParcelReader.getFieldId(header);
      if (fieldId == 1) {
        versionCode = ParcelReader.readInt(parcel, header);
      } else if (fieldId != 2) {
        ParcelReader.skipUnknownField(parcel, header);
      } else {
        resolveAccountRequest = ParcelReader.createParcelable(parcel, header, ResolveAccountRequest.CREATOR);
      }
    }
    ParcelReader.ensureAtEnd(parcel, end);
    return new zai(versionCode, resolveAccountRequest);
  }

  @Override
  public final zai[] newArray(int size) {
    return new zai[size];
  }
}
