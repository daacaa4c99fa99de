package com.brabelia.modeler.core.validation.rules;

import java.util.Collection;

/**
 * Makes names valid and unique. A valid name starts with a letter, holds only letters, digits and
 * '_', and is at most {@link #getMaximumLength()} characters long.
 */
public class StringNameValidator {

    public static final int DEFAULT_MAXIMUM_LENGTH = 255;

    public int getMaximumLength() {
        return DEFAULT_MAXIMUM_LENGTH;
    }

    /**
     * Drops the leading characters that are not letters, replaces every other invalid character by
     * '_' and cuts the name to the maximum length.
     * @return the valid name, or null if the name is already valid or has no letter to start with
     */
    public String createValidName(String name) {
        if (name == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < name.length() && result.length() < getMaximumLength(); i++) {
            char c = name.charAt(i);
            if (Character.isLetter(c) || (result.length() > 0 && (Character.isDigit(c) || c == '_'))) {
                result.append(c);
            } else if (result.length() > 0) {
                result.append('_');
            }
        }
        return result.length() == 0 || result.toString().equals(name) ? null : result.toString();
    }

    /**
     * Appends the lowest number from 1 up that makes the name unique, cutting the name so that the
     * result keeps to the maximum length.
     * @param existingNames the names (Strings) already taken
     * @return the unique name, or null if the name is already unique
     */
    public String createUniqueName(String name, Collection existingNames) {
        if (!existingNames.contains(name)) {
            return null;
        }
        for (int i = 1;; i++) {
            String suffix = String.valueOf(i);
            String result = name.substring(0, Math.min(name.length(), getMaximumLength() - suffix.length())) + suffix;
            if (!existingNames.contains(result)) {
                return result;
            }
        }
    }

    /**
     * @return the valid (see {@link #createValidName(String)}) and unique name, or null if the name
     * is both already
     */
    public String createValidUniqueName(String name, Collection existingNames) {
        String valid = createValidName(name);
        String unique = createUniqueName(valid == null ? name : valid, existingNames);
        return unique != null ? unique : valid;
    }
}
