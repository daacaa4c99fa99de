/*
 * Checks DataTypeManager's value conversions, its table of implicit and explicit conversions, and
 * the time-zone shifts of TimestampWithTimezone. Each conversion goes through transformValue via
 * the convert helper. The tests fix both the converted values and the TransformationException
 * raised when a value does not fit its target. Implicit conversions are tested by type name,
 * separately from isTransformable, which also allows explicit-only paths such as string to
 * integer.
 */
package com.brabelia.common.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import com.brabelia.common.util.TimestampWithTimezone;

import org.junit.jupiter.api.Test;

/**
 * Conversions between the engine's types: explicit ones on valid and invalid values, and which
 * ones are implicit.
 */
class DataTypeManagerTest {

    /**
     * Wraps transformValue so that each assertion reads as one value and one target class; the raw
     * Class parameter accepts any of the DefaultDataClasses constants.
     */
    private static Object convert(Object value, Class type) throws TransformationException {
        return DataTypeManager.transformValue(value, type);
    }

    @Test
    void validConversions() throws Exception {
        // Surrounding spaces are trimmed before parsing, and the BigDecimal 2.7 truncates to 2
        // rather than rounding to 3; the integer 1 becomes TRUE and TRUE becomes the short 1.
        assertEquals(Integer.valueOf(42), convert(" 42 ", DataTypeManager.DefaultDataClasses.INTEGER));
        assertEquals(Integer.valueOf(2), convert(new BigDecimal("2.7"), DataTypeManager.DefaultDataClasses.INTEGER));
        assertEquals(Boolean.TRUE, convert(Integer.valueOf(1), DataTypeManager.DefaultDataClasses.BOOLEAN));
        assertEquals(Short.valueOf((short)1), convert(Boolean.TRUE, DataTypeManager.DefaultDataClasses.SHORT));
        assertEquals("2.5", convert(Double.valueOf(2.5), DataTypeManager.DefaultDataClasses.STRING));
        // 2024-02-29 is a leap day, so the parse must accept it. The timestamp 13:14:15.5 loses
        // its time for DATE and its date and fraction for TIME, and a date widens to midnight.
        assertEquals(java.sql.Date.valueOf("2024-02-29"), convert("2024-02-29", DataTypeManager.DefaultDataClasses.DATE));
        assertEquals(java.sql.Date.valueOf("2024-02-29"), convert(Timestamp.valueOf("2024-02-29 13:14:15.5"), DataTypeManager.DefaultDataClasses.DATE));
        assertEquals(java.sql.Time.valueOf("13:14:15"), convert(Timestamp.valueOf("2024-02-29 13:14:15.5"), DataTypeManager.DefaultDataClasses.TIME));
        assertEquals(Timestamp.valueOf("2024-02-29 00:00:00"), convert(java.sql.Date.valueOf("2024-02-29"), DataTypeManager.DefaultDataClasses.TIMESTAMP));
        // an object value converts by its actual class
        assertEquals(Long.valueOf(7), convert(Integer.valueOf(7), DataTypeManager.DefaultDataClasses.LONG));
        // The inner call yields a CLOB value, and converting that back to STRING must give the
        // same text.
        assertEquals("x", convert(convert("x", DataTypeManager.DefaultDataClasses.CLOB), DataTypeManager.DefaultDataClasses.STRING));
    }

