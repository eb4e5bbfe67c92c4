/*
 * Prepares short text snippets for translation prompts and reads cached history.
 * truncateForDisplay flattens whitespace and shortens a string. buildPromptContext uses it to turn
 * translated bubbles into "source => translation" lines, within a line count and a total length
 * limit. flattenCached joins every list held in the cache deque for a trimmed key into one
 * read-only list, under the instance lock.
 */
package app.translate;

import com.velvevex.core.TranslatedBubble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class TranslationContext {
    public final HashMap cache = new HashMap<>();
    /**
     * Math.max(1, 2) evaluates to 2.
     */
    public final int capacity = Math.max(1, 2);

    public static String truncateForDisplay(String str) {
        if (str == null) {
            return "";
        }
        // Carriage returns, newlines and tabs become spaces before trimming, and runs of two or
        // more whitespace characters then collapse to one space, so "a\n\n b" becomes "a b".
        String replace = str.replace('\r', ' ')
                            .replace('\n', ' ')
                            .replace('\t', ' ')
                            .trim()
                            .replaceAll("\\s{2,}", " ");
        // A string longer than 36 characters keeps its first 35 plus an ellipsis, giving exactly
        // 36. A string of exactly 36 is returned unchanged.
        return replace.length() > 36 ? replace.substring(0, 35) + "…" : replace;
    }

    public static ArrayList buildPromptContext(ArrayList arrayList) {
        ArrayList arrayList2 = new ArrayList<>();
        int i = 0;
        for (TranslatedBubble translatedBubble : (ArrayList<TranslatedBubble>) arrayList) {
            // A null element ends the scan instead of being skipped, and at most 10 lines are
            // produced.
            if (translatedBubble == null || arrayList2.size() >= 10) {
                break;
            }
            String truncateForDisplay = truncateForDisplay(translatedBubble.sourceText);
            String truncateForDisplay2 = truncateForDisplay(translatedBubble.translatedText);
            // Bubbles with an empty translation add nothing, and an empty source leaves the
            // translation on its own without the arrow.
            if (!truncateForDisplay2.isEmpty()) {
                if (!truncateForDisplay.isEmpty()) {
                    truncateForDisplay2 = truncateForDisplay + " => " + truncateForDisplay2;
                }
                // The first line is always accepted even if long, and a line that would pass 320
                // total characters stops the scan rather than being skipped. For example, with
                // 76-character lines, four lines total 304 and a fifth would reach 380, so the
                // list ends at four.
                if (truncateForDisplay2.length() + i > 320 && !arrayList2.isEmpty()) {
                    break;
                }
                arrayList2.add(truncateForDisplay2);
                i += truncateForDisplay2.length();
            }
        }
        return arrayList2;
    }

    public final synchronized List<String> flattenCached(String str) {
        if (str != null) {
            if (!str.trim().isEmpty()) {
                // The key is trimmed for both the blank check and the lookup, so " abc " and "abc"
                // read the same entry.
                Deque deque = (Deque) this.cache.get(str.trim());
                if (deque != null && !deque.isEmpty()) {
                    ArrayList arrayList = new ArrayList<>();
                    Iterator it = deque.iterator();
                    // Lists are joined in the deque's iteration order into a new list. A missing
                    // key or an empty deque gives an empty list instead.
                    while (it.hasNext()) {
                        arrayList.addAll((List) it.next());
                    }
                    return Collections.unmodifiableList(arrayList);
                }
                return Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }
}
