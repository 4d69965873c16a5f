/*
 * Stand-in for the SOAP runtime's tool output: generated files go under one folder.
 */
package org.idoox.wasp.tools.common;

import java.io.File;

public class FileCompilerIO {

    private final File directory;

    public FileCompilerIO(String directory) {
        this.directory = new File(directory);
    }

    public File getDirectory() {
        return directory;
    }
}
