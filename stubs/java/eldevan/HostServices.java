// Stand-in for the host's services (not in this repo): the ConnectorServices the host lends a connector, holding the host's rules and running them with BeanShell.
package eldevan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Rule;
import branobex.tools.GeneralException;
import branobex.tools.xml.XMLObjectFactory;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

public class HostServices implements ConnectorServices {

    private Map<String, Rule> rules = new HashMap<String, Rule>();

    public HostServices() {
    }

    public void addRule(Rule rule) {
        rules.put(rule.getName(), rule);
    }

    /** Definitions hold plain text: the value as it is. */
    public String decrypt(String value) {
        return value;
    }

    public Object deepCopy(Object obj) {
        try {
            return XMLObjectFactory.getInstance().clone(obj, null);
        } catch (GeneralException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The applications the host knows by name (a proxied application and its proxy). */
    private final Map<String, branobex.object.Application> applications = new java.util.HashMap<>();

    public void addApplication(branobex.object.Application app) {
        applications.put(app.getName(), app);
    }

    /** The rule of that name when a Rule is asked for, an application added by addApplication; no other objects are kept. */
    public Object getObject(Class<?> cls, String name) {
        if (cls == branobex.object.Application.class)
            return applications.get(name);
        return (cls == Rule.class) ? rules.get(name) : null;
    }

    /** The runner keeps no objects between runs: nothing to store. */
    public void saveObject(Object obj) {
    }

    public Map<String, Object> getAttributes(Class<?> cls, Map<String, Object> filter, List<String> attributeNames) {
        return null;
    }

    /**
     * Runs the rule (a Rule or the name of one) as a BeanShell script with each argument set
     * as a variable; the script's value (or what it returns) is the result.
     */
    public Object runRule(Object rule, Map<String, Object> arguments) {
        Rule r = (rule instanceof Rule) ? (Rule) rule : rules.get(String.valueOf(rule));
        if (r == null)
            throw new RuntimeException("Rule '" + rule + "' not found");
        try {
            Interpreter interpreter = new Interpreter();
            if (arguments != null) {
                for (Map.Entry<String, Object> e : arguments.entrySet())
                    interpreter.set(e.getKey(), e.getValue());
            }
            return interpreter.eval(r.getSource());
        } catch (TargetError e) {
            // an exception the script threw: its text and the exception itself
            Throwable t = e.getTarget();
            throw new RuntimeException("Rule '" + r.getName() + "' failed: " + t, t);
        } catch (EvalError e) {
            throw new RuntimeException("Rule '" + r.getName() + "' failed: " + e.getMessage(), e);
        }
    }
}
