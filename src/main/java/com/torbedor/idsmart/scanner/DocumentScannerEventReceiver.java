package com.torbedor.idsmart.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torbedor.idsmart.core.MetadataObject;

/**
 * Receive events from DocumentScannerService.
 */
public abstract class DocumentScannerEventReceiver extends BroadcastReceiver {
    static final String TAG = DocumentScannerEventReceiver.class.getSimpleName();

    /**
     * This method is final, so subclasses react only through the callbacks below. Actions other
     * than the two service events are ignored.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String eventName = intent.getAction();

        if (eventName.equals(DocumentScannerService.EVENT_READING_STARTED)){
            String  scanID    = intent.getStringExtra(DocumentScannerService.EXTRA_SCAN_IDENTIFIER);
            String  imagePath = intent.getStringExtra(DocumentScannerService.EXTRA_IMAGE_PATH);
            // decodeFile returns null when the file is missing or cannot be decoded, so bmp may be
            // null.
            Bitmap  bmp       = BitmapFactory.decodeFile(imagePath);
            onProcessingStarted(context, scanID, bmp);
        } else if (eventName.equals(DocumentScannerService.EVENT_READING_FINISHED)) {
            String scanID        = intent.getStringExtra(DocumentScannerService.EXTRA_SCAN_IDENTIFIER);
            MetadataObject result    = intent.getParcelableExtra(DocumentScannerService.EXTRA_RESULT);
            ScannerError error = intent.getParcelableExtra(DocumentScannerService.EXTRA_ERROR);

            // Code 0 means success. Any other code goes to onProcessingFailed, and result is then
            // null.
            if (error.code == 0){
                onProcessingCompleted(context, scanID, result);
            } else {
                onProcessingFailed(context, scanID, error);
            }
        }
    }

    /**
     * Processing of the specified document image has started.
     * @param context Application context.
     * @param scanID Scan identifier.
     * @param cpy Image copy of scanned document.
     */
    public void onProcessingStarted(Context context, String scanID, Bitmap cpy) {}

    /**
     * Recognition of the document object has succeeded.
     * @param context Application context.
     * @param scanID Scan identifier.
     * @param result Resulting metadata object.
     */
    public abstract void onProcessingCompleted(Context context, String scanID, MetadataObject result);

    /**
     * Recognition of the document object has failed.
     * @param context Application context.
     * @param scanID Scan identifier.
     * @param error Recognition failure code.
     */
    public void onProcessingFailed(Context context, String scanID, ScannerError error) {}
}
