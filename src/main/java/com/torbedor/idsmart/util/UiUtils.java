/*
 * Static helpers for screen geometry: converting density-independent units to pixels, and finding
 * the axis-aligned rectangle that encloses a set of points.
 */
package com.torbedor.idsmart.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class UiUtils {

    /**
     * Convert dp to pixels utility method
     *
     * @param context
     * @param dipValue Value in dp (dens independent pixel units)
     * @return Value in pixels
     */
    public static float dipToPixels(Context context, float dipValue) {
        // applyDimension multiplies by the display density, so 16dp on a density of 2.0 gives 32
        // pixels.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public static Rect getBoundingBox(Point[] points) {
        // Each bound starts at the opposite extreme so the first point replaces it. Points (3,5),
        // (1,8) and (4,2) give Rect(1, 2, 4, 8), and an empty array leaves the bounds at those
        // extremes.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;

        for (Point point : points) {
            if (point.x < minX) {
                minX = point.x;
            }
        }

        for (Point point : points) {
            if (point.y < minY) {
                minY = point.y;
            }
        }

        for (Point point : points) {
            if (point.x > maxX) {
                maxX = point.x;
            }
        }

        for (Point point : points) {
            if (point.y > maxY) {
                maxY = point.y;
            }
        }

        return new Rect(minX, minY, maxX, maxY);
    }
}
