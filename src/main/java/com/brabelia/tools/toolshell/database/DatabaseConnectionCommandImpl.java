package com.brabelia.tools.toolshell.database;

import com.brabelia.jdbc.api.DefaultDisplayHelper;
import com.brabelia.jdbc.api.TextOutputVisitor;
import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.CommandImpl;

import java.sql.Statement;

/**
 * <code>DatabaseConnectionCommandImpl</code> extends {@link com.brabelia.tools.toolshell.CommandImpl}
 * to provide an implementation to collect all the commands related to jdbc.
 * All of them share the single connection context held by the shell.
 */
public abstract class DatabaseConnectionCommandImpl extends CommandImpl {
    
    public static final String NOT_CONNECTED_ERROR_STRING = ToolsPlugin.Util.getString("DatabaseConnectionCommandImpl.error_not_connected"); //$NON-NLS-1$
    public static final String CATEGORY_QUERY = "Query"; //$NON-NLS-1$

    /**
     * Construct a DatabaseConnectionCommandImpl.
     */
    public DatabaseConnectionCommandImpl() {
        super();
    }
    
    public DatabaseConnectionContext getDatabaseConnectionContext(){
        // Every command gets the same context from the shell, so connection state is shared
        // between commands.
        return toolShell.getDatabaseConnectionContext();
    }

    /**
     * Print an execution plan if any are present on the provided statement
     * (if it is assignable to the JDBC-enhanced "Statement" interface)
     */
    protected void printExecutionPlan(Statement stmt) {
        // Plain JDBC statements carry no plan. Only the extended Statement type is checked.
        if(!(stmt instanceof com.brabelia.jdbc.api.Statement)) {
            return;
        }
        
        com.brabelia.jdbc.api.Statement msStmt = (com.brabelia.jdbc.api.Statement)stmt;
        if ( msStmt.getPlanDescription() == null ) {
            return;
        }
        // We have an execution plan
        TextOutputVisitor planVisitor =
            new TextOutputVisitor(new DefaultDisplayHelper(), 4);
        planVisitor.visit(msStmt.getPlanDescription());

        // A blank line and a header separate the plan from the query output.
        printlnVerbose(""); //$NON-NLS-1$
        printlnVerbose(ToolsPlugin.Util.getString("DatabaseConnectionCommandImpl.plan_header")); //$NON-NLS-1$
        printlnVerbose(planVisitor.getText());
    }

	public String getHelpCategory() {
		return CATEGORY_QUERY;
	}

}
