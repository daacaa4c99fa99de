package com.brabelia.query.sql.util;

import com.brabelia.query.sql.lang.BetweenCriteria;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.ExistsCriteria;
import com.brabelia.query.sql.lang.InCriteria;
import com.brabelia.query.sql.lang.IsNullCriteria;
import com.brabelia.query.sql.lang.LikeCriteria;
import com.brabelia.query.sql.lang.NotCriteria;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.proc.CriteriaSelector;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.visitor.ExpressionMappingVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Translates the criteria of the command that started an update procedure (TRANSLATE
 * CRITERIA): keeps the predicates that the selector picks, and maps the elements named in the
 * WITH list to their expressions. Elements of the procedure's own groups, and those of the
 * expressions mapped to, are left as they are.
 */
public class CriteriaMappingVisitor extends ExpressionMappingVisitor {

    private final Collection groups;
    private CriteriaSelector selector;
    private final Map translations = new HashMap();
    private final List selected = new ArrayList();
    private final Set mappedElements = new HashSet();

    /**
     * @param groups the elements and groups registered with the procedure
     */
    public CriteriaMappingVisitor(Collection groups) {
        super(null);
        this.groups = groups;
    }

    public void setAttributes(CriteriaSelector selector) {
        this.selector = selector;
    }

    /**
     * @param translations the WITH list: CompareCriteria element = expression
     */
    public void setTranslations(List translations) {
        for (int i = 0; i < translations.size(); i++) {
            CompareCriteria mapping = (CompareCriteria)translations.get(i);
            this.translations.put(((ElementSymbol)mapping.getLeftExpression()).getShortCanonicalName(), mapping.getRightExpression());
        }
    }

    public Expression replaceExpression(Expression expression) {
        if (expression instanceof ElementSymbol && !groups.contains(expression) && !mappedElements.contains(expression)
            && (((ElementSymbol)expression).getGroupSymbol() == null || !groups.contains(((ElementSymbol)expression).getGroupSymbol()))) {
            Expression mapped = (Expression)translations.get(((ElementSymbol)expression).getShortCanonicalName());
            if (mapped != null) {
                Expression copy = (Expression)mapped.clone();
                mappedElements.addAll(ElementCollector.getElements(copy, false));
                return copy;
            }
        }
        return expression;
    }

    private void select(Criteria crit, int type) {
        if (selector != null && selector.getType() != CriteriaSelector.NO_TYPE && selector.getType() != type) {
            return;
        }
        if (selector != null && selector.hasElements()) {
            boolean applies = false;
            List elements = ElementCollector.getElements(crit, true);
            for (java.util.Iterator i = selector.getElements().iterator(); i.hasNext();) {
                applies |= elements.contains(i.next());
            }
            if (!applies) {
                return;
            }
        }
        selected.add(crit);
    }

    public void visit(CompareCriteria obj) {
        select(obj, obj.getOperator());
        super.visit(obj);
    }

    public void visit(LikeCriteria obj) {
        select(obj, CriteriaSelector.LIKE);
        super.visit(obj);
    }

    public void visit(InCriteria obj) {
        select(obj, CriteriaSelector.IN);
        super.visit(obj);
    }

    public void visit(IsNullCriteria obj) {
        select(obj, CriteriaSelector.IS_NULL);
        super.visit(obj);
    }

    public void visit(BetweenCriteria obj) {
        select(obj, CriteriaSelector.BETWEEN);
        super.visit(obj);
    }

    public void visit(SubquerySetCriteria obj) {
        select(obj, CriteriaSelector.IN);
        super.visit(obj);
    }

    public void visit(SubqueryCompareCriteria obj) {
        select(obj, obj.getOperator());
        super.visit(obj);
    }

    /** An EXISTS, of no type, is picked by a selector of no type alone. */
    public void visit(ExistsCriteria obj) {
        select(obj, -1);
    }

    /**
     * The selected predicates of the mapped criteria, joined by AND, OR and NOT as they are in it;
     * null when none was selected.
     */
    public Criteria getCriteria(Criteria mapped) {
        if (mapped instanceof NotCriteria) {
            Criteria part = getCriteria(((NotCriteria)mapped).getCriteria());
            return part == null ? null : new NotCriteria(part);
        }
        if (!(mapped instanceof CompoundCriteria)) {
            return selected.contains(mapped) ? mapped : null;
        }
        List parts = new ArrayList();
        for (Iterator i = ((CompoundCriteria)mapped).getCriteria().iterator(); i.hasNext();) {
            Criteria part = getCriteria((Criteria)i.next());
            if (part != null) {
                parts.add(part);
            }
        }
        if (parts.isEmpty()) {
            return null;
        }
        if (parts.size() == 1) {
            return (Criteria)parts.get(0);
        }
        return new CompoundCriteria(((CompoundCriteria)mapped).getOperator(), parts);
    }
}
