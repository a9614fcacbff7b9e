package connector.common.logging;

import java.lang.reflect.AnnotatedElement;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.CodeSignature;
import org.aspectj.lang.reflect.ConstructorSignature;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Traces the methods and constructors of the classes it is woven into. One instance serves one
 * class: the woven class creates it with {@link #ajc$createAspectInstance(String)}, hands it its
 * static-initialization join point through {@link #initLogger(JoinPoint.StaticPart)}, and calls
 * the trace methods around each method and constructor body.
 *
 * Entry and exit are logged at trace level, a throw at debug level, through the class's
 * ConnectorLogger (which masks the values registered with LogContext). Calls marked
 * {@link Untraced} (or made in a class marked so) are not logged; the return value of a method
 * marked {@link SensitiveTraceReturn} is not printed.
 */
public class ConnectorTracingAspect {

    private static final String HIDDEN_RETURN = "<sensitive value not logged>";

    /** Annotations looked up per join point, as the lookup goes through reflection. */
    private final Map<JoinPoint.StaticPart, int[]> flags = new ConcurrentHashMap<>();
    private static final int UNTRACED = 1;
    private static final int SENSITIVE_RETURN = 2;

    private ConnectorLogger logger;

    private ConnectorTracingAspect(String className) {
        this.logger = ConnectorLogger.getLogger(className);
    }

    public static ConnectorTracingAspect ajc$createAspectInstance(String className) {
        return new ConnectorTracingAspect(className);
    }

    /** Takes the logger of the class the static-initialization join point belongs to. */
    public void initLogger(JoinPoint.StaticPart staticPart) {
        if (staticPart == null || staticPart.getSignature() == null) {
            return;
        }
        Signature signature = staticPart.getSignature();
        Class<?> type = signature.getDeclaringType();
        logger = type != null ? ConnectorLogger.getLogger(type) : ConnectorLogger.getLogger(signature.getDeclaringTypeName());
    }

    public void traceMethodEntry(JoinPoint jp) {
        if (logger.isTraceEnabled() && !is(jp, UNTRACED)) {
            logger.trace("Entering " + name(jp) + "(" + arguments(jp) + ")");
        }
    }

    public void traceMethodExit(JoinPoint jp, Object result) {
        if (logger.isTraceEnabled() && !is(jp, UNTRACED)) {
            Object shown = is(jp, SENSITIVE_RETURN) ? HIDDEN_RETURN : value(result);
            logger.trace("Exiting " + name(jp) + " = " + shown);
        }
    }

    public void traceMethodThrow(JoinPoint jp, Throwable t) {
        if (logger.isDebugEnabled() && !is(jp, UNTRACED)) {
            logger.debug("Throwing from " + name(jp) + ": " + t);
        }
    }

    public void traceConstructorEntry(JoinPoint jp) {
        if (logger.isTraceEnabled() && !is(jp, UNTRACED)) {
            logger.trace("Entering " + name(jp) + "(" + arguments(jp) + ")");
        }
    }

    public void traceConstructorExit(JoinPoint jp) {
        if (logger.isTraceEnabled() && !is(jp, UNTRACED)) {
            logger.trace("Exiting " + name(jp));
        }
    }

    public void traceConstructorThrow(JoinPoint jp, Throwable t) {
        if (logger.isDebugEnabled() && !is(jp, UNTRACED)) {
            logger.debug("Throwing from " + name(jp) + ": " + t);
        }
    }

    private static String name(JoinPoint jp) {
        Signature s = jp.getSignature();
        if (s == null) {
            return String.valueOf(jp);
        }
        String type = s.getDeclaringTypeName();
        return s instanceof ConstructorSignature ? type : type + "." + s.getName();
    }

    private static String arguments(JoinPoint jp) {
        Object[] args = jp.getArgs();
        if (args == null || args.length == 0) {
            return "";
        }
        String[] names = jp.getSignature() instanceof CodeSignature
                ? ((CodeSignature) jp.getSignature()).getParameterNames() : null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            if (names != null && i < names.length && names[i] != null && !names[i].isEmpty()) {
                sb.append(names[i]).append('=');
            }
            sb.append(value(args[i]));
        }
        return sb.toString();
    }

    private static Object value(Object o) {
        if (o instanceof Object[]) {
            return Arrays.deepToString((Object[]) o);
        }
        return o;
    }

    private boolean is(JoinPoint jp, int flag) {
        JoinPoint.StaticPart sp = jp.getStaticPart();
        int[] f = sp != null ? flags.computeIfAbsent(sp, k -> new int[] {lookup(jp.getSignature())}) : new int[] {lookup(jp.getSignature())};
        return (f[0] & flag) != 0;
    }

    private static int lookup(Signature s) {
        int f = 0;
        try {
            AnnotatedElement member = null;
            if (s instanceof MethodSignature) {
                member = ((MethodSignature) s).getMethod();
            } else if (s instanceof ConstructorSignature) {
                member = ((ConstructorSignature) s).getConstructor();
            }
            Class<?> type = s != null ? s.getDeclaringType() : null;
            if ((member != null && member.isAnnotationPresent(Untraced.class))
                    || (type != null && type.isAnnotationPresent(Untraced.class))) {
                f |= UNTRACED;
            }
            if (member != null && member.isAnnotationPresent(SensitiveTraceReturn.class)) {
                f |= SENSITIVE_RETURN;
            }
        } catch (RuntimeException | LinkageError e) {
            // The member could not be resolved; it is traced without its annotations.
        }
        return f;
    }
}
