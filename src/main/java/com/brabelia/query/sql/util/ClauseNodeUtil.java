package com.brabelia.query.sql.util;

import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.proc.Block;
import com.brabelia.query.sql.proc.IfStatement;
import com.brabelia.query.sql.proc.Statement;
import com.brabelia.query.sql.proc.WhileStatement;

import java.util.List;

/**
 * Helpers for procedure blocks.
 */
public class ClauseNodeUtil {

    private ClauseNodeUtil() {
    }

    /**
     * The conditions of the IF and WHILE statements of a block, joined by AND; null when it has
     * none.
     */
    public static Criteria toCriteria(Block block) {
        Criteria result = null;
        List statements = block == null ? java.util.Collections.EMPTY_LIST : block.getStatements();
        for (int i = 0; i < statements.size(); i++) {
            Statement statement = (Statement)statements.get(i);
            if (statement instanceof IfStatement) {
                result = Criteria.combineCriteria(result, (Criteria)((IfStatement)statement).getCondition().clone());
            } else if (statement instanceof WhileStatement) {
                result = Criteria.combineCriteria(result, (Criteria)((WhileStatement)statement).getCondition().clone());
            }
        }
        return result;
    }
}
