/*
 * Collects zero or more User_LanguageObjectIDType entries in a list and serializes them by
 * concatenating each entry's toXML output in list order. It adds no enclosing element of its own.
 * The list is created lazily by addID or replaced wholesale by setID. getID returns the stored
 * list itself, so changes made through it appear in later toXML output. setID first calls
 * validateID, which only records trace entry and exit, so any list is accepted. Every constructor
 * and method call is traced through the ConnectorTracingAspect instance created in the static
 * initializer.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class User_LanguageObjectType
        implements
        WorkdayAccountsXMLRequest {
    /**
     * field for ID
     */

    protected List<User_LanguageObjectIDType> localID;

    /**
     * Aspect instance shared by every object of this class. It stays null until the static
     * initializer runs.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Seven descriptors are kept: constructor, getID, validateID, setID, addID, toXML and the
     * static initializer.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;

    static {
        // Must come before initLogger, which is passed ajc$tjp_6 and needs it assigned.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance(
                "eldevan.connector.workdayaccounts.xml.User_LanguageObjectType");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_6);
    }

    /**
     * Constructor for intercepting instantiations
     */
    public User_LanguageObjectType() {
        // This object serves as both the executing object and the target. The list field stays
        // null until setID or addID runs.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
        }
    }

    /**
     * Auto generated getter method
     *
     * @return List<User_LanguageObjectIDType>
     */
    public List<User_LanguageObjectIDType> getID() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Returns the live list held in the field, or null if neither setID nor addID has run.
            // Adding to or removing from it changes what toXML writes.
            List<User_LanguageObjectIDType> retval = this.localID;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, retval);
            return retval;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }


    /**
     * validate the array for ID
     */
    protected void validateID(List<User_LanguageObjectIDType> param) {
        // Only entry and exit are traced. No element is inspected, so null lists, empty lists and
        // lists holding null entries all pass.
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }


    /**
     * Auto generated setter method
     *
     * @param param ID
     */
    public void setID(List<User_LanguageObjectIDType> param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Runs before the assignment, so an exception thrown from it would leave the previous
            // list in place.
            validateID(param);
            // The caller's list is stored directly. Passing null clears all IDs, and the next
            // addID then starts a fresh list.
            this.localID = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }


    /**
     * Auto generated add method for the array for convenience
     *
     * @param param User_LanguageObjectIDType
     */
    public void addID(User_LanguageObjectIDType param) {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, param);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);

            // The list is created on the first addID, so a new object without IDs makes toXML
            // return an empty string.
            if (localID == null) {
                // The empty braces declare an anonymous ArrayList subclass, which adds and
                // iterates like a plain ArrayList.
                localID = new ArrayList<User_LanguageObjectIDType>() {
                };
            }

            // Appends in call order without checking for duplicates. A null argument is accepted
            // here, but toXML then throws NullPointerException when it reaches that entry, after
            // tracing the throw.
            localID.add(param);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    @Override
    public String toXML() {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            StringBuilder to_xml = new StringBuilder();

            // A null list produces an empty string. An empty list produces the same result through
            // the loop doing nothing.
            if (localID != null) {
                // Each entry contributes either nothing, when its value or type is missing, or one
                // line ending in CRLF. Example: entries en with a type and fr without one yield
                // only the en line.
                for (User_LanguageObjectIDType user_LanguageObjectIDType : localID) {
                    to_xml.append(user_LanguageObjectIDType.toXML());
                }

            }
            // Built before the exit trace, so the tracer records exactly the returned text.
            String retval = to_xml.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, retval);
            return retval;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Aspect instance for intercepting method invocations
     */

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        // Returns the static instance that every traced member uses. It is valid only after the
        // static initializer finishes.
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // builds the static join point descriptors used for tracing
    private static void ajc$preClinit() {
        // The Factory binds the descriptors below to this class and its source file name. Each
        // signature names the member, its parameter types and its return type.
        Factory factory = new Factory("User_LanguageObjectType.java", User_LanguageObjectType.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectType", "", "", ""), 5);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getID", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectType", "", "", "", "java.util.List"), 13);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "validateID", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectType", "java.util.List", "param", "", "void"), 20);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setID", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectType", "java.util.List", "param", "", "void"), 27);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addID", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectType", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectIDType", "param", "", "void"), 37);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectType", "", "", "", "java.lang.String"), 46);
        // The static-initialization descriptor is handed to initLogger during class loading.
        ajc$tjp_6 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workdayaccounts.xml.User_LanguageObjectType"), 0);
    }
}
