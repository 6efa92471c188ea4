/*
 * Stand-in for the native engine (libidsmart) behind MrzReader, as a Robolectric shadow of its
 * native methods. The zone is the block of up to three text lines of like height at the bottom of
 * the document (the largest region standing out from the picture's border, or the whole picture);
 * its text is read by Debian's tesseract command, keeping the lines that look like MRZ lines.
 */
package com.torbedor.stubs;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.torbedor.idsmart.core.MrzReader;
import com.torbedor.idsmart.core.OnProgressChangeCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(MrzReader.class)
public class ShadowMrzReader {
    private static final int GRID = 800;
    /** The document covers at least this share of the picture; else the whole picture is searched. */
    private static final double MIN_DOCUMENT_SHARE = 0.25;
    /** Tesseract reads best with lines about this many pixels high. */
    private static final int OCR_LINE_HEIGHT = 40;
    private static final float[] RETRY_SCALES = {1f, 1.25f, 0.75f, 1.5f};

    @Implementation
    protected static long createInstanceImpl() {
        return ShadowDocumentReader.HANDLES.incrementAndGet();
    }

    @Implementation
    protected static void destroyInstanceImpl(long handle) {
    }

    @Implementation
    protected static Point[] detectMrzImpl(long handle, Bitmap image, OnProgressChangeCallback callback) {
        if (callback != null && !callback.onProgressChange(0, 0)) {
            return null;
        }
        return corners(findZone(PixelAnalysis.of(image, GRID)));
    }

    @Implementation
    protected static Point[] detectMrzRawImpl(long handle, byte[] buffer, int width, int height, int format, Point[] region) {
        PixelAnalysis pixels = PixelAnalysis.ofNv21(buffer, width, height, region, GRID);
        return pixels == null ? null : corners(findZone(pixels));
    }

    @Implementation
    protected static Bitmap extractMrzImpl(long handle, Bitmap image) {
        Rect zone = findZone(PixelAnalysis.of(image, GRID));
        return zone == null ? null : crop(image, zone);
    }

    @Implementation
    protected static String recogniseMrzImpl(long handle, Bitmap image) {
        Rect zone = findZone(PixelAnalysis.of(image, GRID));
        Bitmap lines = zone == null ? image : crop(image, zone);
        int lineHeight = zone == null ? OCR_LINE_HEIGHT : Math.max(1, zone.height() / 4);
        float scale = Math.max(1f, Math.min(4f, (float) OCR_LINE_HEIGHT / lineHeight));
        if (scale > 1f) {
            lines = Bitmap.createScaledBitmap(lines, Math.round(lines.getWidth() * scale), Math.round(lines.getHeight() * scale), true);
        }

        // OCR misreads a character now and then; the lines whose check digits fail are read again
        // at other sizes.
        List<String> mrz = new ArrayList<String>();
        for (float retry : RETRY_SCALES) {
            Bitmap sized = retry == 1f ? lines : Bitmap.createScaledBitmap(lines, Math.round(lines.getWidth() * retry), Math.round(lines.getHeight() * retry), true);
            List<String> read = new ArrayList<String>();
            for (String line : tesseract(sized).split("\n")) {
                line = line.replace(" ", "");
                if (line.matches("[A-Z0-9<]{20,}") && line.contains("<")) {
                    read.add(line);
                }
            }
            read = fixLetters(read);
            if (mrz.isEmpty()) {
                mrz = read;
            }
            for (int i = 0; i < mrz.size() && read.size() == mrz.size(); i++) {
                if (!isValid(mrz, i) && isValid(read, i)) {
                    mrz.set(i, read.get(i));
                }
            }
            boolean valid = true;
            for (int i = 0; i < mrz.size(); i++) {
                valid &= isValid(mrz, i);
            }
            if (valid) {
                break;
            }
        }
        return mrz.isEmpty() ? null : String.join("\n", mrz);
    }

