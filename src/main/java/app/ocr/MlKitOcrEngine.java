package app.ocr;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.task.TaskWaiter;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.velvevex.core.DetectedBox;
import com.velvevex.core.RectBox;
import com.velvevex.core.SourceLang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * OCR through ML Kit text recognition. Recognizers are created lazily per script and shared until
 * close().
 */
public final class MlKitOcrEngine implements OcrEngine {
    public static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * Removes a hyphen at a line end together with the surrounding whitespace, so "trans-\n
     * lation" becomes "translation".
     */
    public static final Pattern HYPHEN_LINEBREAK = Pattern.compile("-\\s*\\n\\s*");
    // Acronyms kept in upper case when all-caps text is sentence-cased.
    public static final HashSet<String> UPPERCASE_ACRONYMS = new HashSet<>(Arrays.asList(
            "OK", "TV", "VIP", "HP", "MP", "XP", "NPC", "RPG", "AI", "CEO",
            "FBI", "CIA", "USA", "UK", "DNA", "SOS", "ID", "VS", "DIY", "GPS"));

    /**
     * Guards creation and closing of both recognizers and the closed flag.
     */
    public final Object lock = new Object();
    public TextRecognizer koreanRecognizer;
    public TextRecognizer latinRecognizer;
    public volatile boolean closed;

    /**
     * Returns the cached recognizer for the language, creating it on first use. KO and AUTO get
     * the Korean recognizer, everything else gets the Latin one. Throws IllegalStateException
     * after close(), so no recognizer is created once closing has started.
     */
    public final TextRecognizer clientFor(SourceLang lang) {
        synchronized (lock) {
            if (closed) {
                throw new IllegalStateException("MlKitOcrEngine is closed");
            }
            if (lang == SourceLang.KO || lang == SourceLang.AUTO) {
                if (koreanRecognizer == null) {
                    koreanRecognizer = TextRecognition.getClient(new KoreanTextRecognizerOptions.Builder().build());
                }
                return koreanRecognizer;
            }
            if (latinRecognizer == null) {
                latinRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            }
            return latinRecognizer;
        }
    }

    @Override
    public boolean isAvailable() {
        // Only false after close(); the recognizers themselves are created on demand.
        return !closed;
    }

