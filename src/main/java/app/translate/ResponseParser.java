/*
 * Turns a model reply that arrives in chunks of any size into numbered translation lines and
 * glossary terms. feed splits the stream on newlines and passes each complete line to handleLine;
 * text after the last newline waits in lineBuffer for a later chunk. handleLine skips blank lines
 * and code fences, switches to term mode at a TERMS heading, and otherwise accepts a line in the
 * tab format or a looser numbered format. Results collect in numberedLines and terms, and
 * getMissingIds compares them with the ids the request expected.
 */
package app.translate;

import com.velvevex.core.TermPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 流式翻译响应解析器。
 *
 * <p>支持任意分块的流式输出，按换行切分后逐行解析。解析时会跳过空行、Markdown 代码围栏
 * 和接受编号之外的行；TERMS 标题之后的行按 {@code 原文=译文} 解析为术语；
 * 重复编号以最后一次出现为准。</p>
 */
public final class ResponseParser {

    /**
     * 编号行监听器。
     *
     * <p>回调在调用 {@link #feed(String)} 的线程中同步触发。</p>
     *
     * @see #onTerm(TermPair)
     */
    public interface ParseListener {
        /** 编号行解析成功、编号被接受且该编号首次出现时触发。 */
        void onLine(int id, String text);

        /**
         * 可选术语回调，默认忽略。
         *
         * <p>在 TERMS 分节内解析出术语对时触发。</p>
         */
        default void onTerm(TermPair term) {
        }
    }

    /** 标准输出格式：行首编号、单个 TAB 分隔、以及译文正文。 */
    public static final Pattern TAB_LINE =
            Pattern.compile("^\\s*(\\d+)\\t(.*)$");

    /** 兼容格式：可带括号的行首编号，后跟 {@code .}、{@code :}、{@code ：}、{@code 、}、右括号或空白，再跟译文正文。 */
    public static final Pattern NUMBERED_LINE =
            Pattern.compile("^\\s*[\\[(（]?(\\d+)[\\])）]?(?:\\s*[.:：、）)]\\s*|[ \\u3000\\t]+)(.+)$");

    /** 术语行前的列表符号、编号和空白。 */
    public static final Pattern BULLET_PREFIX = Pattern.compile("^(?:[-*•·\\s]|\\d+[.)]\\s)+");

    /**
     * Holds the current unfinished line between feed calls.
     */
    public final StringBuilder lineBuffer = new StringBuilder();
    /**
     * Maps each id to its latest text; a key keeps the position of its first insertion when put
     * again, so iteration follows first appearance.
     */
    public final LinkedHashMap<Integer, String> numberedLines = new LinkedHashMap<>();
    public final ArrayList<TermPair> terms = new ArrayList<>();
    /**
     * handleLine only ever sets this, so after a TERMS heading every later line, numbered or not,
     * is read as a term.
     */
    public boolean inTermsSection = false;
    public boolean closed = false;
    public final List<Integer> expectedIds;
    /**
     * Set copy of expectedIds for lookups; when empty, every id is accepted.
     */
    public final Set<Integer> wantedIds;
    public final ParseListener listener;

    /**
     * 创建解析器。
     *
     * @param expectedIds 请求期望返回的编号；空/null 时不过滤编号。入参不保存引用。
     * @param listener    可选监听器；为空时只累积结果。
     */
    public ResponseParser(Collection<Integer> expectedIds, ParseListener listener) {
        if (expectedIds == null || expectedIds.isEmpty()) {
            this.expectedIds = Collections.emptyList();
            this.wantedIds = Collections.emptySet();
        } else {
            // Removes duplicates and keeps first-seen order, e.g. [3, 1, 3] becomes [3, 1].
            this.expectedIds = new ArrayList<>(new LinkedHashSet<>(expectedIds));
            this.wantedIds = new LinkedHashSet<>(this.expectedIds);
        }
        this.listener = listener;
    }

    /**
     * 喂入模型流式输出片段。支持任意分块。
     *
     * <p>已关闭后继续输入会被忽略。</p>
     */
    public final void feed(String delta) {
        if (closed || delta == null || delta.isEmpty()) return;
        for (int i = 0; i < delta.length(); i++) {
            char ch = delta.charAt(i);
            // Carriage returns are dropped, so CRLF and LF replies split at the same places.
            if (ch == '\r') {
                continue;
            }
            if (ch == '\n') {
                // The line is handed over before the buffer is cleared, and a chunk holding
                // several newlines yields several handleLine calls in order.
                handleLine(lineBuffer.toString());
                lineBuffer.setLength(0);
            } else {
                lineBuffer.append(ch);
            }
        }
    }

