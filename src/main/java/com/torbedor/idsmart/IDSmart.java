package com.torbedor.idsmart;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Library entry point. init() runs once per process, from the application's onCreate, before any
 * reader is built; it copies the face classifier files out of the resources, where the native
 * engine can open them by path, and reads the recognition service URL from the settings.
 */
public final class IDSmart {
    private static IDSmart sInstance;

    private final Context mApplicationContext;
    private final String mDocumentRecognitionServiceUrl;
    private final String mHighAccuracyFaceDetectorConfigurationFilePath;
    private final String mFastFaceDetectorConfigurationFilePath;

    private IDSmart(Context context) {
        mApplicationContext = context;
        mDocumentRecognitionServiceUrl = context.getString(R.string.idsmart_document_recognition_service_url);
        mHighAccuracyFaceDetectorConfigurationFilePath = copyRawResource(context, R.raw.haarcascade_frontalface_default, "haarcascade_frontalface_default.xml");
        mFastFaceDetectorConfigurationFilePath = copyRawResource(context, R.raw.lbpcascade_frontalface, "lbpcascade_frontalface.xml");
    }

    public static synchronized void init(Context context) {
        // One instance per application: a new application object (a restarted process) gets its own.
        Context applicationContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mApplicationContext != applicationContext) {
            sInstance = new IDSmart(applicationContext);
        }
    }

    public static IDSmart getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("IDSmart.init() has not been called.");
        }
        return sInstance;
    }

    public String getDocumentRecognitionServiceUrl() {
        return mDocumentRecognitionServiceUrl;
    }

    public String getHighAccuracyFaceDetectorConfigurationFilePath() {
        return mHighAccuracyFaceDetectorConfigurationFilePath;
    }

    public String getFastFaceDetectorConfigurationFilePath() {
        return mFastFaceDetectorConfigurationFilePath;
    }

    private static String copyRawResource(Context context, int resId, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        try {
            InputStream in = context.getResources().openRawResource(resId);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Can't copy " + fileName, e);
        }
        return file.getPath();
    }
}
