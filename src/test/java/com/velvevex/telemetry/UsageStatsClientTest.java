/*
 * Tests the daily usage report against a local collector. The wall clock and the monotonic clock
 * are mutable fields read through lambdas, so each test moves time by hand. Every client is built
 * on the same temporary folder and loaded from it, so a second client() call behaves like a
 * restarted app. The tests cover sending once a day, retrying after a failed answer, and the off
 * switch surviving a restart.
 */
package com.velvevex.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.List;

import standin.UsageCollector;

/** The daily usage report as the app's start-up, onResume and settings switch drive it, sent to the stand-in collector. */
public class UsageStatsClientTest {

    /**
     * Equals 86,400,000 ms; adding it to wallMs moves the clock to the same hour on the next day.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UsageCollector collector;
    /** 2024-05-01 10:00 in Asia/Shanghai. */
    private long wallMs = 1714528800000L;
    /**
     * The retry cooldown is measured on this monotonic clock, not on wallMs.
     */
    private long monoMs = 5_000L;

    @Before
    public void setUp() throws Exception {
        collector = new UsageCollector(0).start();
    }

    @After
    public void tearDown() {
        collector.close();
    }

    /** A client as initializeSync builds it (loaded from the storage dir), with a direct executor. */
    private UsageStatsClient client() {
        // Runnable::run as the executor makes each send synchronous, so the collector's count can
        // be asserted right after the call.
        UsageStatsClient client = new UsageStatsClient(tmp.getRoot(), collector.endpoint(), true,
                "1.0.1", 10002, "14", "Google Pixel 8", () -> wallMs, () -> monoMs, Runnable::run);
        client.loadSync();
        return client;
    }

    @Test
    public void reportIsSentOnceADay() {
        UsageStatsClient client = client();
        client.reportNowIfNeeded();
        client.reportNowIfNeeded();
        List<String> reports = collector.reports();
        assertEquals(1, reports.size());
        JsonObject first = JsonParser.parseString(reports.get(0)).getAsJsonObject();
        assertEquals("xx-transform", first.get("app").getAsString());
        assertEquals(10002, first.get("versionCode").getAsInt());
        assertTrue(UsageStatsClient.isValidUuidV4(first.get("installId").getAsString()));

        // The day is kept on disk: a restarted app does not report again the same day.
        client().reportNowIfNeeded();
        // A new client on the same folder reads the saved report day and sends nothing.
        assertEquals(1, collector.reports().size());

        wallMs += DAY_MS;
        client.reportNowIfNeeded();
        assertEquals(2, collector.reports().size());
        JsonObject second = JsonParser.parseString(collector.reports().get(1)).getAsJsonObject();
        // The install ID is stored too, so both reports carry the same one.
        assertEquals(first.get("installId"), second.get("installId"));
    }

    @Test
    public void reportIsRetriedAfterANon200Answer() {
        UsageStatsClient client = client();
        collector.answer(503);
        client.reportNowIfNeeded();
        assertEquals(1, collector.reports().size());

        collector.answer(200);
        // After the 503, a report one millisecond short of RETRY_COOLDOWN_MS sends nothing; one
        // more millisecond reaches the cooldown exactly.
        monoMs += UsageStatsClient.RETRY_COOLDOWN_MS - 1;
        client.reportNowIfNeeded();
        assertEquals(1, collector.reports().size());

        monoMs += 1;
        client.reportNowIfNeeded();
        // The second call sends nothing, because the day already has a report answered with 200.
        client.reportNowIfNeeded();
        assertEquals(2, collector.reports().size());
    }

    @Test
    public void reportIsNotSentWhenTurnedOff() {
        UsageStatsClient client = client();
        client.updateEnabled(false);
        client.reportNowIfNeeded();
        UsageStatsClient restarted = client();
        // The off switch is saved to disk, so a restarted client loads it as disabled.
        assertFalse(restarted.isEnabled());
        restarted.reportNowIfNeeded();
        assertEquals(0, collector.reports().size());

        // Turning it on again reports at once.
        restarted.updateEnabled(true);
        assertEquals(1, collector.reports().size());
    }
}
