// Stand-in for a mainframe's TSO/E terminal session (none can run here): one 24x80 3270 screen in
// line mode. The terminal types into the screen at the cursor; Enter hands the typed line to TSO,
// which signs the user on (user id, then a password that is not shown) through MainframeHost's RACF
// check and then runs the user's commands there. Output is written row by row below the typed line;
// a full screen ends with the more prompt "***" on its last row and Enter shows the next one; the
// ready prompt "READY" follows each command's output.
package targets.hostaccess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TsoSession {

    public static final int ROWS = 24;
    public static final int COLS = 80;

    private enum State { USERID, PASSWORD, READY, LOGGED_OFF }

    private final MainframeHost host;
    private final char[] screen = new char[ROWS * COLS];
    private int cursor;
    private int inputStart;
    private int row;
    private State state = State.USERID;
    private String user;
    private final List<String> pending = new ArrayList<>();

    public TsoSession(MainframeHost host) {
        this.host = host;
        Arrays.fill(screen, ' ');
        write(List.of("IKJ56700A ENTER USERID -"), false);
    }

    public synchronized String text() {
        return new String(screen);
    }

    public synchronized int cursor() {
        return cursor;
    }

    public synchronized void setCursor(int pos) {
        cursor = pos;
        inputStart = pos;
    }

    public synchronized void type(char c) {
        if (cursor < screen.length)
            screen[cursor++] = c;
    }

    /** The Clear key: a blank screen, the cursor home. */
    public synchronized void clear() {
        Arrays.fill(screen, ' ');
        cursor = inputStart = row = 0;
    }

    /** The Enter key: the next screen of output, or the typed line to TSO. */
    public synchronized void enter() {
        if (!pending.isEmpty()) {
            clear();
            flush();
            return;
        }
        String input = new String(screen, inputStart, Math.max(0, cursor - inputStart)).trim().toUpperCase();
        row = Math.min(cursor / COLS + 1, ROWS - 1);
        switch (state) {
        case USERID:
            if (!host.exists(input)) {
                write(List.of("IKJ56420I USERID " + input + " NOT AUTHORIZED TO USE TSO", "IKJ56700A ENTER USERID -"), false);
            } else {
                user = input;
                state = State.PASSWORD;
                write(List.of("IKJ56714A ENTER CURRENT PASSWORD FOR " + user + "-"), false);
            }
            break;
        case PASSWORD:
            // the password field is not displayed
            Arrays.fill(screen, inputStart, cursor, ' ');
            String[] signOn = host.signOn(user, input);
            if (signOn[0] != null) {
                state = State.USERID;
                write(List.of(signOn[0], "IKJ56700A ENTER USERID -"), false);
            } else {
                state = State.READY;
                write(List.of(signOn[1]), true);
            }
            break;
        case READY:
            if (input.isEmpty()) {
                write(List.of(), true);
            } else if (input.equals("LOGOFF")) {
                state = State.LOGGED_OFF;
                write(List.of("IKJ56470I " + user + " LOGGED OFF TSO AT "
                        + new SimpleDateFormat("HH:mm:ss 'ON' MMMM d, yyyy").format(new Date()).toUpperCase()), false);
            } else {
                write(host.command(user, input), true);
            }
            break;
        case LOGGED_OFF:
            break;
        }
    }

    /** Queues the lines (and the ready prompt) and shows as many as fit. */
    private void write(List<String> lines, boolean ready) {
        for (String line : lines) {
            do {
                pending.add(line.substring(0, Math.min(COLS, line.length())));
                line = line.length() > COLS ? line.substring(COLS) : "";
            } while (!line.isEmpty());
        }
        if (ready)
            pending.add("READY");
        flush();
    }

    /** Writes pending lines from the current row; the last row holds the more prompt if any are left. */
    private void flush() {
        while (!pending.isEmpty()) {
            if (row == ROWS - 1) {
                put(row, "***");
                cursor = inputStart = row * COLS;
                return;
            }
            put(row++, pending.remove(0));
        }
        cursor = inputStart = row * COLS;
    }

    private void put(int r, String text) {
        Arrays.fill(screen, r * COLS, (r + 1) * COLS, ' ');
        text.getChars(0, text.length(), screen, r * COLS);
    }
}
