/*
 * Builds the SOAP envelope in memory, posts it and parses the reply into a
 * DocumentRecognitionResponse. The image files are read and Base64-encoded while the envelope is
 * built, before any connection opens, so a missing file fails early. The reply is taken from the
 * normal or the error stream according to the HTTP status and is read once by parseReply, which
 * tracks the latest text, Name and Value and records values only inside RecogniseImageResult.
 * setUrl must be called before recogniseImage, since a null URL makes new URL fail.
 */
package com.torbedor.idsmart.service.decumentrecognition;

import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;

import com.torbedor.idsmart.service.SoapException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the document recognition web service: one SOAP 1.1 call, RecogniseImage, which sends
 * the document image (Base64), the MRZ text and the RFID image, and returns the recognition result.
 */
public class DocumentRecognitionService {
    static final String NAMESPACE = "http://torbedor.com/idsmart/";
    private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 30000;

    private String mUrl;

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * @throws SoapException when the service answers with a SOAP Fault
     * @throws XmlPullParserException when the answer is no recognition result
     * @throws IOException when the image can't be read or the service can't be reached (a
     *         SocketException, SocketTimeoutException or UnknownHostException among them)
     */
    public DocumentRecognitionResponse recogniseImage(DocumentRecognitionRequest request)
            throws SoapException, XmlPullParserException, IOException {
        byte[] envelope = buildEnvelope(request);

        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + "RecogniseImage\"");
            // The envelope's exact length is known, so the body streams with a fixed
            // Content-Length; writing a different number of bytes fails.
            connection.setFixedLengthStreamingMode(envelope.length);
            OutputStream out = connection.getOutputStream();
            out.write(envelope);
            out.close();

            // A SOAP Fault comes with status 500, in the error stream.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                // getErrorStream returns null when an error status has no body; such a reply is
                // reported as a parse error together with its status.
                throw new XmlPullParserException("Empty reply, HTTP status " + connection.getResponseCode());
            }
            try {
                return parseReply(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] buildEnvelope(DocumentRecognitionRequest request) throws IOException {
        StringWriter writer = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(writer);
        // UTF-8 is named here, in the Content-Type header and in getBytes below; all three must
        // agree, or the body is mislabelled.
        xml.startDocument("utf-8", null);
        xml.setPrefix("soap", SOAP_NAMESPACE);
        xml.startTag(SOAP_NAMESPACE, "Envelope");
        xml.startTag(SOAP_NAMESPACE, "Body");
        // The operation and its children use the service namespace as the default, so they are
        // written without a prefix.
        xml.setPrefix("", NAMESPACE);
        xml.startTag(NAMESPACE, "RecogniseImage");
        writeElement(xml, "Image", readBase64(request.getImagePath()));
        writeElement(xml, "MRZInfo", request.getMRZInfo());
        writeElement(xml, "RfidImage", readBase64(request.getRfidImagePath()));
        xml.endTag(NAMESPACE, "RecogniseImage");
        xml.endTag(SOAP_NAMESPACE, "Body");
        xml.endTag(SOAP_NAMESPACE, "Envelope");
        xml.endDocument();
        return writer.toString().getBytes("UTF-8");
    }

    private static void writeElement(XmlSerializer xml, String name, String value) throws IOException {
        // A null value writes no element at all, so a request without MRZ text or an RFID image
        // simply omits those elements.
        if (value != null) {
            xml.startTag(NAMESPACE, name);
            xml.text(value);
            xml.endTag(NAMESPACE, name);
        }
    }

    private static String readBase64(String path) throws IOException {
        if (path == null) {
            return null;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                data.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        // NO_WRAP keeps the Base64 of the whole file on one line, with no line breaks inside the
        // element text.
        return Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reads the RecogniseImageResult element: its plain values by name, Metadata Items, Extracted
     * Fields and Validation Details, each item a Name with a Value (Valid for details).
     */
    private static DocumentRecognitionResponse parseReply(InputStream in)
            throws SoapException, XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName returns local names, so the tag checks below match
        // whatever prefix the reply uses.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        DocumentRecognitionResponse response = null;
        Bundle values = new Bundle();
        String faultString = null;
        String text = "";
        String name = null;
        String value = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Cleared at every start tag and after every end tag, so an element without text,
                // or a container closing after its children, doesn't pick up earlier text.
                text = "";
                if (parser.getName().equals("RecogniseImageResult")) {
                    // The response holds the values Bundle by reference, so values stored after
                    // this point still reach it.
                    response = new DocumentRecognitionResponse(values);
                }
            } else if (event == XmlPullParser.TEXT) {
                text = parser.getText();
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                if (tag.equals("faultstring")) {
                    // Captured even outside the result element, so a Fault anywhere in the reply
                    // is reported.
                    faultString = text;
                } else if (response == null) {
                    // Envelope and body
                } else if (tag.equals("Name")) {
                    name = text;
                } else if (tag.equals("Value") || tag.equals("Valid")) {
                    value = text;
                } else if (tag.equals("Item")) {
                    // Name and value aren't reset between items, so each Item, Field or Detail
                    // takes the last Name and Value read before it closes.
                    response.getMetadata().mItems.put(name, value);
                } else if (tag.equals("Field")) {
                    response.getExtractedFields().mItems.put(name, value);
                } else if (tag.equals("Detail")) {
                    // Valid is parsed with Boolean.parseBoolean: true gives a valid detail, while
                    // 1 or an absent value gives an invalid one.
                    response.getValidationDetails().add(new ValidationDetail(name, Boolean.parseBoolean(value)));
                } else if (!text.isEmpty()) {
                    // Any other element with text becomes a plain value under its local name; for
                    // example, a CountryCode element with the text GB is returned by
                    // getCountryCode().
                    values.putString(tag, text);
                }
                text = "";
            }
        }

        // A Fault takes precedence over any result also present in the reply.
        if (faultString != null) {
            throw new SoapException(faultString);
        }
        if (response == null) {
            throw new XmlPullParserException("The reply holds no RecogniseImageResult");
        }
        return response;
    }
}
