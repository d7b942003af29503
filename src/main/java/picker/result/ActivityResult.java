/*
 * Holds an activity result code and an optional Intent as a Parcelable value. A parcel carries the
 * code, then a 0/1 flag for whether an Intent follows, then the Intent itself. The Parcel
 * constructor reads the same order back, and CREATOR relies on it. toString shows RESULT_OK and
 * RESULT_CANCELED by name through Companion.
 */
package picker.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {
    private final Intent data;
    private final int resultCode;
    public static final Companion Companion = new Companion();

    public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
        @Override
        public ActivityResult createFromParcel(Parcel parcel) {
            return new ActivityResult(parcel);
        }

        @Override
        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public final Intent getData() {
        return this.data;
    }

    public final int getResultCode() {
        return this.resultCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ActivityResult{resultCode=" + Companion.resultCodeName(this.resultCode) + ", data=" + this.data + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.resultCode);
        // The flag lets the reader restore a null Intent without reading any further.
        dest.writeInt(this.data == null ? 0 : 1);
        Intent intent = this.data;
        if (intent != null) {
            intent.writeToParcel(dest, flags);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final String resultCodeName(int resultCode) {
            // Any code other than RESULT_OK and RESULT_CANCELED prints as its number, so 1 gives
            // "1".
            return resultCode != Activity.RESULT_OK ? resultCode != Activity.RESULT_CANCELED ? String.valueOf(resultCode) : "RESULT_CANCELED" : "RESULT_OK";
        }
    }

    public ActivityResult(Parcel parcel) {
        // Arguments are evaluated left to right, so the result code is read before the flag; a
        // flag of 0 yields null data.
        this(parcel.readInt(), parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel));
    }
}
