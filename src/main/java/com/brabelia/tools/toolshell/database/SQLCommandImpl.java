package com.brabelia.tools.toolshell.database;

import com.brabelia.tools.ToolsPlugin;
import com.brabelia.tools.toolshell.parser.CommandIterator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the SQL commands. The command word is the SQL verb, so the whole typed line is run as
 * one statement on the shell's connection. A result set is printed as a table (column labels,
 * rows, row count), otherwise the update count; then the execution plan, if the statement gives
 * one.
 */
public abstract class SQLCommandImpl extends DatabaseConnectionCommandImpl {

    /**
     * @see com.brabelia.tools.toolshell.Command#executeCommand(Iterator)
     */
    public boolean executeCommand(Iterator argIter) {
        String sql = CommandIterator.wordsToString(argIter);
        DatabaseConnectionContext dcContext = getDatabaseConnectionContext();
        Connection connection;
        try {
            connection = dcContext.getConnection();
        } catch (SQLException e) {
            return true; // already reported by the connection context
        } catch (ClassNotFoundException e) {
            return true; // already reported by the connection context
        }
        if (connection == null) {
            printlnError(NOT_CONNECTED_ERROR_STRING);
            return true;
        }

        try {
            Statement stmt = dcContext.getStatement();
            if (stmt.execute(sql)) {
                printResults(stmt.getResultSet());
            } else {
                printlnVerbose(ToolsPlugin.Util.getString("SQLCommandImpl.update_count", //$NON-NLS-1$
                                                          String.valueOf(stmt.getUpdateCount())));
            }
            printExecutionPlan(stmt);
        } catch (SQLException e) {
            printlnSQLException(e);
        }
        return true;
    }

    /**
     * Prints the rows under the column labels, each column as wide as its widest value.
     */
    protected void printResults(ResultSet results) throws SQLException {
        ResultSetMetaData metadata = results.getMetaData();
        int columns = metadata.getColumnCount();
        String[] labels = new String[columns];
        int[] widths = new int[columns];
        for (int i = 0; i < columns; i++) {
            labels[i] = metadata.getColumnLabel(i + 1);
            widths[i] = labels[i].length();
        }
        List rows = new ArrayList();
        while (results.next()) {
            String[] row = new String[columns];
            for (int i = 0; i < columns; i++) {
                row[i] = String.valueOf(results.getString(i + 1));
                widths[i] = Math.max(widths[i], row[i].length());
            }
            rows.add(row);
        }
        results.close();

        String[] rules = new String[columns];
        for (int i = 0; i < columns; i++) {
            rules[i] = pad("", widths[i], '-'); //$NON-NLS-1$
        }
        printlnVerbose(line(labels, widths));
        printlnVerbose(line(rules, widths));
        for (Iterator iter = rows.iterator(); iter.hasNext();) {
            printlnVerbose(line((String[])iter.next(), widths));
        }
        printlnVerbose(ToolsPlugin.Util.getString("SQLCommandImpl.row_count", String.valueOf(rows.size()))); //$NON-NLS-1$
    }

    private static String line(String[] values, int[] widths) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            text.append(i == values.length - 1 ? values[i] : pad(values[i], widths[i] + 2, ' '));
        }
        return text.toString();
    }

    private static String pad(String value, int width, char fill) {
        StringBuffer text = new StringBuffer(value);
        while (text.length() < width) {
            text.append(fill);
        }
        return text.toString();
    }

}