    @Override
    public String recognizeText(Bitmap bitmap, DetectedBox box, SourceLang lang)
            throws InterruptedException, ExecutionException, TimeoutException {
        // An empty bitmap never reaches ML Kit.
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return "";
        }
        // A null language is read with the Latin recognizer and formatted as English.
        if (lang == null) lang = SourceLang.EN;
        TextRecognizer recognizer = clientFor(lang);
        Task<Text> task = recognizer.process(InputImage.fromBitmap(bitmap, 0));
        // Blocks the calling thread on the ML Kit task.
        Text text = (Text) TaskWaiter.await(task, TimeUnit.SECONDS);
        // A null result or null text counts as no text.
        String raw = text != null ? text.getText() : "";
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // Korean lines are joined; anything else is un-wrapped and sentence-cased as English.
        return (lang == SourceLang.KO) ? collapseLines(raw) : formatEnglish(raw);
    }

    /**
     * One positioned text block from ML Kit; {@link #text} is already formatted for the language it was read in.
     */
    public static final class RecognizedBlock {
        public final RectBox box;
        public final String text;

        public RecognizedBlock(final RectBox box, final String text) {
            this.box = box;
            this.text = text;
        }

    }

    /**
     * Runs ML Kit on the whole bitmap and returns every block with a non-empty box and non-empty formatted
     * text. English is read with the Latin recognizer, every other language with the Korean one.
     *
     * @return the recognized blocks, or an empty list when the bitmap is empty or no text was found
     */
    public final List<RecognizedBlock> recognizeBlocks(Bitmap bitmap, SourceLang lang) throws InterruptedException, ExecutionException, TimeoutException {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return Collections.emptyList();
        }
        // From here lang is only EN or KO, which also selects the formatting below.
        lang = (lang == SourceLang.EN) ? SourceLang.EN : SourceLang.KO;
        final TextRecognizer recognizer = clientFor(lang);
        final Task<Text> task = recognizer.process(InputImage.fromBitmap(bitmap, 0));
        final Text text = (Text) TaskWaiter.await(task, TimeUnit.SECONDS);
        if (text == null || text.getTextBlocks().isEmpty()) {
            return Collections.emptyList();
        }

        final List<RecognizedBlock> results = new ArrayList<>();
        // Blocks keep ML Kit's order. Blocks with no box or an empty box, or whose text formats to
        // empty, are dropped.
        for (final Text.TextBlock block : text.getTextBlocks()) {
            final Rect rect = block.getBoundingBox();
            if (rect == null || rect.width() <= 0 || rect.height() <= 0) continue;

            final String raw = block.getText();
            String formatted = "";
            if (raw != null && !raw.isEmpty()) {
                formatted = (lang == SourceLang.KO) ? collapseLines(raw) : formatEnglish(raw);
            }
            if (formatted.isEmpty()) continue;

            // The box is copied from the block's bounding rectangle in bitmap pixels.
            results.add(new RecognizedBlock(new RectBox(rect.left, rect.top, rect.right, rect.bottom), formatted));
        }
        return results;
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Set first, so a clientFor() call waiting on the lock throws instead of creating a
            // new recognizer.
            closed = true;
            // Close and drop both cached recognizers under the same lock that clientFor() uses.
            if (latinRecognizer != null) {
                // A failure closing one recognizer is ignored, so the other is still closed and
                // both references are dropped.
                try {
                    latinRecognizer.close();
                } catch (RuntimeException ignored) {
                }
                latinRecognizer = null;
            }
            if (koreanRecognizer != null) {
                try {
                    koreanRecognizer.close();
                } catch (RuntimeException ignored) {
                }
                koreanRecognizer = null;
            }
        }
    }

    /** Join text-block lines: collapse newlines/whitespace to single spaces and trim. */
    public static String collapseLines(String text) {
        // Example: "a\r\nb   c" becomes "a b c".
        if (text == null) return "";
        return WHITESPACE.matcher(text.replace("\r", "").replace("\n", " ")).replaceAll(" ").trim();
    }

    /**
     * Formats English text: removes hyphenated line breaks, joins the remaining lines, collapses whitespace
     * and, when the text is mostly upper case, sentence-cases it while keeping the listed acronyms and the
     * pronoun "I". Other text is only joined.
     */
    public static String formatEnglish(String text) {
        if (text == null || text.isEmpty()) return "";
        // Hyphen breaks are removed while the newlines still exist; only then do newlines become
        // spaces.
        String joined = HYPHEN_LINEBREAK.matcher(text.replace("\r", "")).replaceAll("")
                .replace("\n", " ");
        joined = WHITESPACE.matcher(joined).replaceAll(" ").trim();
        if (joined.isEmpty()) return "";

        // Sentence-case gate: only rewrite when the Latin letters are overwhelmingly uppercase.
        int letters = 0;
        int upper = 0;
        for (int i = 0; i < joined.length(); i++) {
            final char c = joined.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                letters++;
                upper++;
            } else if (c >= 'a' && c <= 'z') {
                letters++;
            }
        }
        // Fewer than four ASCII letters, or under 75% upper case, leaves the text joined but
        // otherwise unchanged. "ABCd" has 3 of 4 upper, exactly 0.75, so it is rewritten.
        if (letters < 4 || (float) upper / letters < 0.75f) return joined;

        // Locale.US keeps the lower-casing independent of the device locale, for example no
        // dotless i under a Turkish locale.
        final String lower = joined.toLowerCase(Locale.US);
        final StringBuilder builder = new StringBuilder(lower.length());
        int i = 0;
        final int n = lower.length();
        boolean capitalizeNext = true;
        while (i < n) {
            final char c = lower.charAt(i);
            final boolean word = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            if (word) {
                int j = i;
                // A word is a run of letters and apostrophes that starts with a letter, so "i'm"
                // is one word.
                while (j < n && ((lower.charAt(j) >= 'a' && lower.charAt(j) <= 'z')
                        || (lower.charAt(j) >= 'A' && lower.charAt(j) <= 'Z') || lower.charAt(j) == '\'')) {
                    j++;
                }
                final String wordRaw = lower.substring(i, j);
                // Keep listed acronyms (OK, TV, VIP...) in upper case.
                final String upperForm = wordRaw.toUpperCase(Locale.US);
                if (UPPERCASE_ACRONYMS.contains(upperForm)) {
                    builder.append(upperForm);
                } else {
                    String word2 = wordRaw;
                    // These forms of "I" are capitalized wherever they stand, not only at a
                    // sentence start.
                    if ("i".equals(word2) || "i'm".equals(word2) || "i'll".equals(word2)
                            || "i've".equals(word2) || "i'd".equals(word2)) {
                        word2 = "I" + word2.substring(1);
                    } else if (capitalizeNext && !word2.isEmpty()) {
                        word2 = Character.toUpperCase(word2.charAt(0)) + word2.substring(1);
                    }
                    builder.append(word2);
                }
                // Any word ends the sentence start, including an acronym or a form of "I".
                capitalizeNext = false;
                i = j;
                continue;
            }
            // Digits and non-ASCII characters are copied as they are and leave capitalizeNext
            // unchanged, so ". 2 apples" gives ". 2 Apples".
            builder.append(c);
            // An ellipsis also counts as a sentence end.
            if (c == '.' || c == '!' || c == '?' || c == '\u2026') capitalizeNext = true;
            i++;
        }
        return builder.toString();
    }
}
