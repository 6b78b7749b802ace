// Stand-in for Cloud Firestore's Query (not served here): filters over one in-memory collection,
// results in document-id order (or by the range field first), answered through Tasks.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Filter> filters;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, Collections.<Filter>emptyList(), -1);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return with(new Filter(field, false, FirebaseFirestore.toStored(value)));
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Invalid Query. Null only supports comparisons via"
                    + " whereEqualTo() and whereNotEqualTo().");
        }
        for (Filter filter : filters) {
            if (filter.range && !filter.field.equals(field)) {
                throw new IllegalArgumentException("Invalid Query. All where filters with an"
                        + " inequality must be on the same field. But you have inequality filters"
                        + " on '" + filter.field + "' and '" + field + "'");
            }
        }
        return with(new Filter(field, true, FirebaseFirestore.toStored(value)));
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException(
                    "Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, collectionPath, filters, limit);
    }

    /**
     * The task is already complete when it is returned, unlike Firestore, whose get() completes
     * later once the server or the cache answers.
     */
    public Task<QuerySnapshot> get() {
        String rangeField = null;
        for (Filter filter : filters) {
            if (filter.range) {
                rangeField = filter.field;
            }
        }
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : firestore.readAll(collectionPath).entrySet()) {
            if (matches(doc.getValue())) {
                matches.add(new QueryDocumentSnapshot(doc.getKey(), doc.getValue()));
            }
        }
        if (rangeField != null) {
            final String field = rangeField;
            // stable sort: equal values stay in id order
            Collections.sort(matches, (a, b) -> FirebaseFirestore.compare(a.get(field), b.get(field)));
        }
        if (limit >= 0 && matches.size() > limit) {
            matches = new ArrayList<>(matches.subList(0, (int) limit));
        }
        return Tasks.forResult(new QuerySnapshot(matches));
    }

    private boolean matches(Map<String, Object> data) {
        for (Filter filter : filters) {
            // A dotted field such as "a.b" is looked up as one top-level key here, whereas
            // Firestore reads it as the nested field b inside map a.
            if (!data.containsKey(filter.field)) {
                return false;
            }
            Object value = data.get(filter.field);
            if (filter.range) {
                Integer order = value == null ? null : FirebaseFirestore.compare(value, filter.value);
                if (order == null || order < 0) {
                    return false;
                }
            } else if (!FirebaseFirestore.valuesEqual(value, filter.value)) {
                return false;
            }
        }
        return true;
    }

    private Query with(Filter filter) {
        if (filter.field == null || filter.field.isEmpty()) {
            throw new IllegalArgumentException("Invalid field path. Provided path must not be empty.");
        }
        List<Filter> more = new ArrayList<>(filters);
        more.add(filter);
        return new Query(firestore, collectionPath, more, limit);
    }

    private static final class Filter {
        final String field;
        final boolean range;
        final Object value;

        Filter(String field, boolean range, Object value) {
            this.field = field;
            this.range = range;
            this.value = value;
        }
    }
}
