package com.brabelia.dqp.tools.mmshell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * For the tests that start shells: a scratch copy of the shipped sample configuration that the
 * shells start on, their captured output and the lines typed into them.
 */
public abstract class ShellTestSupport {

    @TempDir
    protected Path dir;

    protected final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream savedOut;
    private PrintStream savedErr;

    @BeforeEach
    protected void copyConfigAndCaptureOutput() throws IOException {
        Path config = Paths.get("config");
        try (Stream<Path> files = Files.walk(config)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = dir.resolve(config.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        System.setProperty(MMShell.MMSHELL_DIR, dir.toString());
        System.setProperty(MMShell.MM_PROPERTIES, dir.resolve("mm.properties").toString());
        System.setProperty(MMShell.PLUGINS_PROP, dir.resolve("plugins").toString());
        savedOut = System.out;
        savedErr = System.err;
        PrintStream capture = new PrintStream(out, true);
        System.setOut(capture);
        System.setErr(capture);
    }

    @AfterEach
    protected void restoreOutput() {
        System.setOut(savedOut);
        System.setErr(savedErr);
    }

    protected String output() {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Types the lines into the shell; returns what it printed. */
    protected String type(MMShell shell, String... lines) throws IOException {
        out.reset();
        shell.acceptCommands(new StringReader(String.join("\n", lines) + "\n"), false);
        return output();
    }

    /** @return the URL of the H2 database of that name in the scratch folder */
    protected String url(String db) {
        return "jdbc:h2:" + dir.resolve(db).toAbsolutePath();
    }

    /** Inserts the rows into the table of the database of that name, their values as parameters. */
    protected void insert(String db, String table, Object[]... rows) throws Exception {
        try (Connection conn = DriverManager.getConnection(url(db), "sa", "");
             PreparedStatement insert = conn.prepareStatement("insert into " + table + " values (?" + ", ?".repeat(rows[0].length - 1) + ")")) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    insert.setObject(i + 1, row[i]);
                }
                insert.execute();
            }
        }
    }

    /** Runs the statements, which hold no values, on the database as sa. */
    protected static void sql(String url, String... statements) throws Exception {
        try (Connection conn = DriverManager.getConnection(url, "sa", ""); Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }
}
