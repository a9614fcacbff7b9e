// Part of the Oracle stand-in (see OracleDriver): the anonymous PL/SQL blocks and {call ...} escapes that
// H2 can't run. A block is read as Oracle's parser would for the forms the connectors send: DECLARE with
// variables (a type, then optionally := and a value), BEGIN with assignments and procedure calls (arguments
// by position or by name =>), END. Values are ? placeholders (bound in the order they appear, OUT ones
// registered with registerOutParameter), literals, NULL, TRUE/FALSE, SYSDATE, variables, TO_DATE, TRUNC
// and FND_PROFILE.VALUE_SPECIFIC. The procedures are those of HrApi, carried out on the tables. A block
// runs as one statement: an error inside it undoes all it changed, and with auto-commit it commits at
// its end.
package targets.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

/**
 * Runs an anonymous PL/SQL block or {call} escape that H2 cannot run. The parser reads the text
 * once, at prepare time, into declarations, statements and numbered ? placeholders. On each
 * execute, run checks that every placeholder is bound or registered as OUT, then evaluates the
 * declarations and statements in a fresh Frame on the session's H2 connection. Procedure calls go
 * to HrApi, with their arguments matched to the procedure's formals, and OUT values are read back
 * through the getters.
 */
class PlSql implements InvocationHandler {

    /** Whether the statement is a block or a call escape, which run here. */
    static boolean handles(String sql) {
        String s = sql.trim();
        if (s.startsWith("{"))
            return s.substring(1).trim().regionMatches(true, 0, "call", 0, 4);
        String first = s.split("[\\s;(]", 2)[0];
        return first.equalsIgnoreCase("DECLARE") || first.equalsIgnoreCase("BEGIN");
    }

    final OracleDriver.Session session;
    final String sql;
    final Block block;
    final Object[] binds;
    final boolean[] bound, out;
    final Object[] outValues;
    boolean wasNull, closed;

    PlSql(OracleDriver.Session session, String sql) throws SQLException {
        this.session = session;
        this.sql = sql;
        this.block = new Parser(sql).block();
        binds = new Object[block.placeholders + 1];
        bound = new boolean[block.placeholders + 1];
        out = new boolean[block.placeholders + 1];
        outValues = new Object[block.placeholders + 1];
    }

