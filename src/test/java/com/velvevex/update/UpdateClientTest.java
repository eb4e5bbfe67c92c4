/*
 * Tests the update check and the APK download against a local release server that serves a
 * manifest and a 150,000-byte APK. The APK bytes come from a Random seeded with 7, so every run
 * publishes the same bytes. checkOfficial returns a Release only when the published version code
 * is higher than the installed one. A download leaves the final APK only when its SHA-256 matches,
 * and never a .part file. The install intent is also checked, to reach the file through
 * UpdateFileProvider.
 */
package com.velvevex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import standin.ReleaseServer;

/** The update check and APK download as AppUpdatePrompt runs them, against the stand-in release server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ReleaseServer server;
    private UpdateClient client;
    /**
     * Filled in setUp; its length is the size the Release must report and the final progress
     * count.
     */
    private final byte[] apk = new byte[150_000];

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(apk);
        server = new ReleaseServer(0).start();
        // debug = true is what lets plain http to 127.0.0.1 through the URL policy.
        client = new UpdateClient(List.of(server.manifestUrl()), true, null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void newerReleaseIsOfferedAndItsApkVerified() throws Exception {
        server.publish("1.0.2", 10003, "prompt", apk);
        // The installed app is 1.0.1 with code 10002, and the server offers 10003.
        UpdateClient.UpdateResult result = client.checkOfficial("1.0.1", 10002);
        // When ok is false, errorCode serves as the assertion message.
        assertTrue(result.errorCode, result.ok);
        UpdateClient.Release release = result.release;
        // The version reads "v1.0.2" although it was published as "1.0.2".
        assertEquals("v1.0.2", release.version);
        assertEquals(apk.length, release.size);
        assertEquals("• Release 1.0.2", release.notes);

        AtomicLong last = new AtomicLong(-1);
        // The progress callback keeps only the latest byte count, which has to reach the full
        // length.
        File file = client.download(release, tmp.getRoot(), (got, total) -> last.set(got));
        assertEquals(new File(tmp.getRoot(), "app-update/xx-transform.apk"), file);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(apk.length, last.get());
        // After a successful download only the final file is left under app-update.
        assertFalse(new File(tmp.getRoot(), "app-update/xx-transform.apk.part").exists());
    }

    @Test
    public void installIntentHandsTheDownloadedApkToTheInstallerThroughTheProvider() throws Exception {
        server.publish("1.0.2", 10003, "prompt", apk);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers the provider under the authority the install intent's URI uses, so the query
        // below resolves.
        Robolectric.setupContentProvider(UpdateFileProvider.class, "com.velvevex.updates");
        // The APK goes into the activity's cache directory, which is where install(activity) has
        // to find it.
        client.download(client.checkOfficial("1.0.1", 10002).release, activity.getCacheDir());

        UpdateInstaller.install(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(UpdateFileProvider.MIME_TYPE, intent.getType());
        // The provider finds the file the download wrote (what the installer then reads).
        try (Cursor cursor = activity.getContentResolver().query(intent.getData(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("xx-transform.apk", cursor.getString(0));
            assertEquals(apk.length, cursor.getLong(1));
        }
    }

    @Test
    public void olderOrEqualReleaseIsNotOffered() {
        // An equal version code gives ok with a null release, even though the release is published
        // as "force".
        server.publish("1.0.1", 10002, "force", apk);
        UpdateClient.UpdateResult equal = client.checkOfficial("1.0.1", 10002);
        assertTrue(equal.ok);
        assertNull(equal.release);
        server.publish("1.0.0", 10001, "force", apk);
        UpdateClient.UpdateResult older = client.checkOfficial("1.0.1", 10002);
        assertTrue(older.ok);
        assertNull(older.release);
        // Both checks made exactly one manifest GET each and never requested the APK.
        assertEquals(Arrays.asList("GET /android-release.json", "GET /android-release.json"), server.requests());
    }

    @Test
    public void apkWithWrongHashIsRefused() throws Exception {
        byte[] other = apk.clone();
        other[0] ^= 1;
        // Flipping the low bit of the first byte changes the digest. The manifest advertises that
        // digest while the server still serves the original bytes.
        server.publish("1.0.2", 10003, "prompt", apk, ReleaseServer.sha256Hex(other));
        UpdateClient.Release release = client.checkOfficial("1.0.1", 10002).release;
        assertNotNull(release);
        try {
            client.download(release, tmp.getRoot());
            fail("a download whose hash differs must be refused");
        } catch (Exception e) {
            // The refusal surfaces as an exception whose message is UPDATE_DIGEST.
            assertEquals("UPDATE_DIGEST", e.getMessage());
        }
        assertFalse(new File(tmp.getRoot(), "app-update/xx-transform.apk").exists());
        // A refused download leaves neither the final file nor the .part file behind.
        assertFalse(new File(tmp.getRoot(), "app-update/xx-transform.apk.part").exists());
    }
}
