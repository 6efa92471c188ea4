/*
 * Stand-in for a phone: boots the app under Robolectric (its Android host here), launches the
 * manifest's launcher activity and plays a user's steps read from standard input, one a line,
 * playing the system's part in between: an activity the app starts is created and resumed on top,
 * one that finishes returns to the one below, a service the app starts is created and handed its
 * intent. As the library's short example, it registers a DocumentScannerEventReceiver and prints
 * each scanner event. Run it through stubs/phone; README.md lists the steps.
 */
package com.torbedor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.idsmart.core.MetadataObject;
import com.torbedor.idsmart.scanner.DocumentScannerEventReceiver;
import com.torbedor.idsmart.scanner.DocumentScannerService;
import com.torbedor.idsmart.scanner.ScannerError;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Phone {
    /** Robolectric loads the session's classes anew, so the steps reach it as a system property. */
    private static final String STEPS_PROPERTY = "idsmart.phone.steps";

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--camera") && i + 1 < args.length) {
                System.setProperty(ShadowPhoneCamera.PICTURE_PROPERTY, args[++i]);
            } else {
                throw new IllegalArgumentException("Usage: stubs/phone [--camera PICTURE] < steps");
            }
        }
        StringBuilder steps = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                steps.append(line.trim()).append('\n');
            }
        }
        System.setProperty(STEPS_PROPERTY, steps.toString());

        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        try {
            Class.forName("org.robolectric.util.TempDirectory$1");
        } catch (ClassNotFoundException e) {
            // Other Robolectric versions clean up without it.
        }
        final Result[] result = new Result[1];
        Thread phone = new Thread(() -> result[0] = JUnitCore.runClasses(Session.class), "phone");
        phone.setDaemon(true);
        phone.start();
        phone.join();
        if (result[0].getRunCount() == 0) {
            throw new RuntimeException("The phone did not start");
        }
        if (!result[0].wasSuccessful()) {
            throw new RuntimeException("The phone stopped: " + result[0].getFailures().get(0).getTrace());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Session {
        private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
        private final List<Object> mServices = new ArrayList<>();
        private Application mApp;

        @Test
        public void run() throws Exception {
            mApp = RuntimeEnvironment.getApplication();
            // A phone's large memory class
            ShadowSystemProperties.override("dalvik.vm.heapsize", "512m");
            DocumentScannerService.registerEventReceiver(mApp, new EventPrinter());

            // The launcher starts the app, unless the first step starts an activity itself, as
            // am start would.
            String steps = System.getProperty(STEPS_PROPERTY);
            if (!steps.startsWith("launch ")) {
                Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
                List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(launcher, 0);
                launcher.setComponent(new ComponentName(mApp.getPackageName(), found.get(0).activityInfo.name));
                startActivity(launcher);
                settle();
            }

            for (String step : steps.split("\n")) {
                if (step.isEmpty()) {
                    continue;
                }
                System.out.println("> " + step);
                String[] words = step.split("\\s+");
                switch (words[0]) {
                    case "tap": tap(words[1]); break;
                    case "item": dialogItem(Integer.parseInt(words[1])); break;
                    case "button": dialogButton(step.substring(step.indexOf(' ') + 1)); break;
                    case "back": back(); break;
                    case "drag": drag(words); break;
                    case "launch": launch(words); break;
                    case "wait": waitFor(words.length > 1 ? Long.parseLong(words[1]) : 1000); break;
                    case "screen": screen(words.length > 1 ? words[1] : null); break;
                    default: throw new IllegalArgumentException("Unknown step: " + step);
                }
                settle();
            }
        }

        private Activity front() {
            if (mActivities.isEmpty()) {
                throw new IllegalStateException("No activity is showing: the app has closed");
            }
            return mActivities.get(mActivities.size() - 1).get();
        }

        private Dialog dialog() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        }

        private View find(String idName) {
            int id = mApp.getResources().getIdentifier(idName, "id", mApp.getPackageName());
            View view = null;
            if (dialog() != null) {
                view = dialog().findViewById(id);
            }
            if (view == null) {
                view = front().findViewById(id);
            }
            if (view == null) {
                throw new IllegalArgumentException("No view " + idName + " is showing");
            }
            return view;
        }

        private void tap(String idName) {
            // A tap only calls performClick, so no down or up touch events reach the view; touch
            // listeners and the pressed state that a finger on a real screen would set off never
            // run.
            find(idName).performClick();
        }

        private void dialogItem(int position) {
            ListView list = ((AlertDialog) dialog()).getListView();
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }

        private void dialogButton(String text) {
            AlertDialog dialog = (AlertDialog) dialog();
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getText().toString().equals(text)) {
                    button.performClick();
                    return;
                }
            }
            throw new IllegalArgumentException("The dialog has no button " + text);
        }

        private void back() {
            if (dialog() != null) {
                // Back calls onBackPressed directly instead of sending a BACK key event, so any
                // key handling in dispatchKeyEvent or onKeyDown is skipped.
                dialog().onBackPressed();
            } else {
                front().onBackPressed();
            }
        }

        /**
         * drag ID X1 Y1 X2 Y2 [hold]: down, moves and up, in the view's own coordinates; with
         * hold the finger stays down.
         */
        private void drag(String[] words) {
            View view = find(words[1]);
            float x1 = Float.parseFloat(words[2]);
            float y1 = Float.parseFloat(words[3]);
            float x2 = Float.parseFloat(words[4]);
            float y2 = Float.parseFloat(words[5]);
            long down = SystemClock.uptimeMillis();
            touch(view, down, MotionEvent.ACTION_DOWN, x1, y1);
            for (int i = 1; i <= 10; i++) {
                touch(view, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            }
            if (words.length < 7 || !words[6].equals("hold")) {
                touch(view, down, MotionEvent.ACTION_UP, x2, y2);
            }
        }

        private void touch(View view, long down, int action, float x, float y) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            // The event goes straight to this view, in its own coordinates. On a device, touches
            // come down from the window, and each parent can intercept them first; here the
            // parents never see them.
            view.dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * launch CLASS [KEY=VALUE ...]: true/false as booleans, whole numbers as ints, the rest as
         * strings.
         */
        private void launch(String[] words) {
            Intent intent = new Intent().setComponent(new ComponentName(mApp.getPackageName(), words[1]));
            for (int i = 2; i < words.length; i++) {
                String key = words[i].substring(0, words[i].indexOf('='));
                String value = words[i].substring(words[i].indexOf('=') + 1);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
            startActivity(intent);
        }

        /**
         * Lets the time pass: the main looper's clock, and real time for background threads.
         */
        private void waitFor(long millis) throws InterruptedException, ClassNotFoundException {
            for (long passed = 0; passed < millis; passed += 50) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                settle();
            }
        }

        private void screen(String pngPath) throws IOException {
            Activity activity = front();
            System.out.println("screen: " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView());
            Dialog dialog = dialog();
            if (dialog != null) {
                System.out.println("dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (pngPath != null) {
                View decor = activity.getWindow().getDecorView();
                // Views left over from screen-change animations are gone once those end.
                clearAnimatedAway(decor);
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                decor.draw(canvas);
                if (dialog != null) {
                    View dialogDecor = dialog.getWindow().getDecorView();
                    // The dialog is always drawn at the centre of the activity, without the dimmed
                    // backdrop a dialog window on a device normally has, and whatever gravity its
                    // window sets.
                    canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
                    dialogDecor.draw(canvas);
                }
                try (FileOutputStream out = new FileOutputStream(pngPath)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + pngPath);
            }
        }

        private void clearAnimatedAway(View view) {
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).clearDisappearingChildren();
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    clearAnimatedAway(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        private void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
                System.out.println("  " + name + ": " + ((TextView) view).getText() + (view.isSelected() ? " (on)" : ""));
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        @SuppressWarnings("unchecked")
        private void startActivity(Intent intent) {
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<? extends Activity> below = mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
                if (below != null) {
                    below.pause();
                }
                // Intent flags and the manifest's launch modes are not applied: each start pushes
                // a new instance on top. A result set with setResult is never delivered back to
                // the activity below when this one finishes.
                mActivities.add(Robolectric.buildActivity(cls, intent).setup());
                if (below != null) {
                    below.stop();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No activity " + intent.getComponent().getClassName());
            }
        }

        @SuppressWarnings("unchecked")
        private void startService(Intent intent) throws ClassNotFoundException {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A new service instance is built and created for every start, with flags 0 and a
            // start id one more than the number of services held. Android instead hands a new
            // intent to an instance of that service that is already running, calling only
            // onStartCommand. A service that stops itself is also never destroyed here.
            mServices.add(Robolectric.buildService(cls, intent).create().startCommand(0, mServices.size() + 1));
        }

        /**
         * The system's part: starts what the app asked for, and closes finished activities.
         */
        private void settle() throws ClassNotFoundException {
            boolean changed = true;
            while (changed) {
                shadowOf(Looper.getMainLooper()).idle();
                changed = false;
                Intent intent;
                while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
                    startActivity(intent);
                    changed = true;
                }
                while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                    startService(intent);
                    changed = true;
                }
                for (int i = mActivities.size() - 1; i >= 0; i--) {
                    ActivityController<? extends Activity> controller = mActivities.get(i);
                    if (controller.get().isFinishing()) {
                        boolean top = i == mActivities.size() - 1;
                        mActivities.remove(i);
                        controller.pause().stop().destroy();
                        if (mActivities.isEmpty()) {
                            System.out.println("(the app has closed)");
                        } else if (top) {
                            mActivities.get(mActivities.size() - 1).restart().resume();
                        }
                        changed = true;
                    }
                }
            }
        }
    }

    /**
     * Prints each scanner event: scan id; error code and message; the result's type and the
     * values of its public getters.
     */
    static class EventPrinter extends DocumentScannerEventReceiver {
        @Override
        public void onProcessingStarted(Context context, String scanID, Bitmap cpy) {
            System.out.println("event: started " + scanID + (cpy != null ? " (" + cpy.getWidth() + "x" + cpy.getHeight() + ")" : ""));
        }

        @Override
        public void onProcessingCompleted(Context context, String scanID, MetadataObject result) {
            System.out.println("event: completed " + scanID + ": " + result.getClass().getSimpleName());
            for (Method method : result.getClass().getMethods()) {
                if (method.getParameterCount() == 0 && method.getDeclaringClass().getName().startsWith("com.torbedor.")
                        && (method.getName().startsWith("get") || method.getName().startsWith("is"))) {
                    try {
                        System.out.println("  " + method.getName() + ": " + method.invoke(result));
                    } catch (ReflectiveOperationException e) {
                        System.out.println("  " + method.getName() + ": " + e.getCause());
                    }
                }
            }
        }

        @Override
        public void onProcessingFailed(Context context, String scanID, ScannerError error) {
            System.out.println("event: failed " + scanID + ": code " + error.code + ", " + error.message);
        }
    }
}
