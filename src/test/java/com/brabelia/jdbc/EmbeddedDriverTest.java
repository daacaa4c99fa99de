/*
 * Runs SQL through the embedded driver reached from the shell, against the VDB Sales whose source
 * S is an H2 file database. setUp fills that database directly over JDBC, then starts a shell that
 * opens the VDB, adds S and imports it. Some tests type statements into the shell and match the
 * printed rows. Others take the Connection from the shell's DatabaseConnectionContext and read
 * values through JDBC, or read H2 directly to see what has really been written. tearDown closes
 * the shell.
 */
package com.brabelia.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.dqp.tools.mmshell.MMShell;
import com.brabelia.dqp.tools.mmshell.ShellTestSupport;
import com.brabelia.query.metadata.VDBMetadata;
import com.brabelia.tools.toolshell.database.DatabaseConnectionContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The embedded driver as the shell joins it: a shell on a scratch copy of the sample configuration
 * opens a VDB whose source S is an H2 file database; its SQL goes through the driver.
 */
public class EmbeddedDriverTest extends ShellTestSupport {

    private MMShell shell;
    private String url;

    @BeforeEach
    void setUp() throws Exception {
        // The same path as url("db") in ShellTestSupport, so the database file lies in the scratch
        // folder.
        url = "jdbc:h2:" + dir.resolve("db").toAbsolutePath();
        try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
            conn.createStatement().execute("create table ITEM(ID int primary key, NAME varchar(20), NOTE clob, DATA blob)");
            // ARCH.OLD lies outside the default PUBLIC schema; a later test names it only by its
            // short name.
            conn.createStatement().execute("create schema ARCH; create table ARCH.OLD(ID int primary key, NOTE varchar(20))");
            // One prepared insert is used for both rows; they differ only in ID and NAME (item1,
            // item2), while the large note and data values are the same in each.
            PreparedStatement insert = conn.prepareStatement("insert into ITEM values (?, ?, ?, ?)");
            for (int id = 1; id <= 2; id++) {
                insert.setInt(1, id);
                insert.setString(2, "item" + id);
                insert.setString(3, note());
                insert.setBinaryStream(4, new ByteArrayInputStream(data()));
                insert.execute();
            }
        }
        // The shell starts after the data is in place, so import S reads ITEM and ARCH.OLD into
        // the model.
        shell = new MMShell(null, null, null, false, 0);
        type(shell, "open " + dir.resolve("vdbs/Sales"), "add S driver=org.h2.Driver url=" + url + " user=sa", "import S");
    }

    @AfterEach
    void tearDown() throws Exception {
        shell.close();
    }

    /** 250,000 chars (three chunks), with a surrogate pair and a non-ASCII char. */
    private static String note() {
        // Apart from the three chars placed below, every char is an ASCII 'n'.
        char[] chars = new char[250000];
        Arrays.fill(chars, 'n');
        "\uD83D\uDE00\u00e9".getChars(0, 3, chars, 120000);
        return new String(chars);
    }

    private static byte[] data() {
        // Each byte is i cut to 8 bits, so the values repeat every 256 positions; for example i =
        // 200 gives -56, and i = 256 gives 0 again.
        byte[] bytes = new byte[150000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)i;
        }
        return bytes;
    }

    @Test
    void theShellsUrlConnectsToTheOpenVdb() throws Exception {
        DatabaseConnectionContext context = shell.getDatabaseConnectionContext();
        // open goes back to the VDB after a connect to a driver that is not there
        type(shell, "connect nope.Driver jdbc:nope:x", "open " + dir.resolve("vdbs/Sales"));
        // After the failed connect, open points the context back at the VDB, whose URL starts with
        // the VDB name.
        assertTrue(context.getURL().startsWith("jdbc:brabelia:Sales@mmrofile:"), context.getURL());
        Connection conn = context.getConnection();
        // A statement's connection is the very object the context handed out.
        assertEquals(conn, conn.createStatement().getConnection());
        assertEquals("Sales", context.getVDBName());
    }

    /**
     * Reads row 1 straight from H2, not through the shell, so it shows only what the driver has
     * committed to the source.
     */
    private String nameInTheSource() throws Exception {
        try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
            PreparedStatement select = conn.prepareStatement("select NAME from ITEM where ID = ?");
            select.setInt(1, 1);
            ResultSet rs = select.executeQuery();
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void selectAndUpdateThroughTheShellPrintRowsCountAndPlan() throws Exception {
        // With autocommit off, the update is counted but kept back from the source until commit.
        String text = type(shell, "autocommit off", "update S.PUBLIC.ITEM set NAME = 'first' where ID = 1");
        assertTrue(text.contains("1 row(s) affected"), text);
        assertEquals("item1", nameInTheSource());
        type(shell, "commit");
        assertEquals("first", nameInTheSource());
        text = type(shell, "select ID, NAME from S.PUBLIC.ITEM order by ID");
        // Each column is as wide as its widest value or header, so NAME gets five dashes for
        // "first"; columns are separated by two spaces.
        assertTrue(text.contains("ID  NAME\n--  -----\n1   first\n2   item2\n2 row(s)"), text);
        // After the rows, the shell prints the execution plan, which contains an Access node.
        assertTrue(text.contains("Execution plan:\n") && text.contains("\n    Access\n"), text);
    }

    @Test
    void aTableOutsideTheDefaultSchemaNamedShortIsNamedAsInItsSource() throws Exception {
        // OLD, with no schema, resolves to ARCH.OLD for insert, update and select alike; the
        // select sees the updated value x.
        String text = type(shell, "insert into OLD (ID, NOTE) values (7, 'a')", "update OLD set NOTE = 'x' where ID = 7", "select NOTE from OLD");
        assertTrue(text.contains("NOTE\n----\nx\n1 row(s)"), text);
    }

    @Test
    void lobColumnsAreReadWholeInChunks() throws Exception {
        Connection conn = shell.getDatabaseConnectionContext().getConnection();
        PreparedStatement select = conn.prepareStatement("select NOTE, DATA from S.PUBLIC.ITEM where ID = ?");
        select.setInt(1, 2);
        ResultSet rs = select.executeQuery();
        assertTrue(rs.next());
        // getSubString is 1-based, so asking from 1 for the whole length returns the full 250,000
        // chars, which must match across the chunk boundaries.
        assertEquals(note(), rs.getClob(1).getSubString(1, (int)rs.getClob(1).length()));
        // The blob stream is read to its end and must give back all 150,000 bytes in order.
        assertArrayEquals(data(), rs.getBlob(2).getBinaryStream().readAllBytes());
        InputStream ascii = rs.getClob(1).getAsciiStream();
        int count = 0;
        int questionMarks = 0;
        // The ASCII stream gives one byte per char, so the count equals the char count; the two
        // surrogate chars and the accented char each become '?', which makes 3.
        for (int b; (b = ascii.read()) != -1; count++) {
            questionMarks += b == '?' ? 1 : 0;
        }
        assertEquals(250000, count);
        assertEquals(3, questionMarks);
    }

    @Test
    void aParameterOfAnotherTypeOrNullIsWrittenAsItsValue() throws Exception {
        PreparedStatement insert = shell.getDatabaseConnectionContext().getConnection().prepareStatement("insert into S.PUBLIC.ITEM (ID, NAME) values (?, ?)");
        // The ID is passed as the string "3" for an int column and NAME as an SQL null; both are
        // written as their values.
        insert.setString(1, "3");
        insert.setNull(2, Types.VARCHAR);
        assertEquals(1, insert.executeUpdate());
        String text = type(shell, "select ID, NAME from S.PUBLIC.ITEM where ID = 3");
        // NAME is four wide because the printed value null and the header are both four chars
        // long.
        assertTrue(text.contains("ID  NAME\n--  ----\n3   null\n1 row(s)"), text);
        // two comparisons, or two conversions, that differ in their parameters alone are two
        assertEquals(2, count("select count(*) from S.PUBLIC.ITEM where ID = ? or ID = ?", 1, 2));
        // The same count comes out for short values in an IN list as for ints with OR.
        assertEquals(2, count("select count(*) from S.PUBLIC.ITEM where ID in (?, ?)", (short) 1, (short) 2));
        // compared with a column, a parameter takes the column's type, as a constant does: 2 < 10, not '2' < '10'
        assertEquals(3, count("select count(*) from S.PUBLIC.ITEM where ID < ?", "10"));
    }

    /**
     * Binds each value with setObject at its 1-based index and returns the first column of the
     * only row, a count here.
     */
    private int count(String sql, Object... values) throws Exception {
        PreparedStatement select = shell.getDatabaseConnectionContext().getConnection().prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            select.setObject(i + 1, values[i]);
        }
        ResultSet rs = select.executeQuery();
        assertTrue(rs.next());
        return rs.getInt(1);
    }

    @Test
    void charNarrowerNumberZonedTimestampAndBinaryColumnsAreWrittenAndRead() throws Exception {
        // CODE is created after setUp's import, so S is imported again below for the model to know
        // the table.
        sql(url, "create table CODE(ID int primary key, CODE char(3), QTY smallint, RATE real, AT timestamp with time zone, BIN binary(2), VB varbinary(2))",
            "insert into CODE (ID, AT, BIN, VB) values (1, TIMESTAMP WITH TIME ZONE '2024-01-02 03:04:05Z', X'0102', X'0102')");
        type(shell, "import S");
        Connection conn = shell.getDatabaseConnectionContext().getConnection();
        // RATE gets a computed constant, 1.0 + 0.5, which reads back as 1.5f.
        PreparedStatement update = conn.prepareStatement("update S.PUBLIC.CODE set CODE = ?, QTY = ?, RATE = 1.0 + 0.5 where ID = 1");
        // A 2-char string in a char(3) column comes back padded with a space as "ab ".
        update.setString(1, "ab");
        // setInt into a smallint column; it reads back as a Short.
        update.setInt(2, 8);
        assertEquals(1, update.executeUpdate());
        ResultSet rs = conn.createStatement().executeQuery("select CODE, QTY, RATE, AT, BIN, VB, RATE * 0.5 from S.PUBLIC.CODE where CODE = 'ab'");
        assertTrue(rs.next());
        // a decimal constant beside a real is a double
        assertEquals(Arrays.asList("ab ", (short) 8, 1.5f, Timestamp.from(Instant.parse("2024-01-02T03:04:05Z")), 0.75),
                     Arrays.asList(rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(7)));
        // Both binary(2) and varbinary(2) columns are read as Blobs; getBytes is 1-based and takes
        // the 2 bytes stored in setUp.
        assertArrayEquals(new byte[] {1, 2}, rs.getBlob(5).getBytes(1, 2));
        assertArrayEquals(new byte[] {1, 2}, rs.getBlob(6).getBytes(1, 2));
        // the names of PostgreSQL's and MariaDB's types
        assertEquals(Arrays.asList("short", "double", "char", "long", "integer", "biginteger", "string"),
                     Stream.of("int2", "float8", "bpchar", "bigserial", "MEDIUMINT", "BIGINT UNSIGNED", "MEDIUMTEXT").map(VDBMetadata::getEngineTypeName).toList());
    }

    @Test
    void aFailingQueryGivesItsMessage() throws Exception {
        // An unknown table gives its full dotted name in the printed message.
        String text = type(shell, "select * from S.PUBLIC.NOPE");
        assertTrue(text.contains("The group S.PUBLIC.NOPE is not known."), text);
    }
}
