/*
 * Finds faces with a native detector configured from a classifier file whose path comes from the
 * IDSmart singleton. Options picks one of two fixed parameter sets when the instance is built:
 * high accuracy chooses one, and any other accuracy value chooses the other. Single-face methods
 * keep the face with the largest box area, detectAll returns every face sorted largest first, and
 * extract crops the largest face out of a bitmap, padding and squaring the box in high accuracy
 * mode. The native handle lives from construction until release or finalize.
 */
package com.torbedor.idsmart.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;

import com.torbedor.idsmart.IDSmart;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public final class FaceDetector implements Detector {
    /**
     * Any accuracy value other than ACCURACY_HIGHT is treated as the low setting.
     */
    public static class Options {
        public static final int ACCURACY_HIGHT = 1;
        public static final int ACCURACY_LOW = 2;

        int accuracy = ACCURACY_LOW;

        public void setAccuracy(int accuracy) {
            this.accuracy = accuracy;
        }
    }

    static final String TAG = FaceDetector.class.getSimpleName();

    /**
     * Native instance handle; non-zero after a successful constructor and reset to 0 by release.
     */
    private long mHandle = 0;
    /**
     * Holds the caller's Options object itself, so a later setAccuracy leaves the native
     * parameters unchanged but alters how extract shapes its crop.
     */
    private final Options mOptions;

    private static native long createInstanceImpl(String classifierPath, double scaleFactor, int minNeighbors, Point minSize, Point maxSize);
    private static native Rect[] detectFaceImpl(long handle, Bitmap image);
    private static native Rect[] detectFaceRawImpl(long handle, byte[] buffer, int width, int height, int format, Point[] region);
    private static native void destroyInstanceImpl(long handle);

    static {
        System.loadLibrary("jpeg9a");
        System.loadLibrary("idsmart");
    }

    public static class FaceFeature extends Feature {
        public FaceFeature(Rect bounds) {
            super(Type.Face, bounds);
        }
    }

    public FaceDetector() {
        this(new Options());
    }

    /**
     * A null Options falls back to the defaults, which means low accuracy.
     */
    public FaceDetector(Options options) {
        if (options != null) {
            mOptions = options;
        } else {
            mOptions = new Options();
        }

        // The accuracy setting chooses both the classifier file and the numeric detector
        // parameters passed to native code.
        if (mOptions.accuracy == Options.ACCURACY_HIGHT) {
            String classifier = IDSmart.getInstance().getHighAccuracyFaceDetectorConfigurationFilePath();
            mHandle = createInstanceImpl(classifier, 1.20, 8, new Point(24, 24), new Point(0, 0));
        } else {
            String classifier = IDSmart.getInstance().getFastFaceDetectorConfigurationFilePath();
            mHandle = createInstanceImpl(classifier, 1.10, 6, new Point(32, 32), new Point(0, 0));
        }

        if (mHandle == 0) {
            throw new RuntimeException("Failed to create FaceDetector instance.");
        }
    }

    /**
     * The listener is not used; the result is the largest detected face, or null when none is
     * found.
     */
    public FaceFeature detect(Bitmap image, OnProgressChangeCallback listener) {

        if (image == null) {
            throw new NullPointerException("Bitmap is null");
        }

        FaceFeature feature = null;
        Rect face = detectBiggest(image);
        if (face != null) {
            feature = new FaceFeature(face);
        }

        return feature;
    }

    /**
     * Applies the same frame checks as the document reader: non-null and non-empty NV21 buffer,
     * non-zero size, and a region that is null or has at least two points.
     */
    public FaceFeature detect(byte[] buffer, int width, int height, int format, Point[] region) {
        if (buffer == null) {
            throw new NullPointerException("Frame buffer array is null");
        }

        if (buffer.length == 0) {
            throw new IllegalArgumentException("Frame buffer can't be empty");
        }

        if (width == 0 || height == 0) {
            throw new IllegalArgumentException("Frame widht and height should be > 0");
        }

        if (format != ImageFormat.NV21) {
            throw new IllegalArgumentException("Provided image format is not supported. Currently DocumentDetector supports on ImageFormat.NV21");
        }

        if (region != null && region.length < 2) {
            throw new IllegalArgumentException("Invalid region. Region should have at least 2 corners.");
        }

        FaceFeature feature = null;
        Rect[] faces = detectFaceRawImpl(mHandle, buffer, width, height, format, region);
        if (faces != null && faces.length > 0) {
            Rect bounds = findBiggest(faces);
            feature = new FaceFeature(bounds);
        }

        return feature;
    }

    /**
     * Returns true on every call, since face detection keeps no frame-to-frame state.
     */
    public boolean isTargetLocked() {
        return true;
    }

    public void release() {
        if (mHandle != 0) {
            destroyInstanceImpl(mHandle);
            mHandle = 0;
        }
    }

    /**
     * Returns null rather than an empty array when nothing is found.
     */
    public FaceFeature[] detectAll(Bitmap image) {
        Rect[] faces = detectFaceImpl(mHandle, image);
        if (faces == null || faces.length == 0) {
            return null;
        }

        FaceFeature[] features = new FaceFeature[faces.length];
        for (int i = 0; i < faces.length; i++) {
            features[i] = new FaceFeature(faces[i]);
        }

        // Largest faces first
        if (features.length > 1) {
            // Reversing an ascending area comparison puts the largest face first; the object sort
            // is stable, so faces with equal areas keep their native order.
            Arrays.sort(features, Collections.reverseOrder(new Comparator<FaceFeature>() {
                @Override
                public int compare(FaceFeature o1, FaceFeature o2) {
                    Rect r1 = o1.getBoundingBox();
                    int area1 = r1.width() * r1.height();

                    Rect r2 = o2.getBoundingBox();
                    int area2 = r2.width() * r2.height();

                    return Integer.valueOf(area1).compareTo(area2);
                }
            }));
        }

        return features;
    }

    /**
     * Returns null when no face is found; the crop uses the detected box as is in low accuracy
     * mode.
     */
    public Bitmap extract(Bitmap image) {
        Bitmap faceImage = null;
        Rect faceRect = detectBiggest(image);
        if (faceRect != null) {

            if (mOptions.accuracy == Options.ACCURACY_HIGHT) {
                // Enlarge the box vertically, make it square and clamp it to the image
                faceRect.top = (int) (faceRect.top - faceRect.height() * 0.35f);
                faceRect.bottom = (int) (faceRect.bottom + faceRect.height() * 0.1f);

                if (faceRect.height() > faceRect.width()) {
                    int offset = (faceRect.height() - faceRect.width()) / 2;
                    faceRect.left -= offset;
                    faceRect.right += offset;
                } else if (faceRect.height() < faceRect.width()) {
                    int offset = (faceRect.width() - faceRect.height()) / 2;
                    faceRect.top -= offset;
                    faceRect.bottom += offset;
                }

                // Clamping after squaring keeps createBitmap inside the image, but a box cut at an
                // edge is no longer square.
                if (faceRect.left < 0) { faceRect.left = 0; }
                if (faceRect.top < 0) { faceRect.top = 0; }
                if (faceRect.right > image.getWidth()) { faceRect.right = image.getWidth(); }
                if (faceRect.bottom > image.getHeight()) { faceRect.bottom = image.getHeight(); }
            }

            faceImage = Bitmap.createBitmap(image, faceRect.left, faceRect.top, faceRect.width(), faceRect.height());
        }

        return faceImage;
    }

    private Rect detectBiggest(Bitmap image) {
        Rect face = null;
        Rect[] faces = detectFaceImpl(mHandle, image);
        if (faces != null && faces.length > 0){
            face = findBiggest(faces);
        }
        return face;
    }

    /**
     * Keeps the first box with the largest area because the comparison is strict; for areas 400,
     * 900 and 900 it returns index 1. Callers pass only non-empty arrays, since an empty one would
     * leave the index at -1.
     */
    private static Rect findBiggest(Rect[] faces) {
        int maxIndex = -1;
        int maxSize = Integer.MIN_VALUE;
        for (int i = 0; i < faces.length; i++) {
            int size = faces[i].width() * faces[i].height();
            if (size > maxSize) {
                maxIndex = i;
                maxSize = size;
            }
        }

        return faces[maxIndex];
    }

    /**
     * Frees the native instance if release was never called.
     */
    @Override
    protected void finalize() {
        release();
    }
}