    /**
     * 获取本次请求中尚未解析到译文的编号。
     *
     * <p>未提供期望编号时返回空列表。</p>
     */
    public final List<Integer> getMissingIds() {
        if (expectedIds.isEmpty()) return Collections.emptyList();
        ArrayList<Integer> missing = new ArrayList<>();
        // Follows expectedIds order; e.g. expected [1, 2, 3] with only 2 parsed gives [1, 3].
        for (Integer id : expectedIds) {
            if (!numberedLines.containsKey(id)) {
                missing.add(id);
            }
        }
        return missing;
    }

    /**
     * 获取已解析到译文的编号，按首次出现的顺序。
     */
    public final List<Integer> parsedIds() {
        // Returns a read-only snapshot, so it does not change as more lines arrive.
        return Collections.unmodifiableList(new ArrayList<>(numberedLines.keySet()));
    }

    /**
     * Classifies one complete line: skipped, TERMS heading, term line or translation line,
     * stopping at the first case that applies.
     */
    public final void handleLine(String raw) {
        if (raw == null) return;
        String line = strip(raw);
        if (line.isEmpty() || line.startsWith("```")) return;

        // Removes all whitespace and uppercases, so "## Terms :" compacts to "##TERMS:" and opens
        // term mode.
        String compact = line.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        if (compact.equals("##TERMS") || compact.equals("##TERMS:")
                || compact.equals("##TERMS：") || compact.equals("###TERMS")
                || compact.equals("###TERMS:")) {
            inTermsSection = true;
            return;
        }

        // TERMS 之后的 source=target 解析为术语并通知，不参与译文行解析。
        if (inTermsSection) {
            // BULLET_PREFIX removes digits only as a list number followed by '.' or ')' and
            // whitespace. For example, "- 3D=x" gives the source "3D".
            String term = BULLET_PREFIX.matcher(line).replaceFirst("").trim();
            // ASCII '=' is used first, and the full-width sign only when no ASCII one exists; the
            // bounds check needs at least one character on each side, so "=x" and "x=" are
            // dropped.
            int sep = term.indexOf('=');
            if (sep < 0) sep = term.indexOf('＝');
            if (sep > 0 && sep < term.length() - 1) {
                String source = strip(term.substring(0, sep));
                String target = strip(term.substring(sep + 1));
                if (!source.isEmpty() && !target.isEmpty()) {
                    TermPair pair = new TermPair(source, target, false);
                    terms.add(pair);
                    if (listener != null) {
                        listener.onTerm(pair);
                    }
                }
            }
            // Returning here keeps term lines out of the translation-line parsing below.
            return;
        }

        Integer id = null;
        String text = null;
        // TAB_LINE runs on the raw line so its single tab separator is seen before strip; the
        // looser NUMBERED_LINE then runs on the stripped line.
        Matcher tab = TAB_LINE.matcher(raw);
        if (tab.matches()) {
            String idText = tab.group(1);
            // Nine digits at most keeps parseInt in int range, as 999999999 is below 2147483647; a
            // longer number leaves id null and the line is ignored.
            if (idText != null && !idText.isEmpty() && idText.length() <= 9) {
                try {
                    id = Integer.parseInt(idText);
                } catch (NumberFormatException ignore) {
                    id = null;
                }
            }
            text = strip(tab.group(2));
        } else {
            // Accepts forms such as "(12) 你好" giving id 12 and text "你好", or "3. Hi" giving id 3
            // and text "Hi".
            Matcher numbered = NUMBERED_LINE.matcher(line);
            if (numbered.matches()) {
                String idText = numbered.group(1);
                if (idText != null && !idText.isEmpty() && idText.length() <= 9) {
                    try {
                        id = Integer.parseInt(idText);
                    } catch (NumberFormatException ignore) {
                        id = null;
                    }
                }
                text = strip(numbered.group(2));
            }
        }

        if (id == null || text == null || text.isEmpty()) {
            return;
        }
        // When ids were expected, a line with any other id is dropped before it can be stored.
        if (!wantedIds.isEmpty() && !wantedIds.contains(id)) {
            return;
        }

        boolean created = !numberedLines.containsKey(id);
        // 重复编号只更新缓存，监听器仅在编号首次出现时通知。
        numberedLines.put(id, text);
        if (created && listener != null) {
            listener.onLine(id, text);
        }
    }

    public static String strip(String value) {
        // 只清除边缘空白、全角空格和 BOM，不改动字符串内部。
        if (value == null) return "";
        // Two indices move inward until a non-blank character, e.g. a leading BOM and space plus a
        // trailing full-width space are cut, while inner text stays as is.
        int start = 0;
        int end = value.length();
        while (start < end && (Character.isWhitespace(value.charAt(start))
                || value.charAt(start) == '\u3000'
                || value.charAt(start) == '\uFEFF')) {
            start++;
        }
        while (end > start && (Character.isWhitespace(value.charAt(end - 1))
                || value.charAt(end - 1) == '\u3000'
                || value.charAt(end - 1) == '\uFEFF')) {
            end--;
        }
        return value.substring(start, end);
    }
}
