/*
 * Deletes a single file or a whole directory tree, logging a warning and throwing IOException when
 * something cannot be removed.
 */
package com.valvanix.dac_core.util;

import com.valvanix.dac_core.log.Logger;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("unused")
public class FileUtils {
    private static final String TAG = FileUtils.class.getName();

    /**
     * Works depth-first: children are removed before their directory, because a non-empty
     * directory cannot be deleted. A null argument does nothing, and the first failure stops the
     * walk, leaving entries already deleted gone.
     */
    public static void deleteRecursively(File part_or_file) throws IOException {
        if (part_or_file != null) {
            if (part_or_file.isDirectory()) {
                File[] children = part_or_file.listFiles();
                // null when the directory cannot be listed
                if (children == null) {
                    throw new IOException("Cannot list directory: " + part_or_file);
                }
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
            if (!part_or_file.delete()) {
                String errorMsg = "Nie mogłem usunąć pliku : " + part_or_file;
                Logger.warn(TAG, errorMsg, null);
                throw new IOException(errorMsg);
            }
        }
    }
}
