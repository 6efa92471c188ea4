package com.torbedor.idsmart.service.decumentrecognition;

/**
 * What is sent for recognition: the document image, and optionally the MRZ text read from it and
 * the image read from the document's RFID chip.
 */
public class DocumentRecognitionRequest {
    private String mImagePath;
    private String mMRZInfo;
    private String mRfidImagePath;

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public void setMRZInfo(String mrzInfo) {
        mMRZInfo = mrzInfo;
    }

    public void setRfidImagePath(String rfidImagePath) {
        mRfidImagePath = rfidImagePath;
    }

    String getImagePath() {
        return mImagePath;
    }

    String getMRZInfo() {
        return mMRZInfo;
    }

    String getRfidImagePath() {
        return mRfidImagePath;
    }
}
