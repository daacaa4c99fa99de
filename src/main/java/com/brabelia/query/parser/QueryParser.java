/*
 * Reads SQL text in two passes: tokenize turns the whole string into a list of tokens that always
 * ends with an EOF token, then recursive-descent methods walk that list through pos, moving it
 * only by next(), accept, expect and one saved-and-restored backtrack in primaryCriteria. Each
 * public entry point calls start, which resets tokens, pos, referenceCount and exprCount, then
 * parses one grammar rule and demands that no tokens remain. A text that begins with XQUERY never
 * reaches the tokenizer. The state lives in the object's fields, so one parser object can serve
 * many texts in turn but not two at once. Errors carry the line and column of the token where
 * reading failed.
 */
package com.brabelia.query.parser;

import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.QueryPlugin;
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
import com.brabelia.query.sql.lang.JoinType;
import com.brabelia.query.sql.lang.LikeCriteria;
import com.brabelia.query.sql.lang.Limit;
import com.brabelia.query.sql.lang.NotCriteria;
import com.brabelia.query.sql.lang.Option;
import com.brabelia.query.sql.lang.OrderBy;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.lang.QueryCommand;
import com.brabelia.query.sql.lang.Select;
import com.brabelia.query.sql.lang.SelectItem;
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
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.ExpressionSymbol;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.MultiValueSymbol;
import com.brabelia.query.sql.symbol.Reference;
import com.brabelia.query.sql.symbol.ScalarSubquery;
import com.brabelia.query.sql.symbol.SearchedCaseExpression;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.sql.symbol.WildcardSymbol;
import com.brabelia.query.sql.visitor.SQLStringVisitor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SQL text into the language model: queries (with set operations), INSERT, UPDATE,
 * DELETE, EXEC and CREATE [UPDATE] PROCEDURE blocks. A parser object may be used for any
 * number of texts, one at a time.
 */
public class QueryParser {

    /**
     * Token kinds. ID covers unquoted names and keywords alike, because keywords are recognised
     * later by comparing text. QUOTED_ID marks a name with at least one double-quoted segment.
     * ALL_IN_GROUP is a name followed by ".*". EOF is the sentinel at the end of every list.
     */
    private static final int ID = 0;
    private static final int QUOTED_ID = 1;
    private static final int STRING = 2;
    private static final int INTEGER = 3;
    private static final int DECIMAL = 4;
    private static final int SYMBOL = 5;
    private static final int ALL_IN_GROUP = 6;
    private static final int EOF = 7;

