// Stand-in for Material File Picker's PatternFilter: keeps files whose name matches the pattern.
// With directoriesFilter false, folders are kept whatever their name, so the user can still open
// them; with true, folders must match the pattern too.
package com.nbsp.materialfilepicker.filter;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.regex.Pattern;

public class PatternFilter implements FileFilter, Serializable {
    private static final long serialVersionUID = 1L;

    private final Pattern pattern;
    private final boolean directoriesFilter;

    public PatternFilter(Pattern pattern, boolean directoriesFilter) {
        this.pattern = pattern;
        this.directoriesFilter = directoriesFilter;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory() && !directoriesFilter) {
            return true;
        }
        return pattern.matcher(file.getName()).matches();
    }
}
