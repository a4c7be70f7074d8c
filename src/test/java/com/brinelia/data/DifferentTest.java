/*
 * Checks that each Different factory sets the difference type, level, level name and table-or-data
 * kind, and fills the suggestion and the source and target pair from its arguments. The
 * Record-based constructor is tried with a full record, a record with no type, and null.
 */
package com.brinelia.data;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DifferentTest {

    /**
     * Asserts that isData is the opposite of isTable, so it only fits diffs of exactly one kind;
     * the typeless and null cases below are checked by hand.
     */
    private static void assertKind(Different diff, String type, int level, String levelName, boolean table) {
        assertEquals(type, diff.getDifferenceType());
        assertEquals(level, diff.getLevel());
        assertEquals(levelName, diff.getLevelName());
        assertEquals(table, diff.isTable());
        assertEquals(!table, diff.isData());
    }

    @Test
    void factoriesSetTypeLevelAndKind() {
        Record source = new Record("id", 1);
        Record target = new Record("id", 2);
        assertKind(Different.createMissTable("t", "lost", true, false), Different.DiffInfo.MISS_TABLE, 3, "严重", true);
        assertKind(Different.createMissField("t", "f", "lost", true, false), Different.DiffInfo.MISS_FIELD, 2, "警告", true);
        Different field = Different.createDiffField("t", "age", "differs", "int(10)", "int(11)");
        assertKind(field, Different.DiffInfo.DIFF_FIELD, 2, "警告", true);
        // The suggestion keeps %s for the table name and takes the target type int(11), not the
        // source type int(10).
        assertEquals("ALTER TABLE `%s` MODIFY COLUMN `age` int(11);", field.getSuggest());
        // A blank target type gives no suggestion at all.
        assertNull(Different.createDiffField("t", "age", "differs", "int(10)", " ").getSuggest());
        Different missing = Different.createMissData("1", "lost", source, null);
        assertKind(missing, Different.DiffInfo.MISS_DATA, 1, "提示", false);
        assertTrue(missing.hasSource());
        assertFalse(missing.hasTarget());
        Different data = Different.createDiffData("1", "id", "differs", source, target);
        assertKind(data, Different.DiffInfo.DIFF_DATA, 1, "提示", false);
        assertEquals("id", data.getField());
        assertSame(target, data.getDiff().getTarget());
    }

    @Test
    void recordConstructorReadsDest() {
        Record diff = new Record("type", Different.DiffInfo.DIFF_DATA).put("field", "age")
                .put("message", "differs").put("source", 3).put("target", 9).put("dest", 4).put("level", 2);
        // The constructor takes the target from the dest key, not from target. The level 2 in the
        // record is not used: the level stays 0 with its own level name.
        Different different = new Different("1", diff, null, null);
        assertEquals(3, different.getDiff().getSource());
        assertEquals(4, different.getDiff().getTarget());
        assertEquals("age", different.getField());
        assertEquals("differs", different.getMessage());
        assertEquals(0, different.getLevel());
        assertEquals("未知", different.getLevelName());
        assertTrue(different.isData());

        // A record with no type leaves the type empty, so the diff is neither a table nor a data
        // difference.
        Different untyped = new Different("2", new Record("dest", 1), null, null);
        assertEquals("", untyped.getDifferenceType());
        assertFalse(untyped.isTable());
        assertFalse(untyped.isData());

        // A null record holds no diff pair, and the level name falls to yet another value.
        Different empty = new Different("3", (Record) null, null, null);
        assertNull(empty.getDiff());
        assertEquals("一般", empty.getLevelName());
        assertFalse(empty.isTable() || empty.isData());
    }
}
