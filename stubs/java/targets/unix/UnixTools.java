// Part of the UnixHost stand-in (a Unix host over SSH): the text tools that the UNIX connectors'
// command lines use (echo, printf, cat, grep, awk, rm, date, id, groups, getent), with the
// options those lines pass, on the host's in-memory files.
package targets.unix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text tools on the host's in-memory file map: run picks one method by name, each writing to the
 * context's output or error and returning an exit status, or gives null for a name it lacks.
 * canRead and canWrite decide access, and read, lines and basicToJava are shared by several tools;
 * awk compiles its program into lists of patterns and statements, then runs them on each input
 * line.
 */
final class UnixTools {

    /** Files that only root may read. */
    static final Set<String> ROOT_ONLY = new HashSet<>(Arrays.asList("/etc/shadow", "/etc/sudoers",
            "/etc/security/passwd", "/etc/security/user", "/etc/security/lastlog", "/var/log/tallylog"));

    private UnixTools() {
    }

    /**
     * Read access is a fixed list of root-only paths, not file mode bits as on a real host; write
     * access is root or the user's own home.
     */
    static boolean canRead(Ctx c, String path) {
        return c.root() || !ROOT_ONLY.contains(path);
    }

    static boolean canWrite(Ctx c, String path) {
        return c.root() || path.startsWith(c.host.home(c.user) + "/");
    }

    /** Runs the tool, or returns null when it is not one of these. */
    static Integer run(String name, Ctx c) {
        switch (name) {
        // Options such as -n are printed as words, unlike the echo of bash and coreutils.
        case "echo": c.println(String.join(" ", c.args.subList(1, c.args.size()))); return 0;
        case "true": return 0;
        case "false": return 1;
        case "printf": return printf(c);
        case "cat": return cat(c);
        case "grep": return grep(c);
        case "awk": return awk(c);
        case "rm": return rm(c);
        case "date": return date(c);
        case "id": return id(c);
        case "groups": return groups(c);
        case "getent": return getent(c);
        default: return null;
        }
    }

    /** The content of a file for reading, or null after an error message. */
    static String read(Ctx c, String tool, String file) {
        String p = c.path(file);
        String text = c.host.files.get(p);
        if (text == null)
            c.err(tool + ": " + file + ": No such file or directory");
        else if (!canRead(c, p)) {
            c.err(tool + ": " + file + ": Permission denied");
            return null;
        }
        return text;
    }

