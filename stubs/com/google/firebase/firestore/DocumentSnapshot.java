// Stand-in for Cloud Firestore's DocumentSnapshot (not served here): the fields of one document
// as read; toObject fills an object through its no-argument constructor and setters.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;
import com.google.firebase.Timestamp;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data; // null when the document does not exist

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    @Nullable
    public Object get(String field) {
        // Keys are matched whole: "a.b" finds no nested value here, where Firestore reads it as a
        // path into map a.
        return data == null ? null : data.get(field);
    }

    @Nullable
    public String getString(String field) {
        return typed(field, String.class);
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Date getDate(String field) {
        Object value = get(field);
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toDate();
        }
        return typed(field, Date.class);
    }

    public Timestamp getTimestamp(String field) {
        Object value = get(field);
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        return typed(field, Timestamp.class);
    }

    public <T> T toObject(Class<T> valueType) {
        // The id is not passed on, so @DocumentId properties stay unset, unlike Firestore, which
        // fills them with the document's id.
        return data == null ? null : toBean(data, valueType);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }

    // ---- fields to object ----

    private static <T> T toBean(Map<String, Object> fields, Class<T> type) {
        T bean;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. " + e, e);
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            setProperty(bean, field.getKey(), field.getValue());
        }
        return bean;
    }

    /** Sets property "x" through setX(..), or a public field x; unknown fields are skipped. */
    private static void setProperty(Object bean, String name, Object value) {
        // @PropertyName and @Exclude are not read here, unlike Firestore's mapper, so names map
        // only by spelling.
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            for (Method method : bean.getClass().getMethods()) {
                if (method.getName().equals(setter) && method.getParameterCount() == 1
                        && !Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    method.invoke(bean, convert(value, method.getParameterTypes()[0], name));
                    return;
                }
            }
            Field field = bean.getClass().getField(name);
            if (!Modifier.isStatic(field.getModifiers())) {
                field.set(bean, convert(value, field.getType(), name));
            }
        } catch (NoSuchFieldException e) {
            // like the SDK: a field the class has no property for is left out
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not deserialize object. " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not deserialize object. " + e, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Class<?> type, String name) {
        if (value == null) {
            if (type.isPrimitive()) {
                throw new RuntimeException("Could not deserialize object. Field '" + name
                        + "' is null and cannot be set on a " + type.getName());
            }
            return null;
        }
        if (type == int.class || type == Integer.class) {
            // intValue() wraps: a stored 4294967297 becomes 1, where Firestore throws for values
            // outside the int range.
            return number(value, name, type).intValue();
        }
        if (type == long.class || type == Long.class) {
            return number(value, name, type).longValue();
        }
        if (type == double.class || type == Double.class) {
            return number(value, name, type).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return number(value, name, type).floatValue();
        }
        if (type == boolean.class) {
            type = Boolean.class;
        }
        if (type == Date.class && value instanceof Timestamp) {
            return ((Timestamp) value).toDate();
        }
        if (type == Timestamp.class && value instanceof Date) {
            return new Timestamp((Date) value);
        }
        // A List is handed over as stored, since generic element types are not seen, where
        // Firestore converts each element.
        if (type.isInstance(value)) {
            return value;
        }
        if (value instanceof Map && !type.isInterface() && !type.isPrimitive()
                && !type.getName().startsWith("java.")) {
            return toBean((Map<String, Object>) value, type);
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + type.getSimpleName()
                + " (found in field '" + name + "')");
    }

    private static Number number(Object value, String name, Class<?> type) {
        if (value instanceof Number) {
            return (Number) value;
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + type.getSimpleName()
                + " (found in field '" + name + "')");
    }
}
