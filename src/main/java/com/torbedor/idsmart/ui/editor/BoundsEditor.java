package com.torbedor.idsmart.ui.editor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.ViewTreeObserver;

/**
 * An editor of a document's four corners over its image, which can also turn the image in
 * quarter turns. Points are in the image's pixels: top-left, top-right, bottom-right, bottom-left.
 */
interface BoundsEditor {
    void setImage(Bitmap bmp);

    void select(Point[] selected);

    void selectAll();

    Point[] getSelected();

    int getImageRotation();

    void setImageRotation(int rotation);

    void rotateLeft();

    void rotateRight();

    void startFreeSelect();

    void stopFreeSelect();

    void addLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener);

    void removeLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener);
}
