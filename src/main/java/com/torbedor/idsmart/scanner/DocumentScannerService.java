package com.torbedor.idsmart.scanner;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.idsmart.core.DocumentReader;
import com.torbedor.idsmart.core.Reader;
import com.torbedor.idsmart.service.SoapException;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * IntentService used for performing recognition of the document image, used as part of document capture workflow.
 *
 * <p>General flow of the service consists of the following steps:
 * <ol>
 * <li> Request is received from DocumentScannerActivity.
 * <li> DocumentScannerService invokes DocumentReader and passes image path for recognition.
 * <li> If recognition is successful, result is stored in MetadataObject, that is returned to the caller using receiver, registered by registerEventReceiver.
 * <li> If recognition fails, code is set to non-zero exit code, that is returned to the caller using receiver, registered by registerEventReceiver.
 * </ol>
 *
 */
public class DocumentScannerService extends IntentService {
    static final String TAG = DocumentScannerService.class.getSimpleName();

    /**
     * Actions of the local broadcasts. registerEventReceiver subscribes to both of them.
     */
    static final String EVENT_READING_STARTED  = "com.torbedor.idsmart.DocumentRecognitionService.requestStarted";
    static final String EVENT_READING_FINISHED = "com.torbedor.idsmart.DocumentRecognitionService.requestFinished";

    /**
     * Extra token used by EVENT_READING_STARTED/EVENT_READING_FINISHED events, providing absolute path of the scanned document.
     */
    public static final String EXTRA_IMAGE_PATH = TAG + ".IMAGE_PATH";

    /**
     * Extra token used by EVENT_READING_STARTED/EVENT_READING_FINISHED events, providing scan identifier, used to discriminate between multiple scans.
     */
    public static final String EXTRA_SCAN_IDENTIFIER = TAG + ".SCAN_IDENTIFIER";

    /**
     * Extra token used by EVENT_READING_FINISHED events, providing recognition result, represented in {@link DocumentReader.DocumentMetadataObject}
     */
    static final String EXTRA_RESULT = TAG + ".RESULT";

    /**
     * Extra token used by EVENT_READING_FINISHED events, providing recognition failure code.
     */
    static final String EXTRA_ERROR  = TAG + ".ERROR";

    /**
     * Register supplied receiver to receive recognition progress and recognition results
     * @param context Application context.
     * @param receiver Event receiver.
     */
    public static void registerEventReceiver(Context context, DocumentScannerEventReceiver receiver) {
        IntentFilter filter = new IntentFilter();

        filter.addAction(DocumentScannerService.EVENT_READING_STARTED);
        filter.addAction(DocumentScannerService.EVENT_READING_FINISHED);

        // The events are sent through LocalBroadcastManager, so only receivers registered in this
        // process through this method get them.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, filter);
    }

    /**
     * Unregister previously registered receiver
     * @param context Application context.
     * @param receiver Instance of the receiver being registered.
     */
    public static void unregisterEventReceiver(Context context, DocumentScannerEventReceiver receiver) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(receiver);
    }

    /**
     * This names the IntentService worker thread. Requests are handled one at a time on that
     * thread.
     */
    public DocumentScannerService() {
        super("DocumentRecognitionServiceTherad");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH);
        // Without a path, no event is sent for this request.
        if (imagePath == null){
            throw new RuntimeException("Missing image path");
        }

        File imagefile = new File(imagePath);
        // The file name doubles as the scan identifier. The story asks for output files named
        // after the operation identifier.
        String imageName = imagefile.getName();

        // This is sent before recognition and before the file is deleted, so receivers can still
        // decode the image from EXTRA_IMAGE_PATH.
        notifyRequestStarted(imageName, imagePath);

        // execute extraction, wrap result into intent and send it back
        ScannerError error = new ScannerError(0, "Success");

        // Stays null when the reader throws; error then carries the failure code instead.
        DocumentReader.DocumentMetadataObject result = null;
        try {
            DocumentReader reader = new DocumentReader();
            result = reader.recognise(imagePath);
        } catch (Reader.ReaderException e) {
            // Codes by cause: 4 SOAP fault, 2 socket timeout, 3 unknown host or other socket
            // failure, 5 XML parsing, 1 anything else, including a null pointer.
            Throwable throwable = e.getCause();

            if (throwable instanceof SoapException){
                error = new ScannerError(4, e.getMessage());
            } else if (throwable instanceof SocketTimeoutException){
                error = new ScannerError(2, e.getMessage());
            } else if (throwable instanceof UnknownHostException){
                error = new ScannerError(3, e.getMessage());
            } else if (throwable instanceof SocketException){
                error = new ScannerError(3, e.getMessage());
            } else if (throwable instanceof XmlPullParserException){
                error = new ScannerError(5, e.getMessage());
            } else if (throwable instanceof NullPointerException){
                error = new ScannerError(1, e.getMessage());
            } else {
                error = new ScannerError(1, e.getMessage());
            }
        }

        // remove scan
        imagefile.delete();

        // The image has already been deleted, so EXTRA_IMAGE_PATH here names a file that no longer
        // exists. This event is sent both on success and after a ReaderException.
        notifyRequestFinished(imageName, imagePath, result, error);
    }

    /**
     * Dispatches event of request being received to all registered receivers
     * @param scanId     Scan identifier.
     * @param imagePath  Path of the image used as part of recognition request.
     */
    private void notifyRequestStarted(String scanId, String imagePath)
    {
        Intent intent = new Intent(DocumentScannerService.EVENT_READING_STARTED);
        intent.putExtra(EXTRA_SCAN_IDENTIFIER, scanId);
        intent.putExtra(EXTRA_IMAGE_PATH, imagePath);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(intent);
    }

    /**
     * Dispatches event of request being finished to all registered receivers, carrying over resulting data and error.
     * @param scanId       Scan identifier.
     * @param imagePath    Path of the image used to issue recognition request.
     * @param resultMeta   Recognized metadata object.
     * @param error        Error that occurred during the recognition process.
     */
    private void notifyRequestFinished(String scanId,
                                       String imagePath,
                                       DocumentReader.DocumentMetadataObject resultMeta,
                                       ScannerError error)
    {
        Intent intent = new Intent(DocumentScannerService.EVENT_READING_FINISHED);
        intent.putExtra(EXTRA_SCAN_IDENTIFIER, scanId);
        intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
        // Null when recognition failed. Receivers tell the two cases apart by error.code.
        intent.putExtra(EXTRA_RESULT, resultMeta);
        intent.putExtra(EXTRA_ERROR, error);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(intent);
    }
}
