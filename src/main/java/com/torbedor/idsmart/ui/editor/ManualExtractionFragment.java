/*
 * Lets the user adjust the corners of a document or machine-readable zone on a photo, then crops,
 * scales, rotates and saves that region as a JPEG. The input comes from a file path or a content
 * URI in the arguments. A background load task decodes it, a detection task proposes corners, and
 * the user may edit them, switch to the whole image or rotate before submitting. Submitting runs a
 * crop task that writes to the output path, and a successful write is handed to the registered
 * listener with the chosen rotation. One task at a time is tracked in mCurrentTask, and one shared
 * listener dispatches each finished task by its type and starts the next step.
 */
package com.torbedor.idsmart.ui.editor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.idsmart.R;
import com.torbedor.idsmart.core.Detector;
import com.torbedor.idsmart.core.DocumentReader;
import com.torbedor.idsmart.core.Feature;
import com.torbedor.idsmart.core.MrzReader;
import com.torbedor.idsmart.core.OnProgressChangeCallback;
import com.torbedor.idsmart.util.BaseAsyncTask;
import com.torbedor.idsmart.util.FilesManager;
import com.torbedor.idsmart.util.ImageUtils;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class ManualExtractionFragment extends Fragment {

    public static final String TAG = ManualExtractionFragment.class.getSimpleName();
    /**
     * Only one of the path and the URI is used as input: onCreate fills the URI only when the path
     * is empty.
     */
    private String mInputImagePath = null;
    private Uri mInputImageUri = null;
    private String mOutputImagePath = null;
    private BoundsEditor mDocumentSelectionView = null;
    /**
     * Corners of the region to select, taken from the arguments and replaced by a non-null
     * detection result; null means no region is known and the whole image is selected.
     */
    private Point[] mFeatureBounds = null;
    /**
     * The running task, reporting to mAsyncTaskListener; cleared when a detect or crop task
     * finishes or the view is destroyed.
     */
    private BaseAsyncTask<Void, ?, ?> mCurrentTask = null;
    private int mTarget;
    /**
     * True while the detected region, not the whole image, is shown; flipped only by the
     * auto-select button, and only when bounds exist.
     */
    private boolean mSelectedDocument = true;
    private ProgressDialog mProgressDialog;
    /**
     * Full decoded image, set when loading finishes and used as the source for both detection and
     * cropping.
     */
    private Bitmap mBitmap;

    private BoundsEditorFragmentListener mFragmentListener = null;

    public interface BoundsEditorFragmentListener {

        /**
         * Called only when the crop task reports a written file, with the output path and the
         * rotation in degrees held by the editor.
         */
        void onFeatureExtracted(ManualExtractionFragment fragment, String filePath, int rotation);
    }
    public ManualExtractionFragment() {
    }

    /**
     * Arguments use the ManualExtractionArguments keys; without an image path or URI, onCreate
     * throws.
     */
    public static ManualExtractionFragment createInstance(Bundle arguments) {
        ManualExtractionFragment fragment = new ManualExtractionFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setBoundsEditorFragmentListener(BoundsEditorFragmentListener listener) {
        mFragmentListener = listener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = savedInstanceState;
        if (arguments == null) {
            arguments = getArguments();
        }
        // A non-empty path wins; the URI is read only when the path is null or empty, and missing
        // both is a hard failure.
        mInputImagePath = arguments.getString(ManualExtractionArguments.EXTRA_IMAGE_PATH);
        if (TextUtils.isEmpty(mInputImagePath)) {
            mInputImageUri = arguments.getParcelable(ManualExtractionArguments.EXTRA_IMAGE_URI);
            if (mInputImageUri == null) {
                throw new RuntimeException("Input image not provided. Please provide image path or image uri."); //NON-NLS
            }
        }
        String path = arguments.getString(ManualExtractionArguments.EXTRA_EXTRACTED_IMAGE_PATH);
        // The output location is fixed once here and reused by every crop this fragment runs.
        mOutputImagePath = FilesManager.createFile(path).getPath();
        Parcelable[] boundsParcelable = arguments.getParcelableArray(ManualExtractionArguments.EXTRA_FEATURE_BOUNDS);
        if (boundsParcelable != null) {
            int length = boundsParcelable.length;
            // Each parcelable element is cast to Point, so the array must hold only Point
            // instances; an empty array gives an empty bounds array, not null.
            mFeatureBounds = new Point[boundsParcelable.length];
            for (int i = 0; i < length; i++) {
                mFeatureBounds[i] = (Point) boundsParcelable[i];
            }

        }
        // TARGET_DOCUMENT selects DocumentReader in DetectTask; any other value selects MrzReader.
        mTarget = arguments.getInt(ManualExtractionArguments.EXTRA_TARGET, ManualExtractionArguments.TARGET_DOCUMENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads the saved state in place of the arguments, so it carries them over.
        outState.putAll(getArguments());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bounds_editor, container, false);
        initialize(root);
        // Load original image and start detection
        if (!TextUtils.isEmpty(mInputImagePath)) {
            // Path input takes precedence, matching the choice made in onCreate.
            mCurrentTask = new ImageLoadTask(getActivity().getApplicationContext(), mInputImagePath);
        } else {
            mCurrentTask = new ImageLoadTask(getActivity().getApplicationContext(), mInputImageUri);
        }
        mCurrentTask.setTaskListener(mAsyncTaskListener);
        mCurrentTask.execute();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the running task from the listener so a result arriving after the view is gone
        // is not delivered to it.
        if (mCurrentTask != null) {
            mCurrentTask.setTaskListener(null);
            mCurrentTask = null;
        }
    }

    /**
     * Builds the editor in code: a centred BoundsEditorView inside PreviewFrame, plus a hidden
     * square DragPreview of zoom_preview_size at the top centre, which is handed to the editor
     * through setPreviewView.
     */
    private void initialize(View view) {
        view.findViewById(R.id.btnAutoSelect).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.btnSubmit).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.btnRotateLeft).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.btnRotateRight).setOnClickListener(mOnClickListener);
        RelativeLayout previewFrame = (RelativeLayout) view.findViewById(R.id.PreviewFrame);
        BoundsEditorView correctorView = new BoundsEditorView(getActivity());
        correctorView.setContainer(previewFrame);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        previewFrame.addView(correctorView, layoutParams);
        DragPreview preview = new DragPreview(getActivity());
        preview.setVisibility(View.GONE);
        int size = getResources().getDimensionPixelSize(R.dimen.zoom_preview_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.zoom_preview_margin);
        layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.setMargins(0, margin, 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        previewFrame.addView(preview, layoutParams);

        correctorView.setPreviewView(preview);

        mDocumentSelectionView = correctorView;
    }

    /**
     * One listener drives the whole chain: when loading finishes, detection starts; when detection
     * finishes, the selection updates; when a crop finishes, the result is reported. Each start
     * shows a modal progress dialog with a message picked by task type.
     */
    private BaseAsyncTask.AsyncTaskListener mAsyncTaskListener = new BaseAsyncTask.AsyncTaskListener() {

        @Override
        public void onTaskStarted(AsyncTask<?, ?, ?> asyncTask) {
            if (asyncTask instanceof ImageLoadTask) {
                showProgressDialog("Loading...", null);
            } else if (asyncTask instanceof DetectTask) {
                showProgressDialog("Nearly there...", null);

            } else if (asyncTask instanceof CropTask) {
                showProgressDialog("We're getting busy...", null);
            }
        }

        @Override
        public void onTaskFinished(AsyncTask<?, ?, ?> asyncTask) {
            dismissProgressDialog();
            if (asyncTask instanceof ImageLoadTask) {
                mBitmap = ((ImageLoadTask) asyncTask).getResult();
                mDocumentSelectionView.setImage(mBitmap);
                // Rotation from the arguments (default 0) and the first selection are applied on
                // the next global layout after the image is set, and the listener removes itself
                // so this runs once.
                mDocumentSelectionView.addLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        int rotation = getArguments().getInt(ManualExtractionArguments.EXTRA_ROTATION, 0);
                        mDocumentSelectionView.setImageRotation(rotation);
                        selectDocument();
                        mDocumentSelectionView.removeLayoutListener(this);
                    }
                });
                // Detection starts at once in the background while that layout is pending; both
                // paths call selectDocument with mFeatureBounds, so whichever runs last decides
                // the shown selection.
                mCurrentTask = new DetectTask(mBitmap, mTarget);
                mCurrentTask.setTaskListener(this);
                mCurrentTask.execute();
            } else if (asyncTask instanceof DetectTask) {
                Feature result = ((DetectTask) asyncTask).getResult();
                if (result != null) {
                    // A null result keeps any bounds passed in the arguments, so the earlier
                    // selection stays.
                    mFeatureBounds = result.getCorners();
                }
                selectDocument();
                mCurrentTask.setTaskListener(null);
                mCurrentTask = null;
            } else if (asyncTask instanceof CropTask) {
                // A crop that wrote no file is not reported, and the editor stays open.
                if (mFragmentListener != null && ((CropTask) asyncTask).getResult()) {
                    mFragmentListener.onFeatureExtracted(ManualExtractionFragment.this, mOutputImagePath,
                            mDocumentSelectionView.getImageRotation());
                }
                mCurrentTask.setTaskListener(null);
                mCurrentTask = null;
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btnAutoSelect) {
                // With bounds, each tap toggles: the first tap (mSelectedDocument true) selects
                // the whole image and shows the select_original icon, and the next restores the
                // region with the select_all icon. Without bounds, a tap always selects the whole
                // image and the flag is left unchanged.
                if (mFeatureBounds != null) {
                    if (mSelectedDocument) {
                        selectWholeImage();
                        ((ImageView) view).setImageResource(R.drawable.ic_action_select_original);
                    } else {
                        selectDocument();
                        ((ImageView) view).setImageResource(R.drawable.ic_action_select_all);
                    }
                    mSelectedDocument = !mSelectedDocument;
                } else {
                    selectWholeImage();
                    ((ImageView) view).setImageResource(R.drawable.ic_action_select_all);
                }
            } else if (id == R.id.btnRotateLeft) {
                mDocumentSelectionView.rotateLeft();
            } else if (id == R.id.btnRotateRight) {
                mDocumentSelectionView.rotateRight();
            } else if (id == R.id.btnSubmit) {
                submit();
            }
        }
    };

    /**
     * Falls back to the whole image when no bounds are known from the arguments or from detection.
     */
    private void selectDocument() {
        if (mFeatureBounds != null) {
            mDocumentSelectionView.select(mFeatureBounds);
        } else {
            mDocumentSelectionView.selectAll();
        }
    }

    private void selectWholeImage() {
        mDocumentSelectionView.selectAll();
    }

    /**
     * Reads the current corners and rotation from the editor; JPEG quality defaults to 80 when the
     * arguments give none. The crop runs on mBitmap, so the load task must have finished first.
     */
    private void submit() {
        Point[] selection = mDocumentSelectionView.getSelected();
        int rotation = mDocumentSelectionView.getImageRotation();
        Bundle arguments = getArguments();
        int quality = arguments.getInt(ManualExtractionArguments.EXTRA_JPEG_QUALITY, 80);
        // The pixel limit on the longest edge defaults to 1600.
        int maxEdgeLength = arguments.getInt(ManualExtractionArguments.EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT, 1600);
        mCurrentTask = new CropTask(mBitmap, selection, rotation, mOutputImagePath, quality, maxEdgeLength);
        mCurrentTask.setTaskListener(mAsyncTaskListener);
        mCurrentTask.execute();
    }

    /**
     * Any open dialog is dismissed first so at most one is showing; if the activity is gone or
     * finishing, none is shown and mProgressDialog stays null. Without a cancel listener the
     * dialog is indeterminate and cannot be cancelled, which is the case for every caller here.
     */
    private void showProgressDialog(String message, DialogInterface.OnCancelListener cancelListener) {
        dismissProgressDialog();
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (cancelListener == null) {
                mProgressDialog = ProgressDialog.show(activity, "", message, true, false);
            } else {
                mProgressDialog = ProgressDialog.show(activity, "", message, true, true, cancelListener);
            }
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Crops the selected corners from the full image, shrinks the result so its longest edge is at
     * most mMaxSize, rotates it and writes a JPEG; the Boolean result is true only if compression
     * succeeded.
     */
    private static class CropTask extends BaseAsyncTask<Void, Void, Boolean> {

        private final Bitmap mImage;
        private final Point[] mPoints;
        private final String mFilePath;
        private final int mQuality;
        private final int mMaxSize;
        private final int mRotation;

        public CropTask(Bitmap image, Point[] points, int rotation, String outFilePath, int quality, int maxSize) {
            mImage = image;
            mPoints = points;
            mRotation = rotation;
            mFilePath = outFilePath;
            mQuality = quality;
            mMaxSize = maxSize;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean written = false;
            FileOutputStream fos = null;
            try {
                Bitmap bitmap = ImageUtils.cropBitmap(mImage, mPoints);
                int biggestSize = bitmap.getWidth();
                if (biggestSize < bitmap.getHeight()) {
                    biggestSize = bitmap.getHeight();
                }
                // Scaling keeps the aspect ratio: a 3200×2000 crop with mMaxSize 1600 gives ratio
                // 0.5 and 1600×1000; crops already within the limit are left untouched.
                if (biggestSize > mMaxSize) {
                    float ratio = (float) mMaxSize / biggestSize;
                    int newWidth = (int) (bitmap.getWidth() * ratio);
                    int newHeight = (int) (bitmap.getHeight() * ratio);
                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                }
                // Rotation happens after scaling, so the limit is checked on the unrotated crop;
                // at 90 degrees the 1600×1000 result becomes 1000×1600, with the same longest
                // edge.
                if (mRotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(mRotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                fos = new FileOutputStream(mFilePath);
                boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, fos);
                fos.close();
                written = compressed;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return written;
        }
    }

    /**
     * Runs DocumentReader or MrzReader on the full image with a progress callback that answers
     * whether detection may continue; a timer flips that answer to false after DETECTION_TIMEOUT
     * milliseconds.
     */
    static class DetectTask extends BaseAsyncTask<Void, Void, Feature> {

        /**
         * Milliseconds before the cancellation runnable clears mRun.
         */
        private static final int DETECTION_TIMEOUT = 2000;
        private final int mTarget;

        private Handler mHandler;
        private final Bitmap mSourceImage;
        /**
         * Written by the runnable on the handler's thread and read by the callback on the
         * background thread, hence volatile.
         */
        volatile boolean mRun = true;

        private final Runnable mCancellationRunnable = new Runnable() {
            @Override
            public void run() {
                mRun = false;
            }
        };

        public DetectTask(Bitmap image, int target) {
            mSourceImage = image;
            mTarget = target;
            // The no-argument Handler binds to the looper of the thread that constructs the task,
            // so the timer fires there while detection runs in the background.
            mHandler = new Handler();
        }

        @Override
        protected Feature doInBackground(Void... params) {
            Feature result = null;
            Detector detector;
            if (mTarget == ManualExtractionArguments.TARGET_DOCUMENT) {
                detector = new DocumentReader();
            } else {
                detector = new MrzReader();
            }

            try {
                OnProgressChangeCallback callback = new OnProgressChangeCallback() {

                    @Override
                    public boolean onProgressChange(int progress, int stage) {
                        return mRun;
                    }
                };
                // The timer is armed just before detection and removed only if detect returns
                // normally; an exception is caught and leaves the result null.
                mHandler.postDelayed(mCancellationRunnable, DETECTION_TIMEOUT);
                result = detector.detect(mSourceImage, callback);
                mHandler.removeCallbacks(mCancellationRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Release runs whether detect returned or threw, since the exception is caught above.
            detector.release();
            return result;
        }

        @Override
        protected void onPostExecute(Feature result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Decodes the input at full resolution from a file path or, when no path was given, from a
     * content URI opened read-only through the content resolver; a decode or open failure yields
     * null.
     */
    private static class ImageLoadTask extends BaseAsyncTask<Void, Void, Bitmap> {

        private final String mFilePath;
        private final Uri mFileUri;
        private final Context mContext;

        public ImageLoadTask(Context context, String filePath) {
            mContext = context;
            mFilePath = filePath;
            mFileUri = null;
        }

        public ImageLoadTask(Context context, Uri fileUri) {
            mContext = context;
            mFilePath = null;
            mFileUri = fileUri;
        }

        @Override
        protected Bitmap doInBackground(Void... image) {
            Bitmap bitmap = null;
            if (mFilePath != null) {
                bitmap = BitmapFactory.decodeFile(mFilePath);
            } else {
                ParcelFileDescriptor parcelFileDescriptor;
                try {
                    parcelFileDescriptor = mContext.getContentResolver().openFileDescriptor(mFileUri, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            return bitmap;
        }
    }

}
