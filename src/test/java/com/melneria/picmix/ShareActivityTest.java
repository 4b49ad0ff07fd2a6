/*
 * Checks ShareActivity end to end. It opens on an ImageUri extra naming a 320-pixel square file. A
 * tap on share must start a chooser whose EXTRA_INTENT is an ACTION_SEND of type image/jpeg,
 * streaming the file Uri of that same path.
 */
package com.melneria.picmix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {

    @Test
    public void showsTheSavedImageAndSharesItAsJpeg() throws IOException {
        // The file holds PNG bytes under a .JPEG name. BitmapFactory decodes by content, so the
        // screen still shows the image at 320 pixels wide.
        File saved = Picker.imageFile("photo_mix1.JPEG", Color.GREEN, 320, 320);
        Intent intent = new Intent().putExtra("ImageUri", saved.getAbsolutePath());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        ImageView image = share.findViewById(R.id.shareImage);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        share.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, so the checks below unwrap it
        // first.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
