package com.torbedor.idsmart.service;

/**
 * A SOAP Fault returned by a web service; the message is its fault string.
 */
public class SoapException extends Exception {
    public SoapException(String faultString) {
        super(faultString);
    }
}
