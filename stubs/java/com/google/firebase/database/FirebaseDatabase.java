// Stand-in for Firebase Realtime Database (firebase-database is not served by any registry here).
// One tree per process, kept in memory and shared by every reference. It starts from the JSON file
// named by the system property stubs.database (the back office's data), or empty when that file is
// missing. Listeners are called on the main looper, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    // Never edited in place: a write builds new maps along its path, so snapshots stay as taken.
    private volatile Object root;
    private final List<ChildRegistration> childListeners = new ArrayList<>();
    private long pushCount;

    private FirebaseDatabase() {
        File file = new File(System.getProperty("stubs.database", "stubs/data/database.json"));
        if (file.exists()) {
            try {
                root = ValueMapper.toTree(new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), "UTF-8"), Object.class));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * The tree lives in memory for the whole process, so there is nothing to turn on.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    static Object find(Object node, String path) {
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
        }
        return node;
    }

    Object get(String path) {
        return find(root, path);
    }

    /**
     * A null value removes the node, and parents left empty go with it.
     */
    synchronized void set(String path, Object value) {
        root = with(root, path.split("/"), 0, ValueMapper.toTree(value));
        post(new Runnable() {
            @Override
            public void run() {
                dispatchChildEvents();
            }
        });
    }

    private static Object with(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        if (keys[i].isEmpty()) {
            return with(node, keys, i + 1, value);
        }
        TreeMap<String, Object> copy = ValueMapper.newMap();
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        Object child = with(copy.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            copy.remove(keys[i]);
        } else {
            copy.put(keys[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * 8 characters of the time in ms, then 12 of a counter, from an alphabet in ASCII order, so keys
     * sort in the order they were made.
     */
    synchronized String pushKey() {
        // The last 12 characters count pushes made in this process; Firebase fills them with
        // random characters and increments them for keys made in the same millisecond.
        return encode(System.currentTimeMillis(), 8) + encode(pushCount++, 12);
    }

    private static String encode(long n, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (n % 64));
            n /= 64;
        }
        return new String(chars);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // Listener bookkeeping is touched on the main looper only.

    void addChildListener(String path, ChildEventListener listener) {
        childListeners.add(new ChildRegistration(path, listener));
        post(new Runnable() {
            @Override
            public void run() {
                dispatchChildEvents();
            }
        });
    }

    void removeChildListener(ChildEventListener listener) {
        for (int i = childListeners.size() - 1; i >= 0; i--) {
            if (childListeners.get(i).listener == listener) {
                childListeners.remove(i);
            }
        }
    }

    /**
     * Compares each listener's children with what it was last told: removed, then added and
     * changed children in key order. A new listener has been told nothing, so it gets every child.
     */
    private void dispatchChildEvents() {
        for (ChildRegistration reg : new ArrayList<>(childListeners)) {
            Object node = get(reg.path);
            Map<String, Object> now = node instanceof Map ? (Map<String, Object>) node : ValueMapper.newMap();
            Map<String, Object> seen = reg.seen;
            reg.seen = now;
            for (Map.Entry<String, Object> e : seen.entrySet()) {
                if (!now.containsKey(e.getKey()) && childListeners.contains(reg)) {
                    reg.listener.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                Object old = seen.get(e.getKey());
                if (old == null && childListeners.contains(reg)) {
                    reg.listener.onChildAdded(new DataSnapshot(e.getKey(), e.getValue()), previous);
                } else if (!e.getValue().equals(old) && childListeners.contains(reg)) {
                    reg.listener.onChildChanged(new DataSnapshot(e.getKey(), e.getValue()), previous);
                }
                previous = e.getKey();
            }
        }
    }

    private static class ChildRegistration {
        final String path;
        final ChildEventListener listener;
        Map<String, Object> seen = ValueMapper.newMap();

        ChildRegistration(String path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
