/*
 * Walks a first start through the five onboarding steps under Robolectric, with a local
 * chat-completions server and a local model file server for the JA pack. The test clicks the
 * page's own buttons and answers the system requests as MainActivity receives them. It checks each
 * step's status chip and, at the end, the saved key, URL, model and completed flag, and that the
 * main layout has replaced onboarding. Both servers are started before the test and closed after
 * it.
 */
package com.velvevex;

import static com.velvevex.AppRig.find;
import static com.velvevex.AppRig.launch;
import static com.velvevex.AppRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.velvevex.core.SourceLang;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Files;

import app.ui.StatusChip;
import app.ui3.HomePage;
import onboarding.OnboardingPage;
import standin.ChatCompletionsServer;
import standin.ModelFileServer;

/** Onboarding as a first start shows it: pages, permissions, provider, JA pack, finish. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    App app;
    ChatCompletionsServer chat;
    ModelFileServer files;

    @Before
    public void startUp() throws Exception {
        app = AppRig.app();
        // Port 0 picks a free port. The second argument is the API key the server accepts.
        chat = new ChatCompletionsServer(0, "sk-standin");
        chat.start();
        // The JA pack download on step 5 fetches from this temporary directory.
        files = AppRig.serveJaPack(app, Files.createTempDirectory("served").toFile());
    }

    @After
    public void stop() throws Exception {
        chat.close();
        files.close();
    }

    @Test
    public void firstStartWalksTheOnboardingToTheMainLayout() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        OnboardingPage page = activity.onboarding;
        // Step 1 of 5 hides both skip and prev.
        assertEquals("1 / 5", page.stepIndicator.getText().toString());
        assertEquals(View.GONE, page.skipButton.getVisibility());
        assertEquals(View.GONE, page.prevButton.getVisibility());
        // Next goes to step 2, skip to step 3, and prev back to step 2.
        page.nextButton.performClick();
        page.skipButton.performClick();
        page.prevButton.performClick();
        assertEquals("2 / 5", page.stepIndicator.getText().toString());

        // Overlay: the system page comes back through 3102 and the chip is refreshed.
        page.overlayAction.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // A result code of 0 is RESULT_CANCELED. The chip still turns OK, because it reflects the
        // overlay check and not the result.
        activity.onActivityResult(3102, 0, null);
        assertEquals(StatusChip.ChipStatus.OK, page.overlayStatus.status);

        // Notifications: the permission answer reaches the slot MainActivity reads.
        page.nextButton.performClick();
        page.notificationAction.performClick();
        assertEquals(3103, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The chip stays WARNING while the permission request is unanswered.
        assertEquals(StatusChip.ChipStatus.WARNING, page.notificationStatus.status);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(3103, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertEquals(StatusChip.ChipStatus.OK, page.notificationStatus.status);

        // Provider: no key → error; fetch the stand-in's models, pick one, test the connection.
        page.nextButton.performClick();
        // Waits for the prefilled URL so the value set next is not overwritten by the page's own
        // load.
        until(() -> page.baseUrlInput.getText().length() > 0);
        page.baseUrlInput.setText(chat.baseUrl());
        // The model is cleared and no key is given, so the test fails with the no-key error before
        // any request is sent.
        page.modelInput.setText("");
        page.testButton.performClick();
        assertEquals(app.getString(R.string.error_no_api_key), page.testResult.getText().toString());
        page.apiKeyInput.setText("sk-standin");
        page.fetchModelsButton.performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((View) find(sheet.getWindow().getDecorView(), "standin-reasoner").getParent()).performClick();
        assertEquals("standin-reasoner", page.modelInput.getText().toString());
        // Picking a model closes the sheet.
        assertFalse(sheet.isShowing());
        page.testButton.performClick();
        until(() -> !page.testing);
        assertEquals(StatusChip.ChipStatus.OK, page.testResult.status);
        assertTrue(page.testResult.getText().toString().matches("Connected in \\d+ ms"));

        // JA pack from the model file stand-in, checked against the manifest's hashes.
        page.nextButton.performClick();
        // Next from step 4 reaches the last step.
        assertEquals("5 / 5", page.stepIndicator.getText().toString());
        page.downloadButton.performClick();
        until(() -> page.jaPackStatus.status == StatusChip.ChipStatus.OK);
        assertEquals(app.getString(R.string.installed), page.jaPackStatus.getText().toString());
        assertTrue(app.modelManager.isLanguageReady(SourceLang.JA));
        // One request for each of the four JA pack files.
        assertEquals(4, files.requests().size());

        // Finish: saved key, URL and model, completed flag, main layout.
        page.nextButton.performClick();
        // Next on the last step finishes onboarding. The flag is awaited because finishing saves
        // first.
        until(() -> activity.started);
        assertNull(activity.onboarding);
        assertTrue(activity.currentScreen instanceof HomePage);
        assertTrue(app.settings.isOnboardingCompleted());
        assertEquals("sk-standin", app.secureStore.getApiKey());
        assertEquals(chat.baseUrl(), app.settings.getBaseUrl());
        assertEquals("standin-reasoner", app.settings.getModel());
        // The main layout's root is now the first child of the activity's content view.
        assertSame(activity.contentLayout.root, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }
}
