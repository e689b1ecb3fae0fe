/*
 * Wraps a value parsed by org.json and exposes it as several types at once. Construction fills
 * every typed field it can derive, and the as* getters just return those fields; the *Value
 * variants replace null with a default such as an empty string, 0, false, an empty collection or
 * the current time. Navigation with get(key) or get(i) returns a new wrapper every time, so a
 * missing key, an out-of-range index or a wrong container type yields an empty wrapper instead of
 * an exception. Each failure is appended to an errors list that children copy from their parent
 * and that hasErrors and getErrorMessage report.
 */
package com.minoto.tripr.models;

import com.google.common.base.Joiner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaJson {

    /**
     * Copied entry by entry into each child by get, so a child's errors never feed back into its
     * parent.
     */
    private List<String> errors = new ArrayList<>();

    /**
     * At most one of jsonObject and jsonArray is set. Several of the scalar fields below can be
     * set together: the string "1" fills string, integer, long, double and boolean.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private String stringValue;
    private Integer integerValue;
    private Long longValue;
    private Double doubleValue;
    private Boolean booleanValue;
    private Date dateValue;


    /**
     * Every field stays null, so isEmpty is true and each as* getter returns null; get returns one
     * of these for a failed lookup.
     */
    public JavaJson() {}

    public JavaJson(JSONObject jsonObject) {
        this();
        this.jsonObject = jsonObject;
    }

    public JavaJson(JSONArray jsonArray) {
        this();

        this.jsonArray = jsonArray;
    }

    /**
     * Tests each supported type by casting and ignoring ClassCastException, so only the block
     * whose cast succeeds runs past its first line, and that block derives the other types it can.
     * For example, the Integer 1 gives "1", 1L, 1.0, true and a date one second after the epoch.
     * get only passes non-null values here; the library's JSON null sentinel matches no cast and
     * leaves an empty wrapper with no error.
     */
    public JavaJson(Object possibleJsonObject) {
        this();

        // will throw exception for 1, 2, etc.
        try {
            // jsonObject got set
            jsonObject = (JSONObject) possibleJsonObject;
        } catch (ClassCastException e) {}

        try {
            jsonArray = (JSONArray) possibleJsonObject;
        } catch (ClassCastException e) {}

        try {
            stringValue = (String) possibleJsonObject;
            try {
                integerValue = Integer.parseInt(stringValue);
            } catch (NumberFormatException e) {
                // parsing didn't work
            }
            try {
                longValue = Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
            }
            try {
                doubleValue = Double.parseDouble(stringValue);
            } catch (NumberFormatException e) {
            }
            // Case-insensitive "true" or "1" gives true, while "false", "0" or "" gives false; any
            // other text leaves the boolean null.
            if (stringValue.equalsIgnoreCase("true") || stringValue.equalsIgnoreCase("1")) booleanValue = true;
            if (stringValue.equalsIgnoreCase("false") || stringValue.equalsIgnoreCase("0") || stringValue.equals("")) booleanValue = false;
            dateValue = dateFromString(stringValue);
        } catch (ClassCastException e) {}

        try {
            integerValue = (Integer) possibleJsonObject;
            if (stringValue == null) stringValue = String.valueOf(integerValue);
            longValue = new Long(integerValue);
            doubleValue = new Double(integerValue);
            if (integerValue == 1) booleanValue = true;
            if (integerValue == 0) booleanValue = false;
            // Every number is also read as seconds since the epoch, so 86400 yields a date one day
            // after the epoch.
            dateValue = dateFromNumber(integerValue);
        } catch (ClassCastException e) {}

        try {
            longValue = (Long) possibleJsonObject;
            if (stringValue == null) stringValue = String.valueOf(longValue);
            doubleValue = new Double(longValue);
            if (longValue == 1) booleanValue = true;
            if (longValue == 0) booleanValue = false;
            dateValue = dateFromNumber(longValue);
        } catch (ClassCastException e) {}

        try {
            // A Double fills neither integerValue nor longValue, so for 1.0 asBoolean is true but
            // asIntegerValue is 0.
            doubleValue = (Double) possibleJsonObject;
            if (stringValue == null) stringValue = String.valueOf(doubleValue);
            if (doubleValue == 1.0) booleanValue = true;
            if (doubleValue == 0.0) booleanValue = false;
            dateValue = dateFromNumber(doubleValue);
        } catch (ClassCastException e) {}

        try {
            // Fills the string and numeric forms with 1 or 0; dateValue stays null.
            booleanValue = (Boolean) possibleJsonObject;
            if (booleanValue) {
                if (stringValue == null) stringValue = "true";
                if (integerValue == null) integerValue = 1;
                if (longValue == null) longValue = 1l;
                if (doubleValue == null) doubleValue = 1.0;
            } else {
                if (stringValue == null) stringValue = "false";
                if (integerValue == null) integerValue = 0;
                if (longValue == null) longValue = 0l;
                if (doubleValue == null) doubleValue = 0.0;
            }
        } catch (ClassCastException e) {}
    }

    /**
     * Tries an object first, then an array. If both fail, the wrapper is empty and holds one error
     * that every value reached from it through get inherits. Bare scalars such as "5" also fail
     * here.
     */
    public JavaJson(String jsonString) {
        this();

        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e1) {
            jsonObject = null;

            try {
                jsonArray = new JSONArray(jsonString);
            } catch (JSONException e2) {
                jsonArray = null;
                errors.add("[error creating JavaJson from given json string; not an object or an array]");
            }
        }
    }

    /**
     * Returns null unless an object is wrapped. Otherwise it calls get for each key, so every
     * value is a fresh wrapper that carries this wrapper's errors.
     */
    public Map<String, JavaJson> asMap() {
        Map<String, JavaJson> mapValue;
        if (jsonObject == null) {
            mapValue = null;
        } else {
            mapValue = new HashMap<>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JavaJson value = get(key);
                mapValue.put(key, value);
            }
        }
        return mapValue;
    }

    public Map<String, JavaJson> asMapValue() {
        return jsonObject == null ? new HashMap<String, JavaJson>() : asMap();
    }

    /**
     * Array counterpart of asMap; the list keeps index order.
     */
    public List<JavaJson> asArray() {
        List<JavaJson> arrayValue;
        if (jsonArray == null) {
            arrayValue = null;
        } else {
            arrayValue = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                arrayValue.add(get(i));
            }
        }
        return arrayValue;
    }

    public List<JavaJson> asArrayValue() {
        return jsonArray == null ? new ArrayList<JavaJson>() : asArray();
    }

    public String asString() {
        return stringValue;
    }

    public String asStringValue() {
        return stringValue == null ? "" : stringValue;
    }

    public Integer asInteger() {
        return integerValue;
    }

    public Integer asIntegerValue() {
        return integerValue == null ? (Integer) 0 : integerValue;
    }

    public Long asLong() {
        return longValue;
    }

    public Long asLongValue() {
        return longValue == null ? (Long) 0l : longValue;
    }

    public Double asDouble() {
        return doubleValue;
    }

    public Double asDoubleValue() {
        return doubleValue == null ? (Double) 0.0 : doubleValue;
    }

    public Boolean asBoolean() {
        return booleanValue;
    }

    public Boolean asBooleanValue() {
        return booleanValue == null ? (Boolean) false : booleanValue;
    }

    public Date asDate() {
        return dateValue;
    }

    /**
     * A missing or unparsable date reads as the moment of the call.
     */
    public Date asDateValue() {
        return dateValue == null ? new Date() : dateValue;
    }

    /**
     * On a non-object, a missing key or a null result, returns the empty child with one more
     * error; otherwise it wraps the raw value. Errors only grow down a chain: on {},
     * get("a").get("b") carries the "a" does-not-exist error followed by the "not a json object"
     * error.
     */
    public JavaJson get(String key) {
        JavaJson child = new JavaJson();
        child.errors.addAll(errors);

        if (jsonObject == null) {
            child.errors.add("[error getting key: (" + key + "): not a json object]");
            return child;
        }

        Object objectValue;
        try {
            objectValue = jsonObject.get(key);
            if (objectValue == null) {
                child.errors.add("[error getting key: (" + key + "): null value");
                return child;
            }
        } catch (JSONException e) {
            child.errors.add("[error getting key: (" + key + "): does not exist");
            return child;
        }

        // Replaces the empty child built above, so the parent's errors must be copied again.
        child = new JavaJson(objectValue);
        child.errors.addAll(errors);

        return child;
    }

    /**
     * Index counterpart of get(String); an out-of-range index is reported as does-not-exist.
     */
    public JavaJson get(int i) {
        JavaJson child = new JavaJson();
        child.errors.addAll(errors);

        if (jsonArray == null) {
            child.errors.add("[error getting index: (" + i + "): not a json array]");
            return child;
        }

        Object objectValue;
        try {
            objectValue = jsonArray.get(i);
            if (objectValue == null) {
                child.errors.add("[error getting index: (" + i + "): null value");
                return child;
            }
        } catch (JSONException e) {
            child.errors.add("[error getting index: (" + i + "): does not exist");
            return child;
        }

        child = new JavaJson(objectValue);
        child.errors.addAll(errors);

        return child;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Returns "" when there are no errors.
     */
    public String getErrorMessage() {
        return Joiner.on(", ").join(errors);
    }

    /**
     * Errors are not considered, so a failed get counts as empty even though hasErrors is true.
     */
    public boolean isEmpty() {
        return (jsonObject == null &&
                jsonArray == null &&
                stringValue == null &&
                integerValue == null &&
                longValue == null &&
                doubleValue == null &&
                booleanValue == null &&
                dateValue == null);
    }

    /**
     * Tries the date-time pattern first, then the date-only pattern, and returns null when both
     * fail. SimpleDateFormat parses in the default time zone, is lenient by default and ignores
     * trailing text after a match.
     */
    public Date dateFromString(String possibleDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(possibleDate);
        } catch (Exception e) {
            date = null;
        }

        if (date == null) {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            date = null;
            try {
                date = sdf.parse(possibleDate);
            } catch (Exception e) {
                date = null;
            }
        }

        return date;
    }

    public Date dateFromNumber(double possibleDate) {
        //possibleDate is assumed to be a timestamp in seconds; truncate, convert to milliseconds and return a Date
        Date date = new Date((long) possibleDate * 1000);
        return date;
    }

}
