package com.brabelia.common.types;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import com.brabelia.common.util.TimestampWithTimezone;
import com.brabelia.core.util.BundleUtil;

/**
 * The data types of the query engine: their names, the Java classes of their values, and the
 * conversions between them. An implicit conversion loses nothing and may be inserted without
 * being asked for (e.g. integer to long); an explicit one must be asked for with convert/cast
 * (e.g. string to integer) and may fail on a value.
 */
public class DataTypeManager {

    static final BundleUtil Util = new BundleUtil("com.brabelia.common.types.i18n"); //$NON-NLS-1$

    /** The type names. */
    public static final class DefaultDataTypes {
        public static final String STRING = "string"; //$NON-NLS-1$
        public static final String CHAR = "char"; //$NON-NLS-1$
        public static final String BOOLEAN = "boolean"; //$NON-NLS-1$
        public static final String BYTE = "byte"; //$NON-NLS-1$
        public static final String SHORT = "short"; //$NON-NLS-1$
        public static final String INTEGER = "integer"; //$NON-NLS-1$
        public static final String LONG = "long"; //$NON-NLS-1$
        public static final String BIG_INTEGER = "biginteger"; //$NON-NLS-1$
        public static final String FLOAT = "float"; //$NON-NLS-1$
        public static final String DOUBLE = "double"; //$NON-NLS-1$
        public static final String BIG_DECIMAL = "bigdecimal"; //$NON-NLS-1$
        public static final String DATE = "date"; //$NON-NLS-1$
        public static final String TIME = "time"; //$NON-NLS-1$
        public static final String TIMESTAMP = "timestamp"; //$NON-NLS-1$
        public static final String OBJECT = "object"; //$NON-NLS-1$
        public static final String NULL = "null"; //$NON-NLS-1$
        public static final String BLOB = "blob"; //$NON-NLS-1$
        public static final String CLOB = "clob"; //$NON-NLS-1$
        public static final String XML = "xml"; //$NON-NLS-1$
    }

    /** The class of the values of each type; one object per type, so they may be compared with ==. */
    public static final class DefaultDataClasses {
        public static final Class STRING = String.class;
        public static final Class CHAR = Character.class;
        public static final Class BOOLEAN = Boolean.class;
        public static final Class BYTE = Byte.class;
        public static final Class SHORT = Short.class;
        public static final Class INTEGER = Integer.class;
        public static final Class LONG = Long.class;
        public static final Class BIG_INTEGER = BigInteger.class;
        public static final Class FLOAT = Float.class;
        public static final Class DOUBLE = Double.class;
        public static final Class BIG_DECIMAL = BigDecimal.class;
        public static final Class DATE = java.sql.Date.class;
        public static final Class TIME = Time.class;
        public static final Class TIMESTAMP = Timestamp.class;
        public static final Class OBJECT = Object.class;
        public static final Class NULL = NullType.class;
        public static final Class BLOB = Blob.class;
        public static final Class CLOB = Clob.class;
        public static final Class XML = SQLXML.class;
    }

    /** Type name to class, in the order of DefaultDataTypes. */
    private static final Map nameToClass = new LinkedHashMap();
    private static final Map classToName = new HashMap();
    /** Type name to the set of type names it converts to implicitly / explicitly. */
    private static final Map implicit = new HashMap();
    private static final Map explicit = new HashMap();

    private static final String[] NUMERIC = {DefaultDataTypes.BYTE, DefaultDataTypes.SHORT, DefaultDataTypes.INTEGER,
        DefaultDataTypes.LONG, DefaultDataTypes.BIG_INTEGER, DefaultDataTypes.FLOAT, DefaultDataTypes.DOUBLE, DefaultDataTypes.BIG_DECIMAL};

