/*
 * Reads whole text from a stream or a path as UTF-8 using Commons IO.
 */
package com.quadenor.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class FileUtils {

    /**
     * Reads the stream as UTF-8 text and closes it
     */
    public static String getFileAsString(InputStream inputStream) throws IOException {
        try {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } finally {
            // Closing in finally releases the stream even when reading fails.
            inputStream.close();
        }
    }

    public static String getFileAsString(String path) throws IOException {
        // A missing or unreadable path throws IOException.
        return org.apache.commons.io.FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
    }
}
