/*
 * String helper for messages built from a prefix, a name and a suffix (import toasts of the models
 * page).
 */
package app.text;

public final class StringConcat {
    private StringConcat() {
    }

    /** Appends a and then b to the builder's current text and returns the whole text. */
    public static String join(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }
}
