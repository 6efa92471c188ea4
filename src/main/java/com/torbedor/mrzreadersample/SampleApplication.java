/*
 * Initializes the IDSmart library once, when the app process starts and before any activity is
 * created.
 */
package com.torbedor.mrzreadersample;

import android.app.Application;

import com.torbedor.idsmart.IDSmart;

public class SampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        IDSmart.init(this);
    }

}
