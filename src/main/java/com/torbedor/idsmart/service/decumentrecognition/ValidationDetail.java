package com.torbedor.idsmart.service.decumentrecognition;

/**
 * One check the service ran on the document, and whether it passed.
 */
public class ValidationDetail {
    private final String mName;
    private final boolean mValid;

    ValidationDetail(String name, boolean valid) {
        mName = name;
        mValid = valid;
    }

    public String getName() {
        return mName;
    }

    public boolean isValid() {
        return mValid;
    }

    @Override
    public String toString() {
        return mName + ": " + (mValid ? "valid" : "invalid");
    }
}
