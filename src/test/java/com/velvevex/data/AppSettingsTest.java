package com.velvevex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvevex.core.ProviderConfig;
import com.velvevex.core.TriggerMode;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Settings rules the other jobs rest on: defaults, persistence, provider config with the stored key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppSettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void defaultsAndPersistence() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AppSettings s = new AppSettings(ctx);
        assertFalse(s.isOnboardingCompleted());
        assertEquals("system", s.getThemeMode());
        assertEquals(TriggerMode.HYBRID, s.getTriggerMode());
        assertTrue(s.isSaveHistoryEnabled());

        s.setOnboardingCompleted(true);
        s.setThemeMode("dark");
        s.setAutoStableMs(1000);
        AppSettings again = new AppSettings(ctx);
        assertTrue(again.isOnboardingCompleted());
        assertEquals("dark", again.getThemeMode());
        assertEquals(500, again.getAutoStableMs());

        File dir = tmp.newFolder();
        new AppSettings(dir).setModel("m-1");
        assertEquals("m-1", new AppSettings(dir).getModel());
    }

    @Test
    public void providerConfigTakesKeyFromSecureStore() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppSettings s = new AppSettings(ctx);
        assertFalse(s.getProviderConfig(new SecureStore(ctx)).hasApiKey());

        new SecureStore(ctx).putApiKey(" sk-test ");
        s.setBaseUrl("http://127.0.0.1:8080/v1/");
        ProviderConfig cfg = s.getProviderConfig(new SecureStore(ctx));
        assertEquals("sk-test", cfg.apiKey);
        assertEquals("http://127.0.0.1:8080/v1/chat/completions", cfg.chatCompletionsUrl());
        assertEquals(ProviderConfig.DEFAULT_MODEL, cfg.model);

        new SecureStore(ctx).putApiKey("");
        assertFalse(new SecureStore(ctx).hasApiKey());
    }
}
