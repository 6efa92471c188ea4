/*
 * Runs the document scanner service end to end under Robolectric, with a local recognition stub on
 * the port of the configured recognition service URL. A receiver is registered before and
 * unregistered after each test. It records the scan ID and image of the start event, and the
 * result or error of the final event. runService starts the service and waits until a result or an
 * error arrives. The tests cover a scan taken through the activity without the editor, the failure
 * code with no server listening, and the code for a file that is no image.
 */
package com.torbedor.idsmart.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.torbedor.idsmart.IDSmart;
import com.torbedor.idsmart.TestSupport;
import com.torbedor.idsmart.core.DocumentReader;
import com.torbedor.idsmart.core.MetadataObject;
import com.torbedor.stubs.RecognitionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DocumentScanTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The stub listens on this port so that it answers exactly where the service sends its
     * requests.
     */
    private final int mPort = Uri.parse(IDSmart.getInstance().getDocumentRecognitionServiceUrl()).getPort();
    private String mStarted;
    private Bitmap mStartedImage;
    private String mCompleted;
    private MetadataObject mResult;
    private ScannerError mFailure;

    /**
     * The test checks and waits on these fields, so the callbacks only store what they receive.
     */
    private final DocumentScannerEventReceiver mReceiver = new DocumentScannerEventReceiver() {
        @Override
        public void onProcessingStarted(Context context, String scanID, Bitmap cpy) {
            mStarted = scanID;
            mStartedImage = cpy;
        }

        @Override
        public void onProcessingCompleted(Context context, String scanID, MetadataObject result) {
            mCompleted = scanID;
            mResult = result;
        }

        @Override
        public void onProcessingFailed(Context context, String scanID, ScannerError error) {
            mFailure = error;
        }
    };

    @Before
    public void register() {
        DocumentScannerService.registerEventReceiver(mApp, mReceiver);
    }

    @After
    public void unregister() {
        DocumentScannerService.unregisterEventReceiver(mApp, mReceiver);
    }

    /**
     * Robolectric doesn't run started services by itself, so the service is created and given one
     * start command, with flags 0 and start ID 1, by hand. Processing finishes later, hence the
     * wait for either outcome.
     */
    private void runService(Intent intent) throws Exception {
        Robolectric.buildService(DocumentScannerService.class, intent).create().startCommand(0, 1);
        TestSupport.waitUntil(() -> mResult != null || mFailure != null);
    }

    /**
     * If the scan completes instead of failing, mFailure stays null and reading its code throws.
     */
    private int failureCode(String imagePath) throws Exception {
        runService(new Intent(mApp, DocumentScannerService.class).putExtra(DocumentScannerService.EXTRA_IMAGE_PATH, imagePath));
        return mFailure.code;
    }

    @Test
    public void withoutTheEditorTheExtractedDocumentIsRecognised() throws Exception {
        RecognitionServer server = RecognitionServer.start(mPort);
        try {
            // The camera shows a 1600 x 1200 picture holding a 1000 x 630 card.
            TestSupport.useCamera(TestSupport.card(1600, 1200, 1000, 630, 0));
            Intent intent = new Intent()
                    .putExtra(DocumentScannerActivity.EXTRA_USE_MANUAL_EXTRACTION, false)
                    .putExtra(DocumentScannerActivity.EXTRA_OPERATION_IDENTIFIER, "scan-42");
            // With manual extraction off, the activity captures, extracts and finishes on its own.
            // The service intent it started is only recorded by Robolectric, so the test runs that
            // intent itself.
            Activity scanner = Robolectric.buildActivity(DocumentScannerActivity.class, intent).setup().get();
            TestSupport.waitUntil(scanner::isFinishing);
            Intent service = shadowOf(mApp).getNextStartedService();
            String image = service.getStringExtra(DocumentScannerService.EXTRA_IMAGE_PATH);
            runService(service);

            assertEquals("scan-42", mStarted);
            // The start event carries the extracted card, about 1000 pixels wide, not the whole
            // 1600-pixel picture.
            assertEquals(1000, mStartedImage.getWidth(), 12);
            assertEquals("scan-42", mCompleted);
            DocumentReader.DocumentMetadataObject document = (DocumentReader.DocumentMetadataObject) mResult;
            assertEquals("Identity Card", document.getDocumentCategory());
            assertEquals("ID-1", document.getTypicalSize());
            assertNotNull(document.getReferenceImage(DocumentReader.DocumentMetadataObject.ReferenceImageType.White));
            // The image file handed to the service is gone once processing is done.
            assertTrue(!new File(image).exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUnreachableServiceGivesCode3() throws Exception {
        File image = new File(mApp.getCacheDir(), "card.png");
        // A valid image is saved first, so the only thing wrong is the missing server, and the
        // expected code is 3.
        assertEquals(3, failureCode(TestSupport.save(TestSupport.card(856, 540, 856, 540, 0), image)));
    }

    @Test
    public void aPictureThatIsNoImageGivesCode4() throws Exception {
        RecognitionServer server = RecognitionServer.start(mPort);
        try {
            File notAnImage = new File(mApp.getCacheDir(), "notes.txt");
            try (FileOutputStream out = new FileOutputStream(notAnImage)) {
                // Text bytes saved under a file path, so the failure comes from decoding the
                // picture, code 4, while the server is up.
                out.write("no picture".getBytes("UTF-8"));
            }
            assertEquals(4, failureCode(notAnImage.getPath()));
        } finally {
            server.stop();
        }
    }
}