    @Test
    void invalidConversionsFailWithTheirError() {
        // Unlike the BigDecimal above, the text 1.5 is refused for INTEGER rather than truncated,
        // and the message names both the value and the target type.
        TransformationException e = assertThrows(TransformationException.class, () -> convert("1.5", DataTypeManager.DefaultDataClasses.INTEGER));
        assertTrue(e.getMessage().contains("1.5") && e.getMessage().contains("integer"), e.getMessage());
        assertThrows(TransformationException.class, () -> convert("abc", DataTypeManager.DefaultDataClasses.DOUBLE));
        // 300 is outside the byte range -128..127 and 1e300 is above float's maximum of about
        // 3.4e38, so both must fail rather than wrap or become infinity; a two-character string
        // cannot be a CHAR.
        assertThrows(TransformationException.class, () -> convert(Integer.valueOf(300), DataTypeManager.DefaultDataClasses.BYTE));
        assertThrows(TransformationException.class, () -> convert(Double.valueOf(1e300), DataTypeManager.DefaultDataClasses.FLOAT));
        assertThrows(TransformationException.class, () -> convert("ab", DataTypeManager.DefaultDataClasses.CHAR));
        assertThrows(TransformationException.class, () -> convert("maybe", DataTypeManager.DefaultDataClasses.BOOLEAN));
        assertThrows(TransformationException.class, () -> convert("2024-13-45x", DataTypeManager.DefaultDataClasses.TIMESTAMP));
        // A pair of types with no conversion at all reports the source and target type names.
        e = assertThrows(TransformationException.class, () -> convert(java.sql.Date.valueOf("2024-02-29"), DataTypeManager.DefaultDataClasses.INTEGER));
        assertTrue(e.getMessage().contains("date") && e.getMessage().contains("integer"), e.getMessage());
    }

    @Test
    void implicitConversionsOnlyWiden() {
        // Implicit conversions are those that keep every value: integer reaches long, biginteger,
        // double, bigdecimal, string and object, but not float, whose 24-bit significand cannot
        // hold every int; long to double is refused for the same reason with 53 bits.
        assertTrue(DataTypeManager.getImplicitConversions("integer").containsAll(java.util.Arrays.asList("long", "biginteger", "double", "bigdecimal", "string", "object"))); //$NON-NLS-1$
        assertFalse(DataTypeManager.isImplicitConversion("integer", "float")); // loses digits
        assertFalse(DataTypeManager.isImplicitConversion("long", "double"));
        assertFalse(DataTypeManager.isImplicitConversion("integer", "short"));
        // string to integer is not implicit, yet isTransformable allows it as an explicit
        // conversion. date widens implicitly to timestamp but not back, and the null type converts
        // implicitly to timestamp.
        assertFalse(DataTypeManager.isImplicitConversion("string", "integer"));
        assertTrue(DataTypeManager.isTransformable("string", "integer"));
        assertTrue(DataTypeManager.isImplicitConversion("date", "timestamp"));
        assertFalse(DataTypeManager.isImplicitConversion("timestamp", "date"));
        assertTrue(DataTypeManager.isImplicitConversion("null", "timestamp"));
        // date and time share no fields, so no conversion exists between them; blob to string is
        // refused as well.
        assertFalse(DataTypeManager.isTransformable("date", "time"));
        assertFalse(DataTypeManager.isTransformable("blob", "string"));
    }

    @Test
    void dateValuesMoveIntoATargetTimeZone() {
        TimeZone utc = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$
        Calendar plus2 = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00")); //$NON-NLS-1$
        Timestamp ts = new Timestamp(0L); // 1970-01-01 00:00:00 UTC is 02:00 at GMT+2
        ts.setNanos(5);
        Timestamp moved = TimestampWithTimezone.createTimestamp(ts, utc, plus2);
        // Epoch 0 is midnight UTC; moving it from UTC into GMT+2 adds two hours, 7,200,000 ms,
        // while the nanos value of 5 is carried over unchanged.
        assertEquals(2 * 3600 * 1000L, moved.getTime());
        assertEquals(5, moved.getNanos());
        // 23:00 UTC is already the next day at GMT+2; 01:00 UTC is 03:00 there
        assertEquals(86400 * 1000L, TimestampWithTimezone.createDate(new Timestamp(23 * 3600 * 1000L), utc, plus2).getTime());
        // 86,400,000 + 3,600,000 ms is 01:00 UTC on the second day, which is 03:00 at GMT+2;
        // createTime keeps only the time of day, so 10,800,000 ms past the epoch day.
        assertEquals(3 * 3600 * 1000L, TimestampWithTimezone.createTime(new Timestamp(86400 * 1000L + 3600 * 1000L), utc, plus2).getTime());
    }
}
