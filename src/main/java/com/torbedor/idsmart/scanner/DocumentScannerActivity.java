package com.torbedor.idsmart.scanner;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torbedor.idsmart.R;

/**
 * Activity for detecting and extracting document images from camera based video streams using photo oriented workflow.
 *
 * Following intent extras are recognised:
 * {@link #EXTRA_USE_MANUAL_EXTRACTION},
 * {@link #EXTRA_ENABLE_AUTO_CAPTURE},
 * {@link #EXTRA_DRAW_FEEDBACK},
 * {@link #EXTRA_OPERATION_IDENTIFIER}.
 *
 * <p>{@linkplain DocumentScannerService} is used to report result.
 *
 * @see com.torbedor.idsmart.ui.camera.CameraFragment
 * @see com.torbedor.idsmart.ui.editor.ManualExtractionFragment
 * @see DocumentScannerService
 * @see DocumentScannerEventReceiver
 *
 */
public class DocumentScannerActivity extends FragmentActivity {
    /**
     * Accepted values of EXTRA_SCANNER_TYPE. When the extra is absent, SCANNER_TYPE_DOCUMENT is
     * used.
     */
    public static final int SCANNER_TYPE_DOCUMENT = 1;
    public static final int SCANNER_TYPE_MACHINE_READABLE_ZONE = 2;

    static final String TAG = DocumentScannerActivity.class.getSimpleName();

    /**
     * Enable user adjustable document image extraction.
     *  Default is <b>enabled</b>
     */
    public static final String EXTRA_USE_MANUAL_EXTRACTION = TAG + ".useManualExtraction";

    /**
     * Draw visual feedback on detected document on preview.
     *  Default is <b>enabled</b>
     */
    public static final String EXTRA_DRAW_FEEDBACK = TAG + ".drawDetectionFeedback";

    /**
     * Enable capturing of document image when stable image is detected.
     * Default is <b>enabled</b>
     */
    public static final String EXTRA_ENABLE_AUTO_CAPTURE = TAG + ".enableAutoCapture";

    /**
     * Pass custom operation identifier, that could be used to uniquely identify recognition request.
     * Default is generated UUID
     */
    public static final String EXTRA_OPERATION_IDENTIFIER = TAG + ".operationIdentifier";

    /**
     * Selects which story drives the activity. It is read as an int; see SCANNER_TYPE_DOCUMENT and
     * SCANNER_TYPE_MACHINE_READABLE_ZONE.
     */
    public static final String EXTRA_SCANNER_TYPE = TAG + ".scannerType";

    private ScannerStory mStory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The story adds its fragments into this layout, so the content view is set before begin
        // runs.
        setContentView(R.layout.activity_fragment);

        // Every extra is optional, so the scanner may be started with none.
        Bundle arguments = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        int scannerType = arguments.getInt(EXTRA_SCANNER_TYPE, SCANNER_TYPE_DOCUMENT);

        // Only the document story receives the extras bundle, so the other EXTRA_ options take
        // effect only for SCANNER_TYPE_DOCUMENT.
        if (scannerType == SCANNER_TYPE_DOCUMENT) {
            mStory = new DocumentScannerStory(this, arguments);
        } else if (scannerType == SCANNER_TYPE_MACHINE_READABLE_ZONE) {
            mStory = new MrzScannerStory(this);
        }

        mStory.begin();
    }

    @Override
    public void onBackPressed() {
        // The story consumes Back while it has back stack entries to pop. The activity handles
        // Back itself only when cancel returns false.
        if (!mStory.cancel()) {
            super.onBackPressed();
        }
    }
}
