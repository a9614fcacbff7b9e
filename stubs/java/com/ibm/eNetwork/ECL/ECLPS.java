// Stand-in for IBM's Host Access Class Library (not served by any registry): the presentation
// space of a session, i.e. the terminal's screen (a TsoSession of the mainframe stand-in). Text is
// read by 1-based position; keys are sent as text and mnemonics ([enter], [clear]); each screen the
// host writes is told to the registered listeners as an event of type HOST_EVENTS, on the session's
// own event thread, as the library does.
package com.ibm.eNetwork.ECL;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.eNetwork.ECL.event.ECLPSListener;

import targets.hostaccess.TsoSession;

public class ECLPS {

    public static final int HOST_EVENTS = 1;
    public static final int SEARCH_FORWARD = 1;
    public static final int SEARCH_BACKWARD = 2;

    private final TsoSession terminal;
    private final List<ECLPSListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ECLPS events");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean stopped;

    ECLPS(TsoSession terminal) {
        this.terminal = terminal;
    }

    public int GetSizeRows() {
        return TsoSession.ROWS;
    }

    public int GetSizeCols() {
        return TsoSession.COLS;
    }

    public int GetSize() {
        return TsoSession.ROWS * TsoSession.COLS;
    }

    /** The whole screen into text (at most bufLen characters); returns the count copied. */
    public int GetString(char[] text, int bufLen) throws ECLErr {
        return GetString(text, bufLen, 1, GetSize());
    }

    /** len characters from the 1-based position start (up to the end of the screen and bufLen). */
    public int GetString(char[] text, int bufLen, int start, int len) throws ECLErr {
        if (stopped)
            throw new ECLErr("ECL0033 The session is not connected.");
        if (start < 1 || start > GetSize())
            throw new ECLErr("ECL0020 Position " + start + " is outside the presentation space.");
        int n = Math.min(Math.min(len, bufLen), Math.min(text.length, GetSize() - start + 1));
        terminal.text().getChars(start - 1, start - 1 + n, text, 0);
        return n;
    }

    /** The 1-based position of the text (the first one, or the last one searching backward), or 0. */
    public int SearchText(String text, int dir) {
        if (text == null || stopped)
            return 0;
        String screen = terminal.text();
        int i = dir == SEARCH_BACKWARD ? screen.lastIndexOf(text) : screen.indexOf(text);
        return i + 1;
    }

    public int GetCursorPos() {
        return terminal.cursor() + 1;
    }

    public void SetCursorPos(int pos) throws ECLErr {
        if (pos < 1 || pos > GetSize())
            throw new ECLErr("ECL0020 Position " + pos + " is outside the presentation space.");
        terminal.setCursor(pos - 1);
    }

    /** Types the text at the cursor; [enter] and [clear] go to the host, which writes the screen. */
    public void SendKeys(String keys) throws ECLErr {
        if (stopped)
            throw new ECLErr("ECL0033 The session is not connected.");
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            int end = keys.indexOf(']', i);
            if (c == '[' && end > i) {
                String key = keys.substring(i + 1, end).toLowerCase();
                if (key.equals("enter"))
                    terminal.enter();
                else if (key.equals("clear"))
                    terminal.clear();
                else
                    throw new ECLErr("ECL0040 Unknown key mnemonic [" + key + "].");
                i = end;
                hostWrote();
            } else
                terminal.type(c);
        }
    }

    private void hostWrote() {
        for (ECLPSListener l : listeners)
            events.execute(() -> l.PSNotifyEvent(new ECLPSEvent(this, HOST_EVENTS)));
    }

    public void RegisterPSEvent(ECLPSListener listener, int type) {
        listeners.add(listener);
    }

    public void UnregisterPSEvent(ECLPSListener listener) {
        listeners.remove(listener);
    }

    /** Whether the keyboard takes input; the host answers each key at once, so while connected. */
    boolean waitUntilInputAllowed(long timeout) {
        return !stopped;
    }

    /** The session stopped: the listeners hear of it and the event thread ends. */
    void stop() {
        stopped = true;
        for (ECLPSListener l : listeners)
            events.execute(() -> l.PSNotifyStop(this, 0));
        events.shutdown();
    }
}
