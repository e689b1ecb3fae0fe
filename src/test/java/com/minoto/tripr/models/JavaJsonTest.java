/*
 * Pins down the conversion rules of JavaJson. Its as* views return null when a value doesn't fit
 * the asked type, while the as*Value views fall back to an empty string, zero, false or an empty
 * list. A get on a missing key or index gives an empty node that can be chained further without
 * failing. Dates are read from two text formats and from epoch seconds, and text that isn't JSON
 * gives an empty node with an error recorded instead of throwing.
 */
package com.minoto.tripr.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** The JSON rules that every model rests on. */
public class JavaJsonTest {

    @Test
    public void eachJsonTypeGivesItsViews() {
        // One key per JSON kind: numeric and non-numeric strings, small and large whole numbers, a
        // fraction, a boolean, an object and an array.
        JavaJson json = new JavaJson("{\"s\":\"12\",\"t\":\"abc\",\"i\":1,\"l\":12345678901,"
                + "\"d\":2.5,\"b\":false,\"o\":{},\"a\":[1,2]}");

        // A string of digits converts to a number.
        assertEquals(Integer.valueOf(12), json.get("s").asInteger());
        assertNull(json.get("t").asInteger());
        assertNull(json.get("t").asBoolean());
        // The number 1 reads as true.
        assertEquals(Boolean.TRUE, json.get("i").asBoolean());
        assertEquals("1", json.get("i").asString());
        // 12345678901 is above Integer.MAX_VALUE (2147483647), so it has no int view but does have
        // a long one.
        assertNull(json.get("l").asInteger());
        assertEquals(Long.valueOf(12345678901L), json.get("l").asLong());
        // 2.5 is not whole, so it has no long view.
        assertNull(json.get("d").asLong());
        assertEquals(2.5, json.get("d").asDouble(), 0.0);
        // false reads as the integer 0.
        assertEquals(Integer.valueOf(0), json.get("b").asInteger());
        assertNull(json.get("b").asDate());
        // An object has no string view, yet it counts as non-empty.
        assertNull(json.get("o").asString());
        assertFalse(json.get("o").isEmpty());
        assertEquals(2, json.get("a").asArray().size());
        assertEquals(Integer.valueOf(2), json.get("a").get(1).asInteger());
    }

    @Test
    public void missingKeysAreEmptyAndValuesFallBack() {
        JavaJson json = new JavaJson("{\"n\":null}");

        assertTrue(json.get("missing").isEmpty());
        assertTrue(json.get("n").isEmpty());
        // A key, then a deeper key, then index 3, all under a missing key, still give an empty
        // node.
        assertTrue(json.get("missing").get("deeper").get(3).isEmpty());
        assertNull(json.get("missing").asString());
        // The as*Value forms give defaults where the plain forms give null.
        assertEquals("", json.get("missing").asStringValue());
        assertEquals(Integer.valueOf(0), json.get("missing").asIntegerValue());
        assertFalse(json.get("missing").asBooleanValue());
        assertTrue(json.get("missing").asArrayValue().isEmpty());
        assertNull(json.get("missing").asArray());
    }

    @Test
    public void datesReadFromStringsAndEpochSeconds() throws Exception {
        JavaJson json = new JavaJson("{\"day\":\"2020-01-05\",\"time\":\"2020-01-05 10:30:00\",\"epoch\":86400}");

        // Both date formats are compared with a SimpleDateFormat parse in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-05"), json.get("day").asDate());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-05 10:30:00"),
                json.get("time").asDate());
        // 86400 is read as seconds: times 1000 it is one day after the epoch.
        assertEquals(new Date(86400L * 1000), json.get("epoch").asDate());
    }

    @Test
    public void unparsableTextRecordsAnError() {
        JavaJson json = new JavaJson("not json");

        // Bad text does not throw: it records an error and leaves the node empty.
        assertTrue(json.hasErrors());
        assertTrue(json.isEmpty());
    }
}
