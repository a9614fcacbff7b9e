/*
 * Holds one subscriber identifier, made of a value and a SubscriberReferenceEnumeration type, and
 * writes them as a single bsvc:ID element for a Workday request. toXML gets the opening tag and
 * its type attribute from the type object, then adds the value and the closing tag, so the two
 * classes together produce one complete element. Every constructor and accessor reports entry,
 * exit and any throwable to the ConnectorTracingAspect instance held in a static field. The static
 * initializer must set up that instance before any object is created. toString is the one instance
 * member that skips tracing.
 */
package eldevan.connector.workday.xml.humanResource;

import connector.common.logging.ConnectorTracingAspect;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SubscriberObjectIDType implements WorkdayXMLRequest
{
    //
    // Local objects
    //
    
    /**
     * field for String
     */
    private String localString;

    /**
     * field for Type
     */
    private SubscriberReferenceEnumeration localType;

    //
    // Aspects
    //
    private static transient ConnectorTracingAspect aspectInstance;

    static
    {
        // The order of these steps matters. ajc$preClinit first fills the static join-point
        // fields, then the aspect instance is stored, and only then is initLogger called through
        // localAspectOf. If the last two steps were swapped, localAspectOf would still return null
        // and loading the class would throw NullPointerException.
        ajc$preClinit();
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.workday.xml.humanResource.SubscriberObjectIDType");
        // The field is read with a class-qualified name because ajc$tjp_6 is declared further
        // down. Java does not allow a simple-name read of a static field inside a static
        // initializer that comes before the field's declaration.
        SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(SubscriberObjectIDType.ajc$tjp_6);
    }
    
    //
    // Constructor
    //

    /**
     * Constructor.
     */
    public SubscriberObjectIDType()
    {
        // Each traced member builds a JoinPoint from its static part, the target object and any
        // arguments. It reports entry before the body and exit after it. A throwable is reported
        // and then rethrown unchanged, so this catch block never swallows an error. Rethrowing a
        // Throwable compiles without a throws clause because the catch parameter is final and the
        // try body can only raise unchecked exceptions.
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(tjp);
            // Both fields start as null. toXML treats null as nothing to write.
            this.localString = null;
            this.localType = null;
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(tjp);
        }
        catch (final Throwable t)
        {
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(tjp, t);
            throw t;
        }
    }
    
    //
    // Getters and Setters.
    //

    /**
     * Getter method
     * @return  java.lang.String
     */
    public String getString()
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_1, this, this);
        try
        {
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Returns the stored reference as it is, or null when setString has never been called.
            final java.lang.String methodReturn = this.localString;
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, methodReturn);
            return methodReturn;
        }
        catch (final Throwable t)
        {
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }

    /**
     * Setter method
     * @param param String
     */
    public void setString(final String param)
    {
        // The argument is added to the join point, so the aspect can see the incoming value on
        // entry.
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_2, this, this, param);
        try
        {
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            this.localString = param;
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        }
        catch (final Throwable t)
        {
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }

    }

    //
    // Overrides
    //
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Unlike the accessors, it is not traced.
        return String.valueOf(this.localString);
    }

    /**
     * Getter method
     * @return eldevan.connector.workday.xml.humanResource.SubscriberReferenceEnumeration
     */
    public SubscriberReferenceEnumeration getType()
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_3, this, this);
        try
        {
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Returns the same SubscriberReferenceEnumeration instance held here, so changes made
            // through it alter what toXML writes later.
            final SubscriberReferenceEnumeration methodReturn = this.localType;
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, methodReturn);
            return methodReturn;
        }
        catch (final Throwable t)
        {
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }

    /**
     * Setter method
     * @param param SubscriberReferenceEnumeration
     */
    public void setType(final SubscriberReferenceEnumeration param)
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_4, this, this, param);
        try
        {
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            // Stores the caller's reference without copying it. A null here makes toXML return an
            // empty string.
            this.localType = param;
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, null);
        }
        catch (final Throwable t)
        {
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }

    }

    /*
     * (non-Javadoc)
     * @see eldevan.connector.workday.xml.WorkdayXMLRequest#toXML()
     */
    @Override
    public String toXML()
    {
        final JoinPoint tjp = Factory.makeJP(ajc$tjp_5, this, this);
        try
        {
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tjp);
            final StringBuilder subscriberObjectIDTypeString = new StringBuilder();
    
            // The value and the type must both be non-null, or the method returns an empty string.
            // For example, type text X and value 42 give <bsvc:ID bsvc:type="X">42</bsvc:ID>
            // followed by CRLF. In the MessageFormat pattern, only {0} is a placeholder, and any
            // apostrophe added to the pattern would have to be doubled.
            if (this.localString != null && this.localType != null)
            {
                // Add ID Type
                subscriberObjectIDTypeString.append(localType.toXML());
    
                // Add ID
                subscriberObjectIDTypeString.append(MessageFormat.format("{0}</bsvc:ID>\r\n", new Object[]
                    { this.localString }));
            }
    
            // The string is built once, so the value passed to the exit trace is exactly the value
            // returned.
            final java.lang.String methodReturn = subscriberObjectIDTypeString.toString();
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tjp, methodReturn);
            return methodReturn;
        }
        catch (final Throwable t)
        {
            SubscriberObjectIDType.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tjp, t);
            throw t;
        }
    }

     /**
      * Returns the aspect instance assigned in the static initializer. Every traced member reaches
      * the aspect through this accessor, so it returns null only if it is called before that
      * assignment.
      */
     public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
     {
          return aspectInstance;
     }

    /**
     * Creates one JoinPoint.StaticPart for each traced member, describing its kind, name,
     * declaring class, parameters and return type. Factory.makeJP later pairs these shared parts
     * with the data of each call. The ajc$tjp fields below have no initializers, so the values set
     * here survive. Adding "= null" to those fields would erase these values, because static field
     * initializers run in textual order after this block.
     */
    private static void ajc$preClinit() {
    	Factory factory = new Factory("SubscriberObjectIDType.java", SubscriberObjectIDType.class);
    	ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "eldevan.connector.workday.xml.humanResource.SubscriberObjectIDType", "", "", ""), 19);
    	ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getString", "eldevan.connector.workday.xml.humanResource.SubscriberObjectIDType", "", "", "", "java.lang.String"), 31);
    	ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setString", "eldevan.connector.workday.xml.humanResource.SubscriberObjectIDType", "java.lang.String", "param", "", "void"), 41);
    	ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getType", "eldevan.connector.workday.xml.humanResource.SubscriberObjectIDType", "", "", "", "eldevan.connector.workday.xml.humanResource.SubscriberReferenceEnumeration"), 54);
    	ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setType", "eldevan.connector.workday.xml.humanResource.SubscriberObjectIDType", "eldevan.connector.workday.xml.humanResource.SubscriberReferenceEnumeration", "param", "", "void"), 64);
    	ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "toXML", "eldevan.connector.workday.xml.humanResource.SubscriberObjectIDType", "", "", "", "java.lang.String"), 69);
    	// This part describes the static initializer itself, and it is the one passed to
    	// initLogger.
    	ajc$tjp_6 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.workday.xml.humanResource.SubscriberObjectIDType"), 0);
    }

    /**
     * join point for the static initializer
     */
    private static JoinPoint.StaticPart ajc$tjp_6;

    /**
     * join point for the constructor
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    /**
     * join point for getString
     */
    private static JoinPoint.StaticPart ajc$tjp_1;

    /**
     * join point for setString
     */
    private static JoinPoint.StaticPart ajc$tjp_2;

    /**
     * join point for getType
     */
    private static JoinPoint.StaticPart ajc$tjp_3;

    /**
     * join point for setType
     */
    private static JoinPoint.StaticPart ajc$tjp_4;

    /**
     * join point for toXML
     */
    private static JoinPoint.StaticPart ajc$tjp_5;
}
