// Stand-in for a Unix host's login shell (part of the UnixHost stand-in): a terminal that echoes
// what is typed, shows PS1, and runs command lines (quotes, $? and variables, pipes, &&, ||, ;,
// < > >>) with the commands of UnixTools and UnixAccounts, as the signed-in user or, under sudo,
// as root. As an exec channel it serves "scp -f <file>" (the SCP source side) and nothing else.
package targets.unix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

/**
 * A shell over an SSH channel: start reads the user name, sets PS1 and runs a daemon thread that
 * either reads, echoes and runs typed lines until exit or end of input, or, for an exec request,
 * plays the SCP source side. tokenize splits a line, runLine groups the words into pipelines
 * joined by connectors, and run hands each command to UnixTools and then UnixAccounts; lastStatus
 * and the variables last for the session.
 */
class UnixShell implements Command {

    final UnixHost host;
    private final String execCommand;
    String login;
    private InputStream in;
    private OutputStream out;
    private ExitCallback exit;
    private Thread thread;
    private boolean afterCr;
    private final Map<String, String> vars = new HashMap<>();
    int lastStatus;
    /** sudo asks for the password once per session, as with its timestamp. */
    boolean sudoAuthenticated;

    UnixShell(UnixHost host, String execCommand) {
        this.host = host;
        this.execCommand = execCommand;
    }

