// Stand-in for the host's API (not in this repo): value helpers the host gives connectors for building object attributes.
package branobex.connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import branobex.object.AttributeDefinition;

public class CollectorServices {

    /**
     * The value in the form the definition's type asks for: int, long and boolean values are
     * parsed from their text, a date is made from a number of milliseconds, and string and
     * secret values become their text. Lists, nulls, values of other types and text that does
     * not parse are returned as they are.
     */
    public static Object coerceValue(AttributeDefinition def, Object value) {
        if (value == null || def == null || def.getType() == null || value instanceof Collection)
            return value;
        String type = def.getType();
        String text = value.toString().trim();
        try {
            if (AttributeDefinition.TYPE_STRING.equals(type) || AttributeDefinition.TYPE_SECRET.equals(type))
                return (value instanceof String) ? value : value.toString();
            if (AttributeDefinition.TYPE_INT.equals(type))
                return (value instanceof Integer) ? value : Integer.valueOf(text);
            if (AttributeDefinition.TYPE_LONG.equals(type))
                return (value instanceof Long) ? value : Long.valueOf(text);
            if (AttributeDefinition.TYPE_BOOLEAN.equals(type))
                return (value instanceof Boolean) ? value : Boolean.valueOf(text);
            if (AttributeDefinition.TYPE_DATE.equals(type) && !(value instanceof Date))
                return (value instanceof Number) ? new Date(((Number) value).longValue()) : new Date(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return value;
        }
        return value;
    }

    /** Splits comma-separated values, trimming each when asked; empty values are dropped. */
    public static List<String> buildStringList(String csv, boolean trim) {
        List<String> list = new ArrayList<String>();
        if (csv == null)
            return list;
        for (String s : csv.split(",")) {
            if (trim)
                s = s.trim();
            if (s.length() > 0)
                list.add(s);
        }
        return list;
    }

    /** A list of the collection's or array's elements, or of the single value; empty for null. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List buildList(Object value) {
        List list = new ArrayList();
        if (value instanceof Collection)
            list.addAll((Collection) value);
        else if (value instanceof Object[])
            list.addAll(Arrays.asList((Object[]) value));
        else if (value != null)
            list.add(value);
        return list;
    }
}
