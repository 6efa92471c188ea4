package com.torbedor.idsmart.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

public class ImageUtils {

    /**
     * Straightens the quadrilateral given by its corners (top-left, top-right, bottom-right,
     * bottom-left, in the bitmap's pixels) into an upright rectangle, as wide as its longer
     * horizontal edge and as high as its longer vertical edge.
     */
    public static Bitmap cropBitmap(Bitmap image, Point[] corners) {
        int width = (int) Math.round(Math.max(distance(corners[0], corners[1]), distance(corners[3], corners[2])));
        int height = (int) Math.round(Math.max(distance(corners[0], corners[3]), distance(corners[1], corners[2])));
        width = Math.max(width, 1);
        height = Math.max(height, 1);

        float[] src = new float[] {
                corners[0].x, corners[0].y,
                corners[1].x, corners[1].y,
                corners[2].x, corners[2].y,
                corners[3].x, corners[3].y};
        float[] dst = new float[] {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);

        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return cropped;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
