package com.melneria.picmix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays the user's side of a pick: a real image file handed back from the gallery, then the crop
 * screen that the activity started, run on its intent, with its result handed back.
 */
class Picker {

    static File imageFile(String name, int color, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour stays exact until the crop rewrites the file as JPEG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Answers the gallery request that the activity just started with a photo of one colour;
     * returns the crop request that follows.
     */
    static Intent answerGallery(Activity activity, int color) throws IOException {
        ShadowActivity shadow = shadowOf(activity);
        Intent gallery = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The colour in the name keeps picks of different colours in separate files.
        File photo = imageFile("photo" + color + ".png", color, 300, 200);
        // The gallery answers with a file: URI as the result data.
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The gallery result should make the activity start the crop screen; that request is
        // returned.
        return shadow.getNextStartedActivity();
    }

    /**
     * Runs the crop screen on the request and hands its result back.
     */
    static void answerCrop(Activity activity, Intent crop) {
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // create() is enough, since the crop stub does all its work and finishes inside onCreate.
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).create().get();
        // The crop's own code and intent go back, RESULT_CANCELED included when it failed.
        shadowOf(activity).receiveResult(crop, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());
    }

    static void pick(Activity activity, int color) throws IOException {
        answerCrop(activity, answerGallery(activity, color));
    }

    /**
     * True when each channel of the pixel is within 3 of the colour's (JPEG steps aside).
     */
    static boolean near(int pixel, int color) {
        // Shifts 0 to 24 cover blue, green, red and alpha, so alpha must match too.
        for (int shift = 0; shift <= 24; shift += 8) {
            if (Math.abs((pixel >> shift & 0xff) - (color >> shift & 0xff)) > 3) {
                return false;
            }
        }
        return true;
    }
}
