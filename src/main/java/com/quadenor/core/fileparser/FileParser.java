package com.quadenor.core.fileparser;

import java.util.Iterator;

public interface FileParser {

    /**
     * Returns an iterator over the rows of the file.
     */
    public Iterator<Row> parse();

}
