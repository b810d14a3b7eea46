// Part of the stand-in for Firebase Realtime Database (firebase-database is not served by any
// registry here): turns values and beans into the stored tree and back, the way the real client
// does. Tree nodes are maps sorted as Firebase sorts keys (indexes first, by number), and leaves
// are String, Long, Double or Boolean; lists are stored as maps keyed "0", "1", ...
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class ValueMapper {
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = index(a);
            Integer y = index(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    static TreeMap<String, Object> newMap() {
        return new TreeMap<>(KEY_ORDER);
    }

    private static Integer index(String key) {
        try {
            return key.matches("0|-?[1-9][0-9]{0,9}") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Beans are stored by property name, from public getters and public fields. Whole numbers
     * become Long and other numbers Double; null values and empty maps are left out.
     */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) ((Number) value).longValue() : (Object) d;
        }
        TreeMap<String, Object> map = newMap();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    // Any key is turned into a string here; Firebase throws for a map whose keys
                    // are not strings.
                    put(map, String.valueOf(e.getKey()), e.getValue());
                }
            } else if (value instanceof List) {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    put(map, String.valueOf(i), list.get(i));
                }
            } else {
                // Arrays, Characters and enums get no special case here and are stored through
                // their public fields and getters: Firebase throws for arrays and Characters, and
                // stores an enum by its name. The @Exclude and @PropertyName annotations are also
                // ignored, though Firebase honors them.
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        put(map, f.getName(), f.get(value));
                    }
                }
                for (Method m : value.getClass().getMethods()) {
                    String name = m.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (prefix > 0 && name.length() > prefix && m.getParameterTypes().length == 0
                            && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class) {
                        put(map, property(name, prefix), m.invoke(value));
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot store " + value.getClass(), e);
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) {
            map.put(key, tree);
        }
    }

    /**
     * getTimeDue and setTimeDue give "timeDue", getuID gives "uID", getURL gives "url".
     */
    private static String property(String methodName, int prefix) {
        char[] chars = methodName.substring(prefix).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    /**
     * The raw value: a map whose keys are all indexes, filling at least half of 0..max, comes
     * back as a List with nulls in the gaps, as Firebase does.
     */
    static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        int max = -1;
        for (String key : map.keySet()) {
            Integer i = index(key);
            if (i == null || i < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, i);
        }
        if (max < 2 * map.size()) {
            return fromTree(node, List.class);
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            copy.put(e.getKey(), plain(e.getValue()));
        }
        return copy;
    }

    /**
     * Builds the declared type back: numbers, maps and lists are converted, and beans are made
     * through their no-arg constructor, then public fields and setters (so setter logic runs).
     */
    static Object fromTree(Object node, Type type) {
        Class<?> c = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (node == null) {
            return null;
        }
        if (c == Object.class) {
            return plain(node);
        }
        if (c == String.class) {
            // Any node is turned into a string here, even a number or a map; Firebase throws a
            // DatabaseException unless the stored value is a string.
            return String.valueOf(node);
        }
        if (node instanceof Number) {
            Number n = (Number) node;
            if (c == int.class || c == Integer.class) {
                // A value outside the 32-bit range wraps here; Firebase throws a DatabaseException
                // when the number does not fit in an int.
                return n.intValue();
            }
            if (c == long.class || c == Long.class) {
                return n.longValue();
            }
            if (c == float.class || c == Float.class) {
                return n.floatValue();
            }
            if (c == double.class || c == Double.class) {
                return n.doubleValue();
            }
        }
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        if (Map.class.isAssignableFrom(c)) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                result.put(e.getKey(), fromTree(e.getValue(), typeArgument(type, 1)));
            }
            return result;
        }
        if (List.class.isAssignableFrom(c)) {
            List<Object> result = new ArrayList<>();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                while (result.size() < Integer.parseInt(e.getKey())) {
                    result.add(null);
                }
                result.add(fromTree(e.getValue(), typeArgument(type, 0)));
            }
            return result;
        }
        try {
            java.lang.reflect.Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Field f : c.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && map.containsKey(f.getName())) {
                    f.set(bean, fromTree(map.get(f.getName()), f.getGenericType()));
                }
            }
            for (Method m : c.getMethods()) {
                String name = m.getName();
                if (name.startsWith("set") && name.length() > 3 && m.getParameterTypes().length == 1
                        && map.containsKey(property(name, 3))) {
                    m.invoke(bean, fromTree(map.get(property(name, 3)), m.getGenericParameterTypes()[0]));
                }
            }
            return bean;
        } catch (Exception e) {
            throw new RuntimeException("Cannot build " + c, e);
        }
    }

    private static Type typeArgument(Type type, int i) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[i] : Object.class;
    }
}
