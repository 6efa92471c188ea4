/*
 * Builds the camera settings menu for a CameraSettings object. The constructor creates the labels
 * from current values (resolution, focus before capture, auto capture, reset), and a click is sent
 * on by the entry's id, not by its position. Each action changes CameraSettings, which tells its
 * own listener. Labels are fixed when the dialog is built, so they show the old values after a
 * change until a new CameraSettingsDialog is made. Resolution opens a second list whose Back
 * button reopens this menu, and reset asks for confirmation first.
 */
package com.torbedor.idsmart.ui.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/* package */ class CameraSettingsDialog {

   private final Context mContext;
   private final CameraSettings mSettings;

   private static class SettingsItem {
	   
      /**
       * The ids pick the action wherever the entry sits in the menu. The menu shows focus before
       * auto capture, which is not numeric order.
       */
      final static int CAMERA_RESOLUTION = 0;
      final static int AUTO_TAKE_PICTURE = 1;
      final static int DOCUMENT_EXTRACTION = 2;
      final static int FOCUS_BEFORE_CAPTURING = 3;
      final static int RESET = 8;

      final String mLabel;
      final int mId;

      public SettingsItem(String label, int id) {
         mLabel = label;
         mId = id;
      }
   }

   /**
    * Labels come out in list order, so the position the dialog reports maps straight back to an
    * entry with get.
    */
   private static class SettingsList extends ArrayList<SettingsItem> {
      String[] getLabelsArray() {
         String[] result = new String[size()];

         for (int i = 0; i < size(); i++) {
            result[i] = get(i).mLabel;
         }

         return result;
      }
   }

   private AlertDialog mSettingsDialog;

   public CameraSettingsDialog(Context context, CameraSettings settings) {
      mContext = context;
      mSettings = settings;

      final SettingsList settingsList = new SettingsList();

      String label;
      // getPictureSize requires that load was already called on the settings.
      label = "Resolution:  " + settings.getPictureSize().label;
      settingsList.add(new SettingsItem(label, SettingsItem.CAMERA_RESOLUTION));
      
      if (mSettings.isFocusBeforeCapturingOn()) {
    	  label = "Focus before capture: On";
      }else{
    	  label = "Focus before capture: Off";
      }
      settingsList.add(new SettingsItem(label, SettingsItem.FOCUS_BEFORE_CAPTURING));
      if(mSettings.isAutoTakePictureOn()) {
    	  label = "Auto capture: On";
      } else {
    	  label = "Auto capture: Off";
      }
      settingsList.add(new SettingsItem(label, SettingsItem.AUTO_TAKE_PICTURE));
      settingsList.add(new SettingsItem("Reset to defaults", SettingsItem.RESET));

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      
      builder.setTitle("Camera Settings");
      builder.setItems(settingsList.getLabelsArray(),
                       new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int item) {
                             // item is the clicked position in the labels array, which matches
                             // settingsList order.
                             SettingsItem selectedItem = settingsList.get(item);
                             switch (selectedItem.mId) {
                                case SettingsItem.CAMERA_RESOLUTION:
                                   onResolutionClick();
                                   break;
                                case SettingsItem.AUTO_TAKE_PICTURE:
                                   onAutoTakePictureClick();
                                   break;
                                case SettingsItem.FOCUS_BEFORE_CAPTURING:
                                   onFocusBeforeCapturingClick();
                                   break;
                                case SettingsItem.RESET:
                                   onResetClick();
                                   break;
                                default:
                                   break;
                             }
                          }
                       });

      mSettingsDialog = builder.create();
      // Tapping outside the menu closes it with no change.
      mSettingsDialog.setCanceledOnTouchOutside(true);
   }

   public void show() {
      mSettingsDialog.show();
   }

   private void onResolutionClick() {

      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

      // Sizes are taken from the settings' own list, so setPictureSize below receives the same
      // instance and indexOf finds it.
      final List<CameraSettings.ImageSize> sizes = mSettings.getSupportedPictureSizes();
      String[] labels = new String[sizes.size()];
      for (int i = 0; i < sizes.size(); i++) {
         labels[i] = sizes.get(i).label;
      }

      builder.setTitle("Resolution");
      builder.setItems(labels,
                       new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                             CameraSettings.ImageSize selectedSize = sizes.get(which);
                             mSettings.setPictureSize(selectedSize);
                          }
                       });

      // Choosing a list item closes the menu, so Back shows it again, still with the labels from
      // when it was built.
      builder.setNegativeButton("Back",
                                new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                      mSettingsDialog.show();
                                   }
                                });

      builder.show().setCanceledOnTouchOutside(true);
   }
   
   private void onAutoTakePictureClick() {
	   // The toggle returns the new state, which is shown in a toast.
	   if (mSettings.toggleAutoTakePicture()) {
		   showNewStatus("Auto take picture mode", "on");
	   } else {
		   showNewStatus("Auto take picture mode", "off");
	   }
   }

   private void onFocusBeforeCapturingClick() {
      if (mSettings.toggleFocusBeforeCapturing()) {
         showNewStatus("Focus before capturing mode", "on");
      } else {
         showNewStatus("Focus before capturing mode", "off");
      }
   }
   
   private void onResetClick() {
	   AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	   builder.setTitle("Reset"); 
	   builder.setMessage("Are you sure that you want to reset camera settings?"); 

	   builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 

	   @Override 
	   public void onClick(DialogInterface dialog, int which) { 
		   // Settings are reset only on Yes. No has no listener and just closes the prompt.
		   mSettings.resetToDefault();
	   }

	   });

	   builder.setNegativeButton("No", null);
	   builder.show().setCanceledOnTouchOutside(true);
   } 

   /**
    * Produces, for example, "Auto take picture mode is: on".
    */
   private void showNewStatus(String functionality, String status) {
      Toast.makeText(mContext, functionality + " is: " + status, Toast.LENGTH_SHORT).show();
   }

}
