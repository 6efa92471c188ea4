/*
 * Shows a bitmap scaled to fit its parent container and overlays a four-corner shape that the user
 * reshapes by dragging. On touch-down the nearest corner is picked and its position saved. Each
 * move sets that corner to its saved position plus the finger's travel, rejects positions that
 * would make the shape cross itself, clamps to the view's size and redraws. select and getSelected
 * convert corners between bitmap pixels and view coordinates using the sizes recorded by setImage,
 * so setImage must run before them. An optional DragPreview follows the dragged corner, and
 * rotation is applied to the view itself with a scale to fit the container.
 */
package com.torbedor.idsmart.ui.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.torbedor.idsmart.R;

/**
 * ImageView extended with transparent overlay and 4 draggable points that can calculate and draw the path.
 * <p>
 * Actual image bounds might differ from the image bounds that is displayed by the ImageView.
 * Actual image bounds tough is used for path calculations and image cropping.
 */
class BoundsEditorView extends ImageView implements BoundsEditor {

    static final String TAG = BoundsEditorView.class.getSimpleName();

    public BoundsEditorView(Context context) {
        super(context);
        init();
    }

    public BoundsEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BoundsEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The parent becomes the container after inflation; setImage and rotateAndScale read its
        // size, so a view built in code needs setContainer before setImage.
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            mContainer = (ViewGroup) parent;
        }
    }

    private Path mPath = new Path();
    private Paint mPathPaint = new Paint();
    private Paint mBackgroundPaint = new Paint();
    private Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mDot;

    private DragPreview mPreview;
    private ViewGroup mContainer;

    /**
     * Keeps the position a corner had at touch-down, so each move is computed as origin plus total
     * finger travel rather than by summing small deltas.
     */
    private static class TwoStatePoint extends PointF {
        float xOrigin;
        float yOrigin;

        private void saveOrigin() {
            xOrigin = x;
            yOrigin = y;
        }
    }

    private int mBitmapWidth;
    private int mBitmapHeight;

    /**
     * Corners in view coordinates, in order around the shape; selectAll puts 0 top-left, 1
     * top-right, 2 bottom-right and 3 bottom-left, and the crossing checks depend on this order.
     */
    private TwoStatePoint[] mPoints = new TwoStatePoint[4];

    private int mActivePointIndex = 0;

    /**
     * Touch-down position; move offsets are measured from here, not from the previous move event.
     */
    private float mStartX;
    private float mStartY;

    /**
     * Grows in steps of 90 with no bound and can be negative, e.g. two rotateLeft calls give -180.
     */
    private int mRotation = 0;

    private void init() {
        setAdjustViewBounds(true);
        // Makes sure onDraw runs so the overlay is painted over the image.
        setWillNotDraw(false);

        mPoints[0] = new TwoStatePoint();
        mPoints[1] = new TwoStatePoint();
        mPoints[2] = new TwoStatePoint();
        mPoints[3] = new TwoStatePoint();

        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setAntiAlias(true);
        mPathPaint.setDither(true);
        mPathPaint.setColor(Color.WHITE);
        mPathPaint.setStrokeWidth(4f);

        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setDither(true);
        mBackgroundPaint.setColor(Color.argb(0x55, 51, 181, 229));  //33b5e5

        // Dot drawn centred on each corner as the drag handle.
        mDot = BitmapFactory.decodeResource(getResources(), R.drawable.adjustment_dot);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The path is rebuilt each frame from the current corners: move to corner 0, line through
        // 1 to 3, then close back to 0, filled translucent and then outlined in white.
        mPath.reset();
        boolean first = true;
        for (PointF p : mPoints) {
            if (first) {
                mPath.moveTo(p.x, p.y);
                first = false;
            } else {
                mPath.lineTo(p.x, p.y);
            }
        }
        mPath.close();

        canvas.drawPath(mPath, mBackgroundPaint);
        canvas.drawPath(mPath, mPathPaint);
        for (PointF p : mPoints) {
            // Shifting by half the dot size centres it on the corner, e.g. a 40-pixel dot for
            // corner (100,50) is drawn at (80,30).
            float x = p.x - mDot.getWidth() / 2f;
            float y = p.y - mDot.getHeight() / 2f;
            canvas.drawBitmap(mDot, x, y, mDotPaint);
        }
    }

    @SuppressWarnings("FloatingPointEquality")
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getX();
                mStartY = event.getY();
                // The nearest corner always wins, however far away it is, so a touch anywhere
                // drags some corner.
                mActivePointIndex = findNearestPointIndex(mStartX, mStartY);

                mPoints[mActivePointIndex].saveOrigin();

                if (mPreview != null) {
                    // The preview image is taken once from the current drawable and reused on
                    // later touches; the cast expects the BitmapDrawable created by
                    // setImageBitmap.
                    if (mPreview.getPreviewImage() == null) {
                        BitmapDrawable d = (BitmapDrawable) getDrawable();
                        mPreview.setPreviewImage(d.getBitmap(), getWidth(), getHeight());
                    }
                    // preview alignment follows the dragged corner
                    switch (mActivePointIndex) {
                        case 0:
                            mPreview.setAlign(0);
                            break;
                        case 1:
                            mPreview.setAlign(2);
                            break;
                        case 2:
                            mPreview.setAlign(22);
                            break;
                        case 3:
                            mPreview.setAlign(20);
                            break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger hides the preview and resets the active corner to 0.
                if (mPreview != null) mPreview.setVisibility(GONE);
                mActivePointIndex = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                // Offset from touch-down, added to the saved origin: origin (100,100), down at
                // (110,105), move at (130,95) gives px=20, py=-10 and a candidate of (120,90).
                float px = x - mStartX;
                float py = y - mStartY;
                TwoStatePoint activePoint = mPoints[mActivePointIndex];

                float previousX = activePoint.x;
                float previousY = activePoint.y;
                activePoint.x = activePoint.xOrigin + px;
                activePoint.y = activePoint.yOrigin + py;
                // A crossing candidate is undone to the last accepted position, so the corner
                // stops where it was last valid instead of jumping back to its touch-down origin.
                if (isCrossedBounds(mActivePointIndex)) {
                    activePoint.x = previousX;
                    activePoint.y = previousY;
                } else {
                    // Clamping keeps the corner inside the view, e.g. x=-15 becomes 0 and x beyond
                    // the width becomes the width.
                    if (activePoint.x < 0) {
                        activePoint.x = 0;
                    } else if (activePoint.x > getWidth()) {
                        activePoint.x = getWidth();
                    }
                    if (activePoint.y < 0) {
                        activePoint.y = 0;
                    } else if (activePoint.y > getHeight()) {
                        activePoint.y = getHeight();
                    }
                }
                if (mPreview != null) {
                    mPreview.setVisibility(VISIBLE);
                    mPreview.moveTo((int) activePoint.x, (int) activePoint.y);
                }
                postInvalidate();
                break;
        }
        // Returning true for every action keeps the whole gesture coming to this view.
        return true;
    }

    /**
     * Determines whether point c lies strictly to the left of the line from a to b.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isLeft(PointF a, PointF b, PointF c) {
        // This is the z part of the cross product of (b-a) and (c-a); collinear points give 0 and
        // count as not left. Example: a=(0,0), b=(10,0), c=(0,10) gives 10*10-0*0=100, so true.
        double crossProduct = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
        return (crossProduct > 0.0);
    }

    private boolean isCrossedBounds(int activePointIndex) {
        // The active corner must stay on its side of the line joining its two neighbours and of
        // both sides that meet at the opposite corner.
        return isFrontLineCrossed(activePointIndex) || isLeftLineCrossed(activePointIndex) || isRightLineCrossed(activePointIndex);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isFrontLineCrossed(int activePointIndex) {
        int prevIndex = activePointIndex - 1;
        if (prevIndex < 0) prevIndex = mPoints.length - 1;
        int nextIndex = activePointIndex + 1;
        if (nextIndex >= mPoints.length) nextIndex = 0;
        // For the full-view square of size 10 with active 0, the line runs from corner 3 (0,10) to
        // corner 1 (10,0) and corner 0 (0,0) gives 10*(-10)-(-10)*0=-100, so not crossed.
        return isLeft(mPoints[prevIndex], mPoints[nextIndex], mPoints[activePointIndex]);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isLeftLineCrossed(int activePointIndex) {
        int prevIndex = activePointIndex - 1;
        if (prevIndex < 0) prevIndex = mPoints.length - 1;
        // nextIndex here is the corner before prevIndex, which with four corners is the one
        // opposite the active corner.
        int nextIndex = prevIndex - 1;
        if (nextIndex < 0) nextIndex = mPoints.length - 1;
        return isLeft(mPoints[prevIndex], mPoints[nextIndex], mPoints[activePointIndex]);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isRightLineCrossed(int activePointIndex) {
        int nextIndex = activePointIndex + 1;
        if (nextIndex >= mPoints.length) nextIndex = 0;
        int nextIndex2 = nextIndex + 1;
        if (nextIndex2 >= mPoints.length) nextIndex2 = 0;
        // The result is negated because the valid side of this line has a positive cross product.
        // For the same square with active 0: isLeft((10,0),(10,10),(0,0)) = 0*0-10*(-10) = 100, so
        // true, and the negation gives not crossed.
        return !isLeft(mPoints[nextIndex], mPoints[nextIndex2], mPoints[activePointIndex]);
    }

    private int findNearestPointIndex(float x, float y) {
        double minimalDistance = Double.MAX_VALUE;
        int index = 0;
        for (int i = 0; i < mPoints.length; i++) {
            TwoStatePoint p = mPoints[i];
            // These are absolute coordinate differences for a Euclidean distance. The strict
            // comparison keeps the lower index on a tie.
            float edgeV = (x > p.x ? x - p.x : p.x - x);
            float edgeH = (y > p.y ? y - p.y : p.y - y);
            double distance = Math.sqrt(edgeV * edgeV + edgeH * edgeH);
            if (distance < minimalDistance) {
                minimalDistance = distance;
                index = i;
            }
        }
        return index;
    }

    @Override
    public void select(Point[] selected) {
        Matrix mtx = new Matrix();
        float currentW = getWidth();
        float currentH = getHeight();
        // Bitmap-to-view scale per axis: bitmap 1000x500 in a 400x200 view gives 0.4, mapping
        // (500,250) to (200,100).
        mtx.postScale(currentW / mBitmapWidth, currentH / mBitmapHeight);

        float points[] = new float[] {
                selected[0].x, selected[0].y,
                selected[1].x, selected[1].y,
                selected[2].x, selected[2].y,
                selected[3].x, selected[3].y };
        // x and y values are interleaved in pairs, the layout Matrix.mapPoints reads and writes.
        float mappedPoints[] = new float[mPoints.length * 2];
        mtx.mapPoints(mappedPoints, points);
        for (int i = 0, j = 0; i < mPoints.length; i++, j +=2) {
            mPoints[i].x = mappedPoints[j];
            mPoints[i].y = mappedPoints[j + 1];
        }
        mPath = new Path();

        postInvalidate();
    }

    public void setContainer(ViewGroup container) {
        mContainer = container;
    }

    @Override
    public void startFreeSelect() {
    }

    @Override
    public void stopFreeSelect() {
    }

    /**
     * The preview is shown at double size.
     */
    public void setPreviewView(DragPreview preview) {
        mPreview = preview;
        mPreview.setScaleX(2f);
        mPreview.setScaleY(2f);
    }

    @Override
    public void setImage(Bitmap bmp) {
        mBitmapWidth = bmp.getWidth();
        mBitmapHeight = bmp.getHeight();

        float containerW = mContainer.getWidth();
        float containerH = mContainer.getHeight();
        int scaledW, scaledH;
        float scale;
        // For landscape bitmaps the container sides are divided by the swapped bitmap sides, so
        // the size fits as if turned a quarter. Container 400x800 with bitmap 1000x500 gives
        // sw=0.8, sh=0.8 and a scaled size of 800x400. A portrait 600x900 gives 0.667 and a scaled
        // size of 400x600.
        if (mBitmapWidth > mBitmapHeight) {
            float sw = containerW / mBitmapHeight;
            float sh = containerH / mBitmapWidth;
            scale = Math.min(sw, sh);
        } else {
            float sw = containerW / mBitmapWidth;
            float sh = containerH / mBitmapHeight;
            scale = Math.min(sw, sh);
        }
        scaledW = (int) (mBitmapWidth * scale);
        scaledH = (int) (mBitmapHeight * scale);

        // Only the scaled copy is displayed; mBitmapWidth and mBitmapHeight keep the original size
        // so getSelected maps back to original pixels.
        Bitmap bitmap = Bitmap.createScaledBitmap(bmp, scaledW, scaledH, true);
        setImageBitmap(bitmap);
    }

    @Override
    public int getImageRotation() {
        // Java's remainder keeps the sign, so -90 stays -90 and 450 becomes 90.
        return mRotation % 360;
    }

    @Override
    public void rotateRight() {
        mRotation += 90;
        rotateAndScale(true);
    }

    @Override
    public void rotateLeft() {
        mRotation -= 90;
        rotateAndScale(true);
    }

    @Override
    public void setImageRotation(int rotation) {
        mRotation = rotation;
        rotateAndScale(false);
    }

    private void rotateAndScale(boolean animated) {
        // Using the absolute value lets -90 and 270 both count as quarter turns.
        int absRotation = Math.abs(mRotation);
        float scale = 1;
        if (absRotation % 180 == 90) {
            // if 90 or 270 scale to fit screen
            if (mBitmapWidth < mBitmapHeight) {
                int containerW = mContainer.getWidth();
                int containerH = getHeight();
                // For portrait images the view shrinks only when the container is narrower than
                // the view is tall, e.g. a width of 400 and a height of 600 give 0.667, so the
                // turned height fits the width.
                if (containerW < containerH) {
                    scale = ((float) containerW) / containerH;
                }
            } else {
                // For landscape images the view is enlarged only when both ratios exceed 1, using
                // the smaller. Container 1000x1200 and view 800x400 give scaleH=1.5 and
                // scaleW=2.5, so 1.5.
                float scaleH = ((float) mContainer.getHeight()) / getWidth();
                float scaleW = ((float) mContainer.getWidth()) / getHeight();
                if (scaleH > 1 && scaleW > 1) {
                    scale = Math.min(scaleH, scaleW);
                }
            }

        }
        if (mPreview != null) {
            // The preview turns with the view so its content lines up with the rotated image.
            mPreview.setRotation(mRotation);
        }
        // The rotate buttons animate; setImageRotation applies the values at once.
        if (animated) {
            animate().rotation(mRotation).scaleX(scale).scaleY(scale);
        } else {
            setRotation(mRotation);
            setScaleX(scale);
            setScaleY(scale);
        }
    }

    @Override
    public Point[] getSelected() {
        Matrix mtx = new Matrix();
        float currentW = getWidth();
        float currentH = getHeight();
        // This is the inverse of the scale in select: view 400x200 with bitmap 1000x500 maps
        // (200,100) to (500,250), and the int casts truncate fractions.
        mtx.postScale(mBitmapWidth / currentW, mBitmapHeight / currentH);

        float[] points = new float[] {
                mPoints[0].x, mPoints[0].y,
                mPoints[1].x, mPoints[1].y,
                mPoints[2].x, mPoints[2].y,
                mPoints[3].x, mPoints[3].y };
        float[] deducedPoints = new float[mPoints.length * 2];
        mtx.mapPoints(deducedPoints, points);
        Point[] corners = new Point[mPoints.length];
        corners[0] = new Point((int) deducedPoints[0], (int) deducedPoints[1]);
        corners[1] = new Point((int) deducedPoints[2], (int) deducedPoints[3]);
        corners[2] = new Point((int) deducedPoints[4], (int) deducedPoints[5]);
        corners[3] = new Point((int) deducedPoints[6], (int) deducedPoints[7]);
        return corners;
    }

    @Override
    public void addLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
        getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("NewApi")
    public void removeLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below JELLY_BEAN_MR1 the deprecated removal method is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    @Override
    public void selectAll() {
        // The corners are placed on the view's edges, clockwise on screen from top-left, in the
        // order the crossing checks expect.
        mPoints[0].x = 0;
        mPoints[0].y = 0;
        mPoints[1].x = getWidth();
        mPoints[1].y = 0;
        mPoints[2].x = getWidth();
        mPoints[2].y = getHeight();
        mPoints[3].x = 0;
        mPoints[3].y = getHeight();
        postInvalidate();
    }


}
