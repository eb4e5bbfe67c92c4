package app.text;

/**
 * The app's string helper.
 */
public final class TextWithNumber {

    /**
     * Text followed by a number, e.g. join("HTTP ", 500) gives "HTTP 500".
     */
    public static String join(String text, int number) {
        return text + number;
    }
}
