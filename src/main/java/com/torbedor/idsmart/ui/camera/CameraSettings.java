/*
 * Holds the camera capture settings, keeps them in SharedPreferences and applies picture size and
 * flash to an open Camera. The constructor reads focus-before-capture and auto-capture from a
 * general preferences file. load(cameraId, camera) must run before any picture size or flash
 * getter or setter: it builds the size and flash choices, opens a preferences file for that camera
 * id, and writes format, size and flash into the camera parameters. Setters and toggles change
 * memory and notify the optional listener. save writes focus and the per-camera values, while
 * auto-capture is written or removed right away.
 */
package com.torbedor.idsmart.ui.camera;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/* package */ class CameraSettings {
   static final String TAG = CameraSettings.class.getSimpleName();
   
   /**
    * Counted at 4 bytes per pixel, so 6,000,000 bytes is 1,500,000 pixels. For example 1600x1200
    * is 1,920,000 pixels, or 7,680,000 bytes, and passes.
    */
   private static final int MIN_IMAGE_SIZE = 6000000; // in bytes 
   private static final String PREFERENCES_FILE_NAME_GENERAL = "CameraSettings.General";
   private static final String PREFERENCES_FILE_NAME_DEDICATED = "CameraSettings.Dedicated";
   private static final String PREF_PICTURE_SIZE = "PictureSize";
   private static final String PREF_FOCUS_BEFORE_CAPTURE = "FocusBeforeCapture";
   private static final String PREF_FLASH_MODE = "FlashMode";
   private static final String PREF_DEFAULT_FLASH_MODE = "FlashModeDefault";
   private static final String PREF_AUTO_TAKE_PICTURE = "AutoTakePicture";
   /**
    * Index 0 is the largest entry, because the size list is built largest first ("High", or the
    * single fallback entry).
    */
   private static final int DEFAULT_IMAGE_SIZE_INDEX = 0;
   
   private static final boolean DEFAULT_FOCUS_BEFORE_CAPTURE = true;
   
   /**
    * The constructor sets it from the scanner, and resetToDefault restores auto-capture to
    * this value.
    */
   private boolean mDefaultAutoTakePicture = true;
   private boolean mFocusBeforeCapturing = false;
   /**
    * Field initializers run before the constructor body, so this first takes the initializer value
    * true. The constructor then replaces it with the stored or supplied value.
    */
   private boolean mAutoTakePicture = mDefaultAutoTakePicture;
   
   public static final int OFF = 0;
   public static final int ON = 1;
   public static final int NOT_SUPPORTED = -1;
   /**
    * Decided per camera in load, and used by resetToDefault.
    */
   private String mDefaultFlashMode = null;
   
   public interface OnSettingsChangeListener {

      void onPictureSizeChanged(int width, int height);

      void onFocusBeforeCaptureChanged(boolean isOn);
      
      void onAutoTakePictureChanged(boolean isOn);

      void onFlashModeChanged(String flashMode);

      void onReset();
   }

   /**
    * Orders sizes by area, largest first: it returns 1 when lhs is smaller. For example 4000x3000
    * (12,000,000) sorts before 1920x1080 (2,073,600).
    */
   private static class SizeComparator implements Comparator<Camera.Size> {
      @Override
      public int compare(Camera.Size lhs, Camera.Size rhs) {
         int lhsArea = lhs.height * lhs.width;
         int rhsArea = rhs.height * rhs.width;

         return lhsArea == rhsArea ? 0 : lhsArea < rhsArea ? 1 : -1;
      }
   }

   public static class FlashMode {
      public final String value;
      public final String label;

      public FlashMode(String value, String label) {
         this.value = value;
         this.label = label;
      }
   }

   /**
    * There is no equals override, so list lookups such as indexOf in setPictureSize match only the
    * same instance.
    */
   public static class ImageSize {
      public final String label;
      public final int width;
      public final int height;

      public ImageSize(String label, int width, int height) {
         this.label = label;
         this.width = width;
         this.height = height;
      }

      public ImageSize(String label, Camera.Size size) {
         this.label = label;
         this.width = size.width;
         this.height = size.height;
      }

      public int getArea() {
         return width * height;
      }
   }

   private final Context mContext;
   private OnSettingsChangeListener mListener;

   private List<ImageSize> mSupportedPictureSizes;
   private int mPictureSizeIndex;

   private List<String> mSupportedFlashModes;
   private String mFlashMode;

   /**
    * Stays -1 until load is called.
    */
   private int mCameraIndex = -1;
   
   private SharedPreferences mGeneralPreferences;
   /**
    * Stays null until load opens it, and save skips the per-camera values while it is null.
    */
   private SharedPreferences mCameraPreferences;

   public CameraSettings(Context context, boolean defaultAutoCaptureValue) {
      mContext = context;
      mDefaultAutoTakePicture = defaultAutoCaptureValue;
      
      mGeneralPreferences = mContext.getSharedPreferences(PREFERENCES_FILE_NAME_GENERAL, Context.MODE_PRIVATE);
      mFocusBeforeCapturing = mGeneralPreferences.getBoolean(PREF_FOCUS_BEFORE_CAPTURE, DEFAULT_FOCUS_BEFORE_CAPTURE);
      mAutoTakePicture = mGeneralPreferences.getBoolean(PREF_AUTO_TAKE_PICTURE, mDefaultAutoTakePicture);
   }

   /**
    * Every parameter change is collected in params and applied in one setParameters call at the
    * end.
    */
   public void load(int cameraId, Camera camera) {
      mCameraIndex = cameraId;

      Camera.Parameters params = camera.getParameters();
      List<Camera.Size> supportedSizes = params.getSupportedPictureSizes();
      // getAvailableImageSizes sorts the camera's returned list in place.
      mSupportedPictureSizes = getAvailableImageSizes(supportedSizes);

      List<String> supportedFlashModes = params.getSupportedFlashModes();
      // Only off and torch are offered, and any other mode the camera reports is dropped. Off
      // becomes the default when supported. A null or empty list leaves flash unsupported.
      // The default is worked out again for each camera.
      mDefaultFlashMode = null;
      if (supportedFlashModes != null && !supportedFlashModes.isEmpty()) {
         mSupportedFlashModes = new ArrayList<String>(2);
         for (String flashMode : supportedFlashModes) {
            if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
               mSupportedFlashModes.add(Camera.Parameters.FLASH_MODE_OFF);
               mDefaultFlashMode = Camera.Parameters.FLASH_MODE_OFF;
            } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
               mSupportedFlashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
            }
         }
      } else {
         mSupportedFlashModes = null;
      }

      // One file per camera, named by appending the id, so front and back cameras keep separate
      // size and flash choices.
      mCameraPreferences = mContext.getSharedPreferences(PREFERENCES_FILE_NAME_DEDICATED + cameraId, 
            Context.MODE_PRIVATE);

      params.setPictureFormat(ImageFormat.JPEG);
      params.setPreviewFormat(ImageFormat.NV21);

      // The saved index points into the High/Medium/Low list built above, not into the camera's
      // raw size list.
      mPictureSizeIndex = mCameraPreferences.getInt(PREF_PICTURE_SIZE, DEFAULT_IMAGE_SIZE_INDEX);
      ImageSize pictureSize = mSupportedPictureSizes.get(mPictureSizeIndex);
      params.setPictureSize(pictureSize.width, pictureSize.height);

      mFlashMode = mCameraPreferences.getString(PREF_FLASH_MODE, null);
      // When the camera does not offer off, for example when only torch is reported or there are
      // no flash modes, the default is the camera's current flash mode, which may be null.
      if (mDefaultFlashMode == null) {
         mDefaultFlashMode = params.getFlashMode();
      }

      if (mFlashMode == null) {
         mFlashMode = mDefaultFlashMode;
      }
      // A null mode is not applied, which leaves the camera's own flash setting as it is.
      if (mFlashMode != null) {
         params.setFlashMode(mFlashMode);
      }
      camera.setParameters(params);
   }

   /**
    * Per-camera values are written only after load has opened their file. Auto-capture is not
    * written here, because toggleAutoTakePicture stores it, and resetToDefault removes it, at once.
    */
   public void save() {
      // commit writes synchronously before it returns.
      SharedPreferences.Editor preferencesEditor = mGeneralPreferences.edit();
      preferencesEditor.putBoolean(PREF_FOCUS_BEFORE_CAPTURE, mFocusBeforeCapturing);
      preferencesEditor.commit();
      if(mCameraPreferences!=null){
	      preferencesEditor = mCameraPreferences.edit();
	      preferencesEditor.putInt(PREF_PICTURE_SIZE, mPictureSizeIndex);
	      preferencesEditor.putString(PREF_FLASH_MODE, mFlashMode);
	      preferencesEditor.putString(PREF_DEFAULT_FLASH_MODE, mDefaultFlashMode);
	      preferencesEditor.commit();
      }
   }

   /**
    * Auto-capture's stored value is removed at once, so the default applies on the next start
    * too. The other values change in memory only; call save to persist them. For picture size
    * and flash, listeners get onReset rather than per-field calls.
    */
   public void resetToDefault() {
   	mFocusBeforeCapturing = DEFAULT_FOCUS_BEFORE_CAPTURE;
   	mAutoTakePicture = mDefaultAutoTakePicture;
   	// The key is removed rather than set, so the constructor's getBoolean falls back to
   	// mDefaultAutoTakePicture on the next start.
   	mGeneralPreferences.edit().remove(PREF_AUTO_TAKE_PICTURE).commit();
   	mPictureSizeIndex = DEFAULT_IMAGE_SIZE_INDEX; 
   	mFlashMode = mDefaultFlashMode;

   	if (mListener != null) {      		 
   		mListener.onFocusBeforeCaptureChanged(isFocusBeforeCapturingOn());
   		mListener.onAutoTakePictureChanged(isAutoTakePictureOn());
   		mListener.onReset();
   	}
   }
   
   public int getCameraId() {
      return mCameraIndex;
   }

   public void setSettingsChangeListener(OnSettingsChangeListener listener) {
      mListener = listener;
   }

   public ImageSize getPictureSize() {
      return mSupportedPictureSizes.get(mPictureSizeIndex);
   }

   public void setPictureSize(ImageSize pictureSize) {
      // The index is found by instance, so pass an ImageSize taken from getSupportedPictureSizes.
      // A newly built one gives -1.
      mPictureSizeIndex = mSupportedPictureSizes.indexOf(pictureSize);

      if (mListener != null) {
         mListener.onPictureSizeChanged(pictureSize.width, pictureSize.height);
      }
   }

   public List<ImageSize> getSupportedPictureSizes() {
      return mSupportedPictureSizes;
   }

   public List<String> getSupportedFlashModes() {
      return mSupportedFlashModes;
   }

   public boolean isFocusBeforeCapturingOn() {
      return mFocusBeforeCapturing;
   }

   /**
    * Returns the new state so the caller can report it. It is persisted only when save is called.
    */
   public boolean toggleFocusBeforeCapturing() {
      mFocusBeforeCapturing = !mFocusBeforeCapturing;

      if (mListener != null) {
         mListener.onFocusBeforeCaptureChanged(mFocusBeforeCapturing);
      }

      return mFocusBeforeCapturing;
   }
   
   public boolean isAutoTakePictureOn() {
      return mAutoTakePicture;
   }
   
   /**
    * Unlike focus, the new value is committed to the general preferences right away.
    */
   public boolean toggleAutoTakePicture() {
      mAutoTakePicture = !mAutoTakePicture;

      if (mListener != null) {
         mListener.onAutoTakePictureChanged(mAutoTakePicture);
      }
      
      SharedPreferences.Editor preferencesEditor = mGeneralPreferences.edit();
      preferencesEditor.putBoolean(PREF_AUTO_TAKE_PICTURE, mAutoTakePicture);
      preferencesEditor.commit();
      
      return mAutoTakePicture;
   }

   public String getFlashMode() {
      return mFlashMode;
   }

   public void setFlashMode(String flashMode) {
      mFlashMode = flashMode;

      if (mListener != null) {
         mListener.onFlashModeChanged(mFlashMode);
      }
   }

   /**
    * Keeps non-square sizes whose 4-bytes-per-pixel size lies between MIN_IMAGE_SIZE
    * and a ninth of the large memory class, and picks high, medium and low sizes from them.
    * Falls back to the largest size if none qualifies.
    *
    * @param sizes input sizes
    * @return selected sizes, largest first
    */
   @SuppressWarnings("deprecation")
   private List<ImageSize> getAvailableImageSizes(List<Camera.Size> sizes) {
      // Sorting in place makes both the filtered result and the fallback sizes.get(0) largest
      // first.
      Collections.sort(sizes, new SizeComparator());

      List<ImageSize> filteredSizes = new ArrayList<ImageSize>();

      ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
      // getLargeMemoryClass gives megabytes. For 256: 256 * 1028 * 1028 = 270,536,704, and a ninth
      // is 30,059,633 bytes, which is about 7,514,908 pixels.
      long maxImageSizeInBytes = ((long) manager.getLargeMemoryClass() * 1028 * 1028) / 9;

      List<Camera.Size> result = new ArrayList<Camera.Size>();
      for (Camera.Size currSize : sizes) {
         // Square sizes are skipped. The rest must fit between the two byte limits; with the 256
         // example, 3264x1836 (23,970,816 bytes) is kept and 3264x2448 (31,961,088) is not.
         if (currSize.height != currSize.width) {
            long imageSizeInBytes = currSize.height * currSize.width * 4;

            if (imageSizeInBytes >= MIN_IMAGE_SIZE && imageSizeInBytes <= maxImageSizeInBytes) {
               result.add(currSize);
            }
         }
      }

      // Picks the first, middle and last qualifying sizes. With 5 results that is indices 0, 2 and
      // 4; with 2 results Medium and Low are the same size; with 1, all three are.
      if (result.size() > 0) {
         Camera.Size highestSize = result.get(0);
         Camera.Size mediumSize = result.get(result.size() / 2);
         Camera.Size lowestSize = result.get(result.size() - 1);

         filteredSizes.add(new ImageSize("High", highestSize));
         filteredSizes.add(new ImageSize("Medium", mediumSize));
         filteredSizes.add(new ImageSize("Low", lowestSize));
      } else {
         // Nothing qualified, so only the camera's largest size is offered, labelled Medium, and
         // index 0 then selects it.
         Camera.Size size = sizes.get(0);
         filteredSizes.add(new ImageSize("Medium", size));
      }
      return filteredSizes;
   }
}
