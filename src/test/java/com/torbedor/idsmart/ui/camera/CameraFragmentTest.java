/*
 * Drives the scanner activity's camera screen under Robolectric with a simulated camera picture.
 * It covers the help screen and back navigation, row reuse in the help list, the settings dialog,
 * flash and camera switching, sounds on capture, and the failure reported when no camera picture
 * is available. Each helper idles the main looper after acting, so fragment transactions and click
 * handlers have run before anything is asserted. Private fields such as mCamera and the sound
 * player are read by reflection.
 */
package com.torbedor.idsmart.ui.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ListView;

import com.torbedor.idsmart.R;
import com.torbedor.idsmart.TestSupport;
import com.torbedor.idsmart.core.MetadataObject;
import com.torbedor.idsmart.scanner.DocumentScannerActivity;
import com.torbedor.idsmart.scanner.DocumentScannerEventReceiver;
import com.torbedor.idsmart.scanner.DocumentScannerService;
import com.torbedor.idsmart.scanner.ScannerError;
import com.torbedor.idsmart.ui.editor.ManualExtractionArguments;
import com.torbedor.idsmart.ui.editor.ManualExtractionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {
    private DocumentScannerActivity mScanner;

    /**
     * A width of 0 hands the camera a null picture, which is the case the last test uses for a
     * camera that can't open. Otherwise the card takes five eighths of the width and half of the
     * height. Auto capture is turned off, so a picture is only taken on a tap.
     */
    private void openScanner(int pictureWidth, int pictureHeight) throws Exception {
        TestSupport.useCamera(pictureWidth == 0 ? null
                : TestSupport.card(pictureWidth, pictureHeight, pictureWidth * 5 / 8, pictureHeight / 2, 0));
        Intent intent = new Intent().putExtra(DocumentScannerActivity.EXTRA_ENABLE_AUTO_CAPTURE, false);
        mScanner = Robolectric.buildActivity(DocumentScannerActivity.class, intent).setup().get();
    }

    /**
     * Idles first so that pending transactions have committed before the fragment in R.id.root is
     * looked up.
     */
    private Fragment screen() {
        shadowOf(Looper.getMainLooper()).idle();
        return mScanner.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    /**
     * Reads the private mCamera field of whatever fragment is current, so it only works while the
     * camera screen is showing.
     */
    private Camera camera() {
        return ReflectionHelpers.getField(screen(), "mCamera");
    }

    private void tap(int id) {
        mScanner.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets 300 ms of main-looper time pass so a preview frame arrives, taps the shutter, then
     * waits for the editor to replace the camera screen and returns the picture path from its
     * arguments.
     */
    private String pictureTaken() throws Exception {
        // A preview frame first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tap(R.id.btnTakePhoto);
        TestSupport.waitUntil(() -> screen() instanceof ManualExtractionFragment);
        return screen().getArguments().getString(ManualExtractionArguments.EXTRA_IMAGE_PATH);
    }

    /**
     * Item indexes follow the list asserted in the settings test: 0 resolution, 1 focus, 2 auto
     * capture, 3 reset.
     */
    private void pickSetting(int item) {
        tap(R.id.btnSettings);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helpShowsTheTipsAndBackReturnsToTheCamera() throws Exception {
        openScanner(1600, 1200);
        tap(R.id.btnCameraHelp);
        assertTrue(screen() instanceof CameraHelpFragment);
        assertEquals(5, ((ListView) mScanner.findViewById(R.id.list)).getAdapter().getCount());

        // The first back press pops the help screen back to the camera; only the second one
        // finishes the activity.
        mScanner.onBackPressed();
        assertTrue(screen() instanceof CameraFragment);
        assertFalse(mScanner.isFinishing());
        mScanner.onBackPressed();
        assertTrue(mScanner.isFinishing());
    }

    @Test
    public void aReusedHelpRowShowsTheTitleOfItsNewItem() throws Exception {
        openScanner(1600, 1200);
        // The first item has no title (image and description only); the second has a title, icon,
        // image and description.
        ArrayList<CameraHelpFragment.HelpItem> items = new ArrayList<>(Arrays.asList(
                new CameraHelpFragment.HelpItem(R.drawable.image_size, R.string.tip_size_description),
                new CameraHelpFragment.HelpItem(R.string.tip_size_title, R.drawable.icon_size, R.drawable.image_size, R.string.tip_size_description)));
        mScanner.getSupportFragmentManager().beginTransaction().replace(R.id.root, CameraHelpFragment.createInstance(items)).commit();
        ListView list = screen().getView().findViewById(R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.title).getVisibility());
        // Reusing row 0's view, whose title is GONE, for item 1 must make the title visible again,
        // so a recycled row keeps nothing from its old item.
        row = list.getAdapter().getView(1, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.title).getVisibility());
    }

    @Test
    public void settingsChangeResolutionAutoCaptureAndReset() throws Exception {
        // A 2400 x 1800 picture, listed in settings as the "High" resolution.
        openScanner(2400, 1800);
        tap(R.id.btnSettings);
        assertArrayEquals(new CharSequence[] {"Resolution:  High", "Focus before capture: On", "Auto capture: Off", "Reset to defaults"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        pickSetting(2);
        // The toggle is saved: a new CameraSettings reads auto capture back as on.
        assertTrue(new CameraSettings(mScanner, false).isAutoTakePictureOn());

        pickSetting(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The second entry of the resolution list sets a 1680-pixel-wide picture size on the
        // camera.
        assertEquals(1680, camera().getParameters().getPictureSize().width);

        pickSetting(3);
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        // Reset asks for confirmation first; the picture size doesn't change until the positive
        // button is pressed, then it goes back to 2400.
        assertEquals(1680, camera().getParameters().getPictureSize().width);
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2400, camera().getParameters().getPictureSize().width);

        pickSetting(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pictureTaken(), size);
        assertEquals(1680, size.outWidth);
        // The saved picture keeps the 4:3 shape of 2400 x 1800: 1680 x 3 / 4 = 1260.
        assertEquals(1260, size.outHeight);
    }

    @Test
    public void controlsFlashSwitchAndTakePhoto() throws Exception {
        openScanner(1600, 1200);
        // The first tap turns the torch on and marks the button selected; the second tap turns it
        // off again.
        tap(R.id.btnFlash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertTrue(mScanner.findViewById(R.id.btnFlash).isSelected());
        tap(R.id.btnFlash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

        tap(R.id.btnSwitchCamera);
        // Switching opens camera 1 in place of camera 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front camera has no flash, so no flash mode is set on it
        assertNull(camera().getParameters().getFlashMode());

        // The sound player and its pool are private, so they are reached by reflection to compare
        // the played IDs with those loaded for each raw resource.
        Object sounds = ReflectionHelpers.getField(screen(), "mSoundEffectPlayer");
        SoundPool pool = ReflectionHelpers.getField(sounds, "mSoundPool");
        pictureTaken();
        // Focus first, then the shutter
        SparseIntArray effects = ReflectionHelpers.getField(sounds, "mSoundEffects");
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        assertEquals(Arrays.asList(effects.get(R.raw.focus_started_s), effects.get(R.raw.focus_success_s), effects.get(R.raw.camera_takephoto_s)),
                played.stream().map(playback -> playback.soundId).collect(Collectors.toList()));
        // The editor also receives the bounds that were detected in the picture.
        assertNotNull(screen().getArguments().getParcelableArray(ManualExtractionArguments.EXTRA_FEATURE_BOUNDS));
    }

    @Test
    public void aCameraThatCantOpenReportsCode1() throws Exception {
        // A one-element array lets the anonymous receiver store the error, since a captured local
        // variable can't be assigned.
        final ScannerError[] failure = new ScannerError[1];
        DocumentScannerEventReceiver receiver = new DocumentScannerEventReceiver() {
            @Override
            public void onProcessingCompleted(Context context, String scanID, MetadataObject result) {
            }

            @Override
            public void onProcessingFailed(Context context, String scanID, ScannerError error) {
                failure[0] = error;
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        DocumentScannerService.registerEventReceiver(app, receiver);
        openScanner(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver is removed before the assertions, so a failed assertion doesn't leave it
        // registered for later tests.
        DocumentScannerService.unregisterEventReceiver(app, receiver);
        assertEquals(1, failure[0].code);
        assertTrue(mScanner.isFinishing());
    }
}
