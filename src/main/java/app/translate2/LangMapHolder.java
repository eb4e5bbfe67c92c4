/*
 * Holds the ConcurrentHashMap in which LanguageCache stores SourceLang values under trimmed
 * session ids.
 */
package app.translate2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LangMapHolder implements LanguageCache.LangStore {

    public final Map langMap;

    public LangMapHolder(ConcurrentHashMap map) {
        this.langMap = map;
    }
}
