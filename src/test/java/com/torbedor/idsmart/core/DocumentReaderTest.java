/*
 * Exercises the document reader under Robolectric, covering four behaviours. It checks when
 * detection locks on a steady document, which inputs detect refuses, how extract limits the output
 * size, and how recognise fills its result from a local recognition server. Preview frames are
 * built from TestSupport card pictures converted to NV21, and every test releases the reader
 * afterwards.
 */
package com.torbedor.idsmart.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.net.Uri;

import com.torbedor.idsmart.IDSmart;
import com.torbedor.idsmart.TestSupport;
import com.torbedor.stubs.RecognitionServer;
import com.torbedor.stubs.ShadowPhoneCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DocumentReaderTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh reader with no
     * lock history.
     */
    private final DocumentReader mReader = new DocumentReader();

    @After
    public void release() {
        mReader.release();
    }

    @Test
    public void locksOnlyOnASteadyDocument() {
        // The same card is drawn upright and turned by 20 degrees, so the two frames differ only
        // in the card's position.
        byte[] steady = ShadowPhoneCamera.toNv21(TestSupport.card(400, 300, 250, 160, 0));
        byte[] moved = ShadowPhoneCamera.toNv21(TestSupport.card(400, 300, 250, 160, 20));
        // Each of the first four steady frames yields a feature but no lock; the fifth identical
        // frame produces the lock.
        for (int i = 0; i < 4; i++) {
            assertNotNull(mReader.detect(steady, 400, 300, ImageFormat.NV21, null));
            assertFalse(mReader.isTargetLocked());
        }
        mReader.detect(steady, 400, 300, ImageFormat.NV21, null);
        assertTrue(mReader.isTargetLocked());

        // The first moved frame breaks the lock. Alternating frames never give five steady frames
        // in a row, so the lock is not regained in any of the six.
        for (int i = 0; i < 6; i++) {
            mReader.detect(i % 2 == 0 ? moved : steady, 400, 300, ImageFormat.NV21, null);
            assertFalse(mReader.isTargetLocked());
        }
    }

    @Test
    public void rejectsFramesItCantRead() {
        byte[] frame = ShadowPhoneCamera.toNv21(TestSupport.card(40, 30, 20, 10, 0));
        // The rows hold empty data, zero width, the YV12 format, and a region of a single point;
        // detect must refuse each with IllegalArgumentException.
        Object[][] bad = {
                {new byte[0], 40, 30, ImageFormat.NV21, null},
                {frame, 0, 30, ImageFormat.NV21, null},
                {frame, 40, 30, ImageFormat.YV12, null},
                {frame, 40, 30, ImageFormat.NV21, new Point[] {new Point(1, 1)}}};
        for (Object[] args : bad) {
            try {
                mReader.detect((byte[]) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3], (Point[]) args[4]);
                // fail() throws an AssertionError, which the catch below does not take, so a call
                // that returns normally fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void extractKeepsTheLongestEdgeWithin1600() {
        // The card fills the whole 3200x2000 picture, so halving it to 1600x1000 keeps the 8:5
        // ratio.
        Bitmap document = TestSupport.card(3200, 2000, 3200, 2000, 0);
        Bitmap extracted = mReader.extract(document);
        assertEquals(1600, extracted.getWidth());
        assertEquals(1000, extracted.getHeight());

        // A 600x380 card on a dark border comes back at about its own size, within 8 pixels. This
        // shows the card is cut out of the border and not enlarged up to 1600.
        Bitmap small = mReader.extract(TestSupport.card(800, 600, 600, 380, 0));
        assertEquals(600, small.getWidth(), 8);
        assertEquals(380, small.getHeight(), 8);
    }

    @Test
    public void recognisesThroughTheService() throws Exception {
        // The server listens on the port of the configured service URL, so the reader's requests
        // reach it.
        int port = Uri.parse(IDSmart.getInstance().getDocumentRecognitionServiceUrl()).getPort();
        RecognitionServer server = RecognitionServer.start(port);
        try {
            File dir = RuntimeEnvironment.getApplication().getCacheDir();
            String card = TestSupport.save(TestSupport.card(856, 540, 856, 540, 0), new File(dir, "card.png"));
            DocumentReader.DocumentMetadataObject result = mReader.recognise(card);
            assertTrue(result.isRecognised());
            assertEquals("ID-1", result.getTypicalSize());
            assertEquals("Identity Card", result.getDocumentCategory());
            assertEquals(856, result.getReferenceImage(DocumentReader.DocumentMetadataObject.ReferenceImageType.White).getWidth());
            // A reference image type that the response lacks comes back as null.
            assertNull(result.getReferenceImage(DocumentReader.DocumentMetadataObject.ReferenceImageType.Ultraviolet));

            String passport = TestSupport.save(TestSupport.card(1250, 880, 1250, 880, 0), new File(dir, "passport.png"));
            String rfid = TestSupport.save(TestSupport.card(100, 120, 100, 120, 0), new File(dir, "rfid.png"));
            // The passport is sent with its MRZ lines joined by a newline, along with a second
            // image path.
            result = mReader.recognise(passport, String.join("\n", TestSupport.PASSPORT_MRZ), rfid);
            assertEquals("ID-3", result.getTypicalSize());
            assertEquals("Passport", result.getDocumentType());
            assertEquals("UTO", result.getCountryCode());
            assertEquals("X12345678", result.getExtractedFields().getValueByName("DocumentNumber"));
            assertEquals("SMITH", result.getExtractedFields().getValueByName("Surname"));
            assertEquals(3, result.getValidationDetails().size());
            assertTrue(result.getFinalValidationResult());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port held for the
            // next test.
            server.stop();
        }
    }
}
