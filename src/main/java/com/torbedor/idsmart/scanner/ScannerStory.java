package com.torbedor.idsmart.scanner;

/**
 * One scanning flow, driven by DocumentScannerActivity.
 */
interface ScannerStory {
    /**
     * Shows the flow's first screen.
     */
    void begin();

    /**
     * Handles Back; returns false when the activity should handle it.
     */
    boolean cancel();
}
