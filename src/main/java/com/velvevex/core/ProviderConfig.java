/*
 * Describes the chat-completions provider to call: its name, base URL, key, model and sampling
 * temperature. Each string is trimmed and defaulted so that no field is null. A blank name, URL or
 * model falls back to the defaults, while the key may end up empty, which hasApiKey reports.
 * chatCompletionsUrl builds the request endpoint from the base URL, and equals and hashCode
 * compare all five fields.
 */
package com.velvevex.core;

import java.util.Objects;

public final class ProviderConfig {
    public static final String DEFAULT_NAME = "DeepSeek";
    public static final String DEFAULT_BASE_URL = "https://api.deepseek.com";
    public static final String DEFAULT_MODEL = "deepseek-chat";
    public static final float DEFAULT_TEMPERATURE = 1.3f;

    public final String name;
    public final String baseUrl;
    public final String apiKey;
    public final String model;
    public final float temperature;

    public ProviderConfig(
            String name,
            String baseUrl,
            String apiKey,
            String model,
            float temperature
    ) {
        this.name = name == null || name.trim().isEmpty() ? DEFAULT_NAME : name.trim();
        this.baseUrl = baseUrl == null || baseUrl.trim().isEmpty() ? DEFAULT_BASE_URL : baseUrl.trim();
        // Only the key is not defaulted: null or whitespace becomes an empty string.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.model = model == null || model.trim().isEmpty() ? DEFAULT_MODEL : model.trim();
        this.temperature = clampTemperature(temperature);
    }

    public ProviderConfig(
            String name,
            String baseUrl,
            String apiKey,
            String model
    ) {
        this(name, baseUrl, apiKey, model, DEFAULT_TEMPERATURE);
    }

    private static float clampTemperature(float value) {
        // NaN or infinite input gives the default; other values are bounded to 0..2, so 3.5
        // becomes 2 and -1 becomes 0.
        if (Float.isNaN(value) || Float.isInfinite(value)) return DEFAULT_TEMPERATURE;
        return Math.max(0f, Math.min(2f, value));
    }

    public static ProviderConfig deepSeek(String apiKey) {
        return new ProviderConfig(DEFAULT_NAME, DEFAULT_BASE_URL, apiKey, DEFAULT_MODEL, DEFAULT_TEMPERATURE);
    }

    public String normalizedBaseUrl() {
        String url = baseUrl;
        // Strips every trailing slash, so a base ending in two slashes loses both.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public String chatCompletionsUrl() {
        String normalized = normalizedBaseUrl();
        // Avoids appending the path twice when the configured base already ends with it.
        if (normalized.endsWith("/chat/completions")) {
            return normalized;
        }
        return normalized + "/chat/completions";
    }

    public boolean hasApiKey() {
        return !apiKey.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProviderConfig)) return false;
        ProviderConfig that = (ProviderConfig) o;
        return Float.compare(that.temperature, temperature) == 0
                && Objects.equals(name, that.name)
                && Objects.equals(baseUrl, that.baseUrl)
                && Objects.equals(apiKey, that.apiKey)
                && Objects.equals(model, that.model);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, baseUrl, apiKey, model, temperature);
    }

    /**
     * Omits the key itself and shows only whether one is set.
     */
    @Override
    public String toString() {
        return "ProviderConfig{" +
                "name='" + name + '\'' +
                ", baseUrl='" + baseUrl + '\'' +
                ", model='" + model + '\'' +
                ", temperature=" + temperature +
                ", hasApiKey=" + hasApiKey() +
                '}';
    }
}
