/*
 * Names and writes image files in an IDSMART folder under the shared public Pictures directory.
 * createFile and saveImage create that folder when they place a file in it, and use a random
 * IDS<number>.jpg name when no name is given. cleanUp empties the folder again. All state is
 * static, including one shared random generator.
 */
package com.torbedor.idsmart.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

public class FilesManager {

    private static final String OUTPUT_DIRECTORY_NAME = "IDSMART";

    static final String TAG = FilesManager.class.getSimpleName();

    public static final File OUTPUT_DIRECTORY = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), OUTPUT_DIRECTORY_NAME);

    private static final Random mRandomGenerator = new Random();

    public static File createFile(String path) {
        File fileToWrite;
        // Without a path, the file goes into the output folder under a random name such as
        // IDS-12345.jpg, because nextInt can be negative. A given path is used as is, and no
        // folder is created for it.
        if (path == null) {
            createOutputDirectoryIfNotExist();

            fileToWrite = new File(OUTPUT_DIRECTORY, String.format("IDS%s.jpg", String.valueOf(mRandomGenerator.nextInt())));
        } else {
            fileToWrite = new File(path);
        }
        return fileToWrite;
    }

    public static void cleanUp() {
        File[] files = OUTPUT_DIRECTORY.listFiles();
        // directory missing or unreadable
        if (files == null) {
            return;
        }
        // Only direct entries are deleted. Any entry that fails to delete is logged, and the loop
        // carries on.
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (!file.delete()) {
                Log.e(TAG, "");
            }
        }
    }

    private static void createOutputDirectoryIfNotExist() {
        if (!OUTPUT_DIRECTORY.exists()) {
            boolean dirsExist = OUTPUT_DIRECTORY.mkdirs();
            Log.d(TAG, "Creating Dirs Result: " + dirsExist);
        }
    }

    public static String saveImage(String requestID, String fileName, byte[] arr) {
        String path = null;
        try {
            createOutputDirectoryIfNotExist();

            String outputFileName = (fileName == null) ? String.format("IDS%s.jpg",
                    String.valueOf(mRandomGenerator.nextInt())) : fileName;

            // The request ID prefixes every name, so saveImage("42", "front.jpg", data) writes
            // 42_front.jpg.
            File fileToWrite = new File(OUTPUT_DIRECTORY, requestID + "_"  + outputFileName);

            FileOutputStream fos = new FileOutputStream(fileToWrite);
            try {
                fos.write(arr);
            } finally {
                fos.close();
            }

            path = fileToWrite.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

}
