package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;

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
		int i = ParcelReader.readObjectHeader(parcel);
		String idToken = "";
		GoogleSignInAccount googleSignInAccount = null;
		String íd = "";
		while (parcel.dataPosition() < i) {
			int header = ParcelReader.readHeader(parcel);
			int field = ParcelReader.getFieldId(header);
			switch (field) {
			 case 4:
				 idToken = ParcelReader.readString(parcel, header);
				 break;
			 case 7:
				 googleSignInAccount = ParcelReader.readParcelable(parcel, header, GoogleSignInAccount.CREATOR);
				 
				 break;
			 case 8:
					íd = ParcelReader.readString(parcel, header);

				 break;
				 
			 default:
				 ParcelReader.skipUnknownField(parcel, header);
				 break;
			}
		}
		ParcelReader.finishObjectHeader(parcel, i);
		return new SignInAccount(idToken, googleSignInAccount, íd);

    }

	@Override
    public final Object[] newArray(int n) {
		return new SignInAccount[n];
    }
}
