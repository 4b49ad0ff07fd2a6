/*
 * Blends two square-cropped pictures, drawing one at full opacity and the other over it at a
 * slider-chosen alpha, and saves the mixed area as a numbered JPEG. It starts from the two paths
 * passed by the combine button. Without them, the user picks image1 and then image2 from the
 * gallery (requests 1 and 2); each pick is copied into one shared temp file and cropped (requests
 * 3 and 4). blendBitmaps reads the alpha field, and normalOrder decides which bitmap is on top for
 * both the slider and the switch button. saveMix writes the mixLayout drawing cache through the
 * temp file into a DCIM folder, asks the media scanner to index it, and can open the share screen
 * before finishing.
 */
package com.melneria.picmix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MasterActivity extends Activity implements OnClickListener {

    ImageView mainImageView;

    /**
     * If either bitmap is still null, blendBitmaps catches the resulting exception and returns
     * null, which clears the image view.
     */
    Bitmap firstBitmap, secondBitmap;

    /**
     * Path from the most recent crop result; both slots share it.
     */
    String imagePath;

    /**
     * Square container sized in onCreate; saveMix saves its drawing cache, not the bitmaps
     * themselves.
     */
    RelativeLayout mixLayout;

    SeekBar alphaSeekBar;
    /**
     * Opacity of the top bitmap. It starts at 128 in onCreate and the slider progress is assigned
     * to it directly. Paint.setAlpha expects 0 to 255, so the slider range has to stay within
     * that.
     */
    int alpha;

    /**
     * Request code for the next gallery pick: 1 for image1, 2 for image2.
     */
    int pickRequest;
    private AdView adView;
    private ActivityHelper adManager;
    private int screenWidth, screenHeight;
    /**
     * When normalOrder is true, secondBitmap is the base and firstBitmap is drawn on top at alpha.
     * The save button sets shareAfterSave before calling saveMix.
     */
    private boolean shareAfterSave, normalOrder = true;
    /**
     * Gates the image2 button, so the second pick cannot start before the first crop has loaded.
     */
    boolean firstSelected = false;

    /**
     * One file for both picks. This works because each pick is copied and cropped before the next
     * pick can start.
     */
    static File tempFile;

    /**
     * The result is as wide as the wider input and as tall as the taller one. For example,
     * 1080x1080 and 900x1200 give 1080x1200. Both inputs are anchored at the top left, and any
     * area neither covers keeps the new bitmap's blank initial pixels. Any exception makes it
     * return null.
     */
    private Bitmap blendBitmaps(Bitmap bitmap1, Bitmap bitmap2) {

        Bitmap resBitmap = null;

        try {

            int width, height;

            width = bitmap1.getWidth() >= bitmap2.getWidth() ? bitmap1.getWidth() : bitmap2.getWidth();
            height = bitmap1.getHeight() >= bitmap2.getHeight() ? bitmap1.getHeight() : bitmap2.getHeight();

            // getConfig can return null for some bitmap formats, so ARGB_8888 is used then.
            Bitmap.Config config = bitmap1.getConfig();
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }

            resBitmap = Bitmap.createBitmap(width, height, config);

            Canvas c = new Canvas(resBitmap);

            c.drawBitmap(bitmap1, 0, 0, null);

            Paint paint = new Paint();

            // The alpha is read from the field, so callers update alpha before blending, as the
            // slider listener does.
            paint.setAlpha(this.alpha);

            c.drawBitmap(bitmap2, 0, 0, paint);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resBitmap;

    }

    /**
     * Same two-pass decode as on the picking screen, for example 3000x3000 to inSampleSize 4. Here
     * the result is fitted to the full screen size, with no margin.
     */
    private Bitmap loadScaledBitmap(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);

        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;

        int desiredWidth = 1000;
        int desiredHeight = 1000;

        int inSampleSize = 1;

        while ((actualHeight > desiredHeight) || (actualWidth > desiredWidth)) {
            actualHeight /= 2;
            actualWidth /= 2;
            inSampleSize *= 2;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampleSize;
        bmp = BitmapFactory.decodeFile(imagePath, decodeOptions);

        bmp = BitmapScaler.scale(bmp, screenWidth, screenHeight, BitmapScaler.ScaleMode.FIT);

        return bmp;

    }

    /**
     * The code picks the result branch: 3 loads the first bitmap and 4 loads the second and
     * blends.
     */
    private void startCrop(File tmpFile, int code) {

        Intent intent = new Intent(this, CropImage.class);

        intent.putExtra("image-path", tmpFile.getPath());
        intent.putExtra("scale", true);

        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);

        startActivityForResult(intent, code);
    }

    /**
     * Reads until end of stream (-1) and leaves both streams open for the caller to close.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    private void readScreenSize() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        try {
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } catch (Exception ignored) {
        }

    }

    /**
     * Uses the same folder and file name as the picking screen's first temp file, and falls back
     * to private storage when external storage is not mounted.
     */
    private void initTempFile() {
        final String state = Environment.getExternalStorageState();
        final String STORAGE_PATH = Environment.getExternalStorageDirectory().toString();
        new File(STORAGE_PATH + "/" + getString(R.string.app_name) + "/temp").mkdirs();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            tempFile = new File(STORAGE_PATH + "/" + getString(R.string.app_name) + "/temp/", "img_temp.jpg");
        } else {
            tempFile = new File(getFilesDir(), "img_temp.jpg");
        }
    }

    protected void saveMix() {

        // The cache must be enabled before getDrawingCache renders the layout. Every exit below
        // disables it again.
        mixLayout.setDrawingCacheEnabled(true);
        Bitmap b = mixLayout.getDrawingCache(true);

        try {
            // JPEG quality 90 goes to the temp file first; copyFile then moves the bytes to the
            // final name.
            FileOutputStream out = new FileOutputStream(tempFile);
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed save keeps the mixer open, with no share screen.
            mixLayout.setDrawingCacheEnabled(false);
            Toast.makeText(this, "Save failed", Toast.LENGTH_SHORT).show();
            return;
        }


        // The stored counter is incremented before it is used, so the first save is photo_mix1 and
        // the next photo_mix2. The count survives restarts.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int count = prefs.getInt("count", 0);
        Editor edit = prefs.edit();
        edit.putInt("count", ++count);
        edit.apply();


        String name = "photo_mix" + count;
        final String state = Environment.getExternalStorageState();
        final String STORAGE_PATH = Environment.getExternalStorageDirectory().toString();
        new File(STORAGE_PATH + "/" + getString(R.string.app_name) + "/DCIM").mkdirs();
        File image;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            image = new File(STORAGE_PATH + "/" + getString(R.string.app_name) + "/DCIM/" + name + ".JPEG");
        } else {
            // Without mounted storage the name has no counter, so each save in private storage
            // replaces the previous one.
            image = new File(getFilesDir(), "photo_mix");
        }

        try {
            copyFile(tempFile, image);
        } catch (IOException e) {
            e.printStackTrace();
            mixLayout.setDrawingCacheEnabled(false);
            Toast.makeText(this, "Save failed", Toast.LENGTH_SHORT).show();
            return;
        }


        // close layout cache
        mixLayout.setDrawingCacheEnabled(false);

        Toast toast = Toast.makeText(this, "Save to : " + getString(R.string.app_name), Toast.LENGTH_SHORT);
        toast.show();

        // we need to refresh ( add to media store )

        try {

            // Before Android 4.4 a MEDIA_MOUNTED broadcast for DCIM triggers a rescan; later
            // versions scan just the saved path. Any exception here is only logged, so the save
            // still counts as done.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
                        .parse("file://"
                                + Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))));

            else {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{image.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // open share scene automatically
        if (shareAfterSave) {
            Intent shareIntent = new Intent(this, ShareActivity.class);

            // The share screen gets the saved file's absolute path under the ImageUri key.
            shareIntent.putExtra("ImageUri", image.getAbsolutePath());

            startActivity(shareIntent);
        }
        adManager.showAd();
        // Reached only after a successful copy, so the mixer closes whether or not the share
        // screen opened.
        finish();
    }

    /**
     * Overwrites dst. Copying stops when read returns 0 or -1, and try-with-resources closes both
     * files even when a read or write fails.
     */
    public void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public void pickImage() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // pickRequest decides whether the result is routed to case 1 or case 2.
        startActivityForResult(galleryIntent, pickRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        Bitmap b;
        switch (requestCode) {

            // Both pick branches write into the same tempFile; only the crop request code, 3 or 4,
            // tells them apart.
            case 1:
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     FileOutputStream out = new FileOutputStream(tempFile)) {
                    copyStream(in, out);

                    startCrop(tempFile, 3);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "could not open the image!", Toast.LENGTH_SHORT).show();
                }

                break;
            case 2:
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     FileOutputStream out = new FileOutputStream(tempFile)) {
                    copyStream(in, out);

                    startCrop(tempFile, 4);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "could not open the image!", Toast.LENGTH_SHORT).show();
                }

                break;
            // Shows the first picture alone and enables the image2 button. A result without a path
            // leaves imagePath null and changes nothing else.
            case 3:

                imagePath = data.getStringExtra("image-path");

                if (imagePath == null) {
                    return;
                }

                b = loadScaledBitmap(imagePath);
                firstBitmap = b;
                mainImageView.setImageBitmap(firstBitmap);
                firstSelected = true;
                Toast.makeText(this, "Now Select image2 !", Toast.LENGTH_SHORT).show();

                break;

            // Draws secondBitmap as the base with firstBitmap on top, the order that normalOrder
            // true means, and shows the slider.
            case 4:
                imagePath = data.getStringExtra("image-path");

                if (imagePath == null) {
                    return;
                }

                b = loadScaledBitmap(imagePath);
                secondBitmap = b;

                b = blendBitmaps(secondBitmap, firstBitmap);
                mainImageView.setImageBitmap(b);
                alphaSeekBar.setVisibility(View.VISIBLE);
                adManager.showAd();
                break;

        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.image1:
                pickRequest = 1;
                pickImage();

                break;
            case R.id.image2:
                // Without a loaded first image, a toast is shown and no picker opens.
                if (firstSelected) {
                    pickRequest = 2;
                    pickImage();
                } else {
                    Toast.makeText(this, "please select image1 first !", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.switchbtn:

                // Each press flips normalOrder and redraws in the order that it sets, the order
                // the slider draws too.
                if (normalOrder) {
                    mainImageView.setImageBitmap(blendBitmaps(firstBitmap, secondBitmap));
                    normalOrder = false;
                } else {
                    mainImageView.setImageBitmap(blendBitmaps(secondBitmap, firstBitmap));
                    normalOrder = true;
                }

                break;
            case R.id.savebtn:

                // Set before saveMix, whose branch that opens the share screen reads it.
                shareAfterSave = true;
                saveMix();

                break;

        }

    }

    /**
     * readScreenSize runs first because the layout size and loadScaledBitmap both use the screen
     * dimensions, and initTempFile runs before any pick. The slider stays hidden until both
     * bitmaps exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);

        readScreenSize();
        initTempFile();
        adManager = new ActivityHelper(MasterActivity.this);
        this.adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
        findViewById(R.id.image1).setOnClickListener(this);
        findViewById(R.id.image2).setOnClickListener(this);
        mainImageView = findViewById(R.id.mainImage);

        alphaSeekBar = findViewById(R.id.mseek);
        alphaSeekBar.setVisibility(View.GONE);
        // Starts about half transparent: 128 of 255.
        alpha = 128;
        alphaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // Only the alpha changes here; the current normalOrder keeps the same picture on
                // top as the switch button left it.
                alpha = progress;

                if (normalOrder) {
                    mainImageView.setImageBitmap(blendBitmaps(secondBitmap, firstBitmap));
                } else {
                    mainImageView.setImageBitmap(blendBitmaps(firstBitmap, secondBitmap));
                }

            }
        });

        mixLayout = findViewById(R.id.mlayout);

        findViewById(R.id.switchbtn).setOnClickListener(this);
        findViewById(R.id.savebtn).setOnClickListener(this);

        // setup layout size

        LayoutParams params = new LayoutParams(screenWidth, screenWidth);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // The mix area is screenWidth square, for example 1080x1080 on a 1080x1920 screen, centred
        // in its parent. saveMix captures exactly this area.
        mixLayout.setLayoutParams(params);

        // Combine passes both cropped paths; they load as the image1 and image2 results do.
        String firstPath = getIntent().getStringExtra("ImageUri1");
        String secondPath = getIntent().getStringExtra("ImageUri2");
        // Without both extras, only a toast appears, and the image buttons start the pick flow.
        if (firstPath != null && secondPath != null) {
            firstBitmap = loadScaledBitmap(firstPath);
            secondBitmap = loadScaledBitmap(secondPath);
            firstSelected = true;
            mainImageView.setImageBitmap(blendBitmaps(secondBitmap, firstBitmap));
            alphaSeekBar.setVisibility(View.VISIBLE);
        } else
            Toast.makeText(this, "Please select image1 first", Toast.LENGTH_SHORT).show();


    }

    /**
     * The ad view is released here and is paused and resumed in the hooks below. The null checks
     * guard the case where onCreate did not get as far as finding it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.adView != null) {
            this.adView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.adView != null) {
            this.adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
        if (adManager != null) {
            adManager.resume();
        }
    }
}