    /** XQUERY followed by the text of an XQuery, which the XQuery processor reads. */
    private static final Pattern XQUERY = Pattern.compile("\\s*XQUERY\\s+(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); //$NON-NLS-1$

    /**
     * The words read as aggregates, and only when a "(" follows; otherwise primary reads the word
     * as a function call or a name.
     */
    private static final Set AGGREGATES = new HashSet(Arrays.asList(new String[] {"COUNT", "SUM", "AVG", "MIN", "MAX"})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    /** A token: its kind, text (for names, the unquoted dotted name) and position. */
    private static final class Token {
        /**
         * One of the kind constants above.
         */
        int kind;
        /**
         * For strings, the text with its quotes removed and doubled quotes collapsed; for numbers,
         * the digits as written.
         */
        String text;
        /**
         * One-based line and column of the token's first character. A tab counts as one column.
         */
        int line;
        int column;

        Token(int kind, String text, int line, int column) {
            this.kind = kind;
            this.text = text;
            this.line = line;
            this.column = column;
        }

        /**
         * Used in error messages: the sentinel prints as "end of text", a string is quoted again
         * through SQLStringVisitor.literal, and any other token prints its stored text, so a
         * quoted name appears without its quotes.
         */
        public String toString() {
            return kind == EOF ? "end of text" : kind == STRING ? SQLStringVisitor.literal(text) : text; //$NON-NLS-1$
        }
    }

    /**
     * Built by start. Its last element is always the EOF token, and next() never moves past it, so
     * peek() needs no bounds check.
     */
    private List tokens;
    /**
     * Index of the next unread token. primaryCriteria saves and restores it to try a second
     * reading.
     */
    private int pos;
    /**
     * Number given to the next "?" parameter. It is reset per text, so the first "?" becomes
     * Reference(0), the second Reference(1), and so on.
     */
    private int referenceCount;
    /**
     * Count of generated names used so far in the current select list. query() saves it and
     * restarts at zero, so a subquery inside a select list numbers its own unnamed items from
     * "expr".
     */
    private int exprCount;

    /**
     * Parses one command.
     * @throws QueryParserException when the text is not a command; the message and
     * {@link QueryParserException#getLine()}/{@link QueryParserException#getColumn()} give the position
     */
    public Command parseCommand(String sql) throws QueryParserException {
        // The match runs on the raw string before any tokenizing. DOTALL lets the XQuery span
        // lines, and group(1) is everything after the keyword and its whitespace, so "xquery <a/>"
        // yields an XQuery holding "<a/>".
        Matcher xquery = XQUERY.matcher(sql);
        if (xquery.matches()) {
            return new XQuery(xquery.group(1));
        }
        start(sql);
        Command command = command();
        // A single trailing semicolon is allowed after a command, but not after a criteria or an
        // expression.
        if (isSymbol(";")) { //$NON-NLS-1$
            next();
        }
        // Rejects leftover tokens. For "SELECT a FROM b c d", c is read as an alias of b and the
        // query ends, so d is left and the error names it as the token where end of text was
        // expected.
        expectEnd();
        return command;
    }

    /**
     * Parses a search condition, as written after WHERE.
     */
    public Criteria parseCriteria(String sql) throws QueryParserException {
        // The text holds only the condition, without the WHERE keyword.
        start(sql);
        Criteria crit = criteria();
        expectEnd();
        return crit;
    }

    /**
     * Parses a value expression.
     */
    public Expression parseExpression(String sql) throws QueryParserException {
        start(sql);
        Expression expr = expression();
        expectEnd();
        return expr;
    }

    private void start(String sql) throws QueryParserException {
        if (sql == null) {
            throw new QueryParserException(QueryPlugin.Util.getString("QueryParser.syntax_error", new Object[] {Integer.valueOf(1), Integer.valueOf(1), "null", "SQL"}), 1, 1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // The whole text is tokenized up front, so a bad character anywhere fails the parse before
        // any grammar rule runs.
        tokens = tokenize(sql);
        pos = 0;
        referenceCount = 0;
        exprCount = 0;
    }

    // ----------------------------------------------------------------- tokens

    private static List tokenize(String s) throws QueryParserException {
        // Each pass of the outer loop first skips whitespace and comments, then reads exactly one
        // token or adds the EOF token and returns.
        List result = new ArrayList();
        int i = 0;
        // line is one-based. lineStart is the index of the current line's first character, and a
        // token's column is i - lineStart + 1.
        int line = 1;
        int lineStart = 0;
        int n = s.length();
        while (true) {
            while (i < n) {
                char c = s.charAt(i);
                // Only '\n' starts a new line. In "\r\n" the '\r' is skipped as ordinary
                // whitespace, so the pair counts as one line.
                if (c == '\n') {
                    line++;
                    lineStart = i + 1;
                    i++;
                } else if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
                    while (i < n && s.charAt(i) != '\n') {
                        i++;
                    }
                } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                    int end = s.indexOf("*/", i + 2); //$NON-NLS-1$
                    if (end < 0) {
                        throw unterminated(line, i - lineStart + 1, "comment"); //$NON-NLS-1$
                    }
                    // Newlines inside the comment still advance line and lineStart, so positions
                    // after a multi-line comment stay right.
                    for (int j = i; j < end; j++) {
                        if (s.charAt(j) == '\n') {
                            line++;
                            lineStart = j + 1;
                        }
                    }
                    i = end + 2;
                } else {
                    break;
                }
            }
            // Column of the token about to be read. It is also recorded on the EOF token.
            int column = i - lineStart + 1;
            if (i >= n) {
                result.add(new Token(EOF, "", line, column)); //$NON-NLS-1$
                return result;
            }
            char c = s.charAt(i);
            // Inside a string literal, a doubled quote stands for one quote, so 'it''s' gives a
            // STRING token with text it's.
            if (c == '\'') {
                StringBuilder text = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        // The error points at the opening quote, not at the end of the text.
                        throw unterminated(line, column, "string"); //$NON-NLS-1$
                    }
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < n && s.charAt(i) == '\'') {
                            text.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        text.append(d);
                    }
                }
                result.add(new Token(STRING, text.toString(), line, column));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int begin = i;
                boolean decimal = false;
                while (i < n && Character.isDigit(s.charAt(i))) {
                    i++;
                }
                // The dot belongs to the number unless a letter follows it. So "2.5" and "2." are
                // DECIMAL, and "2.)" gives DECIMAL "2." because ")" is not a letter, but in "3.a"
                // the number is INTEGER "3" and the dot is left over.
                if (i < n && s.charAt(i) == '.' && (i + 1 >= n || Character.isDigit(s.charAt(i + 1)) || !Character.isLetter(s.charAt(i + 1)))) {
                    decimal = true;
                    i++;
                    while (i < n && Character.isDigit(s.charAt(i))) {
                        i++;
                    }
                }
                // An exponent is taken only when e or E is followed by a digit, or by a sign and
                // then a digit. "1e5" is DECIMAL "1e5", while "1e" is INTEGER "1" followed by the
                // name "e".
                if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E') && i + 1 < n
                    && (Character.isDigit(s.charAt(i + 1)) || ((s.charAt(i + 1) == '-' || s.charAt(i + 1) == '+') && i + 2 < n && Character.isDigit(s.charAt(i + 2))))) {
                    decimal = true;
                    i += 2;
                    while (i < n && Character.isDigit(s.charAt(i))) {
                        i++;
                    }
                }
                // The token keeps the text exactly as written. primary() later picks Integer,
                // Long, BigInteger, BigDecimal or Double from it.
                result.add(new Token(decimal ? DECIMAL : INTEGER, s.substring(begin, i), line, column));
            } else if (Character.isLetter(c) || c == '_' || c == '"' || c == '#') {
                StringBuilder name = new StringBuilder();
                boolean quoted = false;
                int kind = ID;
                while (true) {
                    // A quoted segment may hold any characters, and a doubled double quote stands
                    // for one. The quotes are not kept in the text.
                    if (i < n && s.charAt(i) == '"') {
                        quoted = true;
                        i++;
                        while (true) {
                            if (i >= n) {
                                throw unterminated(line, column, "name"); //$NON-NLS-1$
                            }
                            char d = s.charAt(i++);
                            if (d == '"') {
                                if (i < n && s.charAt(i) == '"') {
                                    name.append('"');
                                    i++;
                                } else {
                                    break;
                                }
                            } else {
                                name.append(d);
                            }
                        }
                    } else {
                        // An unquoted segment ends at the first character that is not a letter,
                        // digit, '_', '#' or '@'.
                        while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '#' || s.charAt(i) == '@')) {
                            name.append(s.charAt(i++));
                        }
                    }
                    // "t.*" ends the name as ALL_IN_GROUP with text "t". selectSymbol adds ".*"
                    // back when it builds the wildcard.
                    if (i + 1 < n && s.charAt(i) == '.' && s.charAt(i + 1) == '*') {
                        kind = ALL_IN_GROUP;
                        i += 2;
                        break;
                    }
                    // A dot followed by a letter, '_' or '"' joins the next segment, so "a.b" is
                    // one token with text "a.b". In "a. b" the dot is followed by a space, so the
                    // name stops before it, and the lone dot later fails as an unknown character.
                    if (i + 1 < n && s.charAt(i) == '.' && (Character.isLetter(s.charAt(i + 1)) || s.charAt(i + 1) == '_' || s.charAt(i + 1) == '"')) {
                        name.append('.');
                        i++;
                        continue;
                    }
                    break;
                }
                // One quoted segment makes the whole name QUOTED_ID. a."b c" gives QUOTED_ID "a.b
                // c", which name() accepts even when a segment is a keyword.
                result.add(new Token(kind == ALL_IN_GROUP ? ALL_IN_GROUP : quoted ? QUOTED_ID : ID, name.toString(), line, column));
            } else {
                // The two-character operators are checked before single characters, so "<=" is not
                // split into "<" and "=".
                String two = i + 1 < n ? s.substring(i, i + 2) : null;
                if ("<>".equals(two) || "<=".equals(two) || ">=".equals(two) || "!=".equals(two) || "||".equals(two)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    result.add(new Token(SYMBOL, two, line, column));
                    i += 2;
                } else if ("(),;=<>+-*/?{}".indexOf(c) >= 0) { //$NON-NLS-1$
                    result.add(new Token(SYMBOL, String.valueOf(c), line, column));
                    i++;
                } else {
                    // Any other character stops tokenizing with an error that names the character
                    // and its position.
                    throw new QueryParserException(QueryPlugin.Util.getString("QueryParser.syntax_error", new Object[] {Integer.valueOf(line), Integer.valueOf(column), String.valueOf(c), "SQL"}), line, column); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    private static QueryParserException unterminated(int line, int column, String what) {
        return new QueryParserException(QueryPlugin.Util.getString("QueryParser.unterminated", new Object[] {Integer.valueOf(line), Integer.valueOf(column), what}), line, column); //$NON-NLS-1$
    }

    private Token peek() {
        return (Token)tokens.get(pos);
    }

    /**
     * Lookahead past the end is clamped to the final EOF token, so peek(5) near the end returns
     * EOF instead of failing.
     */
    private Token peek(int ahead) {
        return (Token)tokens.get(Math.min(pos + ahead, tokens.size() - 1));
    }

    /**
     * At the end of the text, next() returns EOF each time it is called without advancing.
     */
    private Token next() {
        Token t = peek();
        if (t.kind != EOF) {
            pos++;
        }
        return t;
    }

    /**
     * The message names the token found and what was expected, and the exception carries the same
     * position.
     */
    private QueryParserException error(Token t, String expected) {
        return new QueryParserException(QueryPlugin.Util.getString("QueryParser.syntax_error", new Object[] {Integer.valueOf(t.line), Integer.valueOf(t.column), t.toString(), expected}), t.line, t.column); //$NON-NLS-1$
    }

    /**
     * Keywords match only unquoted single tokens, ignoring case. A quoted "SELECT" or a dotted
     * a.select is never taken as a keyword.
     */
    private static boolean isKeyword(Token t, String word) {
        return t.kind == ID && t.text.equalsIgnoreCase(word);
    }

    private boolean isKeyword(String word) {
        return isKeyword(peek(), word);
    }

    private boolean isSymbol(String symbol) {
        return peek().kind == SYMBOL && peek().text.equals(symbol);
    }

    private boolean accept(String word) {
        if (isKeyword(word)) {
            next();
            return true;
        }
        return false;
    }

    /**
     * Failure reports the current token and the keyword that was expected.
     */
    private void expect(String word) throws QueryParserException {
        if (!accept(word)) {
            throw error(peek(), word);
        }
    }

    private void expectSymbol(String symbol) throws QueryParserException {
        if (!isSymbol(symbol)) {
            throw error(peek(), symbol);
        }
        next();
    }

    /**
     * Only checks for the EOF token and does not consume it.
     */
    private void expectEnd() throws QueryParserException {
        if (peek().kind != EOF) {
            throw error(peek(), "end of text"); //$NON-NLS-1$
        }
    }

    /** A name: an identifier that is not a keyword, or a quoted one. */
    private String name() throws QueryParserException {
        Token t = peek();
        // An unquoted word whose upper case is in RESERVED_WORDS cannot be a name, so keywords
        // such as FROM end a list instead of being read as aliases. Quoting a word makes any text
        // usable as a name.
        if (t.kind == QUOTED_ID || (t.kind == ID && !SQLStringVisitor.RESERVED_WORDS.contains(t.text.toUpperCase()))) {
            next();
            return t.text;
        }
        throw error(t, "name"); //$NON-NLS-1$
    }

    private boolean isName() {
        Token t = peek();
        // The same test as name() without consuming anything. It is used to decide whether an
        // optional alias or name list follows.
        return t.kind == QUOTED_ID || (t.kind == ID && !SQLStringVisitor.RESERVED_WORDS.contains(t.text.toUpperCase()));
    }

    private List nameList() throws QueryParserException {
        List names = new ArrayList();
        names.add(name());
        while (isSymbol(",")) { //$NON-NLS-1$
            next();
            names.add(name());
        }
        return names;
    }

    // ----------------------------------------------------------------- commands

    private Command command() throws QueryParserException {
        Command command;
        // A command starting with SELECT or "(" is read by queryExpression, which handles its own
        // OPTION. The other kinds get their OPTION at the end of this method, and CREATE returns
        // earlier with none.
        if (isKeyword("SELECT") || isSymbol("(")) { //$NON-NLS-1$ //$NON-NLS-2$
            return queryExpression();
        } else if (accept("INSERT")) { //$NON-NLS-1$
            command = insert();
        } else if (accept("UPDATE")) { //$NON-NLS-1$
            command = update();
        } else if (accept("DELETE")) { //$NON-NLS-1$
            expect("FROM"); //$NON-NLS-1$
            // DELETE takes a plain name with no alias, then an optional WHERE.
            GroupSymbol group = new GroupSymbol(name());
            command = new Delete(group, accept("WHERE") ? criteria() : null); //$NON-NLS-1$
        } else if (accept("EXEC") || accept("EXECUTE")) { //$NON-NLS-1$ //$NON-NLS-2$
            String procName = name();
            expectSymbol("("); //$NON-NLS-1$
            List params = isSymbol(")") ? new ArrayList() : expressionList(); //$NON-NLS-1$
            expectSymbol(")"); //$NON-NLS-1$
            command = new StoredProcedure(procName, params);
        } else if (accept("CREATE")) { //$NON-NLS-1$
            // The flag records whether UPDATE appeared between CREATE and PROCEDURE. The body must
            // be a BEGIN ... END block.
            boolean update = accept("UPDATE"); //$NON-NLS-1$
            expect("PROCEDURE"); //$NON-NLS-1$
            return new CreateUpdateProcedureCommand(block(), update);
        } else {
            throw error(peek(), "SELECT, INSERT, UPDATE, DELETE, EXEC or CREATE"); //$NON-NLS-1$
        }
        command.setOption(option());
        return command;
    }

    private Command insert() throws QueryParserException {
        expect("INTO"); //$NON-NLS-1$
        GroupSymbol group = new GroupSymbol(name());
        List variables = new ArrayList();
        // "(" followed by SELECT starts a query source rather than a column list, so "INSERT INTO
        // t (SELECT ...)" and "INSERT INTO t (a, b) VALUES (...)" are told apart by one token of
        // lookahead.
        if (isSymbol("(") && !isKeyword(peek(1), "SELECT")) { //$NON-NLS-1$ //$NON-NLS-2$
            next();
            List names = nameList();
            for (int i = 0; i < names.size(); i++) {
                variables.add(new ElementSymbol((String)names.get(i)));
            }
            expectSymbol(")"); //$NON-NLS-1$
        }
        if (accept("VALUES")) { //$NON-NLS-1$
            expectSymbol("("); //$NON-NLS-1$
            List values = expressionList();
            expectSymbol(")"); //$NON-NLS-1$
            return new Insert(group, variables, values);
        }
        // Without VALUES the source must be a query expression, built with an empty value list.
        // Text that is neither form fails inside query() with SELECT expected.
        Insert insert = new Insert(group, variables, new ArrayList());
        insert.setQueryExpression(queryExpression());
        return insert;
    }

    private Command update() throws QueryParserException {
        GroupSymbol group = new GroupSymbol(name());
        expect("SET"); //$NON-NLS-1$
        List changes = new ArrayList();
        // On the first pass nothing is consumed. On later passes next() consumes the comma that
        // ended the previous round. Each assignment is stored as an equality criterion, column =
        // expression.
        do {
            if (!changes.isEmpty()) {
                next();
            }
            ElementSymbol element = new ElementSymbol(name());
            expectSymbol("="); //$NON-NLS-1$
            changes.add(new CompareCriteria(element, CompareCriteria.EQ, expression()));
        } while (isSymbol(",")); //$NON-NLS-1$
        return new Update(group, changes, accept("WHERE") ? criteria() : null); //$NON-NLS-1$
    }

    private Option option() throws QueryParserException {
        if (!accept("OPTION")) { //$NON-NLS-1$
            return null;
        }
        Option option = new Option();
        // OPTION keywords may come in any order and may repeat. The loop ends at the first token
        // that is none of them and returns whatever was gathered.
        while (true) {
            if (accept("MAKEDEP")) { //$NON-NLS-1$
                option.getDependentGroups().addAll(nameList());
            } else if (accept("MAKENOTDEP")) { //$NON-NLS-1$
                option.getNotDependentGroups().addAll(nameList());
            } else if (accept("NOCACHE")) { //$NON-NLS-1$
                option.setNoCache(true);
                // NOCACHE with no following name only sets the flag. The isName check keeps the
                // next keyword from being read as a group name.
                if (isName()) {
                    option.getNoCacheGroups().addAll(nameList());
                }
            } else {
                return option;
            }
        }
    }

    /**
     * Set operations, then ORDER BY, LIMIT and OPTION of the whole. UNION and EXCEPT bind less
     * tightly than INTERSECT; operations of the same level group from the left.
     */
    private QueryCommand queryExpression() throws QueryParserException {
        // Precedence example: "A UNION B INTERSECT C" builds UNION(A, INTERSECT(B, C)), while "A
        // EXCEPT B UNION C" builds UNION(EXCEPT(A, B), C), because each loop folds to the left.
        QueryCommand result = setTerm();
        while (isKeyword("UNION") || isKeyword("EXCEPT")) { //$NON-NLS-1$ //$NON-NLS-2$
            int operation = next().text.equalsIgnoreCase("UNION") ? SetQuery.UNION : SetQuery.EXCEPT; //$NON-NLS-1$
            // Writing DISTINCT gives the same result as writing nothing. Only ALL changes the
            // flag.
            boolean all = accept("ALL"); //$NON-NLS-1$
            if (!all) {
                accept("DISTINCT"); //$NON-NLS-1$
            }
            result = new SetQuery(operation, all, result, setTerm());
        }
        // These clauses follow every set operation, so in "SELECT a FROM t UNION SELECT a FROM u
        // ORDER BY a" the ORDER BY belongs to the union, not to the second SELECT.
        if (accept("ORDER")) { //$NON-NLS-1$
            expect("BY"); //$NON-NLS-1$
            result.setOrderBy(orderBy());
        }
        if (accept("LIMIT")) { //$NON-NLS-1$
            // "LIMIT n" gives Limit(null, n), and "LIMIT m, n" passes both values in the order
            // written.
            Expression first = expression();
            if (isSymbol(",")) { //$NON-NLS-1$
                next();
                result.setLimit(new Limit(first, expression()));
            } else {
                result.setLimit(new Limit(null, first));
            }
        }
        Option option = option();
        // The option is set only when present, so an option already on the command is not
        // overwritten with null.
        if (option != null) {
            result.setOption(option);
        }
        return result;
    }

    private QueryCommand setTerm() throws QueryParserException {
        QueryCommand result = setPrimary();
        // INTERSECT binds tighter than UNION and EXCEPT because it is folded here, below
        // queryExpression.
        while (accept("INTERSECT")) { //$NON-NLS-1$
            boolean all = accept("ALL"); //$NON-NLS-1$
            if (!all) {
                accept("DISTINCT"); //$NON-NLS-1$
            }
            result = new SetQuery(SetQuery.INTERSECT, all, result, setPrimary());
        }
        return result;
    }

    private QueryCommand setPrimary() throws QueryParserException {
        // A parenthesised part goes back through queryExpression, so an ORDER BY, LIMIT or OPTION
        // inside the parentheses belongs to that inner part alone.
        if (isSymbol("(")) { //$NON-NLS-1$
            next();
            QueryCommand inner = queryExpression();
            expectSymbol(")"); //$NON-NLS-1$
            return inner;
        }
        return query();
    }

    private Query query() throws QueryParserException {
        expect("SELECT"); //$NON-NLS-1$
        Query query = new Query();
        // The outer count is saved so that a scalar subquery inside this select list does not
        // continue the outer numbering, and the outer numbering resumes once the list is done.
        int outerExprCount = exprCount;
        exprCount = 0;
        Select select = new Select();
        if (accept("DISTINCT")) { //$NON-NLS-1$
            select.setDistinct(true);
        } else {
            accept("ALL"); //$NON-NLS-1$
        }
        do {
            // After the first item, next() consumes the comma that ended the previous round.
            if (!select.getSymbols().isEmpty()) {
                next();
            }
            select.addSymbol(selectSymbol());
        } while (isSymbol(",")); //$NON-NLS-1$
        query.setSelect(select);
        exprCount = outerExprCount;
        // SELECT ... INTO takes a single target group name.
        if (accept("INTO")) { //$NON-NLS-1$
            query.setInto(new Into(new GroupSymbol(name())));
        }
        if (accept("FROM")) { //$NON-NLS-1$
            FromClause from = new FromClause();
            // Items in FROM are separated by commas, and each item may be a whole chain of joins.
            do {
                if (!from.getClauses().isEmpty()) {
                    next();
                }
                from.addClause(tableReference());
            } while (isSymbol(",")); //$NON-NLS-1$
            query.setFrom(from);
        }
        if (accept("WHERE")) { //$NON-NLS-1$
            query.setCriteria(criteria());
        }
        if (accept("GROUP")) { //$NON-NLS-1$
            expect("BY"); //$NON-NLS-1$
            query.setGroupBy(new GroupBy(expressionList()));
        }
        if (accept("HAVING")) { //$NON-NLS-1$
            query.setHaving(criteria());
        }
        return query;
    }

    /**
     * "*" gives a MultiValueSymbol, and a "t.*" token gives a WildcardSymbol named "t.*".
     */
    private Object selectSymbol() throws QueryParserException {
        if (isSymbol("*")) { //$NON-NLS-1$
            next();
            return new MultiValueSymbol();
        }
        if (peek().kind == ALL_IN_GROUP) {
            return new WildcardSymbol(next().text + ".*"); //$NON-NLS-1$
        }
        Expression expr = expression();
        String alias = null;
        // An alias may follow with or without AS. Without AS, a word in RESERVED_WORDS ends the
        // item instead of becoming an alias.
        if (accept("AS")) { //$NON-NLS-1$
            alias = name();
        } else if (isName()) {
            alias = name();
        }
        SingleElementSymbol symbol;
        // Columns and aggregates stay as themselves, and other expressions are wrapped under the
        // alias or a generated name. For "SELECT a + 1, b, c * 2 AS x", a + 1 is ExpressionSymbol
        // "expr", b stays an ElementSymbol, and c * 2 is ExpressionSymbol "x" inside AliasSymbol
        // "x".
        if (expr instanceof ElementSymbol || expr instanceof AggregateSymbol) {
            symbol = (SingleElementSymbol)expr;
        } else {
            symbol = new ExpressionSymbol(alias != null ? alias : exprName(), expr);
        }
        return alias == null ? symbol : new AliasSymbol(alias, symbol);
    }

    /** Names of unnamed select-list expressions: expr, expr1, expr2 ... */
    private String exprName() {
        // The first call returns "expr" and raises the count to 1. The next call sees 1, raises
        // the count to 2 and returns "expr1", the one after that returns "expr2", and so on.
        return exprCount++ == 0 ? "expr" : "expr" + (exprCount - 1); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private OrderBy orderBy() throws QueryParserException {
        OrderBy orderBy = new OrderBy();
        do {
            if (orderBy.getVariableCount() > 0) {
                next();
            }
            Expression expr = expression();
            // An ORDER BY item that is not already a single element symbol gets a generated name.
            // Direction defaults to ascending when neither ASC nor DESC is written.
            SingleElementSymbol symbol = expr instanceof SingleElementSymbol ? (SingleElementSymbol)expr : new ExpressionSymbol(exprName(), expr);
            boolean type = OrderBy.ASC;
            if (accept("DESC")) { //$NON-NLS-1$
                type = OrderBy.DESC;
            } else {
                accept("ASC"); //$NON-NLS-1$
            }
            orderBy.addVariable(symbol, type);
        } while (isSymbol(",")); //$NON-NLS-1$
        return orderBy;
    }

    // ----------------------------------------------------------------- FROM

    private SelectItem tableReference() throws QueryParserException {
        // Joins fold to the left: "a JOIN b ON x JOIN c ON y" gives Join(Join(a, b), c). OUTER is
        // optional after LEFT, RIGHT and FULL.
        SelectItem left = tablePrimary();
        while (true) {
            JoinType type;
            if (accept("CROSS")) { //$NON-NLS-1$
                type = JoinType.JOIN_CROSS;
            } else if (accept("INNER")) { //$NON-NLS-1$
                type = JoinType.JOIN_INNER;
            } else if (accept("LEFT")) { //$NON-NLS-1$
                accept("OUTER"); //$NON-NLS-1$
                type = JoinType.JOIN_LEFT_OUTER;
            } else if (accept("RIGHT")) { //$NON-NLS-1$
                accept("OUTER"); //$NON-NLS-1$
                type = JoinType.JOIN_RIGHT_OUTER;
            } else if (accept("FULL")) { //$NON-NLS-1$
                accept("OUTER"); //$NON-NLS-1$
                type = JoinType.JOIN_FULL_OUTER;
            } else if (isKeyword("JOIN")) { //$NON-NLS-1$
                type = JoinType.JOIN_INNER;
            } else {
                return left;
            }
            expect("JOIN"); //$NON-NLS-1$
            SelectItem right = tablePrimary();
            List crits = new ArrayList();
            // Only a cross join goes without ON. A top-level AND in the ON condition is split into
            // separate list entries, so "ON p AND q" stores [p, q].
            if (type != JoinType.JOIN_CROSS) {
                expect("ON"); //$NON-NLS-1$
                Criteria crit = criteria();
                if (crit instanceof CompoundCriteria && ((CompoundCriteria)crit).getOperator() == CompoundCriteria.AND) {
                    crits.addAll(((CompoundCriteria)crit).getCriteria());
                } else {
                    crits.add(crit);
                }
            }
            left = new JoinPredicate(left, right, type, crits);
        }
    }

    private SelectItem tablePrimary() throws QueryParserException {
        if (isSymbol("(")) { //$NON-NLS-1$
            // Every leading "(" is skipped to see whether SELECT follows, so "((SELECT ...) UNION
            // (SELECT ...)) AS x" is read as a derived table and "(a JOIN b ON p)" as a nested
            // join.
            int ahead = 0;
            while (peek(ahead).kind == SYMBOL && peek(ahead).text.equals("(")) { //$NON-NLS-1$
                ahead++;
            }
            if (isKeyword(peek(ahead), "SELECT")) { //$NON-NLS-1$
                next();
                Command command = queryExpression();
                expectSymbol(")"); //$NON-NLS-1$
                // A derived table must have a name, and AS before it is optional.
                accept("AS"); //$NON-NLS-1$
                return new SubqueryFromClause(name(), command);
            }
            next();
            SelectItem item = tableReference();
            expectSymbol(")"); //$NON-NLS-1$
            return item;
        }
        String groupName = name();
        // "t AS x" and "t x" both give GroupSymbol(x, t), which takes the alias as the name and
        // the table as its definition. A bare "t" has no definition.
        if (accept("AS") || isName()) { //$NON-NLS-1$
            return new GroupReference(new GroupSymbol(name(), groupName));
        }
        return new GroupReference(new GroupSymbol(groupName));
    }

    // ----------------------------------------------------------------- criteria

    private Criteria criteria() throws QueryParserException {
        // OR binds less tightly than AND. The parts are gathered into one flat list, so "a OR b OR
        // c" is a single compound with three parts, not a nested pair.
        Criteria first = andCriteria();
        if (!isKeyword("OR")) { //$NON-NLS-1$
            return first;
        }
        List parts = new ArrayList();
        parts.add(first);
        while (accept("OR")) { //$NON-NLS-1$
            parts.add(andCriteria());
        }
        return new CompoundCriteria(CompoundCriteria.OR, parts);
    }

    private Criteria andCriteria() throws QueryParserException {
        Criteria first = notCriteria();
        if (!isKeyword("AND")) { //$NON-NLS-1$
            return first;
        }
        List parts = new ArrayList();
        parts.add(first);
        while (accept("AND")) { //$NON-NLS-1$
            parts.add(notCriteria());
        }
        return new CompoundCriteria(CompoundCriteria.AND, parts);
    }

    private Criteria notCriteria() throws QueryParserException {
        if (isKeyword("NOT")) { //$NON-NLS-1$
            // NOT EXISTS becomes one ExistsCriteria with its negation flag set. Any other NOT
            // wraps its operand, so "NOT NOT p" gives two nested NotCriteria.
            if (isKeyword(peek(1), "EXISTS")) { //$NON-NLS-1$
                next();
                next();
                return new ExistsCriteria(subquery(), true);
            }
            next();
            return new NotCriteria(notCriteria());
        }
        return primaryCriteria();
    }

    private Command subquery() throws QueryParserException {
        // A subquery always needs its own parentheses.
        expectSymbol("("); //$NON-NLS-1$
        Command command = queryExpression();
        expectSymbol(")"); //$NON-NLS-1$
        return command;
    }

    private Criteria primaryCriteria() throws QueryParserException {
        if (accept("EXISTS")) { //$NON-NLS-1$
            return new ExistsCriteria(subquery(), false);
        }
        // HAS and TRANSLATE are criteria used inside procedure blocks. Both read a criteria
        // selector.
        if (accept("HAS")) { //$NON-NLS-1$
            return new HasCriteria(criteriaSelector());
        }
        if (accept("TRANSLATE")) { //$NON-NLS-1$
            CriteriaSelector selector = criteriaSelector();
            List translations = null;
            // TRANSLATE ... WITH takes a parenthesised list of "name = expression" pairs, each
            // stored as an equality criterion.
            if (accept("WITH")) { //$NON-NLS-1$
                expectSymbol("("); //$NON-NLS-1$
                translations = new ArrayList();
                do {
                    if (!translations.isEmpty()) {
                        next();
                    }
                    ElementSymbol element = new ElementSymbol(name());
                    expectSymbol("="); //$NON-NLS-1$
                    translations.add(new CompareCriteria(element, CompareCriteria.EQ, expression()));
                } while (isSymbol(",")); //$NON-NLS-1$
                expectSymbol(")"); //$NON-NLS-1$
            }
            return new TranslateCriteria(selector, translations);
        }
        // A "(" may open a criteria or an expression. The criteria reading is tried first. "(a =
        // 1) OR b = 2" succeeds, since OR cannot continue a predicate. "(a + b) = 1" fails at ")"
        // because "a + b" has no operator after it, and "(a) = 1" parses but is followed by "=",
        // so both fall back to reading an expression.
        if (isSymbol("(") && !isKeyword(peek(1), "SELECT")) { //$NON-NLS-1$ //$NON-NLS-2$
            // either a parenthesized criteria or an expression that starts with "("
            int start = pos;
            try {
                next();
                Criteria crit = criteria();
                expectSymbol(")"); //$NON-NLS-1$
                if (!startsPredicateTail()) {
                    return crit;
                }
            } catch (QueryParserException e) {
                // not a criteria in parentheses: read it as an expression below
            }
            // The token position goes back to the "(" so the expression reading starts from the
            // same place.
            pos = start;
        }
        return predicate(expression());
    }

    private boolean startsPredicateTail() {
        Token t = peek();
        if (t.kind == SYMBOL) {
            // These are tokens that can only continue an expression or start a predicate after a
            // closing parenthesis. The test is a substring search, which works because every
            // symbol token has one or two characters.
            return "= <> != < > <= >= + - * / ||".indexOf(t.text) >= 0; //$NON-NLS-1$
        }
        return isKeyword(t, "IS") || isKeyword(t, "IN") || isKeyword(t, "LIKE") || isKeyword(t, "BETWEEN") || isKeyword(t, "NOT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }

    private Criteria predicate(Expression left) throws QueryParserException {
        Token t = peek();
        // A symbol is a comparison when CompareCriteria.getOperator maps it to a positive code.
        // ANY, SOME or ALL after it makes the right side a parenthesised subquery.
        if (t.kind == SYMBOL && CompareCriteria.getOperator(t.text) > 0) {
            next();
            int operator = CompareCriteria.getOperator(t.text);
            int quantifier = accept("ANY") ? SubqueryCompareCriteria.ANY : accept("SOME") ? SubqueryCompareCriteria.SOME : accept("ALL") ? SubqueryCompareCriteria.ALL : 0; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            if (quantifier != 0) {
                return new SubqueryCompareCriteria(left, operator, quantifier, subquery());
            }
            return new CompareCriteria(left, operator, expression());
        }
        if (accept("IS")) { //$NON-NLS-1$
            boolean negated = accept("NOT"); //$NON-NLS-1$
            expect("NULL"); //$NON-NLS-1$
            return new IsNullCriteria(left, negated);
        }
        // This NOT negates BETWEEN, IN or LIKE, as in "a NOT IN (1, 2)". After IS, NOT is read as
        // part of IS NOT NULL instead.
        boolean negated = accept("NOT"); //$NON-NLS-1$
        if (accept("BETWEEN")) { //$NON-NLS-1$
            Expression lower = expression();
            // The AND of BETWEEN is consumed here, so "a BETWEEN 1 AND 5 AND b = 2" gives
            // AND(BETWEEN, b = 2). expression() stops before each AND because AND is not an
            // operator.
            expect("AND"); //$NON-NLS-1$
            return new BetweenCriteria(left, lower, expression(), negated);
        }
        if (accept("IN")) { //$NON-NLS-1$
            // "IN (SELECT ...)" gives a subquery criterion, and any other parenthesised content is
            // read as a list of expressions.
            if (isSymbol("(") && isKeyword(peek(1), "SELECT")) { //$NON-NLS-1$ //$NON-NLS-2$
                return new SubquerySetCriteria(left, subquery(), negated);
            }
            expectSymbol("("); //$NON-NLS-1$
            List values = expressionList();
            expectSymbol(")"); //$NON-NLS-1$
            return new InCriteria(left, values, negated);
        }
        if (accept("LIKE")) { //$NON-NLS-1$
            Expression pattern = expression();
            char escape = 0;
            if (accept("ESCAPE")) { //$NON-NLS-1$
                Token e = next();
                // ESCAPE must be a string literal of exactly one character. An escape value of 0
                // means no escape was given.
                if (e.kind != STRING || e.text.length() != 1) {
                    throw error(e, "one character in quotes"); //$NON-NLS-1$
                }
                escape = e.text.charAt(0);
            }
            return new LikeCriteria(left, pattern, escape, negated);
        }
        throw error(peek(), negated ? "BETWEEN, IN or LIKE" : "comparison, IS, IN, LIKE or BETWEEN"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private CriteriaSelector criteriaSelector() throws QueryParserException {
        // The operator before CRITERIA is optional, and NO_TYPE stays when none is written. "ON
        // (a, b)" limits the selector to the named elements, and when ON is left out the list
        // stays empty.
        int type = CriteriaSelector.NO_TYPE;
        Token t = peek();
        if (t.kind == SYMBOL && CompareCriteria.getOperator(t.text) > 0) {
            next();
            type = CompareCriteria.getOperator(t.text);
        } else if (accept("LIKE")) { //$NON-NLS-1$
            type = CriteriaSelector.LIKE;
        } else if (accept("IN")) { //$NON-NLS-1$
            type = CriteriaSelector.IN;
        } else if (accept("IS")) { //$NON-NLS-1$
            expect("NULL"); //$NON-NLS-1$
            type = CriteriaSelector.IS_NULL;
        } else if (accept("BETWEEN")) { //$NON-NLS-1$
            type = CriteriaSelector.BETWEEN;
        }
        expect("CRITERIA"); //$NON-NLS-1$
        List elements = new ArrayList();
        if (accept("ON")) { //$NON-NLS-1$
            expectSymbol("("); //$NON-NLS-1$
            List names = nameList();
            for (int i = 0; i < names.size(); i++) {
                elements.add(new ElementSymbol((String)names.get(i)));
            }
            expectSymbol(")"); //$NON-NLS-1$
        }
        return new CriteriaSelector(type, elements);
    }

    // ----------------------------------------------------------------- expressions

    private List expressionList() throws QueryParserException {
        List list = new ArrayList();
        list.add(expression());
        while (isSymbol(",")) { //$NON-NLS-1$
            next();
            list.add(expression());
        }
        return list;
    }

    /**
     * Binding from loosest to tightest: ||, then + and -, then * and /, then unary signs. Each
     * level folds to the left, so "a - b - c" is -(-(a, b), c) and "a || b + c" is ||(a, +(b, c)).
     */
    private Expression expression() throws QueryParserException {
        Expression left = additive();
        while (isSymbol("||")) { //$NON-NLS-1$
            next();
            left = new Function("||", new Expression[] {left, additive()}); //$NON-NLS-1$
        }
        return left;
    }

    private Expression additive() throws QueryParserException {
        Expression left = term();
        while (isSymbol("+") || isSymbol("-")) { //$NON-NLS-1$ //$NON-NLS-2$
            String op = next().text;
            left = new Function(op, new Expression[] {left, term()});
        }
        return left;
    }

    private Expression term() throws QueryParserException {
        Expression left = unary();
        while (isSymbol("*") || isSymbol("/")) { //$NON-NLS-1$ //$NON-NLS-2$
            String op = next().text;
            left = new Function(op, new Expression[] {left, unary()});
        }
        return left;
    }

    private Expression unary() throws QueryParserException {
        // A unary plus is dropped. A minus on a numeric constant is folded into the constant, so
        // "-5" becomes Constant(-5), and any other operand becomes -1 * operand.
        if (isSymbol("+")) { //$NON-NLS-1$
            next();
            return unary();
        }
        if (isSymbol("-")) { //$NON-NLS-1$
            next();
            Expression expr = unary();
            if (expr instanceof Constant && ((Constant)expr).getValue() instanceof Number) {
                return negate((Constant)expr);
            }
            return new Function("*", new Expression[] {new Constant(Integer.valueOf(-1)), expr}); //$NON-NLS-1$
        }
        return primary();
    }

    /**
     * The result keeps the constant's declared type. For "-2147483648", the literal 2147483648 has
     * bitLength 32 and is already a Long, so negating it cannot overflow an int.
     */
    private static Constant negate(Constant c) {
        Object value = c.getValue();
        if (value instanceof Integer) {
            return new Constant(Integer.valueOf(-((Integer)value).intValue()), c.getType());
        } else if (value instanceof Long) {
            return new Constant(Long.valueOf(-((Long)value).longValue()), c.getType());
        } else if (value instanceof BigInteger) {
            return new Constant(((BigInteger)value).negate(), c.getType());
        } else if (value instanceof BigDecimal) {
            return new Constant(((BigDecimal)value).negate(), c.getType());
        }
        return new Constant(Double.valueOf(-((Number)value).doubleValue()), c.getType());
    }

    private Expression primary() throws QueryParserException {
        Token t = peek();
        switch (t.kind) {
            case STRING:
                next();
                return new Constant(t.text, DataTypeManager.DefaultDataClasses.STRING);
            case INTEGER:
                next();
                // Size follows bitLength: 2147483647 (31 bits) is an Integer, 2147483648 (32 bits)
                // a Long, and 9223372036854775808 (64 bits) a BigInteger.
                BigInteger big = new BigInteger(t.text);
                if (big.bitLength() < 32) {
                    return new Constant(Integer.valueOf(big.intValue()), DataTypeManager.DefaultDataClasses.INTEGER);
                } else if (big.bitLength() < 64) {
                    return new Constant(Long.valueOf(big.longValue()), DataTypeManager.DefaultDataClasses.LONG);
                }
                return new Constant(big, DataTypeManager.DefaultDataClasses.BIG_INTEGER);
            case DECIMAL:
                next();
                // A decimal without an exponent stays an exact BigDecimal, as in "1.5", while
                // "1.5e3" becomes a Double.
                if (t.text.indexOf('e') < 0 && t.text.indexOf('E') < 0) {
                    return new Constant(new BigDecimal(t.text), DataTypeManager.DefaultDataClasses.BIG_DECIMAL);
                }
                return new Constant(Double.valueOf(t.text), DataTypeManager.DefaultDataClasses.DOUBLE);
            // "t.*" is allowed only as a whole select item, never inside an expression.
            case ALL_IN_GROUP:
                throw error(t, "expression"); //$NON-NLS-1$
            case SYMBOL:
                if (t.text.equals("?")) { //$NON-NLS-1$
                    next();
                    // Parameters are numbered in the order they are read.
                    return new Reference(referenceCount++);
                }
                if (t.text.equals("(")) { //$NON-NLS-1$
                    // "(" followed by SELECT is a scalar subquery. Any other parenthesised
                    // expression leaves no node of its own in the tree.
                    if (isKeyword(peek(1), "SELECT")) { //$NON-NLS-1$
                        return new ScalarSubquery(subquery());
                    }
                    next();
                    Expression expr = expression();
                    expectSymbol(")"); //$NON-NLS-1$
                    return expr;
                }
                if (t.text.equals("{")) { //$NON-NLS-1$
                    return escapedLiteral();
                }
                throw error(t, "expression"); //$NON-NLS-1$
            case EOF:
                throw error(t, "expression"); //$NON-NLS-1$
            default:
                break;
        }
        // names and keywords
        String word = t.text.toUpperCase();
        // NULL, TRUE, FALSE, CASE, CAST, CONVERT and the aggregates are recognised only as
        // unquoted words. The quoted word "NULL" is an ordinary name.
        if (t.kind == ID) {
            if (word.equals("NULL")) { //$NON-NLS-1$
                next();
                return new Constant(null, DataTypeManager.DefaultDataClasses.NULL);
            } else if (word.equals("TRUE") || word.equals("FALSE")) { //$NON-NLS-1$ //$NON-NLS-2$
                next();
                return new Constant(Boolean.valueOf(word.equals("TRUE")), DataTypeManager.DefaultDataClasses.BOOLEAN); //$NON-NLS-1$
            } else if (word.equals("CASE")) { //$NON-NLS-1$
                next();
                return caseExpression();
            } else if (word.equals("CONVERT") || word.equals("CAST")) { //$NON-NLS-1$ //$NON-NLS-2$
                next();
                expectSymbol("("); //$NON-NLS-1$
                Expression expr = expression();
                if (word.equals("CAST")) { //$NON-NLS-1$
                    expect("AS"); //$NON-NLS-1$
                } else {
                    expectSymbol(","); //$NON-NLS-1$
                }
                Token type = next();
                if (type.kind != ID && type.kind != QUOTED_ID) {
                    throw error(type, "type name"); //$NON-NLS-1$
                }
                expectSymbol(")"); //$NON-NLS-1$
                return new Function(word.toLowerCase(), new Expression[] {expr, new Constant(type.text.toLowerCase(), DataTypeManager.DefaultDataClasses.STRING)});
            } else if (AGGREGATES.contains(word) && peek(1).kind == SYMBOL && peek(1).text.equals("(")) { //$NON-NLS-1$
                next();
                next();
                // COUNT(*) has a null argument. Each aggregate takes a generated name, so "SELECT
                // COUNT(*), a + 1" names the aggregate "expr" and a + 1 "expr1".
                if (word.equals("COUNT") && isSymbol("*")) { //$NON-NLS-1$ //$NON-NLS-2$
                    next();
                    expectSymbol(")"); //$NON-NLS-1$
                    return new AggregateSymbol(exprName(), word, false, null);
                }
                boolean distinct = accept("DISTINCT"); //$NON-NLS-1$
                Expression expr = expression();
                expectSymbol(")"); //$NON-NLS-1$
                return new AggregateSymbol(exprName(), word, distinct, expr);
            }
        }
        // A call needs a "(" after a word that is quoted, not reserved, or listed in
        // KEYWORD_FUNCTIONS. The function keeps the case it was written in, unlike cast and
        // convert.
        boolean functionName = t.kind == QUOTED_ID || !SQLStringVisitor.RESERVED_WORDS.contains(word) || SQLStringVisitor.KEYWORD_FUNCTIONS.contains(word);
        if (functionName && peek(1).kind == SYMBOL && peek(1).text.equals("(")) { //$NON-NLS-1$
            next();
            next();
            List args = isSymbol(")") ? new ArrayList() : expressionList(); //$NON-NLS-1$
            expectSymbol(")"); //$NON-NLS-1$
            return new Function(t.text, (Expression[])args.toArray(new Expression[args.size()]));
        }
        // Anything else must be a column name. An unquoted reserved word fails here with "name"
        // expected.
        return new ElementSymbol(name());
    }

    private Expression escapedLiteral() throws QueryParserException {
        // Three tokens are taken before any check: the "{", the kind and the value. A value that
        // is not a quoted string fails at the value's position.
        Token open = next();
        Token kind = next();
        Token value = next();
        if (value.kind != STRING) {
            throw error(value, "quoted value"); //$NON-NLS-1$
        }
        expectSymbol("}"); //$NON-NLS-1$
        // The text is converted with the java.sql valueOf methods. A badly formed value throws
        // IllegalArgumentException, which becomes a syntax error at the value, and a kind other
        // than d, t or ts is reported at the "{".
        try {
            if (isKeyword(kind, "d")) { //$NON-NLS-1$
                return new Constant(Date.valueOf(value.text), DataTypeManager.DefaultDataClasses.DATE);
            } else if (isKeyword(kind, "t")) { //$NON-NLS-1$
                return new Constant(Time.valueOf(value.text), DataTypeManager.DefaultDataClasses.TIME);
            } else if (isKeyword(kind, "ts")) { //$NON-NLS-1$
                return new Constant(Timestamp.valueOf(value.text), DataTypeManager.DefaultDataClasses.TIMESTAMP);
            }
        } catch (IllegalArgumentException e) {
            throw error(value, "date, time or timestamp"); //$NON-NLS-1$
        }
        throw error(open, "{d '...'}, {t '...'} or {ts '...'}"); //$NON-NLS-1$
    }

    private Expression caseExpression() throws QueryParserException {
        // With no operand before the first WHEN, each WHEN holds a criteria and the result is a
        // searched CASE. With an operand, each WHEN holds an expression compared against it. A
        // missing ELSE leaves null.
        Expression operand = isKeyword("WHEN") ? null : expression(); //$NON-NLS-1$
        List whens = new ArrayList();
        List thens = new ArrayList();
        do {
            expect("WHEN"); //$NON-NLS-1$
            whens.add(operand == null ? criteria() : expression());
            expect("THEN"); //$NON-NLS-1$
            thens.add(expression());
        } while (isKeyword("WHEN")); //$NON-NLS-1$
        Expression elseExpr = accept("ELSE") ? expression() : null; //$NON-NLS-1$
        expect("END"); //$NON-NLS-1$
        if (operand == null) {
            SearchedCaseExpression result = new SearchedCaseExpression(whens, thens);
            result.setElseExpression(elseExpr);
            return result;
        }
        CaseExpression result = new CaseExpression(operand, whens, thens);
        result.setElseExpression(elseExpr);
        return result;
    }

    // ----------------------------------------------------------------- procedures

    private Block block() throws QueryParserException {
        // A block reads statements until the END keyword. A missing END is reported when a
        // statement cannot be read at the end of the text.
        expect("BEGIN"); //$NON-NLS-1$
        Block block = new Block();
        while (!accept("END")) { //$NON-NLS-1$
            block.addStatement(statement());
        }
        return block;
    }

    private Statement statement() throws QueryParserException {
        // IF, WHILE and LOOP return straight away, so they end with their block and take no
        // semicolon. Every other statement must end with ";".
        if (accept("IF")) { //$NON-NLS-1$
            expectSymbol("("); //$NON-NLS-1$
            Criteria condition = criteria();
            expectSymbol(")"); //$NON-NLS-1$
            Block ifBlock = block();
            return new IfStatement(condition, ifBlock, accept("ELSE") ? block() : null); //$NON-NLS-1$
        }
        if (accept("WHILE")) { //$NON-NLS-1$
            expectSymbol("("); //$NON-NLS-1$
            Criteria condition = criteria();
            expectSymbol(")"); //$NON-NLS-1$
            return new WhileStatement(condition, block());
        }
        // LOOP ON takes a parenthesised query and a cursor name, then the loop body.
        if (accept("LOOP")) { //$NON-NLS-1$
            expect("ON"); //$NON-NLS-1$
            Command command = subquery();
            expect("AS"); //$NON-NLS-1$
            String cursor = name();
            return new LoopStatement(command, cursor, block());
        }
        Statement result;
        if (accept("DECLARE")) { //$NON-NLS-1$
            // The type is the text of whatever token comes next, of any kind and without checking.
            // A value after "=" may be an expression or a command.
            String type = next().text;
            ElementSymbol variable = new ElementSymbol(name());
            result = new DeclareStatement(variable, type, null);
            if (isSymbol("=")) { //$NON-NLS-1$
                next();
                result = new DeclareStatement(variable, type, assignedValue());
            }
        } else if (accept("ERROR")) { //$NON-NLS-1$
            result = new ExpressionStatement(expression());
        } else if (accept("BREAK")) { //$NON-NLS-1$
            result = new BreakStatement(false);
        } else if (accept("CONTINUE")) { //$NON-NLS-1$
            result = new BreakStatement(true);
        } else if (isName() && peek(1).kind == SYMBOL && peek(1).text.equals("=")) { //$NON-NLS-1$
            ElementSymbol variable = new ElementSymbol(name());
            next();
            result = new AssignmentStatement(variable, assignedValue());
        } else {
            result = new CommandStatement(command());
        }
        expectSymbol(";"); //$NON-NLS-1$
        return result;
    }

    /** The value of an assignment: an expression, or a command giving one value. */
    private Expression assignedValue() throws QueryParserException {
        // A value that starts with a command keyword is wrapped whole as a ScalarSubquery.
        // "(SELECT ...)" reaches the same wrapper through expression() and primary().
        if (isKeyword("SELECT") || isKeyword("EXEC") || isKeyword("EXECUTE") || isKeyword("INSERT") || isKeyword("UPDATE") || isKeyword("DELETE")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            return new ScalarSubquery(command());
        }
        return expression();
    }
}
