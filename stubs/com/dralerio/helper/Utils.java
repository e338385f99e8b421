/*
 * Stand-in for the plug-in framework's file helpers (outside code, not served under this name):
 * the work is handed on to Commons IO.
 */
package com.dralerio.helper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Utils {

    public static void copyFile(String source, String dest) throws IOException {
        FileUtils.copyFile(new File(source), new File(dest));
    }

    /**
     * Returns the whole text of the file, or null when it can't be read.
     */
    public static String readTxtFile(String path) {
        try {
            return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("Utils", "readTxtFile " + path, e);
            return null;
        }
    }

    /**
     * Writes data in place of the file's content; returns whether it was written.
     */
    public static boolean writeToSDCardFile(String path, String data) {
        try {
            FileUtils.writeStringToFile(new File(path), data, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            Log.e("Utils", "writeToSDCardFile " + path, e);
            return false;
        }
    }

    public static boolean createDirectory(String path) {
        return new File(path).mkdirs();
    }

    public static void createFile(File file) throws IOException {
        FileUtils.touch(file);
    }
}
