/*
 * Holds a list of field names and renders them as one comma-separated string, or as the literal
 * "true" when the list is empty. Names come in through the varargs constructor, which copies them
 * into the list in the order given. The constructor reports its entry, exit and any throwable to a
 * per-class ConnectorTracingAspect, which the static initialiser creates before any instance can
 * be built.
 */
package eldevan.rest.Util;

import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Fetch extends ArrayList<String> {
    /**
     * Single tracing aspect shared by every instance, assigned once in the static initialiser and
     * read back through localAspectOf.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    private static JoinPoint.StaticPart ajc$constructorJoinPoint;
    private static JoinPoint.StaticPart ajc$staticInitJoinPoint;

    static {
        // The join point descriptors must exist first, because the aspect's logger is initialised
        // with the static-initialisation descriptor on the next lines.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.rest.Util.Fetch");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$staticInitJoinPoint);
    }

    public Fetch(String... fetch) {
        // the cast selects the single-argument overload so the array is traced as one argument
        JoinPoint point = Factory.makeJP(ajc$constructorJoinPoint, (Object) this, (Object) this, (Object) fetch);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            // Duplicates and null elements are kept exactly as passed, in argument order.
            this.addAll(Arrays.asList(fetch));
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            // The throwable is rethrown unchanged after it is traced, so callers see the original
            // failure.
            throw e;
        }
    }

    @Override
    public String toString() {
        // An empty list renders as "true" rather than as an empty string.
        if (this.size() == 0) {
            return "true";
        } else {
            StringBuilder builder = new StringBuilder();
            Iterator<String> iterator = this.iterator();

            while (iterator.hasNext()) {
                String field = iterator.next();
                builder.append(field).append(",");
            }

            // Drops the trailing comma; for example ["id", "name"] builds "id,name," and returns
            // "id,name". The non-empty branch always appends at least one comma, so there is a
            // character to remove.
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        }
    }

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    private static void ajc$preClinit() {
        // Builds the static descriptors that the constructor and static-initialiser tracing calls
        // pass to the aspect.
        Factory factory = new Factory("Fetch.java", Fetch.class);
        ajc$constructorJoinPoint = factory.makeSJP("constructor-execution", factory.makeConstructorSig("81", "eldevan.rest.Util.Fetch", "[Ljava.lang.String;", "fetch", ""), 16);
        ajc$staticInitJoinPoint = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.rest.Util.Fetch"), 0);
    }
}
