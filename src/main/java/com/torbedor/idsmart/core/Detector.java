package com.torbedor.idsmart.core;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Finds one kind of feature in a picture or in camera frames, and extracts it.
 */
public interface Detector {
    Feature detect(Bitmap image, OnProgressChangeCallback callback);

    /**
     * Detects in a camera frame; region, when given, limits the search.
     */
    Feature detect(byte[] buffer, int width, int height, int format, Point[] region);

    /**
     * True once detections over successive frames are steady enough to capture.
     */
    boolean isTargetLocked();

    void release();

    Bitmap extract(Bitmap image);
}
