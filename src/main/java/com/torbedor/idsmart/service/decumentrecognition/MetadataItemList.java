package com.torbedor.idsmart.service.decumentrecognition;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values of a recognition response, in the order the service sent them.
 */
public class MetadataItemList {
    final Map<String, String> mItems = new LinkedHashMap<String, String>();

    MetadataItemList() {
    }

    /**
     * Null when there is no item of that name.
     */
    public String getValueByName(String name) {
        return mItems.get(name);
    }

    @Override
    public String toString() {
        return mItems.toString();
    }
}
