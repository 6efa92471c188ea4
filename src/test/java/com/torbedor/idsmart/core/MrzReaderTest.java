/*
 * Tests the MRZ reader on generated document pictures, and the metadata parser directly on raw
 * text lines. The passport and identity-card tests read every field back from a rendered zone. A
 * picture without a zone must give null from detect and a ReaderException from recognise. The
 * parser is also fed two short lines with fields at fixed positions, and a lone line that it must
 * reject.
 */
package com.torbedor.idsmart.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.torbedor.idsmart.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MrzReaderTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own reader, which the After
     * method releases.
     */
    private final MrzReader mReader = new MrzReader();

    @After
    public void release() {
        mReader.release();
    }

    @Test
    public void readsAPassportMrz() throws Exception {
        MrzReader.MachineReadableZoneMetadata mrz = mReader.recognise(TestSupport.document(TestSupport.PASSPORT_MRZ));
        // Dates stay as the six YYMMDD digits read from the zone; nothing converts them to
        // calendar dates here.
        assertEquals("P", mrz.getPrimaryType());
        assertEquals("UTO", mrz.getIssuer());
        assertEquals("JANE ALICE SMITH", mrz.getFullName());
        assertEquals("X12345678", mrz.getDocumentNumber());
        assertEquals("UTO", mrz.getNationality());
        assertEquals("850214", mrz.getDateOfBirth());
        assertEquals("F", mrz.getSex());
        assertEquals("310630", mrz.getDateOfExpiryOrValidUntil());
    }

    @Test
    public void readsAnIdentityCardMrz() throws Exception {
        MrzReader.MachineReadableZoneMetadata mrz = mReader.recognise(TestSupport.document(TestSupport.ID_CARD_MRZ));
        // Only the first letter of the document code is expected as the primary type, "I" for this
        // card.
        assertEquals("I", mrz.getPrimaryType());
        assertEquals("JOHN PETER DOE", mrz.getFullName());
        assertEquals("ID9876543", mrz.getDocumentNumber());
        assertEquals("UTO", mrz.getNationality());
        assertEquals("900101", mrz.getDateOfBirth());
        assertEquals("M", mrz.getSex());
        assertEquals("300101", mrz.getDateOfExpiryOrValidUntil());
    }

    @Test
    public void aPictureWithoutAnMrzCantBeRead() {
        // A card picture with no zone printed on it.
        Bitmap blank = TestSupport.card(800, 600, 600, 380, 0);
        // detect signals "nothing found" with null, while recognise turns the same case into a
        // ReaderException with a message.
        assertNull(mReader.detect(blank, null));
        try {
            mReader.recognise(blank);
            fail();
        } catch (Reader.ReaderException expected) {
            assertNotNull(expected.getMessage());
        }
    }

    @Test
    public void parsesTd2AndPadsShortLines() {
        // The lines are 26 and 32 characters long, shorter than full 36-character lines, so the
        // parser must pad them. Fields come from fixed positions on line two: document number 0-8,
        // birth date 13-18, sex 20 and expiry 21-26. Given names come before the surname in the
        // full name, with their '<' separators turned into spaces.
        MrzReader.MachineReadableZoneMetadata mrz = new MrzReader.MachineReadableZoneMetadata(new String[] {
                "I<UTOSTEVENSON<<PETER<JOHN",
                "D231458907UTO3407127M95071227349"});
        assertEquals("PETER JOHN STEVENSON", mrz.getFullName());
        assertEquals("D23145890", mrz.getDocumentNumber());
        assertEquals("340712", mrz.getDateOfBirth());
        assertEquals("M", mrz.getSex());
        assertEquals("950712", mrz.getDateOfExpiryOrValidUntil());

        try {
            // A single line must be refused with IllegalArgumentException rather than parsed.
            new MrzReader.MachineReadableZoneMetadata(new String[] {"P<UTOSMITH<<JANE"});
            fail();
        } catch (IllegalArgumentException expected) {
            // one line is no MRZ
        }
    }
}
