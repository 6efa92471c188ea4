package com.torbedor.samples.mrzreader;

public final class R {
    public static final class anim {
        public static final int activity_close_enter=0x7f040000;
        public static final int activity_close_exit=0x7f040001;
        public static final int activity_open_enter=0x7f040002;
        public static final int activity_open_exit=0x7f040003;
        public static final int fragment_in=0x7f040004;
        public static final int fragment_out=0x7f040005;
    }
    public static final class attr {
        public static final int cameraFacing=0x7f010000;
    }
    public static final class color {
        public static final int activities_background=0x7f0a0000;
    }
    public static final class dimen {
        public static final int padding_normal=0x7f070000;
        public static final int renderer_stroke_width=0x7f070001;
        public static final int zoom_preview_margin=0x7f070003;
        public static final int zoom_preview_size=0x7f070002;
    }
    public static final class drawable {
        public static final int adjustment_dot=0x7f020000;
        public static final int black_button_selector=0x7f020001;
        public static final int btn_bg=0x7f020002;
        public static final int camera=0x7f020003;
        public static final int camera_flash=0x7f020004;
        public static final int camera_flash_off=0x7f020005;
        public static final int camera_flash_off_pressed=0x7f020006;
        public static final int camera_flash_off_selector=0x7f020007;
        public static final int camera_flash_on_selector=0x7f020008;
        public static final int camera_flash_pressed=0x7f020009;
        public static final int camera_help_selector=0x7f02000a;
        public static final int camera_note_background=0x7f02000b;
        public static final int camera_settings=0x7f02000c;
        public static final int camera_settings_pressed=0x7f02000d;
        public static final int camera_settings_selector=0x7f02000e;
        public static final int camera_shuter_selector=0x7f02000f;
        public static final int camera_shutter=0x7f020010;
        public static final int camera_shutter_pressed=0x7f020011;
        public static final int camera_switch_camera=0x7f020012;
        public static final int camera_switch_camera_pressed=0x7f020013;
        public static final int camera_switch_selector=0x7f020014;
        public static final int dot=0x7f020015;
        public static final int emr_preview_cover=0x7f020016;
        public static final int flash_button=0x7f020017;
        public static final int focus_failed=0x7f020018;
        public static final int focus_started=0x7f020019;
        public static final int focus_success=0x7f02001a;
        public static final int ic_action_rotate_left=0x7f02001b;
        public static final int ic_action_rotate_right=0x7f02001c;
        public static final int ic_action_select_all=0x7f02001d;
        public static final int ic_action_select_original=0x7f02001e;
        public static final int ic_help=0x7f02001f;
        public static final int ic_help_pressed=0x7f020020;
        public static final int ic_launcher=0x7f020021;
        public static final int icon_eye=0x7f020022;
        public static final int icon_focus=0x7f020023;
        public static final int icon_light=0x7f020024;
        public static final int icon_rotate=0x7f020025;
        public static final int icon_shake=0x7f020026;
        public static final int icon_size=0x7f020027;
        public static final int image_eye_1=0x7f020028;
        public static final int image_eye_2=0x7f020029;
        public static final int image_focus=0x7f02002a;
        public static final int image_light=0x7f02002b;
        public static final int image_rotation=0x7f02002c;
        public static final int image_shake=0x7f02002d;
        public static final int image_size=0x7f02002e;
        public static final int title_area=0x7f02002f;
    }
    public static final class id {
        public static final int PreviewFrame=0x7f0b000f;
        public static final int back=0x7f0b0000;
        public static final int birthDate=0x7f0b0009;
        public static final int btnAutoSelect=0x7f0b000c;
        public static final int btnCameraHelp=0x7f0b0012;
        public static final int btnFlash=0x7f0b0015;
        public static final int btnRotateLeft=0x7f0b000d;
        public static final int btnRotateRight=0x7f0b000e;
        public static final int btnScan=0x7f0b0003;
        public static final int btnSettings=0x7f0b0013;
        public static final int btnSubmit=0x7f0b0010;
        public static final int btnSwitchCamera=0x7f0b0011;
        public static final int btnTakePhoto=0x7f0b0014;
        public static final int camera_preview=0x7f0b0017;
        public static final int countryOfIssue=0x7f0b0008;
        public static final int description=0x7f0b001b;
        public static final int documentNumber=0x7f0b0006;
        public static final int documentType=0x7f0b0005;
        public static final int expiryDate=0x7f0b0007;
        public static final int flash=0x7f0b0018;
        public static final int front=0x7f0b0001;
        public static final int fullName=0x7f0b0004;
        public static final int gender=0x7f0b000b;
        public static final int image=0x7f0b001a;
        public static final int list=0x7f0b0016;
        public static final int nationality=0x7f0b000a;
        public static final int root=0x7f0b0002;
        public static final int title=0x7f0b0019;
    }
    public static final class interpolator {
        public static final int decelerate_cubic=0x7f050000;
        public static final int decelerate_quint=0x7f050001;
    }
    public static final class layout {
        public static final int activity_fragment=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int fragment_bounds_editor=0x7f030002;
        public static final int fragment_camera=0x7f030003;
        public static final int fragment_camera_help=0x7f030004;
        public static final int fragment_mrz_capture=0x7f030005;
        public static final int help_item=0x7f030006;
    }
    public static final class raw {
        public static final int alpha201=0x7f060000;
        public static final int camera_takephoto_s=0x7f060001;
        public static final int csca=0x7f060002;
        public static final int filler16=0x7f060003;
        public static final int focus_fail_s=0x7f060004;
        public static final int focus_started_s=0x7f060005;
        public static final int focus_success_s=0x7f060006;
        public static final int haarcascade_frontalface_default=0x7f060007;
        public static final int lbpcascade_frontalface=0x7f060008;
        public static final int mrz=0x7f060009;
        public static final int ocr_config=0x7f06000a;
        public static final int ocr_config_2=0x7f06000b;
    }
    public static final class string {
        public static final int app_name=0x7f080010;
        public static final int camera_help_title=0x7f080002;
        public static final int finish_editing=0x7f080001;
        public static final int hello_world=0x7f080011;
        public static final int tip_focus_description=0x7f080008;
        public static final int tip_focus_title=0x7f080007;
        public static final int tip_light_description=0x7f08000c;
        public static final int tip_light_title=0x7f08000b;
        public static final int tip_rotate_description=0x7f080006;
        public static final int tip_rotate_title=0x7f080005;
        public static final int tip_see_description1=0x7f08000e;
        public static final int tip_see_description2=0x7f08000f;
        public static final int tip_see_the_code_title=0x7f08000d;
        public static final int tip_shake_description=0x7f08000a;
        public static final int tip_shake_title=0x7f080009;
        public static final int tip_size_description=0x7f080004;
        public static final int tip_size_title=0x7f080003;
        public static final int todo=0x7f080000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
        public static final int HelpTipDescriptionText=0x7f090003;
        public static final int HelpTipTitleText=0x7f090002;
    }
    public static final class styleable {
        public static final int[] CameraView={
            0x7f010000
        };
        public static final int CameraView_cameraFacing=0;
    }
}
