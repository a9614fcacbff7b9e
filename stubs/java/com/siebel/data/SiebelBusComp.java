// Stand-in for Siebel's Java Data Bean (not served by any registry): a business component over one
// table of the Siebel object manager stand-in (targets.siebel.SiebelServer). Its fields are the
// table's columns plus the multi-value fields the repository table S_REPOSITORY_MVG defines (values
// are records of another component, linked through an intersection table, one of them primary).
// Search specs, queries, record navigation, new/write/delete record and MVG association act on the
// server's tables.
package com.siebel.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SiebelBusComp {

    // The stand-in's error codes. The first two are among the codes that the connector's default
    // ERR_CODE_INVALID_RECORD list names for "record not found or unknown attribute".
    public static final int NO_RECORD = 7668105;
    public static final int UNKNOWN_FIELD = 7667927;
    public static final int LOGIN_FAILED = 4001;
    public static final int SERVER_UNREACHABLE = 4002;
    public static final int BAD_CONNECT_STRING = 4003;
    public static final int NOT_LOGGED_IN = 4004;
    public static final int UNKNOWN_OBJECT = 4005;
    public static final int RELEASED = 4006;
    public static final int READ_ONLY = 4007;
    public static final int NOT_ACTIVE = 4008;
    public static final int WRITE_FAILED = 4009;

    /** What a primary-id field reads when its record has no primary. */
    static final String NO_MATCH = "No Match Row Id";

    private final SiebelDataBean bean;
    private final String name;
    private final String table;
    private final List<String> columns = new ArrayList<>();
    // multi-value field -> {component, intersection table, primary-id field or null, field shown}
    private final Map<String, String[]> mvgs = new LinkedHashMap<>();

    // set on an MVG component: the component and record it belongs to, and its definition
    private SiebelBusComp parent;
    private String parentId;
    private String[] mvg;
    // set on an association component: the MVG component that associate() adds to
    private SiebelBusComp assocOf;

    private final Map<String, String> searchSpecs = new LinkedHashMap<>();
    private final Set<String> active = new HashSet<>();
    private int viewMode;
    private List<Map<String, String>> rows = new ArrayList<>();
    private int current = -1;
    private Map<String, String> newRow;
    private final Map<String, String> changes = new LinkedHashMap<>();
    // {intersection, child id} associated with a new record, written with it
    private final List<String[]> pendingLinks = new ArrayList<>();
    private boolean released;

    SiebelBusComp(SiebelDataBean bean, String name, String table) throws SiebelException {
        this.bean = bean;
        this.name = name;
        this.table = table;
        try (PreparedStatement ps = bean.connection().prepareStatement("SELECT * FROM " + q(table) + " WHERE 1 = 0");
                ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
                columns.add(md.getColumnName(i));
        } catch (SQLException e) {
            throw new SiebelException(UNKNOWN_OBJECT, "Business component '" + name + "' has no table: " + e.getMessage());
        }
        for (String[] r : rows(bean, "SELECT FIELD, MVG_BUSCOMP, INTERSECTION, PRIMARY_FIELD, VALUE_FIELD FROM S_REPOSITORY_MVG WHERE BUSCOMP = ?", name))
            mvgs.put(r[0], Arrays.copyOfRange(r, 1, 5));
    }

    public void setViewMode(int mode) throws SiebelException {
        check();
        // The view mode is stored but no query reads it, so every row of the table stays visible
        // in this stub, unlike Siebel, where the view mode limits which records a query returns.
        viewMode = mode;
    }

    public void activateField(String field) throws SiebelException {
        check();
        field(field);
        active.add(field);
    }

    public boolean activateMultipleFields(SiebelPropertySet fields) throws SiebelException {
        for (String f : fields.names())
            activateField(f);
        return true;
    }

    public void clearToQuery() throws SiebelException {
        check();
        searchSpecs.clear();
        rows = new ArrayList<>();
        current = -1;
        newRow = null;
        changes.clear();
    }

    /** A value with * or ? matches as a pattern; any other value matches the field exactly. */
    public void setSearchSpec(String field, String spec) throws SiebelException {
        check();
        // Only the table's columns are accepted here. Multi-value fields are refused with
        // UNKNOWN_FIELD.
        if (!columns.contains(field))
            throw new SiebelException(UNKNOWN_FIELD, "Field '" + field + "' does not exist in business component '" + name + "'.");
        // In this stub, a spec is a literal value or a * / ? pattern only, unlike Siebel, where a
        // search spec can be an expression with operators such as > or <>. Here such text is
        // compared as a plain string.
        searchSpecs.put(field, spec);
    }

    public boolean executeQuery(boolean forwardOnly) throws SiebelException {
        // forwardOnly is ignored in this stub, unlike Siebel, where it selects a forward-only
        // cursor. The same query runs either way, and the rows stay in a list that firstRecord can
        // return to.
        return query();
    }

    public boolean executeQuery2(boolean forwardOnly, boolean ignoreMaxCursorSize) throws SiebelException {
        // Both flags are ignored in this stub. Every matching row is read, whatever the flags say.
        return query();
    }

    public boolean firstRecord() throws SiebelException {
        check();
        newRow = null;
        changes.clear();
        current = rows.isEmpty() ? -1 : 0;
        return current == 0;
    }

    public boolean nextRecord() throws SiebelException {
        check();
        if (current < 0 || current + 1 >= rows.size())
            return false;
        current++;
        changes.clear();
        return true;
    }

    public String getFieldValue(String field) throws SiebelException {
        check();
        field(field);
        Map<String, String> rec = record();
        // a queried record of a component the caller opened shows only the fields activated
        if (newRow == null && parent == null && assocOf == null && !active.contains(field) && !"Id".equals(field))
            throw new SiebelException(NOT_ACTIVE, "Field '" + field + "' is not active in business component '" + name + "'.");
        String value = changes.containsKey(field) ? changes.get(field)
                : mvgs.containsKey(field) ? mvgValue(rec, field) : rec.get(field);
        if ((value == null || value.isEmpty()) && isPrimaryField(field))
            return NO_MATCH;
        return value == null ? "" : value;
    }

    public boolean getMultipleFieldValues(SiebelPropertySet fields, SiebelPropertySet values) throws SiebelException {
        for (String f : fields.names())
            values.setProperty(f, getFieldValue(f));
        return true;
    }

    public void setFieldValue(String field, String value) throws SiebelException {
        check();
        field(field);
        record();
        if ("Id".equals(field) || mvgs.containsKey(field))
            throw new SiebelException(READ_ONLY, "Field '" + field + "' of business component '" + name + "' is read-only.");
        changes.put(field, value);
    }

    public boolean setMultipleFieldValues(SiebelPropertySet values) throws SiebelException {
        for (String f : values.names())
            setFieldValue(f, values.getProperty(f));
        return true;
    }

    public void newRecord(boolean insertAfter) throws SiebelException {
        check();
        newRow = new LinkedHashMap<>();
        newRow.put("Id", "1-" + Long.toString(Long.parseLong(rows(bean, "SELECT NEXT VALUE FOR S_ROW_ID").get(0)[0]), 36).toUpperCase());
        changes.clear();
        pendingLinks.clear();
    }

    public boolean writeRecord() throws SiebelException {
        check();
        try {
            if (newRow != null) {
                Map<String, String> rec = new LinkedHashMap<>(newRow);
                rec.putAll(changes);
                List<String> names = new ArrayList<>(rec.keySet());
                StringBuilder sql = new StringBuilder("INSERT INTO ").append(q(table)).append(" (");
                for (int i = 0; i < names.size(); i++)
                    sql.append(i > 0 ? ", " : "").append(q(names.get(i)));
                sql.append(") VALUES (").append("?, ".repeat(names.size() - 1)).append("?)");
                execute(sql.toString(), rec.values().toArray(new String[0]));
                for (String[] l : pendingLinks)
                    execute("INSERT INTO " + q(l[0]) + " (\"Parent Id\", \"Child Id\") VALUES (?, ?)", rec.get("Id"), l[1]);
                pendingLinks.clear();
                newRow = null;
                rows.add(rec);
                current = rows.size() - 1;
                active.addAll(rec.keySet());
            } else if (!changes.isEmpty()) {
                Map<String, String> rec = record();
                List<String> values = new ArrayList<>();
                StringBuilder sql = new StringBuilder("UPDATE ").append(q(table)).append(" SET ");
                for (Map.Entry<String, String> e : changes.entrySet()) {
                    sql.append(values.isEmpty() ? "" : ", ").append(q(e.getKey())).append(" = ?");
                    values.add(e.getValue());
                }
                values.add(rec.get("Id"));
                execute(sql.append(" WHERE \"Id\" = ?").toString(), values.toArray(new String[0]));
                rec.putAll(changes);
            }
        } catch (SQLException e) {
            String why = "23505".equals(e.getSQLState()) ? "a record with the same values already exists"
                    : e.getMessage().split("\n")[0];
            throw new SiebelException(WRITE_FAILED, "The record of business component '" + name + "' could not be written: " + why);
        }
        changes.clear();
        return true;
    }

    /**
     * Deletes the current record with its links; on an MVG component, only the link to the
     * parent record.
     */
    public boolean deleteRecord() throws SiebelException {
        check();
        if (newRow != null) {
            newRow = null;
            changes.clear();
            pendingLinks.clear();
            return true;
        }
        String id = record().get("Id");
        try {
            if (parent != null) {
                execute("DELETE FROM " + q(mvg[1]) + " WHERE \"Parent Id\" = ? AND \"Child Id\" = ?", parentId, id);
                if (mvg[2] != null)
                    execute(resetPrimary(parent.table, mvg[2], mvg[1]) + " AND \"Id\" = ?", id, parentId);
            } else {
                execute("DELETE FROM " + q(table) + " WHERE \"Id\" = ?", id);
                for (String[] def : mvgs.values())
                    execute("DELETE FROM " + q(def[1]) + " WHERE \"Parent Id\" = ?", id);
                for (String[] r : rows(bean, "SELECT M.INTERSECTION, M.PRIMARY_FIELD, (SELECT MIN(B.TBL) FROM S_REPOSITORY_BC B WHERE B.BUSCOMP = M.BUSCOMP)"
                        + " FROM S_REPOSITORY_MVG M WHERE M.MVG_BUSCOMP = ?", name)) {
                    execute("DELETE FROM " + q(r[0]) + " WHERE \"Child Id\" = ?", id);
                    if (r[1] != null)
                        execute(resetPrimary(r[2], r[1], r[0]), id);
                }
            }
        } catch (SQLException e) {
            throw new SiebelException(WRITE_FAILED, "The record could not be deleted: " + e.getMessage().split("\n")[0]);
        }
        rows.remove(current);
        if (current >= rows.size())
            current = -1;
        changes.clear();
        return true;
    }

    /** The MVG component of a multi-value field, queried for the current record's values. */
    public SiebelBusComp getMVGBusComp(String field) throws SiebelException {
        check();
        String[] def = mvgs.get(field);
        if (def == null)
            throw new SiebelException(UNKNOWN_FIELD, "Field '" + field + "' is not a multi-value field of business component '" + name + "'.");
        String id = record().get("Id");
        SiebelBusComp m = new SiebelBusComp(bean, def[0], tableOf(def[0]));
        m.parent = this;
        m.parentId = id;
        m.mvg = def;
        m.query();
        return m;
    }

    /** The association component of an MVG component: all records of the component, to associate. */
    public SiebelBusComp getAssocBusComp() throws SiebelException {
        check();
        if (parent == null)
            throw new SiebelException(UNKNOWN_OBJECT, "Business component '" + name + "' is not an MVG component.");
        SiebelBusComp a = new SiebelBusComp(bean, name, table);
        a.assocOf = this;
        return a;
    }

    /** Links the current record to the parent record of the MVG component; the first link becomes primary. */
    public void associate(boolean insertAfter) throws SiebelException {
        check();
        if (assocOf == null)
            throw new SiebelException(UNKNOWN_OBJECT, "Business component '" + name + "' is not an association component.");
        assocOf.link(record().get("Id"));
    }

    public void release() {
        released = true;
    }

    private void link(String childId) throws SiebelException {
        String primary = mvg[2];
        if (parent.newRow != null && parentId.equals(parent.newRow.get("Id"))) {
            parent.pendingLinks.add(new String[] { mvg[1], childId });
            if (primary != null && empty(parent.changes.get(primary)))
                parent.changes.put(primary, childId);
        } else {
            try {
                if (rows(bean, "SELECT 1 FROM " + q(mvg[1]) + " WHERE \"Parent Id\" = ? AND \"Child Id\" = ?", parentId, childId).isEmpty())
                    execute("INSERT INTO " + q(mvg[1]) + " (\"Parent Id\", \"Child Id\") VALUES (?, ?)", parentId, childId);
                if (primary != null)
                    execute("UPDATE " + q(parent.table) + " SET " + q(primary) + " = ? WHERE \"Id\" = ? AND (" + q(primary)
                            + " IS NULL OR " + q(primary) + " = '')", childId, parentId);
            } catch (SQLException e) {
                throw new SiebelException(WRITE_FAILED, "The record could not be associated: " + e.getMessage().split("\n")[0]);
            }
        }
        query();
    }

    private boolean query() throws SiebelException {
        check();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(q(table)).append(" WHERE 1 = 1");
        List<String> params = new ArrayList<>();
        for (Map.Entry<String, String> e : searchSpecs.entrySet()) {
            String v = e.getValue() == null ? "" : e.getValue();
            boolean pattern = v.contains("*") || v.contains("?");
            sql.append(" AND ").append(q(e.getKey())).append(pattern ? " LIKE ? ESCAPE '\\'" : " = ?");
            params.add(pattern ? v.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%').replace('?', '_') : v);
        }
        if (parent != null) {
            sql.append(" AND \"Id\" IN (SELECT \"Child Id\" FROM ").append(q(mvg[1])).append(" WHERE \"Parent Id\" = ?)");
            params.add(parentId);
        }
        rows = new ArrayList<>();
        try (PreparedStatement ps = bean.connection().prepareStatement(sql.append(" ORDER BY \"Id\"").toString())) {
            for (int i = 0; i < params.size(); i++)
                ps.setString(i + 1, params.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++)
                        row.put(md.getColumnName(i), rs.getString(i));
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new SiebelException(WRITE_FAILED, "The query failed: " + e.getMessage().split("\n")[0]);
        }
        current = -1;
        newRow = null;
        changes.clear();
        return true;
    }

    /** The shown field of the primary (else the first) record linked to rec through a multi-value field. */
    private String mvgValue(Map<String, String> rec, String field) throws SiebelException {
        String[] def = mvgs.get(field);
        String primary = def[2] == null ? null : changes.containsKey(def[2]) ? changes.get(def[2]) : rec.get(def[2]);
        List<String[]> values = rows(bean, "SELECT C." + q(def[3]) + " FROM " + q(tableOf(def[0])) + " C JOIN " + q(def[1])
                + " I ON I.\"Child Id\" = C.\"Id\" WHERE I.\"Parent Id\" = ? ORDER BY CASE WHEN C.\"Id\" = ? THEN 0 ELSE 1 END, C.\"Id\"",
                rec.get("Id"), primary == null ? "" : primary);
        return values.isEmpty() ? "" : values.get(0)[0];
    }

    private boolean isPrimaryField(String field) {
        for (String[] def : mvgs.values())
            if (field.equals(def[2]))
                return true;
        return false;
    }

    private Map<String, String> record() throws SiebelException {
        if (newRow != null)
            return newRow;
        if (current < 0 || current >= rows.size())
            throw new SiebelException(NO_RECORD, "There is no current record in business component '" + name + "'.");
        return rows.get(current);
    }

    private void field(String field) throws SiebelException {
        if (!columns.contains(field) && !mvgs.containsKey(field))
            throw new SiebelException(UNKNOWN_FIELD, "Field '" + field + "' does not exist in business component '" + name + "'.");
    }

    private void check() throws SiebelException {
        if (released)
            throw new SiebelException(RELEASED, "Business component '" + name + "' has been released.");
        bean.connection();
    }

    private String tableOf(String busComp) throws SiebelException {
        List<String[]> t = rows(bean, "SELECT MIN(TBL) FROM S_REPOSITORY_BC WHERE BUSCOMP = ?", busComp);
        if (t.get(0)[0] == null)
            throw new SiebelException(UNKNOWN_OBJECT, "Business component '" + busComp + "' is not defined.");
        return t.get(0)[0];
    }

    /** Sets the primary-id field of the parent records to their first remaining link (or null). */
    private static String resetPrimary(String parentTable, String primary, String intersection) {
        return "UPDATE " + q(parentTable) + " P SET " + q(primary) + " = (SELECT MIN(I.\"Child Id\") FROM " + q(intersection)
                + " I WHERE I.\"Parent Id\" = P.\"Id\") WHERE " + q(primary) + " = ?";
    }

    private void execute(String sql, String... params) throws SQLException, SiebelException {
        try (PreparedStatement ps = bean.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setString(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    /** The rows of a query on the server, each column as text. */
    static List<String[]> rows(SiebelDataBean bean, String sql, String... params) throws SiebelException {
        Connection c = bean.connection();
        List<String[]> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setString(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    String[] row = new String[n];
                    for (int i = 0; i < n; i++)
                        row[i] = rs.getString(i + 1);
                    out.add(row);
                }
            }
        } catch (SQLException e) {
            throw new SiebelException(UNKNOWN_OBJECT, e.getMessage().split("\n")[0]);
        }
        return out;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String q(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
