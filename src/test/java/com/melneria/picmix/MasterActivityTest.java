/*
 * Drives the mixer MasterActivity under Robolectric with native graphics. Images arrive either as
 * ImageUri1 and ImageUri2 extras or, with no intent, through the activity's own buttons, with
 * Picker answering the gallery and crop screens. The tests read the bitmap in mainImageView, the
 * mix area's layout, the slider, toasts, saved files and the started share intent. Expected pixels
 * come from blend and are compared with Picker.near, which allows a difference of 3 per channel.
 */
package com.melneria.picmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MasterActivityTest {

    /**
     * The colour of upper drawn at alpha (0-255) over an opaque under.
     */
    static int blend(int upper, int under, int alpha) {
        int[] channels = new int[3];
        for (int i = 0; i < 3; i++) {
            // A shift of 16, 8 and 0 picks out red, green and blue in turn.
            int shift = 16 - 8 * i;
            // Each channel is a weighted average with integer division. Blue over red at 128 gives
            // red (0*128+255*127)/255 = 127, green 0 and blue 255*128/255 = 128, so
            // rgb(127,0,128), with full alpha from Color.rgb.
            channels[i] = ((upper >> shift & 0xff) * alpha + (under >> shift & 0xff) * (255 - alpha)) / 255;
        }
        return Color.rgb(channels[0], channels[1], channels[2]);
    }

    private static MasterActivity open(Intent intent) {
        return Robolectric.buildActivity(MasterActivity.class, intent).setup().get();
    }

    private static Bitmap shown(MasterActivity mixer) {
        return ((BitmapDrawable) mixer.mainImageView.getDrawable()).getBitmap();
    }

    private static int screenWidth() {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A mixer with a blue image1 and a red image2 picked through its own buttons.
     */
    private static MasterActivity mixerWithBoth() throws IOException {
        // open(null) starts with no extras, so the images come through the buttons in order,
        // image1 first, because image2 is refused until image1 exists.
        MasterActivity mixer = open(null);
        mixer.findViewById(R.id.image1).performClick();
        Picker.pick(mixer, Color.BLUE);
        mixer.findViewById(R.id.image2).performClick();
        Picker.pick(mixer, Color.RED);
        return mixer;
    }

    @Test
    public void openWithoutPathsShowsSquareMixAreaAndAsksForImage1() {
        MasterActivity mixer = open(null);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mixer.mixLayout.getLayoutParams();
        // With no images, the mix area is a square of the screen width, centred in its parent.
        assertEquals(screenWidth(), params.width);
        assertEquals(screenWidth(), params.height);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
        assertEquals("Please select image1 first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mixer.alphaSeekBar.getVisibility());
    }

    @Test
    public void image1IsShownFittedAndImage2WaitsForIt() throws IOException {
        MasterActivity mixer = open(null);
        mixer.findViewById(R.id.image2).performClick();
        assertEquals("please select image1 first !", ShadowToast.getTextOfLatestToast());
        // The refused image2 tap starts no gallery.
        assertNull(shadowOf(mixer).getNextStartedActivity());

        mixer.findViewById(R.id.image1).performClick();
        Picker.pick(mixer, Color.BLUE);
        // image1 alone fills a square of the screen width with its colour.
        assertEquals(screenWidth(), shown(mixer).getWidth());
        assertEquals(screenWidth(), shown(mixer).getHeight());
        assertTrue(Picker.near(shown(mixer).getPixel(5, 5), Color.BLUE));
        assertEquals("Now Select image2 !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void image2ShowsTheBlendTheSliderAndTheInterstitial() throws IOException {
        MasterActivity mixer = mixerWithBoth();
        // The second pick shows blue over red at alpha 128, reveals the slider and logs the
        // interstitial under "Ads".
        assertTrue(Picker.near(shown(mixer).getPixel(5, 5), blend(Color.BLUE, Color.RED, 128)));
        assertEquals(View.VISIBLE, mixer.alphaSeekBar.getVisibility());
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.equals("Interstitial ad shown")));
    }

    @Test
    public void sliderSetsTheAlphaOfTheUpperImage() throws IOException {
        MasterActivity mixer = mixerWithBoth();
        // The progress value becomes the upper image's alpha: blue at 200 over red gives
        // rgb(55,0,200).
        mixer.alphaSeekBar.setProgress(200);
        assertTrue(Picker.near(shown(mixer).getPixel(5, 5), blend(Color.BLUE, Color.RED, 200)));
    }

    @Test
    public void switchPutsTheOtherImageUnderneathAndTheSliderKeepsIt() throws IOException {
        MasterActivity mixer = mixerWithBoth();
        // Switch puts red on top at the same alpha of 128.
        mixer.findViewById(R.id.switchbtn).performClick();
        assertTrue(Picker.near(shown(mixer).getPixel(5, 5), blend(Color.RED, Color.BLUE, 128)));
        mixer.alphaSeekBar.setProgress(200);
        assertTrue(Picker.near(shown(mixer).getPixel(5, 5), blend(Color.RED, Color.BLUE, 200)));
        // The alpha set between the switches survives the second one, giving blue over red at 200
        // again.
        mixer.findViewById(R.id.switchbtn).performClick();
        assertTrue(Picker.near(shown(mixer).getPixel(5, 5), blend(Color.BLUE, Color.RED, 200)));
    }

    @Test
    public void saveWritesNumberedJpegsOfTheMixAreaAndOpensShare() throws IOException {
        // Marking external storage as mounted sends the mix to PicMix/DCIM there, rather than to
        // the files directory used in the test below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dcim = new File(Environment.getExternalStorageDirectory(), "PicMix/DCIM");
        for (int n = 1; n <= 2; n++) {
            // Each round uses a fresh mixer, yet numbering follows the files already saved:
            // photo_mix1.JPEG first, then photo_mix2.JPEG.
            MasterActivity mixer = mixerWithBoth();
            mixer.findViewById(R.id.savebtn).performClick();

            File saved = new File(dcim, "photo_mix" + n + ".JPEG");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding bounds only reads the type and size, which must show a JPEG as large as the
            // square mix area.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(saved.getPath(), options);
            assertEquals("image/jpeg", options.outMimeType);
            assertEquals(screenWidth(), options.outWidth);
            assertEquals(screenWidth(), options.outHeight);
            assertEquals("Save to : PicMix", ShadowToast.getTextOfLatestToast());

            Intent share = shadowOf(mixer).getNextStartedActivity();
            assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
            assertEquals(saved.getAbsolutePath(), share.getStringExtra("ImageUri"));
            // After saving, the mixer passes the absolute path to ShareActivity and finishes.
            assertTrue(mixer.isFinishing());
        }
    }

    @Test
    public void saveThatCannotWriteSaysSoAndKeepsTheMixer() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MasterActivity mixer = mixerWithBoth();
        // A plain file where the DCIM folder belongs leaves nowhere to copy the mix.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PicMix/DCIM").createNewFile());
        // With the folder blocked, saving must show a failure toast, start nothing and leave the
        // mixer open.
        mixer.findViewById(R.id.savebtn).performClick();
        assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mixer).getNextStartedActivity());
        assertFalse(mixer.isFinishing());
    }

    @Test
    public void saveWithoutStorageGoesToTheFilesDir() throws IOException {
        MasterActivity mixer = mixerWithBoth();
        mixer.findViewById(R.id.savebtn).performClick();
        // Without mounted storage, the mix goes to the files directory as plain photo_mix, with no
        // number or extension, and that path is passed to the share screen.
        File saved = new File(mixer.getFilesDir(), "photo_mix");
        assertTrue(saved.length() > 0);
        assertEquals(saved.getAbsolutePath(), shadowOf(mixer).getNextStartedActivity().getStringExtra("ImageUri"));
    }

    @Test
    public void blendTakesTheLargerWidthAndHeight() throws IOException {
        // Paths given as extras skip the pick flow; the images are a 200x100 blue one and a
        // 100x200 red one.
        Intent intent = new Intent()
                .putExtra("ImageUri1", Picker.imageFile("wide.png", Color.BLUE, 200, 100).getPath())
                .putExtra("ImageUri2", Picker.imageFile("tall.png", Color.RED, 100, 200).getPath());
        MasterActivity mixer = open(intent);
        int height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        // The blend is as wide as the screen and as tall as the screen, taking the larger width
        // and the larger height of the two placed images.
        assertEquals(screenWidth(), shown(mixer).getWidth());
        assertEquals(height, shown(mixer).getHeight());
    }
}
