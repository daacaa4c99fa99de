package com.brabelia.query.relate;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.Function;

/**
 * The kind of a criteria of a relate's mapping class: 1 (target wrapper) when it calls
 * relatetarget(...), else 0 (source wrapper).
 */
public class WrapperKind {

    public static short getWrapperType(Criteria criteria) {
        final short[] type = {0};
        PreOrderNavigator.doVisit(criteria, new LanguageVisitor() {
            public void visit(Function function) {
                if (function.getName().equalsIgnoreCase("relatetarget")) { //$NON-NLS-1$
                    type[0] = 1;
                }
            }
        });
        return type[0];
    }
}
