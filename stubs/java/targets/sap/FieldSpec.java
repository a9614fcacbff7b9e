// Part of the SAP stand-in (stubs/java/targets/sap, standing in for an SAP system that can't run
// here): the description of one field or parameter (name, ABAP type, length, and the fields of a
// structure or table), from which the JCo face builds records. Any function module's interface is
// written with these.
package targets.sap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FieldSpec {
    /** JCo's type codes of ABAP types (JCoField.getType). */
    public static final int TYPE_CHAR = 0, TYPE_DATE = 1, TYPE_BCD = 2, TYPE_TIME = 3, TYPE_BYTE = 4,
            TYPE_NUM = 6, TYPE_FLOAT = 7, TYPE_INT = 8, TYPE_INT2 = 9, TYPE_INT1 = 10, TYPE_STRUCTURE = 17,
            TYPE_STRING = 29, TYPE_XSTRING = 30, TYPE_TABLE = 99;

    public final String name;
    public final int type;
    public final int length;
    /** The fields of a structure, or of a table's row; empty for a plain field. */
    public final List<FieldSpec> fields;
    public final boolean optional;

    private FieldSpec(String name, int type, int length, List<FieldSpec> fields, boolean optional) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.fields = Collections.unmodifiableList(new ArrayList<>(fields));
        this.optional = optional;
    }

    private static FieldSpec of(String name, int type, int length) {
        return new FieldSpec(name, type, length, Collections.emptyList(), false);
    }

    public static FieldSpec chr(String name, int length) {
        return of(name, TYPE_CHAR, length);
    }

    public static FieldSpec num(String name, int length) {
        return of(name, TYPE_NUM, length);
    }

    public static FieldSpec date(String name) {
        return of(name, TYPE_DATE, 8);
    }

    public static FieldSpec time(String name) {
        return of(name, TYPE_TIME, 6);
    }

    public static FieldSpec integer(String name) {
        return of(name, TYPE_INT, 4);
    }

    public static FieldSpec string(String name) {
        return of(name, TYPE_STRING, 0);
    }

    public static FieldSpec structure(String name, List<FieldSpec> fields) {
        return new FieldSpec(name, TYPE_STRUCTURE, 0, fields, false);
    }

    public static FieldSpec structure(String name, FieldSpec... fields) {
        return structure(name, Arrays.asList(fields));
    }

    public static FieldSpec table(String name, List<FieldSpec> fields) {
        return new FieldSpec(name, TYPE_TABLE, 0, fields, false);
    }

    public static FieldSpec table(String name, FieldSpec... fields) {
        return table(name, Arrays.asList(fields));
    }

    /** The same parameter, marked optional. */
    public FieldSpec optional() {
        return new FieldSpec(name, type, length, fields, true);
    }

    public boolean isStructure() {
        return type == TYPE_STRUCTURE;
    }

    public boolean isTable() {
        return type == TYPE_TABLE;
    }

    public String typeName() {
        switch (type) {
        case TYPE_CHAR: return "CHAR";
        case TYPE_DATE: return "DATE";
        case TYPE_BCD: return "BCD";
        case TYPE_TIME: return "TIME";
        case TYPE_BYTE: return "BYTE";
        case TYPE_NUM: return "NUM";
        case TYPE_FLOAT: return "FLOAT";
        case TYPE_INT: return "INT";
        case TYPE_INT2: return "INT2";
        case TYPE_INT1: return "INT1";
        case TYPE_STRUCTURE: return "STRUCTURE";
        case TYPE_STRING: return "STRING";
        case TYPE_XSTRING: return "XSTRING";
        case TYPE_TABLE: return "TABLE";
        default: return "UNKNOWN(" + type + ")";
        }
    }
}
