/*
 * Stand-in for the document recognition web service: a small SOAP 1.1 server on 127.0.0.1 that
 * answers RecogniseImage (see DocumentRecognitionService) from the request alone. The document's
 * size class comes from the image's aspect ratio (ID-1 card, ID-3 passport page); the MRZ text,
 * when sent, gives the document type, the issuing country, the fields and the check of its check
 * digits; the image itself comes back as the white reference image. A request whose image can't be
 * decoded gets a SOAP Fault.
 *
 * Start: mvn -q exec:java -Dexec.mainClass=com.torbedor.stubs.RecognitionServer [-Dexec.args=PORT]
 */
package com.torbedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class RecognitionServer {
    public static final int DEFAULT_PORT = 8765;
    private static final String NAMESPACE = "http://torbedor.com/idsmart/";
    /** ISO/IEC 7810 sizes: name, width / height, category. */
    private static final Object[][] SIZE_CLASSES = {
            {"ID-1", 85.60 / 53.98, "Identity Card"},
            {"ID-3", 125.0 / 88.0, "Passport"}};
    private static final double RATIO_TOLERANCE = 0.04;

    private final HttpServer mServer;

    private RecognitionServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static RecognitionServer start(int port) throws IOException {
        return new RecognitionServer(port);
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Document recognition stand-in listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = "<RecogniseImageResponse xmlns=\"" + NAMESPACE + "\"><RecogniseImageResult>"
                    + recognise(exchange.getRequestBody().readAllBytes()) + "</RecogniseImageResult></RecogniseImageResponse>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(e.getMessage()) + "</faultstring></soap:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String recognise(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        String imageText = text(envelope, "Image");
        BufferedImage image = null;
        if (imageText != null) {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(imageText)));
        }
        if (image == null) {
            throw new IllegalArgumentException("The document image can't be decoded");
        }

        Map<String, String> values = new LinkedHashMap<String, String>();
        double ratio = (double) Math.max(image.getWidth(), image.getHeight()) / Math.min(image.getWidth(), image.getHeight());
        for (Object[] size : SIZE_CLASSES) {
            if (Math.abs(ratio / (Double) size[1] - 1) <= RATIO_TOLERANCE) {
                values.put("TypicalSize", (String) size[0]);
                values.put("DocumentCategory", (String) size[2]);
            }
        }

        StringBuilder fields = new StringBuilder();
        StringBuilder details = new StringBuilder();
        String mrz = text(envelope, "MRZInfo");
        if (mrz != null) {
            readMrz(mrz.trim().split("\\s+"), values, fields, details);
        }
        values.put("Recognised", String.valueOf(values.containsKey("DocumentCategory")));

        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            result.append(element(value.getKey(), value.getValue()));
        }
        result.append("<Metadata><Item>").append(element("Name", "WhiteRefImage"))
                .append(element("Value", imageText.replaceAll("\\s", ""))).append("</Item></Metadata>");
        result.append("<ExtractedFields>").append(fields).append("</ExtractedFields>");
        result.append("<ValidationDetails>").append(details).append("</ValidationDetails>");
        return result.toString();
    }

    /**
     * Reads a TD1 (3 x 30), TD2 (2 x 36) or TD3 (2 x 44) zone by its field positions.
     */
    private static void readMrz(String[] lines, Map<String, String> values, StringBuilder fields, StringBuilder details) {
        boolean td1 = lines.length == 3;
        int length = td1 ? 30 : lines[0].length() > 36 ? 44 : 36;
        for (int i = 0; i < lines.length; i++) {
            lines[i] = String.format("%-" + length + "s", lines[i]).replace(' ', '<');
        }
        String code = lines[0].substring(0, 2);
        String country = lines[0].substring(2, 5).replace("<", "");
        String[] number = td1 ? new String[] {lines[0].substring(5, 14), lines[0].substring(14, 15)}
                : new String[] {lines[1].substring(0, 9), lines[1].substring(9, 10)};
        String[] birth = td1 ? new String[] {lines[1].substring(0, 6), lines[1].substring(6, 7)}
                : new String[] {lines[1].substring(13, 19), lines[1].substring(19, 20)};
        String[] expiry = td1 ? new String[] {lines[1].substring(8, 14), lines[1].substring(14, 15)}
                : new String[] {lines[1].substring(21, 27), lines[1].substring(27, 28)};
        String name = td1 ? lines[2] : lines[0].substring(5);
        String[] names = name.split("<<", 2);

        String type = code.startsWith("P") ? "Passport" : code.startsWith("V") ? "Visa" : code.startsWith("I") ? "Identity Card" : "Travel Document";
        values.put("DocumentType", type);
        values.putIfAbsent("DocumentCategory", type);
        if (!td1 && length == 36) {
            values.put("TypicalSize", "ID-2");
        }
        values.put("CountryCode", country);
        for (String alpha2 : Locale.getISOCountries()) {
            Locale locale = new Locale("", alpha2);
            if (locale.getISO3Country().equals(country)) {
                // An issuing code that is not an ISO 3166 alpha-3 code matches no locale. For
                // example, D for Germany leaves CountryName unset, so DocumentName becomes "D
                // Passport".
                values.put("CountryName", locale.getDisplayCountry(Locale.ENGLISH));
            }
        }
        values.put("DocumentName", (values.containsKey("CountryName") ? values.get("CountryName") : country) + " " + type);

        String[][] read = {
                {"DocumentNumber", number[0]},
                {"Surname", names[0]},
                {"GivenNames", names.length > 1 ? names[1] : ""},
                {"Nationality", td1 ? lines[1].substring(15, 18) : lines[1].substring(10, 13)},
                {"DateOfBirth", birth[0]},
                {"Sex", td1 ? lines[1].substring(7, 8) : lines[1].substring(20, 21)},
                {"DateOfExpiry", expiry[0]}};
        for (String[] field : read) {
            fields.append("<Field>").append(element("Name", field[0]))
                    .append(element("Value", field[1].replace('<', ' ').trim())).append("</Field>");
        }

        String[][] checked = {{"DocumentNumber", number[0], number[1]}, {"DateOfBirth", birth[0], birth[1]}, {"DateOfExpiry", expiry[0], expiry[1]}};
        boolean allValid = true;
        for (String[] check : checked) {
            // FinalValidationResult here rests only on these three check digits. The composite
            // check digit that ICAO 9303 puts in the zone's last line is not read.
            boolean valid = checkDigit(check[1]) == check[2].charAt(0);
            allValid &= valid;
            details.append("<Detail>").append(element("Name", check[0] + "CheckDigit"))
                    .append(element("Valid", String.valueOf(valid))).append("</Detail>");
        }
        values.put("FinalValidationResult", String.valueOf(allValid));
    }

    /**
     * ICAO 9303: digits count as themselves, letters A-Z as 10-35, the filler as 0, weighted 7, 3, 1.
     */
    static char checkDigit(String field) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            int value = Character.isDigit(c) ? c - '0' : Character.isLetter(c) ? c - 'A' + 10 : 0;
            sum += value * weights[i % 3];
        }
        return (char) ('0' + sum % 10);
    }

    private static String text(Document document, String localName) {
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
