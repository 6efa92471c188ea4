/*
 * Tests the MRZ sample app's result screen. It starts with empty fields, fills them after scanning
 * a generated passport, and leaves them empty when the picture has no zone, while failure code 1
 * is reported. The activity is set up when each test instance is built and torn down after each
 * test. The scanner activity it asks for is started by the test itself.
 */
package com.torbedor.mrzreadersample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.torbedor.idsmart.TestSupport;
import com.torbedor.idsmart.core.MetadataObject;
import com.torbedor.idsmart.scanner.DocumentScannerActivity;
import com.torbedor.idsmart.scanner.DocumentScannerEventReceiver;
import com.torbedor.idsmart.scanner.DocumentScannerService;
import com.torbedor.idsmart.scanner.ScannerError;
import com.torbedor.samples.mrzreader.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class MrzResultActivityTest {
    /**
     * Each test gets a fresh instance, so the activity is built and fully set up once per test.
     */
    private final ActivityController<MrzResultActivity> mMain = Robolectric.buildActivity(MrzResultActivity.class).setup();
    private ScannerError mFailure;
    private final DocumentScannerEventReceiver mReceiver = new DocumentScannerEventReceiver() {
        @Override
        public void onProcessingCompleted(Context context, String scanID, MetadataObject result) {
        }

        @Override
        public void onProcessingFailed(Context context, String scanID, ScannerError error) {
            mFailure = error;
        }
    };

    @After
    public void close() {
        mMain.pause().stop().destroy();
        DocumentScannerService.unregisterEventReceiver(mMain.get(), mReceiver);
    }

    private String text(int id) {
        return ((TextView) mMain.get().findViewById(id)).getText().toString();
    }

    /**
     * Taps Scan and runs the scanner the app starts, until it closes.
     */
    private void scan() throws Exception {
        mMain.get().findViewById(R.id.btnScan).performClick();
        // Robolectric only records the started activity, so the intent is read back and run by the
        // test, after checking that it asks for the MRZ scanner type.
        Intent scanner = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals(DocumentScannerActivity.SCANNER_TYPE_MACHINE_READABLE_ZONE,
                scanner.getIntExtra(DocumentScannerActivity.EXTRA_SCANNER_TYPE, 0));
        // The main screen is paused while the scanner covers it and resumed once the scanner has
        // finished.
        mMain.pause();
        Activity activity = Robolectric.buildActivity(DocumentScannerActivity.class, scanner).setup().get();
        TestSupport.waitUntil(activity::isFinishing);
        mMain.resume();
    }

    @Test
    public void startsWithTheScanButtonAndEmptyFields() {
        assertEquals("Scan", text(R.id.btnScan));
        for (int id : new int[] {R.id.fullName, R.id.documentType, R.id.documentNumber, R.id.expiryDate,
                R.id.countryOfIssue, R.id.birthDate, R.id.nationality, R.id.gender}) {
            assertEquals("", text(id));
        }
    }

    @Test
    public void showsThePassportsMrz() throws Exception {
        TestSupport.useCamera(TestSupport.document(TestSupport.PASSPORT_MRZ));
        scan();
        // The fields are filled after the scan ends, so the test waits for the full name.
        TestSupport.waitUntil(() -> !text(R.id.fullName).isEmpty());

        // Dates are shown in the device's date format. GregorianCalendar months start at 0, so 5
        // is June (310630 gives 30 June 2031) and 1 is February (850214 gives 14 February 1985).
        java.text.DateFormat date = DateFormat.getDateFormat(mMain.get());
        assertEquals("JANE ALICE SMITH", text(R.id.fullName));
        // Codes are shown as words: "P" becomes Passport and "F" becomes Female.
        assertEquals("Passport", text(R.id.documentType));
        assertEquals("X12345678", text(R.id.documentNumber));
        assertEquals(date.format(new GregorianCalendar(2031, 5, 30).getTime()), text(R.id.expiryDate));
        assertEquals("UTO", text(R.id.countryOfIssue));
        assertEquals(date.format(new GregorianCalendar(1985, 1, 14).getTime()), text(R.id.birthDate));
        assertEquals("UTO", text(R.id.nationality));
        assertEquals("Female", text(R.id.gender));
    }

    @Test
    public void aPictureWithoutMrzLeavesTheFieldsEmpty() throws Exception {
        TestSupport.useCamera(TestSupport.card(800, 600, 600, 380, 0));
        // Only this test registers the receiver, to catch the failure of a scan that finds no
        // zone.
        DocumentScannerService.registerEventReceiver(mMain.get(), mReceiver);
        mMain.get().findViewById(R.id.btnScan).performClick();
        Activity scanner = Robolectric.buildActivity(DocumentScannerActivity.class, shadowOf(mMain.get()).getNextStartedActivity()).setup().get();
        // The shutter is tapped directly without waiting for auto capture.
        scanner.findViewById(R.id.btnTakePhoto).performClick();
        TestSupport.waitUntil(() -> mFailure != null);

        assertEquals(1, mFailure.code);
        assertTrue(scanner.isFinishing());
        assertEquals("", text(R.id.fullName));
    }
}
