package com.evsalix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/** Small helpers over Gson's tree for the stand-in's state. */
final class Json {

    private Json() {
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static int integer(JsonObject o, String key, int otherwise) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? otherwise : e.getAsInt();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The array under key, created empty when missing. */
    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) {
            o.add(key, e = new JsonArray());
        }
        return e.getAsJsonArray();
    }

    /** The object under key, created empty when missing. */
    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonObject()) {
            o.add(key, e = new JsonObject());
        }
        return e.getAsJsonObject();
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<String>();
        for (JsonElement e : arr(o, key)) {
            list.add(e.getAsString());
        }
        return list;
    }

    static boolean has(JsonArray a, String value) {
        return a.contains(new JsonPrimitive(value));
    }

    /** Adds value once; true when it was not there. */
    static boolean add(JsonArray a, String value) {
        if (has(a, value)) {
            return false;
        }
        a.add(value);
        return true;
    }

    static boolean remove(JsonArray a, String value) {
        return a.remove(new JsonPrimitive(value));
    }

    static JsonArray array(List<? extends JsonElement> list) {
        JsonArray a = new JsonArray();
        for (JsonElement e : list) {
            a.add(e);
        }
        return a;
    }

    /** A new id in the form the app makes its own (24 hex digits, like an ObjectId). */
    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** The date form the app's Gson reads (RestClientProxy). */
    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
