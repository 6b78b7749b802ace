// Stand-in for Cloud Firestore's FirebaseFirestore (not served here): one in-memory database per
// process, collections of documents whose field values keep their types (numbers as Long/Double).
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;
import com.google.firebase.Timestamp;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static Application process;
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    // collection path -> document id -> fields; ids sorted, Firestore's default result order
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final Random random = new SecureRandom();

    private FirebaseFirestore() {
    }

    /**
     * Documents live only in this object, so a new Application starts with none, unlike Firestore,
     * whose documents are kept by the backend beyond the process; there is also no check that a
     * FirebaseApp was initialized, which the real getInstance needs.
     */
    public static synchronized FirebaseFirestore getInstance() {
        // A new process (here, a new Application) starts with a fresh project.
        if (instance == null || process != ActivityThread.currentApplication()) {
            instance = new FirebaseFirestore();
            process = ActivityThread.currentApplication();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        List<String> segments = segments(collectionPath);
        if (segments.size() % 2 == 0) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references"
                    + " must have an odd number of segments, but " + String.join("/", segments)
                    + " has " + segments.size());
        }
        return new CollectionReference(this, String.join("/", segments));
    }

    // ---- paths ----

    static List<String> segments(String path) {
        if (path == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        if (path.contains("//")) {
            throw new IllegalArgumentException(
                    "Invalid path (" + path + "). Paths must not contain // in them.");
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    String newId() {
        StringBuilder id = new StringBuilder();
        synchronized (random) {
            for (int i = 0; i < 20; i++) {
                id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
            }
        }
        return id.toString();
    }

    // ---- the store ----

    synchronized Map<String, Object> read(String collectionPath, String id) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        Map<String, Object> data = docs == null ? null : docs.get(id);
        return data == null ? null : copyMap(data);
    }

    /** Every document of a collection, in id order, as copies. */
    synchronized Map<String, Map<String, Object>> readAll(String collectionPath) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        if (docs != null) {
            for (Map.Entry<String, Map<String, Object>> doc : docs.entrySet()) {
                result.put(doc.getKey(), copyMap(doc.getValue()));
            }
        }
        return result;
    }

    synchronized void write(String collectionPath, String id, Map<String, Object> data, boolean merge) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        if (docs == null) {
            docs = new TreeMap<>();
            collections.put(collectionPath, docs);
        }
        Map<String, Object> old = docs.get(id);
        if (merge && old != null) {
            mergeInto(old, data);
        } else {
            docs.put(id, copyMap(data));
        }
    }

    /** Sets the given fields of an existing document; false when there is no such document. */
    synchronized boolean update(String collectionPath, String id, Map<String, Object> fields) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        Map<String, Object> old = docs == null ? null : docs.get(id);
        if (old == null) {
            return false;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            old.put(field.getKey(), copy(field.getValue()));
        }
        return true;
    }

    synchronized void delete(String collectionPath, String id) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        if (docs != null) {
            docs.remove(id);
        }
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> field : source.entrySet()) {
            Object old = target.get(field.getKey());
            if (old instanceof Map && field.getValue() instanceof Map) {
                mergeInto((Map<String, Object>) old, (Map<String, Object>) field.getValue());
            } else {
                target.put(field.getKey(), copy(field.getValue()));
            }
        }
    }

    // ---- values ----

    /** What a document holds for a value the app writes: maps and objects become field maps. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toFields(Object data) {
        if (data == null) {
            throw new NullPointerException("Provided data must not be null.");
        }
        Object stored = toStored(data);
        if (!(stored instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map or a suitable"
                    + " object (found " + data.getClass().getName() + ")");
        }
        return (Map<String, Object>) stored;
    }

    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double || value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        // Characters and enums are stored by toString() here, unlike Firestore's mapper, which
        // rejects a Character and writes an enum by its name().
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        // A Date stays a Date and reads back as one, whereas Firestore stores it as a Timestamp
        // and returns a Timestamp.
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type become strings through String.valueOf, whereas Firestore
                // rejects maps with keys that are not Strings.
                map.put(String.valueOf(entry.getKey()), toStored(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(toStored(element));
            }
            return list;
        }
        // Arrays become lists here, while Firestore's mapper rejects arrays and asks for Lists
        // instead.
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toStored(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof Number) {
            throw new IllegalArgumentException("Numbers of type "
                    + value.getClass().getSimpleName() + " are not supported");
        }
        return beanToMap(value);
    }

    /** An object's properties by their getters: getX() and isX() give field "x". */
    private static Map<String, Object> beanToMap(Object bean) {
        // Only public getters are read, with public fields and annotations such as @Exclude and
        // @PropertyName ignored, all of which Firestore's mapper takes into account.
        Method[] methods = bean.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Method method : methods) {
            String methodName = method.getName();
            int prefix = methodName.startsWith("get") ? 3 : methodName.startsWith("is") ? 2 : 0;
            if (prefix == 0 || methodName.length() == prefix || method.getParameterCount() != 0
                    || Modifier.isStatic(method.getModifiers())
                    || method.getReturnType() == void.class
                    || method.getDeclaringClass() == Object.class) {
                continue;
            }
            try {
                method.setAccessible(true);
                fields.put(propertyName(methodName, prefix), toStored(method.invoke(bean)));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize object. " + e.getCause(), e);
            }
        }
        return fields;
    }

    static String propertyName(String methodName, int prefixLength) {
        String rest = methodName.substring(prefixLength);
        return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
    }

    private static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) {
            return copyMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<?>) value) {
                copy.add(copy(element));
            }
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** Firestore equality: numbers by value, dates and timestamps by instant. */
    static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        Integer order = compare(a, b);
        if (order != null) {
            return order == 0;
        }
        return a.equals(b);
    }

    /** Order of two values of the same kind, or null when Firestore would not compare them. */
    static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Long && b instanceof Long) {
                return Long.compare((Long) a, (Long) b);
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        Long ta = instant(a);
        Long tb = instant(b);
        if (ta != null && tb != null) {
            return Long.compare(ta, tb);
        }
        return null;
    }

    private static Long instant(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toDate().getTime();
        }
        return null;
    }
}
