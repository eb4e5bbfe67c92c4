package com.google.mlkit.vision.text;

/**
 * Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition: hands out recognizers that
 * run Debian's tesseract instead of ML Kit's on-device model.
 */
public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TesseractRecognizer(options.getTesseractLanguage());
    }
}
