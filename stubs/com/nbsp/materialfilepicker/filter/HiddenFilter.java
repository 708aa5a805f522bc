// Stand-in for Material File Picker's HiddenFilter: leaves hidden files and folders out.
package com.nbsp.materialfilepicker.filter;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;

public class HiddenFilter implements FileFilter, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean accept(File file) {
        return !file.isHidden();
    }
}
