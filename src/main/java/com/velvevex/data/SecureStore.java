package com.velvevex.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the provider's API key in the app's private SharedPreferences, apart from the other
 * settings.
 */
public final class SecureStore {
    private static final String PREFS_NAME = "xx_mangatrans_secure";
    private static final String KEY_API_KEY = "api_key";

    private final SharedPreferences prefs;

    public SecureStore(Context ctx) {
        this.prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored key, trimmed; an empty string when none is stored.
     */
    public String getApiKey() {
        String key = prefs.getString(KEY_API_KEY, "");
        return key == null ? "" : key.trim();
    }

    /**
     * Null or blank removes the stored key.
     */
    public void putApiKey(String apiKey) {
        SharedPreferences.Editor editor = prefs.edit();
        if (apiKey == null || apiKey.trim().isEmpty()) editor.remove(KEY_API_KEY);
        else editor.putString(KEY_API_KEY, apiKey.trim());
        editor.apply();
    }

    public boolean hasApiKey() {
        return !getApiKey().isEmpty();
    }
}