    private static int printf(Ctx c) {
        if (c.args.size() < 2)
            return 1;
        String format = c.args.get(1).replace("\\n", "\n").replace("\\t", "\t");
        List<String> values = c.args.subList(2, c.args.size());
        int i = 0;
        do {
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < format.length(); k++) {
                char ch = format.charAt(k);
                if (ch == '%' && k + 1 < format.length()) {
                    // Flags and widths are not read: in "%5s" the 5 is taken as the conversion and
                    // the s printed as text; every conversion inserts the next argument verbatim.
                    char conv = format.charAt(++k);
                    sb.append(conv == '%' ? "%" : i < values.size() ? values.get(i++) : "");
                } else {
                    sb.append(ch);
                }
            }
            c.out.append(sb);
        } while (i < values.size());
        return 0;
    }

    private static int cat(Ctx c) {
        if (c.args.size() == 1) {
            c.out.append(c.stdin == null ? "" : c.stdin);
            return 0;
        }
        int status = 0;
        for (String f : c.args.subList(1, c.args.size())) {
            String text = read(c, "cat", f);
            if (text == null)
                status = 1;
            else
                c.out.append(text);
        }
        return status;
    }

    private static int grep(Ctx c) {
        boolean invert = false, word = false, ignoreCase = false, silent = false, fixed = false, extended = false;
        String pattern = null;
        List<String> files = new ArrayList<>();
        for (String a : c.args.subList(1, c.args.size())) {
            if (a.startsWith("-") && a.length() > 1) {
                for (char o : a.substring(1).toCharArray()) {
                    // Other options, such as -q, -c or -l, are skipped silently, so matching lines
                    // still print, unlike GNU grep.
                    invert |= o == 'v';
                    word |= o == 'w';
                    ignoreCase |= o == 'i';
                    silent |= o == 's';
                    fixed |= o == 'F';
                    extended |= o == 'E';
                }
            } else if (pattern == null) {
                pattern = a;
            } else {
                files.add(a);
            }
        }
        if (pattern == null) {
            c.err("Usage: grep [OPTION]... PATTERNS [FILE]...");
            return 2;
        }
        String regex = fixed ? Pattern.quote(pattern) : extended ? pattern : basicToJava(pattern);
        if (word)
            regex = "(?<![A-Za-z0-9_])(?:" + regex + ")(?![A-Za-z0-9_])";
        Pattern p = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
        boolean found = false, error = false;
        List<String[]> inputs = new ArrayList<>();
        if (files.isEmpty())
            inputs.add(new String[] { null, c.stdin == null ? "" : c.stdin });
        for (String f : files) {
            String path = c.path(f);
            String text = c.host.files.get(path);
            if (text == null || !canRead(c, path)) {
                if (!silent)
                    c.err("grep: " + f + ": " + (text == null ? "No such file or directory" : "Permission denied"));
                error = true;
                continue;
            }
            inputs.add(new String[] { f, text });
        }
        for (String[] input : inputs) {
            for (String line : lines(input[1])) {
                if (p.matcher(line).find() != invert) {
                    found = true;
                    c.println(files.size() > 1 ? input[0] + ":" + line : line);
                }
            }
        }
        // A match gives 0 even when a file failed, where GNU grep returns 2 on any error unless -q
        // is given.
        return found ? 0 : error ? 2 : 1;
    }

    /** A basic regular expression (grep's default) as a Java one: + ? | ( ) { } are plain characters. */
    static String basicToJava(String bre) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bre.length(); i++) {
            char ch = bre.charAt(i);
            if (ch == '\\' && i + 1 < bre.length()) {
                char n = bre.charAt(++i);
                sb.append("+?|(){}".indexOf(n) >= 0 ? String.valueOf(n) : "\\" + n);
            } else {
                sb.append("+?|(){}".indexOf(ch) >= 0 ? "\\" + ch : String.valueOf(ch));
            }
        }
        return sb.toString();
    }

    static List<String> lines(String text) {
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty())
            lines.remove(lines.size() - 1);
        return lines;
    }

    private static int rm(Ctx c) {
        boolean force = false;
        int status = 0;
        for (String a : c.args.subList(1, c.args.size())) {
            if (a.startsWith("-")) {
                force |= a.contains("f");
                continue;
            }
            String p = c.path(a);
            if (!c.host.files.containsKey(p)) {
                if (!force) {
                    c.err("rm: cannot remove '" + a + "': No such file or directory");
                    status = 1;
                }
            } else if (!canWrite(c, p)) {
                c.err("rm: cannot remove '" + a + "': Permission denied");
                status = 1;
            } else {
                c.host.files.remove(p);
            }
        }
        return status;
    }

    private static int date(Ctx c) {
        String format = c.args.size() > 1 && c.args.get(1).startsWith("+") ? c.args.get(1).substring(1) : "%a %b %e %H:%M:%S %Z %Y";
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char ch = format.charAt(i);
            if (ch == '%' && i + 1 < format.length()) {
                String f;
                switch (format.charAt(++i)) {
                case 'm': f = "MM"; break;
                case 'd': f = "dd"; break;
                // %e has no padding here, where date pads a one-digit day with a space; times are
                // always shown in UTC, whatever the host's zone.
                case 'e': f = "d"; break;
                case 'Y': f = "yyyy"; break;
                case 'y': f = "yy"; break;
                case 'H': f = "HH"; break;
                case 'M': f = "mm"; break;
                case 'S': f = "ss"; break;
                case 'a': f = "EEE"; break;
                case 'b': f = "MMM"; break;
                case 'Z': f = "zzz"; break;
                default: f = "'%'"; i--;
                }
                pattern.append(f);
            } else {
                pattern.append(Character.isLetter(ch) ? "'" + ch + "'" : ch == '\'' ? "''" : String.valueOf(ch));
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern.toString(), java.util.Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.println(sdf.format(new Date()));
        return 0;
    }

    private static int id(Ctx c) {
        String opts = "";
        String name = c.user;
        for (String a : c.args.subList(1, c.args.size())) {
            if (a.startsWith("-"))
                opts += a.substring(1);
            else
                name = a;
        }
        String[] u = c.host.user(name);
        if (u == null) {
            c.err("id: '" + name + "': no such user");
            return 1;
        }
        String[] g = c.host.groupById(u[3]);
        boolean names = opts.contains("n");
        // Groups are listed as space-separated ids without names, unlike GNU id, which writes
        // comma-separated id(name) pairs.
        if (opts.contains("u"))
            c.println(names ? u[0] : u[2]);
        else if (opts.contains("G"))
            c.println(names ? String.join(" ", c.host.groupsOf(name)) : gids(c, name));
        else if (opts.contains("g"))
            c.println(names ? (g == null ? u[3] : g[0]) : u[3]);
        else
            c.println("uid=" + u[2] + "(" + u[0] + ") gid=" + u[3] + "(" + (g == null ? u[3] : g[0]) + ") groups=" + gids(c, name));
        return 0;
    }

    private static String gids(Ctx c, String name) {
        List<String> ids = new ArrayList<>();
        for (String g : c.host.groupsOf(name))
            ids.add(c.host.group(g)[2]);
        return String.join(" ", ids);
    }

    private static int groups(Ctx c) {
        String name = c.args.size() > 1 ? c.args.get(1) : c.user;
        if (c.host.user(name) == null) {
            c.err("groups: '" + name + "': no such user");
            return 1;
        }
        String list = String.join(" ", c.host.groupsOf(name));
        c.println(c.args.size() > 1 && !c.host.isSolaris() ? name + " : " + list : list);
        return 0;
    }

    private static int getent(Ctx c) {
        if (c.args.size() < 2) {
            c.err("Usage: getent database [key ...]");
            return 1;
        }
        String path = "/etc/" + c.args.get(1);
        if (!c.host.files.containsKey(path) || !canRead(c, path))
            return c.host.files.containsKey(path) ? 2 : 1;
        int status = 0;
        if (c.args.size() == 2) {
            for (String[] r : c.host.rows(path))
                if (!r[0].startsWith("+") && !r[0].startsWith("-") && !r[0].startsWith("#"))
                    c.println(String.join(":", r));
        }
        for (String key : c.args.subList(2, c.args.size())) {
            String[] r = c.host.row(path, key);
            if (r == null)
                status = 2;
            else
                c.println(String.join(":", r));
        }
        return status;
    }

    // ---- awk: rules of /regex/ patterns and { print ... ; if (a == b) print ...; else print ... } ----

    private static int awk(Ctx c) {
        String fs = null, program = null;
        List<String> files = new ArrayList<>();
        List<String> args = c.args.subList(1, c.args.size());
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i);
            if (program == null && a.startsWith("-F"))
                fs = a.length() > 2 ? a.substring(2) : args.get(++i);
            else if (program == null)
                program = a;
            else
                files.add(a);
        }
        Awk awk;
        try {
            awk = new Awk(program == null ? "" : program, fs);
        } catch (RuntimeException e) {
            c.err("awk: syntax error in '" + program + "': " + e.getMessage());
            return 2;
        }
        StringBuilder input = new StringBuilder(files.isEmpty() && c.stdin != null ? c.stdin : "");
        for (String f : files) {
            String text = read(c, "awk", f);
            // Every file is read before any line runs, so one missing file gives no output at all,
            // where awk would already have processed the earlier files.
            if (text == null)
                return 2;
            input.append(text);
        }
        for (String line : lines(input.toString()))
            awk.run(line, c.out);
        return 0;
    }

    private static final class Awk {
        interface Expr { String eval(String[] f); }
        interface Stmt { void exec(String[] f, StringBuilder out); }

        private final String src;
        private final String fs;
        private int pos;
        private final List<Pattern> patterns = new ArrayList<>();
        private final List<List<Stmt>> bodies = new ArrayList<>();

        Awk(String src, String fs) {
            this.src = src;
            this.fs = fs;
            while (skip() < src.length()) {
                Pattern p = null;
                List<Stmt> body = null;
                if (src.charAt(pos) == '/') {
                    int end = pos + 1;
                    while (end < src.length() && src.charAt(end) != '/')
                        end += src.charAt(end) == '\\' ? 2 : 1;
                    p = Pattern.compile(src.substring(pos + 1, end));
                    pos = end + 1;
                }
                if (skip() < src.length() && src.charAt(pos) == '{') {
                    pos++;
                    body = statements();
                    expect("}");
                }
                if (p == null && body == null)
                    throw new IllegalArgumentException("at " + pos);
                patterns.add(p);
                bodies.add(body);
            }
        }

        void run(String line, StringBuilder out) {
            // A separator given with -F is always split literally, where awk treats a separator
            // longer than one character as a regular expression.
            String[] split = fs == null ? (line.trim().isEmpty() ? new String[0] : line.trim().split("\\s+"))
                    : line.split(Pattern.quote(fs), -1);
            String[] f = new String[split.length + 1];
            f[0] = line;
            System.arraycopy(split, 0, f, 1, split.length);
            for (int i = 0; i < patterns.size(); i++) {
                if (patterns.get(i) != null && !patterns.get(i).matcher(line).find())
                    continue;
                if (bodies.get(i) == null)
                    out.append(line).append('\n');
                else
                    for (Stmt s : bodies.get(i))
                        s.exec(f, out);
            }
        }

        private int skip() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos)))
                pos++;
            return pos;
        }

        private boolean word(String w) {
            skip();
            if (src.startsWith(w, pos) && (pos + w.length() == src.length() || !Character.isLetter(src.charAt(pos + w.length())))) {
                pos += w.length();
                return true;
            }
            return false;
        }

        private void expect(String s) {
            skip();
            if (!src.startsWith(s, pos))
                throw new IllegalArgumentException("expected " + s + " at " + pos);
            pos += s.length();
        }

        private List<Stmt> statements() {
            List<Stmt> list = new ArrayList<>();
            while (true) {
                while (skip() < src.length() && src.charAt(pos) == ';')
                    pos++;
                if (pos >= src.length() || src.charAt(pos) == '}')
                    return list;
                list.add(statement());
            }
        }

        private Stmt statement() {
            if (word("print")) {
                List<Expr> exprs = new ArrayList<>();
                List<Boolean> commas = new ArrayList<>();
                while (skip() < src.length() && "$\"0123456789".indexOf(src.charAt(pos)) >= 0) {
                    exprs.add(expr());
                    boolean comma = skip() < src.length() && src.charAt(pos) == ',';
                    if (comma)
                        pos++;
                    commas.add(comma);
                }
                return (f, out) -> {
                    if (exprs.isEmpty())
                        out.append(f[0]);
                    for (int i = 0; i < exprs.size(); i++)
                        out.append(exprs.get(i).eval(f)).append(i < exprs.size() - 1 && commas.get(i) ? " " : "");
                    out.append('\n');
                };
            }
            if (word("if")) {
                expect("(");
                Expr left = expr();
                skip();
                boolean equal = src.startsWith("==", pos);
                if (!equal && !src.startsWith("!=", pos))
                    throw new IllegalArgumentException("expected == or != at " + pos);
                pos += 2;
                Expr right = expr();
                expect(")");
                Stmt then = statement();
                int mark = pos;
                while (skip() < src.length() && src.charAt(pos) == ';')
                    pos++;
                Stmt otherwise = null;
                if (word("else"))
                    otherwise = statement();
                else
                    pos = mark;
                Stmt elseStmt = otherwise;
                return (f, out) -> {
                    // Comparison is always of strings, so a field 01 does not equal 1, unlike awk,
                    // which compares number-like fields as numbers.
                    if (left.eval(f).equals(right.eval(f)) == equal)
                        then.exec(f, out);
                    else if (elseStmt != null)
                        elseStmt.exec(f, out);
                };
            }
            throw new IllegalArgumentException("unknown statement at " + pos);
        }

        private Expr expr() {
            skip();
            char ch = src.charAt(pos);
            if (ch == '$') {
                int start = ++pos;
                while (pos < src.length() && Character.isDigit(src.charAt(pos)))
                    pos++;
                int n = Integer.parseInt(src.substring(start, pos));
                return f -> n < f.length ? f[n] : "";
            }
            if (ch == '"') {
                StringBuilder sb = new StringBuilder();
                for (pos++; src.charAt(pos) != '"'; pos++)
                    sb.append(src.charAt(pos) == '\\' ? src.charAt(++pos) : src.charAt(pos));
                pos++;
                String s = sb.toString();
                return f -> s;
            }
            Matcher m = Pattern.compile("\\d+").matcher(src);
            if (m.find(pos) && m.start() == pos) {
                pos = m.end();
                String s = m.group();
                return f -> s;
            }
            throw new IllegalArgumentException("unexpected '" + ch + "' at " + pos);
        }
    }
}
