package com.brabelia.query.join;

import com.brabelia.query.rewriter.QueryRewriter;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.Delete;
import com.brabelia.query.sql.lang.Update;

/**
 * Tells whether a command must be sent to its source: an update or delete whose criteria the
 * rewriter folded to false changes no row.
 */
public class CommandEvaluator {

    /**
     * @param command the command
     * @param changesOnly true when only the rows the command changes count
     */
    public boolean isSupported(Command command, boolean changesOnly) {
        if (!changesOnly) {
            return true;
        }
        if (command instanceof Update) {
            return !QueryRewriter.FALSE_CRITERIA.equals(((Update)command).getCriteria());
        }
        if (command instanceof Delete) {
            return !QueryRewriter.FALSE_CRITERIA.equals(((Delete)command).getCriteria());
        }
        return true;
    }
}
