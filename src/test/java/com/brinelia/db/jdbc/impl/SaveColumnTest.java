/*
 * Checks SaveColumn.clip, which trims a row, given as a map or as JSON text, by a comma-separated
 * expression. Plain names keep only those fields, names with a leading ! or # drop them, and a
 * blank expression keeps everything.
 */
package com.brinelia.db.jdbc.impl;

import com.brinelia.data.Record;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SaveColumnTest {

    private static Map<String, Object> row() {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", 1);
        row.put("Name", "tea");
        row.put("age", 3);
        return row;
    }

    @Test
    void keepListKeepsOnlyNamedFieldsIgnoringCase() {
        Map<String, Object> row = row();
        // Keep names match whatever their case, and the result uses the expression's spelling, so
        // name replaces Name. The name missing is skipped, and the input map keeps its 3 entries.
        Map<String, Object> kept = SaveColumn.clip(row, "id,name,missing");
        assertEquals(Map.of("id", 1, "name", "tea"), kept);
        assertEquals(3, row.size());
        // Once a keep entry is present, delete entries are ignored.
        assertEquals(Map.of("AGE", 3), SaveColumn.clip(row(), "!age,AGE"));
        assertEquals(Map.of("id", 1), SaveColumn.clip("{\"ID\":1,\"age\":3}", "id"));
        assertNull(SaveColumn.clip(null, "id"));
    }

    @Test
    void deleteListRemovesNamedFields() {
        Map<String, Object> row = row();
        Map<String, Object> left = SaveColumn.clip(row, "!age,!id,!nothing");
        // A delete list edits the given map and returns that same map; unknown names are ignored.
        assertSame(row, left);
        assertEquals(Map.of("Name", "tea"), left);
        assertEquals(new Record("id", 1), SaveColumn.clip("{\"id\":1,\"age\":3}", "!age"));
        assertEquals(Map.of("id", 1, "Name", "tea"), SaveColumn.clip(row(), "#age"));
    }

    @Test
    void blankExpressionKeepsEverything() {
        Map<String, Object> row = row();
        // A blank expression returns the same map untouched.
        assertSame(row, SaveColumn.clip(row, " "));
        assertEquals(new Record("id", 1), SaveColumn.clip("{\"id\":1}", null));
    }
}
