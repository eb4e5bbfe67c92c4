package com.velvevex;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SmokeTest {
    @Test
    public void resourcesAndPixels() {
        assertEquals("Settings", RuntimeEnvironment.getApplication().getString(R.string.nav_settings));
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.RED);
        assertEquals(Color.RED, b.getPixel(1, 1));
    }
}
