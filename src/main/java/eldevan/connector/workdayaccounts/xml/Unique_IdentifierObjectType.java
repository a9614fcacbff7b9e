/*
 * Keeps a list of identifier objects and writes them as one run of XML, concatenating each entry's
 * toXML output in list order. setID replaces the whole list after calling validateID. addID grows
 * the list one entry at a time and creates it on first use. Apart from the aspect accessor and
 * static setup, each member reports entry, exit and throws to a ConnectorTracingAspect instance
 * created once in the static initializer, so that block runs before any of them.
 */
package eldevan.connector.workdayaccounts.xml;

import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Unique_IdentifierObjectType implements WorkdayAccountsXMLRequest
{
    /**
     * Null until setID or addID runs. getID returns and setID stores the caller's list object
     * itself, so changes made through either reference show up in toXML.
     */
    protected List<Unique_IdentifierObjectIDType> localID;
    private static transient ConnectorTracingAspect tracingAspectInstance;
    private static org.aspectj.lang.JoinPoint.StaticPart constructorJp;
    private static org.aspectj.lang.JoinPoint.StaticPart getIdJp;
    private static org.aspectj.lang.JoinPoint.StaticPart validateIdJp;
    private static org.aspectj.lang.JoinPoint.StaticPart setIdJp;
    private static org.aspectj.lang.JoinPoint.StaticPart addIdJp;
    private static org.aspectj.lang.JoinPoint.StaticPart toXmlJp;
    private static org.aspectj.lang.JoinPoint.StaticPart initJp;

    public Unique_IdentifierObjectType()
    {
        JoinPoint joinPoint = Factory.makeJP(constructorJp, this, this);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(joinPoint);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(joinPoint);
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    public List<Unique_IdentifierObjectIDType> getID()
    {
        JoinPoint joinPoint = Factory.makeJP(getIdJp, this, this);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);

            // Returns the stored list without copying, or null if nothing has been set or added.
            List<Unique_IdentifierObjectIDType> traceJpObject = localID;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, traceJpObject);
            return traceJpObject;
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    /**
     * Protected, so a subclass can override it. Here it only traces and accepts any list,
     * including null or a list with null entries.
     */
    protected void validateID(List<Unique_IdentifierObjectIDType> param)
    {
        JoinPoint joinPoint = Factory.makeJP(validateIdJp, this, this, param);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    public void setID(List<Unique_IdentifierObjectIDType> param)
    {
        JoinPoint joinPoint = Factory.makeJP(setIdJp, this, this, param);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // Validation runs before assignment, so a validateID that throws leaves the previous
            // list in place.
            this.validateID(param);
            // Stores the caller's reference as it is. Null is accepted and makes toXML return an
            // empty string.
            this.localID = param;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    public void addID(Unique_IdentifierObjectIDType param)
    {
        JoinPoint joinPoint = Factory.makeJP(addIdJp, this, this, param);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);

            // Created on first use, so an object that never receives IDs keeps a null list, which
            // toXML treats like an empty one.
            if (this.localID == null)
            {
                // The empty braces create an anonymous ArrayList subclass. It adds and iterates
                // like an ArrayList, but its runtime class is not ArrayList itself.
                this.localID = new ArrayList<Unique_IdentifierObjectIDType>()
                {
                };
            }

            // Duplicates and null are both accepted, but a null entry makes toXML throw
            // NullPointerException when the loop reaches it. If setID stored an unmodifiable list,
            // add throws UnsupportedOperationException.
            this.localID.add(param);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    @Override
    public String toXML()
    {
        JoinPoint joinPoint = Factory.makeJP(toXmlJp, this, this);

        try
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            StringBuilder retval = new StringBuilder();

            // A null list yields an empty string. So does a list whose entries each lack a value
            // or a type.
            if (localID != null)
            {
                for (Unique_IdentifierObjectIDType iterator: localID)
                {
                    // Entries are written in list order with no separator of their own. Each
                    // complete entry ends its text with </bsvc:ID> and CRLF, so two complete IDs
                    // give two such lines.
                    retval.append(iterator.toXML());
                }

            }

            String traceJpObject = retval.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, traceJpObject);
            return traceJpObject;
        }

        catch(Throwable throwable)
        {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }

    }

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
    {
        // Returns whatever the static block stored. Every traced method reaches the aspect only
        // through here.
        return tracingAspectInstance;
    }

    private static void initJoinPoints()
    {
        // The Factory is bound to this class and its source file name. Each signature lists
        // modifiers, name, declaring type, parameter types and names, and return type for trace
        // output.
        Factory factory = new Factory("Unique_IdentifierObjectType.java", Unique_IdentifierObjectType.class);
        constructorJp = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectType", "", "", ""), 5);
        getIdJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getID", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectType", "", "", "", "java.util.List"), 9);
        validateIdJp = factory.makeSJP("method-execution", factory.makeMethodSig("4", "validateID", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectType", "java.util.List", "param", "", "void"), 13);
        setIdJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setID", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectType", "java.util.List", "param", "", "void"), 16);
        addIdJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addID", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectType", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectIDType", "param", "", "void"), 22);
        toXmlJp = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectType", "", "", "", "java.lang.String"), 31);
        initJp = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectType"), 0);
    }

    static
    {
        // initJp must be built before initLogger receives it, and the aspect must be stored before
        // this accessor is first called.
        initJoinPoints();
        tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workdayaccounts.xml.Unique_IdentifierObjectType");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(initJp);
    }

}