    @Override public void setInputStream(InputStream in) { this.in = in; }
    @Override public void setOutputStream(OutputStream out) { this.out = out; }
    @Override public void setErrorStream(OutputStream err) { }
    @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }

    @Override
    public void start(ChannelSession channel, Environment env) {
        login = channel.getSession().getUsername();
        vars.put("PS1", login + "@" + host.hostName + ":~" + ("root".equals(login) ? "# " : "$ "));
        thread = new Thread(() -> {
            int status = 0;
            try {
                status = execCommand == null ? interact() : scp(execCommand);
            } catch (IOException e) {
                status = 1;
            }
            exit.onExit(status);
        }, "unix-shell-" + login);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void destroy(ChannelSession channel) {
        if (thread != null)
            thread.interrupt();
    }

    private int interact() throws IOException {
        print(vars.get("PS1"));
        String line;
        while ((line = readLine(true)) != null) {
            // Only a line that is exactly exit, ignoring surrounding spaces, ends the session;
            // "exit 3" is handed on as a command, unlike sh, which exits with that status.
            if (line.trim().equals("exit"))
                return lastStatus;
            try {
                runLine(line);
            } catch (RuntimeException e) {
                print("sh: " + e.getMessage() + "\n");
                lastStatus = 2;
            }
            print(vars.get("PS1"));
        }
        return lastStatus;
    }

    // ---- the terminal ----

    void print(String text) {
        try {
            out.write(text.replace("\r\n", "\n").replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException("terminal closed");
        }
    }

    /** One line from the terminal; with echo off (a password) only the line end is shown. */
    String readLine(boolean echo) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n' && afterCr && line.size() == 0) {
                afterCr = false;
                continue;
            }
            afterCr = b == '\r';
            if (b == '\r' || b == '\n')
                break;
            line.write(b);
        }
        if (b < 0 && line.size() == 0)
            return null;
        String text = line.toString(StandardCharsets.UTF_8.name());
        print(echo ? text + "\n" : "\n");
        return text;
    }

    /** Shows the prompt and reads the answer without echo. */
    String readSecret(String prompt) {
        print(prompt);
        try {
            String s = readLine(false);
            return s == null ? "" : s;
        } catch (IOException e) {
            return "";
        }
    }

    // ---- command lines ----

    private static final class Simple {
        final List<String> words = new ArrayList<>();
        String outFile, inFile;
        boolean append;
    }

    void runLine(String line) {
        List<Object> tokens = tokenize(line);
        List<List<Simple>> pipelines = new ArrayList<>();
        List<String> connectors = new ArrayList<>();
        List<Simple> pipeline = new ArrayList<>();
        Simple cmd = new Simple();
        for (Iterator<Object> it = tokens.iterator(); it.hasNext();) {
            Object t = it.next();
            if (t instanceof Op) {
                String op = ((Op) t).text;
                // A file descriptor prefix is not read: "ls 2>f" gives ls the word 2 and sends its
                // standard output to f, unlike sh.
                if (op.equals(">") || op.equals(">>") || op.equals("<")) {
                    Object file = it.hasNext() ? it.next() : null;
                    if (!(file instanceof String))
                        throw new IllegalArgumentException("syntax error near unexpected token `newline'");
                    if (op.equals("<"))
                        cmd.inFile = (String) file;
                    else {
                        cmd.outFile = (String) file;
                        cmd.append = op.equals(">>");
                    }
                    continue;
                }
                pipeline.add(cmd);
                cmd = new Simple();
                if (!op.equals("|")) {
                    pipelines.add(pipeline);
                    connectors.add(op);
                    pipeline = new ArrayList<>();
                }
            } else {
                cmd.words.add((String) t);
            }
        }
        pipeline.add(cmd);
        pipelines.add(pipeline);
        int status = lastStatus;
        for (int i = 0; i < pipelines.size(); i++) {
            String conn = i == 0 ? ";" : connectors.get(i - 1);
            if ((conn.equals("&&") && status != 0) || (conn.equals("||") && status == 0))
                continue;
            if (pipelines.get(i).size() == 1 && pipelines.get(i).get(0).words.isEmpty())
                continue;
            status = runPipeline(pipelines.get(i));
            lastStatus = status;
        }
    }

    private int runPipeline(List<Simple> pipeline) {
        String input = null;
        int status = 0;
        for (int i = 0; i < pipeline.size(); i++) {
            Simple s = pipeline.get(i);
            if (s.inFile != null) {
                input = host.files.get(path(s.inFile));
                if (input == null) {
                    print("sh: " + s.inFile + ": No such file or directory\n");
                    return 1;
                }
            }
            Ctx c = new Ctx(this, login, s.words, input);
            status = s.words.isEmpty() ? 0 : run(c);
            String output = c.out.toString();
            if (s.outFile != null) {
                String p = path(s.outFile);
                if (!UnixTools.canWrite(c, p)) {
                    print("sh: " + s.outFile + ": Permission denied\n");
                    return 1;
                }
                host.files.put(p, (s.append ? host.files.getOrDefault(p, "") : "") + output);
                output = "";
            }
            if (i == pipeline.size() - 1)
                print(output);
            input = output;
        }
        return status;
    }

    /** Runs one command: variable settings, sudo, then the host's commands. */
    int run(Ctx c) {
        List<String> args = c.args;
        String name = args.get(0);
        // An assignment counts only as the whole command; in "A=1 cmd" the word A=1 is run as a
        // command name, whereas sh sets A for cmd.
        if (args.size() == 1 && name.matches("[A-Za-z_][A-Za-z0-9_]*=.*")) {
            vars.put(name.substring(0, name.indexOf('=')), name.substring(name.indexOf('=') + 1));
            return 0;
        }
        if (name.equals("export")) {
            for (String a : args.subList(1, args.size()))
                if (a.contains("="))
                    vars.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            return 0;
        }
        // sudo options are not parsed, so in "sudo -u bob id" the word -u is run as the command
        // name, unlike sudo.
        if (name.equals("sudo"))
            return sudo(c);
        name = name.substring(name.lastIndexOf('/') + 1);
        Integer status = UnixTools.run(name, c);
        if (status == null)
            status = UnixAccounts.run(name, c);
        if (status == null) {
            c.err("sh: " + name + ": command not found");
            return 127;
        }
        return status;
    }

    /** sudo: a user that /etc/sudoers names (or one of its %groups) runs the command as root. */
    private int sudo(Ctx c) {
        List<String> rest = new ArrayList<>(c.args.subList(1, c.args.size()));
        if (rest.isEmpty()) {
            c.err("usage: sudo command");
            return 1;
        }
        if (!c.root()) {
            String entry = null;
            for (String line : host.files.getOrDefault("/etc/sudoers", "").split("\n")) {
                // Only the first field of a rule and the word NOPASSWD anywhere in it are read;
                // the hosts and commands the rule names are not checked as sudo checks them.
                String first = line.trim().split("\\s+")[0];
                if (!line.trim().startsWith("#") && (first.equals(c.user)
                        || (first.startsWith("%") && host.groupsOf(c.user).contains(first.substring(1)))))
                    entry = line;
            }
            if (entry == null) {
                c.err(c.user + " is not in the sudoers file.  This incident will be reported.");
                return 1;
            }
            if (!entry.contains("NOPASSWD") && !sudoAuthenticated) {
                int tries = 0;
                while (!UnixHost.matches(host.passwordHash(c.user), readSecret("[sudo] password for " + c.user + ": "))) {
                    if (++tries == 3) {
                        c.err("sudo: 3 incorrect password attempts");
                        return 1;
                    }
                    c.err("Sorry, try again.");
                }
                sudoAuthenticated = true;
            }
        }
        Ctx root = new Ctx(this, "root", rest, c.stdin);
        int status = run(root);
        c.out.append(root.out);
        return status;
    }

    /** A path as the shell sees it: relative ones are in the signed-in user's home directory. */
    String path(String p) {
        // There is no working directory or tilde expansion: "~/x" becomes a file named ~ under
        // home, where sh would expand it.
        if (p.startsWith("/"))
            return p;
        String home = host.home(login);
        return (home.endsWith("/") ? home : home + "/") + p;
    }

    // ---- words and operators ----

    private static final class Op {
        final String text;
        Op(String text) { this.text = text; }
    }

    private List<Object> tokenize(String line) {
        List<Object> tokens = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean started = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (Character.isWhitespace(ch) || ch == '|' || ch == ';' || ch == '<' || ch == '>'
                    || (ch == '&' && i + 1 < line.length() && line.charAt(i + 1) == '&')) {
                if (started)
                    tokens.add(word.toString());
                word.setLength(0);
                started = false;
                if (Character.isWhitespace(ch))
                    continue;
                boolean twice = i + 1 < line.length() && line.charAt(i + 1) == ch && ch != ';' && ch != '<';
                tokens.add(new Op(twice ? "" + ch + ch : "" + ch));
                if (twice)
                    i++;
                continue;
            }
            if (ch == '#' && !started) {
                break;
            } else if (ch == '\'') {
                int end = line.indexOf('\'', i + 1);
                if (end < 0)
                    throw new IllegalArgumentException("unexpected EOF while looking for matching `''");
                word.append(line, i + 1, end);
                i = end;
            } else if (ch == '"') {
                int j = i + 1;
                for (; j < line.length() && line.charAt(j) != '"'; j++) {
                    char d = line.charAt(j);
                    if (d == '\\' && j + 1 < line.length() && "\"\\$`".indexOf(line.charAt(j + 1)) >= 0)
                        word.append(line.charAt(++j));
                    else if (d == '$')
                        j = expand(line, j, word);
                    else
                        word.append(d);
                }
                if (j >= line.length())
                    throw new IllegalArgumentException("unexpected EOF while looking for matching `\"'");
                i = j;
            } else if (ch == '\\') {
                if (i + 1 < line.length())
                    word.append(line.charAt(++i));
            } else if (ch == '$') {
                // An unquoted expansion stays one word, without the field splitting and globbing
                // that sh applies.
                i = expand(line, i, word);
            } else {
                word.append(ch);
            }
            started = true;
        }
        if (started)
            tokens.add(word.toString());
        return tokens;
    }

    /** $? or $NAME at i; returns the index of its last character. */
    private int expand(String line, int i, StringBuilder word) {
        if (i + 1 < line.length() && line.charAt(i + 1) == '?') {
            word.append(lastStatus);
            return i + 1;
        }
        int j = i + 1;
        while (j < line.length() && (Character.isLetterOrDigit(line.charAt(j)) || line.charAt(j) == '_'))
            j++;
        if (j == i + 1) {
            word.append('$');
            return i;
        }
        word.append(vars.getOrDefault(line.substring(i + 1, j), ""));
        return j - 1;
    }

    // ---- SCP, source side ----

    private int scp(String command) throws IOException {
        List<String> args = new ArrayList<>(java.util.Arrays.asList(command.trim().split("\\s+")));
        if (!args.get(0).equals("scp") || !args.contains("-f")) {
            out.write(("exec request refused: " + command + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return 1;
        }
        String name = args.get(args.size() - 1);
        if (name.length() > 1 && name.startsWith("'") && name.endsWith("'"))
            name = name.substring(1, name.length() - 1);
        String p = path(name);
        in.read();
        String content = host.files.get(p);
        if (content == null || !UnixTools.canRead(new Ctx(this, login, new ArrayList<>(), null), p)) {
            out.write(1);
            out.write(("scp: " + name + ": " + (content == null ? "No such file or directory" : "Permission denied") + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            return 1;
        }
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        if (args.contains("-p")) {
            long now = System.currentTimeMillis() / 1000;
            // The times sent for -p are the current time, and the mode line always says 0644, not
            // the file's own, unlike scp.
            out.write(("T" + now + " 0 " + now + " 0\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            in.read();
        }
        out.write(("C0644 " + data.length + " " + p.substring(p.lastIndexOf('/') + 1) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        in.read();
        out.write(data);
        out.write(0);
        out.flush();
        in.read();
        return 0;
    }
}
