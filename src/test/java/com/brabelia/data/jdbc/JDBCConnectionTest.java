/*
 * Parses a query with QueryParser and translates it through a JDBCConnection whose url property
 * names a MariaDB source, then checks the SQL text and the bound values collected in the list.
 * Literals become ? parameters wrapped in a CAST to the source's type names, || becomes concat,
 * the model prefix my is dropped, and bigdecimal maps to DECIMAL(65, 30).
 */
package com.brabelia.data.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabelia.query.parser.QueryParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The SQL that the JDBC connector writes for a source, by the source's URL.
 */
public class JDBCConnectionTest {

    @Test
    void aMariaDbSourceGetsItsNamesOfTheTypesOfCastsAndConcatForTheConcatenation() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("url", "jdbc:mariadb://localhost/shop"); //$NON-NLS-1$ //$NON-NLS-2$
        List values = new ArrayList();
        String sql = new JDBCConnection("my", properties).translate(new QueryParser().parseCommand( //$NON-NLS-1$
            "SELECT ID, 'x', NAME || NOTE, BIG + 10000000000 FROM my.shop.EMP WHERE CONVERT(ID, bigdecimal) > 1"), values); //$NON-NLS-1$
        assertEquals("SELECT ID, CAST(? AS CHAR), concat(NAME, NOTE), (BIG + CAST(? AS SIGNED)) FROM shop.EMP WHERE CAST(ID AS DECIMAL(65, 30)) > ?", sql); //$NON-NLS-1$
        // 10000000000 exceeds the int range, so it is bound as a Long and cast AS SIGNED, while 1
        // stays an Integer.
        assertEquals(Arrays.asList("x", 10000000000L, 1), values); //$NON-NLS-1$
    }
}
