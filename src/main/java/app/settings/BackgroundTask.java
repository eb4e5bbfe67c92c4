/*
 * Runs one of two jobs for the settings page off the calling thread, chosen by mode, and hands the
 * outcome to AppExecutors.runOnMain. Mode 0 times inference on an installed model. It falls back
 * to OcrSettingsPanel.runBenchmark when no model file exists or anything fails. Every other
 * mode lists launchable apps other than this one, marks the whitelisted ones and sorts the list
 * before handing it on.
 */
package app.settings;

import ai.onnxruntime.OrtSession;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.velvevex.App;
import com.velvevex.model.ModelManager;

import app.concurrent.AppExecutors;
import app.norlalia.OnnxRuntimeHelper;
import app.ui2.DispatchRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final OcrSettingsPanel owner;
    public final App app;

    public BackgroundTask(OcrSettingsPanel owner, App app, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.app = app;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Benchmark the installed model, or fall back to a CPU estimate.
                OrtSession session = null;
                // getMangaOcrEncoderFile is preferred, and the detector model is used only when it
                // returns null. A missing app or manager leaves no file, which leads straight to
                // the CPU estimate.
                ModelManager modelManager = app != null ? app.modelManager : null;
                File modelFile;
                if (modelManager != null) {
                    modelFile = modelManager.getMangaOcrEncoderFile();
                    if (modelFile == null) {
                        modelFile = modelManager.getDetectorModelFile();
                    }
                } else {
                    modelFile = null;
                }
                String name;
                OnnxRuntimeHelper.ProbeResult result;
                if (modelFile != null && modelFile.isFile()) {
                    name = modelFile.getName();
                    try {
                        session = OnnxRuntimeHelper.createSession(modelFile, true);
                        // Always three timed runs after one untimed warm-up, which keeps first-run
                        // cost out of the average.
                        int runs = Math.max(1, 3);
                        // Warm-up run, not counted.
                        OnnxRuntimeHelper.measureInferenceTime(session);
                        long minMs = Long.MAX_VALUE;
                        int count = 0;
                        long totalMs = 0L;
                        long maxMs = 0L;
                        for (int i = 0; i < runs; i++) {
                            long elapsed = OnnxRuntimeHelper.measureInferenceTime(session);
                            // A negative time is skipped and not counted, so the average covers
                            // only valid runs.
                            if (elapsed >= 0L) {
                                totalMs += elapsed;
                                if (elapsed < minMs) {
                                    minMs = elapsed;
                                }
                                if (elapsed > maxMs) {
                                    maxMs = elapsed;
                                }
                                count++;
                            }
                        }
                        // With no valid runs the result is 0.0 with the flag false, which avoids
                        // dividing by zero.
                        if (count == 0) {
                            result = new OnnxRuntimeHelper.ProbeResult(0.0, false);
                        } else {
                            double average = (double) totalMs / count;
                            // The flag is true when the average exceeds 250. Runs of 200, 300 and
                            // 310 average 270 and set it; runs of 200, 250 and 250 average about
                            // 233 and do not.
                            result = new OnnxRuntimeHelper.ProbeResult(average, average > 250.0);
                        }
                    } catch (Throwable e) {
                        result = OcrSettingsPanel.runBenchmark();
                        name = "CPU \u7b97\u529b\u57fa\u51c6";
                    } finally {
                        // Runs on every path, including when createSession threw and session is
                        // still null.
                        OnnxRuntimeHelper.closeSessionQuietly(session);
                    }
                } else {
                    result = OcrSettingsPanel.runBenchmark();
                    name = "CPU \u7b97\u529b\u4f30\u7b97\uff08\u672a\u5b89\u88c5 ONNX \u6a21\u578b\uff09";
                }
                // Result and label are handed to runOnMain with the owner, so this thread touches
                // no view.
                AppExecutors.runOnMain(new app.task.ThreeArgRunnable(owner, result, name, 15));
                break;
            }
            default: {
                // Collect launchable apps other than this one, marking whitelisted packages.
                Set<String> whitelist = app != null && app.settings != null
                        ? new LinkedHashSet<>(app.settings.getWhitelistPackages())
                        : new LinkedHashSet<>();
                // The whitelist was copied into a new set above. Without an app or settings it is
                // empty and no entry is marked.
                PackageManager packageManager = owner.ui.context.getPackageManager();
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                String ownPackage = owner.ui.context.getPackageName();
                Set<String> seen = new LinkedHashSet<>();
                ArrayList entries = new ArrayList<>();
                if (activities != null) {
                    for (ResolveInfo info : activities) {
                        if (info != null) {
                            ActivityInfo activityInfo = info.activityInfo;
                            if (activityInfo == null) {
                                continue;
                            }
                            String packageName = activityInfo.packageName;
                            // seen.add returns false for a package already taken. A package with
                            // several launcher activities therefore yields one entry, from the
                            // first activity returned, and this app's own package is never listed.
                            if (packageName != null && !packageName.equals(ownPackage) && seen.add(packageName)) {
                                CharSequence label = info.loadLabel(packageManager);
                                // A null or empty label falls back to the package name.
                                String title = label != null && label.length() > 0 ? label.toString() : packageName;
                                entries.add(new OcrSettingsPanel.ProviderDraft(packageName, title, whitelist.contains(packageName)));
                            }
                        }
                    }
                }
                // Sorted by two keys, the second breaking ties in the first, before the list goes
                // to the main thread.
                Collections.sort(entries,
                        Comparator.comparing(new app.common.KindedFunction(2)).thenComparing(new app.common.KindedFunction(3)));
                AppExecutors.runOnMain(new DispatchRunnable(16, owner, entries));
                break;
            }
        }
    }
}
