/*
 * An entry of nl's sorted array; ll hands these out while it walks the array.
 */
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import java.util.Map;

public interface kl extends Map.Entry {
}
