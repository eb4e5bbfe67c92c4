/*
 * Reads the block written by PendingIntentParcel, decoding field 1 with PendingIntent.CREATOR and
 * skipping every other field until the header's end position.
 */
package app.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcelsupport.ParcelReader;

public final class PendingIntentParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Stays null when the parcel carries no field 1, and the wrapper is then built with a null
        // intent.
        PendingIntent intent = null;
        int endPos = ParcelReader.readHeader(parcel);
        while (parcel.dataPosition() < endPos) {
            int header = parcel.readInt();
            switch ((char) header) {
                case 1: {
                    intent = ParcelReader.readParcelableField(parcel, header, PendingIntent.CREATOR);
                    break;
                }
                default: {
                    ParcelReader.skipField(header, parcel);
                }
            }
        }
        ParcelReader.checkEnd(endPos, parcel);
        return new PendingIntentParcel(intent);
    }

    @Override
    public final Object[] newArray(int n) {
        return new PendingIntentParcel[n];
    }
}
