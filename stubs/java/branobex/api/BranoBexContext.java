// Stand-in for the host's API (not in this repo): the host's context for the current thread (its object store).
package branobex.api;

import java.util.Map;

import branobex.object.Rule;
import branobex.tools.GeneralException;

public interface BranoBexContext {

    /** The object of that class and name the host holds, or null. */
    <T> T getObject(Class<T> cls, String name) throws GeneralException;

    /** Runs the rule with the arguments; returns what it returns. */
    Object runRule(Rule rule, Map<String, Object> arguments) throws GeneralException;
}
