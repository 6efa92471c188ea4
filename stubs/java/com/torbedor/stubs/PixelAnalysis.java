/*
 * Stand-in for the native engine (libidsmart): the plain pixel analysis that the engine's
 * stand-ins (ShadowDocumentReader, ShadowFaceDetector, ShadowMrzReader) share. Not the real
 * engine's algorithms: regions are told apart from the background by their brightness alone.
 */
package com.torbedor.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A picture's brightness on a grid of at most maxSide cells a side; cell (x, y) stands for pixel
 * (left + x * step, top + y * step).
 */
class PixelAnalysis {
    /** How much brighter or darker than the background a pixel must be to stand out. */
    static final int THRESHOLD = 40;

    final int width;
    final int height;
    final int step;
    final int left;
    final int top;
    final int[] lum;

    private PixelAnalysis(int width, int height, int step, int left, int top, int[] lum) {
        this.width = width;
        this.height = height;
        this.step = step;
        this.left = left;
        this.top = top;
        this.lum = lum;
    }

    private static int stepFor(int w, int h, int maxSide) {
        return Math.max(1, (Math.max(w, h) + maxSide - 1) / maxSide);
    }

    static PixelAnalysis of(Bitmap image, int maxSide) {
        int step = stepFor(image.getWidth(), image.getHeight(), maxSide);
        int w = image.getWidth() / step;
        int h = image.getHeight() / step;
        int[] row = new int[image.getWidth()];
        int[] lum = new int[w * h];
        for (int y = 0; y < h; y++) {
            image.getPixels(row, 0, image.getWidth(), 0, y * step, image.getWidth(), 1);
            for (int x = 0; x < w; x++) {
                int c = row[x * step];
                lum[y * w + x] = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
            }
        }
        return new PixelAnalysis(w, h, step, 0, 0, lum);
    }

    /**
     * The Y plane of an NV21 frame, within the bounding box of region when one is given.
     */
    static PixelAnalysis ofNv21(byte[] frame, int frameWidth, int frameHeight, Point[] region, int maxSide) {
        Rect area = new Rect(0, 0, frameWidth, frameHeight);
        if (region != null) {
            Rect box = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            for (Point p : region) {
                box.union(p.x, p.y);
            }
            if (!area.intersect(box)) {
                return null;
            }
        }
        int step = stepFor(area.width(), area.height(), maxSide);
        int w = area.width() / step;
        int h = area.height() / step;
        int[] lum = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                lum[y * w + x] = frame[(area.top + y * step) * frameWidth + area.left + x * step] & 0xff;
            }
        }
        return new PixelAnalysis(w, h, step, area.left, area.top, lum);
    }

    Point toImage(int x, int y) {
        return new Point(left + x * step, top + y * step);
    }

    /**
     * The median brightness of the grid's outermost cells.
     */
    int borderBrightness() {
        List<Integer> border = new ArrayList<Integer>();
        for (int x = 0; x < width; x++) {
            border.add(lum[x]);
            border.add(lum[(height - 1) * width + x]);
        }
        for (int y = 0; y < height; y++) {
            border.add(lum[y * width]);
            border.add(lum[y * width + width - 1]);
        }
        Integer[] values = border.toArray(new Integer[0]);
        Arrays.sort(values);
        return values.length == 0 ? 0 : values[values.length / 2];
    }

    /**
     * A connected group of cells that stand out from the background.
     */
    class Region {
        int cells;
        // Each row's leftmost and rightmost cell of the region (-1 where it has none).
        final int[] rowMin = new int[height];
        final int[] rowMax = new int[height];

        Region() {
            Arrays.fill(rowMin, -1);
            Arrays.fill(rowMax, -1);
        }

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        // The extreme cells towards each corner: top-left, top-right, bottom-right, bottom-left.
        final int[][] corners = new int[4][];
        // How far each corner lies towards its side: -x-y, x-y, x+y, y-x.
        private final int[] cornerScores = new int[4];

        void add(int x, int y) {
            cells++;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            rowMin[y] = rowMin[y] < 0 ? x : Math.min(rowMin[y], x);
            rowMax[y] = Math.max(rowMax[y], x);
            int[] scores = {-x - y, x - y, x + y, y - x};
            for (int i = 0; i < 4; i++) {
                if (corners[i] == null || scores[i] > cornerScores[i]) {
                    corners[i] = new int[] {x, y};
                    cornerScores[i] = scores[i];
                }
            }
        }
    }

    Point[] corners(Region region) {
        Point[] points = new Point[4];
        for (int i = 0; i < 4; i++) {
            points[i] = toImage(region.corners[i][0], region.corners[i][1]);
        }
        return points;
    }

    Rect bounds(Region region) {
        Point topLeft = toImage(region.minX, region.minY);
        Point bottomRight = toImage(region.maxX + 1, region.maxY + 1);
        return new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }

    /**
     * The 4-connected regions of cells whose brightness differs from background by more than
     * THRESHOLD, in the order they are met scanning rows from the top.
     */
    List<Region> regions(int background) {
        int[] label = new int[width * height];
        int[] queue = new int[width * height];
        List<Region> regions = new ArrayList<Region>();
        for (int start = 0; start < label.length; start++) {
            if (label[start] != 0 || Math.abs(lum[start] - background) <= THRESHOLD) {
                continue;
            }
            Region region = new Region();
            regions.add(region);
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            label[start] = regions.size();
            while (head < tail) {
                int cell = queue[head++];
                int x = cell % width;
                int y = cell / width;
                region.add(x, y);
                int[] neighbours = {x > 0 ? cell - 1 : -1, x < width - 1 ? cell + 1 : -1,
                        y > 0 ? cell - width : -1, y < height - 1 ? cell + width : -1};
                for (int n : neighbours) {
                    if (n >= 0 && label[n] == 0 && Math.abs(lum[n] - background) > THRESHOLD) {
                        label[n] = regions.size();
                        queue[tail++] = n;
                    }
                }
            }
        }
        return regions;
    }

    /**
     * The largest region, when it covers at least minShare of the grid.
     */
    Region largestRegion(double minShare) {
        Region largest = null;
        for (Region region : regions(borderBrightness())) {
            if (largest == null || region.cells > largest.cells) {
                largest = region;
            }
        }
        return largest == null || largest.cells < minShare * width * height ? null : largest;
    }
}
