/*
 * Drives ModelManager against a local ModelFileServer that serves bytes produced from fixed seeds,
 * with a manifest built from those files' real SHA-256 hashes and sizes. Setup writes good copies
 * under models/ and different bytes under bad/. It then points every decoder source at bad/, and
 * points the vocab entry's primary source at bad/ with a good fallback. Tests cover resuming a cut
 * download from its .part file, moving to the next source on a hash mismatch, hash-checked
 * single-file import, and bundle zip import. Teardown clears installed models and stops the
 * server, so each test starts with nothing installed.
 */
package com.velvevex.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.velvevex.core.SourceLang;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.ModelFileServer;

/** The model manager as the app builds it, downloading from the stand-in model file server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelManagerTest {

    /**
     * JUnit deletes this folder after each test, taking the served files with it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File served;
    private ModelFileServer server;
    private ModelManager manager;

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder("served");
        // Each file's content is fixed by its seed, so the bad/ copies (seeds 5 and 6) never match
        // the models/ copies (seeds 4 and 3). The 300,000-byte detector leaves room to cut a
        // download halfway.
        serve("models/" + ModelManifest.FILE_CTD_DET, 1, 300_000);
        serve("models/" + ModelManifest.FILE_MANGA_OCR_ENC, 2, 40_000);
        serve("models/" + ModelManifest.FILE_MANGA_OCR_DEC, 3, 30_000);
        serve("models/" + ModelManifest.FILE_MANGA_OCR_VOCAB, 4, 2_000);
        serve("bad/" + ModelManifest.FILE_MANGA_OCR_VOCAB, 5, 2_000);
        serve("bad/" + ModelManifest.FILE_MANGA_OCR_DEC, 6, 30_000);
        server = new ModelFileServer(served, 0).start();
        manager = new ModelManager(RuntimeEnvironment.getApplication());
        // Manifest JSON on the stand-in, with the served files' real sizes and hashes; the
        // decoder's sources all serve other bytes, the vocab's first source does.
        String base = server.baseUrl();
        // Entries without a url field, the detector and the encoder, are fetched under
        // mirrorBaseUrl, as the request log in the resume test shows. The ?2 query gives the
        // decoder a second URL for the same bad file.
        manager.setManifest(ModelManifest.fromJson("{\"mirrorBaseUrl\":\"" + base + "/models\",\"models\":["
                + entryJson(ModelManifest.ID_CTD_DET, ModelManifest.FILE_CTD_DET, "") + ","
                + entryJson(ModelManifest.ID_MANGA_OCR_ENC, ModelManifest.FILE_MANGA_OCR_ENC, "") + ","
                + entryJson(ModelManifest.ID_MANGA_OCR_DEC, ModelManifest.FILE_MANGA_OCR_DEC,
                        ",\"url\":\"" + base + "/bad/" + ModelManifest.FILE_MANGA_OCR_DEC
                                + "\",\"fallbackUrls\":[\"" + base + "/bad/" + ModelManifest.FILE_MANGA_OCR_DEC + "?2\"]") + ","
                + entryJson(ModelManifest.ID_MANGA_OCR_VOCAB, ModelManifest.FILE_MANGA_OCR_VOCAB,
                        ",\"url\":\"" + base + "/bad/" + ModelManifest.FILE_MANGA_OCR_VOCAB
                                + "\",\"fallbackUrls\":[\"" + base + "/models/" + ModelManifest.FILE_MANGA_OCR_VOCAB + "\"]")
                + "]}"));
    }

    @After
    public void tearDown() throws Exception {
        // Installed models live in the manager's models directory, not in tmp, so they are cleared
        // here explicitly.
        manager.clearAllModels();
        server.close();
    }

    @Test
    public void downloadCutHalfwayResumesFromPartFile() throws Exception {
        File source = new File(served, "models/" + ModelManifest.FILE_CTD_DET);
        File part = new File(manager.getModelsDir(), ModelManifest.ID_CTD_DET + ".part");
        // For the 300,000-byte detector the body stops after 150,000 bytes.
        server.cutNextResponseAfter(source.length() / 2);
        try {
            manager.downloadModel(ModelManifest.ID_CTD_DET, (id, done, total) -> { });
            fail("a cut body must fail the download");
        } catch (Exception expected) {
            // A cut body counts as a transfer failure, not a verification failure, and the .part
            // file is kept for the retry.
            assertFalse(expected instanceof ModelManager.ModelVerificationException);
        }
        long kept = part.length();
        assertTrue(kept > 0 && kept < source.length());
        assertFalse(manager.isModelInstalled(ModelManifest.ID_CTD_DET));

        long[] last = new long[2];
        File file = manager.downloadModel(ModelManifest.ID_CTD_DET, (id, done, total) -> {
            last[0] = done;
            last[1] = total;
        });
        List<String> requests = server.requests();
        // The retry asks for the rest with a Range header starting at the kept length, e.g.
        // bytes=150000- if the whole first half arrived.
        assertEquals("GET /models/" + ModelManifest.FILE_CTD_DET + " bytes=" + kept + "-",
                requests.get(requests.size() - 1));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(file.toPath()));
        // Progress reports the full file length for both done and total, not just the resumed
        // part.
        assertEquals(source.length(), last[0]);
        assertEquals(source.length(), last[1]);
        // After verification the .part file is gone and its bytes sit at the final path.
        assertFalse(part.exists());
        assertEquals(file, manager.getDetectorModelFile());
    }

    @Test
    public void wrongHashMovesToNextSourceAndFailsAtTheLast() throws Exception {
        // A null progress listener is accepted. The vocab's bad/ primary fails its hash, so the
        // models/ fallback supplies the file.
        File vocab = manager.downloadModel(ModelManifest.ID_MANGA_OCR_VOCAB, null);
        assertArrayEquals(Files.readAllBytes(new File(served, "models/vocab.txt").toPath()),
                Files.readAllBytes(vocab.toPath()));

        try {
            manager.downloadModel(ModelManifest.ID_MANGA_OCR_DEC, null);
            fail("no source serves the decoder's hash");
        } catch (Exception expected) {
            assertTrue(expected instanceof ModelManager.ModelVerificationException);
        }
        String bad = "GET /bad/" + ModelManifest.FILE_MANGA_OCR_DEC;
        // The decoder is never requested under /models/; having explicit urls, it tries only its
        // primary and the ?2 fallback, which appear as two identical lines.
        assertEquals(List.of("GET /bad/vocab.txt", "GET /models/vocab.txt", bad, bad), server.requests());
        assertFalse(manager.isModelInstalled(ModelManifest.ID_MANGA_OCR_DEC));
        // Unlike a cut transfer, a hash failure on the last source leaves no .part file behind.
        assertFalse(new File(manager.getModelsDir(), ModelManifest.ID_MANGA_OCR_DEC + ".part").exists());
    }

    @Test
    public void importOfOneFileChecksItsHash() throws Exception {
        File wrong = new File(served, "bad/" + ModelManifest.FILE_MANGA_OCR_DEC);
        try {
            manager.importFromUri(RuntimeEnvironment.getApplication(), ModelManifest.ID_MANGA_OCR_DEC, Uri.fromFile(wrong));
            fail("an import with another hash must be refused");
        } catch (ModelManager.ModelVerificationException expected) {
            // refused
        }
        assertFalse(manager.isModelInstalled(ModelManifest.ID_MANGA_OCR_DEC));
        // A refused import adds nothing to the stored total.
        assertEquals(0, manager.getTotalStorageBytes());

        File right = new File(served, "models/" + ModelManifest.FILE_MANGA_OCR_DEC);
        File imported = manager.importFromUri(RuntimeEnvironment.getApplication(),
                ModelManifest.ID_MANGA_OCR_DEC, Uri.fromFile(right));
        assertEquals(manager.getMangaOcrDecoderFile(), imported);
        assertEquals(right.length(), manager.getInstalledSizeBytes(ModelManifest.ID_MANGA_OCR_DEC));
        assertEquals(right.length(), manager.getTotalStorageBytes());
    }

    @Test
    public void bundleZipMakesJapaneseReadyAndDeletingUndoesIt() throws Exception {
        assertFalse(manager.isLanguageReady(SourceLang.JA));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        long total = 0;
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Only the four good models/ files go into the zip, under their bare file names.
            for (File file : new File(served, "models").listFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
                total += file.length();
            }
        }
        // Four files come back, one for each manifest entry, all listed as required for ja.
        assertEquals(4, manager.importBundleZip(new ByteArrayInputStream(zip.toByteArray())).size());
        assertTrue(manager.isLanguageReady(SourceLang.JA));
        assertTrue(manager.isLanguageReady(SourceLang.JA, true));
        assertEquals(total, manager.getTotalStorageBytes());

        assertTrue(manager.deleteModel(ModelManifest.ID_MANGA_OCR_VOCAB));
        // Deleting any one required model, here the vocab, makes both forms of the readiness check
        // report false.
        assertFalse(manager.isLanguageReady(SourceLang.JA));
        assertFalse(manager.isLanguageReady(SourceLang.JA, true));
        assertEquals(ModelManifest.ID_MANGA_OCR_VOCAB, manager.getMissingModels(SourceLang.JA).get(0).id);
    }

    private void serve(String path, int seed, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        File file = new File(served, path);
        // The isDirectory check lets a second file in an existing folder pass, because mkdirs
        // returns false when the folder already exists.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        Files.write(file.toPath(), bytes);
    }

    private String entryJson(String id, String fileName, String urls) throws Exception {
        File file = new File(served, "models/" + fileName);
        // The hash and size always come from the models/ copy, so the decoder's bad/ sources can
        // never match. The urls text is appended raw and must be empty or begin with a comma.
        return "{\"id\":\"" + id + "\",\"sha256\":\"" + ModelManager.computeSha256(file)
                + "\",\"sizeBytes\":" + file.length() + ",\"requiredForLangs\":[\"ja\"]" + urls + "}";
    }
}
