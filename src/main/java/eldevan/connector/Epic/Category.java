/*
 * Holds four string attributes of a category (number, title, abbreviation and matching synonym) as
 * a plain bean with a public no-argument constructor and a getter and setter for each. Every
 * constructor and accessor call is reported to a shared ConnectorTracingAspect. Each one builds a
 * JoinPoint from a static descriptor, calls the aspect's entry hook, does its single field read or
 * write, then calls the exit hook, or calls the throw hook before rethrowing. The descriptors and
 * the aspect instance are filled in once by the static initializer, which must finish before any
 * traced call can run.
 */
package eldevan.connector.Epic;

import connector.common.logging.ConnectorTracingAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Category {
    /**
     * No validation is done: any string, including null or empty, is stored and returned
     * unchanged.
     */
    private String number;
    private String title;
    private String abbreviation;
    private String matchingSynonym;

    /**
     * Shared by all instances and handed out by the localAspectOf accessor; it is assigned once in
     * the static initializer and is null only until that assignment runs.
     */
    private static transient ConnectorTracingAspect tracingAspectInstance;

    /**
     * Each StaticPart describes one traced member and is reused for every call, so a per-call
     * JoinPoint only adds the target object and arguments. All of them are assigned in preClinit,
     * and initJp describes the class's own static initialization.
     */
    private static JoinPoint.StaticPart ctorJp;

    private static JoinPoint.StaticPart getNumberJp;

    private static JoinPoint.StaticPart setNumberJp;

    private static JoinPoint.StaticPart getTitleJp;

    private static JoinPoint.StaticPart setTitleJp;

    private static JoinPoint.StaticPart getAbbreviationJp;

    private static JoinPoint.StaticPart setAbbreviationJp;

    private static JoinPoint.StaticPart getMatchingSynonymJp;

    private static JoinPoint.StaticPart setMatchingSynonymJp;

    private static JoinPoint.StaticPart initJp;

    static {
        // Descriptors must exist before anything reads them, so preClinit runs first. The aspect
        // instance is created next because initLogger is reached through localAspectOf, which
        // would return null before this assignment.
        preClinit();
        tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.Epic.Category");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initJp);
    }


    /**
     * Object creation is traced even though the body does nothing else. A Throwable from either
     * hook is passed to traceConstructorThrow and rethrown, so construction fails instead of
     * producing an object.
     */
    public Category() {
        JoinPoint joinPoint = Factory.makeJP(ctorJp, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(joinPoint);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(joinPoint);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(joinPoint, th);
            throw th;
        }
    }


    /**
     * The field is copied to a local first so that the same value is handed to traceMethodExit and
     * then returned. It returns null if the field was never set. The other getters follow the same
     * pattern.
     */
    public String getNumber() {
        JoinPoint joinPoint = Factory.makeJP(getNumberJp, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String str = this.number;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, str);
            return str;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, th);
            throw th;
        }
    }


    /**
     * The new value is packed into the JoinPoint as its argument so the entry trace can see it,
     * and the exit hook gets null because the method returns nothing. If the entry hook throws,
     * the assignment is never reached and the field keeps its old value.
     */
    public void setNumber(String number) {
        JoinPoint joinPoint = Factory.makeJP(setNumberJp, this, this, number);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.number = number;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, th);
            throw th;
        }
    }


    public String getTitle() {
        JoinPoint joinPoint = Factory.makeJP(getTitleJp, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String str = this.title;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, str);
            return str;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, th);
            throw th;
        }
    }


    /**
     * Works the same way as setNumber; passing null clears the stored title.
     */
    public void setTitle(String title) {
        JoinPoint joinPoint = Factory.makeJP(setTitleJp, this, this, title);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.title = title;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, th);
            throw th;
        }
    }


    /**
     * Returns the stored abbreviation as it is; nothing here derives it from the title or any
     * other field.
     */
    public String getAbbreviation() {
        JoinPoint joinPoint = Factory.makeJP(getAbbreviationJp, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String str = this.abbreviation;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, str);
            return str;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, th);
            throw th;
        }
    }


    public void setAbbreviation(String abbreviation) {
        JoinPoint joinPoint = Factory.makeJP(setAbbreviationJp, this, this, abbreviation);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.abbreviation = abbreviation;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, th);
            throw th;
        }
    }


    public String getMatchingSynonym() {
        JoinPoint joinPoint = Factory.makeJP(getMatchingSynonymJp, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String str = this.matchingSynonym;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, str);
            return str;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, th);
            throw th;
        }
    }


    /**
     * As with the other setters, a failure in either tracing hook is reported through
     * traceMethodThrow and then rethrown, so the caller sees the original Throwable.
     */
    public void setMatchingSynonym(String matchingSynonym) {
        JoinPoint joinPoint = Factory.makeJP(setMatchingSynonymJp, this, this, matchingSynonym);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.matchingSynonym = matchingSynonym;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, th);
            throw th;
        }
    }

    /**
     * Gives every traced member of this class access to the aspect instance. The tracing calls
     * depend on it being non-null, which holds once the static initializer has run.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return tracingAspectInstance;
    }

    /**
     * Builds one Factory for this class and registers a descriptor for each traced member. Each
     * signature gives the member name, declaring class, parameter types and names, exception types
     * and return type. If a member's signature changes, its entry here has to change with it.
     */
    private static void preClinit() {
        Factory factory = new Factory("Category.java", Category.class);
        ctorJp = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.Epic.Category", "", "", ""), 7);
        getNumberJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getNumber", "eldevan.connector.Epic.Category", "", "", "", "java.lang.String"), 14);
        setNumberJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setNumber", "eldevan.connector.Epic.Category", "java.lang.String", "number", "", "void"), 18);
        getTitleJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getTitle", "eldevan.connector.Epic.Category", "", "", "", "java.lang.String"), 22);
        setTitleJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setTitle", "eldevan.connector.Epic.Category", "java.lang.String", "title", "", "void"), 26);
        getAbbreviationJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAbbreviation", "eldevan.connector.Epic.Category", "", "", "", "java.lang.String"), 30);
        setAbbreviationJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setAbbreviation", "eldevan.connector.Epic.Category", "java.lang.String", "abbreviation", "", "void"), 34);
        getMatchingSynonymJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getMatchingSynonym", "eldevan.connector.Epic.Category", "", "", "", "java.lang.String"), 38);
        setMatchingSynonymJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setMatchingSynonym", "eldevan.connector.Epic.Category", "java.lang.String", "matchingSynonym", "", "void"), 42);
        initJp = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.Epic.Category"), 0);
    }
}
