/*
 * Lets the user pick two pictures from the gallery, crop each to a square and show it as a round
 * thumbnail on its button, then hands both cropped paths to the mixing screen. A tap on either
 * image button stores its slot in pendingRequest, checks read permission and opens the picker. The
 * pick result (request 1 or 2) is copied into that slot's temp file and sent to the crop screen
 * (request 3 or 4). The crop screen's result path is stored and drawn. Combine opens
 * MasterActivity only once both paths are set, and onDestroy deletes the temp files.
 */
package com.melneria.picmix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements OnClickListener {

    /**
     * Buttons that show each slot's round thumbnail; onActivityResult replaces their images after
     * a crop.
     */
    ImageButton image1Button, image2Button;

    /**
     * Cropped image paths from the crop results. Each stays null until its slot's crop returns a
     * path, and both the combine check and onResume test them.
     */
    String firstImagePath, secondImagePath;

    Intent galleryIntent;

    /**
     * Set to the newest screen in onCreate. onDestroy clears it only while it still refers to the
     * instance being destroyed, so an older instance's destroy cannot wipe a newer one.
     */
    static MainActivity activeInstance;
    /**
     * Request code for the next gallery pick: 1 for the first slot, 2 for the second. It is kept
     * in a field because the pick may run later, from the permission callback.
     */
    int pendingRequest = 1;
    /**
     * Separate files for the two slots, so a second pick never overwrites the first slot's copy
     * before it is cropped.
     */
    static File firstTempFile, secondTempFile;
    private ActivityHelper adManager;
    /**
     * Filled by readScreenSize in onCreate; loadScaledBitmap reads them.
     */
    private int screenWidth, screenHeight;

    /**
     * Masks the bitmap to a circle and strokes a ring of the given colour (ARGB int) around it,
     * leaving an 8 px transparent margin on every side. The radius is half the
     * shorter side, so a 220x220 input gives a 236x236 result with radius 110 centred at
     * (118,118).
     */
    public static Bitmap makeCircularBitmap(Bitmap bitmap, int color) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // For a non-square input the circle uses the shorter half, so the ends of the longer side
        // are cut off.
        int radius = Math.min(h / 2, w / 2);

        int resultWidth = w + 16;
        int resultHeight = h + 16;

        Bitmap result = Bitmap.createBitmap(resultWidth, resultHeight, Config.ARGB_8888);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);

        Canvas c = new Canvas(result);
        // Starts fully transparent, so everything outside the circle stays see-through in the
        // result.
        c.drawARGB(0, 0, 0, 0);

        p.setStyle(Paint.Style.FILL);

        // The fill uses the Paint's default opaque colour. Only its alpha matters, because the
        // next draw keeps the bitmap just where this circle is opaque.
        c.drawCircle(w / 2 + 8, h / 2 + 8, radius, p);

        // SRC_IN keeps each bitmap pixel only where the destination (the filled circle) already
        // has coverage.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        c.drawBitmap(bitmap, 8, 8, p);

        // The xfermode is cleared so the ring draws normally over both the picture and the
        // transparent margin.
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(5);

        c.drawCircle(w / 2 + 8, h / 2 + 8, radius, p);

        return result;
    }

    /**
     * Decodes twice. The first pass only reads the bounds. The sample size then doubles until both
     * sides are at most 1000 px. For example, 4000x3000 halves to 2000x1500 and then 1000x750,
     * giving inSampleSize 4. The subsampled decode is then fitted to the screen, 80 px smaller on
     * each axis.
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

        bmp = BitmapScaler.scale(bmp, screenWidth - 80, screenHeight- 80, BitmapScaler.ScaleMode.FIT);

        return bmp;

    }

    /**
     * Request code 3 routes the crop result to the first slot. The equal aspectX and aspectY
     * extras ask for a square crop box.
     */
    private void startCropFirst(File tmpFile) {

        Intent intent = new Intent(this, CropImage.class);

        intent.putExtra("image-path", tmpFile.getPath());
        intent.putExtra("scale", true);

        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);

        startActivityForResult(intent, 3);
    }

    /**
     * Copies until read reports end of stream (-1). It closes neither stream; the caller owns
     * both.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Same as startCropFirst, but request code 4 routes the result to the second slot.
     */
    private void startCropSecond(File tmpFile) {

        Intent intent = new Intent(this, CropImage.class);

        intent.putExtra("image-path", tmpFile.getPath());
        intent.putExtra("scale", true);

        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);

        startActivityForResult(intent, 4);
    }

    /**
     * Must run before any loadScaledBitmap call, which uses these sizes as its fitting bounds.
     */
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
     * Creates an app-named temp folder on external storage and uses it when storage is mounted;
     * otherwise the app's private files directory holds both temp files.
     */
    private void initTempFiles() {
        final String state = Environment.getExternalStorageState();
        final String STORAGE_PATH = Environment.getExternalStorageDirectory().toString();
        new File(STORAGE_PATH + "/" + getString(R.string.app_name) + "/temp").mkdirs();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            firstTempFile = new File(STORAGE_PATH + "/" + getString(R.string.app_name) + "/temp/", "img_temp.jpg");
            secondTempFile = new File(STORAGE_PATH + "/" + getString(R.string.app_name) + "/temp/", "img_temp1.jpg");
        } else {
            firstTempFile = new File(getFilesDir(), "img_temp.jpg");
            secondTempFile = new File(getFilesDir(), "img_temp1.jpg");
        }
    }

    /**
     * Opens the system details page for this package, where the user can grant the storage
     * permission after declining it.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                .fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The request code is pendingRequest, so the result comes back to onActivityResult under the
     * slot that was tapped.
     */
    public void pickImage() {
        galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(galleryIntent, pendingRequest);
    }

    /**
     * On Android 6.0 and later without read permission, it explains through the dialog if a
     * rationale is due, or requests permission with code 112, which onRequestPermissionsResult
     * answers. Older versions, or a granted permission, go straight to the picker.
     */
    public void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showPermissionDialog();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 112);
            }
        } else
            pickImage();
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so only its two buttons close
     * it. The settings button first opens the app settings page.
     */
    public void showPermissionDialog() {
        final Dialog dialog = new Dialog(MainActivity.this, R.style.alert_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        dialog.setCancelable(false);
        dialog.findViewById(R.id.btn_permission_dialog_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.btn_permission_dialog_setting).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Any result other than RESULT_OK, such as backing out of the picker or the crop screen,
     * leaves all state as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {

            case 1:

                // The picked content URI need not be a file path; copying it into the temp
                // file gives the crop activity a real path. Both streams close on every path.
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     FileOutputStream fileOutputStream = new FileOutputStream(firstTempFile)) {
                    copyStream(in, fileOutputStream);

                    startCropFirst(firstTempFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "could not open the image!", Toast.LENGTH_SHORT).show();
                }

                break;
            // The second slot copies into secondTempFile and crops with request 4. A missing
            // result Intent or an unreadable URI ends in the catch and its toast, as in the first
            // slot.
            case 2:

                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     FileOutputStream fileOutputStream = new FileOutputStream(secondTempFile)) {
                    copyStream(in, fileOutputStream);

                    startCropSecond(secondTempFile);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "could not open the image!", Toast.LENGTH_SHORT).show();
                }

                break;

            // A crop result with no path still sets firstImagePath to null, so combine stays
            // hidden until this slot is picked again.
            case 3:
                firstImagePath = data.getStringExtra("image-path");

                if (firstImagePath == null) {
                    return;
                }

                Bitmap b = null;
                b = loadScaledBitmap(firstImagePath);

                // Centre-crops to exactly 220x220, so makeCircularBitmap returns a 236x236 round
                // image.
                b = ThumbnailUtils.extractThumbnail(b, 220, 220);

                // make bitmap circular
                b = makeCircularBitmap(b, Color.WHITE);

                image1Button.setImageBitmap(b);

                break;

            // Mirrors case 3 for the second slot and its button.
            case 4:
                secondImagePath = data.getStringExtra("image-path");

                if (secondImagePath == null) {
                    return;
                }
                Bitmap c = null;
                c = loadScaledBitmap(secondImagePath);

                c = ThumbnailUtils.extractThumbnail(c, 220, 220);

                // make cropped bitmap circular
                c = makeCircularBitmap(c, Color.WHITE);

                image2Button.setImageBitmap(c);

                break;

        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.image1:
                // The slot is recorded before the permission check because the picker may open
                // only later, from the permission callback.
                pendingRequest = 1;
                checkStoragePermission();
                break;
            case R.id.image2:
                pendingRequest = 2;
                checkStoragePermission();
                break;
            // The first image is checked before the second, so the toast names the first missing
            // slot. The extras carry the cropped file paths.
            case R.id.combine:

                String text = null;

                if (firstImagePath == null) {
                    text = "please select first image!";
                } else if (secondImagePath == null) {
                    text = "please select second image!";
                }

                if (text != null) {
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                    return;
                }

                Intent intent = new Intent(getBaseContext(), MasterActivity.class);

                intent.putExtra("ImageUri1", firstImagePath);
                intent.putExtra("ImageUri2", secondImagePath);

                startActivity(intent);

                adManager.showAd();
                break;
        }

    }

    /**
     * Screen size and temp files are set up before the click listeners are attached, so no pick
     * can run without them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        adManager = new ActivityHelper(MainActivity.this);

        readScreenSize();
        initTempFiles();
        activeInstance = this;

        image1Button = findViewById(R.id.image1);
        image1Button.setOnClickListener(this);

        image2Button = findViewById(R.id.image2);
        image2Button.setOnClickListener(this);

        findViewById(R.id.combine).setOnClickListener(this);

    }

    /**
     * Deletes both temp copies, but not the cropped files named by the stored paths.
     */
    @Override
    protected void onDestroy() {
        if (firstTempFile.exists())
            firstTempFile.delete();
        if (secondTempFile.exists())
            secondTempFile.delete();
        // Releases the destroyed screen, so its views and bitmaps can be freed.
        if (activeInstance == this)
            activeInstance = null;
        super.onDestroy();
    }

    /**
     * The map is prefilled with GRANTED, and the real results overwrite it. A denial of read
     * storage (grantResults DENIED) leads to the dialog, while an empty result, as from an
     * interrupted request, leaves GRANTED and opens the picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Map<String, Integer> perms = new HashMap<>();
        perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }
        switch (requestCode) {
            case 112:
                // pickImage reuses pendingRequest, so the slot tapped before the permission prompt
                // still gets the image.
                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    pickImage();
                else
                    showPermissionDialog();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Returning results arrive before onResume, so the combine button appears as soon as the
     * second crop returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adManager.resume();

        if (firstImagePath != null && secondImagePath != null)
            findViewById(R.id.combine).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.combine).setVisibility(View.GONE);

    }
}
