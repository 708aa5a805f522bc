// Stand-in for Material File Picker's CompositeFilter: accepts what all of its filters accept.
package com.nbsp.materialfilepicker.filter;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;

public class CompositeFilter implements FileFilter, Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<FileFilter> filters;

    public CompositeFilter(ArrayList<FileFilter> filters) {
        this.filters = new ArrayList<>(filters);
    }

    @Override
    public boolean accept(File file) {
        for (FileFilter filter : filters) {
            if (!filter.accept(file)) {
                return false;
            }
        }
        return true;
    }
}
