/*
 * Checks the output-file helpers in order: a generated name inside the output directory, which
 * gets created; an image saved with its bytes intact under a name built from the request and file
 * names; and cleanUp removing it.
 */
package com.torbedor.idsmart.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilesManagerTest {
    @Test
    public void createsSavesAndCleansUpOutputFiles() throws Exception {
        File generated = FilesManager.createFile(null);
        assertEquals(FilesManager.OUTPUT_DIRECTORY, generated.getParentFile());
        // The pattern allows an optional minus sign before the digits.
        assertTrue(generated.getName().matches("IDS-?\\d+\\.jpg"));
        assertTrue(FilesManager.OUTPUT_DIRECTORY.isDirectory());

        String path = FilesManager.saveImage("request", "face.jpg", new byte[] {1, 2, 3});
        // Request name and file name are joined with an underscore.
        assertEquals(new File(FilesManager.OUTPUT_DIRECTORY, "request_face.jpg").getPath(), path);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));

        FilesManager.cleanUp();
        assertFalse(new File(path).exists());
    }
}
