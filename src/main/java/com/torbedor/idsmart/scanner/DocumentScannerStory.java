/*
 * Runs the document capture flow inside the host activity. begin reads the scanner extras and
 * shows a camera fragment; when a picture is taken, the image either goes to a manual extraction
 * fragment first or goes straight to send, which hands the path to DocumentScannerService and
 * finishes the activity. The camera output path and the editor's extracted path are both built
 * from mOutputDir and mUUID. Back presses reach cancel, which pops only the help or editor
 * fragments off the back stack, and camera errors are broadcast as a failed reading event.
 */
package com.torbedor.idsmart.scanner;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torbedor.idsmart.R;
import com.torbedor.idsmart.ui.camera.CameraArguments;
import com.torbedor.idsmart.ui.camera.CameraFragment;
import com.torbedor.idsmart.ui.camera.CameraHelpFragment;
import com.torbedor.idsmart.ui.editor.ManualExtractionArguments;
import com.torbedor.idsmart.ui.editor.ManualExtractionFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Serves as both the camera and the editor listener, so the whole flow is driven by its callbacks.
 */
class DocumentScannerStory implements ScannerStory, CameraFragment.CameraFragmentListener, ManualExtractionFragment.BoundsEditorFragmentListener {
    static final String TAG = DocumentScannerStory.class.getSimpleName();
    private static final boolean DEFAULT_USE_BOUNDS_EDITOR_VALUE = true;
    private static final boolean DEFAULT_ENABLE_AUTOCAPTURE_VALUE = true;
    private static final boolean DEFAULT_DRAW_FEEDBACK_VALUE = true;
    private final Bundle mScannerArguments;
    final FragmentActivity mParentActivity;
    final File mOutputDir;
    final String mUUID;

    public DocumentScannerStory(FragmentActivity activity, Bundle scannerArguments){
        mScannerArguments = scannerArguments;
        mParentActivity = activity;
        // The scan goes in an IDSmartSDK/temp folder under the app's external files directory.
        mOutputDir = new File(activity.getExternalFilesDir(null) + "/IDSmartSDK", "temp");

        if (!mOutputDir.exists()) {
            boolean success = mOutputDir.mkdirs();

            // A failed mkdirs is only logged; nothing stops the flow, so writing the scan file
            // later may fail.
            if (!success){
                Log.e(TAG, "can't create directory structure for document capture activity");
            }
        }

        // A caller-supplied identifier is used if present, otherwise a random UUID. It names the
        // scan file, and the service uses that file name as the scan identifier sent to receivers.
        mUUID = mScannerArguments.getString(DocumentScannerActivity.EXTRA_OPERATION_IDENTIFIER, UUID.randomUUID().toString());
    }

    @Override
    public void begin() {
        Bundle cameraArguments = new Bundle();

        // For example, with identifier abc the camera writes to <external
        // files>/IDSmartSDK/temp/abc.
        File scannedFile = new File(mOutputDir, mUUID);
        cameraArguments.putString(CameraArguments.EXTRA_OUTPUT_IMAGE_PATH, scannedFile.getPath());

        // Check manual editor arguments
        boolean useManualEditor = mScannerArguments.getBoolean(
                DocumentScannerActivity.EXTRA_USE_MANUAL_EXTRACTION, DEFAULT_USE_BOUNDS_EDITOR_VALUE);

        // The camera returns the extracted document without the manual editor and the full picture
        // with it. The same extra decides the branch in onImageTaken, so the two stay consistent.
        if (!useManualEditor) {
            cameraArguments.putInt(CameraArguments.EXTRA_RETURN_TYPE, CameraArguments.RETURN_TYPE_EXTRACTED);
        } else {
            cameraArguments.putInt(CameraArguments.EXTRA_RETURN_TYPE, CameraArguments.RETURN_TYPE_FULL);
        }

        // check detector feedback and autocapture arguments
        boolean autoCapture = mScannerArguments.getBoolean(
                DocumentScannerActivity.EXTRA_ENABLE_AUTO_CAPTURE, DEFAULT_ENABLE_AUTOCAPTURE_VALUE);

        cameraArguments.putBoolean(CameraArguments.EXTRA_AUTOCAPTURE, autoCapture);

        boolean drawDetectorFeedback = mScannerArguments.getBoolean(
                DocumentScannerActivity.EXTRA_DRAW_FEEDBACK, DEFAULT_DRAW_FEEDBACK_VALUE);

        cameraArguments.putBoolean(CameraArguments.EXTRA_DRAW_FEEDBACK, drawDetectorFeedback);

        // Machine readable zone detection is disabled, because this story only handles whole
        // documents.
        cameraArguments.putBoolean(CameraArguments.EXTRA_DETECT_MRZ, false);

        // schedule to display the scanner
        CameraFragment cameraFragment = CameraFragment.createInstance(cameraArguments);
        cameraFragment.setCameraFragmentListener(this);

        FragmentManager fragmentManager = mParentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The camera fragment is added without a back stack entry, so it stays at the base. When
        // it is showing, cancel finds zero entries and the activity handles the back press itself.
        fragmentTransaction.add(R.id.root, cameraFragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean cancel() {
        FragmentManager fragmentManager = mParentActivity.getSupportFragmentManager();
        boolean eventProcessed = false;

        // Only the help and manual extraction screens add back stack entries, so popping returns
        // to the camera.
        if (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStack();
            eventProcessed = true;
        }
        return eventProcessed;
    }

    @Override
    public void onError(CameraFragment fragment, String message) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mParentActivity);

        // The event has no scan identifier or result. A receiver therefore gets a null scanID, and
        // code 1 sends it to onProcessingFailed.
        Intent intent = new Intent(DocumentScannerService.EVENT_READING_FINISHED);
        intent.putExtra(DocumentScannerService.EXTRA_ERROR, new ScannerError(1, message));

        manager.sendBroadcast(intent);

        // The scan ends once the error has been reported.
        mParentActivity.finish();
    }

