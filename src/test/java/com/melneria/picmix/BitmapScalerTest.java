/*
 * Checks BitmapScaler.scale in FIT mode on blank bitmaps. Each case scales by the smaller of the
 * two box-to-bitmap ratios, so the result fits the box and keeps its aspect ratio.
 */
package com.melneria.picmix;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapScalerTest {

    private static void assertFits(int width, int height, int boxWidth, int boxHeight, int expectedWidth, int expectedHeight) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap scaled = BitmapScaler.scale(bitmap, boxWidth, boxHeight, BitmapScaler.ScaleMode.FIT);
        assertEquals(expectedWidth, scaled.getWidth());
        assertEquals(expectedHeight, scaled.getHeight());
    }

    @Test
    public void fitKeepsTheAspectAndGrowsOrShrinksToTheTighterSide() {
        assertFits(1000, 1000, 1080, 1920, 1080, 1080);
        // 1080/2000 = 0.54 beats 1920/1000 = 1.92, giving 1080x540.
        assertFits(2000, 1000, 1080, 1920, 1080, 540);
        // 400/600 = 0.67 beats 1000/300 = 3.33, so the bitmap shrinks to 200x400.
        assertFits(300, 600, 1000, 400, 200, 400);
    }
}