    static {
        addType(DefaultDataTypes.STRING, DefaultDataClasses.STRING);
        addType(DefaultDataTypes.CHAR, DefaultDataClasses.CHAR);
        addType(DefaultDataTypes.BOOLEAN, DefaultDataClasses.BOOLEAN);
        addType(DefaultDataTypes.BYTE, DefaultDataClasses.BYTE);
        addType(DefaultDataTypes.SHORT, DefaultDataClasses.SHORT);
        addType(DefaultDataTypes.INTEGER, DefaultDataClasses.INTEGER);
        addType(DefaultDataTypes.LONG, DefaultDataClasses.LONG);
        addType(DefaultDataTypes.BIG_INTEGER, DefaultDataClasses.BIG_INTEGER);
        addType(DefaultDataTypes.FLOAT, DefaultDataClasses.FLOAT);
        addType(DefaultDataTypes.DOUBLE, DefaultDataClasses.DOUBLE);
        addType(DefaultDataTypes.BIG_DECIMAL, DefaultDataClasses.BIG_DECIMAL);
        addType(DefaultDataTypes.DATE, DefaultDataClasses.DATE);
        addType(DefaultDataTypes.TIME, DefaultDataClasses.TIME);
        addType(DefaultDataTypes.TIMESTAMP, DefaultDataClasses.TIMESTAMP);
        addType(DefaultDataTypes.OBJECT, DefaultDataClasses.OBJECT);
        addType(DefaultDataTypes.NULL, DefaultDataClasses.NULL);
        addType(DefaultDataTypes.BLOB, DefaultDataClasses.BLOB);
        addType(DefaultDataTypes.CLOB, DefaultDataClasses.CLOB);
        addType(DefaultDataTypes.XML, DefaultDataClasses.XML);

        // widening between numbers; the lossy ones (integer/long to float, long to double) stay explicit
        for (int i = 0; i < NUMERIC.length; i++) {
            for (int j = 0; j < NUMERIC.length; j++) {
                if (i != j) {
                    boolean widening = j > i && !(j == 5 && i >= 2) && !(j == 6 && (i == 3 || i == 4));
                    conversion(NUMERIC[i], NUMERIC[j], widening);
                }
            }
            conversion(NUMERIC[i], DefaultDataTypes.BOOLEAN, false);
            conversion(DefaultDataTypes.BOOLEAN, NUMERIC[i], false);
            conversion(DefaultDataTypes.STRING, NUMERIC[i], false);
        }
        conversion(DefaultDataTypes.DATE, DefaultDataTypes.TIMESTAMP, true);
        conversion(DefaultDataTypes.TIME, DefaultDataTypes.TIMESTAMP, true);
        conversion(DefaultDataTypes.TIMESTAMP, DefaultDataTypes.DATE, false);
        conversion(DefaultDataTypes.TIMESTAMP, DefaultDataTypes.TIME, false);
        conversion(DefaultDataTypes.STRING, DefaultDataTypes.CLOB, true);
        conversion(DefaultDataTypes.CLOB, DefaultDataTypes.STRING, false);
        conversion(DefaultDataTypes.XML, DefaultDataTypes.STRING, false);
        String[] parsed = {DefaultDataTypes.CHAR, DefaultDataTypes.BOOLEAN, DefaultDataTypes.DATE, DefaultDataTypes.TIME, DefaultDataTypes.TIMESTAMP};
        for (int i = 0; i < parsed.length; i++) {
            conversion(DefaultDataTypes.STRING, parsed[i], false);
        }
        for (java.util.Iterator i = nameToClass.keySet().iterator(); i.hasNext();) {
            String name = (String)i.next();
            if (name.equals(DefaultDataTypes.OBJECT)) {
                continue;
            }
            // everything goes into object, and only an explicit conversion takes it out again
            conversion(name, DefaultDataTypes.OBJECT, true);
            conversion(DefaultDataTypes.OBJECT, name, false);
            conversion(DefaultDataTypes.NULL, name, true);
            // every simple value has a text form
            if (!name.equals(DefaultDataTypes.STRING) && !name.equals(DefaultDataTypes.NULL) && !name.equals(DefaultDataTypes.BLOB)
                            && !name.equals(DefaultDataTypes.CLOB) && !name.equals(DefaultDataTypes.XML)) {
                conversion(name, DefaultDataTypes.STRING, true);
            }
        }
    }

    private static void addType(String name, Class c) {
        nameToClass.put(name, c);
        classToName.put(c, name);
        implicit.put(name, new LinkedHashSet());
        explicit.put(name, new LinkedHashSet());
    }

