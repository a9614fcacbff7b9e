// Stand-in helper (part of the REST stand-in for SaaS targets, not in this repo): the targets' records,
// kept in memory as tables of JSON objects keyed by id, in the order they were added.
package targets.rest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

    private final Map<String, Map<String, Map<String, Object>>> tables = new LinkedHashMap<>();

    /** Where seed files sit: system property rest.data, else stubs/data (from the project root). */
    public static Path dataDir() {
        return Paths.get(System.getProperty("rest.data", "stubs/data"));
    }

    /** A new id: 32 hex digits. */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public synchronized boolean hasTable(String table) {
        return tables.containsKey(table);
    }

    /** Copies of the records of a table (empty when there is no such table). */
    public synchronized List<Map<String, Object>> list(String table) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : tables.getOrDefault(table, Map.of()).values())
            out.add(new LinkedHashMap<>(r));
        return out;
    }

    /** A copy of one record, or null. */
    public synchronized Map<String, Object> get(String table, String id) {
        Map<String, Object> r = tables.getOrDefault(table, Map.of()).get(id);
        return r == null ? null : new LinkedHashMap<>(r);
    }

    /** Stores (adds or replaces) a record under its id and returns a copy. */
    public synchronized Map<String, Object> put(String table, String id, Map<String, Object> record) {
        tables.computeIfAbsent(table, k -> new LinkedHashMap<>()).put(id, new LinkedHashMap<>(record));
        return new LinkedHashMap<>(record);
    }

    /** Removes a record; returns it, or null when there was none. */
    public synchronized Map<String, Object> remove(String table, String id) {
        Map<String, Map<String, Object>> t = tables.get(table);
        return t == null ? null : t.remove(id);
    }

    /** Adds the records of a JSON array file to a table, keyed by their idField (a new id where missing). */
    @SuppressWarnings("unchecked")
    public void load(String table, Path file, String idField) throws Exception {
        synchronized (this) {
            tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
        }
        for (Object o : (List<Object>) Json.parse(Files.readString(file))) {
            Map<String, Object> r = (Map<String, Object>) o;
            r.putIfAbsent(idField, newId());
            put(table, String.valueOf(r.get(idField)), r);
        }
    }
}
