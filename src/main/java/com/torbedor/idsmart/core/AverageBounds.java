package com.torbedor.idsmart.core;

import android.graphics.Point;
import android.graphics.Rect;

import com.torbedor.idsmart.util.UiUtils;

import java.util.ArrayDeque;

/**
 * Averages the corners detected over the last few frames. The bounds are stable once that many
 * frames were seen and each of their corners lies within a small distance of the average: a few
 * pixels, or a small share of the bounds' size when they are large.
 */
class AverageBounds {
    private static final int FRAMES = 5;
    private static final float MAX_DEVIATION_SHARE = 0.02f;
    private static final int MIN_MAX_DEVIATION = 4;

    private final ArrayDeque<Point[]> mHistory = new ArrayDeque<Point[]>(FRAMES);
    private Point[] mAverage;

    public void update(Point[] corners) {
        // A detection with another number of corners starts a new history.
        if (mAverage != null && mAverage.length != corners.length) {
            mHistory.clear();
        }
        if (mHistory.size() == FRAMES) {
            mHistory.removeFirst();
        }
        mHistory.addLast(corners);

        mAverage = new Point[corners.length];
        for (int i = 0; i < corners.length; i++) {
            long x = 0;
            long y = 0;
            for (Point[] frame : mHistory) {
                x += frame[i].x;
                y += frame[i].y;
            }
            mAverage[i] = new Point(Math.round((float) x / mHistory.size()), Math.round((float) y / mHistory.size()));
        }
    }

    public Point[] getPoints() {
        return mAverage;
    }

    public boolean isStable() {
        if (mHistory.size() < FRAMES) {
            return false;
        }
        Rect box = UiUtils.getBoundingBox(mAverage);
        float maxDeviation = Math.max(MIN_MAX_DEVIATION, Math.max(box.width(), box.height()) * MAX_DEVIATION_SHARE);
        for (Point[] frame : mHistory) {
            for (int i = 0; i < frame.length; i++) {
                if (Math.hypot(frame[i].x - mAverage[i].x, frame[i].y - mAverage[i].y) > maxDeviation) {
                    return false;
                }
            }
        }
        return true;
    }
}
