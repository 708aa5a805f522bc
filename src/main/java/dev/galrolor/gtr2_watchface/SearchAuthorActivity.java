/*
 * Queries Firestore once in onCreate for GTR2_WatchFaces documents whose author equals the saved
 * name, and fills the list when the query succeeds. A tap saves the chosen WatchFace as JSON under
 * WATCH_FACE and starts WatchFaceActivity. The face therefore travels through preferences, not
 * through the intent.
 */
package dev.galrolor.gtr2_watchface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import app.common.data.PrefsManager;
import app.common.data.WatchFace;

import java.util.ArrayList;
import java.util.List;

// Lists the watch faces of the author saved under AUTHOR_NAME; a picked one opens its page
public class SearchAuthorActivity extends AppCompatActivity {

    /**
     * Replaced wholesale on success; the adapter is refilled in the same order, so a row's
     * position indexes this list.
     */
    private List<WatchFace> watchFaces = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any getInstance call below, which would otherwise return null.
        PrefsManager.init(getApplicationContext());
        ListView listView = new ListView(this);
        setContentView(listView);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrefsManager.getInstance().saveObject("WATCH_FACE", watchFaces.get(position));
                startActivity(new Intent(SearchAuthorActivity.this, WatchFaceActivity.class));
            }
        });

        // AUTHOR_NAME is read once here; a later change only shows after a new onCreate.
        String author = PrefsManager.getInstance().getString("AUTHOR_NAME", "");
        // Only a success listener is attached, so a failed query leaves the list empty.
        FirebaseFirestore.getInstance().collection("GTR2_WatchFaces").whereEqualTo("author", author).get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        watchFaces = snapshot.toObjects(WatchFace.class);
                        adapter.clear();
                        for (WatchFace watchFace : watchFaces) {
                            adapter.add(watchFace.getId());
                        }
                    }
                });
    }
}
