/*
 * Drives the shell by typing lines into it and checks what it prints, and reads table t straight
 * over JDBC to see what the commands left behind. Before each test, setUp makes an H2 file
 * database in the test's scratch directory with an empty table t. The helper type builds a shell
 * and feeds it the lines. Callers close the shell before reading output().
 */
package com.brabelia.tools.toolshell.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.dqp.tools.mmshell.MMShell;
import com.brabelia.dqp.tools.mmshell.ShellTestSupport;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The shell's SQL and connection commands, typed into a shell started on a scratch copy of the
 * sample configuration, against an H2 file database.
 */
public class SQLCommandsTest extends ShellTestSupport {

    /**
     * H2 file URL that is shared by the shell's connect commands and by the direct reads in ids().
     */
    private String url;

    @BeforeEach
    void setUp() throws Exception {
        // H2 creates the file database the first time this URL is opened, so each test starts from
        // a new, empty t.
        url = "jdbc:h2:" + dir.resolve("db");
        try (Connection c = DriverManager.getConnection(url)) {
            c.createStatement().execute("create table t (id int primary key, name varchar(20))");
        }
    }

    /**
     * The lines are joined with newlines plus a trailing one, so the last command is ended too;
     * the last constructor argument is the log level. The shell is returned still open.
     */
    private MMShell type(String... lines) throws Exception {
        MMShell shell = new MMShell(null, null, null, false, 0);
        shell.acceptCommands(new StringReader(String.join("\n", lines) + "\n"), false);
        return shell;
    }

    /**
     * Reads over a separate connection, so only changes that were committed or autocommitted show
     * up here.
     */
    private List<Integer> ids() throws Exception {
        List<Integer> ids = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url)) {
            ResultSet rs = c.createStatement().executeQuery("select id from t order by id");
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
        }
        return ids;
    }

    @Test
    void statementsPrintTheirRowsOrUpdateCounts() throws Exception {
        type("connect org.h2.Driver " + url,
             "insert into t values (1, 'it''s one'), (2, 'two  spaces'), (3, 'three')",
             "UPDATE t set name = 'deux' where id = 2",
             "delete from t where id = 3",
             "select id, name as \"The Name\" from t order by id").close();
        String text = output();
        // Three rows inserted by one statement, then the update and the delete of one row each.
        assertTrue(text.contains("3 row(s) affected\n1 row(s) affected\n1 row(s) affected\n"), text);
        // Columns are as wide as their header or widest value, the quoted '' prints as ', and row
        // 3 is gone.
        assertTrue(text.contains("ID  The Name\n--  --------\n1   it's one\n2   deux\n2 row(s)\n"), text);
        // a plain JDBC statement gives no plan
        assertFalse(text.contains("Execution plan:"), text);
    }

    @Test
    void autocommitOffKeepsChangesUntilCommit() throws Exception {
        type("connect org.h2.Driver " + url,
             "autocommit off", "insert into t values (1, 'rolled back')", "disconnect",
             "connect org.h2.Driver " + url,
             "autocommit off", "insert into t values (2, 'committed')", "commit",
             "autocommit on", "insert into t values (3, 'on its own')", "disconnect",
             "disconnect").close();
        // Row 1 was never committed before its disconnect, row 2 was committed, and row 3 went in
        // with autocommit on.
        assertEquals(List.of(2, 3), ids());
        String text = output();
        // Only the final disconnect, with no connection left, prints this; the count is the number
        // of split pieces minus one.
        assertEquals(1, text.split("Not connected to a database", -1).length - 1, text);
    }

    @Test
    void aStatementWithAnErrorPrintsItsMessage() throws Exception {
        type("connect org.h2.Driver " + url, "select * from nosuch", "echo still running").close();
        String text = output();
        assertTrue(text.contains("Table \"NOSUCH\" not found"), text);
        assertTrue(text.contains("still running"), text);
        // At log level 0 an error prints only its message, without stack trace lines.
        assertFalse(text.contains("\tat org.h2."), text);
        // log level 2 also prints its stack trace
        MMShell shell = new MMShell(null, null, null, false, 2);
        shell.acceptCommands(new StringReader("connect org.h2.Driver " + url + "\nselect * from nosuch\n"), false);
        shell.close();
        assertTrue(output().contains("\tat org.h2."), output());
    }

    @Test
    void aPlanPrintsAsIndentedText() throws Exception {
        // The type becomes a heading line, the other entries are indented one step under it, and
        // the children are printed one step deeper.
        Map access = Map.of("type", "Access", "modelName", "src", "sql", "SELECT id FROM t");
        Map plan = Map.of("type", "Project", "select", "id", "children", List.of(access));
        // The proxy answers getPlanDescription with the plan map and every other method with null.
        java.sql.Statement stmt = (java.sql.Statement) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {com.brabelia.jdbc.api.Statement.class},
            (proxy, method, args) -> method.getName().equals("getPlanDescription") ? plan : null);
        MMShell shell = type();
        ((DatabaseConnectionCommandImpl) shell.getCommands().get("select")).printExecutionPlan(stmt);
        shell.close();
        assertTrue(output().contains("\nExecution plan:\nProject\n    select: id\n    Access\n"
                                     + "        modelName: src\n        sql: SELECT id FROM t\n"), output());
    }
}
