/*
 * Assembles the system and user prompts for a manga translation model from one TranslateRequest,
 * without sending anything. buildPrompt writes a fixed rule list into the system prompt, picking
 * rule 5 by style and rule 6 by the sound-effect flag. It then writes the title and source
 * language, the filtered and sorted glossary, non-blank context lines and one "id (limit) text"
 * line per usable OCR item into the user prompt. Free text passes through normalize, so a tab or
 * line break inside source text cannot break the one-item-per-line layout the model is told to
 * mirror.
 */
package app.translate;

import com.velvevex.core.OcrItem;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TermPair;
import com.velvevex.core.TranslateStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 翻译提示词与请求整理工具。
 *
 * <p>仅负责拼装系统提示词和用户提示词，不执行网络请求。提示词要求模型逐行输出：
 * {@code 编号 TAB 译文}。</p>
 */
public final class PromptBuilder {

    /**
     * 翻译请求参数。
     *
     * <p>字段均可为空；除标题外，构造器会统一补默认值。</p>
     */
    public static final class TranslateRequest {
        /** 作品标题。为空时构建阶段使用默认作品名。 */
        public final String title;
        /** 源语言。为空时视为自动识别。 */
        public final SourceLang sourceLang;
        /** 翻译风格。为空时使用自然口语。 */
        public final TranslateStyle style;
        /** 是否保留或生成中文拟声词。 */
        public final boolean soundEffects;
        /** 术语表项。 */
        public final List<TermPair> terms;
        /** 上文上下文。 */
        public final List<String> context;
        /** 本页 OCR 文本项，按阅读顺序传入。 */
        public final List<OcrItem> items;

        /**
         * Replaces a null language, style or list with AUTO, NATURAL or an empty list, so
         * buildPrompt can iterate without null checks; the title stays as given and non-null lists
         * are kept by reference.
         */
        public TranslateRequest(String title,
                                SourceLang sourceLang,
                                TranslateStyle style,
                                boolean soundEffects,
                                List<TermPair> terms,
                                List<String> context,
                                List<OcrItem> items) {
            this.title = title;
            this.sourceLang = sourceLang == null ? SourceLang.AUTO : sourceLang;
            this.style = style == null ? TranslateStyle.NATURAL : style;
            this.soundEffects = soundEffects;
            this.terms = terms == null ? Collections.emptyList() : terms;
            this.context = context == null ? Collections.emptyList() : context;
            this.items = items == null ? Collections.emptyList() : items;
        }
    }

    /**
     * 提示词构造结果。
     *
     * <p>{@code ids} 为按输入顺序实际写入请求的编号。</p>
     */
    public static final class PromptResult {
        /** 系统提示词，包含翻译规则和输出格式约束。 */
        public final String systemPrompt;
        /** 用户提示词，包含作品信息、上下文和待翻译文本。 */
        public final String userPrompt;
        /** 实际发送给模型的编号，只读列表。 */
        public final List<Integer> ids;

        /**
         * Copies ids into a new list before wrapping it read-only, so later changes to the
         * caller's list do not reach the result.
         */
        public PromptResult(String systemPrompt, String userPrompt, ArrayList<Integer> ids) {
            this.systemPrompt = systemPrompt;
            this.userPrompt = userPrompt;
            this.ids = Collections.unmodifiableList(new ArrayList<>(ids));
        }
    }

