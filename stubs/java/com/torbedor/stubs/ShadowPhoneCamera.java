/*
 * Stand-in for the phone's cameras, as a Robolectric shadow of android.hardware.Camera. It serves
 * one picture file, named by the system property idsmart.camera (the phone runner's --camera), as
 * a back and a front camera: preview frames are that picture in NV21, a few a second while the
 * preview runs; takePicture hands over the picture as JPEG at the chosen picture size, which may be
 * the picture's own or a smaller one. The back camera's flash modes are off and torch, the front
 * camera has no flash, and autoFocus succeeds. With no picture set there is no camera, and opening
 * one fails, as on a phone without a camera.
 */
package com.torbedor.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    public static final String PICTURE_PROPERTY = "idsmart.camera";
    private static final long FRAME_INTERVAL_MS = 250;
    private static final float[] PICTURE_SCALES = {1f, 0.95f, 0.9f, 0.8f, 0.7f, 0.5f};

    @RealObject
    private Camera mCamera;
    private boolean mConfigured;
    /**
     * Set by open once ShadowCamera.open has made the camera, which reads the parameters already.
     */
    private int mCameraId = -1;
    private Bitmap mPicture;
    private byte[] mFrame;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mFrameDelivery = new Runnable() {
        @Override
        public void run() {
            if (isPreviewing() && !isReleased()) {
                invokePreviewCallback(mFrame);
                mHandler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    private static Bitmap loadPicture() {
        String path = System.getProperty(PICTURE_PROPERTY);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /**
     * Cameras are registered on first use, as Robolectric clears them between tests.
     */
    private static void registerCameras() {
        if (ShadowCamera.getNumberOfCameras() == 0 && System.getProperty(PICTURE_PROPERTY) != null) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            addCameraInfo(0, back);
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            addCameraInfo(1, front);
        }
    }

    @Implementation
    protected static int getNumberOfCameras() {
        registerCameras();
        return ShadowCamera.getNumberOfCameras();
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        registerCameras();
        ShadowCamera.getCameraInfo(cameraId, cameraInfo);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        registerCameras();
        if (cameraId < 0 || cameraId >= ShadowCamera.getNumberOfCameras() || loadPicture() == null) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        ((ShadowPhoneCamera) Shadow.extract(camera)).mCameraId = cameraId;
        return camera;
    }

    private void loadFrame() {
        if (mPicture == null) {
            mPicture = loadPicture();
            mFrame = toNv21(mPicture);
        }
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = super.getParameters();
        if (!mConfigured && mCameraId >= 0) {
            mConfigured = true;
            loadFrame();
            int width = mPicture.getWidth();
            int height = mPicture.getHeight();
            StringBuilder sizes = new StringBuilder();
            for (float scale : PICTURE_SCALES) {
                sizes.append(sizes.length() == 0 ? "" : ",").append(Math.round(width * scale)).append('x').append(Math.round(height * scale));
            }
            params.set("picture-size-values", sizes.toString());
            params.set("preview-size-values", width + "x" + height);
            params.setPreviewSize(width, height);
            params.setPictureSize(width, height);
            if (mCameraId == 0) {
                params.set("flash-mode-values", Camera.Parameters.FLASH_MODE_OFF + "," + Camera.Parameters.FLASH_MODE_TORCH);
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                params.remove("flash-mode-values");
                params.remove("flash-mode");
            }
        }
        return params;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        loadFrame();
        mHandler.removeCallbacks(mFrameDelivery);
        mHandler.postDelayed(mFrameDelivery, FRAME_INTERVAL_MS);
    }

    @Implementation
    @Override
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (hasRequestedAutoFocus()) {
                    invokeAutoFocusCallback(true, mCamera);
                }
            }
        });
    }

    /**
     * The preview stops, as on a phone; the app starts it again.
     */
    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        stopPreview();
        Camera.Size size = getParameters().getPictureSize();
        Bitmap picture = Bitmap.createScaledBitmap(mPicture, size.width, size.height, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        final byte[] data = out.toByteArray();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, mCamera);
                }
            }
        });
    }

    public static byte[] toNv21(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        int chromaWidth = (width + 1) / 2;
        byte[] frame = new byte[width * height + 2 * chromaWidth * ((height + 1) / 2)];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                frame[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                if (x % 2 == 0 && y % 2 == 0) {
                    int chroma = width * height + (y / 2) * chromaWidth * 2 + x;
                    frame[chroma] = (byte) Math.max(0, Math.min(255, 128 + (500 * r - 419 * g - 81 * b) / 1000));
                    frame[chroma + 1] = (byte) Math.max(0, Math.min(255, 128 + (-169 * r - 331 * g + 500 * b) / 1000));
                }
            }
        }
        return frame;
    }
}
