package com.brabelia.core.util;

/**
 * Helpers about file names.
 */
public class FileUtils {

    public interface Constants {
        String FILE_EXTENSION_SEPARATOR = "."; //$NON-NLS-1$
    }

    /**
     * @param fileName a file name, e.g. "Banking.erx"
     * @return the name without its last extension, e.g. "Banking"; the name itself if it has none
     */
    public static String getFilenameWithoutExtension(String fileName) {
        int dot = fileName.lastIndexOf(Constants.FILE_EXTENSION_SEPARATOR);
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
