/*
 * Stand-in for a Firebase realtime database snapshot: one node of the in-process store, read back
 * as typed objects through their public fields.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot(String.valueOf(e.getKey()), e.getValue()));
        return children;
    }

    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        if (type.isInstance(value)) return type.cast(value);
        if (!(value instanceof Map)) throw new DatabaseError("Can't convert " + value + " to " + type.getName()).toException();
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // A key with no public field throws here; Firebase logs a warning and skips it.
                Field field = type.getField(String.valueOf(e.getKey()));
                Object v = e.getValue();
                if (field.getType() == int.class || field.getType() == Integer.class) v = ((Number) v).intValue();
                else if (field.getType() == long.class || field.getType() == Long.class) v = ((Number) v).longValue();
                field.set(object, v);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseError(e.toString()).toException();
        }
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
