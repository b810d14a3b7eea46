/*
 * Turns the JSON converted from the event cache XML into plain objects using Gson. The top-level
 * "xml" member becomes an EventCache holding a header and a map from element name to lists of
 * event records. Number fields are read leniently, so blank or malformed numbers become zero
 * instead of stopping the whole parse.
 */
package com.caldaro.fatiguemonitor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EventCacheUtil {
    /**
     * Matches the outer wrapper object; xml is the only member read from it.
     */
    public static class ParentTag {
        public EventCache xml;
    }

    public static class EventCache {
        public EventHeaderInfo Header;
        /**
         * Keyed by repeated element name; FatigueMonitor reads only the "Record" list.
         */
        public Map<String, List<EventRecord>> Events;
    }

    public static class DoubleTypeAdapter extends TypeAdapter<Double> {

        @Override
        public Double read(JsonReader in) throws IOException {
            // nextString accepts both number and string tokens, so both forms are read here. JSON
            // null stays null, while a blank or unparseable string such as "n/a" reads as 0.0.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String stringVal = in.nextString();
            try {
                if (StringUtils.isBlank(stringVal)) {
                    return 0.0;
                } else {
                    return Double.parseDouble(stringVal);
                }
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }

        @Override
        public void write(JsonWriter out, Double value) throws IOException {
            // Nulls are written as 0.0, so a value written here never reads back as null.
            if (value == null){
                out.value(0.0);
            } else {
                out.value(value);
            }
        }
    }

    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(TypeToken.get(Double.class).getType(), new DoubleTypeAdapter())
            .create();

    public static EventCache parseJson(String json) {
        // A fresh builder is made on every call, with both adapters registered for Double.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(TypeToken.get(Double.class).getType(), new DoubleTypeAdapter())
                .registerTypeAdapter(Double.class, new JsonDeserializer<Double>() {

                    @Override
                    public Double deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
                        try {
                            // An element that is not a number or a numeric string, such as an
                            // object, falls back to 0.0.
                            return je.getAsDouble();
                        } catch (Exception e) {
                            return 0.0;
                        }
                    }
                })
                .create();

        EventCacheUtil.ParentTag parentTag = gson
                .fromJson(json, EventCacheUtil.ParentTag.class);

        // Null when the input has no xml member.
        return parentTag.xml;
    }
}
