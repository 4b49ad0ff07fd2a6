/*
 * Drives the home screen MainActivity under Robolectric with native graphics, starting a fresh
 * activity for each test in startHome. Picking goes through tapAndGrant, which answers request
 * code 112 with a grant, and through Picker, which answers the gallery and crop screens the
 * activity starts. The tests then read thumbnails, toasts, started intents, the static temp files
 * and "Ads" log lines. Ad behaviour is seen only through those log messages, so logged ties each
 * test to their exact text.
 */
package com.melneria.picmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startHome() {
        // setup() takes the activity through create, start and resume, so the banner request and
        // the hidden combine button are already in place when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static boolean logged(String message) {
        // Searches every message Robolectric captured under the tag "Ads" for an exact match, so
        // any change to the log text fails the ad checks.
        return ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.equals(message));
    }

    /**
     * Taps the slot's button and grants the storage request, which opens the gallery.
     */
    private void tapAndGrant(int button) {
        activity.findViewById(button).performClick();
        // The activity must ask for storage with code 112, the same code the next line answers.
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(112, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private void pickInto(int button, int color) throws IOException {
        tapAndGrant(button);
        Picker.pick(activity, color);
    }

    private String toastAfterCombine() {
        activity.findViewById(R.id.combine).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startShowsImageButtonsAndBannerWithCombineHidden() {
        assertNotNull(activity.findViewById(R.id.image1));
        assertNotNull(activity.findViewById(R.id.image2));
        assertNotNull(activity.findViewById(R.id.adView));
        assertEquals(View.GONE, activity.findViewById(R.id.combine).getVisibility());
        assertTrue(logged("Banner ad requested"));
    }

    @Test
    public void pickingBothSlotsShowsRingedThumbnailsAndCombine() throws IOException {
        pickInto(R.id.image1, Color.BLUE);
        pickInto(R.id.image2, Color.RED);
        // A pause and resume run before the checks, so the thumbnails and the visible combine
        // button must hold across that cycle.
        controller.pause().resume();

        int[] colors = {Color.BLUE, Color.RED};
        int[] buttons = {R.id.image1, R.id.image2};
        for (int i = 0; i < 2; i++) {
            Bitmap thumbnail = ((BitmapDrawable) ((ImageButton) activity.findViewById(buttons[i])).getDrawable()).getBitmap();
            // Each thumbnail is 236 pixels square. The corner pixel (2,2) is fully transparent,
            // (118,8) near the top of the middle column is white, and the centre (118,118) keeps
            // the picked colour, all within Picker.near's tolerance of 3 per channel.
            assertEquals(236, thumbnail.getWidth());
            assertEquals(236, thumbnail.getHeight());
            assertEquals(0, Color.alpha(thumbnail.getPixel(2, 2)));
            assertTrue(Picker.near(thumbnail.getPixel(118, 8), Color.WHITE));
            assertTrue(Picker.near(thumbnail.getPixel(118, 118), colors[i]));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.combine).getVisibility());
    }

    @Test
    public void refusedPermissionShowsDialogLeadingToAppSettings() {
        activity.findViewById(R.id.image1).performClick();
        activity.onRequestPermissionsResult(112, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Back and outside touches cannot dismiss the dialog; only its buttons close it, as the
        // settings button does here.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.btn_permission_dialog_setting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens for this app's own package, given as a package: Uri with no
        // fragment.
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
        assertFalse(dialog.isShowing());

        // Once refused, the rationale case shows the dialog at once, and Cancel closes it.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        activity.findViewById(R.id.image2).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        again.findViewById(R.id.btn_permission_dialog_cancel).performClick();
        assertFalse(again.isShowing());
    }

    @Test
    public void combineOpensMixerWithBothBlendedOrAsksForTheMissingImage() throws IOException {
        assertEquals("please select first image!", toastAfterCombine());
        pickInto(R.id.image1, Color.BLUE);
        // Clears whatever pickInto left queued, so the null check below sees only what the combine
        // tap started.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals("please select second image!", toastAfterCombine());
        assertNull(shadowOf(activity).getNextStartedActivity());
        pickInto(R.id.image2, Color.RED);

        activity.findViewById(R.id.combine).performClick();
        Intent mixer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), mixer.getComponent().getClassName());
        // The mixer receives the two temp file paths as ImageUri1 and ImageUri2, and the same
        // combine tap shows the interstitial.
        assertEquals(MainActivity.firstTempFile.getPath(), mixer.getStringExtra("ImageUri1"));
        assertEquals(MainActivity.secondTempFile.getPath(), mixer.getStringExtra("ImageUri2"));
        assertTrue(logged("Interstitial ad shown"));

        MasterActivity master = Robolectric.buildActivity(MasterActivity.class, mixer).setup().get();
        assertEquals(View.VISIBLE, master.alphaSeekBar.getVisibility());
        Bitmap mix = ((BitmapDrawable) master.mainImageView.getDrawable()).getBitmap();
        // Opening MasterActivity on that exact intent shows the two picks blended blue over red at
        // alpha 128.
        assertTrue(Picker.near(mix.getPixel(10, 10), MasterActivityTest.blend(Color.BLUE, Color.RED, 128)));
    }

    @Test
    public void leavingHomeDeletesTheTempFiles() throws IOException {
        pickInto(R.id.image1, Color.BLUE);
        pickInto(R.id.image2, Color.RED);
        assertTrue(MainActivity.firstTempFile.exists() && MainActivity.secondTempFile.exists());
        // Going through pause, stop and destroy must delete both static temp files.
        controller.pause().stop().destroy();
        assertFalse(MainActivity.firstTempFile.exists() || MainActivity.secondTempFile.exists());
    }

    @Test
    public void cancelledCropKeepsTheSlotAndACropWithNoPathEmptiesIt() throws IOException {
        pickInto(R.id.image1, Color.BLUE);
        // Keeps the slot's path and the thumbnail Drawable object, so the identity checks below
        // show that a cancelled crop changed neither.
        String path = activity.firstImagePath;
        Drawable thumbnail = activity.image1Button.getDrawable();

        tapAndGrant(R.id.image1);
        // answerGallery returns the crop request without answering it, so the test can hand back
        // its own crop result.
        Intent crop = Picker.answerGallery(activity, Color.GREEN);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertEquals(path, activity.firstImagePath);
        assertSame(thumbnail, activity.image1Button.getDrawable());

        tapAndGrant(R.id.image1);
        // An OK crop result with an empty Intent carries no image path. The thumbnail object stays
        // the same, but the slot counts as empty, as the combine toast shows.
        shadowOf(activity).receiveResult(Picker.answerGallery(activity, Color.GREEN), Activity.RESULT_OK, new Intent());
        assertSame(thumbnail, activity.image1Button.getDrawable());
        assertEquals("please select first image!", toastAfterCombine());
    }
}
