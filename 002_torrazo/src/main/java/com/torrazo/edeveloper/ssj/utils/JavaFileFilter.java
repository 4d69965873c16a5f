/*
 * Accepts names whose text after the last dot is java in any case; a name without a dot is
 * compared whole.
 */
package com.torrazo.edeveloper.ssj.utils;

import java.io.File;
import java.io.FilenameFilter;

class JavaFileFilter implements FilenameFilter
{

    /** Accept all .java files */
    public boolean accept(File dir, String name)
    {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        return (ext.compareToIgnoreCase("java") == 0);
    }
}
