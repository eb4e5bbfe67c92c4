package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for ML Kit's com.google.mlkit.vision.text.Text: the recognized text of an image as
 * blocks, each with its lines (as text) and its bounding box in image pixels.
 */
public final class Text {
    private final String text;
    private final List<TextBlock> blocks;

    public Text(String text, List<TextBlock> blocks) {
        this.text = text;
        this.blocks = blocks;
    }

    /** All blocks, separated by newlines. */
    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static final class TextBlock {
        private final String text;
        private final Rect boundingBox;

        public TextBlock(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        /** The block's lines, separated by newlines. */
        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