    /**
     * 构建翻译提示词。
     *
     * <p>文本项优先使用清洗后文本；若清洗文本为空，则回退到原始文本。规整后为空的文本项会被跳过；
     * 建议字数不大于 0 时使用 16。</p>
     */
    public static PromptResult buildPrompt(TranslateRequest request) {
        // Falls back to NATURAL again because switching on a null enum would throw.
        TranslateStyle style = request.style == null ? TranslateStyle.NATURAL : request.style;

        StringBuilder system = new StringBuilder(458);
        system.append("你是资深漫画汉化译者，精通日语、韩语、英语漫画文本的简体中文翻译。\n")
                .append("请严格遵守以下规则：\n")
                .append("1. 输出格式：严格逐行输出“编号\\t译文”（编号与输入保持一致，使用单个制表符 TAB 分隔），不要输出任何额外说明、序号括号、引号或 Markdown 代码块。\n")
                .append("2. 字数控制：输入中括号内的数字为该气泡建议最大字数，请尽量贴合该字数上限，保证译文自然易读且不超出气泡空间。\n")
                .append("3. 译名统一：保持人名、地名、招式名与组织名全文统一；若提供了术语表则严格遵循。\n")
                .append("4. 语境连贯：参考上文语境处理代词、语气与称谓，保留漫画角色口癖与情绪张力。\n");

        switch (style) {
            case FAITHFUL:
                system.append("5. 翻译风格：忠实直译。准确保留原文语义、敬语与句子信息，不过度意译或增删。");
                break;
            case CONCISE:
                system.append("5. 翻译风格：精简凝练。去繁就简，用尽量少的字传达核心意思，优先适配紧凑气泡。");
                break;
            case NATURAL:
            default:
                system.append("5. 翻译风格：自然口语。地道流畅、贴合二次元与日常对话习惯，保留语气词韵味。");
                break;
        }
        // The newline ends rule 5; rule 6 is the last rule and gets no trailing newline.
        system.append('\n');

        if (request.soundEffects) {
            system.append("6. 拟声词处理：将画面拟声词/拟态词译为生动自然的中文拟声词（如「咚」「沙沙」「咔嚓」）。");
        } else {
            system.append("6. 拟声词处理：仅翻译对白与旁白；纯拟声词可极简处理或保持简短符号，不必强行展开。");
        }

        String systemPrompt = system.toString();

        StringBuilder user = new StringBuilder(512);
        // The title is normalized before the empty check, so a title of only spaces, tabs or line
        // breaks also gets the default name.
        String title = normalize(request.title);
        if (title.isEmpty()) title = "未命名漫画";
        String sourceLabel;
        // AUTO, and any value other than JA, KO or EN, gets the automatic-detection label.
        if (request.sourceLang != null) {
            switch (request.sourceLang) {
                case JA:
                    sourceLabel = "日文";
                    break;
                case KO:
                    sourceLabel = "韩文";
                    break;
                case EN:
                    sourceLabel = "英文";
                    break;
                default:
                    sourceLabel = "自动识别（日/韩/英）";
                    break;
            }
        } else {
            sourceLabel = "自动识别（日/韩/英）";
        }
        user.append("作品：").append(title)
                .append("｜源语言：").append(sourceLabel)
                .append("｜目标语言：简体中文\n");

        // A term is kept only if both sides are non-empty after normalize; the original TermPair
        // is stored, so its text is normalized again when written.
        List<TermPair> terms = new ArrayList<>();
        for (TermPair term : request.terms) {
            if (term == null) continue;
            String source = normalize(term.source);
            String target = normalize(term.target);
            if (source.isEmpty() || target.isEmpty()) continue;
            terms.add(term);
        }
        if (!terms.isEmpty()) {
            // Sorts by the raw source string in natural String order, so the glossary does not
            // depend on input order; sources "B" and "A" are written as A=…；B=….
            terms.sort(Comparator.comparing(pair -> pair.source));
            user.append("术语表：");
            for (int i = 0; i < terms.size(); i++) {
                // A full-width semicolon goes before every entry except the first.
                if (i > 0) user.append('；');
                TermPair term = terms.get(i);
                user.append(normalize(term.source)).append('=').append(normalize(term.target));
            }
            user.append('\n');
        }

        // Each context entry becomes one "- " line; entries that are blank after normalize are
        // dropped.
        if (!request.context.isEmpty()) {
            user.append("上文（最近 2 页）：\n");
            for (String item : request.context) {
                String context = normalize(item);
                if (context.isEmpty()) continue;
                user.append("- ").append(context).append('\n');
            }
        }

        user.append("本页（按阅读顺序，括号内为建议最大字数；每行请严格仅输出「编号\\t译文」，勿输出原文、序号点或解释）：\n");
        ArrayList<Integer> ids = new ArrayList<>(request.items.size());
        for (OcrItem item : request.items) {
            if (item == null) continue;
            String text = item.cleanedText;
            // Cleaned text wins unless it is null or whitespace-only; raw text is used instead,
            // and an item blank in both is skipped with no id recorded.
            if (text == null || text.trim().isEmpty()) {
                text = item.rawText;
            }
            text = normalize(text);
            if (text.isEmpty()) continue;
            // A limit of zero or less becomes 16, so an item with id 7, limit 0 and text "Hi" is
            // written as "7 (16) Hi".
            int maxChars = item.suggestedMaxChars > 0 ? item.suggestedMaxChars : 16;
            // The id is recorded in the same step as its line, so ids matches the written item
            // lines one to one and in order; two items sharing an id are both listed.
            ids.add(item.id);
            user.append(item.id).append(" (").append(maxChars).append(") ")
                    .append(text).append('\n');
        }

        // trim drops the newline after the last item line.
        return new PromptResult(systemPrompt, user.toString().trim(), ids);
    }

    /** 将换行和制表符替换为空格，去除首尾空白并合并连续空白。 */
    public static String normalize(String value) {
        // Tabs and line breaks become spaces, the ends are trimmed, then whitespace runs collapse,
        // e.g. "a\t\tb\r\n" becomes "a  b  ", then "a  b", then "a b".
        if (value == null) return "";
        return value.replace('\r', ' ')
                .replace('\n', ' ')
                .replace('\t', ' ')
                .trim()
                .replaceAll("\\s{2,}", " ");
    }
}
