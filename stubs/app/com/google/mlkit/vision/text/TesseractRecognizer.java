/*
 * process queues recognize on a single daemon thread and completes the returned task with either
 * the Text or the thrown exception. recognize rotates the bitmap upright, writes it to a temporary
 * PNG, runs tesseract and passes the TSV output to parseTsv. parseTsv groups word rows by block
 * and paragraph into blocks, and by line number into newline-joined lines.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's on-device text recognizer: writes the image to a PNG, runs
 * `tesseract <png> stdout -l <lang> tsv` (Debian's tesseract-ocr) and groups the words it reads
 * into lines (tesseract's line number) and blocks (tesseract's paragraph), each block with its
 * box in image pixels. Like ML Kit it works on its own thread and completes the returned Task.
 */
final class TesseractRecognizer implements TextRecognizer {
    private final String language;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tesseract");
        thread.setDaemon(true);
        return thread;
    });

    TesseractRecognizer(String language) {
        this.language = language;
    }

    @Override
    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        worker.execute(() -> {
            Text text;
            try {
                text = recognize(image);
            } catch (Exception e) {
                source.setException(e);
                return;
            }
            source.setResult(text);
        });
        return source.getTask();
    }

    @Override
    public void close() {
        worker.shutdown();
    }

    private Text recognize(InputImage image) throws IOException, InterruptedException {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        File png = File.createTempFile("mlkit-standin", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Unlike ML Kit, this needs a tesseract binary on the PATH with the language's data
            // installed, and a non-zero exit fails the task with IOException.
            ProcessBuilder command = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "-l", language, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            // One OpenMP thread: on a busy machine tesseract's spinning threads take seconds per image.
            command.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = command.start();
            String tsv;
            try (InputStream in = process.getInputStream()) {
                tsv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int exit = process.waitFor();
            if (exit != 0) {
                throw new IOException("tesseract exited with " + exit);
            }
            return parseTsv(tsv);
        } finally {
            png.delete();
        }
    }

    /** Columns: level page block par line word left top width height conf text; level 5 is a word. */
    static Text parseTsv(String tsv) {
        Map<String, Map<String, List<String[]>>> blocks = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cols = row.split("\t", -1);
            if (cols.length < 12 || !"5".equals(cols[0]) || cols[11].trim().isEmpty()) {
                continue;
            }
            blocks.computeIfAbsent(cols[2] + "/" + cols[3], k -> new LinkedHashMap<>())
                    .computeIfAbsent(cols[4], k -> new ArrayList<>())
                    .add(cols);
        }
        List<Text.TextBlock> textBlocks = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (Map<String, List<String[]>> lines : blocks.values()) {
            StringBuilder blockText = new StringBuilder();
            Rect blockBox = null;
            for (List<String[]> words : lines.values()) {
                StringBuilder lineText = new StringBuilder();
                Rect lineBox = null;
                for (String[] word : words) {
                    int left = Integer.parseInt(word[6]);
                    int top = Integer.parseInt(word[7]);
                    Rect box = new Rect(left, top, left + Integer.parseInt(word[8]), top + Integer.parseInt(word[9]));
                    if (lineBox == null) {
                        lineBox = box;
                    } else {
                        lineBox.union(box);
                    }
                    if (lineText.length() > 0) {
                        lineText.append(' ');
                    }
                    lineText.append(word[11].trim());
                }
                if (blockBox == null) {
                    blockBox = new Rect(lineBox);
                } else {
                    blockBox.union(lineBox);
                }
                if (blockText.length() > 0) {
                    blockText.append('\n');
                }
                blockText.append(lineText);
            }
            textBlocks.add(new Text.TextBlock(blockText.toString(), blockBox));
            if (all.length() > 0) {
                all.append('\n');
            }
            all.append(blockText);
        }
        return new Text(all.toString(), textBlocks);
    }
}
