/*
 * Static methods that compute the scalar function results. FunctionLibrary finds the public ones
 * it registers by name and argument count, then calls them reflectively with arguments already
 * converted to the descriptor's types. A second public method with the same name and count would
 * make that choice depend on the order of getMethods. Arithmetic goes through one dispatcher that
 * rejects zero divisors and then branches on the class of the first argument. Date parts use a
 * Calendar in the default time zone. Parse and format build a new pattern object on each call, and
 * parsing must consume the whole text.
 */
package com.brabelia.query.function;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import com.brabelia.api.exception.query.FunctionExecutionException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.common.types.TransformationException;
import com.brabelia.common.util.TimestampWithTimezone;
import com.brabelia.query.QueryPlugin;

/**
 * The static methods behind the scalar functions of {@link FunctionLibrary}. Arguments arrive
 * already converted to the types of the function's descriptor; unless a descriptor says
 * otherwise, a null argument gives a null result before any method here is called.
 */
public final class FunctionMethods {

    private FunctionMethods() {
    }

    // ---- arithmetic: both arguments have the same numeric class ----

    public static Object plus(Object x, Object y) throws FunctionExecutionException {
        return arithmetic('+', x, y);
    }

    public static Object minus(Object x, Object y) throws FunctionExecutionException {
        return arithmetic('-', x, y);
    }

    public static Object multiply(Object x, Object y) throws FunctionExecutionException {
        return arithmetic('*', x, y);
    }

    public static Object divide(Object x, Object y) throws FunctionExecutionException {
        return arithmetic('/', x, y);
    }

    /**
     * The library registers mod only for integer, long and biginteger, so the float and BigDecimal
     * remainder branches of arithmetic are reached only through a direct call.
     */
    public static Object mod(Object x, Object y) throws FunctionExecutionException {
        return arithmetic('%', x, y);
    }

    public static Object abs(Object x) throws FunctionExecutionException {
        Number n = (Number)x;
        if (n instanceof BigDecimal) {
            return ((BigDecimal)n).abs();
        }
        if (n instanceof BigInteger) {
            return ((BigInteger)n).abs();
        }
        if (n instanceof Float || n instanceof Double) {
            double d = Math.abs(n.doubleValue());
            return n instanceof Float ? (Object)Float.valueOf((float)d) : Double.valueOf(d);
        }
        // Integer and long are negated by subtracting from zero with the exact arithmetic, so the
        // minimum value fails instead of staying negative: 0 - (-2147483648) is 2147483648 as a
        // long, which toIntExact rejects, and Long.MIN_VALUE makes subtractExact overflow.
        return n.longValue() < 0 ? arithmetic('-', n instanceof Integer ? (Object)Integer.valueOf(0) : Long.valueOf(0), n) : n;
    }

    /**
     * Integers and longs fail on overflow; every type fails on division by zero.
     */
    private static Object arithmetic(char op, Object x, Object y) throws FunctionExecutionException {
        // The zero test runs before the type branch, so floats and doubles also fail instead of
        // giving Infinity or NaN. A BigDecimal divisor of 0.00 counts as zero because its signum
        // is tested.
        if ((op == '/' || op == '%') && isZero((Number)y)) {
            throw new FunctionExecutionException(QueryPlugin.Util.getString("FunctionMethods.divide_by_zero", x, y)); //$NON-NLS-1$
        }
        try {
            // Integers are computed in long arithmetic, so int overflow surfaces only at
            // toIntExact: 2147483647 + 1 gives 2147483648 without long overflow, and the
            // conversion back to Integer then throws.
            if (x instanceof Integer || x instanceof Long) {
                long a = ((Number)x).longValue();
                long b = ((Number)y).longValue();
                long r;
                switch (op) {
                    case '+': r = Math.addExact(a, b); break;
                    case '-': r = Math.subtractExact(a, b); break;
                    case '*': r = Math.multiplyExact(a, b); break;
                    case '/': r = a / b; break;
                    default: r = a % b;
                }
                return x instanceof Integer ? (Object)Integer.valueOf(Math.toIntExact(r)) : Long.valueOf(r);
            }
            // Float is computed in double and then narrowed. Float or double results beyond range
            // become infinity rather than failing.
            if (x instanceof Float || x instanceof Double) {
                double a = ((Number)x).doubleValue();
                double b = ((Number)y).doubleValue();
                double r;
                switch (op) {
                    case '+': r = a + b; break;
                    case '-': r = a - b; break;
                    case '*': r = a * b; break;
                    case '/': r = a / b; break;
                    default: r = a % b;
                }
                return x instanceof Float ? (Object)Float.valueOf((float)r) : Double.valueOf(r);
            }
            // BigInteger division truncates toward zero: 7/2 is 3 and -7/2 is -3.
            if (x instanceof BigInteger) {
                BigInteger a = (BigInteger)x;
                BigInteger b = (BigInteger)y;
                switch (op) {
                    case '+': return a.add(b);
                    case '-': return a.subtract(b);
                    case '*': return a.multiply(b);
                    case '/': return a.divide(b);
                    default: return a.remainder(b);
                }
            }
            // The remaining case is BigDecimal, the last numeric type the library registers.
            BigDecimal a = (BigDecimal)x;
            BigDecimal b = (BigDecimal)y;
            switch (op) {
                case '+': return a.add(b);
                case '-': return a.subtract(b);
                case '*': return a.multiply(b);
                case '/':
                    try {
                        // An exact quotient keeps its natural scale (1/4 is 0.25). A
                        // non-terminating one is rounded to 34 significant digits, half-even, by
                        // DECIMAL128.
                        return a.divide(b);
                    } catch (ArithmeticException e) {
                        // no exact quotient (1/3)
                        return a.divide(b, MathContext.DECIMAL128);
                    }
                default: return a.remainder(b);
            }
        } catch (ArithmeticException e) {
            // What reaches here is an overflow from addExact, subtractExact, multiplyExact or
            // toIntExact. It is reported with both operands and the operator.
            throw new FunctionExecutionException(e, QueryPlugin.Util.getString("FunctionMethods.arithmetic_error", x, String.valueOf(op), y)); //$NON-NLS-1$
        }
    }

