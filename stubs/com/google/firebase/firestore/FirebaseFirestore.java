// Stand-in for Firebase Firestore's FirebaseFirestore: the server can't be had, so this is an
// in-memory store shared by the whole process (collection name -> document id -> fields).
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    // Guarded by itself.
    final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    Map<String, Map<String, Object>> documents(String collectionPath) {
        return collections.computeIfAbsent(collectionPath, name -> new LinkedHashMap<>());
    }
}
