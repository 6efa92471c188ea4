/*
 * Sample screen that starts the document scanner in machine-readable-zone mode and shows the
 * fields it reads. A receiver is registered in onCreate and unregistered in onDestroy. On
 * completion it casts the result to MRZ metadata and fills the labels, turning type and sex codes
 * into words and yyMMdd dates into the device's date format. Start and failure events are ignored.
 */
package com.torbedor.mrzreadersample;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.torbedor.idsmart.core.MetadataObject;
import com.torbedor.idsmart.core.MrzReader;
import com.torbedor.idsmart.scanner.DocumentScannerActivity;
import com.torbedor.idsmart.scanner.DocumentScannerEventReceiver;
import com.torbedor.idsmart.scanner.DocumentScannerService;
import com.torbedor.idsmart.scanner.ScannerError;
import com.torbedor.samples.mrzreader.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MrzResultActivity extends Activity {

    public static final String EXTRA_RESULT = "MrzResultActivity.result";

    /**
     * One instance serves both register and unregister, so the receiver that was added is the one
     * removed.
     */
    private EventReceiver mEventReceiver = new EventReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MrzResultActivity.this, DocumentScannerActivity.class);
                Bundle arguments = new Bundle();
                // The completion handler casts every result to MRZ metadata, which matches this
                // scanner type.
                arguments.putInt(DocumentScannerActivity.EXTRA_SCANNER_TYPE, DocumentScannerActivity.SCANNER_TYPE_MACHINE_READABLE_ZONE);
                intent.putExtras(arguments);
                startActivity(intent);
            }
        });

        // Because it stays registered from onCreate to onDestroy, results that arrive while the
        // scanner activity covers this one are still handled.
        DocumentScannerService.registerEventReceiver(this, mEventReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DocumentScannerService.unregisterEventReceiver(this, mEventReceiver);
    }

    /**
     * A six-digit value like 250131 reads as year 25, month 01, day 31. SimpleDateFormat places a
     * two-digit year within a century around the current date. This single static instance is
     * shared by every parse.
     */
    @SuppressLint("SimpleDateFormat") private static final SimpleDateFormat MRZ_FORMAT = new SimpleDateFormat("yyMMdd");

    private class EventReceiver extends DocumentScannerEventReceiver {

        @Override
        public void onProcessingStarted(Context context, String scanId, Bitmap thumbnail) {

        }

        @Override
        public void onProcessingCompleted(Context context, String scanId, MetadataObject result) {
            MrzReader.MachineReadableZoneMetadata metadata = (MrzReader.MachineReadableZoneMetadata) result;

            TextView textView = (TextView) findViewById(R.id.fullName);
            textView.setText(metadata.getFullName());

            textView = (TextView) findViewById(R.id.documentType);
            char firstChar = metadata.getPrimaryType().charAt(0);
            switch (firstChar) {
            case 'P':
                textView.setText("Passport");
                break;

            case 'I':
                textView.setText("Identity Card");
                break;

            case 'V':
                textView.setText("Visa");
                break;

            default:
                textView.setText("Unknown");
                break;
            }

            textView = (TextView) findViewById(R.id.documentNumber);
            textView.setText(metadata.getDocumentNumber());

            textView = (TextView) findViewById(R.id.expiryDate);
            textView.setText(reformatMrzToDisplay(MrzResultActivity.this, metadata.getDateOfExpiryOrValidUntil()));

            textView = (TextView) findViewById(R.id.countryOfIssue);
            textView.setText(metadata.getIssuer());

            textView = (TextView) findViewById(R.id.birthDate);
            textView.setText(reformatMrzToDisplay(MrzResultActivity.this, metadata.getDateOfBirth()));

            textView = (TextView) findViewById(R.id.nationality);
            textView.setText(metadata.getNationality());

            textView = (TextView) findViewById(R.id.gender);
            // Any sex code other than F or M displays as Unknown.
            char sex = metadata.getSex().charAt(0);
            switch (sex) {
            case 'F':
                textView.setText("Female");
                break;

            case 'M':
                textView.setText("Male");
                break;

            default:
                textView.setText("Unknown");
                break;
            }
        }

        @Override
        public void onProcessingFailed(Context context, String scanId, ScannerError error) {

        }

        private String reformatMrzToDisplay(Context context, String date) {
            String result = date;
            try {
                // A value that does not parse as yyMMdd, an empty field for example, is displayed
                // unchanged.
                Date d = MRZ_FORMAT.parse(date);
                result = DateFormat.getDateFormat(context).format(d);
            } catch (ParseException e) {
                // keep the raw MRZ value
            }
            return result;
        }
    }
}
