/*
 * Rebuilds a SignInAccount from a safe-parcel. It reads the object header, walks the tagged fields
 * until the recorded end, keeps fields 4, 7 and 8, and skips all others.
 */
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * A helper class for creating SignInAccount objects.
 */
public final class SignInAccountCreator
    implements Parcelable.Creator {

	/**
	 * Helper method for creating SignInAccount objects.
	 */
	@Override
    public final Object createFromParcel(Parcel parcel) {
		// i is the position where this object's data ends in the parcel.
		int i = SafeParcelReader.validateObjectHeader(parcel);
		String idToken = "";
		GoogleSignInAccount googleSignInAccount = null;
		String íd = "";
		// Fields may arrive in any order. A missing field keeps its default of an empty string or
		// null, and a repeated field id keeps the last value read.
		while (parcel.dataPosition() < i) {
			int header = SafeParcelReader.readHeader(parcel);
			int field = SafeParcelReader.getFieldId(header);
			switch (field) {
			 case 4:
				 idToken = SafeParcelReader.createString(parcel, header);
				 break;
			 case 7:
				 googleSignInAccount = SafeParcelReader.createParcelable(parcel, header, GoogleSignInAccount.CREATOR);
				 
				 break;
			 case 8:
					íd = SafeParcelReader.createString(parcel, header);

				 break;
				 
			 default:
				 SafeParcelReader.skipUnknownField(parcel, header);
				 break;
			}
		}
		// Fails if reading did not stop exactly at the recorded end, so an overrunning field is
		// reported instead of throwing off later reads.
		SafeParcelReader.ensureAtEnd(parcel, i);
		return new SignInAccount(idToken, googleSignInAccount, íd);

    }

	@Override
    public final Object[] newArray(int n) {
		// The array is typed as SignInAccount so that Parcel can store the created objects in it.
		return new SignInAccount[n];
    }
}
