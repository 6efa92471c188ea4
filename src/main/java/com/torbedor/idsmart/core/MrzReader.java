package com.torbedor.idsmart.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Finds and reads the machine readable zone (MRZ) of passports, visas and identity cards. Owns one
 * native instance through mHandle, as DocumentReader does: release() frees it, and finalize()
 * calls release() if the caller never did.
 */
public final class MrzReader implements Detector, Reader {
    static final String TAG = MrzReader.class.getSimpleName();

    private long mHandle = 0;
    /**
     * Only raw-frame detection feeds these averaged bounds, and isTargetLocked() reports their
     * stability.
     */
    private AverageBounds mBounds;

    private static native long createInstanceImpl();

    private static native Point[] detectMrzImpl(long handle, Bitmap image, OnProgressChangeCallback callback);

    private static native Point[] detectMrzRawImpl(long handle, byte[] buffer, int width, int height, int format, Point[] region);

    private static native Bitmap extractMrzImpl(long handle, Bitmap image);

    /**
     * The text of the zone's lines, one a line, or null when no MRZ is found.
     */
    private static native String recogniseMrzImpl(long handle, Bitmap image);

    private static native void destroyInstanceImpl(long handle);

    static {
        System.loadLibrary("jpeg9a");
        System.loadLibrary("idsmart");
    }

    /**
     * The fields of a TD1 (3 lines of 30), TD2 (2 lines of 36) or TD3 (2 lines of 44: passports
     * and visas) zone, read by their positions. Its value is the zone's text.
     */
    public static class MachineReadableZoneMetadata extends MetadataObject {
        private static final char FILLER = '<';

        private final String[] mLines;

