/*
 * Lays out keyed sections in an Android Parcel and finds them again, with thin wrappers for single
 * values. Each section is written as an int size covering header and payload, an int key, then the
 * payload. beginSection back-patches the previous section's size, so endSection must close the
 * last one. seekTo hops from header to header by size until it reaches the wanted key and leaves
 * the parcel at that payload, and nest opens a child stream bounded by that section.
 */
package app.parcel2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

import androidx.collection.ArrayMap;

public final class ParcelStream extends ParcelBase {

    public final Parcel parcel;
    public final int dataStart, dataEnd;
    public int currentKey = -1;
    public final String prefix;

    /**
     * Maps each key to the parcel offset of its section's size slot, which endSection reads back
     * to fill the slot in.
     */
    public final SparseIntArray sectionOffsets = new SparseIntArray();
    public int currentSection = -1;

    public int position;

    public ParcelStream(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    public ParcelStream(Parcel parcel, int dataStart, int dataEnd, String prefix,
                        ArrayMap<String, Method> readers, ArrayMap<String, Method> writers,
                        ArrayMap<String, Class> classes) {
        super(readers, writers, classes);
        this.parcel = parcel;
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        this.position = dataStart;
        this.prefix = prefix;
    }

    @Override
    public final ParcelStream nest() {
        // The child starts at the current payload. Once seekTo has moved position past a section,
        // the child ends at that section's end; otherwise it ends at this stream's end. It gets
        // its own key and cursor but shares the three maps.
        return new ParcelStream(parcel, parcel.dataPosition(),
                position == dataStart ? dataEnd : position,
                prefix + "  ",
                readers, writers, classes);
    }

    // Skips sections until the one with the given key; keys are compared by their string form.
    @Override
    public final boolean seekTo(int targetKey) {
        while(true) {
            if(position >= dataEnd)
                return currentKey == targetKey;
            if(currentKey == targetKey)
                return true;
            // Keys are expected in ascending string order, so going past the target means it is
            // absent. Example: at key 10 with target 9 the loop goes on, because "10" sorts before
            // "9". The starting key -1 sorts below every non-negative key.
            if(String.valueOf(currentKey).compareTo(String.valueOf(targetKey)) > 0)
                return false;
            // Reading the header leaves the parcel at the payload start, which is where a caller
            // reads after a true result.
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            currentKey = parcel.readInt();
            position += size;
        }
    }

    // --- Lowest-level primitives ---

    @Override
    public final byte[] readByteArray() {
        // A negative length stands for the null that writeByteArray marks with -1. Otherwise an
        // array of that length is allocated for Parcel.readByteArray to fill.
        int length = parcel.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        parcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public final void writeByteArray(byte[] v) {
        if (v != null) {
            parcel.writeInt(v.length);
            parcel.writeByteArray(v);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public final CharSequence readCharSequence()              { return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel); }
    @Override
    public final void         writeCharSequence(CharSequence v) { TextUtils.writeToParcel(v, parcel, 0); }

    @Override
    public final <T extends Parcelable> T readParcelable() {
        ClassLoader classLoader = ParcelStream.class.getClassLoader();
        return parcel.readParcelable(classLoader);
    }
    @Override
    public final void writeParcelable(Parcelable v)       { parcel.writeParcelable(v, 0); }

    // --- Low-level Parcel IO ---

    @Override
    public final int     readInt()            { return parcel.readInt(); }
    @Override
    public final void    writeInt(int v)      { parcel.writeInt(v); }
    @Override
    public final String  readString()         { return parcel.readString(); }
    @Override
    public final void    writeString(String v){ parcel.writeString(v); }
    @Override
    public final boolean readBoolean()        { return parcel.readInt() != 0; }
    @Override
    public final void    writeBoolean(boolean v) { parcel.writeInt(v ? 1 : 0); }

    // --- Sections ---

    @Override
    public final void beginSection(int key) {
        // Closing the open section here lets callers open sections one after another without
        // ending each one.
        endSection();
        currentSection = key;
        sectionOffsets.put(key, parcel.dataPosition());
        writeInt(0);       // placeholder size
        writeInt(key);     // key
    }

    public final void endSection() {
        if(currentSection < 0) return;
        int offset = sectionOffsets.get(currentSection);
        int endPos = parcel.dataPosition();
        parcel.setDataPosition(offset);
        // The size counts from the size slot, header included. A header at offset 100 with data
        // ending at 140 stores 40, which seekTo adds to position to reach 140.
        parcel.writeInt(endPos - offset);  // data size
        parcel.setDataPosition(endPos);
    }
}
