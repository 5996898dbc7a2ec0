/*
 * Reads a delimited UTF-8 text file lazily: parse opens the reader, splits the first line into
 * column names and returns a RowIterator. RowIterator is an inner class that shares that reader
 * and those columns, and it splits one further line for each row. parse must run before any
 * iteration, and close must come after it, because rows are read from the open reader on demand.
 */
package com.quadenor.core.fileparser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Parses a delimited text file whose first line names the columns. A field may be in double quotes, and then may hold
 * the delimiter, with "" for a quote.
 */
public class DelimitedFileParser implements FileParser {

    private final String   path;

    private final char     delimiter;

    private BufferedReader reader;

    private List<String>   columns;

    public DelimitedFileParser(String path, char delimiter) {
        this.path = path;
        this.delimiter = delimiter;
    }

    @Override
    public RowIterator parse() {
        try {
            reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8);
            String header = reader.readLine();
            // An empty file gives an empty column list, not null, and the iterator then finds no
            // rows.
            columns = header == null ? new ArrayList<String>() : split(header);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new RowIterator();
    }

    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private List<String> split(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside quotes, a doubled quote gives one quote and skips the second: "blue" followed
            // by three quotes gives blue and one quote, and the third quote ends the quoting.
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                field.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == delimiter && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added, so "a,b," gives three fields and an empty line gives one
        // empty field; each line is split alone, so a quoted field cannot span lines.
        fields.add(field.toString());
        return fields;
    }

    public class RowIterator implements Iterator<Row> {

        private String nextLine;

        @Override
        public boolean hasNext() {
            try {
                // Reads ahead at most one line and holds it until next takes it, so repeated
                // hasNext calls skip nothing; an empty line mid-file is still a row, since only
                // the end of file gives null.
                if (nextLine == null) {
                    nextLine = reader.readLine();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return nextLine != null;
        }

        @Override
        public Row next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Row row = new Row(columns, split(nextLine));
            nextLine = null;
            return row;
        }
    }
}
