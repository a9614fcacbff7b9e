// Stand-in for the host's API (not in this repo): reads whole delimited records, joining lines that a quoted field spans.
package branobex.tools;

import java.io.BufferedReader;
import java.io.IOException;

public class RFC4180LineIterator {

    private BufferedReader _reader;
    private boolean _ignoreQuotes;

    public RFC4180LineIterator(BufferedReader reader) {
        _reader = reader;
    }

    public void setIgnoreQuotes(boolean ignoreQuotes) {
        _ignoreQuotes = ignoreQuotes;
    }

    /**
     * The next record, or null at the end of the stream. While a quote is left open the next
     * line is joined on with a line break.
     */
    public String readLine() throws IOException {
        if (_reader == null)
            return null;
        String line = _reader.readLine();
        if (line == null || _ignoreQuotes)
            return line;
        StringBuilder record = new StringBuilder(line);
        boolean open = isQuoteOpen(line, false);
        while (open) {
            String next = _reader.readLine();
            if (next == null)
                break;
            record.append('\n').append(next);
            open = isQuoteOpen(next, open);
        }
        return record.toString();
    }

    // Each quote toggles the state, so an escaped "" leaves it unchanged.
    private static boolean isQuoteOpen(String line, boolean open) {
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '"')
                open = !open;
        }
        return open;
    }

    public void close() {
        if (_reader != null) {
            try {
                _reader.close();
            } catch (IOException e) {
                // nothing left to read
            }
            _reader = null;
        }
    }
}
