package com.torbedor.idsmart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.stubs.ShadowPhoneCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Pictures made for the tests (light documents on a dark background), the phone's camera, and
 * letting time pass.
 */
public final class TestSupport {
    public static final String[] PASSPORT_MRZ = {
            "P<UTOSMITH<<JANE<ALICE<<<<<<<<<<<<<<<<<<<<<<",
            "X123456785UTO8502142F3106305<<<<<<<<<<<<<<02"};
    public static final String[] ID_CARD_MRZ = {
            "I<UTOID98765437<<<<<<<<<<<<<<<",
            "9001011M3001019UTO<<<<<<<<<<<2",
            "DOE<<JOHN<PETER<<<<<<<<<<<<<<<"};

    /**
     * A light card, turned by degrees, in the middle of a dark picture.
     */
    public static Bitmap card(int width, int height, int cardWidth, int cardHeight, float degrees) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(30, 30, 30));
        canvas.rotate(degrees, width / 2f, height / 2f);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 230, 220));
        canvas.drawRect((width - cardWidth) / 2f, (height - cardHeight) / 2f, (width + cardWidth) / 2f, (height + cardHeight) / 2f, paint);
        return picture;
    }

    /**
     * A passport data page (2 MRZ lines) or an identity card (3) with a photo, a line of text and
     * the MRZ in a monospace font at its bottom, on a dark border.
     */
    public static Bitmap document(String[] mrz) {
        int pageWidth = 1250;
        int pageHeight = mrz.length == 3 ? 788 : 880;
        int border = 60;
        Bitmap picture = card(pageWidth + 2 * border, pageHeight + 2 * border, pageWidth, pageHeight, 0);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(90, 90, 100));
        canvas.drawRect(border + 40, border + 40, border + 340, border + 420, paint);

        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        canvas.drawText("UTOPIA", border + 400, border + 100, paint);

        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(40);
        paint.setTextSize(40 * (pageWidth - 80) / paint.measureText(mrz[0]));
        float lineHeight = paint.getTextSize() * 1.5f;
        for (int i = 0; i < mrz.length; i++) {
            float baseline = border + pageHeight - 40 - (mrz.length - 1 - i) * lineHeight;
            canvas.drawText(mrz[i], border + 40, baseline, paint);
        }
        return picture;
    }

    public static String save(Bitmap picture, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * The picture the phone's cameras see (none with null), on a phone with a large memory class.
     */
    public static void useCamera(Bitmap picture) throws IOException {
        ShadowSystemProperties.override("dalvik.vm.heapsize", "512m");
        if (picture == null) {
            System.clearProperty(ShadowPhoneCamera.PICTURE_PROPERTY);
        } else {
            System.setProperty(ShadowPhoneCamera.PICTURE_PROPERTY, save(picture, new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.png")));
        }
    }

    /**
     * Lets background threads and the main looper's clock run, in step with real time, until the
     * condition holds; two minutes leave room for a slow machine.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2400; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("Timed out");
    }
}
