package com.torbedor.idsmart.service.decumentrecognition;

/**
 * The document's fields that the service read (names, numbers, dates ...), by name.
 */
public class ExtractedFieldList extends MetadataItemList {
    ExtractedFieldList() {
    }
}
