// Stand-in for PeopleSoft's Java component interface API (psjoa, not in any registry): a component
// interface over one record of the stand-in database (its fields are the properties, the key field
// is the get and create key) and child records keyed by the same value (its collections). The
// connectors call it by reflection, so every member is declared on the class that they reach.
package psft.pt8.joa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompIntfc {

    /** A component interface: its record, key field and collections (name to child record and its key field). */
    static class Definition {
        final String record;
        final String key;
        final Map<String, String[]> collections = new LinkedHashMap<>();

        Definition(String record, String key) {
            this.record = record;
            this.key = key;
        }
    }

    private final Session session;
    private final Definition def;
    private final Set<String> fields;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, CICollection> collections = new LinkedHashMap<>();
    /** True after get or create: save then writes the instance. */
    private boolean open;
    private boolean exists;

    CompIntfc(Session session, Definition def) throws SQLException {
        this.session = session;
        this.def = def;
        this.fields = fields(session.getConnection(), def.record);
        for (Map.Entry<String, String[]> e : def.collections.entrySet())
            collections.put(e.getKey(), new CICollection(fields(session.getConnection(), e.getValue()[0])));
    }

    /** The field names of a record (table). */
    static Set<String> fields(Connection c, String record) throws SQLException {
        Set<String> names = new LinkedHashSet<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM " + record + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
                names.add(md.getColumnLabel(i).toUpperCase());
        }
        return names;
    }

    public Object getPropertyByName(String name) {
        CICollection c = collections.get(name);
        return c != null ? c : values.get(name);
    }

    public void setPropertyByName(String name, Object value) {
        if (!fields.contains(name))
            throw new IllegalArgumentException(name + " is not a field of " + def.record);
        values.put(name, value);
    }

    public CIPropertyInfo getPropertyInfoByName(String name) {
        if (collections.containsKey(name))
            return new CIPropertyInfo(true);
        return fields.contains(name) ? new CIPropertyInfo(false) : null;
    }

    /** Reads the instance whose key was set. */
    public boolean get() throws SQLException {
        Object key = values.get(def.key);
        List<Map<String, Object>> rows = rows(def.record, def.key, key);
        if (rows.isEmpty()) {
            session.error(Session.NO_ROWS, "No rows exist for " + def.key + " = " + key + " in " + def.record);
            return false;
        }
        values.clear();
        values.putAll(rows.get(0));
        for (Map.Entry<String, String[]> e : def.collections.entrySet()) {
            CICollection c = collections.get(e.getKey());
            c.items.clear();
            for (Map<String, Object> row : rows(e.getValue()[0], e.getValue()[1], key))
                c.items.add(new CIItem(c.fields, row));
        }
        open = true;
        exists = true;
        return true;
    }

    /** Starts a new instance with the key that was set. */
    public boolean create() throws SQLException {
        Object key = values.get(def.key);
        if (key == null || !rows(def.record, def.key, key).isEmpty()) {
            session.error(Session.ROW_EXISTS, "A row for " + def.key + " = " + key + " exists already in "
                    + def.record + " or the key is blank");
            return false;
        }
        for (CICollection c : collections.values())
            c.items.clear();
        open = true;
        exists = false;
        return true;
    }

    /** Writes the instance: its record, and its collections in place of the child rows it had. */
    public boolean save() {
        if (!open) {
            session.error(Session.SAVE_FAILED, "Nothing to save: no get or create on " + def.record);
            return false;
        }
        Connection c = session.getConnection();
        Object key = values.get(def.key);
        try {
            c.setAutoCommit(false);
            if (exists)
                update(c, def.record, values, def.key, key);
            else
                insert(c, def.record, values);
            for (Map.Entry<String, String[]> e : def.collections.entrySet()) {
                String record = e.getValue()[0], childKey = e.getValue()[1];
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + record + " WHERE " + childKey + " = ?")) {
                    ps.setObject(1, key);
                    ps.executeUpdate();
                }
                for (CIItem item : collections.get(e.getKey()).items) {
                    item.values.put(childKey, key);
                    insert(c, record, item.values);
                }
            }
            c.commit();
            exists = true;
            return true;
        } catch (SQLException e) {
            try {
                c.rollback();
            } catch (SQLException e2) {
                // the save failed already
            }
            session.error(Session.SAVE_FAILED, "Save of " + def.record + " failed: " + e.getMessage());
            return false;
        } finally {
            try {
                c.setAutoCommit(true);
            } catch (SQLException e) {
                // the next statement reports it
            }
        }
    }

    /** Drops the instance without saving. */
    public boolean cancel() {
        values.clear();
        for (CICollection c : collections.values())
            c.items.clear();
        open = false;
        exists = false;
        return true;
    }

    private List<Map<String, Object>> rows(String record, String key, Object value) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = session.getConnection().prepareStatement("SELECT * FROM " + record + " WHERE " + key + " = ?")) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++)
                        row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static void insert(Connection c, String record, Map<String, Object> row) throws SQLException {
        List<String> names = new ArrayList<>(row.keySet());
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(record).append(" (");
        sql.append(String.join(", ", names)).append(") VALUES (");
        for (int i = 0; i < names.size(); i++)
            sql.append(i == 0 ? "?" : ", ?");
        try (PreparedStatement ps = c.prepareStatement(sql.append(")").toString())) {
            for (int i = 0; i < names.size(); i++)
                ps.setObject(i + 1, row.get(names.get(i)));
            ps.executeUpdate();
        }
    }

    private static void update(Connection c, String record, Map<String, Object> row, String key, Object value)
            throws SQLException {
        List<String> names = new ArrayList<>(row.keySet());
        StringBuilder sql = new StringBuilder("UPDATE ").append(record).append(" SET ");
        for (int i = 0; i < names.size(); i++)
            sql.append(i == 0 ? "" : ", ").append(names.get(i)).append(" = ?");
        sql.append(" WHERE ").append(key).append(" = ?");
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < names.size(); i++)
                ps.setObject(i + 1, row.get(names.get(i)));
            ps.setObject(names.size() + 1, value);
            ps.executeUpdate();
        }
    }

    /** A collection property: the rows of a child record. */
    public static class CICollection {
        final Set<String> fields;
        final List<CIItem> items = new ArrayList<>();

        CICollection(Set<String> fields) {
            this.fields = fields;
        }

        public long getCount() {
            return items.size();
        }

        public CIItem item(long index) {
            return index >= 0 && index < items.size() ? items.get((int) index) : null;
        }

        /** A new, empty item at that place (at the end when past it). */
        public CIItem insertItem(long index) {
            CIItem item = new CIItem(fields, new LinkedHashMap<>());
            items.add((int) Math.max(0, Math.min(index, items.size())), item);
            return item;
        }
    }

    /** One row of a collection. */
    public static class CIItem {
        final Set<String> fields;
        final Map<String, Object> values;

        CIItem(Set<String> fields, Map<String, Object> values) {
            this.fields = fields;
            this.values = values;
        }

        public Object getPropertyByName(String name) {
            return values.get(name);
        }

        public void setPropertyByName(String name, Object value) {
            if (!fields.contains(name))
                throw new IllegalArgumentException(name + " is not a field of this collection");
            values.put(name, value);
        }
    }

    /** What a property is. */
    public static class CIPropertyInfo {
        private final boolean collection;

        CIPropertyInfo(boolean collection) {
            this.collection = collection;
        }

        public boolean getIsCollection() {
            return collection;
        }
    }
}