    private static void conversion(String from, String to, boolean isImplicit) {
        ((Set)(isImplicit ? implicit : explicit).get(from)).add(to);
    }

    private DataTypeManager() {
    }

    /**
     * @return the class of the values of the named type (case is ignored), or null if the name is
     * not a type
     */
    public static Class getDataTypeClass(String name) {
        if (name == null) {
            return null;
        }
        return (Class)nameToClass.get(name.toLowerCase());
    }

    /**
     * @return the name of the type whose values have this class; LOB and XML implementations give
     * their type, other classes give "object"
     */
    public static String getDataTypeName(Class typeClass) {
        if (typeClass == null) {
            return DefaultDataTypes.NULL;
        }
        String name = (String)classToName.get(typeClass);
        if (name != null) {
            return name;
        }
        if (Blob.class.isAssignableFrom(typeClass)) {
            return DefaultDataTypes.BLOB;
        }
        if (Clob.class.isAssignableFrom(typeClass)) {
            return DefaultDataTypes.CLOB;
        }
        if (SQLXML.class.isAssignableFrom(typeClass)) {
            return DefaultDataTypes.XML;
        }
        return DefaultDataTypes.OBJECT;
    }

    /**
     * @return the type class of a value: NULL for null, else the class of its type
     */
    public static Class determineDataTypeClass(Object value) {
        if (value == null) {
            return DefaultDataClasses.NULL;
        }
        return getDataTypeClass(getDataTypeName(value.getClass()));
    }

    /**
     * @return the names of the types the named type converts to without being asked
     */
    public static Collection getImplicitConversions(String typeName) {
        Set result = (Set)implicit.get(typeName == null ? null : typeName.toLowerCase());
        return result == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(result);
    }

    public static boolean isImplicitConversion(String srcType, String tgtType) {
        return getImplicitConversions(srcType).contains(tgtType);
    }

    /**
     * @return whether convert/cast may take a value of the source type to the target type
     */
    public static boolean isTransformable(String srcType, String tgtType) {
        if (srcType == null || tgtType == null) {
            return false;
        }
        if (srcType.equals(tgtType) || isImplicitConversion(srcType, tgtType)) {
            return true;
        }
        Set result = (Set)explicit.get(srcType);
        return result != null && result.contains(tgtType);
    }

    /**
     * Converts a value to a type, by the conversions above. For a value of type object the
     * conversion follows its actual class.
     * @return the value as an instance of the target class; null stays null
     * @throws TransformationException if the types don't convert or this value does not
     */
    public static Object transformValue(Object value, Class targetClass) throws TransformationException {
        if (value == null || targetClass == null || targetClass.isInstance(value)) {
            return value;
        }
        String src = getDataTypeName(value.getClass());
        String tgt = getDataTypeName(targetClass);
        if (!isTransformable(src, tgt)) {
            throw new TransformationException(Util.getString("DataTypeManager.no_conversion", value, src, tgt)); //$NON-NLS-1$
        }
        try {
            Object result = convert(value, src, tgt);
            if (result != null) {
                return result;
            }
        } catch (IllegalArgumentException e) { // NumberFormatException too
            throw new TransformationException(e, Util.getString("DataTypeManager.invalid_value", value, src, tgt)); //$NON-NLS-1$
        } catch (ArithmeticException e) {
            throw new TransformationException(e, Util.getString("DataTypeManager.invalid_value", value, src, tgt)); //$NON-NLS-1$
        } catch (SQLException e) {
            throw new TransformationException(e, Util.getString("DataTypeManager.invalid_value", value, src, tgt)); //$NON-NLS-1$
        }
        throw new TransformationException(Util.getString("DataTypeManager.invalid_value", value, src, tgt)); //$NON-NLS-1$
    }

