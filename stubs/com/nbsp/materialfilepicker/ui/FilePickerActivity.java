// Stand-in for Material File Picker's FilePickerActivity: lists external storage through the
// FileFilter given as extra "arg_filter" (folders first, then files, by name), opens a folder
// when it is clicked ("../" goes back up), and returns a clicked file's absolute path as extra
// "result_file_path" with RESULT_OK. Leaving it with back returns RESULT_CANCELED. Extra
// "arg_closeable" is accepted; back always closes it here.
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilePickerActivity extends Activity {
    private static final String ARG_FILTER = "arg_filter";
    private static final String RESULT_FILE_PATH = "result_file_path";
    private static final String UP = "../";

    private final List<File> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private FileFilter filter;
    private File root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable extra = getIntent().getSerializableExtra(ARG_FILTER);
        filter = extra instanceof FileFilter ? (FileFilter) extra : file -> true;
        root = Environment.getExternalStorageDirectory();

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(shown.get(position)));
        setContentView(list);

        setResult(RESULT_CANCELED);
        show(root);
    }

    private void open(File file) {
        if (file.isDirectory()) {
            show(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getAbsolutePath()));
            finish();
        }
    }

    private void show(File dir) {
        setTitle(dir.getAbsolutePath());
        shown.clear();
        adapter.clear();
        if (!dir.equals(root) && dir.getParentFile() != null) {
            shown.add(dir.getParentFile());
            adapter.add(UP);
        }
        File[] files = dir.listFiles(filter);
        if (files != null) {
            Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
            for (File f : files) {
                shown.add(f);
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
