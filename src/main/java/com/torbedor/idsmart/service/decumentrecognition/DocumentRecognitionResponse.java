/*
 * Holds the service reply and carries it between components as a Parcelable. The service's parser
 * creates it once the result element opens and fills it afterwards: plain values go into the kept
 * Bundle, and list entries go into the mItems maps and the details list through package access.
 * Getters read fixed element names from the Bundle and return null when that element was absent.
 * The parcel layout is the Bundle, then metadata items and extracted fields, each as a count
 * followed by key and value pairs, then the details as a count followed by name and 0-or-1 pairs.
 */
package com.torbedor.idsmart.service.decumentrecognition;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The recognition service's answer: the document's class and country, its metadata items
 * (reference images among them), the fields read from it and the checks run on it.
 */
public class DocumentRecognitionResponse implements Parcelable {
    /**
     * The answer's plain values, by their element names.
     */
    private final Bundle mValues;
    private final MetadataItemList mMetadata = new MetadataItemList();
    private final ExtractedFieldList mExtractedFields = new ExtractedFieldList();
    private final List<ValidationDetail> mValidationDetails = new ArrayList<ValidationDetail>();

    DocumentRecognitionResponse(Bundle values) {
        // Kept by reference, not copied: the parser keeps adding values to this Bundle after
        // construction.
        mValues = values;
    }

    DocumentRecognitionResponse(Parcel in) {
        mValues = in.readBundle(getClass().getClassLoader());
        readItems(in, mMetadata);
        readItems(in, mExtractedFields);
        int details = in.readInt();
        for (int i = 0; i < details; i++) {
            // Java evaluates arguments left to right, so the name is read before the flag, in the
            // order writeToParcel wrote them; a detail written as a name followed by 1 comes back
            // valid.
            mValidationDetails.add(new ValidationDetail(in.readString(), in.readInt() != 0));
        }
    }

    public String getCountryCode() {
        return mValues.getString("CountryCode");
    }

    public String getCountryName() {
        return mValues.getString("CountryName");
    }

    public String getDocumentCategory() {
        return mValues.getString("DocumentCategory");
    }

    public String getDocumentName() {
        return mValues.getString("DocumentName");
    }

    public String getDocumentType() {
        return mValues.getString("DocumentType");
    }

    public String getIssue() {
        return mValues.getString("Issue");
    }

    public String getIssuingAuthority() {
        return mValues.getString("IssuingAuthority");
    }

    public String getState() {
        return mValues.getString("State");
    }

    public String getSubType() {
        return mValues.getString("SubType");
    }

    public String getTypicalSize() {
        return mValues.getString("TypicalSize");
    }

    public boolean isRecognised() {
        // Only the text true, in any letter case, gives true; an absent element or other text such
        // as 1 gives false.
        return Boolean.parseBoolean(mValues.getString("Recognised"));
    }

    public boolean getFinalValidationResult() {
        return Boolean.parseBoolean(mValues.getString("FinalValidationResult"));
    }

    public MetadataItemList getMetadata() {
        return mMetadata;
    }

    public ExtractedFieldList getExtractedFields() {
        return mExtractedFields;
    }

    public List<ValidationDetail> getValidationDetails() {
        return mValidationDetails;
    }

    private static void readItems(Parcel in, MetadataItemList list) {
        int items = in.readInt();
        for (int i = 0; i < items; i++) {
            // A repeated key in the parcel keeps its last value, because Map.put replaces the
            // earlier one.
            list.mItems.put(in.readString(), in.readString());
        }
    }

    private static void writeItems(Parcel dest, MetadataItemList list) {
        // Written as a count followed by key and value pairs, the layout readItems expects.
        dest.writeInt(list.mItems.size());
        for (Map.Entry<String, String> item : list.mItems.entrySet()) {
            dest.writeString(item.getKey());
            dest.writeString(item.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mValues);
        writeItems(dest, mMetadata);
        writeItems(dest, mExtractedFields);
        dest.writeInt(mValidationDetails.size());
        for (ValidationDetail detail : mValidationDetails) {
            dest.writeString(detail.getName());
            dest.writeInt(detail.isValid() ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<DocumentRecognitionResponse> CREATOR = new Parcelable.Creator<DocumentRecognitionResponse>() {
        @Override
        public DocumentRecognitionResponse createFromParcel(Parcel parcel) {
            return new DocumentRecognitionResponse(parcel);
        }

        @Override
        public DocumentRecognitionResponse[] newArray(int i) {
            return new DocumentRecognitionResponse[i];
        }
    };
}