    private static boolean isZero(Number n) {
        if (n instanceof BigDecimal) {
            return ((BigDecimal)n).signum() == 0;
        }
        if (n instanceof BigInteger) {
            return ((BigInteger)n).signum() == 0;
        }
        // Integer, long, float and double are compared as double, so -0.0 also counts as zero,
        // while NaN does not.
        return n.doubleValue() == 0d;
    }

    // ---- strings; positions count from 1 ----

    public static Object concat(String x, String y) {
        // Both arguments are non-null here because the descriptor is null dependent; otherwise +
        // would produce the text null.
        return x + y;
    }

    public static Object length(String s) {
        return Integer.valueOf(s.length());
    }

    public static Object lower(String s) {
        // toLowerCase and toUpperCase without an argument use the default locale, so results can
        // differ between locales.
        return s.toLowerCase();
    }

    public static Object upper(String s) {
        return s.toUpperCase();
    }

    public static Object trim(String s) {
        // trim strips every character up to U+0020 from both ends, whereas ltrim and rtrim below
        // strip only the space character.
        return s.trim();
    }

    public static Object ltrim(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == ' ') {
            i++;
        }
        return s.substring(i);
    }

    public static Object rtrim(String s) {
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) == ' ') {
            i--;
        }
        return s.substring(0, i);
    }

    public static Object substring(String s, Integer start) throws FunctionExecutionException {
        // The length runs to the end of the string: "abcde" from 2 gives length 5-2+1 = 4, so
        // "bcde". A start past the end is clamped to length 0, and a start below 1 still fails in
        // the three-argument form.
        return substring(s, start, Integer.valueOf(Math.max(0, s.length() - start.intValue() + 1)));
    }

    /**
     * @return at most <code>length</code> characters from the 1-based <code>start</code>
     */
    public static Object substring(String s, Integer start, Integer length) throws FunctionExecutionException {
        int begin = start.intValue() - 1;
        // Positions below 1 and negative lengths are errors rather than being clamped.
        if (begin < 0 || length.intValue() < 0) {
            throw new FunctionExecutionException(QueryPlugin.Util.getString("FunctionMethods.bad_position", s, start, length)); //$NON-NLS-1$
        }
        // A start past the end gives an empty string rather than an index exception from
        // String.substring.
        if (begin >= s.length()) {
            return ""; //$NON-NLS-1$
        }
        // The end is clamped to the string length: "abc" from 2 with length 10 gives begin 1 and
        // end min(3, 11) = 3, so "bc".
        return s.substring(begin, Math.min(s.length(), begin + length.intValue()));
    }

    public static Object left(String s, Integer length) throws FunctionExecutionException {
        return substring(s, Integer.valueOf(1), length);
    }

    public static Object right(String s, Integer length) throws FunctionExecutionException {
        if (length.intValue() < 0) {
            throw new FunctionExecutionException(QueryPlugin.Util.getString("FunctionMethods.bad_position", s, length, length)); //$NON-NLS-1$
        }
        // "abcde" with length 2 gives substring(3), so "de". A length beyond the string returns it
        // whole.
        return s.substring(Math.max(0, s.length() - length.intValue()));
    }

    /**
     * @return the 1-based position of <code>search</code> in <code>s</code>, or 0 when it is not there
     */
    public static Object locate(String search, String s) {
        // A missing search text gives indexOf -1, so the result is 0. An empty search text gives
        // 1.
        return Integer.valueOf(s.indexOf(search) + 1);
    }

    public static Object locate(String search, String s, Integer start) {
        // A start below 1 searches from the beginning. locate('b', 'abcb', 3) searches from index
        // 2, finds index 3 and returns 4.
        return Integer.valueOf(s.indexOf(search, Math.max(0, start.intValue() - 1)) + 1);
    }

    public static Object replace(String s, String from, String to) {
        // Every non-overlapping occurrence is replaced literally; from is not treated as a regular
        // expression.
        return s.replace(from, to);
    }

    // ---- null handling ----

    /**
     * @return the value, or the replacement when the value is null (ifnull, nvl)
     */
    public static Object ifnull(Object value, Object replacement) {
        // The library registers ifnull and nvl as not null dependent, so a null value does reach
        // this method.
        return value != null ? value : replacement;
    }

    // ---- conversion ----

    /**
     * convert(value, 'typename') and cast(value AS typename).
     */
    public static Object convert(Object value, String typeName) throws FunctionExecutionException {
        // The target is looked up by type name. An unknown name is reported as such rather than as
        // a failed conversion.
        Class type = DataTypeManager.getDataTypeClass(typeName);
        if (type == null) {
            throw new FunctionExecutionException(QueryPlugin.Util.getString("FunctionMethods.unknown_type", typeName)); //$NON-NLS-1$
        }
        try {
            return DataTypeManager.transformValue(value, type);
        } catch (TransformationException e) {
            throw new FunctionExecutionException(e, e.getMessage());
        }
    }

    /**
     * @return a token of text as the value it spells: an integer, a decimal number (as double) or
     * else the text itself
     */
    public static Object convertString(String token) {
        // Up to nine digits always fit an int, and longer digit runs go to Long: "123" gives an
        // Integer, "1234567890" a Long, ".5" a Double. Anything else, such as "1e3", stays text.
        if (token.matches("-?\\d{1,9}")) { //$NON-NLS-1$
            return Integer.valueOf(token);
        }
        if (token.matches("-?\\d+")) { //$NON-NLS-1$
            return Long.valueOf(token);
        }
        if (token.matches("-?\\d*\\.\\d+")) { //$NON-NLS-1$
            return Double.valueOf(token);
        }
        return token;
    }

    /**
     * decodestring(value, 'in1,out1,in2,out2[,default]'[, delimiter]): the output paired with the
     * first input equal to the value, else the default, else the value itself.
     */
    public static Object decodeString(Object value, String pairs) {
        return decode(value, pairs, ","); //$NON-NLS-1$
    }

    public static Object decodeString(Object value, String pairs, String delimiter) {
        return decode(value, pairs, delimiter);
    }

    public static Object decodeInteger(Object value, String pairs) throws FunctionExecutionException {
        // The decoded result is text, or null for a null value, and is then converted to integer.
        // A non-numeric output or default makes convert throw FunctionExecutionException.
        return convert(decode(value, pairs, ","), DataTypeManager.DefaultDataTypes.INTEGER); //$NON-NLS-1$
    }

    public static Object decodeInteger(Object value, String pairs, String delimiter) throws FunctionExecutionException {
        return convert(decode(value, pairs, delimiter), DataTypeManager.DefaultDataTypes.INTEGER);
    }

    private static Object decode(Object value, String pairs, String delimiter) {
        // Each character of delimiter separates tokens and empty tokens are skipped, so "a,,b"
        // yields just a and b.
        StringTokenizer tokens = new StringTokenizer(pairs, delimiter);
        while (tokens.hasMoreTokens()) {
            String in = tokens.nextToken().trim();
            // A token without a partner is the default. With pairs "1,one,2,two,other", value 2
            // matches on the second pair and gives "two", while value 9 reaches "other".
            if (!tokens.hasMoreTokens()) {
                return in;
            }
            String out = tokens.nextToken().trim();
            // Tokens are trimmed but matched against the value's toString, so an Integer 2 matches
            // "2" while a value " 2" matches nothing.
            if (value != null && in.equals(value.toString())) {
                return out;
            }
        }
        // Pairs with no match and no default fall back to the value's text. A null value stays
        // null.
        return value == null ? null : value.toString();
    }

    // ---- dates and times ----

    public static Object curdate() {
        // Each call reads the clock. The library marks curdate, curtime and now as command
        // deterministic.
        return TimestampWithTimezone.createDate(new Date());
    }

    public static Object curtime() {
        return TimestampWithTimezone.createTime(new Date());
    }

    public static Object now() {
        return new Timestamp(System.currentTimeMillis());
    }

    private static Integer field(Date value, int field) {
        // The Calendar uses the default time zone. MONTH counts from 0, so it is shifted by one to
        // make January 1.
        Calendar cal = Calendar.getInstance();
        cal.setTime(value);
        return Integer.valueOf(cal.get(field) + (field == Calendar.MONTH ? 1 : 0));
    }

    public static Object year(Date value) {
        return field(value, Calendar.YEAR);
    }

    public static Object month(Date value) {
        return field(value, Calendar.MONTH);
    }

    public static Object dayofmonth(Date value) {
        return field(value, Calendar.DAY_OF_MONTH);
    }

    public static Object hour(Date value) {
        return field(value, Calendar.HOUR_OF_DAY);
    }

    public static Object minute(Date value) {
        return field(value, Calendar.MINUTE);
    }

    public static Object second(Date value) {
        return field(value, Calendar.SECOND);
    }

    /**
     * @return the timestamp of the day of <code>date</code> at the time of day of <code>time</code>
     */
    public static Object timestampCreate(java.sql.Date date, Time time) {
        // Both values are read in the default time zone. Milliseconds are set to 0, so any
        // fraction of a second in time is dropped.
        Calendar d = Calendar.getInstance();
        d.setTime(date);
        Calendar t = Calendar.getInstance();
        t.setTime(time);
        d.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        d.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        d.set(Calendar.SECOND, t.get(Calendar.SECOND));
        d.set(Calendar.MILLISECOND, 0);
        return new Timestamp(d.getTimeInMillis());
    }

    /**
     * formatdate, formattime, formattimestamp: the value as text in a SimpleDateFormat pattern.
     */
    public static Object formatDate(Date value, String format) throws FunctionExecutionException {
        try {
            // SimpleDateFormat keeps mutable state, so a new one is built per call and none is
            // shared. A bad pattern throws IllegalArgumentException in the constructor.
            return new SimpleDateFormat(format).format(value);
        } catch (IllegalArgumentException e) {
            throw new FunctionExecutionException(e, QueryPlugin.Util.getString("FunctionMethods.bad_format", value, format)); //$NON-NLS-1$
        }
    }

    public static Object parseDate(String text, String format) throws FunctionExecutionException {
        return TimestampWithTimezone.createDate(parseDateText(text, format));
    }

    public static Object parseTime(String text, String format) throws FunctionExecutionException {
        return TimestampWithTimezone.createTime(parseDateText(text, format));
    }

    public static Object parseTimestamp(String text, String format) throws FunctionExecutionException {
        return new Timestamp(parseDateText(text, format).getTime());
    }

    private static Date parseDateText(String text, String format) throws FunctionExecutionException {
        try {
            ParsePosition pos = new ParsePosition(0);
            Date result = new SimpleDateFormat(format).parse(text, pos);
            // Parsing with a ParsePosition returns null instead of throwing. Requiring the index
            // to reach the end makes trailing text after the parsed part an error.
            if (result != null && pos.getIndex() == text.length()) {
                return result;
            }
        } catch (IllegalArgumentException e) {
            // a bad pattern, reported below
        }
        throw new FunctionExecutionException(QueryPlugin.Util.getString("FunctionMethods.bad_format", text, format)); //$NON-NLS-1$
    }

    /**
     * formatinteger, formatdouble, ...: the number as text in a DecimalFormat pattern.
     */
    public static Object formatNumber(Number value, String format) throws FunctionExecutionException {
        try {
            return new DecimalFormat(format).format(value);
        } catch (IllegalArgumentException e) {
            throw new FunctionExecutionException(e, QueryPlugin.Util.getString("FunctionMethods.bad_format", value, format)); //$NON-NLS-1$
        }
    }

    /**
     * parseinteger, parsedouble, ...: the whole text read in a DecimalFormat pattern, as a
     * BigDecimal that the library converts to the function's return type.
     */
    public static Object parseNumber(String text, String format) throws FunctionExecutionException {
        try {
            DecimalFormat df = new DecimalFormat(format);
            // Parsing to BigDecimal keeps digits beyond double precision. invokeFunction then
            // converts the result to the function's return type.
            df.setParseBigDecimal(true);
            ParsePosition pos = new ParsePosition(0);
            Number result = df.parse(text, pos);
            // The whole text must be read: "12abc" with pattern "#" stops at index 2 and fails.
            if (result != null && pos.getIndex() == text.length()) {
                return result;
            }
        } catch (IllegalArgumentException e) {
            // a bad pattern, reported below
        }
        throw new FunctionExecutionException(QueryPlugin.Util.getString("FunctionMethods.bad_format", text, format)); //$NON-NLS-1$
    }
}
