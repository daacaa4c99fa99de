package com.brabelia.data.jdbc;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.data.api.Connection;
import com.brabelia.data.api.ConnectorCapabilities;
import com.brabelia.data.api.Execution;
import com.brabelia.data.exception.ConnectorException;
import com.brabelia.metamodels.relational.Table;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.lang.Update;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.eval.ExpressionEvaluator;
import com.brabelia.query.sql.symbol.CaseExpression;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.DeferredExpression;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.symbol.SearchedCaseExpression;
import com.brabelia.query.sql.symbol.Symbol;
import com.brabelia.query.sql.visitor.ExpressionMappingVisitor;
import com.brabelia.query.sql.visitor.SQLStringVisitor;

/**
 * A connection of the JDBC connector: opened on first use, one transaction. A command is written
 * as source SQL in the names of the source (a table as its model names it in the source, however
 * the command named it; INSERT and UPDATE SET columns by their short names) with each value bound
 * as a parameter of a PreparedStatement, in a CAST to the value's type where its place gives it
 * none (an operand of a function, a THEN or ELSE, a select item).
 */
public class JDBCConnection implements Connection {

    private static final Pattern MARKER = Pattern.compile("__P(\\d+)__"); //$NON-NLS-1$
    /**
     * The engine's type names that a source names otherwise (a decimal value is named with its digits, a
     * timestamp with its nanoseconds; a conversion to a decimal keeps 30 digits of its fraction).
     */
    private static final List TYPE_NAMES = Arrays.asList(new String[] {"string", "VARCHAR", "byte", "SMALLINT", "short", "SMALLINT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        "long", "BIGINT", "biginteger", "NUMERIC", "float", "REAL", "double", "DOUBLE PRECISION", "timestamp", "TIMESTAMP(9)", "bigdecimal", "DECIMAL(65, 30)"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
    /** The names that a MariaDB source takes in a CAST. */
    private static final List MARIADB_TYPE_NAMES = Arrays.asList(new String[] {"string", "CHAR", "boolean", "SIGNED", "byte", "SIGNED", "short", "SIGNED", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
        "integer", "SIGNED", "long", "SIGNED", "biginteger", "DECIMAL(65)", "float", "FLOAT", "double", "DOUBLE", "timestamp", "DATETIME(6)", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        "bigdecimal", "DECIMAL(65, 30)"}); //$NON-NLS-1$ //$NON-NLS-2$

    private final String modelName;
    private final Properties properties;
    private java.sql.Connection connection;

    JDBCConnection(String modelName, Properties properties) {
        this.modelName = modelName;
        this.properties = properties;
    }

    private java.sql.Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(properties.getProperty("url"), //$NON-NLS-1$
                properties.getProperty("user"), properties.getProperty("password")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return connection;
    }

    public ConnectorCapabilities getCapabilities() {
        return new JDBCCapabilities();
    }

    public Execution execute(Command command) throws ConnectorException {
        List values = new ArrayList();
        String sql = translate(command, values);
        try {
            PreparedStatement statement = getConnection().prepareStatement(sql);
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            List types = new ArrayList();
            for (Iterator i = command.getProjectedSymbols().iterator(); i.hasNext();) {
                types.add(((Expression) i.next()).getType());
            }
            return new JDBCExecution(statement, command.getType() == Command.TYPE_QUERY, types);
        } catch (SQLException e) {
            throw new ConnectorException(e, e.getMessage() + " [" + sql + ']'); //$NON-NLS-1$
        }
    }

    /**
     * @param values receives the values of the command's constants, in the order of their "?"
     * @return the source SQL of a copy of the command
     */
    String translate(Command command, List values) {
        command = (Command) command.clone();
        final boolean mariadb = properties.getProperty("url", "").startsWith("jdbc:mariadb:"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        final List names = mariadb ? MARIADB_TYPE_NAMES : TYPE_NAMES;
        final List constants = new ArrayList();
        final List types = new ArrayList();
        final Map renamed = new IdentityHashMap();
        ExpressionMappingVisitor visitor = new ExpressionMappingVisitor(null) {
            /** whether the expressions replaced now are in a place that gives a value no type */
            private boolean untyped;
            public Expression replaceExpression(Expression expression) {
                if (expression instanceof Reference && ((Reference) expression).getExpression() != null) {
                    // a parameter of the client's statement, with its value set
                    return replaceExpression(((Reference) expression).getExpression());
                }
                if (expression instanceof DeferredExpression) {
                    // a function of constants and parameter values (a conversion of a parameter): the source gets its value
                    try {
                        return replaceExpression(new Constant(ExpressionEvaluator.evaluate(expression, null, null), expression.getType()));
                    } catch (BrabeLiaException e) {
                        throw new IllegalArgumentException(e.getMessage(), e);
                    }
                }
                if (expression instanceof Constant && !((Constant) expression).isNull()) {
                    constants.add(((Constant) expression).getValue());
                    types.add(untyped ? typeName(((Constant) expression).getValue(), names) : null);
                    return new ElementSymbol("__P" + (constants.size() - 1) + "__"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                Expression[] args = expression instanceof Function ? ((Function) expression).getArgs() : null;
                Function function;
                if (args != null && args.length == 2 && args[1] instanceof Constant && ((Function) expression).getName().matches("(?i)convert|cast")) { //$NON-NLS-1$
                    // a CAST to the source's name of the type
                    function = new Function("cast", new Expression[] {args[0], new Constant(sourceType(String.valueOf(((Constant) args[1]).getValue()), names))}); //$NON-NLS-1$
                } else if (mariadb && args != null && ((Function) expression).getName().equals("||")) { //$NON-NLS-1$
                    // MariaDB reads || as OR
                    function = new Function("concat", args); //$NON-NLS-1$
                } else {
                    return expression;
                }
                function.setType(expression.getType());
                return function;
            }
            public void visit(Function obj) {
                // the type name of a CAST stays in the text
                String name = obj.getName();
                if (name.equalsIgnoreCase("convert") || name.equalsIgnoreCase("cast")) { //$NON-NLS-1$ //$NON-NLS-2$
                    obj.getArgs()[0] = replaceExpression(obj.getArgs()[0]);
                } else {
                    untyped = true;
                    super.visit(obj);
                    untyped = false;
                }
            }
            public void visit(ExpressionSymbol obj) {
                untyped = true;
                super.visit(obj);
                untyped = false;
            }
            public void visit(CaseExpression obj) {
                untyped = true;
                super.visit(obj);
                untyped = false;
            }
            public void visit(SearchedCaseExpression obj) {
                untyped = true;
                super.visit(obj);
                untyped = false;
            }
            public void visit(Insert obj) {
                obj.setValues(replaceValues(obj.getValues()));
                for (Iterator i = obj.getVariables().iterator(); i.hasNext();) {
                    shortName((ElementSymbol) i.next(), renamed);
                }
            }
            public void visit(Update obj) {
                for (Iterator i = obj.getChanges().iterator(); i.hasNext();) {
                    shortName((ElementSymbol) ((CompareCriteria) i.next()).getLeftExpression(), renamed);
                }
            }
            public void visit(GroupSymbol obj) {
                if (obj.getDefinition() != null) {
                    obj.setDefinition(sourceName(obj, obj.getDefinition()));
                } else if (renamed.put(obj, obj) == null) {
                    obj.setName(sourceName(obj, obj.getName()));
                }
            }
            public void visit(ElementSymbol obj) {
                GroupSymbol group = obj.getGroupSymbol();
                if (group != null && group.getDefinition() == null && renamed.put(obj, obj) == null) {
                    obj.setName(sourceName(group, group.getName()) + '.' + obj.getShortName());
                } else if (group == null || group.getDefinition() == null) {
                    // an element of an aliased group keeps the alias, even one that is the model's name
                    sourceName(obj, renamed);
                }
            }
            private List replaceValues(List exprs) {
                List result = new ArrayList();
                for (Iterator i = exprs == null ? result.iterator() : exprs.iterator(); i.hasNext();) {
                    result.add(replaceExpression((Expression) i.next()));
                }
                return exprs == null ? null : result;
            }
        };
        PreOrderNavigator.doVisit(command, visitor, true);
        Matcher markers = MARKER.matcher(SQLStringVisitor.getSQLString(command));
        StringBuffer sql = new StringBuffer();
        while (markers.find()) {
            int i = Integer.parseInt(markers.group(1));
            values.add(constants.get(i));
            markers.appendReplacement(sql, types.get(i) == null ? "?" : "CAST(? AS " + types.get(i) + ')'); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return markers.appendTail(sql).toString();
    }

    /**
     * @return the source's name of the value's type; a decimal's holds the value's scale and digits, a
     * whole number's at least the ten of an INTEGER, as the source types the number written in SQL
     */
    private static String typeName(Object value, List names) {
        if (value instanceof BigDecimal) {
            BigDecimal decimal = (BigDecimal) value;
            int scale = Math.max(decimal.scale(), 0);
            int precision = Math.max(decimal.precision() - decimal.scale(), 0) + scale;
            return "DECIMAL(" + (scale == 0 ? Math.max(precision, 10) : precision) + ", " + scale + ')'; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return sourceType(DataTypeManager.getDataTypeName(value.getClass()), names);
    }

    /** @return the source's name of the engine's type */
    private static String sourceType(String type, List names) {
        int i = names.indexOf(type);
        return i < 0 ? type.toUpperCase() : (String) names.get(i + 1);
    }

    private String sourceName(String name) {
        return name.regionMatches(true, 0, modelName + '.', 0, modelName.length() + 1) ? name.substring(modelName.length() + 1) : name;
    }

    /** @return the name of the group's table in its source, from the model; else the name without the model's */
    private String sourceName(GroupSymbol group, String name) {
        return group.getMetadataID() instanceof Table ? ((Table) group.getMetadataID()).getSourceName() : sourceName(name);
    }

    private void sourceName(Symbol symbol, Map renamed) {
        if (renamed.put(symbol, symbol) == null) {
            symbol.setName(sourceName(symbol.getName()));
        }
    }

    private static void shortName(ElementSymbol element, Map renamed) {
        renamed.put(element, element);
        element.setName(element.getShortName());
    }

    public void setAutoCommit(boolean autoCommit) throws ConnectorException {
        try {
            getConnection().setAutoCommit(autoCommit);
        } catch (SQLException e) {
            throw new ConnectorException(e, e.getMessage());
        }
    }

    public void commit() throws ConnectorException {
        try {
            if (connection != null && !connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new ConnectorException(e, e.getMessage());
        }
    }

    public void rollback() throws ConnectorException {
        try {
            if (connection != null && !connection.getAutoCommit()) {
                connection.rollback();
            }
        } catch (SQLException e) {
            throw new ConnectorException(e, e.getMessage());
        }
    }

    public void release() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // closing: nothing more to do
        }
        connection = null;
    }
}
