package com.torbedor.idsmart.core;

import static org.junit.Assert.assertEquals;

import com.torbedor.idsmart.TestPictures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MrzReaderTest {
    @Test
    public void readsAPassportMrz() throws Exception {
        MrzReader reader = new MrzReader();
        MrzReader.MachineReadableZoneMetadata mrz = reader.recognise(TestPictures.document(TestPictures.PASSPORT_MRZ));
        reader.release();
        assertEquals("P", mrz.getPrimaryType());
        assertEquals("JANE ALICE SMITH", mrz.getFullName());
        assertEquals("X12345678", mrz.getDocumentNumber());
    }
}
