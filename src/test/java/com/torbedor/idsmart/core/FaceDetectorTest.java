/*
 * Checks face detection on synthetic pictures of flat brown rectangles on white. It covers the
 * order of several detections by size, the square, edge-clamped crop that high-accuracy extraction
 * returns, and the constructor failure when the classifier configuration file is gone. Each
 * detector a test builds is released at its end, except in the last test, where construction
 * itself is expected to throw.
 */
package com.torbedor.idsmart.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torbedor.idsmart.IDSmart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectorTest {
    /**
     * Draws a white size-by-size picture with each rectangle filled in one brownish color, so the
     * detector's boxes can be compared with the exact rectangles drawn.
     */
    private static Bitmap blobs(int size, Rect... blobs) {
        Bitmap picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(120, 80, 60));
        for (Rect blob : blobs) {
            canvas.drawRect(blob, paint);
        }
        return picture;
    }

    @Test
    public void findsTheLargestFaceFirst() {
        Rect small = new Rect(20, 20, 80, 100);
        Rect large = new Rect(150, 200, 300, 380);
        FaceDetector detector = new FaceDetector();
        Bitmap picture = blobs(400, small, large);

        // The 150 x 180 blob beats the 60 x 80 one; detect returns the single largest box,
        // matching the drawn rectangle exactly.
        assertEquals(large, detector.detect(picture, null).getBoundingBox());
        // detectAll returns every face, ordered largest first.
        FaceDetector.FaceFeature[] faces = detector.detectAll(picture);
        assertEquals(2, faces.length);
        assertEquals(large, faces[0].getBoundingBox());
        assertEquals(small, faces[1].getBoundingBox());
        detector.release();
    }

    @Test
    public void highAccuracyExtractSquaresAndClampsTheFace() {
        FaceDetector.Options options = new FaceDetector.Options();
        options.setAccuracy(FaceDetector.Options.ACCURACY_HIGHT);
        FaceDetector detector = new FaceDetector(options);

        // 40 x 80: 28 more above, then a tenth of the new height below, widened by 39 a side
        Bitmap face = detector.extract(blobs(400, new Rect(200, 150, 240, 230)));
        // Height 80 + 28 = 108, plus about a tenth of that (10) below gives 118; width 40 + 2 x 39
        // = 118, so the crop is square.
        assertEquals(118, face.getWidth());
        assertEquals(118, face.getHeight());

        // The same near the corner, cut off at the picture's edges
        face = detector.extract(blobs(400, new Rect(5, 5, 45, 85)));
        // Left 5 - 39 and top 5 - 28 both fall below zero and are clamped to 0, so width is 45 +
        // 39 = 84 and height is 85 + 10 = 95.
        assertEquals(84, face.getWidth());
        assertEquals(95, face.getHeight());
        detector.release();
    }

    @Test
    public void needsItsClassifierFile() {
        // Removes the classifier file at the configured path; the assertion also proves that the
        // file was there to begin with.
        assertTrue(new File(IDSmart.getInstance().getFastFaceDetectorConfigurationFilePath()).delete());
        try {
            // Without that file, the constructor must throw a RuntimeException with exactly this
            // message.
            new FaceDetector();
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Failed to create FaceDetector instance.", expected.getMessage());
        }
    }
}
