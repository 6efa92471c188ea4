/*
 * Stand-in for the native engine (libidsmart) behind FaceDetector, as a Robolectric shadow of its
 * native methods. No classifier is run: each separate region that stands out from the picture's
 * background and is at least the minimum size counts as a face. Creating an instance fails (0)
 * when the classifier file is missing, as the engine's does.
 */
package com.torbedor.stubs;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.torbedor.idsmart.core.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private static final Map<Long, Point> MIN_SIZES = new ConcurrentHashMap<Long, Point>();
    private static final int GRID = 400;

    @Implementation
    protected static long createInstanceImpl(String classifierPath, double scaleFactor, int minNeighbors, Point minSize, Point maxSize) {
        if (classifierPath == null || !new File(classifierPath).isFile()) {
            return 0;
        }
        long handle = ShadowDocumentReader.HANDLES.incrementAndGet();
        MIN_SIZES.put(handle, minSize);
        return handle;
    }

    @Implementation
    protected static void destroyInstanceImpl(long handle) {
        MIN_SIZES.remove(handle);
    }

    @Implementation
    protected static Rect[] detectFaceImpl(long handle, Bitmap image) {
        return faces(handle, PixelAnalysis.of(image, GRID));
    }

    @Implementation
    protected static Rect[] detectFaceRawImpl(long handle, byte[] buffer, int width, int height, int format, Point[] region) {
        PixelAnalysis pixels = PixelAnalysis.ofNv21(buffer, width, height, region, GRID);
        return pixels == null ? new Rect[0] : faces(handle, pixels);
    }

    private static Rect[] faces(long handle, PixelAnalysis pixels) {
        Point minSize = MIN_SIZES.get(handle);
        List<Rect> faces = new ArrayList<Rect>();
        for (PixelAnalysis.Region region : pixels.regions(pixels.borderBrightness())) {
            Rect bounds = pixels.bounds(region);
            if (bounds.width() >= minSize.x && bounds.height() >= minSize.y) {
                faces.add(bounds);
            }
        }
        return faces.toArray(new Rect[0]);
    }
}
