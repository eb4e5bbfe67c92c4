/*
 * Wraps one PendingIntent as a Parcelable, writing it as field 1 of a sized block and passing the
 * write flags on to the intent's own writing; PendingIntentParcelCreator reads it back.
 */
package app.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.codec.ParcelCodec;
import app.parcelsupport.ParcelableBase;

public final class PendingIntentParcel extends ParcelableBase {
    public static final Parcelable.Creator<PendingIntentParcel> CREATOR = new PendingIntentParcelCreator();
    public final PendingIntent pendingIntent;

    public PendingIntentParcel(PendingIntent PendingIntent) {
        this.pendingIntent = PendingIntent;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int n) {
        // The value from writeHeader must be kept and handed to finishSizedBlock after the field
        // is written.
        int start = ParcelCodec.writeHeader(20293, parcel);
        ParcelCodec.writeParcelableField(parcel, 1, this.pendingIntent, n);
        ParcelCodec.finishSizedBlock(start, parcel);
    }
}
