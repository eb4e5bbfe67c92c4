/*
 * Reads a FlagCountParcel back field by field up to the block's end position, taking field 1 as
 * the flag and field 2 as the count and skipping any other field number.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcelsupport.ParcelReader;

public final class FlagCountParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Missing fields stay false and 0.
        boolean isTrue = false;
        int n = 0;
        int endPos = ParcelReader.readHeader(parcel);
        while (parcel.dataPosition() < endPos) {
            int header = parcel.readInt();
            switch ((char) header) {
                case 1: {
                    isTrue = ParcelReader.readBooleanField(header, parcel);
                    break;
                }
                case 2: {
                    n = ParcelReader.readIntField(header, parcel);
                    break;
                }
                default: {
                    ParcelReader.skipField(header, parcel);
                }
            }
        }
        // Called with the same end position once the loop has read or skipped the last field.
        ParcelReader.checkEnd(endPos, parcel);
        return new FlagCountParcel(n, isTrue);
    }

    @Override
    public final Object[] newArray(int n) {
        return new FlagCountParcel[n];
    }
}
