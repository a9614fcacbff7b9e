// Part of the SAP stand-in (stubs/java/targets/sap): JCo's conversions between Java values and a
// field's ABAP type, as the records store them (CHAR/NUM/STRING as String, DATE/TIME as Date or null
// when initial, INT as Integer, BCD as BigDecimal).
package targets.sap;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.sap.conn.jco.ConversionException;

/**
 * Converts between the Java values callers pass and the form each field type is stored in. initial
 * gives each type's empty value: zero-filled NUM, null date or time, zero numbers, empty bytes,
 * and a new structure or table. convert coerces incoming values: null becomes initial, trailing
 * blanks are stripped and CHAR is cut to its length, NUM keeps its rightmost digits zero-padded,
 * dates and times are parsed strictly in compact or dashed form, and structures and tables are
 * deep-copied. string and abap render stored values as text, abap with compact dates and times. A
 * value that cannot be converted raises ConversionException.
 */
final class Values {
    private Values() {
    }

    static Object initial(FieldSpec f) {
        switch (f.type) {
        case FieldSpec.TYPE_NUM: return "0".repeat(Math.max(f.length, 0));
        case FieldSpec.TYPE_DATE:
        case FieldSpec.TYPE_TIME: return null;
        case FieldSpec.TYPE_INT:
        case FieldSpec.TYPE_INT1:
        case FieldSpec.TYPE_INT2: return Integer.valueOf(0);
        case FieldSpec.TYPE_BCD: return BigDecimal.ZERO;
        case FieldSpec.TYPE_FLOAT: return Double.valueOf(0);
        case FieldSpec.TYPE_BYTE:
        case FieldSpec.TYPE_XSTRING: return new byte[0];
        case FieldSpec.TYPE_STRUCTURE: return new SapStructure(f.name, f.fields);
        case FieldSpec.TYPE_TABLE: return new SapTable(f.name, f.fields);
        default: return "";
        }
    }

    private static ConversionException cannot(Object v, FieldSpec f) {
        return new ConversionException("Cannot convert a value of '" + v + "' from type "
                + v.getClass().getName() + " to " + f.typeName() + " at field " + f.name);
    }

    static Object convert(FieldSpec f, Object v) {
        if (v == null)
            return initial(f);
        switch (f.type) {
        case FieldSpec.TYPE_CHAR: {
            String s = stripRight(v instanceof Date ? new SimpleDateFormat("yyyyMMdd").format((Date) v) : v.toString());
            return f.length > 0 && s.length() > f.length ? s.substring(0, f.length) : s;
        }
        case FieldSpec.TYPE_STRING:
            return v.toString();
        case FieldSpec.TYPE_NUM: {
            String s = v.toString().trim();
            if (!s.matches("[0-9]*"))
                throw cannot(v, f);
            if (s.length() > f.length)
                s = s.substring(s.length() - f.length);
            return "0".repeat(f.length - s.length()) + s;
        }
        case FieldSpec.TYPE_DATE:
            return toDate(f, v, "yyyyMMdd", "yyyy-MM-dd", "00000000", "0000-00-00");
        case FieldSpec.TYPE_TIME:
            return toDate(f, v, "HHmmss", "HH:mm:ss", "000000", "00:00:00");
        case FieldSpec.TYPE_INT:
        case FieldSpec.TYPE_INT1:
        case FieldSpec.TYPE_INT2:
            if (v instanceof Number)
                return ((Number) v).intValue();
            try {
                String s = v.toString().trim();
                return s.isEmpty() ? 0 : Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw cannot(v, f);
            }
        case FieldSpec.TYPE_BCD:
        case FieldSpec.TYPE_FLOAT:
            try {
                String s = v.toString().trim();
                BigDecimal d = s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
                return f.type == FieldSpec.TYPE_FLOAT ? (Object) d.doubleValue() : d;
            } catch (NumberFormatException e) {
                throw cannot(v, f);
            }
        case FieldSpec.TYPE_BYTE:
        case FieldSpec.TYPE_XSTRING:
            if (v instanceof byte[])
                return v;
            throw cannot(v, f);
        case FieldSpec.TYPE_STRUCTURE:
            if (v instanceof SapStructure) {
                SapStructure s = new SapStructure(f.name, f.fields);
                s.copyFrom((SapStructure) v);
                return s;
            }
            throw cannot(v, f);
        case FieldSpec.TYPE_TABLE:
            if (v instanceof SapTable) {
                SapTable t = new SapTable(f.name, f.fields);
                t.copyFrom((SapTable) v);
                return t;
            }
            throw cannot(v, f);
        default:
            throw cannot(v, f);
        }
    }

    private static Date toDate(FieldSpec f, Object v, String compact, String dashed, String zeroCompact, String zeroDashed) {
        if (v instanceof Date)
            return (Date) v;
        String s = v.toString().trim();
        if (s.isEmpty() || s.equals(zeroCompact) || s.equals(zeroDashed))
            return null;
        String pattern = s.length() == compact.length() ? compact : s.length() == dashed.length() ? dashed : null;
        if (pattern != null) {
            SimpleDateFormat df = new SimpleDateFormat(pattern);
            df.setLenient(false);
            try {
                return df.parse(s);
            } catch (ParseException e) {
                // falls through to the conversion error
            }
        }
        throw cannot(v, f);
    }

    static String string(FieldSpec f, Object stored) {
        switch (f.type) {
        case FieldSpec.TYPE_DATE:
            return stored == null ? "0000-00-00" : new SimpleDateFormat("yyyy-MM-dd").format((Date) stored);
        case FieldSpec.TYPE_TIME:
            return stored == null ? "00:00:00" : new SimpleDateFormat("HH:mm:ss").format((Date) stored);
        case FieldSpec.TYPE_BCD:
            return ((BigDecimal) stored).toPlainString();
        case FieldSpec.TYPE_BYTE:
        case FieldSpec.TYPE_XSTRING: {
            StringBuilder sb = new StringBuilder();
            for (byte b : (byte[]) stored)
                sb.append(String.format("%02X", b));
            return sb.toString();
        }
        case FieldSpec.TYPE_STRUCTURE:
            return ((SapRecord) stored).toMap().toString();
        case FieldSpec.TYPE_TABLE:
            return ((SapTable) stored).rows().toString();
        default:
            return String.valueOf(stored);
        }
    }

    /** The field's value in the compact form the SAP tables hold (dates yyyyMMdd, times HHmmss). */
    static String abap(FieldSpec f, Object stored) {
        if (f.type == FieldSpec.TYPE_DATE)
            return stored == null ? "00000000" : new SimpleDateFormat("yyyyMMdd").format((Date) stored);
        if (f.type == FieldSpec.TYPE_TIME)
            return stored == null ? "000000" : new SimpleDateFormat("HHmmss").format((Date) stored);
        return string(f, stored);
    }

    private static String stripRight(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ')
            end--;
        return s.substring(0, end);
    }
}
