/*
 * Converts an XML string to JSON by recursive descent over an XmlPullParser. The Builder first
 * collects the paths whose values should become numbers. build then reads the root start tag, and
 * readElement consumes each element through its end tag, calling itself for children and value for
 * each attribute or text; every call shares the builder's doublePaths set. The finished object can
 * be read only through toString.
 */
package com.caldaro.xmltojsonlib;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns an XML document into JSON with the root element's name as the only top key. Attributes
 * and child elements become keys, repeated siblings an array, and trimmed text a string. An
 * element with attributes or children keeps its text under "content". Values at a path given to
 * forceDoubleForPath, e.g. "/xml/Header/Period1", become numbers when they parse.
 */
public class XmlToJson {
    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class Builder {
        private final String xml;
        /**
         * Attributes get their path in the same form as child elements, path plus a slash plus the
         * name, so an attribute and a child with one name share a path and are forced together.
         */
        private final Set<String> doublePaths = new HashSet<>();

        public Builder(String xml) {
            this.xml = xml;
        }

        public Builder forceDoubleForPath(String path) {
            doublePaths.add(path);
            return this;
        }

        public XmlToJson build() {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                // nextTag skips the prolog and whitespace to reach the root start tag, and throws
                // if other content comes first.
                parser.nextTag();
                String name = parser.getName();
                JSONObject root = new JSONObject();
                root.put(name, readElement(parser, "/" + name));
                return new XmlToJson(root);
            } catch (XmlPullParserException | IOException | JSONException e) {
                // Every parse, read or JSON failure comes out as one unchecked exception that
                // keeps the cause.
                throw new IllegalArgumentException("Cannot convert XML", e);
            }
        }

        /**
         * Reads the element the parser is on, up to and including its end tag.
         */
        private Object readElement(XmlPullParser parser, String path) throws XmlPullParserException, IOException, JSONException {
            JSONObject element = new JSONObject();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String name = parser.getAttributeName(i);
                element.put(name, value(path + "/" + name, parser.getAttributeValue(i)));
            }
            StringBuilder text = new StringBuilder();
            // Loops until this element's own end tag: each nested end tag is consumed by the
            // recursive call, so the next END_TAG seen here always closes the current element.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    Object child = readElement(parser, path + "/" + name);
                    // A second sibling with the same name turns the earlier value into a two-item
                    // array, and later siblings append to it; for example, a with children b 1, b
                    // 2, b 3 gives b as [1,2,3], while a single b stays a plain value.
                    Object previous = element.opt(name);
                    if (previous == null) {
                        element.put(name, child);
                    } else if (previous instanceof JSONArray) {
                        ((JSONArray) previous).put(child);
                    } else {
                        element.put(name, new JSONArray().put(previous).put(child));
                    }
                } else if (parser.getEventType() == XmlPullParser.TEXT) {
                    // Text pieces on either side of child elements are joined before trimming, so
                    // mixed content x, then an empty child, then y gives the content xy.
                    text.append(parser.getText());
                }
            }
            String content = text.toString().trim();
            // An element with neither attributes nor children becomes a bare value; for example, n
            // holding 5 gives the string 5, or 5.0 when its path is forced to a double.
            if (element.length() == 0) {
                return value(path, content);
            }
            // Text made only of whitespace between children trims to nothing and is not stored as
            // content.
            if (!content.isEmpty()) {
                element.put("content", value(path, content));
            }
            return element;
        }

        private Object value(String path, String text) {
            if (doublePaths.contains(path)) {
                try {
                    // Only the listed paths are parsed, and text that does not parse, such as abc,
                    // is kept as a string instead of failing the build.
                    return Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    return text;
                }
            }
            return text;
        }
    }
}
