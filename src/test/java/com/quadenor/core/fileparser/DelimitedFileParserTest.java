/*
 * Checks DelimitedFileParser against small files written to a temporary folder: one holding a
 * quoted field with the delimiter and doubled quotes, and one that is empty.
 */
package com.quadenor.core.fileparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DelimitedFileParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void quotedFieldKeepsItsDelimiterAndQuotes() throws Exception {
        File csv = tmp.newFile("labels.csv");
        // The header gives the columns name and size; the row's first field is quoted, so its
        // comma stays and each pair of quotes becomes one quote.
        Files.write(csv.toPath(), "name,size\n\"Shirt, \"\"blue\"\"\",XL\n".getBytes(StandardCharsets.UTF_8));
        DelimitedFileParser parser = new DelimitedFileParser(csv.getPath(), ',');
        DelimitedFileParser.RowIterator it = parser.parse();
        Row row = it.next();
        assertEquals("Shirt, \"blue\"", row.getColumnValue("name"));
        assertEquals("XL", row.getColumnValue("size"));
        assertFalse(it.hasNext());
        parser.close();
    }

    @Test
    public void emptyFileHasNoRows() throws Exception {
        DelimitedFileParser parser = new DelimitedFileParser(tmp.newFile("empty.csv").getPath(), ',');
        // A zero-byte file has no header line, so parse sets no columns and hasNext finds no line.
        assertFalse(parser.parse().hasNext());
        parser.close();
    }
}
