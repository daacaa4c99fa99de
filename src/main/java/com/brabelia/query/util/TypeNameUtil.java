package com.brabelia.query.util;

import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.sql.symbol.Expression;

import java.util.List;

/**
 * The type names of a list of symbols, as tuple sources record them.
 */
public class TypeNameUtil {

    private TypeNameUtil() {
    }

    public static String[] getTypeNames(List expressions) {
        String[] names = new String[expressions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = DataTypeManager.getDataTypeName(((Expression)expressions.get(i)).getType());
        }
        return names;
    }
}
