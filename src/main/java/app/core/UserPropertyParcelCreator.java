/*
 * Writes and reads zzkl objects in a field-numbered parcel layout. The writer emits fields 1 to 8
 * inside an object header. createFromParcel reads tagged fields until the header's end, assigning
 * each by id and skipping unknown ids, then builds the object. Both sides must keep the same id
 * for each value.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.measurement.internal.zzkl;

public final class UserPropertyParcelCreator implements Parcelable.Creator {
    public static void writeUserPropertyToParcel(zzkl userProperty, Parcel out, int flags) {
        // The returned value must be passed to finishObjectHeader after the last field.
        int block = ParcelWriter.beginObjectHeader(out);
        ParcelWriter.writeInt(out, 1, userProperty.do__4);
        ParcelWriter.writeString(out, 2, userProperty.do__5, false);
        ParcelWriter.writeLong(out, 3, userProperty.do__6);
        ParcelWriter.writeLongObject(out, 4, userProperty.do__7, false);
        // Field 5 is always written with a null value.
        ParcelWriter.writeFloatObject(out, 5, null, false);
        ParcelWriter.writeString(out, 6, userProperty.if__3, false);
        ParcelWriter.writeString(out, 7, userProperty.for__3, false);
        ParcelWriter.writeDoubleObject(out, 8, userProperty.do__8, false);
        ParcelWriter.finishObjectHeader(out, block);
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        // Fields missing from the parcel keep these defaults: null for objects and zero for
        // primitives.
        Long l = null;
        Float f = null;
        String s = null;
        String s2 = null;
        String s3 = null;
        Double d = null;
        int i = 0;
        long j = 0;
        int end = ParcelReader.validateObjectHeader(source);
        // Fields may arrive in any order, and a repeated id overwrites the earlier value.
        while (source.dataPosition() < end) {
            int header = ParcelReader.readHeader(source);
            switch (ParcelReader.getFieldId(header)) {
            case 1:
                i = ParcelReader.readInt(source, header);
                break;
            case 2:
                s = ParcelReader.createString(source, header);
                break;
            case 3:
                j = ParcelReader.readLong(source, header);
                break;
            case 4:
                l = ParcelReader.readLongObject(source, header);
                break;
            case 5:
                f = ParcelReader.readFloatObject(source, header);
                break;
            case 6:
                s2 = ParcelReader.createString(source, header);
                break;
            case 7:
                s3 = ParcelReader.createString(source, header);
                break;
            case 8:
                d = ParcelReader.readDoubleObject(source, header);
                break;
            default:
                ParcelReader.skipUnknownField(source, header);
                break;
            }
        }
        ParcelReader.ensureAtEnd(source, end);
        return new zzkl(i, s, j, l, f, s2, s3, d);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns a typed array, so array reads produce zzkl[] rather than Object[].
        return new zzkl[size];
    }
}
