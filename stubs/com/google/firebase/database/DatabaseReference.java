/*
 * Stand-in for a Firebase realtime database reference: writes and reads one path of the
 * in-process store. Values are kept as the real service keeps them: objects by their public
 * fields, lists by index.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path.split("/");
    }

    public Task<Void> setValue(Object value) {
        synchronized (database) {
            Map<String, Object> node = database.root;
            for (int i = 0; i < path.length - 1; i++) {
                Object child = node.get(path[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(path[i], child);
                }
                //noinspection unchecked
                node = (Map<String, Object>) child;
            }
            // Emptied parent maps stay; Firebase drops empty nodes.
            if (value == null) node.remove(path[path.length - 1]);
            else node.put(path[path.length - 1], toTree(value));
        }
        // Complete at once; a real write completes later.
        return new Task<>(null, null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object value;
        synchronized (database) {
            value = database.root;
            for (String key : path) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        DataSnapshot snapshot = new DataSnapshot(path[path.length - 1], value);
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    private static Object toTree(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        Map<String, Object> tree = new LinkedHashMap<>();
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) tree.put(String.valueOf(i), toTree(list.get(i)));
            return tree;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) tree.put(String.valueOf(e.getKey()), toTree(e.getValue()));
            return tree;
        }
        try {
            // Public fields only; Firebase also reads public getters.
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                Object fieldValue = field.get(value);
                if (fieldValue != null) tree.put(field.getName(), toTree(fieldValue));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return tree;
    }
}
