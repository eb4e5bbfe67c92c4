package storage;

import com.velvevex.core.SourceLang;
import com.velvevex.data.AppSettings;
import com.velvevex.data.CacheEntity;
import com.velvevex.data.MangaDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.ToLongFunction;

/**
 * The translation cache (not a key store): translations keyed by the perceptual hash of the
 * bubble's image region, the source language and the provider model. Served from memory first,
 * then from the translation_cache table while the persistent cache is on (AppSettings); the
 * memory part keeps the most recently used entries, prune() trims the table.
 */
public final class SecureStorage {
    public static final int MEMORY_LIMIT = 512;
    public static final int PERSISTENT_LIMIT = 5000;

    /** Access-ordered, so the first entry is the least recently used. Guarded by this. */
    public final LinkedHashMap<String, CachedEntry> memoryCache = new LinkedHashMap<>(64, 0.75f, true);
    public final CacheBackend backend;
    public final AppSettings settings;
    public volatile boolean persistentCacheEnabled;
    /** Set when the table got rows since the last prune. */
    public boolean dirty;

    /** The persistent side of the cache. */
    public interface CacheBackend {
        CachedEntry find(long phash, String lang, String model, long now);

        void store(long phash, String lang, String model, String sourceText, String translatedText, long now);

        void prune(int keep);

        void remove(long phash, String lang, String model);
    }

    /** The cache table through MangaDao; a hit also marks the row as used now. */
    public static final class DaoCacheBackend implements CacheBackend {
        public final MangaDao dao;

        public DaoCacheBackend(MangaDao dao) {
            this.dao = dao;
        }

        @Override
        public CachedEntry find(long phash, String lang, String model, long now) {
            CacheEntity row = dao.findCacheExact(phash, lang, model);
            if (row == null) return null;
            dao.touchCache(phash, lang, model, now);
            return new CachedEntry(row.sourceText, row.translatedText);
        }

        @Override
        public void store(long phash, String lang, String model, String sourceText, String translatedText, long now) {
            dao.upsertCache(new CacheEntity(phash, lang, model, sourceText, translatedText, now, now));
        }

        @Override
        public void prune(int keep) {
            dao.pruneCacheKeepingLatest(keep);
        }

        @Override
        public void remove(long phash, String lang, String model) {
            dao.deleteCacheEntry(phash, lang, model);
        }
    }

    public static final class CachedEntry {
        public final String sourceText;
        public final String translatedText;

        public CachedEntry(String sourceText, String translatedText) {
            this.sourceText = sourceText;
            this.translatedText = translatedText;
        }
    }

    /** A looked-up item (the caller's own object) with its cached translation. */
    public static final class CacheHit {
        public final Object key;
        public final CachedEntry entry;

        public CacheHit(Object key, CachedEntry entry) {
            this.key = key;
            this.entry = entry;
        }
    }

    /** hits holds CacheHit, misses the caller's items that had none, both in input order. */
    public static final class TranslationBatch {
        public final List hits;
        public final List misses;

        public TranslationBatch(List hits, List misses) {
            this.hits = hits;
            this.misses = misses;
        }
    }

    public SecureStorage(MangaDao dao, AppSettings settings) {
        this.backend = dao != null ? new DaoCacheBackend(dao) : null;
        this.settings = settings;
        this.persistentCacheEnabled = settings == null || settings.isPersistentCacheEnabled();
    }

    /** Splits items into hits and misses; keyFn gives each item's perceptual hash. */
    public final TranslationBatch lookup(List<?> items, ToLongFunction keyFn, SourceLang lang, String model) {
        ArrayList hits = new ArrayList();
        ArrayList misses = new ArrayList();
        for (Object item : items) {
            CachedEntry entry = get(keyFn.applyAsLong(item), lang, model);
            if (entry != null) {
                hits.add(new CacheHit(item, entry));
            } else {
                misses.add(item);
            }
        }
        return new TranslationBatch(hits, misses);
    }

    public final synchronized CachedEntry get(long phash, SourceLang lang, String model) {
        String langCode = langCode(lang);
        String modelName = model != null ? model : "";
        String key = key(phash, langCode, modelName);
        CachedEntry entry = memoryCache.get(key);
        if (entry == null && persistentCacheEnabled && backend != null) {
            try {
                entry = backend.find(phash, langCode, modelName, System.currentTimeMillis());
            } catch (RuntimeException dbFailure) {
                entry = null;
            }
            if (entry != null) remember(key, entry);
        }
        return entry;
    }

    public final synchronized void put(long phash, SourceLang lang, String model, String sourceText, String translatedText) {
        if (translatedText == null) return;
        String langCode = langCode(lang);
        String modelName = model != null ? model : "";
        remember(key(phash, langCode, modelName), new CachedEntry(sourceText, translatedText));
        if (persistentCacheEnabled && backend != null) {
            try {
                backend.store(phash, langCode, modelName, sourceText != null ? sourceText : "", translatedText,
                        System.currentTimeMillis());
                dirty = true;
            } catch (RuntimeException dbFailure) {
                // The memory copy still serves this session.
            }
        }
    }

    /** Drops one entry (lang is the SourceLang code) from memory and from the table. */
    public final synchronized void remove(long phash, String lang, String model) {
        String langCode = lang != null ? lang : SourceLang.AUTO.code;
        String modelName = model != null ? model : "";
        memoryCache.remove(key(phash, langCode, modelName));
        if (backend != null) {
            backend.remove(phash, langCode, modelName);
        }
    }

    /** Keeps the table at the PERSISTENT_LIMIT most recently used rows; only after new rows. */
    public final synchronized void prune() {
        if (!dirty || backend == null) return;
        dirty = false;
        try {
            backend.prune(PERSISTENT_LIMIT);
        } catch (RuntimeException dbFailure) {
            dirty = true;
        }
    }

    private void remember(String key, CachedEntry entry) {
        memoryCache.put(key, entry);
        Iterator<String> eldest = memoryCache.keySet().iterator();
        while (memoryCache.size() > MEMORY_LIMIT && eldest.hasNext()) {
            eldest.next();
            eldest.remove();
        }
    }

    private static String langCode(SourceLang lang) {
        return (lang != null ? lang : SourceLang.AUTO).code;
    }

    private static String key(long phash, String lang, String model) {
        return phash + "|" + lang + "|" + model;
    }
}
