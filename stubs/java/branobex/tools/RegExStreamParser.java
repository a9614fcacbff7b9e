// Stand-in for the host's API (not in this repo): turns a text stream into records of regular-expression groups.
package branobex.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegExStreamParser {

    private BufferedReader _reader;
    private Pattern _pattern;
    private boolean _multiLinedMode;
    private int _numLinesToSkip;

    public RegExStreamParser(InputStream stream, String regex) throws GeneralException {
        this(new InputStreamReader(stream), regex);
    }

    public RegExStreamParser(Reader reader, String regex) throws GeneralException {
        _reader = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);
        try {
            _pattern = Pattern.compile(regex);
        } catch (PatternSyntaxException | NullPointerException e) {
            throw new GeneralException("Invalid regular expression: " + regex, e);
        }
    }

    /** In multi-lined mode the expression runs over the whole stream, so a record may span lines. */
    public void setMultiLinedMode(boolean multiLinedMode) {
        _multiLinedMode = multiLinedMode;
    }

    public void setNumLinesToSkip(int numLinesToSkip) {
        _numLinesToSkip = numLinesToSkip;
    }

    /**
     * Each record is the list of the expression's groups for one match (the whole match when
     * the expression has no groups). In single-lined mode each line is one input and lines that
     * do not match are passed over.
     */
    public CloseableIterator<List<String>> getTokenIterator() {
        return new TokenIterator();
    }

    private List<String> tokens(Matcher m) {
        List<String> tokens = new ArrayList<String>();
        if (m.groupCount() == 0) {
            tokens.add(m.group());
        } else {
            for (int i = 1; i <= m.groupCount(); i++)
                tokens.add(m.group(i));
        }
        return tokens;
    }

    private class TokenIterator implements CloseableIterator<List<String>> {

        private boolean _started;
        private Matcher _wholeMatcher;
        private List<String> _next;

        @Override
        public boolean hasNext() {
            if (_next == null)
                _next = fetch();
            return _next != null;
        }

        @Override
        public List<String> next() {
            if (!hasNext())
                throw new NoSuchElementException();
            List<String> result = _next;
            _next = null;
            return result;
        }

        private List<String> fetch() {
            if (_reader == null)
                return null;
            try {
                if (!_started) {
                    _started = true;
                    for (int i = 0; i < _numLinesToSkip; i++)
                        _reader.readLine();
                    if (_multiLinedMode) {
                        StringBuilder sb = new StringBuilder();
                        char[] buf = new char[8192];
                        int n;
                        while ((n = _reader.read(buf)) > 0)
                            sb.append(buf, 0, n);
                        _wholeMatcher = _pattern.matcher(sb);
                    }
                }
                if (_multiLinedMode)
                    return _wholeMatcher.find() ? tokens(_wholeMatcher) : null;
                String line;
                while ((line = _reader.readLine()) != null) {
                    Matcher m = _pattern.matcher(line);
                    if (m.find())
                        return tokens(m);
                }
                return null;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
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
}
