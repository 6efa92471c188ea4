/*
 * Travels as a Parcelable, for instance as the error extra of a scan broadcast; the Parcel
 * constructor must read the int code and then the message, in the same order writeToParcel writes
 * them.
 */
package com.torbedor.idsmart.scanner;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a scan: code 0 is success; 1 other failure, 2 timeout, 3 host unreachable, 4 SOAP
 * fault, 5 malformed reply.
 */
public class ScannerError implements Parcelable {
    public final int code;
    public final String message;

    public ScannerError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    ScannerError(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        // A null message survives the round trip, since Parcel writes and reads back null strings.
        dest.writeString(message);
    }

    public static final Parcelable.Creator<ScannerError> CREATOR = new Parcelable.Creator<ScannerError>() {
        @Override
        public ScannerError createFromParcel(Parcel parcel) {
            return new ScannerError(parcel);
        }

        @Override
        public ScannerError[] newArray(int i) {
            return new ScannerError[i];
        }
    };
}
