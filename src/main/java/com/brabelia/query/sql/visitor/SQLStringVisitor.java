/*
 * Turns a language object tree into SQL text by recursive descent into one shared StringBuilder.
 * append is the single dispatch point: null prints NULL, and every other object goes to command,
 * criteria, statement or other by its kind. Those methods call append again for their parts, so
 * nesting in the output follows nesting in the tree. Helper methods add separators, parentheses,
 * quoted names and literals, and clause tails. An object that matches no branch adds nothing. Each
 * getSQLString call builds a new visitor, so text never carries over between calls.
 */
package com.brabelia.query.sql.visitor;

import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.lang.BetweenCriteria;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.CompareCriteria;
import com.brabelia.query.sql.lang.CompoundCriteria;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.lang.Delete;
import com.brabelia.query.sql.lang.ExistsCriteria;
import com.brabelia.query.sql.lang.FromClause;
import com.brabelia.query.sql.lang.GroupBy;
import com.brabelia.query.sql.lang.GroupReference;
import com.brabelia.query.sql.lang.InCriteria;
import com.brabelia.query.sql.lang.Insert;
import com.brabelia.query.sql.lang.Into;
import com.brabelia.query.sql.lang.IsNullCriteria;
import com.brabelia.query.sql.lang.JoinPredicate;
import com.brabelia.query.sql.lang.LikeCriteria;
import com.brabelia.query.sql.lang.Limit;
import com.brabelia.query.sql.lang.NotCriteria;
import com.brabelia.query.sql.lang.Option;
import com.brabelia.query.sql.lang.OrderBy;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.QueryCommand;
import com.brabelia.query.sql.lang.Select;
import com.brabelia.query.sql.lang.SetQuery;
import com.brabelia.query.sql.lang.StoredProcedure;
import com.brabelia.query.sql.lang.SubqueryCompareCriteria;
import com.brabelia.query.sql.lang.SubqueryFromClause;
import com.brabelia.query.sql.lang.SubquerySetCriteria;
import com.brabelia.query.sql.lang.Update;
import com.brabelia.query.sql.lang.XQuery;
import com.brabelia.query.sql.proc.AssignmentStatement;
import com.brabelia.query.sql.proc.Block;
import com.brabelia.query.sql.proc.BreakStatement;
import com.brabelia.query.sql.proc.CommandStatement;
import com.brabelia.query.sql.proc.CreateUpdateProcedureCommand;
import com.brabelia.query.sql.proc.CriteriaSelector;
import com.brabelia.query.sql.proc.DeclareStatement;
import com.brabelia.query.sql.proc.ExpressionStatement;
import com.brabelia.query.sql.proc.HasCriteria;
import com.brabelia.query.sql.proc.IfStatement;
import com.brabelia.query.sql.proc.LoopStatement;
import com.brabelia.query.sql.proc.Statement;
import com.brabelia.query.sql.proc.TranslateCriteria;
import com.brabelia.query.sql.proc.WhileStatement;
import com.brabelia.query.sql.symbol.AggregateSymbol;
import com.brabelia.query.sql.symbol.AliasSymbol;
import com.brabelia.query.sql.symbol.CaseExpression;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.DeferredExpression;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.MultiValueSymbol;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.sql.symbol.SearchedCaseExpression;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Prints language objects as SQL text that {@link com.brabelia.query.parser.QueryParser} reads
 * back into an equal object.
 */
public class SQLStringVisitor {

