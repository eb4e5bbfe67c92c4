/*
 * A Parcelable holding an int count and a boolean flag, written as field 1 and field 2 inside a
 * sized block. CountFlagParcelCreator reads the same field numbers back, so both sides must keep
 * them in step.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.codec.ParcelCodec;
import app.parcelsupport.ParcelableBase;

public final class CountFlagParcel extends ParcelableBase {
    public static final Parcelable.Creator<CountFlagParcel> CREATOR = new CountFlagParcelCreator();
    public final int count;
    public final boolean flag;

    public CountFlagParcel(int n, boolean b) {
        this.count = n;
        this.flag = b;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int n) {
        n = ParcelCodec.writeHeader(20293, parcel);
        ParcelCodec.writeIntField(parcel, 1, this.count);
        ParcelCodec.writeBooleanField(parcel, 2, this.flag);
        ParcelCodec.finishSizedBlock(n, parcel);
    }
}
