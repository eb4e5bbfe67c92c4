package app.parcel2;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * A versioned parcel: values written and read in sections tagged with keys, over some backing
 * store. The lookup caches of reader/writer methods and classes are shared with nested parcels.
 */
public abstract class ParcelBase {
    protected final ArrayMap<String, Method> readers;
    protected final ArrayMap<String, Method> writers;
    protected final ArrayMap<String, Class> classes;

    public ParcelBase(ArrayMap<String, Method> readers, ArrayMap<String, Method> writers,
                      ArrayMap<String, Class> classes) {
        this.readers = readers;
        this.writers = writers;
        this.classes = classes;
    }

    /** A parcel over the same store that starts at the current position. */
    public abstract ParcelBase nest();

    /** Moves to the section with the given key; false when there is none. */
    public abstract boolean seekTo(int key);

    /** Starts a new section with the given key for the values written next. */
    public abstract void beginSection(int key);

    public abstract byte[] readByteArray();
    public abstract void writeByteArray(byte[] v);
    public abstract CharSequence readCharSequence();
    public abstract void writeCharSequence(CharSequence v);
    public abstract <T extends Parcelable> T readParcelable();
    public abstract void writeParcelable(Parcelable v);
    public abstract int readInt();
    public abstract void writeInt(int v);
    public abstract String readString();
    public abstract void writeString(String v);
    public abstract boolean readBoolean();
    public abstract void writeBoolean(boolean v);
}
