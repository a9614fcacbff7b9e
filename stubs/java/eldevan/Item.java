// Stand-in for the host's open-connector SPI (not in this repo): one attribute change of a request (name, operation, value).
package eldevan;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Item {

    public enum Operation {
        Add, Remove, Set, AddUnique
    }

    private String name;
    private Operation operation;
    private Object value;
    private String scope;
    private Map<String, Object> arguments;
    private Result result;

    public Item() {
    }

    public Item(String name, Object value) {
        this(name, Operation.Set, value);
    }

    public Item(String name, Operation operation, Object value) {
        this.name = name;
        this.operation = operation;
        this.value = value;
    }

    /**
     * Takes the first item with this name out of the list and returns it, or null.
     */
    public static Item remove(List<Item> items, String name) {
        if (items != null) {
            for (Iterator<Item> it = items.iterator(); it.hasNext();) {
                Item item = it.next();
                if (name != null && name.equals(item.getName())) {
                    it.remove();
                    return item;
                }
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * What the item applies to when it is not a plain attribute, e.g. "*permissions*".
     */
    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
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

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("name", name);
        m.put("operation", operation == null ? null : operation.name());
        m.put("value", value);
        if (scope != null)
            m.put("scope", scope);
        if (arguments != null)
            m.put("arguments", arguments);
        if (result != null)
            m.put("result", result.toMap());
        return m;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
