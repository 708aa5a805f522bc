// Stand-in for Firebase Firestore's Query: the documents of one collection whose fields equal
// the given values, read from the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final Map<String, Object> equalities;

    Query(FirebaseFirestore firestore, String collectionPath, Map<String, Object> equalities) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.equalities = equalities;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new LinkedHashMap<>(equalities);
        more.put(field, value);
        return new Query(firestore, collectionPath, more);
    }

    public Task<QuerySnapshot> get() {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (firestore.collections) {
            for (Map<String, Object> fields : firestore.documents(collectionPath).values()) {
                if (matches(fields)) {
                    found.add(new LinkedHashMap<>(fields));
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }

    private boolean matches(Map<String, Object> fields) {
        for (Map.Entry<String, Object> wanted : equalities.entrySet()) {
            if (!fields.containsKey(wanted.getKey()) || !Objects.equals(fields.get(wanted.getKey()), wanted.getValue())) {
                return false;
            }
        }
        return true;
    }
}
