package branobex.connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import branobex.object.AttributeDefinition;
import branobex.object.Schema;

/**
 * Parses one record of a VMS SYSUAF listing (the full listing of the authorization file) into a
 * map keyed by the schema's attribute names.
 *
 * A record is made of
 * <ul>
 * <li>"Label: value" pairs, one or more on a line, the pairs set apart by two or more blanks
 * ("Username: ALICE      Owner:  ALICE ARCHER"). Only the labels that name a schema attribute
 * are read.</li>
 * <li>the access table, one line for each of Network, Batch, Local, Dialup and Remote: the first
 * 24 columns after the label are the primary days' hours, the rest the secondary days' hours.
 * They are stored as "Network Primary", "Network Secondary" and so on.</li>
 * <li>"Authorized Privileges:" and "Default Privileges:", each followed by indented lines of
 * privilege names. "Privileges" holds both lists together.</li>
 * <li>the "Identifier Value Attributes" table, followed by indented lines whose first word is the
 * identifier held.</li>
 * </ul>
 * Lines that fit none of these are passed over.
 */
public class SysUafParser {

    private static final String AUTHORIZED_PRIVILEGES = "Authorized Privileges";
    private static final String DEFAULT_PRIVILEGES = "Default Privileges";
    private static final String PRIVILEGES = "Privileges";
    private static final String IDENTIFIER = "Identifier";

    private static final List<String> ACCESS_TYPES = Arrays.asList("Network", "Batch", "Local", "Dialup", "Remote");

    /** The hours of one set of days take 24 columns, one for each hour. */
    private static final int HOURS_WIDTH = 24;

    private static final Pattern ACCESS_LINE = Pattern.compile("^(\\w+):\\s*(.*)$");
    private static final Pattern IDENTIFIER_HEADER = Pattern.compile("^Identifier\\s+Value\\b.*");

    /**
     * @param record the lines of one record, from the "Username:" line on
     * @param schema the schema whose attribute names are the labels to read
     * @return the values of the record; multi-valued ones as Sets, the others as Strings
     */
    public static Map<String, Object> parseRecord(String record, Schema schema) {
        Map<String, Object> values = new HashMap<String, Object>();
        Pattern labels = labelPattern(schema);

        Set<String> authorized = new LinkedHashSet<String>();
        Set<String> defaults = new LinkedHashSet<String>();
        Set<String> identifiers = new LinkedHashSet<String>();
        // the list that indented lines add to, or null outside a list
        Set<String> section = null;

        for (String line : record.split("\\r?\\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            boolean indented = Character.isWhitespace(line.charAt(0));
            if (indented && section != null) {
                if (section == identifiers) {
                    identifiers.add(line.trim().split("\\s+")[0]);
                } else {
                    addWords(section, line);
                }
                continue;
            }
            section = null;

            if (line.startsWith(AUTHORIZED_PRIVILEGES + ":")) {
                section = authorized;
                addWords(section, line.substring(AUTHORIZED_PRIVILEGES.length() + 1));
            } else if (line.startsWith(DEFAULT_PRIVILEGES + ":")) {
                section = defaults;
                addWords(section, line.substring(DEFAULT_PRIVILEGES.length() + 1));
            } else if (IDENTIFIER_HEADER.matcher(line).matches()) {
                section = identifiers;
            } else if (!indented && isAccessLine(line)) {
                parseAccessLine(line, values);
            } else if (labels != null) {
                parseLabels(line, labels, values);
            }
        }

        putSet(values, AUTHORIZED_PRIVILEGES, authorized);
        putSet(values, DEFAULT_PRIVILEGES, defaults);
        Set<String> all = new LinkedHashSet<String>(authorized);
        all.addAll(defaults);
        putSet(values, PRIVILEGES, all);
        putSet(values, IDENTIFIER, identifiers);
        return values;
    }

    /**
     * A pattern that finds each label of the schema that starts the line or follows two or more
     * blanks, longest names first so "Default Privileges" is not read as "Default".
     */
    private static Pattern labelPattern(Schema schema) {
        List<String> names = new ArrayList<String>();
        if (schema != null && schema.getAttributes() != null) {
            for (AttributeDefinition def : schema.getAttributes()) {
                String name = def.getInternalOrName();
                if (name != null && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        if (names.isEmpty()) {
            return null;
        }
        names.sort((a, b) -> b.length() - a.length());
        StringBuilder alternatives = new StringBuilder();
        for (String name : names) {
            if (alternatives.length() > 0) {
                alternatives.append('|');
            }
            alternatives.append(Pattern.quote(name));
        }
        return Pattern.compile("(?:^|\\s{2,})(" + alternatives + "):");
    }

    /** Each label's value runs to the next label or to the end of the line. */
    private static void parseLabels(String line, Pattern labels, Map<String, Object> values) {
        Matcher m = labels.matcher(line);
        String label = null;
        int valueStart = 0;
        while (m.find()) {
            if (label != null) {
                putString(values, label, line.substring(valueStart, m.start()));
            }
            label = m.group(1);
            valueStart = m.end();
        }
        if (label != null) {
            putString(values, label, line.substring(valueStart));
        }
    }

    private static boolean isAccessLine(String line) {
        Matcher m = ACCESS_LINE.matcher(line);
        return m.matches() && ACCESS_TYPES.contains(m.group(1));
    }

    private static void parseAccessLine(String line, Map<String, Object> values) {
        Matcher m = ACCESS_LINE.matcher(line);
        m.matches();
        String type = m.group(1);
        String hours = m.group(2);
        if (hours.length() > HOURS_WIDTH) {
            putString(values, type + " Primary", hours.substring(0, HOURS_WIDTH));
            putString(values, type + " Secondary", hours.substring(HOURS_WIDTH));
        } else {
            putString(values, type + " Primary", hours);
        }
    }

    private static void addWords(Set<String> set, String text) {
        for (String word : text.trim().split("\\s+")) {
            if (word.length() > 0) {
                set.add(word);
            }
        }
    }

    /** Values that are empty once trimmed are left out. */
    private static void putString(Map<String, Object> values, String name, String value) {
        String trimmed = value.trim();
        if (trimmed.length() > 0) {
            values.put(name, trimmed);
        }
    }

    private static void putSet(Map<String, Object> values, String name, Set<String> set) {
        if (!set.isEmpty()) {
            values.put(name, set);
        }
    }
}
