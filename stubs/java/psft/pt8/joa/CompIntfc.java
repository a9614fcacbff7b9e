// Stand-in for PeopleSoft's Java component interface API (psjoa, not in any registry): a component
// interface over one record of the stand-in database (its fields, or the names the definition gives
// them, are the properties; the key field is the get and create key) and child records under it
// (its collections, which may hold collections of their own). As in PeopleSoft, a collection always
// shows at least one row: a blank one when it has none, which a save leaves out. The connectors call
// it by reflection, so every member is declared on the class that they reach.
package psft.pt8.joa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class CompIntfc {

    /** The most rows a find returns, as a search page lists them. */
    static final int MAX_FIND_ROWS = 300;

    /**
     * A component interface or one of its collections: its record, the key field (of a collection:
     * the field holding the component interface's key), the property names of its fields (none
     * given: the fields' own names) and its collections.
     */
    static class Definition {
        final String record;
        final String key;
        /** Property name to field; a null field is a property that is not stored. */
        final Map<String, String> names = new LinkedHashMap<>();
        final Map<String, Definition> collections = new LinkedHashMap<>();
        /** Of a collection: its fields that take their values from fields of the row above. */
        final Map<String, String> link = new LinkedHashMap<>();
        /** The find keys (properties); none given: the key. */
        final List<String> findKeys = new ArrayList<>();
        /** Properties that read as blank. */
        final Set<String> writeOnly = new HashSet<>();
        /** Prompt tables: a field whose value must be the key of a row of "TABLE.FIELD". */
        final Map<String, String> prompts = new LinkedHashMap<>();
        /** {property, collection, property of its items, query}: setting the property refills the collection. */
        String[] fill;
        /** {property, property}: the first must equal the second when either is set. */
        String[] confirm;
        /** {flag, property}: on a saved row, the property changes only with the flag set to Y. */
        String[] changeFlag;
        /** Whether it has the getIds method, and the field getIds adds to each key. */
        boolean ids;
        String idsDescription;
        /** Whether a save deletes the row (and the rows of its collections). */
        boolean deleteOnSave;

        Definition(String record, String key) {
            this.record = record;
            this.key = key;
        }

        Definition name(String property, String field) {
            names.put(property, field);
            return this;
        }

        /** Adds a collection; link gives pairs of its field and the field above that fills it. */
        Definition collection(String name, Definition child, String... link) {
            for (int i = 0; i < link.length; i += 2)
                child.link.put(link[i], link[i + 1]);
            collections.put(name, child);
            return this;
        }
    }

    /** A definition with the fields of its record in this database. */
    static class Shape {
        final Definition def;
        final Map<String, Integer> fields;
        final Map<String, Shape> collections = new LinkedHashMap<>();
        final List<CIPropertyInfo> properties = new ArrayList<>();

        Shape(Connection c, Definition def) throws SQLException {
            this.def = def;
            this.fields = fields(c, def.record);
            if (def.names.isEmpty()) {
                for (Map.Entry<String, Integer> f : fields.entrySet())
                    properties.add(new CIPropertyInfo(f.getKey(), type(f.getValue()), null));
            } else {
                for (Map.Entry<String, String> n : def.names.entrySet())
                    properties.add(new CIPropertyInfo(n.getKey(), n.getValue() == null ? 0 : type(fields.get(n.getValue())), null));
            }
            for (Map.Entry<String, Definition> e : def.collections.entrySet()) {
                Shape child = new Shape(c, e.getValue());
                collections.put(e.getKey(), child);
                properties.add(new CIPropertyInfo(e.getKey(), 0, child));
            }
        }

        boolean has(String property) {
            return def.names.isEmpty() ? fields.containsKey(property) : def.names.containsKey(property);
        }

        /** The field of a property; null for one that is not stored. */
        String field(String property) {
            return def.names.isEmpty() ? property : def.names.get(property);
        }

        String property(String field) {
            if (def.names.isEmpty())
                return field;
            for (Map.Entry<String, String> n : def.names.entrySet())
                if (field.equals(n.getValue()))
                    return n.getKey();
            return null;
        }

        CIPropertyInfo info(String property) {
            for (CIPropertyInfo p : properties)
                if (p.name.equals(property))
                    return p;
            return null;
        }

        CIPropertyInfoCollection infos(List<String> names) {
            List<CIPropertyInfo> list = new ArrayList<>();
            for (String n : names)
                list.add(info(n));
            return new CIPropertyInfoCollection(list);
        }

        /** PeopleSoft's field types: 0 character, 2 number, 4 date, 5 time, 6 date and time. */
        static long type(Integer sqlType) {
            if (sqlType == null)
                return 0;
            switch (sqlType) {
            case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.TINYINT:
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.REAL: case Types.FLOAT:
                return 2;
            case Types.DATE:
                return 4;
            case Types.TIME:
                return 5;
            case Types.TIMESTAMP:
                return 6;
            default:
                return 0;
            }
        }
    }

    /** The values of one row (by field) and the collections under it. */
    static class Row {
        final Session session;
        final Shape shape;
        final Map<String, Object> values = new LinkedHashMap<>();
        /** Properties that are not stored. */
        final Map<String, Object> unstored = new HashMap<>();
        final Map<String, CICollection> collections = new LinkedHashMap<>();
        /** Properties set since the row was read or created. */
        final Set<String> changed = new HashSet<>();

        Row(Session session, Shape shape, boolean withCollections) {
            this.session = session;
            this.shape = shape;
            if (withCollections)
                for (Map.Entry<String, Shape> e : shape.collections.entrySet())
                    collections.put(e.getKey(), new CICollection(session, e.getValue()));
        }

        Object read(String name) {
            CICollection c = collections.get(name);
            if (c != null)
                return c;
            if (shape.def.writeOnly.contains(name))
                return "";
            String field = shape.field(name);
            // a property that is not stored reads as blank until set
            return field == null ? unstored.getOrDefault(name, "") : values.get(field);
        }

        void write(String name, Object value) {
            if (!shape.has(name))
                throw new IllegalArgumentException(name + " is not a property of " + shape.def.record);
            Object old = raw(name);
            String field = shape.field(name);
            if (field == null)
                unstored.put(name, value);
            else
                values.put(field, value);
            changed.add(name);
            String[] fill = shape.def.fill;
            if (fill != null && fill[0].equals(name) && !Objects.equals(old, value))
                refill(fill, value);
        }

        void reset() {
            values.clear();
            unstored.clear();
            changed.clear();
            for (CICollection c : collections.values())
                c.items.clear();
        }

        Object raw(String name) {
            String field = shape.field(name);
            return field == null ? unstored.get(name) : values.get(field);
        }

        /** Replaces the items of a collection with one for each value the query gives. */
        private void refill(String[] fill, Object value) {
            CICollection c = collections.get(fill[1]);
            c.items.clear();
            try (PreparedStatement ps = session.getConnection().prepareStatement(fill[3])) {
                ps.setObject(1, value);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next())
                        c.insertItem(c.items.size()).setPropertyByName(fill[2], rs.getObject(1));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            if (c.items.isEmpty())
                c.items.add(CICollection.blank(session, c.shape));
        }

        /** Loads the collections of this row (whose values are read) from their records. */
        void load() throws SQLException {
            for (Map.Entry<String, CICollection> e : collections.entrySet()) {
                CICollection c = e.getValue();
                c.items.clear();
                Definition d = c.shape.def;
                List<Object> params = new ArrayList<>();
                StringBuilder sql = new StringBuilder("SELECT * FROM ").append(d.record);
                String sep = " WHERE ";
                for (Map.Entry<String, String> l : d.link.entrySet()) {
                    sql.append(sep).append(l.getKey()).append(" = ?");
                    params.add(values.get(l.getValue()));
                    sep = " AND ";
                }
                // in the order of the record's fields
                sep = " ORDER BY ";
                for (int i = 1; i <= c.shape.fields.size(); i++, sep = ", ")
                    sql.append(sep).append(i);
                for (Map<String, Object> r : query(session.getConnection(), sql.toString(), params.toArray())) {
                    CIItem item = new CIItem(session, c.shape, true);
                    item.values.putAll(r);
                    item.load();
                    c.items.add(item);
                }
                if (c.items.isEmpty())
                    c.items.add(CICollection.blank(session, c.shape));
            }
        }

        boolean blank() {
            for (Map.Entry<String, Object> v : values.entrySet())
                if (!shape.def.link.containsKey(v.getKey()) && v.getValue() != null && !v.getValue().toString().trim().isEmpty())
                    return false;
            return true;
        }

        /** The first broken rule of this row or the rows under it, or null. */
        String check(boolean saved) throws SQLException {
            Definition d = shape.def;
            if (d.confirm != null && (changed.contains(d.confirm[0]) || changed.contains(d.confirm[1]))
                    && !Objects.equals(raw(d.confirm[0]), raw(d.confirm[1])))
                return d.confirm[0] + " does not match " + d.confirm[1];
            if (saved && d.changeFlag != null && changed.contains(d.changeFlag[1]) && !"Y".equals(raw(d.changeFlag[0])))
                return d.changeFlag[1] + " can be changed only with " + d.changeFlag[0] + " set to Y";
            for (Map.Entry<String, String> p : d.prompts.entrySet()) {
                Object value = values.get(p.getKey());
                if (value == null || value.toString().trim().isEmpty())
                    continue;
                String[] target = p.getValue().split("\\.");
                if (query(session.getConnection(), "SELECT " + target[1] + " FROM " + target[0] + " WHERE " + target[1] + " = ?",
                        value).isEmpty())
                    return "Invalid value for " + shape.property(p.getKey()) + ": " + value;
            }
            for (CICollection c : collections.values())
                for (CIItem item : c.items)
                    if (!item.blank()) {
                        String broken = item.check(saved);
                        if (broken != null)
                            return broken;
                    }
            return null;
        }

        /** Inserts the rows of the collections under this row. */
        void insertCollections(Connection c) throws SQLException {
            for (CICollection coll : collections.values())
                for (CIItem item : coll.items) {
                    if (item.blank())
                        continue;
                    for (Map.Entry<String, String> l : coll.shape.def.link.entrySet())
                        item.values.put(l.getKey(), values.get(l.getValue()));
                    insert(c, coll.shape.def.record, item.values);
                    item.insertCollections(c);
                }
        }
    }

    private final Session session;
    private final String name;
    private final Shape shape;
    /** The instance; its collections stay the same objects across get, save and cancel. */
    private final Row row;
    /** True after get or create: save then writes the instance. */
    private boolean open;
    private boolean exists;
    private boolean interactiveMode;
    private boolean getHistoryItems;
    private boolean editHistoryItems;

    CompIntfc(Session session, String name, Definition def) throws SQLException {
        this.session = session;
        this.name = name;
        this.shape = new Shape(session.getConnection(), def);
        this.row = new Row(session, shape, true);
    }

    /** The field names and types of a record (table). */
    static Map<String, Integer> fields(Connection c, String record) throws SQLException {
        Map<String, Integer> names = new LinkedHashMap<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM " + record + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
                names.put(md.getColumnLabel(i).toUpperCase(), md.getColumnType(i));
        }
        return names;
    }

    private String keyProperty() {
        return shape.property(shape.def.key);
    }

    public Object getPropertyByName(String name) {
        return row.read(name);
    }

    public void setPropertyByName(String name, Object value) {
        row.write(name, value);
    }

    public CIPropertyInfo getPropertyInfoByName(String name) {
        return shape.info(name);
    }

    public CIPropertyInfoCollection getPropertyInfoCollection() {
        return new CIPropertyInfoCollection(shape.properties);
    }

    public CIPropertyInfoCollection getGetKeyInfoCollection() {
        return shape.infos(List.of(keyProperty()));
    }

    public CIPropertyInfoCollection getCreateKeyInfoCollection() {
        return shape.infos(List.of(keyProperty()));
    }

    public CIPropertyInfoCollection getFindKeyInfoCollection() {
        return shape.infos(shape.def.findKeys.isEmpty() ? List.of(keyProperty()) : shape.def.findKeys);
    }

    public void setInteractiveMode(boolean interactive) {
        interactiveMode = interactive;
    }

    public void setGetHistoryItems(boolean getHistory) {
        getHistoryItems = getHistory;
    }

    public void setEditHistoryItems(boolean editHistory) {
        editHistoryItems = editHistory;
    }

    /** Reads the instance whose key was set. */
    public boolean get() throws SQLException {
        Object key = row.values.get(shape.def.key);
        List<Map<String, Object>> rows = query(session.getConnection(),
                "SELECT * FROM " + shape.def.record + " WHERE " + shape.def.key + " = ?", key);
        if (rows.isEmpty()) {
            session.error(Session.NO_ROWS, "No rows exist for " + keyProperty() + " = " + key + " in " + name);
            return false;
        }
        row.reset();
        row.values.putAll(rows.get(0));
        row.load();
        open = true;
        exists = true;
        return true;
    }

    /** Starts a new instance with the key that was set. */
    public boolean create() throws SQLException {
        Object key = row.values.get(shape.def.key);
        if (key == null || !query(session.getConnection(), "SELECT " + shape.def.key + " FROM " + shape.def.record
                + " WHERE " + shape.def.key + " = ?", key).isEmpty()) {
            session.error(Session.ROW_EXISTS, "A row for " + keyProperty() + " = " + key + " exists already in "
                    + name + " or the key is blank");
            return false;
        }
        for (CICollection c : row.collections.values()) {
            c.items.clear();
            c.items.add(CICollection.blank(session, c.shape));
        }
        open = true;
        exists = false;
        return true;
    }

    /**
     * Writes the instance: its record, and its collections in place of the child rows it had; or,
     * for a deleting component interface, deletes them.
     */
    public boolean save() {
        if (!open) {
            session.error(Session.SAVE_FAILED, "Nothing to save: no get or create on " + name);
            return false;
        }
        Connection c = session.getConnection();
        Object key = row.values.get(shape.def.key);
        try {
            String broken = row.check(exists);
            if (broken != null) {
                session.error(Session.INVALID_VALUE, broken);
                return false;
            }
            c.setAutoCommit(false);
            deleteCollections(c, shape, shape.def.key, key);
            if (shape.def.deleteOnSave) {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + shape.def.record + " WHERE " + shape.def.key + " = ?")) {
                    ps.setObject(1, key);
                    ps.executeUpdate();
                }
            } else {
                if (exists)
                    update(c, shape.def.record, row.values, shape.def.key, key);
                else
                    insert(c, shape.def.record, row.values);
                row.insertCollections(c);
            }
            c.commit();
            exists = !shape.def.deleteOnSave;
            open = exists;
            row.changed.clear();
            return true;
        } catch (SQLException e) {
            try {
                c.rollback();
            } catch (SQLException e2) {
                // the save failed already
            }
            session.error(Session.SAVE_FAILED, "Save of " + name + " failed: " + e.getMessage());
            return false;
        } finally {
            try {
                c.setAutoCommit(true);
            } catch (SQLException e) {
                // the next statement reports it
            }
        }
    }

    /** Deletes the rows of every collection below a shape whose field rootField holds key. */
    private static void deleteCollections(Connection c, Shape shape, String rootField, Object key) throws SQLException {
        for (Shape child : shape.collections.values()) {
            String childRoot = null;
            for (Map.Entry<String, String> l : child.def.link.entrySet())
                if (l.getValue().equals(rootField))
                    childRoot = l.getKey();
            deleteCollections(c, child, childRoot, key);
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + child.def.record + " WHERE " + childRoot + " = ?")) {
                ps.setObject(1, key);
                ps.executeUpdate();
            }
        }
    }

    /** Drops the instance without saving. */
    public boolean cancel() {
        row.reset();
        open = false;
        exists = false;
        return true;
    }

    /**
     * The instances whose find keys begin with the values set (in any case; % stands for any
     * text), at most MAX_FIND_ROWS of them in key order. The signed-on user needs the Find
     * method of this component interface from a permission list of one of the user's roles.
     */
    public CICollection find() throws JOAException, SQLException {
        if (query(session.getConnection(), "SELECT A.CLASSID FROM PSROLEUSER U JOIN PSROLECLASS C ON C.ROLENAME = U.ROLENAME"
                + " JOIN PSAUTHBUSCOMP A ON A.CLASSID = C.CLASSID WHERE U.ROLEUSER = ? AND A.BCNAME = ? AND A.BCMETHOD = 'Find'",
                session.getUser(), name).isEmpty())
            throw new JOAException("Not authorized (1," + Session.NOT_AUTHORIZED + "): " + session.getUser()
                    + " may not use the Find method of component interface " + name);
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(shape.def.record);
        String sep = " WHERE ";
        for (String k : shape.def.findKeys.isEmpty() ? List.of(keyProperty()) : shape.def.findKeys) {
            Object value = row.read(k);
            if (value == null || value.toString().isEmpty())
                continue;
            sql.append(sep).append("UPPER(").append(shape.field(k)).append(") LIKE UPPER(?)");
            params.add(value.toString().endsWith("%") ? value.toString() : value + "%");
            sep = " AND ";
        }
        sql.append(" ORDER BY ").append(shape.def.key).append(" LIMIT ").append(MAX_FIND_ROWS);
        CICollection found = new CICollection(session, shape);
        for (Map<String, Object> r : query(session.getConnection(), sql.toString(), params.toArray())) {
            CIItem item = new CIItem(session, shape, false);
            item.values.putAll(r);
            found.items.add(item);
        }
        return found;
    }

    /**
     * The method this connector's views add to a component interface: the keys of all its rows,
     * each followed by its description where it has one, joined by the delimiter (rows with a
     * description by the delimiter twice).
     */
    public String getIds(String delimiter) throws JOAException, SQLException {
        if (!shape.def.ids)
            throw new JOAException("Component interface " + name + " has no method getIds");
        String description = shape.def.idsDescription;
        StringBuilder ids = new StringBuilder();
        for (Map<String, Object> r : query(session.getConnection(), "SELECT * FROM " + shape.def.record + " ORDER BY "
                + shape.def.key)) {
            if (ids.length() > 0)
                ids.append(description == null ? delimiter : delimiter + delimiter);
            ids.append(r.get(shape.def.key));
            if (description != null)
                ids.append(delimiter).append(r.get(description) == null ? "" : r.get(description));
        }
        return ids.toString();
    }

    static List<Map<String, Object>> query(Connection c, String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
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
        final Session session;
        final Shape shape;
        final List<CIItem> items = new ArrayList<>();

        CICollection(Session session, Shape shape) {
            this.session = session;
            this.shape = shape;
        }

        /** A blank row: blank character fields, and blank rows in its collections. */
        static CIItem blank(Session session, Shape shape) {
            CIItem item = new CIItem(session, shape, true);
            for (CIPropertyInfo p : shape.properties) {
                String field = p.collection == null ? shape.field(p.name) : null;
                if (field != null)
                    item.values.put(field, p.type == 0 ? "" : null);
            }
            for (CICollection c : item.collections.values())
                c.items.add(blank(session, c.shape));
            return item;
        }

        public long getCount() {
            return items.size();
        }

        public CIItem item(long index) {
            return index >= 0 && index < items.size() ? items.get((int) index) : null;
        }

        /** A new, empty item at that place (at the end when past it), with blank rows in its collections. */
        public CIItem insertItem(long index) {
            CIItem item = new CIItem(session, shape, true);
            for (CICollection c : item.collections.values())
                c.items.add(blank(session, c.shape));
            items.add((int) Math.max(0, Math.min(index, items.size())), item);
            return item;
        }

        public boolean deleteItem(long index) {
            if (index < 0 || index >= items.size()) {
                session.error(Session.INVALID_VALUE, "No item " + index + " in " + shape.def.record);
                return false;
            }
            items.remove((int) index);
            return true;
        }
    }

    /** One row of a collection (or of the result of a find). */
    public static class CIItem extends Row {

        CIItem(Session session, Shape shape, boolean withCollections) {
            super(session, shape, withCollections);
        }

        public Object getPropertyByName(String name) {
            return read(name);
        }

        public void setPropertyByName(String name, Object value) {
            write(name, value);
        }

        public CIPropertyInfo getPropertyInfoByName(String name) {
            return shape.info(name);
        }

        public CIPropertyInfoCollection getPropertyInfoCollection() {
            return new CIPropertyInfoCollection(shape.properties);
        }
    }

    /** What a property is: its name, field type and, for a collection, the properties of its items. */
    public static class CIPropertyInfo {
        final String name;
        final long type;
        final Shape collection;

        CIPropertyInfo(String name, long type, Shape collection) {
            this.name = name;
            this.type = type;
            this.collection = collection;
        }

        public String getName() {
            return name;
        }

        public long getType() {
            return type;
        }

        public boolean getIsCollection() {
            return collection != null;
        }

        public CIPropertyInfoCollection getPropertyInfoCollection() {
            return new CIPropertyInfoCollection(collection == null ? List.of() : collection.properties);
        }
    }

    /** A list of property infos (all properties, or the get, find or create keys). */
    public static class CIPropertyInfoCollection {
        private final List<CIPropertyInfo> list;

        CIPropertyInfoCollection(List<CIPropertyInfo> list) {
            this.list = list;
        }

        public long getCount() {
            return list.size();
        }

        public CIPropertyInfo item(long index) {
            return index >= 0 && index < list.size() ? list.get((int) index) : null;
        }

        public CIPropertyInfo getItemByName(String name) {
            for (CIPropertyInfo p : list)
                if (p.name.equals(name))
                    return p;
            return null;
        }
    }
}