    /** Words that the parser reads as keywords; names spelled so are printed in quotes. */
    public static final Set RESERVED_WORDS = new HashSet(Arrays.asList(new String[] {
        "ALL", "AND", "ANY", "AS", "ASC", "BEGIN", "BETWEEN", "BREAK", "BY", "CASE", "CAST", "CONTINUE", "CONVERT", "CREATE", "CRITERIA", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$
        "CROSS", "DECLARE", "DELETE", "DESC", "DISTINCT", "ELSE", "END", "ERROR", "ESCAPE", "EXCEPT", "EXEC", "EXECUTE", "EXISTS", "FALSE", "FROM", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$
        "FULL", "GROUP", "HAS", "HAVING", "IF", "IN", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "LEFT", "LIKE", "LIMIT", "LOOP", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$ //$NON-NLS-16$
        "NOT", "NULL", "ON", "OPTION", "OR", "ORDER", "OUTER", "PROCEDURE", "RIGHT", "SELECT", "SET", "SOME", "THEN", "TRANSLATE", "TRUE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$
        "UNION", "UPDATE", "VALUES", "WHEN", "WHERE", "WHILE", "WITH"})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

    /** Keywords that are also the names of functions: written unquoted before "(". */
    public static final Set KEYWORD_FUNCTIONS = new HashSet(Arrays.asList(new String[] {"LEFT", "RIGHT", "INSERT"})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /**
     * Every helper appends here. The buffer only grows; nothing is ever removed or rewritten.
     */
    private final StringBuilder sql = new StringBuilder();

    /**
     * A null argument goes through append and yields the text NULL.
     */
    public static String getSQLString(LanguageObject obj) {
        SQLStringVisitor visitor = new SQLStringVisitor();
        visitor.append(obj);
        return visitor.sql.toString();
    }

    /**
     * Returns this so that pieces can be chained, as in p(" ").p(op).p(" ").
     */
    private SQLStringVisitor p(String text) {
        sql.append(text);
        return this;
    }

    /**
     * A separator goes only between items. For [a, b, c] with ", " this prints "a, b, c", and an
     * empty collection prints nothing. Each item is cast to LanguageObject, so any other kind of
     * item throws ClassCastException; a null item prints NULL.
     */
    private void list(Collection objects, String separator) {
        Iterator i = objects.iterator();
        while (i.hasNext()) {
            append((LanguageObject)i.next());
            if (i.hasNext()) {
                p(separator);
            }
        }
    }

    /**
     * The same as list, but the items are plain strings passed through name(). It is used for the
     * group names of OPTION.
     */
    private void names(Collection names) {
        for (Iterator i = names.iterator(); i.hasNext();) {
            p(name((String)i.next()));
            if (i.hasNext()) {
                p(", "); //$NON-NLS-1$
            }
        }
    }

    /** A name, each dotted part quoted when it is not a plain identifier or is a keyword. */
    public static String name(String name) {
        // Each dotted part is judged on its own, so only the parts that need quotes get them. For
        // example, pm1.g1 stays pm1.g1, and pm1.select becomes pm1."select".
        StringBuilder result = new StringBuilder();
        // The -1 limit keeps empty parts, so "a..b" or a trailing dot yields empty parts; these
        // fail the length test and print as "".
        String[] parts = name.split("\\.", -1); //$NON-NLS-1$
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                result.append('.');
            }
            String part = parts[i];
            // The reserved-word check ignores case through toUpperCase. A part must start with a
            // letter, _ or #, so "1col" gets quotes.
            boolean plain = part.length() > 0 && !RESERVED_WORDS.contains(part.toUpperCase())
                && (Character.isLetter(part.charAt(0)) || part.charAt(0) == '_' || part.charAt(0) == '#');
            // Later characters may also be digits or @. The loop stops at the first character that
            // fails, for example the space in "my col", which then prints as "my col" in quotes.
            for (int j = 1; plain && j < part.length(); j++) {
                char c = part.charAt(j);
                plain = Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '@';
            }
            // Inside the quotes, each double quote is doubled: a"b becomes "a""b".
            result.append(plain ? part : '"' + part.replace("\"", "\"\"") + '"'); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result.toString();
    }

    /**
     * Wraps a nested command in parentheses. It is used for subqueries in criteria, scalar
     * subqueries, FROM subqueries, loop cursors and some set-query branches.
     */
    private void subquery(Command command) {
        p("("); //$NON-NLS-1$
        append(command);
        p(")"); //$NON-NLS-1$
    }

    /**
     * The order of tests matters only for an object that is more than one of these kinds; the
     * first match wins.
     */
    private void append(LanguageObject obj) {
        if (obj == null) {
            p("NULL"); //$NON-NLS-1$
        } else if (obj instanceof Command) {
            command((Command)obj);
        } else if (obj instanceof Criteria) {
            criteria((Criteria)obj);
        } else if (obj instanceof Statement) {
            statement((Statement)obj);
        } else {
            other(obj);
        }
    }

    /**
     * Query clauses print in a fixed order: SELECT, INTO, FROM, WHERE, GROUP BY, HAVING, then the
     * shared tail. Each absent clause is skipped together with its leading space, so no doubled
     * spaces appear.
     */
    private void command(Command obj) {
        if (obj instanceof Query) {
            Query q = (Query)obj;
            append(q.getSelect());
            if (q.getInto() != null) {
                p(" "); //$NON-NLS-1$
                append(q.getInto());
            }
            if (q.getFrom() != null) {
                p(" "); //$NON-NLS-1$
                append(q.getFrom());
            }
            if (q.getCriteria() != null) {
                p(" WHERE "); //$NON-NLS-1$
                append(q.getCriteria());
            }
            if (q.getGroupBy() != null) {
                p(" "); //$NON-NLS-1$
                append(q.getGroupBy());
            }
            if (q.getHaving() != null) {
                p(" HAVING "); //$NON-NLS-1$
                append(q.getHaving());
            }
            queryCommandTail(q);
        } else if (obj instanceof SetQuery) {
            // An operator goes between each pair of branches. The ALL flag at index i-1 belongs to
            // the operator in front of branch i. For UNION over three branches with flags [true,
            // false], the output is "A UNION ALL B UNION C".
            SetQuery q = (SetQuery)obj;
            List queries = q.getQueries();
            for (int i = 0; i < queries.size(); i++) {
                if (i > 0) {
                    p(" ").p(SetQuery.getOperationString(q.getOperation())); //$NON-NLS-1$
                    if (((Boolean)q.getAllFlags().get(i - 1)).booleanValue()) {
                        p(" ALL"); //$NON-NLS-1$
                    }
                    p(" "); //$NON-NLS-1$
                }
                QueryCommand branch = (QueryCommand)queries.get(i);
                // A branch that is itself a set query, or carries its own ORDER BY, LIMIT or
                // OPTION, is put in parentheses. This keeps those clauses bound to the branch. The
                // set query's own tail follows the last branch.
                if (branch instanceof SetQuery || branch.getOrderBy() != null || branch.getLimit() != null || branch.getOption() != null) {
                    subquery(branch);
                } else {
                    append(branch);
                }
            }
            queryCommandTail(q);
        } else if (obj instanceof Insert) {
            Insert i = (Insert)obj;
            p("INSERT INTO ").p(name(i.getGroup().getName())); //$NON-NLS-1$
            // The column list is printed only when columns are given; with none, the output is
            // just INSERT INTO t followed by the source.
            if (!i.getVariables().isEmpty()) {
                p(" ("); //$NON-NLS-1$
                list(i.getVariables(), ", "); //$NON-NLS-1$
                p(")"); //$NON-NLS-1$
            }
            // A query source wins over a VALUES list; VALUES is printed only when there is no
            // query expression.
            if (i.getQueryExpression() != null) {
                p(" "); //$NON-NLS-1$
                append(i.getQueryExpression());
            } else {
                p(" VALUES ("); //$NON-NLS-1$
                list(i.getValues(), ", "); //$NON-NLS-1$
                p(")"); //$NON-NLS-1$
            }
            option(i.getOption());
        } else if (obj instanceof Update) {
            Update u = (Update)obj;
            p("UPDATE ").p(name(u.getGroup().getName())).p(" SET "); //$NON-NLS-1$ //$NON-NLS-2$
            list(u.getChanges(), ", "); //$NON-NLS-1$
            if (u.getCriteria() != null) {
                p(" WHERE "); //$NON-NLS-1$
                append(u.getCriteria());
            }
            option(u.getOption());
        } else if (obj instanceof Delete) {
            Delete d = (Delete)obj;
            p("DELETE FROM ").p(name(d.getGroup().getName())); //$NON-NLS-1$
            if (d.getCriteria() != null) {
                p(" WHERE "); //$NON-NLS-1$
                append(d.getCriteria());
            }
            option(d.getOption());
        } else if (obj instanceof StoredProcedure) {
            // The parentheses are always printed, so a call with no parameters reads EXEC p().
            StoredProcedure sp = (StoredProcedure)obj;
            p("EXEC ").p(name(sp.getProcedureName())).p("("); //$NON-NLS-1$ //$NON-NLS-2$
            list(sp.getParameters(), ", "); //$NON-NLS-1$
            p(")"); //$NON-NLS-1$
            option(sp.getOption());
        } else if (obj instanceof CreateUpdateProcedureCommand) {
            CreateUpdateProcedureCommand proc = (CreateUpdateProcedureCommand)obj;
            // The header differs only in the UPDATE word; the body is the block, printed as BEGIN
            // ... END.
            p(proc.isUpdateProcedure() ? "CREATE UPDATE PROCEDURE " : "CREATE PROCEDURE "); //$NON-NLS-1$ //$NON-NLS-2$
            append(proc.getBlock());
        } else if (obj instanceof XQuery) {
            // The XQuery text is appended as it is, with no quoting or escaping.
            p("XQUERY ").p(((XQuery)obj).getXQuery()); //$NON-NLS-1$
        }
    }

    /**
     * This tail is shared by plain and set queries and always prints in the order ORDER BY, LIMIT,
     * OPTION.
     */
    private void queryCommandTail(QueryCommand q) {
        if (q.getOrderBy() != null) {
            p(" "); //$NON-NLS-1$
            append(q.getOrderBy());
        }
        if (q.getLimit() != null) {
            p(" "); //$NON-NLS-1$
            append(q.getLimit());
        }
        option(q.getOption());
    }

    /**
     * Commands without an option pass null here, and nothing is printed for it.
     */
    private void option(Option option) {
        if (option != null) {
            p(" "); //$NON-NLS-1$
            append(option);
        }
    }

    /**
     * Nested AND/OR groups get parentheses so that their grouping survives a re-read. AND over [a,
     * OR(b, c)] prints as "a AND (b OR c)". Simple criteria need none.
     */
    private void criteriaPart(Criteria crit) {
        if (crit instanceof CompoundCriteria) {
            p("("); //$NON-NLS-1$
            append(crit);
            p(")"); //$NON-NLS-1$
        } else {
            append(crit);
        }
    }

    /**
     * The word is printed before the keyword it negates, as in "x NOT IN (...)" or "NOT EXISTS
     * (...)".
     */
    private void not(boolean negated) {
        if (negated) {
            p("NOT "); //$NON-NLS-1$
        }
    }

    private void criteria(Criteria obj) {
        if (obj instanceof CompoundCriteria) {
            CompoundCriteria c = (CompoundCriteria)obj;
            // Any operator value other than AND is printed as OR.
            String op = c.getOperator() == CompoundCriteria.AND ? " AND " : " OR "; //$NON-NLS-1$ //$NON-NLS-2$
            for (int i = 0; i < c.getCriteriaCount(); i++) {
                if (i > 0) {
                    p(op);
                }
                criteriaPart(c.getCriteria(i));
            }
        } else if (obj instanceof NotCriteria) {
            // NOT always wraps its operand in parentheses, whatever kind of criteria it is.
            p("NOT ("); //$NON-NLS-1$
            append(((NotCriteria)obj).getCriteria());
            p(")"); //$NON-NLS-1$
        } else if (obj instanceof CompareCriteria) {
            CompareCriteria c = (CompareCriteria)obj;
            append(c.getLeftExpression());
            p(" ").p(CompareCriteria.getOperatorString(c.getOperator())).p(" "); //$NON-NLS-1$ //$NON-NLS-2$
            append(c.getRightExpression());
        } else if (obj instanceof BetweenCriteria) {
            BetweenCriteria b = (BetweenCriteria)obj;
            append(b.getExpression());
            p(" "); //$NON-NLS-1$
            not(b.isNegated());
            p("BETWEEN "); //$NON-NLS-1$
            append(b.getLowerExpression());
            p(" AND "); //$NON-NLS-1$
            append(b.getUpperExpression());
        } else if (obj instanceof InCriteria) {
            InCriteria in = (InCriteria)obj;
            append(in.getExpression());
            p(" "); //$NON-NLS-1$
            not(in.isNegated());
            p("IN ("); //$NON-NLS-1$
            list(in.getValues(), ", "); //$NON-NLS-1$
            p(")"); //$NON-NLS-1$
        } else if (obj instanceof LikeCriteria) {
            LikeCriteria l = (LikeCriteria)obj;
            append(l.getLeftExpression());
            p(" "); //$NON-NLS-1$
            not(l.isNegated());
            p("LIKE "); //$NON-NLS-1$
            append(l.getRightExpression());
            // An escape character of 0 means none was given. Any other character is printed as a
            // quoted literal, for example ESCAPE '!'.
            if (l.getEscapeChar() != 0) {
                p(" ESCAPE ").p(literal(String.valueOf(l.getEscapeChar()))); //$NON-NLS-1$
            }
        } else if (obj instanceof IsNullCriteria) {
            append(((IsNullCriteria)obj).getExpression());
            p(((IsNullCriteria)obj).isNegated() ? " IS NOT NULL" : " IS NULL"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (obj instanceof SubquerySetCriteria) {
            SubquerySetCriteria s = (SubquerySetCriteria)obj;
            append(s.getExpression());
            p(" "); //$NON-NLS-1$
            not(s.isNegated());
            p("IN "); //$NON-NLS-1$
            subquery(s.getCommand());
        } else if (obj instanceof ExistsCriteria) {
            // NOT goes before EXISTS because an EXISTS criteria has no left-hand expression.
            not(((ExistsCriteria)obj).isNegated());
            p("EXISTS "); //$NON-NLS-1$
            subquery(((ExistsCriteria)obj).getCommand());
        } else if (obj instanceof SubqueryCompareCriteria) {
            SubqueryCompareCriteria s = (SubqueryCompareCriteria)obj;
            append(s.getLeftExpression());
            p(" ").p(CompareCriteria.getOperatorString(s.getOperator())).p(" "); //$NON-NLS-1$ //$NON-NLS-2$
            // Any quantifier that is neither ALL nor SOME is printed as ANY.
            p(s.getPredicateQuantifier() == SubqueryCompareCriteria.ALL ? "ALL " : s.getPredicateQuantifier() == SubqueryCompareCriteria.SOME ? "SOME " : "ANY "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            subquery(s.getCommand());
        } else if (obj instanceof HasCriteria) {
            // The selector prints its own operator word, CRITERIA and its optional ON list, giving
            // for example "HAS LIKE CRITERIA ON (e1)".
            p("HAS "); //$NON-NLS-1$
            append(((HasCriteria)obj).getSelector());
        } else if (obj instanceof TranslateCriteria) {
            TranslateCriteria t = (TranslateCriteria)obj;
            p("TRANSLATE "); //$NON-NLS-1$
            append(t.getSelector());
            // The WITH list appears only when the criteria has translations.
            if (t.hasTranslations()) {
                p(" WITH ("); //$NON-NLS-1$
                list(t.getTranslations(), ", "); //$NON-NLS-1$
                p(")"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Simple statements end with a semicolon, while IF, WHILE and LOOP end with their block, whose
     * END needs none.
     */
    private void statement(Statement obj) {
        if (obj instanceof IfStatement) {
            IfStatement s = (IfStatement)obj;
            // No space is printed before the condition's opening parenthesis, giving "IF(cond)
            // BEGIN ... END".
            p("IF("); //$NON-NLS-1$
            append(s.getCondition());
            p(") "); //$NON-NLS-1$
            append(s.getIfBlock());
            if (s.hasElseBlock()) {
                p(" ELSE "); //$NON-NLS-1$
                append(s.getElseBlock());
            }
        } else if (obj instanceof WhileStatement) {
            p("WHILE("); //$NON-NLS-1$
            append(((WhileStatement)obj).getCondition());
            p(") "); //$NON-NLS-1$
            append(((WhileStatement)obj).getBlock());
        } else if (obj instanceof LoopStatement) {
            LoopStatement s = (LoopStatement)obj;
            p("LOOP ON "); //$NON-NLS-1$
            subquery(s.getCommand());
            // The cursor name goes through name(), so a reserved word used as a cursor name is
            // printed in quotes.
            p(" AS ").p(name(s.getCursorName())).p(" "); //$NON-NLS-1$ //$NON-NLS-2$
            append(s.getBlock());
        } else if (obj instanceof CommandStatement) {
            append(((CommandStatement)obj).getCommand());
            p(";"); //$NON-NLS-1$
        } else if (obj instanceof DeclareStatement) {
            DeclareStatement s = (DeclareStatement)obj;
            // The variable type is appended as it is, with no quoting.
            p("DECLARE ").p(s.getVariableType()).p(" "); //$NON-NLS-1$ //$NON-NLS-2$
            append(s.getVariable());
            if (s.getExpression() != null) {
                p(" = "); //$NON-NLS-1$
                // The " = " part is printed only when an expression is present; then a command, if
                // there is one, is printed in place of the expression.
                append(s.hasCommand() ? s.getCommand() : s.getExpression());
            }
            p(";"); //$NON-NLS-1$
        } else if (obj instanceof AssignmentStatement) {
            AssignmentStatement s = (AssignmentStatement)obj;
            append(s.getVariable());
            p(" = "); //$NON-NLS-1$
            // a value given by a command is written as the command itself
            append(s.hasCommand() ? s.getCommand() : s.getExpression());
            p(";"); //$NON-NLS-1$
        } else if (obj instanceof ExpressionStatement) {
            p("ERROR "); //$NON-NLS-1$
            append(((ExpressionStatement)obj).getExpression());
            p(";"); //$NON-NLS-1$
        } else if (obj instanceof BreakStatement) {
            // Any type other than TYPE_BREAK is printed as CONTINUE.
            p(obj.getType() == Statement.TYPE_BREAK ? "BREAK;" : "CONTINUE;"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Handles symbols, expressions, clauses, blocks and selectors. A type not tested here prints
     * nothing.
     */
    private void other(LanguageObject obj) {
        if (obj instanceof ElementSymbol) {
            p(name(((ElementSymbol)obj).getName()));
        } else if (obj instanceof GroupSymbol) {
            p(name(((GroupSymbol)obj).getName()));
        } else if (obj instanceof Constant) {
            constant((Constant)obj);
        } else if (obj instanceof Function) {
            function((Function)obj);
        } else if (obj instanceof AggregateSymbol) {
            AggregateSymbol a = (AggregateSymbol)obj;
            // The aggregate name is appended as it is. A null operand prints *, so COUNT with no
            // operand reads COUNT(*), and COUNT DISTINCT of e reads COUNT(DISTINCT e).
            p(a.getAggregateFunction()).p("("); //$NON-NLS-1$
            if (a.isDistinct()) {
                p("DISTINCT "); //$NON-NLS-1$
            }
            if (a.getExpression() == null) {
                p("*"); //$NON-NLS-1$
            } else {
                append(a.getExpression());
            }
            p(")"); //$NON-NLS-1$
        } else if (obj instanceof ExpressionSymbol) {
            // Only the wrapped expression is printed; the symbol's own name does not appear.
            append(((ExpressionSymbol)obj).getExpression());
        } else if (obj instanceof AliasSymbol) {
            // Prints as "expr AS name", with the alias quoted by name() when needed.
            append(((AliasSymbol)obj).getSymbol());
            p(" AS ").p(name(((AliasSymbol)obj).getName())); //$NON-NLS-1$
        } else if (obj instanceof MultiValueSymbol) {
            String name = ((MultiValueSymbol)obj).getName();
            // The last two characters are dropped and .* is added back after quoting, so "g1.*"
            // prints as g1.* and "select.*" prints as "select".*. A name of one character or less,
            // such as *, is printed unchanged.
            p(name.length() > 1 ? name(name.substring(0, name.length() - 2)) + ".*" : name); //$NON-NLS-1$
        } else if (obj instanceof CaseExpression) {
            CaseExpression c = (CaseExpression)obj;
            // The simple form prints its operand after CASE. Each WHEN starts with its own space,
            // which is why the searched form below writes "CASE" with no trailing space.
            p("CASE "); //$NON-NLS-1$
            append(c.getExpression());
            for (int i = 0; i < c.getWhenCount(); i++) {
                p(" WHEN "); //$NON-NLS-1$
                append(c.getWhenExpression(i));
                p(" THEN "); //$NON-NLS-1$
                append(c.getThenExpression(i));
            }
            caseEnd(c.getElseExpression());
        } else if (obj instanceof SearchedCaseExpression) {
            SearchedCaseExpression c = (SearchedCaseExpression)obj;
            p("CASE"); //$NON-NLS-1$
            for (int i = 0; i < c.getWhenCount(); i++) {
                p(" WHEN "); //$NON-NLS-1$
                append(c.getWhenCriteria(i));
                p(" THEN "); //$NON-NLS-1$
                append(c.getThenExpression(i));
            }
            caseEnd(c.getElseExpression());
        } else if (obj instanceof Reference) {
            // Every reference prints as a positional marker "?", so the marker's position in the
            // text is all that identifies it.
            p("?"); //$NON-NLS-1$
        } else if (obj instanceof ScalarSubquery) {
            subquery(((ScalarSubquery)obj).getCommand());
        } else if (obj instanceof DeferredExpression) {
            // Prints its function in place of itself.
            append(((DeferredExpression)obj).getFunction());
        } else if (obj instanceof Select) {
            // Select items are separated by commas, and each item prints its own alias when it has
            // one.
            p(((Select)obj).isDistinct() ? "SELECT DISTINCT " : "SELECT "); //$NON-NLS-1$ //$NON-NLS-2$
            list(((Select)obj).getSymbols(), ", "); //$NON-NLS-1$
        } else if (obj instanceof Into) {
            p("INTO ").p(name(((Into)obj).getGroup().getName())); //$NON-NLS-1$
        } else if (obj instanceof FromClause) {
            p("FROM "); //$NON-NLS-1$
            // Comma-separated FROM items; each may be a group, a subquery or a join.
            list(((FromClause)obj).getClauses(), ", "); //$NON-NLS-1$
        } else if (obj instanceof GroupReference) {
            GroupSymbol g = ((GroupReference)obj).getGroup();
            // A group with a definition prints as "definition AS alias". For example, definition
            // pm1.g1 with name x gives "pm1.g1 AS x"; without a definition only the name is
            // printed.
            if (g.getDefinition() != null) {
                p(name(g.getDefinition())).p(" AS "); //$NON-NLS-1$
            }
            p(name(g.getName()));
        } else if (obj instanceof SubqueryFromClause) {
            subquery(((SubqueryFromClause)obj).getCommand());
            // A FROM subquery is always followed by its alias.
            p(" AS ").p(name(((SubqueryFromClause)obj).getName())); //$NON-NLS-1$
        } else if (obj instanceof JoinPredicate) {
            JoinPredicate j = (JoinPredicate)obj;
            append(j.getLeftClause());
            // The join type's toString supplies the join words. A join on the right is wrapped in
            // parentheses, as in "a CROSS JOIN (b INNER JOIN c ON ...)". A join on the left needs
            // none, because text is read from left to right.
            p(" ").p(j.getJoinType().toString()).p(" "); //$NON-NLS-1$ //$NON-NLS-2$
            if (j.getRightClause() instanceof JoinPredicate) {
                p("("); //$NON-NLS-1$
                append(j.getRightClause());
                p(")"); //$NON-NLS-1$
            } else {
                append(j.getRightClause());
            }
            // The ON part is skipped for a null or empty criteria list. The list items are joined
            // with AND, and nested AND/OR groups are put in parentheses.
            if (j.getJoinCriteria() != null && !j.getJoinCriteria().isEmpty()) {
                p(" ON "); //$NON-NLS-1$
                for (int i = 0; i < j.getJoinCriteria().size(); i++) {
                    if (i > 0) {
                        p(" AND "); //$NON-NLS-1$
                    }
                    criteriaPart((Criteria)j.getJoinCriteria().get(i));
                }
            }
        } else if (obj instanceof OrderBy) {
            OrderBy o = (OrderBy)obj;
            p("ORDER BY "); //$NON-NLS-1$
            for (int i = 0; i < o.getVariableCount(); i++) {
                if (i > 0) {
                    p(", "); //$NON-NLS-1$
                }
                Object symbol = o.getVariable(i);
                if (symbol instanceof AliasSymbol) {
                    // an ORDER BY item names a select column; its name is enough
                    p(name(((AliasSymbol)symbol).getName()));
                } else {
                    append(o.getVariable(i));
                }
                // A false order type prints DESC; true prints nothing, which reads back as
                // ascending.
                if (!o.getOrderType(i)) {
                    p(" DESC"); //$NON-NLS-1$
                }
            }
        } else if (obj instanceof GroupBy) {
            p("GROUP BY "); //$NON-NLS-1$
            list(((GroupBy)obj).getSymbols(), ", "); //$NON-NLS-1$
        } else if (obj instanceof Limit) {
            p("LIMIT "); //$NON-NLS-1$
            // The offset comes first: offset 10 with limit 5 prints "LIMIT 10, 5", and without an
            // offset only "LIMIT 5" is printed.
            if (((Limit)obj).getOffset() != null) {
                append(((Limit)obj).getOffset());
                p(", "); //$NON-NLS-1$
            }
            append(((Limit)obj).getRowLimit());
        } else if (obj instanceof Option) {
            Option o = (Option)obj;
            // Each part is printed only when it has content. The NOCACHE group names are printed
            // only when NOCACHE itself is set, so a bare NOCACHE covers all groups.
            p("OPTION"); //$NON-NLS-1$
            if (!o.getDependentGroups().isEmpty()) {
                p(" MAKEDEP "); //$NON-NLS-1$
                names(o.getDependentGroups());
            }
            if (!o.getNotDependentGroups().isEmpty()) {
                p(" MAKENOTDEP "); //$NON-NLS-1$
                names(o.getNotDependentGroups());
            }
            if (o.isNoCache()) {
                p(" NOCACHE"); //$NON-NLS-1$
                if (!o.getNoCacheGroups().isEmpty()) {
                    p(" "); //$NON-NLS-1$
                    names(o.getNoCacheGroups());
                }
            }
        } else if (obj instanceof Block) {
            // Every statement is followed by a space, so two statements print as "BEGIN s1; s2;
            // END" and an empty block prints as "BEGIN END".
            p("BEGIN "); //$NON-NLS-1$
            List statements = ((Block)obj).getStatements();
            for (int i = 0; i < statements.size(); i++) {
                append((LanguageObject)statements.get(i));
                p(" "); //$NON-NLS-1$
            }
            p("END"); //$NON-NLS-1$
        } else if (obj instanceof CriteriaSelector) {
            CriteriaSelector s = (CriteriaSelector)obj;
            // NO_TYPE prints no operator. Any type not named in a case falls to default and is
            // printed as a comparison operator string.
            switch (s.getType()) {
                case CriteriaSelector.NO_TYPE: break;
                case CriteriaSelector.LIKE: p("LIKE "); break; //$NON-NLS-1$
                case CriteriaSelector.IN: p("IN "); break; //$NON-NLS-1$
                case CriteriaSelector.IS_NULL: p("IS NULL "); break; //$NON-NLS-1$
                case CriteriaSelector.BETWEEN: p("BETWEEN "); break; //$NON-NLS-1$
                default: p(CompareCriteria.getOperatorString(s.getType())).p(" "); //$NON-NLS-1$
            }
            p("CRITERIA"); //$NON-NLS-1$
            if (s.hasElements()) {
                p(" ON ("); //$NON-NLS-1$
                list(s.getElements(), ", "); //$NON-NLS-1$
                p(")"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Shared by both CASE forms. ELSE appears only when the ELSE expression is not null, and END
     * is always printed.
     */
    private void caseEnd(LanguageObject elseExpression) {
        if (elseExpression != null) {
            p(" ELSE "); //$NON-NLS-1$
            append(elseExpression);
        }
        p(" END"); //$NON-NLS-1$
    }

    private void function(Function f) {
        String name = f.getName();
        Object[] args = f.getArgs();
        // A two-argument operator prints infix inside parentheses, as in "(a + b)", which keeps
        // the grouping without precedence rules.
        if (f.isOperator() && args.length == 2) {
            p("("); //$NON-NLS-1$
            append(f.getArg(0));
            p(" ").p(name).p(" "); //$NON-NLS-1$ //$NON-NLS-2$
            append(f.getArg(1));
            p(")"); //$NON-NLS-1$
        } else if ((name.equalsIgnoreCase("convert") || name.equalsIgnoreCase("cast")) && args.length == 2 && args[1] instanceof Constant) { //$NON-NLS-1$ //$NON-NLS-2$
            p(name.toUpperCase()).p("("); //$NON-NLS-1$
            append(f.getArg(0));
            p(name.equalsIgnoreCase("cast") ? " AS " : ", "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            p(String.valueOf(((Constant)args[1]).getValue()));
            p(")"); //$NON-NLS-1$
        } else {
            // LEFT, RIGHT and INSERT are reserved words, so name() would quote them; they are
            // printed bare so that they still read as function calls. Other names go through
            // name().
            p(KEYWORD_FUNCTIONS.contains(name.toUpperCase()) ? name : name(name)).p("("); //$NON-NLS-1$
            list(Arrays.asList(args), ", "); //$NON-NLS-1$
            p(")"); //$NON-NLS-1$
        }
    }

    public static String literal(String value) {
        // Single quotes inside the value are doubled: it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    private void constant(Constant c) {
        Object value = c.getValue();
        // The constant's declared type takes priority; the type is worked out from the value only
        // when none is declared.
        Class type = c.getType() != null ? c.getType() : DataTypeManager.determineDataTypeClass(value);
        // A null value prints NULL, whatever the type.
        if (value == null) {
            p("NULL"); //$NON-NLS-1$
            return;
        }
        if (type == DataTypeManager.DefaultDataClasses.STRING) {
            p(literal(value.toString()));
        } else if (type == DataTypeManager.DefaultDataClasses.INTEGER || type == DataTypeManager.DefaultDataClasses.DOUBLE) {
            p(value.toString());
        } else if (type == DataTypeManager.DefaultDataClasses.BIG_DECIMAL && ((BigDecimal) value).scale() > 0) {
            // a number with a point reads back as a decimal
            p(((BigDecimal) value).toPlainString());
        } else if (type == DataTypeManager.DefaultDataClasses.BOOLEAN) {
            // Booleans print as the keywords TRUE and FALSE.
            p(((Boolean)value).booleanValue() ? "TRUE" : "FALSE"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (type == DataTypeManager.DefaultDataClasses.DATE) {
            // Dates, times and timestamps use escape braces around the value's text, for example
            // {d'...'}. A BigDecimal with scale 0 or less skips its branch above and reaches the
            // final CONVERT branch.
            p("{d'").p(value.toString()).p("'}"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (type == DataTypeManager.DefaultDataClasses.TIME) {
            p("{t'").p(value.toString()).p("'}"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (type == DataTypeManager.DefaultDataClasses.TIMESTAMP) {
            p("{ts'").p(value.toString()).p("'}"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            // other types read back through a conversion of the text
            p("CONVERT(").p(literal(value.toString())).p(", ").p(DataTypeManager.getDataTypeName(type)).p(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }
}
