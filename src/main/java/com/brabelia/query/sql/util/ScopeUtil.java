/*
 * Builds a Scope from a block's DECLARE statements in statement order. Each declared variable is
 * typed from its declared type name and given a TempMetadataID before being added. This changes
 * the ElementSymbol held by the declaration itself.
 */
package com.brabelia.query.sql.util;

import java.util.Iterator;

import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.metadata.TempMetadataID;
import com.brabelia.query.sql.proc.Block;
import com.brabelia.query.sql.proc.DeclareStatement;
import com.brabelia.query.sql.scope.Scope;
import com.brabelia.query.sql.symbol.ElementSymbol;

/**
 * Makes the scope of a procedure block.
 */
public class ScopeUtil {

    private ScopeUtil() {
    }

    /**
     * @return a scope holding the variables that the block declares, typed after their
     * declarations
     */
    public static Scope createScope(Block block) {
        Scope scope = new Scope();
        // Only the block's direct statements are scanned, so declarations inside nested statements
        // are not added.
        for (Iterator i = block.getStatements().iterator(); i.hasNext();) {
            Object statement = i.next();
            if (statement instanceof DeclareStatement) {
                DeclareStatement declare = (DeclareStatement)statement;
                ElementSymbol variable = declare.getVariable();
                // The type name is lower-cased before lookup, so "INTEGER" and "integer" find the
                // same class.
                variable.setType(DataTypeManager.getDataTypeClass(declare.getVariableType().toLowerCase()));
                // The type must be set first, because the metadata ID is built from getType().
                variable.setMetadataID(new TempMetadataID(variable.getName(), variable.getType()));
                scope.addSymbol(variable);
            }
        }
        return scope;
    }
}
