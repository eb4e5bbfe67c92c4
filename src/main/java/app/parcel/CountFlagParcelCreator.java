/*
 * Rebuilds a CountFlagParcel by reading tagged fields until the end position from the block
 * header, so fields may arrive in any order and unknown ones are skipped.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcelsupport.ParcelReader;

public final class CountFlagParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // A field absent from the parcel leaves its default here, false or 0.
        boolean string = false;
        int n = 0;
        final int endPos = ParcelReader.readHeader(parcel);
        while (parcel.dataPosition() < endPos) {
            final int header = parcel.readInt();
            // The cast keeps the low 16 bits of the field header as the field number; 1 is the
            // count and 2 the flag.
            switch ((char)header) {
                case 1: {
                    n = ParcelReader.readIntField(header, parcel);
                    break;
                }
                case 2: {
                    string = ParcelReader.readBooleanField(header, parcel);
                    break;
                }
                default: {
                    ParcelReader.skipField(header, parcel);
                    break;
                }
            }
        }
        ParcelReader.checkEnd(endPos, parcel);
        return new CountFlagParcel(n, string);
    }

    @Override
    public final Object[] newArray(int n) {
        return new CountFlagParcel[n];
    }
}
