/*
 * Wraps one detector result as four corners plus their enclosing box. Built from corners, as the
 * native detectors return them, the box is derived; built from a box, the corners are its four
 * edges clockwise from the top-left.
 */
package com.torbedor.idsmart.core;

import android.graphics.Point;
import android.graphics.Rect;

import com.torbedor.idsmart.util.UiUtils;

/**
 * A detected object: its corners (top-left, top-right, bottom-right, bottom-left) and the box
 * around them.
 */
public class Feature {
    public enum Type {
        Document,
        Face,
        MachineReadableZone
    }

    private final Type mType;
    private final Point[] mCorners;
    private final Rect mBoundingBox;

    public Feature(Type type, Point[] corners) {
        mType = type;
        mCorners = corners;
        mBoundingBox = UiUtils.getBoundingBox(corners);
    }

    public Feature(Type type, Rect bounds) {
        mType = type;
        mCorners = new Point[] {
                new Point(bounds.left, bounds.top),
                new Point(bounds.right, bounds.top),
                new Point(bounds.right, bounds.bottom),
                new Point(bounds.left, bounds.bottom)};
        // Copied so later changes to the caller's Rect can't move this feature's box.
        mBoundingBox = new Rect(bounds);
    }

    public Point[] getCorners() {
        return mCorners;
    }

    /**
     * A copy, so callers may change it.
     */
    public Rect getBoundingBox() {
        return new Rect(mBoundingBox);
    }
}
