package connector.common.logging;

/** Level at which a method marked with {@link ConnectorTracing} is traced. */
public enum ConnectorTracingLogger {
    DEBUG,
    INFO
}
