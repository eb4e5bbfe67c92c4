package encoding;

/**
 * Index checks for the list helpers.
 */
public final class Bounds {
    private Bounds() {}

    /**
     * Checks a position in a list of the given size; size itself is allowed (the end).
     */
    public static int checkIndex(int index, int size) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("index " + index + " out of range for size " + size);
        }
        return index;
    }
}
