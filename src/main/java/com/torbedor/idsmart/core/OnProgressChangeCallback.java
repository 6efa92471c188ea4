package com.torbedor.idsmart.core;

/**
 * Reports a detector's progress. Returning false asks the detector to stop; it then gives up and
 * returns no result.
 */
public interface OnProgressChangeCallback {
    boolean onProgressChange(int progress, int stage);
}
