package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Clause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The selector of HAS and TRANSLATE criteria: [predicate] CRITERIA [ON (element, ...)].
 * {@link #getType()}: 0 any criteria, 1-6 a comparison with that operator, 7 LIKE, 8 IN,
 * 9 IS NULL, 10 BETWEEN.
 */
public class CriteriaSelector extends Clause {

    public static final int NO_TYPE = 0;
    public static final int LIKE = 7;
    public static final int IN = 8;
    public static final int IS_NULL = 9;
    public static final int BETWEEN = 10;

    private int type;
    private List elements = new ArrayList();

    public CriteriaSelector(int type, List elements) {
        this.type = type;
        this.elements = elements;
    }

    public int getType() {
        return this.type;
    }

    public boolean hasElements() {
        return !elements.isEmpty();
    }

    public Collection getElements() {
        return this.elements;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        return new CriteriaSelector(type, cloneList(elements));
    }
}
