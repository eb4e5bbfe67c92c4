package com.google.mlkit.vision.text;

/**
 * Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizerOptionsInterface: the script a
 * recognizer reads, here as the tesseract language it is handed to.
 */
public interface TextRecognizerOptionsInterface {
    String getTesseractLanguage();
}
