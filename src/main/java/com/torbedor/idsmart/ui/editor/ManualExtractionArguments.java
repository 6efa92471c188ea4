package com.torbedor.idsmart.ui.editor;

/**
 * Argument keys and targets for manual extraction.
 */
public class ManualExtractionArguments {

    /** Target document side. */
    public static final int TARGET_DOCUMENT = 0;

    /** Target MRZ zone. */
    public static final int TARGET_MRZ_ZONE = 1;

    /**
     * Every key below is prefixed with the class's simple name, as in
     * "ManualExtractionArguments.imagePath", so renaming the class changes all keys. Senders and
     * receivers must match the stored values, such as ".maxWidth", whatever the constant names
     * say.
     */
    private static final String TAG = ManualExtractionArguments.class.getSimpleName();

    /**
     * Input path of the image to be edited.
     */
    public static final String EXTRA_IMAGE_PATH = TAG + ".imagePath";

    /** Image URI for extraction */
    public static final String EXTRA_IMAGE_URI = TAG + ".imageUri";

    /** Feature bounds */
    public static final String EXTRA_FEATURE_BOUNDS = TAG + ".featureBounds";

    /**
     * Output path of the cropped region.
     */
    public static final String EXTRA_EXTRACTED_IMAGE_PATH = TAG + ".imageExtractedPath";

    /**
     * Extraction mode
     * <ul>
     * <li> {@link #TARGET_DOCUMENT}: Cropped full document image.</li>
     * <li> {@link #TARGET_MRZ_ZONE}: MRZ Zone as image.</li>
     * </ul>
     */
    public static final String EXTRA_TARGET = TAG + ".detectionTarget";

    /**
     * Default rotation.
     */
    public static final String EXTRA_ROTATION = TAG + ".defaultRotation";

    /**
     * JPEG quality used when the cropped image is saved to a file.
     */
    public static final String EXTRA_JPEG_QUALITY = TAG + ".jpegQuality";

    /**
     * Maximum length of the longest edge of the cropped image.
     */
    public static final String EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT = TAG + ".maxWidth";


}
