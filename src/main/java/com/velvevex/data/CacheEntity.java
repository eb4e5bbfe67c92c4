/*
 * Mutable record of one cached translation. It pairs a phash with language, model, source text and
 * translated text, plus creation and last-access times; the string fields start empty.
 */
package com.velvevex.data;

public class CacheEntity {
    public long phash;

    public String lang = "";
    public String model = "";
    public String sourceText = "";
    public String translatedText = "";
    public long createdAt;
    public long lastAccessAt;

    public CacheEntity() {}

    /**
     * Copies arguments as given, so null replaces the empty-string defaults.
     */
    public CacheEntity(long phash, String lang, String model, String sourceText, String translatedText, long createdAt, long lastAccessAt) {
        this.phash = phash;
        this.lang = lang;
        this.model = model;
        this.sourceText = sourceText;
        this.translatedText = translatedText;
        this.createdAt = createdAt;
        this.lastAccessAt = lastAccessAt;
    }
}
