/*
 * Looks up one row's values by column name; an unknown column gives null.
 */
package com.quadenor.core.fileparser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Row {

    private final Map<String, String> columnToValue = new HashMap<String, String>();

    Row(List<String> columns, List<String> values) {
        // Pairs columns and values by position up to the shorter list, so columns a, b, c with
        // values 1, 2 leave c absent; a repeated column name keeps the later value.
        for (int i = 0; i < columns.size() && i < values.size(); i++) {
            columnToValue.put(columns.get(i), values.get(i));
        }
    }

    public String getColumnValue(String column) {
        return columnToValue.get(column);
    }
}
