/*
 * Runs the camera screen as a loop over preview frames: each frame goes to the detector, the
 * corners it finds are kept in mCorners and drawn by FeedbackView, and a locked target can start a
 * capture. A capture runs takePicture, then an optional autofocus, then capture, then onJpegTaken,
 * which scales the corners to the picture, writes the file and calls the listener. The camera is
 * held only between onResume and onPause. mTakingPicture is set when a capture starts and cleared
 * only when the camera is opened again, so each opening yields at most one picture. Changes from
 * CameraSettings are applied to the open camera and then saved.
 */
package com.torbedor.idsmart.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.idsmart.R;
import com.torbedor.idsmart.core.Detector;
import com.torbedor.idsmart.core.DocumentReader;
import com.torbedor.idsmart.core.FaceDetector;
import com.torbedor.idsmart.core.Feature;
import com.torbedor.idsmart.core.MrzReader;
import com.torbedor.idsmart.util.FilesManager;
import com.torbedor.idsmart.util.SoundEffectPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Camera screen: shows the preview, runs a detector on its frames (drawing what it finds when
 * feedback is on), and takes the picture when asked, or by itself once the detector has locked on
 * its target and auto capture is on. The picture is written to the output path and handed to the
 * listener. Configured through the {@link CameraArguments} keys.
 */
