/*
 * Declares reading from a file path or a decoded Bitmap; failures to read surface as the checked
 * ReaderException, carrying the underlying cause when there is one.
 */
package com.torbedor.idsmart.core;

import android.graphics.Bitmap;

/**
 * Reads a document's data into a MetadataObject.
 */
public interface Reader {
    class ReaderException extends Exception {
        public ReaderException(Throwable cause) {
            super(cause);
        }

        public ReaderException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    MetadataObject recognise(String imagePath) throws ReaderException;

    MetadataObject recognise(Bitmap image) throws ReaderException;
}
