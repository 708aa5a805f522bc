// Stand-in for Firebase Firestore's QuerySnapshot: the documents a query found, turned into
// objects of a class with Gson.
package com.google.firebase.firestore;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuerySnapshot {
    private static final Gson GSON = new Gson();
    private final List<Map<String, Object>> documents;

    QuerySnapshot(List<Map<String, Object>> documents) {
        this.documents = documents;
    }

    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> objects = new ArrayList<>(documents.size());
        for (Map<String, Object> fields : documents) {
            objects.add(GSON.fromJson(GSON.toJsonTree(fields), clazz));
        }
        return objects;
    }
}