public class CameraFragment extends Fragment implements Camera.PreviewCallback,
        CameraSettings.OnSettingsChangeListener, View.OnClickListener {
    public static final String TAG = CameraFragment.class.getSimpleName();

    /**
     * Every call to the host goes through a null check, so a fragment with no listener still works
     * but reports nothing.
     */
    public interface CameraFragmentListener {
        void onError(CameraFragment fragment, String message);

        void onHelpPressed(CameraFragment fragment);

        /**
         * @param keypoints the detected corners in the picture's pixels, or null when none
         */
        void onImageTaken(CameraFragment fragment, String imagePath, Point[] keypoints);
    }

    private CameraFragmentListener mListener;
    private CameraSettings mSettings;
    private SoundEffectPlayer mSoundEffectPlayer;
    private Detector mDetector;
    private File mOutputFile;
    /**
     * With RETURN_TYPE_EXTRACTED the detector's extracted image is written. Any other value writes
     * the camera's JPEG unchanged.
     */
    private int mReturnType;
    /**
     * Holds CameraArguments facing constants rather than the platform's; openCamera maps them, and
     * the switch button flips the value.
     */
    private int mFacing;
    /**
     * Passed unchanged to every detect call; it stays null when the arguments have no bounds.
     */
    private Point[] mRegion;
    private boolean mDrawFeedback;

    private Camera mCamera;
    /**
     * Set each time a camera opens. It scales corners from frame pixels both to the picture in
     * onJpegTaken and to the view in FeedbackView.
     */
    private Camera.Size mPreviewSize;
    private SurfaceView mPreview;
    private FeedbackView mFeedbackView;
    private View mFlashButton;
    /**
     * The corners found in the last preview frame, in its pixels.
     */
    private Point[] mCorners;
    /**
     * While true, preview frames are ignored and further capture requests are dropped.
     */
    private boolean mTakingPicture = false;

    /**
     * onCreate reads getArguments() with no null check, so the bundle given here must not be null.
     */
    public static CameraFragment createInstance(Bundle arguments) {
        CameraFragment fragment = new CameraFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setCameraFragmentListener(CameraFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        mFacing = arguments.getInt(CameraArguments.EXTRA_CAMERA_FACING, CameraArguments.CAMERA_FACING_BACK);
        mOutputFile = FilesManager.createFile(arguments.getString(CameraArguments.EXTRA_OUTPUT_IMAGE_PATH));
        mReturnType = arguments.getInt(CameraArguments.EXTRA_RETURN_TYPE, CameraArguments.RETURN_TYPE_FULL);
        mDrawFeedback = arguments.getBoolean(CameraArguments.EXTRA_DRAW_FEEDBACK, true);

        // The points are copied one at a time because a Parcelable[] cannot be cast to Point[] as
        // a whole.
        Parcelable[] region = arguments.getParcelableArray(CameraArguments.EXTRA_FEATURE_BOUNDS);
        if (region != null) {
            mRegion = new Point[region.length];
            for (int i = 0; i < region.length; i++) {
                mRegion[i] = (Point) region[i];
            }
        }

        // MRZ reading takes precedence when both flags are set; with neither flag the document
        // reader is used.
        if (arguments.getBoolean(CameraArguments.EXTRA_DETECT_MRZ, false)) {
            mDetector = new MrzReader();
        } else if (arguments.getBoolean(CameraArguments.EXTRA_DETECT_FACE, false)) {
            mDetector = new FaceDetector();
        } else {
            mDetector = new DocumentReader();
        }

        // Auto capture is on unless the arguments turn it off; this object then reports setting
        // changes to this fragment.
        mSettings = new CameraSettings(getActivity(), arguments.getBoolean(CameraArguments.EXTRA_AUTOCAPTURE, true));
        mSettings.setSettingsChangeListener(this);
        mSoundEffectPlayer = new SoundEffectPlayer(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_camera, container, false);
        mPreview = (SurfaceView) root.findViewById(R.id.camera_preview);
        if (mDrawFeedback) {
            mFeedbackView = new FeedbackView(getActivity());
            // Inserted at index 1, so it is drawn after the layout's first child and beneath any
            // children that follow it.
            root.addView(mFeedbackView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mFlashButton = root.findViewById(R.id.btnFlash);
        root.findViewById(R.id.btnTakePhoto).setOnClickListener(this);
        root.findViewById(R.id.btnSwitchCamera).setOnClickListener(this);
        root.findViewById(R.id.btnSettings).setOnClickListener(this);
        root.findViewById(R.id.btnCameraHelp).setOnClickListener(this);
        mFlashButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released only here, because the detector and the sound player outlive pause and resume
        // cycles while the camera does not.
        mDetector.release();
        mSoundEffectPlayer.release();
    }

    private void openCamera() {
        int wantedFacing = mFacing == CameraArguments.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops at the first match, so with two cameras facing the same way the lower id
        // is chosen.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wantedFacing) {
                cameraId = i;
            }
        }

        try {
            // Throwing here sends the no-camera case into the same catch as a failing Camera.open,
            // so the listener gets the same error in both cases and mCamera stays null.
            if (cameraId < 0) {
                throw new RuntimeException("No camera facing that way");
            }
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Can't open the camera", e);
            mCamera = null;
            if (mListener != null) {
                mListener.onError(this, "Can't open the camera");
            }
            return;
        }

        // The preview size is read only after the settings have been loaded onto this camera.
        mSettings.load(cameraId, mCamera);
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        mFlashButton.setSelected(Camera.Parameters.FLASH_MODE_TORCH.equals(mSettings.getFlashMode()));
        try {
            mCamera.setPreviewDisplay(mPreview.getHolder());
        } catch (IOException e) {
            Log.e(TAG, "Can't show the preview", e);
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        // Clearing the flag here is what lets a new picture be taken after resuming or after
        // switching cameras.
        mTakingPicture = false;
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames from a camera that has already been replaced are dropped, along with all frames
        // while a capture is pending.
        if (mTakingPicture || camera != mCamera) {
            return;
        }
        Feature feature = mDetector.detect(data, mPreviewSize.width, mPreviewSize.height, ImageFormat.NV21, mRegion);
        // A frame with no feature clears the corners, so the feedback outline disappears.
        mCorners = feature != null ? feature.getCorners() : null;
        if (mFeedbackView != null) {
            mFeedbackView.invalidate();
        }
        // Auto capture needs three things at once: a feature in this very frame, the setting on,
        // and the detector reporting a lock.
        if (feature != null && mSettings.isAutoTakePictureOn() && mDetector.isTargetLocked()) {
            takePicture();
        }
    }

    /**
     * Focuses first when focus before capture is on, whatever the focus outcome.
     */
    private void takePicture() {
        // Stops a button tap and an auto capture, or two taps, from starting two captures.
        if (mCamera == null || mTakingPicture) {
            return;
        }
        mTakingPicture = true;
        if (mSettings.isFocusBeforeCapturingOn()) {
            mSoundEffectPlayer.playEffect(SoundEffectPlayer.Effect.FOCUS_STARTED);
            // capture() runs from this callback whether or not focusing succeeded; only the sound
            // differs.
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    mSoundEffectPlayer.playEffect(success
                            ? SoundEffectPlayer.Effect.FOCUS_SUCCESS : SoundEffectPlayer.Effect.FOCUS_FAIL);
                    capture();
                }
            });
        } else {
            capture();
        }
    }

    private void capture() {
        if (mCamera == null) {
            return;
        }
        // A snapshot of the corners travels with the JPEG callback, because mCorners is a field
        // that later code can replace.
        final Point[] corners = mCorners;
        mCamera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                mSoundEffectPlayer.playEffect(SoundEffectPlayer.Effect.TAKE_PHOTO);
            }
        }, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                onJpegTaken(data, corners);
            }
        });
    }

    private void onJpegTaken(byte[] jpeg, Point[] previewCorners) {
        // When decoding fails the bitmap is null; no keypoints are produced, and the original
        // bytes are written.
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Point[] keypoints = null;
        if (previewCorners != null && picture != null) {
            // Each axis is scaled separately. For example, a 1280x720 preview and a 3840x2160
            // picture give a scale of 3 on both axes, so corner (100, 50) becomes (300, 150).
            float scaleX = (float) picture.getWidth() / mPreviewSize.width;
            float scaleY = (float) picture.getHeight() / mPreviewSize.height;
            keypoints = new Point[previewCorners.length];
            for (int i = 0; i < previewCorners.length; i++) {
                keypoints[i] = new Point(Math.round(previewCorners[i].x * scaleX), Math.round(previewCorners[i].y * scaleY));
            }
        }

        try {
            FileOutputStream out = new FileOutputStream(mOutputFile);
            try {
                // Extraction is tried only for RETURN_TYPE_EXTRACTED with a decoded picture. If it
                // returns null, the original JPEG bytes are written instead.
                Bitmap extracted = mReturnType == CameraArguments.RETURN_TYPE_EXTRACTED && picture != null
                        ? mDetector.extract(picture) : null;
                if (extracted != null) {
                    extracted.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } else {
                    out.write(jpeg);
                }
            } finally {
                // The stream is closed even when a write throws; the IOException is then handled
                // by the outer catch.
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't write the picture", e);
            if (mListener != null) {
                mListener.onError(this, "Can't write the picture");
            }
            return;
        }

        // The preview stays stopped, and no further picture is taken, until the camera is opened
        // again: the listener's next screen takes over.
        if (mListener != null) {
            // Receives the written file's path and the corners in picture pixels, or null when
            // there were none.
            mListener.onImageTaken(this, mOutputFile.getPath(), keypoints);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnTakePhoto) {
            takePicture();
        } else if (id == R.id.btnFlash) {
            List<String> flashModes = mSettings.getSupportedFlashModes();
            // The torch is toggled only when a camera is open and its supported flash modes
            // include torch. Otherwise the tap is ignored.
            if (mCamera != null && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                boolean torchOn = Camera.Parameters.FLASH_MODE_TORCH.equals(mSettings.getFlashMode());
                mSettings.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            }
        } else if (id == R.id.btnSwitchCamera) {
            // The current camera is closed before the facing is flipped. If no camera faces the
            // new way, openCamera reports the error through the listener.
            if (Camera.getNumberOfCameras() > 1) {
                closeCamera();
                mFacing = mFacing == CameraArguments.CAMERA_FACING_FRONT
                        ? CameraArguments.CAMERA_FACING_BACK : CameraArguments.CAMERA_FACING_FRONT;
                openCamera();
            }
        } else if (id == R.id.btnSettings) {
            if (mCamera != null) {
                // Offered only while a camera is open, because the settings were loaded from it.
                new CameraSettingsDialog(getActivity(), mSettings).show();
            }
        } else if (id == R.id.btnCameraHelp) {
            if (mListener != null) {
                mListener.onHelpPressed(this);
            }
        }
    }

    /**
     * The size is applied to the open camera when there is one, and is saved either way.
     */
    @Override
    public void onPictureSizeChanged(int width, int height) {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.setPictureSize(width, height);
            mCamera.setParameters(params);
        }
        mSettings.save();
    }

    @Override
    public void onFocusBeforeCaptureChanged(boolean isOn) {
        mSettings.save();
    }

    @Override
    public void onAutoTakePictureChanged(boolean isOn) {
    }

    @Override
    public void onFlashModeChanged(String flashMode) {
        if (mCamera != null && flashMode != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(flashMode);
            mCamera.setParameters(params);
        }
        // The button shows as selected only in torch mode, even when the camera is closed.
        mFlashButton.setSelected(Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode));
        mSettings.save();
    }

    @Override
    public void onReset() {
        CameraSettings.ImageSize size = mSettings.getPictureSize();
        onPictureSizeChanged(size.width, size.height);
        onFlashModeChanged(mSettings.getFlashMode());
    }

    /**
     * Draws the detected corners over the preview.
     */
    private class FeedbackView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        FeedbackView(Context context) {
            super(context);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.GREEN);
            mPaint.setStrokeWidth(getResources().getDimension(R.dimen.renderer_stroke_width));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Copied into a local so that the null check and the drawing use the same array even
            // if the field is replaced in between.
            Point[] corners = mCorners;
            if (corners == null || mPreviewSize == null) {
                return;
            }
            // Stretches frame coordinates over the view. For example, a 640x480 frame in a
            // 1280x960 view gives a scale of 2, so corner (100, 50) is drawn at (200, 100).
            float scaleX = (float) getWidth() / mPreviewSize.width;
            float scaleY = (float) getHeight() / mPreviewSize.height;
            mPath.reset();
            for (int i = 0; i < corners.length; i++) {
                if (i == 0) {
                    mPath.moveTo(corners[i].x * scaleX, corners[i].y * scaleY);
                } else {
                    mPath.lineTo(corners[i].x * scaleX, corners[i].y * scaleY);
                }
            }
            // Closing the path joins the last corner back to the first, giving an outline of the
            // whole quadrilateral.
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }
}