    @Override
    public void onHelpPressed(CameraFragment fragment) {
        // The capacity of 5 matches the five tips added below.
        ArrayList<CameraHelpFragment.HelpItem> helpContent = new ArrayList<CameraHelpFragment.HelpItem>(5);

        helpContent.add(new CameraHelpFragment.HelpItem(R.string.tip_size_title, R.drawable.icon_size, R.drawable.image_size, R.string.tip_size_description));
        helpContent.add(new CameraHelpFragment.HelpItem(R.string.tip_rotate_title, R.drawable.icon_rotate, R.drawable.image_rotation, R.string.tip_rotate_description));
        helpContent.add(new CameraHelpFragment.HelpItem(R.string.tip_focus_title, R.drawable.icon_focus, R.drawable.image_focus, R.string.tip_focus_description));
        helpContent.add(new CameraHelpFragment.HelpItem(R.string.tip_shake_title, R.drawable.icon_shake, R.drawable.image_shake, R.string.tip_shake_description));
        helpContent.add(new CameraHelpFragment.HelpItem(R.string.tip_light_title, R.drawable.icon_light, R.drawable.image_light, R.string.tip_light_description));

        CameraHelpFragment helpCamera = CameraHelpFragment.createInstance(helpContent);

        FragmentManager fragmentManager = mParentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.activity_open_enter,
                R.anim.activity_open_exit,
                R.anim.activity_close_enter,
                R.anim.activity_close_exit);
        // The help screen replaces the camera, and the back stack entry brings the camera back
        // when it is popped.
        fragmentTransaction.replace(R.id.root, helpCamera, CameraHelpFragment.TAG);
        fragmentTransaction.addToBackStack(CameraHelpFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void onImageTaken(CameraFragment fragment, String imagePath, Point[] keypoints) {
        // This reads the same extra with the same default as begin, so the camera's return type
        // and this branch always agree.
        boolean requireBoundsEditor = mScannerArguments.getBoolean(DocumentScannerActivity.EXTRA_USE_MANUAL_EXTRACTION, DEFAULT_USE_BOUNDS_EDITOR_VALUE);

        if (requireBoundsEditor) {
            // The editor writes the cropped image to the same path the camera was given, so the
            // scan identifier stays equal to mUUID.
            String scannedFile = (new File(mOutputDir, mUUID)).getPath();
            Bundle arguments = new Bundle();
            arguments.putString(ManualExtractionArguments.EXTRA_IMAGE_PATH, imagePath);
            arguments.putString(ManualExtractionArguments.EXTRA_EXTRACTED_IMAGE_PATH, scannedFile);
            // The keypoints from the camera are passed as the starting bounds that the user can
            // adjust.
            arguments.putParcelableArray(ManualExtractionArguments.EXTRA_FEATURE_BOUNDS, keypoints);
            ManualExtractionFragment manualExtractionFragment = ManualExtractionFragment.createInstance(arguments);
            manualExtractionFragment.setBoundsEditorFragmentListener(this);

            FragmentManager fragmentManager = mParentActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.activity_open_enter,
                    R.anim.activity_open_exit,
                    R.anim.activity_close_enter,
                    R.anim.activity_close_exit);
            fragmentTransaction.replace(R.id.root, manualExtractionFragment);
            fragmentTransaction.addToBackStack(ManualExtractionFragment.TAG);
            fragmentTransaction.commit();
        } else {
            // Without the editor, the camera already returned the extracted document, so it is
            // sent as is.
            send(imagePath);
        }
    }

    @Override
    public void onFeatureExtracted(ManualExtractionFragment fragment, String extractedImagePath, int rotation) {
        // The rotation argument is not used; only the extracted image path is sent.
        send(extractedImagePath);
    }

    /**
     * The activity finishes straight after starting the service. Progress and results therefore
     * reach only receivers registered through DocumentScannerService.registerEventReceiver, and
     * the service deletes the image once recognition ends.
     */
    private void send(String imagePath) {
        Intent service = new Intent(mParentActivity, DocumentScannerService.class);
        service.putExtra(DocumentScannerService.EXTRA_IMAGE_PATH, imagePath);

        mParentActivity.startService(service);
        mParentActivity.finish();
    }
}
