/*
 * A Parcelable with the same two values as CountFlagParcel but with the field numbers swapped: the
 * flag is field 1 and the count is field 2, while the constructor still takes the int first.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.codec.ParcelCodec;
import app.parcelsupport.ParcelableBase;

public final class FlagCountParcel extends ParcelableBase {
    public static final Parcelable.Creator<FlagCountParcel> CREATOR = new FlagCountParcelCreator();
    public final boolean flag;
    public final int count;

    public FlagCountParcel(int n, boolean b) {
        this.flag = b;
        this.count = n;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int n) {
        n = ParcelCodec.writeHeader(20293, parcel);
        ParcelCodec.writeBooleanField(parcel, 1, this.flag);
        ParcelCodec.writeIntField(parcel, 2, this.count);
        ParcelCodec.finishSizedBlock(n, parcel);
    }
}