        /**
         * Lines that came back short of their trailing fillers are padded to the format's length.
         *
         * @throws IllegalArgumentException when the lines fit none of the three formats
         */
        MachineReadableZoneMetadata(String[] lines) {
            super(Type.MRZ);
            int length;
            if (lines.length == 3) {
                length = 30;
            } else if (lines.length == 2) {
                length = Math.max(lines[0].length(), lines[1].length()) > 36 ? 44 : 36;
            } else {
                throw new IllegalArgumentException("An MRZ has 2 or 3 lines, not " + lines.length);
            }
            mLines = new String[lines.length];
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() > length) {
                    throw new IllegalArgumentException("MRZ line too long: " + lines[i]);
                }
                StringBuilder line = new StringBuilder(lines[i]);
                while (line.length() < length) {
                    line.append(FILLER);
                }
                mLines[i] = line.toString();
                text.append(mLines[i]).append('\n');
            }
            setValue(text.toString());
        }

        public MachineReadableZoneMetadata(Parcel in) {
            super(in);
            mLines = in.createStringArray();
        }

        private boolean isTD1() {
            return mLines.length == 3;
        }

        private String field(int line, int start, int end) {
            return mLines[line].substring(start, end);
        }

        /**
         * The field without its fillers; fillers inside it become spaces.
         */
        private static String clean(String field) {
            return field.replace(FILLER, ' ').trim().replaceAll(" +", " ");
        }

        /**
         * The document code's first letter: P passport, I identity card, V visa, ...
         */
        public String getPrimaryType() {
            return field(0, 0, 1);
        }

        public String getIssuer() {
            return clean(field(0, 2, 5));
        }

        public String getDocumentNumber() {
            return isTD1() ? clean(field(0, 5, 14)) : clean(field(1, 0, 9));
        }

        /**
         * YYMMDD.
         */
        public String getDateOfBirth() {
            return isTD1() ? field(1, 0, 6) : field(1, 13, 19);
        }

        /**
         * YYMMDD.
         */
        public String getDateOfExpiryOrValidUntil() {
            return isTD1() ? field(1, 8, 14) : field(1, 21, 27);
        }

        /**
         * M, F or the filler when unspecified.
         */
        public String getSex() {
            return isTD1() ? field(1, 7, 8) : field(1, 20, 21);
        }

        public String getNationality() {
            return isTD1() ? clean(field(1, 15, 18)) : clean(field(1, 10, 13));
        }

        /**
         * Given names, then the surname.
         */
        public String getFullName() {
            String name = isTD1() ? mLines[2] : mLines[0].substring(5);
            int separator = name.indexOf("<<");
            if (separator < 0) {
                return clean(name);
            }
            return clean(clean(name.substring(separator + 2)) + " " + clean(name.substring(0, separator)));
        }

        public static final Parcelable.Creator<MachineReadableZoneMetadata> CREATOR = new Parcelable.Creator<MachineReadableZoneMetadata>() {
            @Override
            public MachineReadableZoneMetadata createFromParcel(Parcel parcel) {
                return new MachineReadableZoneMetadata(parcel);
            }

            @Override
            public MachineReadableZoneMetadata[] newArray(int i) {
                return new MachineReadableZoneMetadata[i];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeStringArray(mLines);
        }
    }

    public MrzReader() {
        mHandle = createInstanceImpl();
        if (mHandle == 0) {
            throw new NullPointerException("Failed to create MrzReader instance.");
        }
        mBounds = new AverageBounds();
    }

    /**
     * Returns the zone, or null when none is found. Leaves isTargetLocked() untouched.
     */
    public Feature detect(Bitmap image, OnProgressChangeCallback callback) {
        if (image == null) {
            throw new NullPointerException("Image is null");
        }

        Point[] corners = detectMrzImpl(mHandle, image, callback);
        return corners == null ? null : new Feature(Feature.Type.MachineReadableZone, corners);
    }

    /**
     * Accepts the same frames as DocumentReader, and averages the zone over successive frames.
     */
    public Feature detect(byte[] buffer, int width, int height, int format, Point[] region) {
        if (buffer == null) {
            throw new NullPointerException("Frame buffer is null");
        }

        if (buffer.length == 0) {
            throw new IllegalArgumentException("Frame buffer can't be empty");
        }

        if (width == 0 || height == 0) {
            throw new IllegalArgumentException("Frame widht and height should be > 0");
        }

        if (format != ImageFormat.NV21) {
            throw new IllegalArgumentException("Provided image format is not supported. Currently MrzReader supports on ImageFormat.NV21");
        }

        if (region != null && region.length < 2) {
            throw new IllegalArgumentException("Invalid region. Region should have at least 2 corners.");
        }

        Point[] corners = detectMrzRawImpl(mHandle, buffer, width, height, format, region);
        if (corners == null) {
            return null;
        }
        mBounds.update(corners);
        return new Feature(Feature.Type.MachineReadableZone, mBounds.getPoints());
    }

    public boolean isTargetLocked() {
        return mBounds.isStable();
    }

    public void release() {
        if (mHandle != 0) {
            destroyInstanceImpl(mHandle);
            mHandle = 0;
        }
    }

    /**
     * The zone cut out of the image, or null when none is found.
     */
    public Bitmap extract(Bitmap image) {
        return extractMrzImpl(mHandle, image);
    }

    public MachineReadableZoneMetadata recognise(String imagePath) throws ReaderException {
        if (imagePath == null) {
            throw new NullPointerException();
        }
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        if (image == null) {
            throw new ReaderException("Can't decode " + imagePath, null);
        }
        return recognise(image);
    }

    /**
     * @throws ReaderException when no MRZ can be read from the image
     */
    public MachineReadableZoneMetadata recognise(Bitmap image) throws ReaderException {
        String text = recogniseMrzImpl(mHandle, image);
        if (text == null) {
            throw new ReaderException("No machine readable zone found", null);
        }
        try {
            return new MachineReadableZoneMetadata(text.trim().split("\n"));
        } catch (IllegalArgumentException e) {
            throw new ReaderException("Unreadable machine readable zone", e);
        }
    }

    @Override
    protected void finalize() {
        release();
    }
}
