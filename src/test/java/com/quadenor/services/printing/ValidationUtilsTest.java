/*
 * Builds label file names of the form itemlabels_, day as dd-MM-yyyy, _, hash of key#day, .csv. It
 * checks that validateFileForPrinting accepts today's file hashed with its key, and refuses one
 * hashed with another key or dated eight days back.
 */
package com.quadenor.services.printing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadenor.core.utils.EncryptionUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class ValidationUtilsTest {

    private static final String KEY = "key-1";

    private static boolean valid(Date date, String hashKey) {
        String day = new SimpleDateFormat("dd-MM-yyyy").format(date);
        File file = new File("itemlabels_" + day + "_" + EncryptionUtils.md5Encode(hashKey + "#" + day) + ".csv");
        return ValidationUtils.validateFileForPrinting(file, KEY);
    }

    @Test
    public void fileOfTodayWithItsHashIsValid() {
        assertTrue(valid(new Date(), KEY));
    }

    @Test
    public void fileHashedWithAnotherKeyIsInvalid() {
        assertFalse(valid(new Date(), "other-key"));
    }

    @Test
    public void fileOlderThanSevenDaysIsInvalid() {
        // Eight days earlier: 8 × 86,400,000 ms = 691,200,000 ms before now.
        assertFalse(valid(new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000), KEY));
    }
}
