/*
 * Shows a layout resource in a dialog and flattens its inflated view tree into the public views
 * list. The list is built depth first, with each parent before its children. show applies the
 * cancelable field right before showing.
 */
package com.layout.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog showing a layout resource. After setContentLayout, {@link #views} holds every view of
 * that layout, the root first.
 */
public class LayoutDialog extends Dialog {

    public List<View> views = new ArrayList<>();
    /**
     * Read only in show, so a change takes effect at the next show.
     */
    public boolean cancelable;

    public LayoutDialog(Context context, int feature) {
        super(context);
        requestWindowFeature(feature);
    }

    public void setContentLayout(int layout) {
        setContentView(layout);
        // Cleared so a second setContentLayout call does not keep views from the previous layout.
        views.clear();
        ViewGroup content = findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            collect(content.getChildAt(i));
        }
    }

    private void collect(View view) {
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i));
            }
        }
    }

    @Override
    public void show() {
        setCancelable(cancelable);
        super.show();
    }
}
