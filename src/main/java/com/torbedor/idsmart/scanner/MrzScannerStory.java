/*
 * Extends the document flow, reusing its mParentActivity, mOutputDir and mUUID, and its role as
 * the camera fragment's listener. begin() must run first: it adds a camera fragment that writes
 * the capture under mOutputDir with mUUID as the file name, and onImageTaken is then called with
 * the taken image's path. Reading happens in ReadTask, which passes any failure message back
 * through a field because its result type holds only the metadata. When the task finishes, its
 * listener sends the broadcast, deletes the capture and finishes the activity.
 */
package com.torbedor.idsmart.scanner;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.idsmart.R;
import com.torbedor.idsmart.core.MrzReader;
import com.torbedor.idsmart.core.Reader;
import com.torbedor.idsmart.ui.camera.CameraArguments;
import com.torbedor.idsmart.ui.camera.CameraFragment;
import com.torbedor.idsmart.util.BaseAsyncTask;

import java.io.File;

/**
 * MRZ capture flow: the camera looks for the machine readable zone and captures it by itself, the
 * zone is read with MrzReader, and the result is broadcast as EVENT_READING_FINISHED. Back, help
 * and camera errors work as in the document flow.
 */
class MrzScannerStory extends DocumentScannerStory {
    static final String TAG = MrzScannerStory.class.getSimpleName();

    public MrzScannerStory(FragmentActivity activity) {
        super(activity, new Bundle());
    }

    @Override
    public void begin() {
        Bundle cameraArguments = new Bundle();
        cameraArguments.putString(CameraArguments.EXTRA_OUTPUT_IMAGE_PATH, new File(mOutputDir, mUUID).getPath());
        cameraArguments.putInt(CameraArguments.EXTRA_RETURN_TYPE, CameraArguments.RETURN_TYPE_FULL);
        cameraArguments.putBoolean(CameraArguments.EXTRA_AUTOCAPTURE, true);
        cameraArguments.putBoolean(CameraArguments.EXTRA_DRAW_FEEDBACK, true);
        cameraArguments.putBoolean(CameraArguments.EXTRA_DETECT_MRZ, true);

        CameraFragment cameraFragment = CameraFragment.createInstance(cameraArguments);
        cameraFragment.setCameraFragmentListener(this);

        FragmentTransaction fragmentTransaction = mParentActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.root, cameraFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onImageTaken(CameraFragment fragment, String imagePath, Point[] keypoints) {
        ReadTask task = new ReadTask(imagePath);
        task.setTaskListener(new BaseAsyncTask.AsyncTaskListener() {
            @Override
            public void onTaskStarted(AsyncTask<?, ?, ?> task) {
            }

            @Override
            public void onTaskFinished(AsyncTask<?, ?, ?> task) {
                ReadTask readTask = (ReadTask) task;
                // A null result means recognise threw ReaderException, whose message
                // doInBackground kept in mErrorMessage; that becomes code 1, and any result
                // becomes code 0.
                ScannerError error = readTask.getResult() != null
                        ? new ScannerError(0, "Success")
                        : new ScannerError(1, readTask.mErrorMessage);

                File image = new File(readTask.mImagePath);
                Intent intent = new Intent(DocumentScannerService.EVENT_READING_FINISHED);
                intent.putExtra(DocumentScannerService.EXTRA_SCAN_IDENTIFIER, image.getName());
                // The metadata is Parcelable, so it travels inside the Intent; on failure this
                // extra is null.
                intent.putExtra(DocumentScannerService.EXTRA_RESULT, readTask.getResult());
                intent.putExtra(DocumentScannerService.EXTRA_ERROR, error);
                LocalBroadcastManager.getInstance(mParentActivity).sendBroadcast(intent);

                // The capture is removed after the broadcast on success and failure alike, so
                // receivers must not expect the file to still exist.
                image.delete();
                mParentActivity.finish();
            }
        });
        task.execute();
    }

    private static class ReadTask extends BaseAsyncTask<Void, Void, MrzReader.MachineReadableZoneMetadata> {
        final String mImagePath;
        String mErrorMessage;

        ReadTask(String imagePath) {
            mImagePath = imagePath;
        }

        @Override
        protected MrzReader.MachineReadableZoneMetadata doInBackground(Void... params) {
            // One reader per task; the finally block frees its native instance on both the return
            // path and the ReaderException path, rather than waiting for finalize().
            MrzReader reader = new MrzReader();
            try {
                return reader.recognise(mImagePath);
            } catch (Reader.ReaderException e) {
                mErrorMessage = e.getMessage();
                return null;
            } finally {
                reader.release();
            }
        }
    }
}
