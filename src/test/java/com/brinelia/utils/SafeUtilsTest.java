/*
 * Checks SafeUtils, which runs SQL injection rules held in a static map from an int key to a name,
 * a pattern and a level. safe reports a hit by the rule's name and level, check adds the levels of
 * every hit across all its inputs, and replace strips every match. Tests change the live rules
 * through level, addPattern and delete, so each test runs between a snapshot and a restore of that
 * map.
 */
package com.brinelia.utils;

import com.brinelia.data.Receipt;
import com.brinelia.lang.func.Tuple3;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SafeUtilsTest {
    private static final String UNION = "1 UNION SELECT 1,2";
    private Map<Integer, Tuple3<String, Pattern, Integer>> rules;
    private final Map<Integer, Tuple3<String, Pattern, Integer>> saved = new HashMap<>();

    /** The rules live in a static map: keep a copy and put it back after each test. */
    @BeforeEach
    @SuppressWarnings("unchecked")
    void save() throws Exception {
        Field field = SafeUtils.class.getDeclaredField("SQL_INJECTION_PATTERNS");
        field.setAccessible(true);
        rules = (Map<Integer, Tuple3<String, Pattern, Integer>>) field.get(null);
        // Each tuple is copied, so the saved values stay as they were even if a rule is changed in
        // place.
        rules.forEach((k, v) -> saved.put(k, new Tuple3<>(v.item1, v.item2, v.item3)));
    }

    @AfterEach
    void restore() {
        rules.clear();
        rules.putAll(saved);
    }

    @Test
    void cleanTextIsSafe() {
        for (Receipt<Integer> receipt : java.util.List.of(SafeUtils.safe("John O'Neil, order 42"),
                SafeUtils.check("hello", "world"), SafeUtils.check(Map.of("name", "tea cup")),
                SafeUtils.safe(null), SafeUtils.safe("  "))) {
            assertTrue(receipt.isSuccess());
            assertEquals(0, receipt.getData());
        }
    }

    @Test
    void unionInjectionIsFound() {
        Receipt<Integer> receipt = SafeUtils.safe(UNION);
        assertFalse(receipt.isSuccess());
        assertEquals("UNION注入", receipt.getMessage());
        assertEquals(10, receipt.getData());
        // Passing a rule key runs only that rule, and the data is the hit's level, 10 here. The
        // UNION split across a newline is caught, while the time-delay rule lets UNION through.
        assertFalse(SafeUtils.safe("1 union all\nselect 1", SafeUtils.PATTERN_UNION_INJECTION).isSuccess());
        assertTrue(SafeUtils.safe(UNION, SafeUtils.PATTERN_TIME_DELAY).isSuccess());
        // Encoded quotes are decoded before the rules run.
        assertEquals("拼接注入", SafeUtils.safe("a%27 || %27b").getMessage());
    }

    @Test
    void checkAddsLevelsOfEveryHit() {
        Receipt<Integer> one = SafeUtils.check("1 UNION SELECT x--");
        assertFalse(one.isSuccess());
        // UNION and the trailing -- both hit, so the levels add up: 10 + 7 = 17, and both rule
        // names appear in the message.
        assertEquals(17, one.getData());
        assertTrue(one.getMessage().contains("UNION注入"));
        assertTrue(one.getMessage().contains("注释注入"));

        // Separate inputs sum the same way: 10 for UNION plus 7 for the || concatenation, with
        // null skipped.
        assertEquals(17, SafeUtils.check(UNION, null, "x' || 'y", "fine").getData());
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("q", UNION);
        form.put("x' || 'y", "fine");
        form.put("ok", null);
        // Map keys are checked as well as values, and the null value is skipped.
        Receipt<Integer> map = SafeUtils.check(form);
        assertFalse(map.isSuccess());
        assertEquals(17, map.getData());
    }

    @Test
    void levelAddPatternAndDeleteChangeWhatIsFound() {
        SafeUtils.level(SafeUtils.PATTERN_UNION_INJECTION, 0);
        // At level 0 the rule no longer fails a full scan, but run on its own it still fails with
        // level 0.
        assertTrue(SafeUtils.safe(UNION).isSuccess());
        Receipt<Integer> muted = SafeUtils.safe(UNION, SafeUtils.PATTERN_UNION_INJECTION);
        assertFalse(muted.isSuccess());
        assertEquals(0, muted.getData());
        SafeUtils.level(SafeUtils.PATTERN_UNION_INJECTION, 3);
        assertEquals(3, SafeUtils.safe(UNION).getData());

        String text = "please drop it like its hot";
        assertTrue(SafeUtils.safe(text).isSuccess());
        SafeUtils.addPattern("自定义", "(?i)\\bdrop\\s+it\\b", 5);
        SafeUtils.addPattern("bravo", "(?i)\\bbravo\\b", 4);
        Receipt<Integer> custom = SafeUtils.safe(text);
        assertEquals("自定义", custom.getMessage());
        assertEquals(5, custom.getData());
        // Key 13 holds the rule added for drop it, so deleting that key lets the text pass again.
        SafeUtils.delete(13);
        assertTrue(SafeUtils.safe(text).isSuccess());
        // A rule added after a delete takes a new key and leaves the live ones in place.
        SafeUtils.addPattern("charlie", "(?i)\\bcharlie\\b", 4);
        assertEquals("bravo", SafeUtils.safe("bravo team").getMessage());
        assertEquals("charlie", SafeUtils.safe("charlie team").getMessage());

        SafeUtils.delete(SafeUtils.PATTERN_UNION_INJECTION);
        assertTrue(SafeUtils.safe(UNION).isSuccess());
        assertTrue(SafeUtils.check(UNION).isSuccess());
    }

    @Test
    void replaceRemovesEveryMatch() {
        Receipt<String> receipt = SafeUtils.replace("id=1 UNION SELECT 1,2 /* x */");
        assertTrue(receipt.isSuccess());
        // Each match is cut out and the spaces beside it stay, then the ends are trimmed.
        assertEquals("id=1  1,2  x", receipt.getData());
        assertEquals("plain text", SafeUtils.replace("  plain text ").getData());
        // Blank input comes back as it is, untrimmed.
        assertEquals(" ", SafeUtils.replace(" ").getData());
    }
}
