// Part of the UnixHost stand-in (a Unix host over SSH): one command of a command line, with its
// arguments, the user it runs as, its standard input (null: the terminal) and its output.
package targets.unix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

final class Ctx {

    final UnixShell shell;
    final UnixHost host;
    final String user;
    final List<String> args;
    final String stdin;
    final StringBuilder out = new StringBuilder();
    private Iterator<String> inputLines;

    Ctx(UnixShell shell, String user, List<String> args, String stdin) {
        this.shell = shell;
        this.host = shell.host;
        this.user = user;
        this.args = args;
        this.stdin = stdin;
    }

    boolean root() {
        return "root".equals(user);
    }

    void println(String line) {
        out.append(line).append('\n');
    }

    /** An error message, straight to the terminal as stderr goes. */
    void err(String message) {
        shell.print(message + "\n");
    }

    /** A secret: the next line of standard input when it is piped, else asked on the terminal. */
    String secret(String prompt) {
        if (stdin == null)
            return shell.readSecret(prompt);
        if (inputLines == null)
            inputLines = new ArrayList<>(Arrays.asList(stdin.split("\n"))).iterator();
        return inputLines.hasNext() ? inputLines.next() : "";
    }

    String path(String p) {
        return shell.path(p);
    }
}
