/*
 * Small working replacement for the simple-crop-image library's CropImage, which no registry here
 * serves; written from PicMix's calls. It takes the extras "image-path", "aspectX" and "aspectY"
 * ("scale" is accepted and has nothing to do, as the crop keeps the image's own pixels), cuts the
 * largest centred rectangle of that aspect out of the image, writes it back to the same path as a
 * JPEG and returns RESULT_OK with "image-path". It shows no crop frame to drag.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("image-path");
        int aspectX = getIntent().getIntExtra("aspectX", 1);
        int aspectY = getIntent().getIntExtra("aspectY", 1);

        Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
        if (source != null) {
            int width = source.getWidth();
            int height = width * aspectY / aspectX;
            if (height > source.getHeight()) {
                height = source.getHeight();
                width = height * aspectX / aspectY;
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                    (source.getHeight() - height) / 2, width, height);

            // Any failure leaves the default result, RESULT_CANCELED.
            try (FileOutputStream out = new FileOutputStream(path)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
                setResult(RESULT_OK, new Intent().putExtra("image-path", path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
