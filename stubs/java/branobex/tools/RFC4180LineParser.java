// Stand-in for the host's API (not in this repo): splits one delimited line into fields by RFC 4180 rules.
package branobex.tools;

import java.util.ArrayList;

public class RFC4180LineParser {

    private static final char QUOTE = '"';

    private char _delimiter;
    private boolean _ignoreQuotes;
    private int _numberOfColumns = -1;
    private boolean _tolerateMissingColumns;

    public RFC4180LineParser(char delimiter) {
        _delimiter = delimiter;
    }

    public void setIgnoreQuotes(boolean ignoreQuotes) {
        _ignoreQuotes = ignoreQuotes;
    }

    /** The expected number of fields per line; zero or less checks nothing. */
    public void setNumberOfColumns(int numberOfColumns) {
        _numberOfColumns = numberOfColumns;
    }

    /** When false, a line whose field count differs from the number of columns is an error. */
    public void tolerateMissingColumns(boolean tolerate) {
        _tolerateMissingColumns = tolerate;
    }

    /**
     * Fields are split on the delimiter. A field that starts with a quote runs to its closing
     * quote, may hold delimiters and line breaks, and "" in it stands for one quote. Unquoted
     * fields are kept as they are. Returns null for a null line.
     */
    public ArrayList<String> parseLine(String line) throws GeneralException {
        if (line == null)
            return null;
        ArrayList<String> tokens = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        int len = line.length();
        for (int i = 0; i < len; i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                if (c == QUOTE) {
                    if (i + 1 < len && line.charAt(i + 1) == QUOTE) {
                        field.append(QUOTE);
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == _delimiter) {
                tokens.add(field.toString());
                field.setLength(0);
            } else if (c == QUOTE && !_ignoreQuotes && field.length() == 0) {
                inQuotes = true;
            } else {
                field.append(c);
            }
        }
        if (inQuotes)
            throw new GeneralException("Unterminated quoted field in line: " + line);
        tokens.add(field.toString());

        if (_numberOfColumns > 0 && tokens.size() != _numberOfColumns && !_tolerateMissingColumns)
            throw new GeneralException("Line has " + tokens.size() + " columns, expected "
                    + _numberOfColumns + ": " + line);
        return tokens;
    }
}
