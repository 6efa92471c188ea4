/*
 * Stand-in for the native engine (libidsmart) behind DocumentReader, as a Robolectric shadow of
 * its native methods. A document is the largest region that stands out from the picture's border;
 * its corners are that region's extreme points, so a tilted document gives a tilted quadrilateral.
 */
package com.torbedor.stubs;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.torbedor.idsmart.core.DocumentReader;
import com.torbedor.idsmart.core.OnProgressChangeCallback;
import com.torbedor.idsmart.util.ImageUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

@Implements(DocumentReader.class)
public class ShadowDocumentReader {
    static final AtomicLong HANDLES = new AtomicLong();
    /** A document covers at least this share of the picture. */
    private static final double MIN_SHARE = 0.05;
    private static final int GRID = 400;

    @Implementation
    protected static long createInstanceImpl() {
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected static void destroyInstanceImpl(long handle) {
    }

    @Implementation
    protected static Point[] detectDocumentImpl(long handle, Bitmap image, OnProgressChangeCallback callback) {
        if (callback != null && !callback.onProgressChange(0, 0)) {
            return null;
        }
        PixelAnalysis pixels = PixelAnalysis.of(image, GRID);
        if (callback != null && !callback.onProgressChange(50, 1)) {
            return null;
        }
        PixelAnalysis.Region document = pixels.largestRegion(MIN_SHARE);
        if (callback != null && !callback.onProgressChange(100, 2)) {
            return null;
        }
        return document == null ? null : pixels.corners(document);
    }

    @Implementation
    protected static Point[] detectDocumentRawImpl(long handle, byte[] buffer, int width, int height, int format, Point[] region) {
        PixelAnalysis pixels = PixelAnalysis.ofNv21(buffer, width, height, region, GRID);
        PixelAnalysis.Region document = pixels == null ? null : pixels.largestRegion(MIN_SHARE);
        return document == null ? null : pixels.corners(document);
    }

    @Implementation
    protected static Bitmap extractDocumentImpl(long handle, Bitmap image) {
        Point[] corners = detectDocumentImpl(handle, image, null);
        return corners == null ? image : ImageUtils.cropBitmap(image, corners);
    }
}
