package com.brabelia.query.rewriter;

import com.brabelia.api.exception.query.QueryValidatorException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;

import java.util.List;

/**
 * Rewrites the subqueries of the command that started an update procedure, before the
 * procedure's statements read its criteria.
 */
public class SubqueryRewriter {

    private SubqueryRewriter() {
    }

    public static void rewriteSubquery(CreateUpdateProcedureCommand procedure, Command userCommand, QueryMetadataInterface metadata)
        throws QueryValidatorException {
        if (userCommand == null) {
            return;
        }
        List subCommands = userCommand.getSubCommands();
        for (int i = 0; i < subCommands.size(); i++) {
            subCommands.set(i, QueryRewriter.rewriteTree((Command)subCommands.get(i), null, metadata, null));
        }
    }
}
