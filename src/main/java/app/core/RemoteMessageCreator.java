package app.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Reads a RemoteMessage from a parcel in which only field id 2, a Bundle, is used. This matches
 * the layout that writeToParcel writes.
 */
public class RemoteMessageCreator implements Parcelable.Creator<RemoteMessage> {
    @Override
    public RemoteMessage createFromParcel(Parcel p) {
        int size = ParcelReader.readObjectEnd(p);
        Bundle b = null;
        while (p.dataPosition() < size) {
            int param = ParcelReader.readFieldHeader(p);
            switch (ParcelReader.getFieldId(param)) {
                case 2:
                    b = ParcelReader.readBundle(p, param);
                    break;
                default:
                    // Unknown field ids are skipped, so parcels that carry extra fields still
                    // read.
                    ParcelReader.skipField(p, param);
                    break;
            }
        }
        ParcelReader.checkAtEnd(p, size);
        // b is still null if the parcel had no field 2.
        return new RemoteMessage(b);
    }

    @Override
    public RemoteMessage[] newArray(int size) {
        return new RemoteMessage[size];
    }

    public static void writeToParcel(RemoteMessage remoteMessage, Parcel dest, int flags) {
        int p1 = ParcelWriter.beginObject(dest);
        ParcelWriter.writeBundle(dest, 2, remoteMessage.do__5, false);
        ParcelWriter.finishObject(dest, p1);
    }
}
