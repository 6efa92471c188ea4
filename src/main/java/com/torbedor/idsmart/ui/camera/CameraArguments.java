package com.torbedor.idsmart.ui.camera;

/**
 * Bundle keys and values for configuring the camera screen. Each key is prefixed with this class's
 * simple name so it does not collide with other extras in the same Bundle.
 */
public class CameraArguments {
    static final String TAG = CameraArguments.class.getSimpleName();

    /**
     * Values stored under EXTRA_RETURN_TYPE.
     */
    public final static int RETURN_TYPE_FULL = 0;
    public final static int RETURN_TYPE_EXTRACTED = 1;

    /**
     * Values stored under EXTRA_CAMERA_FACING.
     */
    public final static int CAMERA_FACING_BACK = 0;
    public final static int CAMERA_FACING_FRONT = 1;

    /**
     * Argument key for the camera ID.<p>
     * Should be one of the following: {@link #CAMERA_FACING_BACK} or {@link #CAMERA_FACING_FRONT}.
     */
    public final static String EXTRA_CAMERA_FACING = TAG + ".cameraID";

    /**
     * Argument key for the output image path.
     */
    public final static String EXTRA_OUTPUT_IMAGE_PATH = TAG + ".imagePath";

    /**
     * Argument key for the feature bounds.
     */
    public final static String EXTRA_FEATURE_BOUNDS = TAG + ".featureBounds";

    /**
     * Argument key for the return bitmap type.<p>
     * Should be one of the following: {@link #RETURN_TYPE_FULL} or {@link #RETURN_TYPE_EXTRACTED}.
     */
    public final static String EXTRA_RETURN_TYPE = TAG + ".returnType";

    /**
     * Argument key to enable MRZ detection.
     */
    public final static String EXTRA_DETECT_MRZ = TAG + ".detectMrz";

    /**
     * Argument key to enable face detection.
     */
    public final static String EXTRA_DETECT_FACE = TAG + ".detectFace";

    /**
     * Argument key to enable auto-capturing.
     */
    public final static String EXTRA_AUTOCAPTURE = TAG + ".autoCapture";

    /**
     * Argument key to enable feedback drawing.
     */
    public final static String EXTRA_DRAW_FEEDBACK = TAG + ".drawFeedback";
}
