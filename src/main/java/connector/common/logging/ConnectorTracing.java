package connector.common.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method of a class with {@link EnableConnectorLogging} to be traced at the given level. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConnectorTracing {
    ConnectorTracingLogger logger() default ConnectorTracingLogger.DEBUG;
}