    /**
     * @return the converted value, or null when this value has no form in the target type
     */
    private static Object convert(Object value, String src, String tgt) throws SQLException {
        if (tgt.equals(DefaultDataTypes.STRING)) {
            if (value instanceof Clob) {
                Clob clob = (Clob)value;
                return clob.getSubString(1, (int)clob.length());
            }
            if (value instanceof SQLXML) {
                return ((SQLXML)value).getString();
            }
            return value.toString();
        }
        if (tgt.equals(DefaultDataTypes.CHAR)) {
            String s = (String)value;
            return s.length() == 1 ? Character.valueOf(s.charAt(0)) : null;
        }
        if (tgt.equals(DefaultDataTypes.BOOLEAN)) {
            if (value instanceof Number) {
                return Boolean.valueOf(toBigDecimal((Number)value).signum() != 0);
            }
            String s = ((String)value).trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) { //$NON-NLS-1$ //$NON-NLS-2$
                return Boolean.valueOf(s);
            }
            return null;
        }
        if (value instanceof Boolean) {
            value = Integer.valueOf(((Boolean)value).booleanValue() ? 1 : 0);
        }
        if (value instanceof String && Number.class.isAssignableFrom(getDataTypeClass(tgt))) {
            // text must hold the number exactly: '1.5' is no integer
            return toNumber(new BigDecimal(((String)value).trim()), tgt, true);
        }
        if (value instanceof Number) {
            return toNumber((Number)value, tgt, false);
        }
        if (tgt.equals(DefaultDataTypes.DATE)) {
            if (value instanceof String) {
                return java.sql.Date.valueOf(((String)value).trim());
            }
            return TimestampWithTimezone.createDate((java.util.Date)value);
        }
        if (tgt.equals(DefaultDataTypes.TIME)) {
            if (value instanceof String) {
                return Time.valueOf(((String)value).trim());
            }
            return TimestampWithTimezone.createTime((java.util.Date)value);
        }
        if (tgt.equals(DefaultDataTypes.TIMESTAMP)) {
            if (value instanceof String) {
                String s = ((String)value).trim();
                if (s.length() == 10) {
                    return new Timestamp(java.sql.Date.valueOf(s).getTime());
                }
                return Timestamp.valueOf(s);
            }
            return new Timestamp(((java.util.Date)value).getTime());
        }
        if (tgt.equals(DefaultDataTypes.CLOB)) {
            return new SerialClob(((String)value).toCharArray());
        }
        if (tgt.equals(DefaultDataTypes.BLOB) && value instanceof byte[]) {
            return new SerialBlob((byte[])value);
        }
        return null;
    }

    private static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal)n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger)n);
        }
        if (n instanceof Double || n instanceof Float) {
            return new BigDecimal(n.toString());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    /**
     * Numbers to numbers. Integral targets drop the fraction (or fail on one, when exact) and fail
     * when the value is out of their range.
     */
    private static Number toNumber(Number n, String tgt, boolean exact) {
        if (tgt.equals(DefaultDataTypes.DOUBLE)) {
            return finite(Double.valueOf(n.doubleValue()), n);
        }
        if (tgt.equals(DefaultDataTypes.FLOAT)) {
            return finite(Float.valueOf(n.floatValue()), n);
        }
        if ((n instanceof Double || n instanceof Float) && (Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue()))) {
            throw new ArithmeticException(n.toString());
        }
        BigDecimal bd = toBigDecimal(n);
        if (tgt.equals(DefaultDataTypes.BIG_DECIMAL)) {
            return bd;
        }
        BigInteger bi = exact ? bd.toBigIntegerExact() : bd.toBigInteger();
        if (tgt.equals(DefaultDataTypes.BIG_INTEGER)) {
            return bi;
        }
        if (tgt.equals(DefaultDataTypes.LONG)) {
            return Long.valueOf(bi.longValueExact());
        }
        if (tgt.equals(DefaultDataTypes.INTEGER)) {
            return Integer.valueOf(bi.intValueExact());
        }
        if (tgt.equals(DefaultDataTypes.SHORT)) {
            return Short.valueOf(bi.shortValueExact());
        }
        return Byte.valueOf(bi.byteValueExact());
    }

    private static Number finite(Number result, Number source) {
        if (Double.isInfinite(result.doubleValue()) && !Double.isInfinite(source.doubleValue())) {
            throw new ArithmeticException(source.toString());
        }
        return result;
    }
}
