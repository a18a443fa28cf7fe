/*
 * Reads and writes a RemoteMessage as a SafeParcel object whose only recognized field, id 2, holds
 * the message's data Bundle. writeToParcel stores the extras of the message's Intent form under
 * that id. createFromParcel walks the fields up to the object's end, keeps field 2 and skips the
 * rest, then rebuilds the message from that Bundle.
 */
package app.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.messaging.RemoteMessage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class RemoteMessageCreator implements Parcelable.Creator<RemoteMessage> {
    @Override
    public RemoteMessage createFromParcel(Parcel p) {
        int size = SafeParcelReader.validateObjectHeader(p);
        Bundle b = null;
        while (p.dataPosition() < size) {
            int param = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(param)) {
                case 2:
                    b = SafeParcelReader.createBundle(p, param);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(p, param);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(p, size);
        // If no field 2 was present, the message is built with a null Bundle.
        return new RemoteMessage(b);
    }

    @Override
    public RemoteMessage[] newArray(int size) {
        return new RemoteMessage[size];
    }

    public static void writeToParcel(RemoteMessage remoteMessage, Parcel dest, int flags) {
        int p1 = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeBundle(dest, 2, remoteMessage.toIntent().getExtras(), false);
        SafeParcelWriter.finishObjectHeader(dest, p1);
    }
}
