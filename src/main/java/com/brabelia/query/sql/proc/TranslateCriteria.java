package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * TRANSLATE [predicate] CRITERIA [ON (element, ...)] [WITH (element = expression, ...)]: the
 * criteria of the command that started the update procedure, with the view's elements mapped
 * to the expressions given (or to the elements they are defined by).
 */
public class TranslateCriteria extends Criteria {

    private CriteriaSelector selector;
    private List translations;

    public TranslateCriteria(CriteriaSelector selector, List translations) {
        this.selector = selector;
        this.translations = translations;
    }

    public CriteriaSelector getSelector() {
        return this.selector;
    }

    public boolean hasTranslations() {
        return translations != null && !translations.isEmpty();
    }

    /** The WITH mappings: CompareCriteria element = expression. */
    public List getTranslations() {
        return this.translations;
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        return new TranslateCriteria((CriteriaSelector)selector.clone(), translations == null ? null : new ArrayList(cloneList(translations)));
    }
}
