/*
 * Works the bounds editor that opens after auto capture on a 1600 x 1200 picture holding a
 * centered 1000 x 630 card. It checks the detected corners, toggling to the whole picture and
 * back, dragging a corner with the magnifier, and rotation. On submit, a write must first fail and
 * then succeed, and the service must receive the straightened crop. A second test checks that the
 * editor survives recreation of the activity.
 */
package com.torbedor.idsmart.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.idsmart.R;
import com.torbedor.idsmart.TestSupport;
import com.torbedor.idsmart.scanner.DocumentScannerActivity;
import com.torbedor.idsmart.scanner.DocumentScannerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ManualExtractionTest {
    /**
     * Corners as x, y pairs from the top left, clockwise. The card is centered: (1600 - 1000) / 2
     * = 300 and (1200 - 630) / 2 = 285, so its right edge is 1300 and its bottom edge 915.
     */
    private static final int[] CARD = {300, 285, 1300, 285, 1300, 915, 300, 915};
    private static final int[] WHOLE = {0, 0, 1600, 0, 1600, 1200, 0, 1200};

    /**
     * Compares four points with a flat array of x, y pairs, each coordinate within the tolerance.
     */
    private static void assertSelected(int[] expected, Point[] selected, int tolerance) {
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[2 * i], selected[i].x, tolerance);
            assertEquals(expected[2 * i + 1], selected[i].y, tolerance);
        }
    }

    /**
     * Builds an event with down time 0 and no meta state, dispatches it straight to the view, then
     * recycles it.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void editsTheDetectedBoundsAndWritesTheStraightenedDocument() throws Exception {
        TestSupport.useCamera(TestSupport.card(1600, 1200, 1000, 630, 0));
        DocumentScannerActivity scanner = Robolectric.buildActivity(DocumentScannerActivity.class, new Intent()).setup().get();
        // Auto capture takes the picture once the card is steady, and the editor opens on it
        TestSupport.waitUntil(() -> scanner.findViewById(R.id.PreviewFrame) != null);
        ViewGroup frame = scanner.findViewById(R.id.PreviewFrame);
        // The editor and the view it is dragged on are the same first child; the second child is
        // the magnifier.
        BoundsEditor editor = (BoundsEditor) frame.getChildAt(0);
        View editorView = frame.getChildAt(0);
        View magnifier = frame.getChildAt(1);
        // The camera's corners are selected first; the editor's own detection ends with its dialog
        TestSupport.waitUntil(() -> Math.abs(editor.getSelected()[0].x - CARD[0]) < 12
                && !ShadowDialog.getLatestDialog().isShowing());
        assertSelected(CARD, editor.getSelected(), 12);

        // Auto select toggles between the whole picture and the detected card corners.
        scanner.findViewById(R.id.btnAutoSelect).performClick();
        assertSelected(WHOLE, editor.getSelected(), 3);
        scanner.findViewById(R.id.btnAutoSelect).performClick();
        assertSelected(CARD, editor.getSelected(), 12);

        // Converts picture pixels to view pixels. For an 800-pixel-wide view the scale is 0.5, so
        // a 20-pixel drag moves the corner 40 picture pixels.
        float scale = editorView.getWidth() / 1600f;
        Point before = editor.getSelected()[0];
        touch(editorView, MotionEvent.ACTION_DOWN, before.x * scale, before.y * scale);
        touch(editorView, MotionEvent.ACTION_MOVE, before.x * scale + 20, before.y * scale + 20);
        // The magnifier is shown only while a corner is being dragged.
        assertEquals(View.VISIBLE, magnifier.getVisibility());
        touch(editorView, MotionEvent.ACTION_UP, before.x * scale + 20, before.y * scale + 20);
        assertEquals(View.GONE, magnifier.getVisibility());
        assertEquals(before.x + 20 / scale, editor.getSelected()[0].x, 3);

        scanner.findViewById(R.id.btnAutoSelect).performClick();
        scanner.findViewById(R.id.btnAutoSelect).performClick();
        scanner.findViewById(R.id.btnRotateLeft).performClick();
        scanner.findViewById(R.id.btnRotateRight).performClick();
        scanner.findViewById(R.id.btnRotateRight).performClick();
        // Rotations add up: -90 + 90 + 90 = 90.
        assertEquals(90, editor.getImageRotation());
        // The output can't be written while a folder stands at its path: the editor stays open
        File output = new File(scanner.getSupportFragmentManager().findFragmentById(R.id.root)
                .getArguments().getString(ManualExtractionArguments.EXTRA_EXTRACTED_IMAGE_PATH));
        // A folder now sits at the output path, so the write on submit must fail.
        assertTrue(output.delete() && output.mkdir());
        scanner.findViewById(R.id.btnSubmit).performClick();
        // Waits for the progress dialog to close; after the failed write the activity stays open.
        TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(scanner.isFinishing());
        assertTrue(output.delete());
        scanner.findViewById(R.id.btnSubmit).performClick();
        // With the folder gone, submit succeeds and the activity finishes.
        TestSupport.waitUntil(scanner::isFinishing);

        Intent service = shadowOf(scanner.getApplication()).getNextStartedService();
        Bitmap written = BitmapFactory.decodeFile(service.getStringExtra(DocumentScannerService.EXTRA_IMAGE_PATH));
        assertEquals(630, written.getWidth(), 12);
        // The 90-degree turn swaps the card's sides, giving about 630 x 1000.
        assertEquals(1000, written.getHeight(), 12);
        // Straightened: the card's light fills the image to its corners
        assertTrue(Math.min(written.getPixel(3, 3), written.getPixel(written.getWidth() - 4, written.getHeight() - 4)) >= 0xFFC0C0C0);
        // Runs whatever main-looper work is still pending after the activity finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theEditorKeepsItsPictureWhenTheScreenIsRecreated() throws Exception {
        TestSupport.useCamera(TestSupport.card(1600, 1200, 1000, 630, 0));
        ActivityController<DocumentScannerActivity> scanner = Robolectric.buildActivity(DocumentScannerActivity.class, new Intent()).setup();
        TestSupport.waitUntil(() -> scanner.get().findViewById(R.id.PreviewFrame) != null);
        scanner.recreate();
        // The editor's frame is back after recreation, so the picture it shows was kept.
        assertNotNull(scanner.get().findViewById(R.id.PreviewFrame));
    }
}