    @Override
    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
        switch (m.getName()) {
        case "setString":
        case "setLong":
        case "setInt":
        case "setBigDecimal":
        case "setDate":
        case "setTimestamp":
        case "setBoolean":
        case "setObject":
            binds[index(a[0])] = a[1];
            bound[index(a[0])] = true;
            return null;
        case "setNull":
            binds[index(a[0])] = null;
            bound[index(a[0])] = true;
            return null;
        case "registerOutParameter":
            // The SQL type given here is ignored, so a getter returns the value as the procedure
            // set it, converted only by outValue; Oracle's driver converts an OUT value to the
            // type that was registered.
            out[index(a[0])] = true;
            return null;
        case "clearParameters":
            java.util.Arrays.fill(bound, false);
            return null;
        case "execute":
            run();
            return false;
        case "executeUpdate":
            run();
            return 1;
        case "executeQuery":
            run();
            return new SimpleResultSet();
        case "getObject":
        case "getString":
        case "getLong":
        case "getInt":
        case "getBigDecimal":
            return outValue(m.getName(), index(a[0]));
        case "wasNull":
            return wasNull;
        case "getUpdateCount":
            return -1;
        case "getMoreResults":
            return false;
        case "getResultSet":
        case "getWarnings":
        case "clearWarnings":
        case "setQueryTimeout":
        case "setFetchSize":
        case "setMaxRows":
        case "setEscapeProcessing":
            return null;
        case "close":
            closed = true;
            return null;
        case "isClosed":
            return closed;
        case "getConnection":
            return session.h2;
        case "toString":
            return sql;
        default:
            throw new SQLFeatureNotSupportedException(m.getName() + " on a PL/SQL block");
        }
    }

    int index(Object i) throws SQLException {
        if (!(i instanceof Integer) || (Integer) i < 1 || (Integer) i > block.placeholders)
            throw new SQLException("Invalid column index", "99999", 17003);
        return (Integer) i;
    }

    Object outValue(String getter, int i) throws SQLException {
        if (!out[i])
            throw new SQLException("ORA-17021: Missing defines: parameter " + i + " is not an OUT parameter", "99999",
                    17021);
        Object v = outValues[i];
        wasNull = v == null;
        switch (getter) {
        case "getString":
            return v == null ? null : v.toString();
        case "getLong":
            return v == null ? 0L : num(v);
        case "getInt":
            return v == null ? 0 : (int) (long) num(v);
        case "getBigDecimal":
            return v == null ? null : BigDecimal.valueOf(num(v));
        default:
            return v;
        }
    }

    /** Runs the block as one statement. */
    void run() throws SQLException {
        for (int i = 1; i <= block.placeholders; i++)
            if (!bound[i] && !out[i])
                throw new SQLException("ORA-17041: Missing IN or OUT parameter at index:: " + i, "99999", 17041);
        Connection c = session.h2;
        boolean auto = c.getAutoCommit();
        Savepoint savepoint = null;
        if (auto)
            c.setAutoCommit(false);
        else
            savepoint = c.setSavepoint();
        try {
            Frame frame = new Frame();
            for (Decl d : block.decls)
                frame.vars.put(d.name, d.value == null ? null : frame.eval(d.value));
            for (Stmt s : block.stmts)
                frame.run(s);
            if (auto)
                c.commit();
        } catch (SQLException | RuntimeException e) {
            if (auto)
                c.rollback();
            else
                c.rollback(savepoint);
            if (e instanceof SQLException)
                throw OracleDriver.oracleError((SQLException) e);
            throw e;
        } finally {
            if (auto)
                c.setAutoCommit(true);
        }
    }

    // ---- running ----

    /** The variables of one run of the block. */
    class Frame {
        final Map<String, Object> vars = new HashMap<>();

        void run(Stmt s) throws SQLException {
            if (s.call == null) {
                if (!vars.containsKey(s.target))
                    throw pls(201, "identifier '" + s.target + "' must be declared");
                vars.put(s.target, eval(s.value));
                return;
            }
            HrApi.Procedure proc = HrApi.PROCEDURES.get(s.target);
            if (proc == null)
                throw pls(201, "identifier '" + s.target + "' must be declared");
            Map<String, Expr> actual = new LinkedHashMap<>();
            int position = 0;
            for (Map.Entry<String, Expr> arg : s.call.entrySet()) {
                String formal = arg.getKey().startsWith("#") ? position < proc.formals.size()
                        ? proc.formals.get(position++) : null : arg.getKey();
                if (formal == null || !proc.formals.contains(formal) || actual.containsKey(formal))
                    throw pls(306, "wrong number or types of arguments in call to '" + s.target + "'");
                actual.put(formal, arg.getValue());
            }
            proc.body.run(new HrApi(session), new Call(actual, this));
        }

        Object eval(Expr e) throws SQLException {
            switch (e.kind) {
            case BIND:
                return binds[e.bind];
            case CONST:
                return e.value;
            case VAR:
                if (e.name.equals("SYSDATE"))
                    return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
                if (!vars.containsKey(e.name))
                    throw pls(201, "identifier '" + e.name + "' must be declared");
                return vars.get(e.name);
            default:
                List<Object> args = new ArrayList<>();
                for (Expr a : e.args)
                    args.add(eval(a));
                switch (e.name + "/" + args.size()) {
                case "TO_DATE/1":
                case "TRUNC/1":
                    return day(args.get(0));
                case "FND_PROFILE.VALUE_SPECIFIC/1":
                    return new HrApi(session).profileValue((String) args.get(0));
                default:
                    throw pls(201, "identifier '" + e.name + "' must be declared");
                }
            }
        }

        void assign(Expr target, Object v) throws SQLException {
            if (target.kind == Kind.BIND && out[target.bind])
                outValues[target.bind] = v;
            else if (target.kind == Kind.VAR && vars.containsKey(target.name))
                vars.put(target.name, v);
            else if (target.kind != Kind.BIND)
                throw pls(363, "expression cannot be used as an assignment target");
        }
    }

    /** One call of a procedure: its actual arguments by formal name. */
    static class Call {
        final Map<String, Expr> args;
        final Frame frame;

        Call(Map<String, Expr> args, Frame frame) {
            this.args = args;
            this.frame = frame;
        }

        boolean passed(String formal) {
            return args.containsKey(formal);
        }

        /** The value passed for an IN or IN OUT parameter; null when not passed. */
        Object in(String formal) throws SQLException {
            return args.containsKey(formal) ? frame.eval(args.get(formal)) : null;
        }

        /** Sets an OUT or IN OUT parameter where the caller passed one. */
        void out(String formal, Object value) throws SQLException {
            if (args.containsKey(formal))
                frame.assign(args.get(formal), value);
        }
    }

    // ---- values ----

    static final DateTimeFormatter NLS_DATE = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("dd-MMM-").optionalStart().appendPattern("yyyy").optionalEnd().optionalStart()
            .appendValueReduced(ChronoField.YEAR, 2, 2, 1950).optionalEnd().toFormatter(Locale.ENGLISH);

    /** A date value as a day: dates and timestamps lose their time, text is read as DD-MON-RR. */
    static LocalDate day(Object v) throws SQLException {
        if (v == null)
            return null;
        if (v instanceof LocalDate)
            return (LocalDate) v;
        if (v instanceof LocalDateTime)
            return ((LocalDateTime) v).toLocalDate();
        if (v instanceof java.sql.Timestamp)
            return ((java.sql.Timestamp) v).toLocalDateTime().toLocalDate();
        if (v instanceof java.sql.Date)
            return ((java.sql.Date) v).toLocalDate();
        if (v instanceof java.util.Date)
            return new java.sql.Date(((java.util.Date) v).getTime()).toLocalDate();
        try {
            // Month abbreviations are always read in English, whatever the session's language;
            // Oracle reads them by NLS_DATE_LANGUAGE.
            return LocalDate.parse(v.toString().trim(), NLS_DATE);
        } catch (DateTimeParseException e) {
            throw new SQLException("ORA-01858: a non-numeric character was found where a numeric was expected ("
                    + v + ")", "22008", 1858);
        }
    }

    /** A number value; text is converted as PL/SQL does. */
    static Long num(Object v) throws SQLException {
        if (v == null)
            return null;
        if (v instanceof Number)
            return ((Number) v).longValue();
        try {
            // Text must hold a whole number here: '2.5' fails longValueExact and gives ORA-06502,
            // where Oracle's NUMBER keeps 2.5. A Number is truncated instead, so BigDecimal 2.5
            // becomes 2.
            return new BigDecimal(v.toString().trim()).longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            throw new SQLException("ORA-06502: PL/SQL: numeric or value error: character to number conversion error",
                    "65000", 6502);
        }
    }

    static SQLException pls(int code, String text) {
        return new SQLException(String.format("ORA-06550: PLS-%05d: %s", code, text), "65000", 6550);
    }

    // ---- the block as read ----

    enum Kind { BIND, CONST, VAR, FUNC }

    static class Expr {
        Kind kind;
        int bind;
        Object value;
        String name;
        List<Expr> args;
    }

    static class Decl {
        String name;
        Expr value;
    }

    /** An assignment (target := value) or a call (target is the procedure, call its arguments; "#n" by position). */
    static class Stmt {
        String target;
        Expr value;
        Map<String, Expr> call;
    }

    static class Block {
        final List<Decl> decls = new ArrayList<>();
        final List<Stmt> stmts = new ArrayList<>();
        int placeholders;
    }

    /** Reads a block: words in capitals (names may hold . $ # %), 'literals', numbers, := => ? and ( ) , ; { }. */
    static class Parser {
        final List<String> t = new ArrayList<>();
        int pos, placeholders;

        Parser(String sql) throws SQLException {
            int i = 0, n = sql.length();
            while (i < n) {
                char c = sql.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '-' && sql.startsWith("--", i)) {
                    while (i < n && sql.charAt(i) != '\n')
                        i++;
                } else if (c == '\'') {
                    int j = i + 1;
                    StringBuilder s = new StringBuilder("'");
                    while (j < n && !(sql.charAt(j) == '\'' && !sql.startsWith("''", j))) {
                        s.append(sql.charAt(j));
                        j += sql.startsWith("''", j) ? 2 : 1;
                    }
                    t.add(s.toString());
                    i = j + 1;
                } else if (sql.startsWith(":=", i) || sql.startsWith("=>", i)) {
                    t.add(sql.substring(i, i + 2));
                    i += 2;
                } else if ("?(),;{}".indexOf(c) >= 0) {
                    t.add(String.valueOf(c));
                    i++;
                } else if (Character.isLetterOrDigit(c) || c == '_') {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_$#.%".indexOf(sql.charAt(j)) >= 0))
                        j++;
                    t.add(sql.substring(i, j).toUpperCase());
                    i = j;
                } else {
                    throw pls(103, "Encountered the symbol \"" + c + "\"");
                }
            }
        }

        Block block() throws SQLException {
            Block b = new Block();
            if (accept("{")) {
                expect("CALL");
                b.stmts.add(statement());
                expect("}");
            } else {
                if (accept("DECLARE"))
                    while (!"BEGIN".equals(peek()))
                        b.decls.add(declaration());
                expect("BEGIN");
                while (!accept("END"))
                    b.stmts.add(statement());
                accept(";");
            }
            if (peek() != null)
                throw pls(103, "Encountered the symbol \"" + peek() + "\"");
            b.placeholders = placeholders;
            return b;
        }

        Decl declaration() throws SQLException {
            Decl d = new Decl();
            d.name = name();
            int depth = 0;
            while (depth > 0 || !(":=".equals(peek()) || ";".equals(peek()))) {
                // The declared type is skipped without being read, so a variable holds whatever
                // value it is given; Oracle would convert the value to the declared type or raise
                // an error when it does not fit.
                String tok = next();
                depth += tok.equals("(") ? 1 : tok.equals(")") ? -1 : 0;
            }
            if (accept(":="))
                d.value = expr();
            expect(";");
            return d;
        }

        Stmt statement() throws SQLException {
            Stmt s = new Stmt();
            s.target = name();
            if (accept(":=")) {
                s.value = expr();
            } else {
                s.call = new LinkedHashMap<>();
                if (accept("(") && !accept(")")) {
                    do {
                        String formal = "#" + s.call.size();
                        if (pos + 1 < t.size() && t.get(pos + 1).equals("=>")) {
                            formal = name();
                            next();
                        }
                        s.call.put(formal, expr());
                    } while (accept(","));
                    expect(")");
                }
            }
            if (!"}".equals(peek()))
                expect(";");
            return s;
        }

        Expr expr() throws SQLException {
            Expr e = new Expr();
            String tok = next();
            if (tok.equals("?")) {
                e.kind = Kind.BIND;
                e.bind = ++placeholders;
            } else if (tok.startsWith("'")) {
                e.kind = Kind.CONST;
                e.value = tok.substring(1);
            } else if (Character.isDigit(tok.charAt(0))) {
                e.kind = Kind.CONST;
                e.value = new BigDecimal(tok);
            } else if (tok.equals("NULL") || tok.equals("TRUE") || tok.equals("FALSE")) {
                e.kind = Kind.CONST;
                e.value = tok.equals("NULL") ? null : Boolean.valueOf(tok.equals("TRUE"));
            } else if (isName(tok) && accept("(")) {
                e.kind = Kind.FUNC;
                e.name = tok;
                e.args = new ArrayList<>();
                if (!accept(")")) {
                    do
                        e.args.add(expr());
                    while (accept(","));
                    expect(")");
                }
            } else if (isName(tok)) {
                e.kind = Kind.VAR;
                e.name = tok;
            } else
                throw pls(103, "Encountered the symbol \"" + tok + "\"");
            return e;
        }

        static boolean isName(String tok) {
            return Character.isLetter(tok.charAt(0));
        }

        String name() throws SQLException {
            String tok = next();
            if (!isName(tok))
                throw pls(103, "Encountered the symbol \"" + tok + "\"");
            return tok;
        }

        String peek() {
            return pos < t.size() ? t.get(pos) : null;
        }

        String next() throws SQLException {
            if (pos >= t.size())
                throw pls(103, "Encountered the symbol \"end-of-file\"");
            return t.get(pos++);
        }

        boolean accept(String tok) {
            if (tok.equals(peek())) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String tok) throws SQLException {
            if (!accept(tok))
                throw pls(103, "Encountered the symbol \"" + (peek() == null ? "end-of-file" : peek())
                        + "\" when expecting \"" + tok + "\"");
        }
    }
}