    /**
     * Whether line i of a zone fits its format (TD1 3 x 30, TD2 2 x 36, TD3 2 x 44; trailing
     * fillers may be missing) and its check digits hold.
     */
    private static boolean isValid(List<String> lines, int i) {
        int length = lines.size() == 3 ? 30 : Math.max(lines.get(0).length(), lines.get(lines.size() - 1).length()) > 36 ? 44 : 36;
        if (lines.size() < 2 || lines.size() > 3 || lines.get(i).length() > length) {
            return false;
        }
        String line = String.format("%-" + length + "s", lines.get(i)).replace(' ', '<');
        // Each checked field as start and end; its check digit follows it.
        int[][] checked = lines.size() == 3
                ? new int[][][] {{{5, 14}}, {{0, 6}, {8, 14}}, {}}[i]
                : new int[][][] {{}, {{0, 9}, {13, 19}, {21, 27}}}[i];
        for (int[] field : checked) {
            if (RecognitionServer.checkDigit(line.substring(field[0], field[1])) != line.charAt(field[1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * In the fields that hold only letters (the names and the country codes), digits read where
     * their look-alike letters stand are put right.
     */
    private static List<String> fixLetters(List<String> lines) {
        int[][] letterFields = lines.size() == 3
                ? new int[][] {{0, 2, 5}, {1, 15, 18}, {2, 0, 30}}
                : new int[][] {{0, 2, 44}, {1, 10, 13}};
        List<String> fixed = new ArrayList<String>(lines);
        for (int[] field : letterFields) {
            if (field[0] < fixed.size()) {
                char[] line = fixed.get(field[0]).toCharArray();
                for (int i = field[1]; i < Math.min(field[2], line.length); i++) {
                    int digit = "0123456789".indexOf(line[i]);
                    if (digit >= 0) {
                        line[i] = "OIZ3A5G7B9".charAt(digit);
                    }
                }
                fixed.set(field[0], new String(line));
            }
        }
        return fixed;
    }

    private static String tesseract(Bitmap image) {
        File png = null;
        try {
            png = File.createTempFile("mrz", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "--psm", "6",
                    "-c", "tessedit_char_whitelist=ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text;
            try (InputStream in = process.getInputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            process.waitFor();
            return text;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("tesseract failed", e);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }

    private static Bitmap crop(Bitmap image, Rect zone) {
        zone.intersect(0, 0, image.getWidth(), image.getHeight());
        return Bitmap.createBitmap(image, zone.left, zone.top, zone.width(), zone.height());
    }

    private static Point[] corners(Rect zone) {
        return zone == null ? null : new Point[] {new Point(zone.left, zone.top), new Point(zone.right, zone.top),
                new Point(zone.right, zone.bottom), new Point(zone.left, zone.bottom)};
    }

    /**
     * The zone in the picture's pixels, with a margin of half a line, or null when the document
     * has no text lines.
     */
    static Rect findZone(PixelAnalysis pixels) {
        PixelAnalysis.Region document = pixels.largestRegion(MIN_DOCUMENT_SHARE);
        int[] rowMin = new int[pixels.height];
        int[] rowMax = new int[pixels.height];
        if (document != null) {
            System.arraycopy(document.rowMin, 0, rowMin, 0, pixels.height);
            System.arraycopy(document.rowMax, 0, rowMax, 0, pixels.height);
        } else {
            Arrays.fill(rowMax, pixels.width - 1);
        }

        // The paper's brightness, and the dark cells on it
        List<Integer> paperCells = new ArrayList<Integer>();
        for (int y = 0; y < pixels.height; y++) {
            for (int x = Math.max(rowMin[y], 0); x <= rowMax[y]; x++) {
                paperCells.add(pixels.lum[y * pixels.width + x]);
            }
        }
        if (paperCells.isEmpty()) {
            return null;
        }
        paperCells.sort(null);
        int ink = paperCells.get(paperCells.size() / 2) - 2 * PixelAnalysis.THRESHOLD;

        boolean[] textRow = new boolean[pixels.height];
        for (int y = 0; y < pixels.height; y++) {
            int count = 0;
            for (int x = Math.max(rowMin[y], 0) + 1; x < rowMax[y]; x++) {
                if (pixels.lum[y * pixels.width + x] < ink) {
                    count++;
                }
            }
            textRow[y] = count >= Math.max(2, (rowMax[y] - rowMin[y]) / 50);
        }

        // Text lines as runs of text rows, from the bottom up
        List<int[]> lines = new ArrayList<int[]>();
        for (int y = pixels.height - 1; y >= 0; y--) {
            if (textRow[y]) {
                int end = y;
                while (y > 0 && (textRow[y - 1] || (y > 1 && textRow[y - 2]))) {
                    y--;
                }
                lines.add(new int[] {y, end});
            }
        }
        if (lines.isEmpty()) {
            return null;
        }

        int[] bottom = lines.get(0);
        int lineHeight = bottom[1] - bottom[0] + 1;
        int top = bottom[0];
        for (int i = 1; i < lines.size() && i < 3; i++) {
            int[] line = lines.get(i);
            int height = line[1] - line[0] + 1;
            if (top - line[1] > 1.5 * lineHeight || height < lineHeight / 2 || height > lineHeight * 2) {
                break;
            }
            top = line[0];
        }

        int left = Integer.MAX_VALUE;
        int right = -1;
        for (int y = top; y <= bottom[1]; y++) {
            for (int x = Math.max(rowMin[y], 0) + 1; x < rowMax[y]; x++) {
                if (pixels.lum[y * pixels.width + x] < ink) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        int margin = Math.max(1, lineHeight / 2);
        Point topLeft = pixels.toImage(Math.max(0, left - margin), Math.max(0, top - margin));
        Point bottomRight = pixels.toImage(Math.min(pixels.width, right + margin + 1), Math.min(pixels.height, bottom[1] + margin + 1));
        return new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }
}
