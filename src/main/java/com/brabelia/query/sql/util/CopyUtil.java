package com.brabelia.query.sql.util;

import com.brabelia.query.sql.LanguageObject;

import java.util.Iterator;
import java.util.List;

/**
 * Copies of language objects.
 */
public class CopyUtil {

    private CopyUtil() {
    }

    /**
     * Adds a clone of each object of the source list to the target list.
     */
    public static void deepCopy(List source, List target) {
        for (Iterator i = source.iterator(); i.hasNext();) {
            target.add(((LanguageObject)i.next()).clone());
        }
    }
}
