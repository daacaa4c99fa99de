package com.brabelia.query.sql.util;

import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.QueryCommand;

import java.util.Collections;
import java.util.List;

/**
 * Finds the subqueries of a command.
 */
public class SubqueryUtil {

    /** @return the subqueries of the command's FROM clause ({@link com.brabelia.query.sql.lang.SubqueryFromClause}s) */
    public static List getArrayTables(QueryCommand command) {
        return command instanceof Query && ((Query)command).getFrom() != null
            ? GroupCollector.getSubqueryGroups(((Query)command).getFrom()) : Collections.EMPTY_LIST;
    }
}
