/*
 * Fills in each visited reference with the expression the map holds for it.
 */
package com.brabelia.query.sql.navigator;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.util.ReferenceMap;

/**
 * Gives each visited parameter reference its value from a {@link ReferenceMap}.
 */
public class ReferenceReplacer extends LanguageVisitor {

    private ReferenceMap references;

    public ReferenceReplacer(ReferenceMap references) {
        this.references = references;
    }

    public void visit(Reference reference) {
        Expression value = references.getValue(reference);
        // Null means the map has no value; a value that is the very same object as the reference
        // is skipped so it never points at itself.
        if (value != null && value != reference) {
            reference.setExpression(value);
        }
    }
}
