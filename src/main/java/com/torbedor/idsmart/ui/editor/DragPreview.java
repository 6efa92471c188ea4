package com.torbedor.idsmart.ui.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

/**
 * The magnifier shown while a corner is dragged: the part of the image around the finger, with a
 * mark on the point itself. The alignment places that point inside the magnifier, as tens for the
 * rows and units for the columns (0 top or left, 1 centre, 2 bottom or right), so that the
 * document's inside stays in view: 0 for the top-left corner, 2 top-right, 22 bottom-right, 20
 * bottom-left.
 */
class DragPreview extends View {
    private Bitmap mPreviewImage;
    private float mImageScaleX;
    private float mImageScaleY;
    private int mAlign = 11;
    private int mX;
    private int mY;
    private final Matrix mMatrix = new Matrix();
    private final Paint mImagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFramePaint = new Paint();

    public DragPreview(Context context) {
        super(context);
        mMarkPaint.setStyle(Paint.Style.STROKE);
        mMarkPaint.setColor(Color.RED);
        mMarkPaint.setStrokeWidth(2f);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(2f);
    }

    public Bitmap getPreviewImage() {
        return mPreviewImage;
    }

    /**
     * The image as the editor shows it, stretched over viewWidth x viewHeight; moveTo() takes
     * points in that view's coordinates.
     */
    public void setPreviewImage(Bitmap image, int viewWidth, int viewHeight) {
        mPreviewImage = image;
        mImageScaleX = (float) viewWidth / image.getWidth();
        mImageScaleY = (float) viewHeight / image.getHeight();
        invalidate();
    }

    public void setAlign(int align) {
        mAlign = align;
        invalidate();
    }

    public void moveTo(int x, int y) {
        mX = x;
        mY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPreviewImage == null) {
            return;
        }
        // The point sits at a quarter, the middle or three quarters of the magnifier.
        float markX = getWidth() * (1 + mAlign % 10) / 4f;
        float markY = getHeight() * (1 + mAlign / 10) / 4f;

        canvas.drawColor(Color.BLACK);
        mMatrix.setScale(mImageScaleX, mImageScaleY);
        mMatrix.postTranslate(markX - mX, markY - mY);
        canvas.drawBitmap(mPreviewImage, mMatrix, mImagePaint);
        canvas.drawCircle(markX, markY, getWidth() / 16f, mMarkPaint);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mFramePaint);
    }
}
