// Stand-in for Firebase Firestore's DocumentReference: one document of the in-memory store.
// set() replaces its fields; update() changes one field of an existing document, where a
// FieldValue.increment(n) adds n to the stored number (a missing field counts as 0).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public Task<Void> set(Map<String, Object> data) {
        synchronized (firestore.collections) {
            firestore.documents(collectionPath).put(id, new LinkedHashMap<>(data));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value) {
        synchronized (firestore.collections) {
            Map<String, Object> fields = firestore.documents(collectionPath).get(id);
            if (fields == null) {
                return Tasks.forException(new IllegalStateException(
                        "No document to update: " + collectionPath + "/" + id));
            }
            if (value instanceof FieldValue) {
                fields.put(field, ((FieldValue) value).applyTo(fields.get(field)));
            } else {
                fields.put(field, value);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> copy = null;
        synchronized (firestore.collections) {
            Map<String, Object> fields = firestore.documents(collectionPath).get(id);
            if (fields != null) {
                copy = new LinkedHashMap<>(fields);
            }
        }
        return Tasks.forResult(new DocumentSnapshot(copy));
    }
}
