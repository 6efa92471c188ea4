/*
 * Locates a document in camera frames or bitmaps through a native detector, cuts it out as a
 * size-capped bitmap, and sends document images to a remote recognition service. The constructor
 * creates the native instance whose handle every native call receives, and release or finalize
 * frees it. Raw NV21 frame detection feeds each result into a shared AverageBounds, which
 * isTargetLocked then reads, so that method only reflects frames passed through the raw path.
 * Recognition results come back as a parcelable DocumentMetadataObject that wraps the service
 * response and reads every field from it on demand.
 */
package com.torbedor.idsmart.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.torbedor.idsmart.IDSmart;
import com.torbedor.idsmart.service.SoapException;
import com.torbedor.idsmart.service.decumentrecognition.DocumentRecognitionRequest;
import com.torbedor.idsmart.service.decumentrecognition.DocumentRecognitionResponse;
import com.torbedor.idsmart.service.decumentrecognition.DocumentRecognitionService;
import com.torbedor.idsmart.service.decumentrecognition.ExtractedFieldList;
import com.torbedor.idsmart.service.decumentrecognition.MetadataItemList;
import com.torbedor.idsmart.service.decumentrecognition.ValidationDetail;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public final class DocumentReader implements Detector, Reader {
    static final String TAG = DocumentReader.class.getSimpleName();

    /**
     * Native instance handle; 0 means no instance exists, either because creation failed (the
     * constructor then throws) or because release already ran.
     */
    private long mHandle = 0;
    /**
     * Corner smoothing state carried across calls; only the raw-frame detect updates it, and
     * isTargetLocked reads it.
     */
    private AverageBounds mBounds;

    private static native long createInstanceImpl();

    private static native Point[] detectDocumentImpl(long handle, Bitmap image, OnProgressChangeCallback callback);

    private static native Point[] detectDocumentRawImpl(long handle, byte[] buffer, int width, int height, int format, Point[] region);

    private static native Point[] detectDocumentFileImpl(long handle, String path);

    private static native Bitmap extractDocumentImpl(long handle, Bitmap image);

    private static native Bitmap cropDocumentImpl(long handle, Bitmap image, Point[] corners);

    private static native Bitmap cropDocumentFileImpl(long handle, String filePath, Point[] corners);

    private static native void destroyInstanceImpl(long handle);

    static {
        // Both libraries load, in this order, when the class is first initialised, so they are
        // present before any native method here can be called.
        System.loadLibrary("jpeg9a");
        System.loadLibrary("idsmart");
    }

    /**
     * Document detection result built from corner points; the focus flag starts false and only
     * changes through its setter.
     */
    public static class DocumentFeature extends Feature {
        private boolean mFocused = false;

        public DocumentFeature(Point[] corners) {
            super(Type.Document, corners);
        }

        public boolean isFocused() {
            return mFocused;
        }

        public void setFocused(boolean focused) {
            mFocused = focused;
        }
    }

    /**
     * Recognition result whose base value is the document category; all other getters read
     * straight from the wrapped service response.
     */
    public static class DocumentMetadataObject extends MetadataObject {

        public enum ReferenceImageType {
            White,
            NearInfrared,
            Ultraviolet
        }

        private DocumentRecognitionResponse mResponse;

        DocumentMetadataObject(DocumentRecognitionResponse response) {
            super(Type.Document);
            setValue(response.getDocumentCategory());
            mResponse = response;
        }

        /**
         * Reads the base fields first and then the response, the same order writeToParcel writes
         * them; changing one order without the other misreads the parcel.
         */
        public DocumentMetadataObject(Parcel in) {
            super(in);
            mResponse = in.readParcelable(DocumentRecognitionResponse.class.getClassLoader());
        }

        public String getCountryCode() {
            return mResponse.getCountryCode();
        }

        public String getCountryName() {
            return mResponse.getCountryName();
        }

        public String getDocumentCategory() {
            return mResponse.getDocumentCategory();
        }

        public String getDocumentName() {
            return mResponse.getDocumentName();
        }

        public String getDocumentType() {
            return mResponse.getDocumentType();
        }

        public ExtractedFieldList getExtractedFields() {
            return mResponse.getExtractedFields();
        }

        public boolean getFinalValidationResult() {
            return mResponse.getFinalValidationResult();
        }

        public boolean isRecognised() {
            return mResponse.isRecognised();
        }

        public String getIssue() {
            return mResponse.getIssue();
        }

        public String getIssuingAuthority() {
            return mResponse.getIssuingAuthority();
        }

        public String getCountryState() {
            return mResponse.getState();
        }

        public String getSubType() {
            return mResponse.getSubType();
        }

        public String getTypicalSize() {
            return mResponse.getTypicalSize();
        }

        public List<ValidationDetail> getValidationDetails() {
            return mResponse.getValidationDetails();
        }

        /**
         * Maps each reference image type to its metadata item name; returns null when the response
         * has no such item or its bytes do not decode as an image.
         */
        public Bitmap getReferenceImage(ReferenceImageType imageType) {

            Bitmap bmpReferenceImage = null;

            switch (imageType) {
                case White:
                    bmpReferenceImage = readMetadataItemAsBitmap("WhiteRefImage");
                    break;
                case NearInfrared:
                    bmpReferenceImage = readMetadataItemAsBitmap("NearInfraredRefImage");
                    break;
                case Ultraviolet:
                    bmpReferenceImage = readMetadataItemAsBitmap("UltravioletARefImage");
                    break;
            }

            return bmpReferenceImage;
        }

        // Metadata items carry the images as Base64-encoded strings
        private Bitmap readMetadataItemAsBitmap(String metadataItemName) {

            Bitmap bitmap = null;

            MetadataItemList metaDataItems = mResponse.getMetadata();

            // A missing item yields null here and the method returns null without decoding.
            String encodedImage = metaDataItems.getValueByName(metadataItemName);
            if (encodedImage != null) {
                // Base64.decode throws IllegalArgumentException on malformed input, and
                // decodeByteArray returns null when the bytes are not a supported image.
                byte[] data = Base64.decode(encodedImage, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }

            return bitmap;
        }

        public static final Parcelable.Creator<DocumentMetadataObject> CREATOR = new Parcelable.Creator<DocumentMetadataObject>() {
            @Override
            public DocumentMetadataObject createFromParcel(Parcel parcel) {
                return new DocumentMetadataObject(parcel);
            }

            @Override
            public DocumentMetadataObject[] newArray(int i) {
                return new DocumentMetadataObject[i];
            }
        };

        @Override
        public int describeContents() {
            return super.describeContents();
        }

        /**
         * Must stay in step with the Parcel constructor: base fields first, then the response.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(mResponse, flags);
        }
    }

    /**
     * Fails fast if the native side returns a 0 handle, so every constructed reader holds a live
     * instance until release.
     */
    public DocumentReader() {
        mHandle = createInstanceImpl();
        if (mHandle == 0) {
            throw new NullPointerException("Failed to create DocumentExtractor instance.");
        }
        mBounds = new AverageBounds();
    }

    /**
     * Bitmap path: returns null when no document is found and, unlike the raw-frame path, leaves
     * the smoothing bounds untouched, so isTargetLocked ignores these calls.
     */
    public DocumentFeature detect(Bitmap image, OnProgressChangeCallback listener) {

        if (image == null) {
            throw new NullPointerException("Image is null");
        }

        DocumentFeature feature = null;
        Point[] corners = detectDocumentImpl(mHandle, image, listener);
        if (corners != null) {
            feature = new DocumentFeature(corners);
        }

        return feature;
    }

    /**
     * Validates the frame before it reaches native code: non-null and non-empty buffer, non-zero
     * width and height, NV21 only, and a region that is either null or has at least two points.
     */
    public DocumentFeature detect(byte[] buffer, int width, int height, int format, Point[] corners) {
        if (buffer == null) {
            throw new NullPointerException("Freme buffer is null");
        }

        if (buffer.length == 0) {
            throw new IllegalArgumentException("Frame buffer can't be empty");
        }

        if (width == 0 || height == 0) {
            throw new IllegalArgumentException("Frame widht and height should be > 0");
        }

        if (format != ImageFormat.NV21) {
            throw new IllegalArgumentException("Provided image format is not supported. Currently DocumentDetector supports on ImageFormat.NV21");
        }

        if (corners != null && corners.length < 2) {
            throw new IllegalArgumentException("Invalid region. Region should have at least 2 corners.");
        }

        DocumentFeature feature = null;
        // The detected corners replace the region argument; the feature is then built from the
        // smoothed points in mBounds rather than from this single frame's corners.
        corners = detectDocumentRawImpl(mHandle, buffer, width, height, format, corners);
        if (corners != null) {
            // Smooth the detected corners over successive frames
            mBounds.update(corners);
            feature = new DocumentFeature(mBounds.getPoints());
        }

        return feature;
    }

    /**
     * True once the accumulated corner bounds report stable, which depends on a run of raw-frame
     * detections.
     */
    public boolean isTargetLocked() {
        return mBounds.isStable();
    }

    /**
     * Resets the handle to 0 so a second call, including the one from finalize, does nothing.
     */
    public void release() {
        if (mHandle != 0) {
            destroyInstanceImpl(mHandle);
            mHandle = 0;
        }
    }

    /**
     * Sends only the image path, using a new service object pointed at the URL from the IDSmart
     * singleton; a null path throws NullPointerException before any request is built.
     */
    public DocumentMetadataObject recognise(String documentImage) throws ReaderException {
        if (documentImage == null) {
            throw new NullPointerException();
        }
        DocumentRecognitionService service = new DocumentRecognitionService();
        service.setUrl(IDSmart.getInstance().getDocumentRecognitionServiceUrl());
        DocumentRecognitionRequest request = new DocumentRecognitionRequest();
        request.setImagePath(documentImage);
        // Every Exception from the call, checked or runtime, reaches the caller wrapped in
        // ReaderException, so callers need handle only that type.
        try {
            return new DocumentMetadataObject(service.recogniseImage(request));
        } catch (SoapException e) {
            throw new ReaderException(e);
        } catch (SocketTimeoutException e) {
            throw new ReaderException(e);
        } catch (UnknownHostException e) {
            throw new ReaderException(e);
        } catch (SocketException e) {
            throw new ReaderException(e);
        } catch (XmlPullParserException e) {
            throw new ReaderException(e);
        } catch (Exception e) {
            throw new ReaderException(e);
        }

    }

    /**
     * The bitmap and raw-buffer overloads always throw; only path-based recognition is available.
     */
    public DocumentMetadataObject recognise(Bitmap image) {
        throw new UnsupportedOperationException();
    }

    public DocumentMetadataObject recognise(byte[] buffer, int width, int height, int format) {
        throw new UnsupportedOperationException();
    }

    /**
     * Sends the document image, MRZ data and optional RFID image to the document recognition service.
     *
     * @param fileName Path of the document image
     * @return The Recognition result containing the extracted metadata
     * @throws ReaderException
     */
    public DocumentMetadataObject recognise(String fileName, String mrzData, String rfidImage) throws ReaderException {
        // Unlike the single-argument overload, a null fileName is not rejected here and goes into
        // the request as is.
        DocumentRecognitionService service = new DocumentRecognitionService();
        service.setUrl(IDSmart.getInstance().getDocumentRecognitionServiceUrl());

        DocumentRecognitionRequest request = new DocumentRecognitionRequest();
        request.setImagePath(fileName);
        // MRZ data is set even when null, while the RFID image path is added only when one is
        // given.
        request.setMRZInfo(mrzData);
        if (rfidImage != null) {
            request.setRfidImagePath(rfidImage);
        }
        // Failures are wrapped in ReaderException just as in the other overload, but a
        // NullPointerException from the call gets its own message.
        try {
            return new DocumentMetadataObject(service.recogniseImage(request));
        } catch (SoapException e) {
            throw new ReaderException(e);
        } catch (SocketTimeoutException e) {
            throw new ReaderException(e);
        } catch (UnknownHostException e) {
            throw new ReaderException(e);
        } catch (SocketException e) {
            throw new ReaderException(e);
        } catch (XmlPullParserException e) {
            throw new ReaderException(e);
        } catch (NullPointerException e) {
            throw new ReaderException("connection.getHeaderFields() returnned null", e);
        } catch (Exception e) {
            throw new ReaderException(e);
        }
    }

    /**
     * Scales down so the longer edge is at most 1600 while keeping the aspect ratio; for example
     * 2400x1200 gives factor 0.666, so the result is 1600x800, and a 1200x900 result is returned
     * unscaled.
     */
    public Bitmap extract(Bitmap image) {
        Bitmap extracted = extractDocumentImpl(mHandle, image);
        final int size = extracted.getWidth() > extracted.getHeight() ? extracted.getWidth() : extracted.getHeight();
        int kMaxEdge = 1600;

        // Scale down so that the longest edge does not exceed kMaxEdge
        if (size > kMaxEdge) {
            float factor = (float) kMaxEdge / size;

            int scaledWidth = (int) (extracted.getWidth() * factor);
            int scaledHeight = (int) (extracted.getHeight() * factor);

            extracted = Bitmap.createScaledBitmap(extracted, scaledWidth, scaledHeight, true);
        }

        return extracted;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"DocumentExtractor (%d)%n", mHandle);
    }

    /**
     * Frees the native instance if the caller never called release.
     */
    @Override
    protected void finalize() {
        release();
    }
}
