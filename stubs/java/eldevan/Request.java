// Stand-in for the host's open-connector SPI (not in this repo): one request of a plan (operation on one object with its items).
package eldevan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;

public class Request {

    public enum Operation {
        Create, Update, Delete
    }

    private String resource;
    private String id;
    private Operation operation;
    private List<Item> items;
    private Map<String, Object> arguments;
    private Result result;

    public Request() {
    }

    public Request(Operation operation, String id) {
        this.operation = operation;
        this.id = id;
    }

    /**
     * The name of the application the request is for.
     */
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Operation getOperation() {
        return operation;
    }

    /**
     * The operation to carry out; a request that names none updates.
     */
    public Operation getEffectiveOperation() {
        return (operation != null) ? operation : Operation.Update;
    }

    public List<Item> getItems() {
        return items;
    }

    public void add(Item item) {
        if (items == null)
            items = new ArrayList<Item>();
        items.add(item);
    }

    /**
     * A system item names a value the host keeps apart from the schema, written "*name*"
     * (e.g. "*password*"); a schema item is any other. Both lists are new, mutable lists.
     */
    public static boolean isSystemItem(Item item) {
        String n = item.getName();
        return n != null && n.length() > 1 && n.startsWith("*") && n.endsWith("*");
    }

    public List<Item> getSchemaItems() {
        List<Item> list = new ArrayList<Item>();
        if (items != null)
            for (Item item : items)
                if (!isSystemItem(item))
                    list.add(item);
        return list;
    }

    public List<Item> getSystemItems() {
        List<Item> list = new ArrayList<Item>();
        if (items != null)
            for (Item item : items)
                if (isSystemItem(item))
                    list.add(item);
        return list;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
    }

    public Object getArgument(String name) {
        return arguments == null ? null : arguments.get(name);
    }

    public String getString(String name) {
        Object o = getArgument(name);
        return o == null ? null : o.toString();
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("operation", operation == null ? null : operation.name());
        if (resource != null)
            m.put("resource", resource);
        m.put("id", id);
        if (arguments != null)
            m.put("arguments", arguments);
        if (items != null) {
            List<Object> l = new ArrayList<Object>();
            for (Item item : items)
                l.add(item.toMap());
            m.put("items", l);
        }
        if (result != null)
            m.put("result", result.toMap());
        return m;
    }

    public String toJson() {
        return new GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(toMap());
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
